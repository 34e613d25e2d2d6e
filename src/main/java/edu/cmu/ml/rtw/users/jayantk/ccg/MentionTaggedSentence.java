/*
 * Wraps a supertagged sentence together with an optional dependency parse and an unchangeable list
 * of typed mentions, and forwards every SupertaggedSentence method to the wrapped sentence.
 * parseFrom builds one from a text line, with no dependency parse and with supertags left
 * unobserved. toString writes the words and mentions back in the comma-and-# layout that parseFrom
 * splits on, without quoting the words. toHtmlString renders each mention as a span around its
 * words. Both rendering methods subtract 1 from a mention's 1-based start or end to compare it
 * with the 0-based word position.
 */
package edu.cmu.ml.rtw.users.jayantk.ccg;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.jayantkrish.jklol.ccg.HeadedSyntacticCategory;
import com.jayantkrish.jklol.ccg.supertag.ListSupertaggedSentence;
import com.jayantkrish.jklol.ccg.supertag.SupertaggedSentence;
import com.jayantkrish.jklol.ccg.supertag.WordAndPos;

import edu.cmu.cs.lti.ark.util.nlp.parse.DependencyParse;

import java.io.Serializable;
import java.util.List;

/**
 * A POS-tagged (and possibly supertagged) sentence with the KB concepts mentioned in it. Mention
 * indexes are 1-based and inclusive. The dependency parse may be null.
 */
public class MentionTaggedSentence implements SupertaggedSentence, Serializable {
  private static final long serialVersionUID = 1L;

  private final SupertaggedSentence sentence;
  private final DependencyParse dependencyParse;
  private final List<TypedMention> mentions;

  public MentionTaggedSentence(SupertaggedSentence sentence, DependencyParse dependencyParse,
      List<TypedMention> mentions) {
    this.sentence = sentence;
    this.dependencyParse = dependencyParse;
    // The copy makes the list immutable, so getMentions can return it directly.
    // ImmutableList.copyOf also rejects null elements.
    this.mentions = ImmutableList.copyOf(mentions);
  }

  /**
   * Parses {@code word/POS word/POS ...,start#end#concept#category...,...}: the tagged words,
   * then one comma-separated {@link TypedMention} per mention. The tagged words may be quoted
   * (as when they hold a comma).
   */
  public static MentionTaggedSentence parseFrom(String line) {
    // The lookahead splits only at a comma followed by digits#digits#, and it consumes the comma.
    // A comma inside the words stays in parts[0] unless that pattern follows it. For example,
    // "\"a,b/NN c/NN\",1#2#x#y" gives parts[0] = "\"a,b/NN c/NN\"" and parts[1] = "1#2#x#y".
    String[] parts = line.trim().split(",(?=\\d+#\\d+#)");
    List<String> words = Lists.newArrayList();
    List<String> posTags = Lists.newArrayList();
    // One pair of surrounding quotes is stripped, then the words are split on runs of spaces.
    for (String token : parts[0].trim().replaceAll("^\"(.*)\"$", "$1").split(" +")) {
      // The last slash separates word from tag, so a word holding a slash keeps it: "1/2/CD" gives
      // word "1/2" and tag "CD".
      int slash = token.lastIndexOf('/');
      words.add(token.substring(0, slash));
      posTags.add(token.substring(slash + 1));
    }
    List<TypedMention> mentions = Lists.newArrayList();
    for (int i = 1; i < parts.length; i++) {
      mentions.add(TypedMention.parseFrom(parts[i].trim()));
    }
    return new MentionTaggedSentence(ListSupertaggedSentence.createWithUnobservedSupertags(words, posTags),
        null, mentions);
  }

  public SupertaggedSentence getSupertaggedSentence() {
    return sentence;
  }

  public DependencyParse getDependencyParse() {
    return dependencyParse;
  }

  public List<TypedMention> getMentions() {
    return mentions;
  }

  @Override
  public List<String> getWords() {
    return sentence.getWords();
  }

  @Override
  public List<String> getPosTags() {
    return sentence.getPosTags();
  }

  @Override
  public List<WordAndPos> getWordsAndPosTags() {
    return sentence.getWordsAndPosTags();
  }

  @Override
  public List<List<HeadedSyntacticCategory>> getSupertags() {
    return sentence.getSupertags();
  }

  @Override
  public List<List<Double>> getSupertagScores() {
    return sentence.getSupertagScores();
  }

  @Override
  public int size() {
    return sentence.size();
  }

  /** The words, each mention wrapped in a span naming its concept and categories. */
  public String toHtmlString() {
    List<String> words = getWords();
    StringBuilder sb = new StringBuilder("<span class=\"sentence\">");
    for (int i = 0; i < words.size(); i++) {
      for (TypedMention mention : mentions) {
        // Mentions starting at a word open before it and mentions ending there close after it.
        // With words [a, b, c] and a mention 2#3, the output is "a <span ...>b c</span>". A
        // one-word mention (start == end) opens and closes around the same word.
        if (mention.getStartIndex() - 1 == i) {
          sb.append("<span class=\"mention\" title=\"").append(mention.getConcept()).append(" ")
              .append(Joiner.on(" ").join(mention.getCategories())).append("\">");
        }
      }
      sb.append(escape(words.get(i)));
      for (TypedMention mention : mentions) {
        if (mention.getEndIndex() - 1 == i) {
          sb.append("</span>");
        }
      }
      // A space goes only between words, never after the last one.
      sb.append(i + 1 < words.size() ? " " : "");
    }
    return sb.append("</span>").toString();
  }

  private static String escape(String s) {
    // "&" is replaced first so the ampersands added by the later replacements are not escaped a
    // second time.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  @Override
  public String toString() {
    List<String> tokens = Lists.newArrayList();
    for (int i = 0; i < size(); i++) {
      // Each token is rebuilt as word/POS. Each mention is then appended as
      // ",start#end#concept#category...", in the same 1-based indexes it was given.
      tokens.add(getWords().get(i) + "/" + getPosTags().get(i));
    }
    StringBuilder sb = new StringBuilder(Joiner.on(" ").join(tokens));
    for (TypedMention mention : mentions) {
      sb.append(",").append(mention.getStartIndex()).append("#").append(mention.getEndIndex()).append("#")
          .append(mention.getConcept());
      for (String category : mention.getCategories()) {
        sb.append("#").append(category);
      }
    }
    return sb.toString();
  }
}
