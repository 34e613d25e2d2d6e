// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.models.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.jayantkrish.jklol.util.Assignment;

/** An assignment to fixed variables plus a list of assignments for each named plate. */
public class DynamicAssignment implements Serializable {
  private static final long serialVersionUID = 1L;
  public static final DynamicAssignment EMPTY = new DynamicAssignment(Assignment.EMPTY,
      Collections.<String, List<DynamicAssignment>>emptyMap());

  private final Assignment fixedAssignment;
  private final Map<String, List<DynamicAssignment>> plateValues;

  public DynamicAssignment(Assignment fixedAssignment, Map<String, List<DynamicAssignment>> plateValues) {
    this.fixedAssignment = fixedAssignment;
    this.plateValues = new HashMap<String, List<DynamicAssignment>>(plateValues);
  }

  public static DynamicAssignment fromAssignment(Assignment assignment) {
    return new DynamicAssignment(assignment, Collections.<String, List<DynamicAssignment>>emptyMap());
  }

  public static DynamicAssignment createPlateAssignment(String plateName, List<Assignment> plateValues) {
    List<DynamicAssignment> values = new ArrayList<DynamicAssignment>();
    for (Assignment a : plateValues) { values.add(fromAssignment(a)); }
    return new DynamicAssignment(Assignment.EMPTY, Collections.singletonMap(plateName, values));
  }

  public Assignment getFixedAssignment() { return fixedAssignment; }

  public List<DynamicAssignment> getPlateValue(String plateName) {
    List<DynamicAssignment> v = plateValues.get(plateName);
    return v == null ? Collections.<DynamicAssignment>emptyList() : v;
  }

  public List<Assignment> getPlateFixedAssignments(String plateName) {
    List<Assignment> fixed = new ArrayList<Assignment>();
    for (DynamicAssignment a : getPlateValue(plateName)) { fixed.add(a.getFixedAssignment()); }
    return fixed;
  }

  public DynamicAssignment union(DynamicAssignment other) {
    Map<String, List<DynamicAssignment>> plates = new HashMap<String, List<DynamicAssignment>>(plateValues);
    for (Map.Entry<String, List<DynamicAssignment>> e : other.plateValues.entrySet()) {
      List<DynamicAssignment> mine = plates.get(e.getKey());
      List<DynamicAssignment> merged = new ArrayList<DynamicAssignment>();
      for (int i = 0; i < Math.max(mine == null ? 0 : mine.size(), e.getValue().size()); i++) {
        DynamicAssignment a = mine != null && i < mine.size() ? mine.get(i) : null;
        DynamicAssignment b = i < e.getValue().size() ? e.getValue().get(i) : null;
        merged.add(a == null ? b : (b == null ? a : a.union(b)));
      }
      plates.put(e.getKey(), merged);
    }
    return new DynamicAssignment(fixedAssignment.union(other.fixedAssignment), plates);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DynamicAssignment && fixedAssignment.equals(((DynamicAssignment) o).fixedAssignment)
        && plateValues.equals(((DynamicAssignment) o).plateValues);
  }

  @Override
  public int hashCode() { return fixedAssignment.hashCode() * 31 + plateValues.hashCode(); }

  @Override
  public String toString() { return fixedAssignment + " " + plateValues; }
}
