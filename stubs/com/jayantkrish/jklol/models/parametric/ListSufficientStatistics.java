// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models.parametric;

import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Preconditions;
import com.jayantkrish.jklol.util.IndexedList;

/** Named blocks of sufficient statistics. */
public class ListSufficientStatistics implements SufficientStatistics {
  private static final long serialVersionUID = 1L;
  private final List<String> names;
  private final List<SufficientStatistics> statistics;

  // Callers may name more blocks than they pass; the extra names go unused.
  public ListSufficientStatistics(List<String> names, List<SufficientStatistics> statistics) {
    Preconditions.checkArgument(names.size() >= statistics.size());
    this.names = new ArrayList<String>(names);
    this.statistics = new ArrayList<SufficientStatistics>(statistics);
  }

  public List<SufficientStatistics> getStatistics() { return statistics; }

  public IndexedList<String> getStatisticNames() { return IndexedList.create(names); }

  public SufficientStatistics getStatisticByName(String name) {
    int index = names.indexOf(name);
    Preconditions.checkArgument(index >= 0, "No statistics named %s in %s", name, names);
    return statistics.get(index);
  }

  public void increment(SufficientStatistics other, double multiplier) {
    List<SufficientStatistics> others = other.coerceToList().getStatistics();
    Preconditions.checkArgument(others.size() == statistics.size());
    for (int i = 0; i < statistics.size(); i++) { statistics.get(i).increment(others.get(i), multiplier); }
  }

  public void increment(double amount) { for (SufficientStatistics s : statistics) { s.increment(amount); } }

  public void multiply(double amount) { for (SufficientStatistics s : statistics) { s.multiply(amount); } }

  public void perturb(double stddev) { for (SufficientStatistics s : statistics) { s.perturb(stddev); } }

  public SufficientStatistics duplicate() {
    List<SufficientStatistics> copies = new ArrayList<SufficientStatistics>();
    for (SufficientStatistics s : statistics) { copies.add(s.duplicate()); }
    return new ListSufficientStatistics(names, copies);
  }

  public ListSufficientStatistics coerceToList() { return this; }

  @Override
  public String toString() { return names + "=" + statistics; }
}
