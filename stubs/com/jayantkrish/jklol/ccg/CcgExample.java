// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import com.jayantkrish.jklol.ccg.lambda.Expression;
import com.jayantkrish.jklol.ccg.supertag.SupertaggedSentence;

/** A training example for a CCG parser: a sentence and any of its dependencies, syntactic tree and logical form. */
public class CcgExample implements Serializable {
  private static final long serialVersionUID = 1L;
  private final SupertaggedSentence sentence;
  private final Set<DependencyStructure> dependencies;
  private final CcgSyntaxTree syntacticParse;
  private final Expression logicalForm;

  public CcgExample(SupertaggedSentence sentence, Set<DependencyStructure> dependencies, CcgSyntaxTree syntacticParse,
      Expression logicalForm) {
    this.sentence = sentence;
    this.dependencies = dependencies;
    this.syntacticParse = syntacticParse;
    this.logicalForm = logicalForm;
  }

  public static Set<String> getPosTagVocabulary(Iterable<? extends CcgExample> examples) {
    Set<String> posTags = new HashSet<String>();
    for (CcgExample example : examples) { posTags.addAll(example.getSentence().getPosTags()); }
    return posTags;
  }

  public SupertaggedSentence getSentence() { return sentence; }

  public Set<DependencyStructure> getDependencies() { return dependencies; }

  public CcgSyntaxTree getSyntacticParse() { return syntacticParse; }

  public Expression getLogicalForm() { return logicalForm; }

  @Override
  public String toString() { return sentence + " " + dependencies + " " + syntacticParse + " " + logicalForm; }
}
