/*
 * Holds one sentence with its tokens, one POS tag per token, and the entity mentions in it, each
 * given as a string, an id and a token span. A CCG parse and a logical form can be attached later.
 * The constructor checks that the token and tag arrays match in length and that all four mention
 * arrays match in length. addParse and addLogicalForm leave this object unchanged and return a new
 * one that shares every array with it.
 */
package edu.cmu.ml.rtw.us.preprocess;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.lambda.Expression;

import java.util.Set;

public class MentionAnnotatedWarcSentence {
  // The tokens comprising sentence are indexed from left to right.
  // parse and logicalForm may be null.
  // The tokenized sentence and posTags must have the same length.
  private final String sentence;
  private final String[] tokenizedSentence;
  private final String[] posTags;
  private final String[] mentions;
  private final String[] mentionIds;
  
  /**
   * These are token indexes per mention, and each span runs from start up to but not including
   * end. MentionAnnotatedWarc builds them this way, so a mention covering tokens 2 and 3 gets
   * start 2 and end 4.
   */
  private final int[] mentionStartTokenOffsets;
  private final int[] mentionEndTokenOffsets;
  
  private final CcgParse parse;
  private final Expression logicalForm;
  
  public MentionAnnotatedWarcSentence(String sentence, String[] tokenizedSentence, String[] posTags,
                                      String[] mentions, String[] mentionIds,
                                      int[] mentionStartTokenOffsets, int[] mentionEndTokenOffsets,
                                      CcgParse parse, Expression logicalForm) {
    this.sentence = Preconditions.checkNotNull(sentence);
    this.tokenizedSentence = Preconditions.checkNotNull(tokenizedSentence);
    this.posTags = Preconditions.checkNotNull(posTags);
    Preconditions.checkArgument(tokenizedSentence.length == posTags.length);
    this.mentions = Preconditions.checkNotNull(mentions);
    this.mentionIds = Preconditions.checkNotNull(mentionIds);
    this.mentionStartTokenOffsets = Preconditions.checkNotNull(mentionStartTokenOffsets);
    this.mentionEndTokenOffsets = Preconditions.checkNotNull(mentionEndTokenOffsets);
    Preconditions.checkArgument(mentionStartTokenOffsets.length == mentionEndTokenOffsets.length);
    Preconditions.checkArgument(mentionStartTokenOffsets.length == mentions.length);
    Preconditions.checkArgument(mentionStartTokenOffsets.length == mentionIds.length);

    this.parse = parse;
    this.logicalForm = logicalForm;
  }

  public String getSentence() {
    return sentence;
  }
  
  /**
   * Returns the stored array itself, so changes made by the caller are seen by this object and by
   * any copies made from it.
   */
  public String[] getTokens() {
    return tokenizedSentence;
  }

  public String[] getPosTags() {
    return posTags;
  }
  
  // Replaces quote and bracket POS tags with ",".
  public static String[] normalizePosTags(String[] posTags) {
    // For example, {"``", "NN", "-RRB-"} becomes {",", "NN", ","}, and the input array is left
    // unchanged.
    Set<String> posTagsToReplace = Sets.newHashSet("``", "''", "-LRB-", "-RRB-");
    String[] newPosTags = new String[posTags.length];
    for (int i = 0; i < posTags.length; i++) {
      if (posTagsToReplace.contains(posTags[i])) {
       newPosTags[i] = ",";
      } else {
        newPosTags[i] = posTags[i];
      }
    }
    return newPosTags;
  }
  
  /**
   * Computed on each call from the raw tags, which are what the object stores.
   */
  public String[] getPosTagsNormalized() {
    return normalizePosTags(posTags);
  }
  
  public String[] getMentions() {
    return mentions;
  }
  
  public String[] getMentionsIds() {
    return mentionIds;
  }
  
  public int[] getMentionStartIndexes() {
    return mentionStartTokenOffsets;
  }
  
  public int[] getMentionEndIndexes() {
    return mentionEndTokenOffsets;
  }

  public CcgParse getParse() {
    return parse;
  }
  
  public MentionAnnotatedWarcSentence addParse(CcgParse parse) {
   return new MentionAnnotatedWarcSentence(sentence, tokenizedSentence, posTags, mentions, mentionIds,
       mentionStartTokenOffsets, mentionEndTokenOffsets, parse, logicalForm);
  }
  
  public MentionAnnotatedWarcSentence addLogicalForm(Expression logicalForm) {
    return new MentionAnnotatedWarcSentence(sentence, tokenizedSentence, posTags, mentions, mentionIds,
        mentionStartTokenOffsets, mentionEndTokenOffsets, parse, logicalForm);
  }
}
