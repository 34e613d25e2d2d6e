/*
 * Pairs a mention-tagged sentence with a list of logical forms, where form i may correspond to a
 * sentence span from spanStarts[i] to spanEnds[i]. The constructor keeps the given list and arrays
 * as they are, and the getters return those same references. A caller that changes them therefore
 * changes this example.
 */
package edu.cmu.ml.rtw.users.jayantk.ccg;

import com.google.common.base.Preconditions;
import com.jayantkrish.jklol.ccg.lambda.Expression;

import java.util.List;

public class CcgSemanticExample {
  private final MentionTaggedSentence sentence;
  private final List<Expression> logicalForms;

  // Each logical form at index i may correspond to a span in the sentence,
  // given by spanStarts[i] and spanEnds[i].
  private final int[] spanStarts;
  private final int[] spanEnds;

  /**
   * The sentence must be non-null, and both arrays must have one entry per logical form; for
   * example, two forms need arrays of length 2. A null list or null array throws a
   * NullPointerException at the length checks.
   */
  public CcgSemanticExample(MentionTaggedSentence sentence, List<Expression> logicalForms,
      int[] spanStarts, int[] spanEnds) {
    this.sentence = Preconditions.checkNotNull(sentence);
    this.logicalForms = logicalForms;
    this.spanStarts = spanStarts;
    this.spanEnds = spanEnds;

    Preconditions.checkArgument(spanStarts.length == spanEnds.length);
    Preconditions.checkArgument(spanStarts.length == logicalForms.size());
  }

  public MentionTaggedSentence getSentence() {
    return sentence;
  }

  public List<Expression> getLogicalForms() {
    return logicalForms;
  }

  public int[] getSpanStarts() {
    return spanStarts;
  }

  public int[] getSpanEnds() {
    return spanEnds;
  }
}
