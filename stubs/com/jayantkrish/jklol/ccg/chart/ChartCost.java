// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.chart;

import java.io.Serializable;

import com.jayantkrish.jklol.models.DiscreteVariable;

/** A log-space cost (0 keeps, negative infinity removes) for adding an entry to a chart span. */
public interface ChartCost extends Serializable {
  double apply(ChartEntry entry, int spanStart, int spanEnd, DiscreteVariable syntaxVarType);
}
