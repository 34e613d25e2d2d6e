package edu.cmu.ml.rtw.kbp2013.sf;

import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * The micro-level slot-filling classifier over SFJInstances.  Only its argument matching is
 * here: finding where an argument string occurs among a sentence's tokens.
 */
public class SFJClassifier {

  public SFJClassifier() {
  }

  /**
   * Every occurrence of argWords as consecutive token words of sentence sentIdx of doc, as
   * (first token index, number of tokens), the form of SFJInstance's arg1Index and arg1Len.
   * When argWords is null or empty, arg split on whitespace is used.  Occurrences may overlap.
   */
  public List<Pair<Integer, Integer>> findArg1MatchesInSentence(Document doc, int sentIdx,
      String arg, String[] argWords, boolean ignoreCase) {
    if (argWords == null || argWords.length == 0) {
      argWords = arg.trim().split("\\s+");
    }
    List<String> words = doc.getSentences().get(sentIdx).getWordList();
    List<Pair<Integer, Integer>> matches = new ArrayList<Pair<Integer, Integer>>();
    for (int start = 0; start + argWords.length <= words.size(); start++) {
      boolean match = true;
      for (int i = 0; i < argWords.length && match; i++) {
        String w = words.get(start + i);
        match = ignoreCase ? argWords[i].equalsIgnoreCase(w) : argWords[i].equals(w);
      }
      if (match) {
        matches.add(new Pair<Integer, Integer>(start, argWords.length));
      }
    }
    return matches;
  }
}
