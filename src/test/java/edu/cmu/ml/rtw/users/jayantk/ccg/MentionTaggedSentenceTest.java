/*
 * Tests reading a mention-tagged sentence from one line of text and writing it back, and how
 * BackoffTensor adds base weights along backoff links to give the weights of dependency features.
 */
package edu.cmu.ml.rtw.users.jayantk.ccg;

import static org.junit.Assert.assertEquals;

import com.jayantkrish.jklol.tensor.SparseTensorBuilder;
import com.jayantkrish.jklol.tensor.Tensor;

import java.util.Arrays;

import org.junit.Test;

/** Reading mention-tagged sentences, and the backed-off weights of the dependency features. */
public class MentionTaggedSentenceTest {

  @Test
  public void parseFromReadsWordsTagsAndMentions() {
    // Tokens are word/tag pairs split by spaces, and the ",/," token shows that a comma can itself
    // be a word. After the last word, a comma starts the mention, whose fields are joined by '#'.
    String line = "New/NNP York/NNP ,/, a/DT city/NN,1#2#concept:ny#concept:city#concept:stateorprovince";
    MentionTaggedSentence sentence = MentionTaggedSentence.parseFrom(line);
    assertEquals(Arrays.asList("New", "York", ",", "a", "city"), sentence.getWords());
    assertEquals(Arrays.asList("NNP", "NNP", ",", "DT", "NN"), sentence.getPosTags());
    TypedMention mention = sentence.getMentions().get(0);
    assertEquals(1, sentence.getMentions().size());
    assertEquals("concept:ny", mention.getConcept());
    assertEquals(2, mention.getEndIndex());
    // Printing and then re-reading must give the same text, so toString writes the format that
    // parseFrom reads.
    assertEquals(sentence.toString(), MentionTaggedSentence.parseFrom(sentence.toString()).toString());
  }

  @Test
  public void backoffTensorAddsTheWeightOfTheBackedOffKey() {
    // Dimension 0 holds predicates: 2 backs off to 0 and 3 to 1. Dimension 1 is untouched.
    SparseTensorBuilder backoff = new SparseTensorBuilder(new int[] {0, 1}, new int[] {4, 4});
    backoff.put(new int[] {2, 0}, 1.0);
    backoff.put(new int[] {3, 1}, 1.0);
    SparseTensorBuilder base = new SparseTensorBuilder(new int[] {0, 1}, new int[] {4, 2});
    base.put(new int[] {0, 1}, 5.0);
    base.put(new int[] {2, 1}, 1.0);
    // Trace for key (2,1): its own log weight 1.0 plus the 5.0 of (0,1), its backoff key, gives
    // exp(6).
    Tensor weights = new BackoffTensor(base.build(), new int[][] {{0}}, new Tensor[][] {{backoff.build()}},
        new int[][] {{2}}, new int[][] {{4}});
    // Weights are exp of the summed log weights, 1 where there are none
    assertEquals(Math.exp(6.0), weights.getByDimKey(2, 1), 1e-9);
    // Predicate 0 has no backoff entry, so only its own 5.0 counts.
    assertEquals(Math.exp(5.0), weights.getByDimKey(0, 1), 1e-9);
    // Predicate 3 backs off to 1, but neither (3,1) nor (1,1) has a base weight, so the sum is 0
    // and the weight is exp(0) = 1.
    assertEquals(1.0, weights.getByDimKey(3, 1), 0.0);
    // (2,0) and its backoff key (0,0) are both empty in the base, so the weight is again 1.
    assertEquals(1.0, weights.getByDimKey(2, 0), 0.0);
  }
}
