/*
 * Scores each CKY chart entry against a fixed dependency parse. An entry gets negative infinity if
 * any of its CCG dependencies links two distinct words that are not joined by a parent edge, in
 * either direction, in the dependency parse. Otherwise it gets zero, so only agreeing entries keep
 * their score.
 */
package edu.cmu.ml.rtw.users.jayantk.extract;

import com.jayantkrish.jklol.ccg.CcgParser;
import com.jayantkrish.jklol.ccg.chart.ChartCost;
import com.jayantkrish.jklol.ccg.chart.ChartEntry;
import com.jayantkrish.jklol.models.DiscreteVariable;

import edu.cmu.cs.lti.ark.util.nlp.parse.DependencyParse;

/**
 * Cost for CKY inference which prevents disagreement 
 * between the CCG and dependency parse.
 *
 */
public class DependencyAgreementCost implements ChartCost {

  private final DependencyParse[] parseNodes;
  
  public DependencyAgreementCost(DependencyParse parse) {
    this.parseNodes = DependencyParse.getIndexSortedListOfNodes(parse);
  }
  
  @Override
  public double apply(ChartEntry entry, int spanStart, int spanEnd, DiscreteVariable syntaxVarType) {
    boolean valid = true;
    for (long depLong : entry.getDependencies()) {
      // Word indices are shifted by one to address parseNodes. A dependency whose subject and
      // object are the same word names no edge, so it is skipped.
      int subjectIndex = CcgParser.getSubjectWordIndexFromDep(depLong) + 1;
      int objectIndex = CcgParser.getObjectWordIndexFromDep(depLong) + 1;
      if (subjectIndex != objectIndex) {
        if (parseNodes[subjectIndex].getParentIndex() != objectIndex &&
            parseNodes[objectIndex].getParentIndex() != subjectIndex) {
          valid = false;
          break;
        }
      }
    }
    return valid ? 0.0 : Double.NEGATIVE_INFINITY;
  }
}
