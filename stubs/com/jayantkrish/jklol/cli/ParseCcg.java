// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.cli;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.common.base.Preconditions;
import com.jayantkrish.jklol.ccg.CcgExample;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.DependencyStructure;
import com.jayantkrish.jklol.parallel.Reducer;

/** Helpers of the CCG parsing program: input parsing and dependency evaluation. */
public class ParseCcg {
  /** Splits "word/POS" tokens into words and POS tags (the tag follows the last slash). */
  public static void parsePosTaggedInput(List<String> input, List<String> wordAccumulator, List<String> posAccumulator) {
    for (String token : input) {
      int slash = token.lastIndexOf('/');
      Preconditions.checkArgument(slash > 0, "Token is not word/POS: %s", token);
      wordAccumulator.add(token.substring(0, slash));
      posAccumulator.add(token.substring(slash + 1));
    }
  }

  /** The dependencies of the parse, as compared with CCGbank. */
  public static List<DependencyStructure> getDependenciesCcgbank(CcgParse parse) { return parse.getAllDependencies(); }

  /** Labeled (same head, argument, object and words) and unlabeled (same word indexes) dependency counts. */
  public static CcgLoss computeLoss(List<DependencyStructure> predicted, CcgExample example) {
    Set<DependencyStructure> gold = example.getDependencies() == null ? new HashSet<DependencyStructure>()
        : example.getDependencies();
    Set<String> goldUnlabeled = new HashSet<String>();
    for (DependencyStructure d : gold) { goldUnlabeled.add(d.getHeadWordIndex() + "," + d.getObjectWordIndex()); }
    int labeledTp = 0;
    int unlabeledTp = 0;
    Set<DependencyStructure> predictedSet = new HashSet<DependencyStructure>(predicted);
    for (DependencyStructure d : predictedSet) {
      if (gold.contains(d)) { labeledTp++; }
      if (goldUnlabeled.contains(d.getHeadWordIndex() + "," + d.getObjectWordIndex())) { unlabeledTp++; }
    }
    int n = predictedSet.size();
    return new CcgLoss(labeledTp, n - labeledTp, gold.size() - labeledTp, unlabeledTp, n - unlabeledTp,
        gold.size() - unlabeledTp, 0, 0, labeledTp == n && labeledTp == gold.size() ? 1 : 0,
        unlabeledTp == n && unlabeledTp == gold.size() ? 1 : 0, 0, 1, 0);
  }

  /** Dependency counts summed over examples. */
  public static class CcgLoss implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int[] counts;

    public CcgLoss(int labeledTp, int labeledFp, int labeledFn, int unlabeledTp, int unlabeledFp, int unlabeledFn,
        int lexicalCorrect, int lexicalTotal, int exactLabeled, int exactUnlabeled, int unused, int numParsed,
        int numParseFailures) {
      this.counts = new int[] {labeledTp, labeledFp, labeledFn, unlabeledTp, unlabeledFp, unlabeledFn, lexicalCorrect,
          lexicalTotal, exactLabeled, exactUnlabeled, unused, numParsed, numParseFailures};
    }

    public CcgLoss add(CcgLoss other) {
      int[] c = new int[counts.length];
      for (int i = 0; i < c.length; i++) { c[i] = counts[i] + other.counts[i]; }
      return new CcgLoss(c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7], c[8], c[9], c[10], c[11], c[12]);
    }

    public double getLabeledDependencyPrecision() { return counts[0] / (double) (counts[0] + counts[1]); }

    public double getLabeledDependencyRecall() { return counts[0] / (double) (counts[0] + counts[2]); }

    public double getUnlabeledDependencyPrecision() { return counts[3] / (double) (counts[3] + counts[4]); }

    public double getUnlabeledDependencyRecall() { return counts[3] / (double) (counts[3] + counts[5]); }


    @Override
    public String toString() {
      return "Labeled dependency precision: " + getLabeledDependencyPrecision() + "\nLabeled dependency recall: "
          + getLabeledDependencyRecall() + "\nUnlabeled dependency precision: " + getUnlabeledDependencyPrecision()
          + "\nUnlabeled dependency recall: " + getUnlabeledDependencyRecall() + "\nParsed: " + counts[11]
          + "\nParse failures: " + counts[12];
    }
  }

  /** Sums losses. */
  public static class CcgLossReducer implements Reducer<CcgLoss, CcgLoss> {
    public CcgLoss getInitialValue() { return new CcgLoss(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0); }

    public CcgLoss reduce(CcgLoss item, CcgLoss accumulated) { return accumulated.add(item); }

    public CcgLoss combine(CcgLoss other, CcgLoss accumulated) { return accumulated.add(other); }
  }
}
