package edu.cmu.ml.rtw.mapred.sentences;

import com.google.common.collect.Lists;

import edu.cmu.ml.rtw.mapred.util.BadWordList;
import edu.cmu.ml.rtw.nlp.OpenNLPProcessor;
import edu.cmu.ml.rtw.util.Timer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Splits, filters, tokenizes and POS-tags plaintext documents.
 */
public class SentenceUtil {
  private static final Logger log = Logger.getLogger(SentenceUtil.class);

  protected OpenNLPProcessor nlp = null;
  protected static Set<String> stopWords = new TreeSet<String>();

  static {
    stopWords.add("and");
    stopWords.add("because");
    stopWords.add("by");
    stopWords.add("for");
    stopWords.add("in");
    stopWords.add("of");
    stopWords.add("on");
    stopWords.add("the");
    stopWords.add("to");
    stopWords.add("with");
  }

  public void initOpenNLP() {
    nlp = new OpenNLPProcessor();
  }

  public void initOpenNLP(String sdpath, String tokpath, String chunkerpath,
      String taggerpath) {
    nlp = new OpenNLPProcessor(sdpath, tokpath, chunkerpath, taggerpath);
  }

  /**
   * @return true if documentText should be sentencized and the results added
   *         to the returned collection.
   */
  public boolean documentFilterPredicate(String plaintextDocument,
      String docID) {
    // A maxLength of zero or less disables the size check.
    int maxLength = -1;
    int minCharsPerDot = 25;

    int length = plaintextDocument.length();

    if (maxLength > 0 && length > maxLength) {
      String snippet = plaintextDocument;
      if (snippet.length() > 192) {
        snippet = snippet.substring(0, 192) + "...";
      }
      snippet = snippet.replace("\n", "\\n");
      log.info(docID + ": discarding because size of " + (length / 1048576)
          + "is beyond our limit of " + (maxLength / 1048576)
          + "MB.  Document text: " + snippet);
      return false;
    }

    // Large documents with too many '.' characters not followed by a space
    // are discarded.
    if (length > 512000) {
      int numDots = 0;

      int pos = 0;
      while (true) {
        pos = plaintextDocument.indexOf(".", pos);
        if (pos < 0) {
          break;
        }
        if (++pos < length) {  
          if (plaintextDocument.charAt(pos) != ' ') {
            ++numDots;
          }
        } else {
          break;
        }
      }

      if (numDots > 0 && length / numDots < minCharsPerDot) {
        String snippet = plaintextDocument;
        if (snippet.length() > 192) {
          snippet = snippet.substring(0, 192) + "...";
        }
        snippet = snippet.replace("\n", "\\n");
        log.info(docID + ": discarding because it has "
            + (length / numDots)
            + " characters per '.' not followed by a space, "
            + "and our limit is " + minCharsPerDot + ".  Document text: "
            + snippet);
        return false;
      }
    }

    return true;
  }

  /**
   * @return A string derived from in by replacing blacklisted chars with
   *         legal codepoints.
   */
  public static String fixupPlaintext(String in) {
    StringBuffer out = null;
    int prev = 0;

    int len = in.length();
    for (int i = 0; i < len; ++i) {
      char c = in.charAt(i);
      String replacement = null;
      if (c >= '\u0000' && c <= '\u0008') {
        replacement = " ";
      } else if (c == '\u000b') {
        replacement = " ";
      } else if (c >= '\u0010' && c <= '\u0015') {
        replacement = "-";
      } else if (c >= '\u0096' && c <= '\u0097') {
        replacement = "-";
      } else if (c >= '\u0018' && c <= '\u001b') {
        replacement = "'";
      } else if (c == '\u0082') {
        replacement = "'";
      } else if (c >= '\u0091' && c <= '\u0092') {
        replacement = "'";
      } else if (c >= '\u001c' && c <= '\u001f') {
        replacement = "\"";
      } else if (c == '\u0084') {
        replacement = "\"";
      } else if (c >= '\u0093' && c <= '\u0094') {
        replacement = "\"";
      } else if (c == '\u0085') {
        replacement = "...";
      }

      if (replacement != null) {
        if (out == null) {
          out = new StringBuffer();
        }
        out.append(in.substring(prev, i));
        out.append(replacement);
        prev = i + 1;
      }
    }

    if (out != null) {
      out.append(in.substring(prev));
      return out.toString();
    } else {
      // No changes.
      return in;
    }
  }

  public List<String> splitTextIntoSentences(String plaintextDocument) {
    if (nlp == null) {
      initOpenNLP();
    }
    return nlp.detectSentences(fixupPlaintext(plaintextDocument));
  }

  /**
   * @return true if plaintextSentence should continue on in the pipeline.
   */
  public boolean sentenceFilterPredicate(String plaintextSentence,
      String docID) {
    // Sentences over 1M characters are discarded.
    int maxLength = 1048576;
    // Maximum average number of characters per space or newline.
    int maxCharsPerSpace = 1000;

    int length = plaintextSentence.length();

    if (maxLength > 0 && length > maxLength) {
      String snippet = plaintextSentence;
      if (snippet.length() > 192) {
        snippet = snippet.substring(0, 192) + "...";
      }
      snippet = snippet.replace("\n", "\\n");
      log.info(docID + ": discarding sentence because size of "
          + (length / 1024) + "kB is beyond our limit of "
          + (maxLength / 1024) + "kB.  Sentence text: " + snippet);
      return false;
    }

    // Long sentences with too few spaces or newlines are discarded.
    if (length > 1024) {
      int numSpaces = 0;
      int effectiveMax = maxCharsPerSpace;
      if (length > 50 * 1024) {
        // Past 50k characters, lower the maximum by one for every 100
        // characters of excess, but not below 100.
        effectiveMax -= (length - 50 * 1024) / 100;
        if (effectiveMax < 100) {
          effectiveMax = 100;
        }
      }

      int pos = 0;
      while (true) {
        // Count spaces first, then newlines.
        pos = plaintextSentence.indexOf(" ", pos);
        if (pos < 0) {
          break;
        }
        ++numSpaces;
        if (++pos >= length) {
          break;
        }
      }

      pos = 0;
      while (true) {
        pos = plaintextSentence.indexOf("\n", pos);
        if (pos < 0) {
          break;
        }
        ++numSpaces;
        if (++pos >= length) {
          break;
        }
      }

      if (numSpaces == 0) {
        numSpaces = 1;
      }
      if (length / numSpaces > effectiveMax) {
        String snippet = plaintextSentence;
        if (snippet.length() > 192) {
          snippet = snippet.substring(0, 192) + "...";
        }
        snippet = snippet.replace("\n", "\\n");
        log.info(docID + ": discarding sentence because it has "
            + (length / numSpaces) + " characters per space or newline, "
            + "and our limit is " + effectiveMax + ".  Sentence text: "
            + snippet);
        return false;
      }
    }

    return true;
  }

  public List<String> filterPlaintextSentences(
      Collection<String> plaintextSentences, String docID) {
    List<String> filtered = new ArrayList<String>(plaintextSentences.size());
    for (String plaintextSentence : plaintextSentences) {
      if (sentenceFilterPredicate(plaintextSentence, docID)) {
        filtered.add(plaintextSentence);
      }
    }
    return filtered;
  }

  public String[] tokenizeSentence(
      String plaintextSentence) {
    if (nlp == null) {
      initOpenNLP();
    }
    String[] ar = nlp.tokenizeSentence(plaintextSentence);

    // Remove tokens that consist only of whitespace.
    int i = 0;
    while (i < ar.length) {
      if (ar[i].trim().length() > 0) {
        ++i;
      } else {
        String[] tmp = new String[ar.length - 1];
        System.arraycopy(ar, 0, tmp, 0, i);
        System.arraycopy(ar, i + 1, tmp, i, ar.length - i - 1);
        ar = tmp;
      }
    }
    return ar;
  }

  public List<String[]> tokenizeSentences(
      Collection<String> plaintextSentences, String docID) {
    List<String[]> tokenizedSentences =
        new ArrayList<String[]>(plaintextSentences.size());
    Timer t = new Timer();
    for (String plaintextSentence : plaintextSentences) {
      t.start();
      tokenizedSentences.add(tokenizeSentence(plaintextSentence));
      if (t.getElapsedMilliseconds() > 1000) {
        String snippet = plaintextSentence;
        if (snippet.length() > 192) {
          snippet = snippet.substring(0, 192) + "...";
        }
        snippet = snippet.replace("\n", "\\n");
        log.info(docID + " took " + t.getElapsedMilliseconds()
            + "ms to tokenize, length=" + plaintextSentence.length()
            + ", plaintext: " + snippet);
      }
    }
    return tokenizedSentences;
  }

  public boolean tokenizedDocumentFilterPredicate(
      Collection<String[]> tokenizedDocument) {
    int tokenCount = 0;
    int stopWordCount = 0;
    int adultWordCount = 0;
    Set<String> adultWordsFound = new TreeSet<String>();
    for (String[] tokenizedSentence : tokenizedDocument) {
      for (String token : tokenizedSentence) {
        ++tokenCount;
        if (stopWords.contains(token.toLowerCase())) {
          ++stopWordCount;
        }
        if (BadWordList.getBadWordList().contains(token.toLowerCase())) {
          ++adultWordCount;
          adultWordsFound.add(token.toLowerCase());
        }
      }
    }
    double stopWordRatio = ((double)stopWordCount)/tokenCount;
    int uniqueAdultWords = adultWordsFound.size();

    // NOTE: these are loose filters.  They're intended to drop a lot of
    // documents before the time-intensive POS tagging but do not intend
    // to analyze deeply enough to filter all junk.
    return stopWordRatio > 0.05 && uniqueAdultWords < 3;
  }

  public boolean tokenizedSentenceFilterPredicate(
      String[] tokenizedSentence) {
    if (tokenizedSentence.length < 3 || tokenizedSentence.length > 100) {
      return false;
    }

    // The first token must start with a capital letter or number.
    // NOTE: we also accept a lone double-quote.
    boolean startsWithValidCharacter = false;
    String firstChar = tokenizedSentence[0].substring(0, 1);
    if (firstChar.matches("[A-Z0-9]")) {
      startsWithValidCharacter = true;
    } else if (firstChar.equals("\"") && tokenizedSentence[0].length() == 1) {
      startsWithValidCharacter = true;
    }
    if (!startsWithValidCharacter) {
      return false;
    }

    // Check to see if we are all caps, if we have weird punctuation, or if
    // we are way too big.
    boolean containsLowercaseWord = false;
    boolean containsBar = false;
    int allCapsCount = 0;
    int numbersCount = 0;
    int mixedCount = 0;
    int otherCount = 0;
    for (String token : tokenizedSentence) {
      if (token.matches("[a-z]*")) {
        containsLowercaseWord = true;
      }
      if (token.equals("|")) {
        containsBar = true;
        break;
      } 
      if (token.matches("[A-Z]*")) {
        ++allCapsCount;
      }
      if (token.matches("[0-9]*")) {
        ++numbersCount;
      }
      if (token.matches(".*[^0-9A-Za-z.(),:;!\\-'].*")) {
        ++otherCount;
      }
      if (token.matches(".*[0-9][A-Za-z].*") ||
          token.matches(".*[A-Za-z][0-9].*")) {
        ++mixedCount;
      }
    }

    boolean passesFilters = true;
    
    // First, check the ratio of all caps words to the total count.
    boolean passesAllCapsRatio = false;
    if (tokenizedSentence.length > 0) {
      double allCapsCountRatio =
          (double) allCapsCount / (double) tokenizedSentence.length;
      if (allCapsCountRatio < 0.50) {
        passesAllCapsRatio = true;
      }
    }
    
    // Interesting sentences are likely to have at least some lowercase
    // characters.
    if (!passesAllCapsRatio || !startsWithValidCharacter ||
        !containsLowercaseWord ||
        containsBar ||
        // Having some all caps is probably alright, but if there is a lot
        // of capsage the sentence is usually boring.
        allCapsCount >= 5 ||
        // Numbers are a yellow flag about ball scores and stock reports.
        numbersCount >= 2 ||
        // Another yellow flag about financial quotes.  Parens are OK.
        otherCount >= 2 ||
        mixedCount >= 1 ||
        tokenizedSentence.length > 100
        ) { 
      passesFilters = false;
    }

    return passesFilters;
  }

  /**
   * Returns the tagged sentence as a single string.  To get just the tags,
   * call {@link #posTagTokenizedSentenceArray}.
   */
  public String posTagTokenizedSentence(String[] tokenizedSentence) {
    if (nlp == null) {
      initOpenNLP();
    }

    return nlp.tagTokenizedSentence(tokenizedSentence);
  }

  public String[] posTagTokenizedSentenceArray(String[] tokenizedSentence) {
    String posTaggedSentence = posTagTokenizedSentence(tokenizedSentence);
    List<String> posTags = Lists.newArrayList();
    for (String taggedToken : posTaggedSentence.split("\\s+")) {
      posTags.add(taggedToken.substring(taggedToken.lastIndexOf("/") + 1));
    }

    return posTags.toArray(new String[0]);
  }

  /**
   * @return true if the tagged sentence contains a verb tag.
   */
  public boolean taggedSentenceFilterPredicate(
      String taggedSentence) {
    boolean containsVerb = false;

    String[] tokens = taggedSentence.split(" ");
    for (String taggedToken : tokens) {
      String tag = taggedToken.substring(taggedToken.lastIndexOf("/") + 1);
      if (tag.startsWith("VB")) {
        containsVerb = true;
        break;
      }
    }

    // Sentences with no verbs are almost guaranteed to not be interesting.
    return containsVerb;
  }

  /**
   * @return A list of POS-tagged sentences derived from plaintextDocument.
   */
  public List<String> posTagPlaintextDocument(
      String plaintextDocument, String docID) {
    List<String> results = new ArrayList<String>();

    Timer t = new Timer();
    t.start();

    if (!documentFilterPredicate(plaintextDocument, docID.toString())) {
      return results;
    }

    List<String> sentences = splitTextIntoSentences(plaintextDocument);
    if (t.getElapsedSeconds() > 30) {
      log.info(docID + ": at " + t.getElapsedSeconds()
          + "s after splitting sentences");
    }

    List<String[]> tokenizedSentences =
        tokenizeSentences(filterPlaintextSentences(sentences, docID), docID);
    if (t.getElapsedSeconds() > 30) {
      log.info(docID + ": at " + t.getElapsedSeconds()
          + "s after tokenizing sentences");
    }

    if (!tokenizedDocumentFilterPredicate(tokenizedSentences)) {
      if (t.getElapsedSeconds() > 30) {
        log.info(docID + " failed tokenizedDocumentFilterPredicate anyway!");
      }
      return results;
    }

    sentences = null;
    for (String[] sentence : tokenizedSentences) {
      if (!tokenizedSentenceFilterPredicate(sentence)) {
        continue;
      }

      String taggedSentence = posTagTokenizedSentence(sentence);

      if (!taggedSentenceFilterPredicate(taggedSentence)) {
        continue;
      }

      results.add(taggedSentence);
    }
    if (t.getElapsedSeconds() > 30) {
      log.info(docID + ": at " + t.getElapsedSeconds()
          + "s after POS-tagging sentences");
    }

    return results;
  }
  
  public List<String> sentencizePlaintextDocument(String plaintextDocument,
      String docID) {
    List<String> results = new ArrayList<String>();

    Timer t = new Timer();
    t.start();

    if (!documentFilterPredicate(plaintextDocument, docID.toString())) {
      return results;
    }

    List<String> sentences = splitTextIntoSentences(plaintextDocument);
    if (t.getElapsedSeconds() > 30) {
      log.info(docID + ": at " + t.getElapsedSeconds()
          + "s after splitting sentences");
    }

    List<String[]> tokenizedSentences =
        tokenizeSentences(filterPlaintextSentences(sentences, docID), docID);
    if (t.getElapsedSeconds() > 30) {
      log.info(docID + ": at " + t.getElapsedSeconds()
          + "s after tokenizing sentences");
    }

    if (!tokenizedDocumentFilterPredicate(tokenizedSentences)) {
      if (t.getElapsedSeconds() > 30) {
        log.info(docID + " failed tokenizedDocumentFilterPredicate anyway!");
      }
      return results;
    }

    sentences = null;
    for (String[] sentence : tokenizedSentences) {
      if (!tokenizedSentenceFilterPredicate(sentence)) {
        continue;
      }

      String taggedSentence = posTagTokenizedSentence(sentence);

      if (!taggedSentenceFilterPredicate(taggedSentence)) {
        continue;
      }

      results.add(StringUtils.join(sentence, ' '));
    }
    if (t.getElapsedSeconds() > 30) {
      log.info(docID + ": at " + t.getElapsedSeconds()
          + "s after collecting plaintext sentences");
    }

    return results;
  }

}
