// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.cfg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.Factor;

/**
 * A beam-search CKY parser. The binary distribution's variables, in variable-number order, are
 * (left child, right child, parent, rule type); the terminal distribution's are (word sequence,
 * parent). A terminal entry may span several words; each chart cell keeps its beamSize best trees.
 * With canSkipTerminals, a tree may leave words of its span out (they add no weight).
 */
public class CfgParser implements Serializable {
  private static final long serialVersionUID = 1L;
  private final Factor binaryDistribution;
  private final Factor terminalDistribution;
  private final int beamSize;
  private final boolean canSkipTerminals;

  public CfgParser(Factor binaryDistribution, Factor terminalDistribution, int beamSize, boolean canSkipTerminals) {
    this.binaryDistribution = binaryDistribution;
    this.terminalDistribution = terminalDistribution;
    this.beamSize = beamSize;
    this.canSkipTerminals = canSkipTerminals;
  }

  public Factor getBinaryDistribution() { return binaryDistribution; }

  public Factor getTerminalDistribution() { return terminalDistribution; }

  public int getBeamSize() { return beamSize; }


  public CfgParser setParameters(int newBeamSize, boolean newCanSkipTerminals) {
    return new CfgParser(binaryDistribution, terminalDistribution, newBeamSize, newCanSkipTerminals);
  }

  /** The trees spanning all of {@code terminals}, best first (at most beamSize of them). */
  public List<ParseTree> beamSearch(List<?> terminals) {
    int n = terminals.size();
    Map<Object, List<Object[]>> lexicon = index(terminalDistribution);
    Map<Object, List<Object[]>> rules = index(binaryDistribution);
    @SuppressWarnings("unchecked")
    List<ParseTree>[][] chart = new List[n][n];
    for (int len = 1; len <= n; len++) {
      for (int i = 0; i + len <= n; i++) {
        int j = i + len - 1;
        List<ParseTree> cell = new ArrayList<ParseTree>();
        List<Object[]> entries = lexicon.get(new ArrayList<Object>(terminals.subList(i, j + 1)));
        for (Object[] e : entries == null ? Collections.<Object[]>emptyList() : entries) {
          cell.add(new ParseTree(e[2], null, terminals.subList(i, j + 1), (Double) e[0]));
        }
        for (int k = i; k < j; k++) {
          for (ParseTree left : chart[i][k]) {
            List<Object[]> byLeft = rules.get(left.getRoot());
            for (ParseTree right : byLeft == null ? Collections.<ParseTree>emptyList() : chart[k + 1][j]) {
              for (Object[] r : byLeft) {
                if (r[2].equals(right.getRoot())) {
                  cell.add(new ParseTree(r[3], r[4], left, right, (Double) r[0] * left.getProbability() * right.getProbability()));
                }
              }
            }
          }
        }
        if (canSkipTerminals && len > 1) {
          cell.addAll(chart[i + 1][j]);
          cell.addAll(chart[i][j - 1]);
          cell = new ArrayList<ParseTree>(new LinkedHashSet<ParseTree>(cell));
        }
        Collections.sort(cell, new Comparator<ParseTree>() {
          public int compare(ParseTree x, ParseTree y) { return Double.compare(y.getProbability(), x.getProbability()); }
        });
        chart[i][j] = new ArrayList<ParseTree>(cell.subList(0, Math.min(beamSize, cell.size())));
      }
    }
    return n == 0 ? Collections.<ParseTree>emptyList() : chart[0][n - 1];
  }

  /** The weight of a tree: the product of its terminal and binary rule weights. */
  public double getProbability(ParseTree tree) {
    if (tree.isTerminal()) {
      return terminalDistribution.getUnnormalizedProbability(tree.getTerminalProductions(), tree.getRoot());
    }
    return binaryDistribution.getUnnormalizedProbability(tree.getLeft().getRoot(), tree.getRight().getRoot(),
        tree.getRoot(), tree.getRuleType()) * getProbability(tree.getLeft()) * getProbability(tree.getRight());
  }

  /** The outcomes with positive weight, as {weight, values...}, keyed by the first value. */
  private static Map<Object, List<Object[]>> index(Factor distribution) {
    Map<Object, List<Object[]>> index = new HashMap<Object, List<Object[]>>();
    for (Iterator<DiscreteFactor.Outcome> iter = distribution.coerceToDiscrete().outcomeIterator(); iter.hasNext();) {
      DiscreteFactor.Outcome outcome = iter.next();
      if (outcome.getProbability() <= 0.0) { continue; }
      List<Object> values = outcome.getAssignment().getValues();
      Object[] entry = new Object[values.size() + 1];
      entry[0] = outcome.getProbability();
      for (int i = 0; i < values.size(); i++) { entry[i + 1] = values.get(i); }
      List<Object[]> list = index.get(values.get(0));
      if (list == null) { index.put(values.get(0), list = new ArrayList<Object[]>()); }
      list.add(entry);
    }
    return index;
  }
}
