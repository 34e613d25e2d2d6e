package edu.cmu.ml.rtw.users.jayantk.genlex;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jayantkrish.jklol.util.Pair;

import java.util.List;
import java.util.Map;

/**
 * Converts textual CCG derivations into CcgParse objects.
 * 
 * For each rule, numNonParseArgs gives the number of plain arguments
 * and numParseArgs the number of sub-derivation arguments that follow them.
 */
public class CcgParseReader {
  /**
   * Every rule readNode accepts needs an entry in both maps. A name missing from numNonParseArgs
   * fails the checkState.
   */
  private static final Map<String, Integer> numNonParseArgs = Maps.newHashMap();
  private static final Map<String, Integer> numParseArgs = Maps.newHashMap();
  static {
    numNonParseArgs.put("ba", 1);
    numNonParseArgs.put("fa", 1);
    numParseArgs.put("ba", 2);
    numParseArgs.put("fa", 2);
    
    // lf(sentence, wordIndex, 'category'): readNode uses argument 1 as the word index and argument
    // 2 as the category.
    numNonParseArgs.put("lf", 3); // terminal node.
    numParseArgs.put("lf", 0);
    
    // lex('old','new', child): argument 1 is the category to change to.
    numNonParseArgs.put("lex", 2);
    numParseArgs.put("lex", 1);

    // conj('conj', argument category, result category, conjunction, right conjunct).
    numNonParseArgs.put("conj", 3);
    numParseArgs.put("conj", 2);
    
    numNonParseArgs.put("rp", 1);
    numNonParseArgs.put("lp", 1);
    
    numParseArgs.put("rp", 2);
    numParseArgs.put("lp", 2);
    
    // null() has no arguments and produces no parse.
    numNonParseArgs.put("null", 0);
    numParseArgs.put("null", 0);
  }
  
  /**
   * Reads a CCG derivation from a string that looks like this:
   * "ccg(2, ba('NP', fa('NP[nb]', lf(2,1,'NP[nb]/N'), lf(2,2,'N')), fa('NP\\NP', lf(2,3,'(NP\\NP)/(S[dcl]\\NP)'), fa('S[dcl]\\NP', lf(2,4,'(S[dcl]\\NP)/NP'), fa('NP[nb]', lf(2,5,'NP[nb]/N'), lf(2,6,'N')))))).\n
   * w(2, 1, 'the', 'the', 'DT', 'I-NP', 'O', 'NP[nb]/N').\n
   * w(2, 2, 'director', 'director', 'NN', 'I-NP', 'O', 'N').\n
   * w(2, 3, 'that', 'that', 'WDT', 'B-NP', 'O', '(NP\\NP)/(S[dcl]\\NP)').\n
   * w(2, 4, 'directed', 'direct', 'VBD', 'I-VP', 'O', '(S[dcl]\\NP)/NP').\n
   * w(2, 5, 'the', 'the', 'DT', 'I-NP', 'O', 'NP[nb]/N').\n
   * w(2, 6, 'movie', 'movie', 'NN', 'I-NP', 'O', 'N').
   * @param text: CCG-parsed text
   * @return CcgParse of the sentence, or null for a null derivation.
   */
  public static CcgParse getCcgDerivation(String text) {
    // Records may be separated by ### instead of newlines.
    text = text.replaceAll("###", "\n");
    String trimmed = text.trim();
    
    // Words come from the w( lines in order. The word index in lf is 1-based into this list.
    List<String> wordList = getWordList(text);
    Pair<Integer, CcgParse> out = null;
    if (trimmed.startsWith("ccg")) {
      // +1 for comma of first arg after ccg: ccg(2, ba(.., ..)).
      out = readNode(text, text.indexOf(",") + 1, wordList);
    } else {
      out = readNode(text, 0, wordList);
    }
    // This is null when the derivation is null().
    return out.getRight();
  }
  
  /**
   * Recursively reads the node starting at startIndex.
   * @param text
   * @param startIndex
   * @param words
   * @return the index just past the node's closing paren, and the parsed node.
   */
  private static Pair<Integer, CcgParse> readNode(String text, int startIndex, List<String> words) {
    // The rule name runs up to the opening paren.
    int ccgNodeStringEndIndex = text.indexOf("(", startIndex); 
    // The name is trimmed so that spaces and newlines may come before it, as in multi-line
    // derivations.
    String ccgRuleName = text.substring(startIndex, ccgNodeStringEndIndex).trim();

    Preconditions.checkState(numNonParseArgs.containsKey(ccgRuleName), "No such CCG rule: %s",
        ccgRuleName);
    List<String> nonParseArgs = Lists.newArrayList();
    int endIndex = ccgNodeStringEndIndex;
    // Read the plain (non-derivation) arguments.
    for (int i = 0; i < numNonParseArgs.get(ccgRuleName); i++) {
      // A plain argument ends at the next comma or closing paren, whichever comes first.
      int commaIndex = text.indexOf(',', endIndex + 1);
      int parenIndex = text.indexOf(')', endIndex + 1);
      int quoteIndex = text.indexOf('\'', endIndex + 1);

      // A quote at or before the next comma starts a quoted argument. This keeps commas and parens
      // inside categories such as '(S[dcl]\NP)/NP' from ending the argument.
      if (quoteIndex != -1 && commaIndex >= quoteIndex) {
        // Quoted arguments are taken whole, even if they contain commas or parentheses.
        int endQuoteIndex = text.indexOf('\'', quoteIndex + 1);
        commaIndex = text.indexOf(',', endQuoteIndex + 1);
        parenIndex = text.indexOf(')', endQuoteIndex + 1);
        nonParseArgs.add(text.substring(quoteIndex + 1, endQuoteIndex));

      } else {
        nonParseArgs.add(text.substring(endIndex + 1, commaIndex).trim().intern());
      }
      // endIndex now sits on the separator, so the next search starts one past it.
      endIndex = Math.min(commaIndex, parenIndex);
    }
    List<CcgParse> subParses = Lists.newArrayList();
    // Read the sub-derivation arguments.
    for (int i = 0; i < numParseArgs.get(ccgRuleName); i++) {
      // readNode returns the index just past the child's ')'. Skipping one character there assumes
      // the ',' or the parent's ')' follows directly, with no whitespace.
      Pair<Integer, CcgParse> value = readNode(text, endIndex + 1, words);
      endIndex = value.getLeft();
      subParses.add(value.getRight());
    }
    // For null(), endIndex is still at the '(' and must move to the ')'.
    if (numNonParseArgs.get(ccgRuleName) + numParseArgs.get(ccgRuleName) == 0) {
      // No arguments: move to the closing paren.
      endIndex = text.indexOf(')', endIndex + 1);
    }

    Preconditions.checkState(text.charAt(endIndex) == ')');
    Preconditions.checkState(subParses.size() == numParseArgs.get(ccgRuleName));
    
    CcgParse retVal = null;
    if (ccgRuleName.startsWith("lf")) {
      // For example, lf(2,1,...) reads words.get(0).
      int wordIndex = Integer.parseInt(nonParseArgs.get(1));
      retVal = new CcgParse(CcgNode.createTerminal(words.get(wordIndex - 1), wordIndex, 
          nonParseArgs.get(2)));
    } else if (ccgRuleName.startsWith("fa")) {
      retVal = subParses.get(0).apply(subParses.get(1), true);
    } else if (ccgRuleName.startsWith("ba")) {
      // In ba, the functor is the second sub-derivation. lp below likewise lists the punctuation
      // first.
      retVal = subParses.get(1).apply(subParses.get(0), false);
    } else if (ccgRuleName.startsWith("lex")) {
      CcgParse child = subParses.get(0);
      retVal = child.typeChange(SyntacticCategory.parseSyntacticTypeString(
          nonParseArgs.get(1), 
          child.getValue().getSpanStart(), child.getValue().getSpanEnd()));
    } else if (ccgRuleName.startsWith("rp")) {
      retVal = subParses.get(0).absorbPunctuation(subParses.get(1), true);
    } else if (ccgRuleName.startsWith("lp")) {
      retVal = subParses.get(1).absorbPunctuation(subParses.get(0), false);
    } else if (ccgRuleName.startsWith("conj")) {
      // The conjunction is type-changed to (result)/(argument) and then forward-applied.
      CcgParse conj = subParses.get(0);
      CcgParse other = subParses.get(1);
      
      int spanStart = Math.min(conj.getValue().getSpanStart(), other.getValue().getSpanStart());
      int spanEnd = Math.max(conj.getValue().getSpanEnd(), other.getValue().getSpanEnd());
      // For example, conj('conj','NP','NP\\NP',...) gives "(NP\NP)/(NP)". Applying it to the right
      // conjunct yields NP\NP, which a parent ba can then combine with the left conjunct.
      String syntacticString = "(" + nonParseArgs.get(2) + ")/(" + nonParseArgs.get(1) + ")";
      SyntacticCategory conjCategory = SyntacticCategory.parseSyntacticTypeString(
          syntacticString, spanStart, spanEnd);
      
      CcgParse typeChangedConjunction = subParses.get(0).typeChange(conjCategory);
      retVal = typeChangedConjunction.apply(subParses.get(1), true);
    } else if (ccgRuleName.startsWith("null")) {
      retVal = null;
    } else {
      throw new IllegalArgumentException("Unknown rule: " + ccgRuleName + "\nCCG: " + text);
    }
    return Pair.of(endIndex + 1, retVal);
  }

  /**
   * Gets the list of words of the sentence from its w(...) lines.
   */
  private static List<String> getWordList(String text) {
    // Only lines beginning with "w(" are words. Field 1 of a split on each "'" not escaped by a
    // backslash is the first quoted field; its escaped quotes are then unescaped, as in 'n\'t'.
    String[] lines = text.split("\n");
    List<String> words = Lists.newArrayListWithCapacity(lines.length);
    for (int i = 0; i < lines.length; i++) {
      if (lines[i].startsWith("w(")) {
        // The word is the first quoted field.
        words.add(lines[i].split("(?<!\\\\)'")[1].replace("\\'", "'"));
      }
    }
    return words;
  }
}
