/*
 * Pairs a CCG training example with its entity-linked sentence. On demand it builds a
 * mention-tagged sentence from the example's supertagged sentence plus the linked sentence's
 * dependency parse and typed mentions.
 */
package edu.cmu.ml.rtw.users.jayantk.ccg;

import com.google.common.base.Preconditions;
import com.jayantkrish.jklol.ccg.CcgExample;
import com.jayantkrish.jklol.ccg.CcgSyntaxTree;
import com.jayantkrish.jklol.ccg.DependencyStructure;
import com.jayantkrish.jklol.ccg.lambda.Expression;
import com.jayantkrish.jklol.ccg.supertag.SupertaggedSentence;

import edu.cmu.ml.rtw.users.jayantk.EntityLinkedSentence;

import java.util.Set;

public class EntityLinkedCcgExample extends CcgExample {
  private final EntityLinkedSentence elSentence;

  public EntityLinkedCcgExample(SupertaggedSentence supertaggedSentence,
      Set<DependencyStructure> dependencies, CcgSyntaxTree syntacticParse,
      Expression logicalForm, EntityLinkedSentence elSentence) {
    super(supertaggedSentence, dependencies, syntacticParse, logicalForm);

    this.elSentence = Preconditions.checkNotNull(elSentence);
  }

  public EntityLinkedSentence getEntityLinkedSentence() {
    return elSentence;
  }

  /**
   * A new object is made on each call, and its words come from the CCG example rather than from
   * the linked sentence.
   */
  public MentionTaggedSentence getMentionTaggedSentence() {
    return new MentionTaggedSentence(getSentence(), elSentence.getDependencyParse(),
        elSentence.getAllTypedMentions());
  }
}
