/*
 * Reads temporal slot-filling queries and their aggregated predictions, then recomputes character
 * offsets into the raw source document for each answer whose temporal relation is not "NIL". The
 * offsets cover the provenance, both arguments, the original argument names and the temporal
 * argument. Both the document and each answer string are "crunched" (lowercased, whitespace
 * dropped, quotes and brackets canonicalized) before matching. A crunched document carries an
 * offset table that maps each of its positions back to the raw text. Matching tries an exact
 * indexOf search first and falls back to a windowed Levenstein search. run must set the
 * properties-derived fields, searchers and cache before fixProvMultithreadedByAnswer sends one
 * AnswerRunnable per answer to a thread pool. The workers share rawDocCache, locked on itself, and
 * numTasksDone, locked on the enclosing instance.
 */
package edu.cmu.ml.rtw.kbp2013.tsf;

import com.wcohen.ss.AbstractStringDistance;
import com.wcohen.ss.Levenstein;

import edu.cmu.ml.rtw.kbp2013.document.LuceneDocIndexLookup;
import edu.cmu.ml.rtw.kbp2013.document.LuceneDocIndexer;
import edu.cmu.ml.rtw.util.FasterLRUCache;
import edu.cmu.ml.rtw.util.LogAndAbortOnUncaughtException;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.lucene.search.IndexSearcher;

/**
 * Recomputes character offsets for provenance.
 */
public class TSFProvFixer {
  private static final Logger log = Logger.getLogger(TSFProvFixer.class);

  /**
   * Assigned by run from the properties file before any fixing. The filenames name the query
   * input, the optional answers file, the aggregated predictions to read and the fixed output to
   * write.
   */
  protected Properties properties;
  protected TSFUtils tsfUtils;
  protected int numThreads;
  protected String outputAnnotationsFilename;
  protected String finalOutputAnnotationsFilename;
  protected String queriesFilename;
  protected String answersFilename;

  /**
   * One searcher per configured rawIndexDir. getRawDocByID tries them in list order and uses the
   * first index that holds the docID.
   */
  protected List<IndexSearcher> rawSearcherList;
  /**
   * Shared by all worker threads. Every get and put is wrapped in a synchronized block on this
   * cache object.
   */
  protected FasterLRUCache<String, String> rawDocCache;

  /**
   * Scores windows in matchUsingLevenstein, where higher is better. The code treats a score at or
   * above 0 as good enough and a score within 0.0001 of 0 as exact.
   */
  protected AbstractStringDistance stringDistance = new Levenstein();

  /**
   * Count of finished AnswerRunnable tasks, read by the progress loop. It is a boxed Integer, so
   * increments are done under the enclosing instance's lock rather than on the field itself.
   */
  protected Integer numTasksDone;

  /**
   * Looks in the cache first, then the indexes, and caches the decompressed text on a hit. The
   * lock is released between the get and the put, so two threads that miss together may both load
   * the document and both put it. Returns null only when no index has the docID.
   */
  protected String getRawDocByID(String docID) {
    try {
      String content;
      synchronized (rawDocCache) {
        content = rawDocCache.get(docID);
      }
      if (content != null)
        return content;

      for (IndexSearcher rawSearcher : rawSearcherList) {
        Iterator<LuceneDocIndexLookup.Doc> docs = LuceneDocIndexLookup
            .runDocIDQuery(rawSearcher, docID).iterator();
        if (!docs.hasNext())
          continue;
        LuceneDocIndexLookup.Doc d = docs.next();
        // A docID must map to at most one document per index; a second hit aborts rather than
        // choosing one.
        if (docs.hasNext())
          throw new RuntimeException("Multiple documents returned for a single docID");
        // Index entries store document text in compressed binary form; the decompressed string is
        // what gets cached and returned.
        content = LuceneDocIndexer.decompress(d.getBinaryContent());
        synchronized (rawDocCache) {
          rawDocCache.put(docID, content);
        }
        return content;
      }
      log.error("Failed to find document " + docID);

      return null;
    } catch (Exception e) {
      // Any failure, including the duplicate-document exception above, is rewrapped with the docID
      // in the message.
      throw new RuntimeException("getRawDocByID(\"" + docID + "\")", e);
    }
  }

  /**
   * Undoes the weird mutations that Stanford tools do to sentences.
   */
  protected String reverseStanfordMutations(String src) {
    // Brackets of every kind collapse to parentheses so they can compare equal to crunchRawDoc
    // output, which also turns square brackets into parentheses.
    src = src.replace("-LRB-", "(");
    src = src.replace("-LSB-", "(");
    src = src.replace("-LCB-", "(");
    src = src.replace("-RRB-", ")");
    src = src.replace("-RSB-", ")");
    src = src.replace("-RCB-", ")");
    // Order matters here: the doubled backtick and apostrophe tokens must become '"' before the
    // single-backtick rule below. Otherwise "``" would turn into two apostrophes.
    src = src.replace("``", "\"");
    src = src.replace("''", "\"");
    src = src.replace("\\/", "/");
    src = src.replace("`", "'");
    return src;
  }

  /**
   * Just crunches a provenance string in such a way that it is easily comparable to a sentence in
   * the raw document (after running through crunchRawDoc).
   */
  protected String crunchProvString(String prov) {
    // Only spaces are removed here, since tokenized text is space-separated. For example "Obama
    // -LRB- D -RRB-" becomes "obama ( d )" and then "obama(d)".
    String cProv = reverseStanfordMutations(prov).toLowerCase();
    cProv = cProv.replace(" ", "");
    return cProv;
  }

  /**
   * Crunches the raw document as follows: Makes things lowercase. Canonicalizes whitespace, double-
   * and single-quote characters. Removes whitespace. Returns an offset table that maps from
   * crunched indexes to raw document indexes.
   */
  protected String crunchRawDoc(String text, List<Integer> offsetTable) {

    String rawDoc = text.toLowerCase();
    offsetTable.clear();
    StringBuilder sb = new StringBuilder();
    // Adds one offsetTable entry per kept character, so offsetTable.get(k) is the position in the
    // lowercased text of crunched character k. For example "A b" crunches to "ab" with table [0,
    // 2].
    for (int i = 0; i < rawDoc.length(); i++) {
      char c = rawDoc.charAt(i);
      // Spaces, tabs, line breaks and non-breaking spaces are all dropped, mirroring the space
      // removal in crunchProvString.
      if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == 0xA0)
        continue;
      // Curly single quotes and backticks become an apostrophe, matching crunchProvString's
      // backtick mapping.
      if (c == '`' || c == '\u2018' || c == '\u2019')
        c = '\'';
      else if (c == '[')
        c = '(';
      else if (c == ']')
        c = ')';
      else if (c == '\u201c' || c == '\u201d')
        c = '"';
      else if (c == '\u2013')
        c = '-';
      else if ((c < 0x90 || c > 0x9f) && c > 0x80) {
        int c2 = (int) c;
        log.debug(String.format("Oddball character in '" + c + "' (%x)", c2));
      }
      sb.append(c);
      offsetTable.add(i);
    }
    String cDoc = sb.toString();
    sb = null;

    return cDoc;
  }

  /**
   * Searches for cProv within cDoc using indexOf().
   */
  protected Pair<Integer, Integer> matchUsingIndexOf(
      String cProv,
      String cDoc,
      String where) {

    // Counts every occurrence, including overlapping ones, because pos advances by one: "aa" in
    // "aaa" is found at 0 and at 1. Returns the first occurrence as (start, exclusive end), or
    // null when there is none. Duplicates are only logged; where labels the log lines.
    int pos = 0;
    Pair<Integer, Integer> offsets = null;
    boolean problem = false;

    while (true) {
      pos = cDoc.indexOf(cProv, pos);
      if (pos < 0)
        break;
      if (offsets != null) { // two occurrences
        log.info("Found duplicate match for \"" + cProv + "\" starting at \"" + cDoc.substring(pos)
            + "\" for " + where);
        problem = true;
      } else {
        offsets = new Pair<Integer, Integer>(pos, pos + cProv.length());
      }
      pos++;
    }
    if (offsets == null)
      problem = true;
    if (problem) {
      log.debug("Crunched provenance: \"" + cProv + "\"");
      log.debug("Crunched document: \"" + cDoc + "\"");
    }

    return offsets;
  }

  /**
   * Searches for cProv in cDoc using Levenstein distance.
   */
  protected Pair<Integer, Integer> matchUsingLevenstein(
      String cProv,
      String cDoc,
      String where) {

    // Always returns a pair, however poor the match; a weak or ambiguous result is only reported
    // through logging.
    int pos = 0;
    Pair<Integer, Integer> offsets = null;
    boolean problem = false;
    // Not reset between passes of the loop below, so a later pass moves bestPos only when it beats
    // every earlier score.
    double bestScore = Double.NEGATIVE_INFINITY;
    int cProvLen = cProv.length();
    int cDocLen = cDoc.length();
    int bestPos = 0;
    int bestEndPos = bestPos + cProvLen;
    boolean duplicates = false;
    // Find best wrt Levenstein distance over all possible (same-length) windows
    while (true) {
      duplicates = false;
      // Strings under 50 characters try every start. From 50 to 499 characters, every 10th start
      // is sampled and then refined one by one within ±10. Longer strings step by 100, refine
      // within ±100 by 10, then within ±10 by 1. For example, cProvLen 200 in a 1000-character
      // document coarse-scans starts 0, 10, …, 800.
      if (cProvLen < 50) {
        for (int i = 0; i <= cDocLen - cProvLen; i++) {
          String candidateProv = cDoc.substring(i, i + cProvLen);
          // Paragraph tags are cut from each window before scoring, so a window containing "<p>"
          // can still match well, although the returned offsets still span the tags.
          candidateProv = candidateProv.replace("<p>", "");
          candidateProv = candidateProv.replace("</p>", "");
          double score = stringDistance.score(cProv, candidateProv);
          if (score > bestScore) {
            log.debug("New best score " + score + ": " + candidateProv);
            bestScore = score;
            bestPos = i;
          } else if (Math.abs(score) < 0.0001) {
            duplicates = true;
          }
        }
      } else if (cProvLen < 500) {
        for (int i = 0; i <= cDocLen - cProvLen; i += 10) {
          String candidateProv = cDoc.substring(i, i + cProvLen);
          candidateProv = candidateProv.replace("<p>", "");
          candidateProv = candidateProv.replace("</p>", "");
          double score = stringDistance.score(cProv, candidateProv);
          if (score > bestScore) {
            log.debug("New best score " + score + ": " + candidateProv);
            bestScore = score;
            bestPos = i;
          } else if (Math.abs(score) < 0.0001) {
            duplicates = true;
          }
        }
        // Refine around the coarse best, staying within the document
        int start = Math.max(0, bestPos - 10);
        // The cap cDocLen - cProvLen + 1 keeps i + cProvLen within cDoc, so substring cannot
        // overrun.
        int end = Math.min(bestPos + 10, cDocLen - cProvLen + 1);
        for (int i = start; i < end; i++) {
          String candidateProv = cDoc.substring(i, i + cProvLen);
          candidateProv = candidateProv.replace("<p>", "");
          candidateProv = candidateProv.replace("</p>", "");
          double score = stringDistance.score(cProv, candidateProv);
          if (score > bestScore) {
            log.debug("New best score " + score + ": " + candidateProv);
            bestScore = score;
            bestPos = i;
          } else if (Math.abs(score) < 0.0001) {
            duplicates = true;
          }
        }
      } else {
        for (int i = 0; i <= cDocLen - cProvLen; i += 100) {
          String candidateProv = cDoc.substring(i, i + cProvLen);
          candidateProv = candidateProv.replace("<p>", "");
          candidateProv = candidateProv.replace("</p>", "");
          double score = stringDistance.score(cProv, candidateProv);
          if (score > bestScore) {
            log.debug("New best score " + score + ": " + candidateProv);
            bestScore = score;
            bestPos = i;
          } else if (Math.abs(score) < 0.0001) {
            duplicates = true;
          }
        }
        // Refine around the coarse best, staying within the document
        int start = Math.max(0, bestPos - 100);
        int end = Math.min(bestPos + 100, cDocLen - cProvLen + 1);
        for (int i = start; i < end; i += 10) {
          String candidateProv = cDoc.substring(i, i + cProvLen);
          candidateProv = candidateProv.replace("<p>", "");
          candidateProv = candidateProv.replace("</p>", "");
          double score = stringDistance.score(cProv, candidateProv);
          if (score > bestScore) {
            log.debug("New best score " + score + ": " + candidateProv);
            bestScore = score;
            bestPos = i;
          } else if (Math.abs(score) < 0.0001) {
            duplicates = true;
          }
        }
        start = Math.max(0, bestPos - 10);
        end = Math.min(bestPos + 10, cDocLen - cProvLen + 1);
        for (int i = start; i < end; i++) {
          String candidateProv = cDoc.substring(i, i + cProvLen);
          candidateProv = candidateProv.replace("<p>", "");
          candidateProv = candidateProv.replace("</p>", "");
          double score = stringDistance.score(cProv, candidateProv);
          if (score > bestScore) {
            log.debug("New best score " + score + ": " + candidateProv);
            bestScore = score;
            bestPos = i;
          } else if (Math.abs(score) < 0.0001) {
            duplicates = true;
          }
        }
      }

      // Find the best start and end.
      // If we get a perfect match then leave things as they are.
      bestEndPos = bestPos + cProvLen;
      // End tuning keeps bestPos and tries lengths from cProvLen-3 to cProvLen+15, skipping the
      // unchanged length. A new end is kept only on a strictly higher score, so an exact window is
      // never altered.
      int lengthAdjustment = 16;
      for (int adj = -3; adj < lengthAdjustment; adj++) {
        if (adj == 0)
          continue;
        int len = cProvLen + adj;
        if (len < 0)
          continue;
        int endPos = bestPos + len;
        if (endPos > cDocLen)
          continue;
        String candidateProv = cDoc.substring(bestPos, endPos);
        candidateProv = candidateProv.replace("<p>", "");
        candidateProv = candidateProv.replace("</p>", "");
        double score = stringDistance.score(cProv, candidateProv);
        if (score > bestScore) {
          log.debug("New best score " + score + ": " + candidateProv);
          bestScore = score;
          bestEndPos = endPos;
        }
      }
      lengthAdjustment = 16;
      // Start tuning keeps the chosen end and tries starts from 16 before to 2 after bestPos. pos
      // must stay below bestEndPos so every candidate is non-empty.
      for (int adj = -lengthAdjustment; adj < 3; adj++) {
        if (adj == 0)
          continue;
        pos = bestPos + adj;
        if (pos < 0 || pos >= bestEndPos)
          continue;
        String candidateProv = cDoc.substring(pos, bestEndPos);
        candidateProv = candidateProv.replace("<p>", "");
        candidateProv = candidateProv.replace("</p>", "");
        double score = stringDistance.score(cProv, candidateProv);
        if (score > bestScore) {
          log.debug("New best score " + score + ": " + candidateProv);
          bestScore = score;
          bestPos = pos;
        }
      }

      // Stops when the length is unchanged or the score reached 0. Otherwise cProvLen becomes the
      // tuned length, e.g. a 40-character string best matched by a 43-character window rescans
      // with 43-character windows.
      int newLen = bestEndPos - bestPos;
      if (newLen == cProvLen || bestScore >= 0.0)
        break;
      log.debug("Relooping with " + newLen + " instead of " + cProvLen);
      cProvLen = newLen;
    }

    offsets = new Pair<Integer, Integer>(bestPos, bestEndPos);
    // 0 is the score threshold above which we consider it to be sufficiently good
    if (bestScore < 0.0) {
      log.info("Imperfect match: " + bestScore + ": \"" + cDoc.substring(bestPos, bestEndPos)
          + "\" for \"" + cProv + "\" for " + where);
      problem = true;
    }
    // Reflects only the final pass, since the flag is cleared at the start of each pass.
    if (duplicates) {
      log.warn("Multiple exact matches found for \"" + cProv + "\" for " + where);
      problem = true;
    }
    if (problem) {
      log.debug("Crunched provenance: \"" + cProv + "\"");
      log.debug("Crunched document: \"" + cDoc + "\"");
    }

    return offsets;
  }

  /**
   * Maps a match found in a string with the removed span cut out back to the full string.
   */
  private Pair<Integer, Integer> shiftPastRemoved(Pair<Integer, Integer> m,
      Pair<Integer, Integer> removed) {
    // Offsets found in a string with the removed span cut out are shifted right by that span's
    // length when they fall at or after the cut. For example, with removed = (5,9) (length 4), a
    // match (6,8) becomes (10,12), (2,4) stays put, and (3,7) straddles the cut and becomes
    // (3,11).
    if (m == null)
      return null;
    int len = removed.getRight() - removed.getLeft();
    int left = m.getLeft() >= removed.getLeft() ? m.getLeft() + len : m.getLeft();
    int right = m.getRight() > removed.getLeft() ? m.getRight() + len : m.getRight();
    return new Pair<Integer, Integer>(left, right);
  }

  /**
   * Fixes the provenance for a single answer.
   */
  protected void fixProv(TSFQuery query, TSFAnswer answer) {
    // Label used only in log messages.
    String name =
        query.id + ": (" + answer.arg1 + ", " + answer.relation + ", " + answer.arg2 + ") from "
            + answer.docID;

    // Initialize to zero defaults
    answer.arg1Begin = 0;
    answer.arg1End = 0;
    answer.arg2Begin = 0;
    answer.arg2End = 0;
    answer.temporalArgBegin = new ArrayList<Integer>();
    answer.temporalArgBegin.add(0);
    answer.temporalArgEnd = new ArrayList<Integer>();
    answer.temporalArgEnd.add(0);

    String rawDoc = getRawDocByID(answer.docID);
    if (rawDoc == null) {
      log.error("Failed to find " + answer.docID + ".  Defaulting to vacuous provenance.");
      return;
    }
    List<Integer> offsetTable = new ArrayList<Integer>(rawDoc.length());
    String cDoc = crunchRawDoc(rawDoc, offsetTable);
    String cSentence = crunchProvString(answer.sentenceText);
    // The sentence is located in the whole document, and the provenance only inside that sentence.
    // Their offsets therefore add up: document position = sentence start + provenance start (+
    // argument start).
    Pair<Integer, Integer> sentenceOffs = matchUsingIndexOf(cSentence, cDoc, "sentence");
    if (sentenceOffs == null)
      sentenceOffs = matchUsingLevenstein(cSentence, cDoc, "sentence");
    if (sentenceOffs == null) {
      log.error("Unable to find the sentence for " + name + " in " + answer.docID);
      return;
    }
    String cDocSentence = cDoc.substring(sentenceOffs.getLeft(), sentenceOffs.getRight());

    String cProv = crunchProvString(answer.provenance);
    Pair<Integer, Integer> provOffs = matchUsingIndexOf(cProv, cDocSentence, "main prov");
    if (provOffs == null)
      provOffs = matchUsingLevenstein(cProv, cDocSentence, "main prov");
    if (provOffs == null) {
      log.error("Unable to find main provenance for " + name + " in " + answer.docID);
      return;
    }
    // End offsets are inclusive: the table lookup uses the last matched crunched character (right
    // - 1). For example, with crunched "ab" from "A b" and table [0,2], match (0,2) gives begin 0
    // and end table[1] = 2.
    answer.provenanceBegin = offsetTable.get(sentenceOffs.getLeft() + provOffs.getLeft());
    answer.provenanceEnd = offsetTable.get(sentenceOffs.getLeft() + provOffs.getRight() - 1);
    String cDocProv = cDocSentence.substring(provOffs.getLeft(), provOffs.getRight());

    String cArg1 = crunchProvString(answer.arg1);
    String cArg2 = crunchProvString(answer.arg2);
    boolean matchedArgs = true;
    Pair<Integer, Integer> arg1Match, arg2Match, tmpArg1Match, tmpArg2Match;
    // Both arguments are sought only within the matched provenance text, not the whole sentence.
    arg1Match = matchUsingIndexOf(cArg1, cDocProv, "arg1");
    arg2Match = matchUsingIndexOf(cArg2, cDocProv, "arg2");
    if (arg1Match != null && arg2Match != null) {
      // Two spans overlap when either one's start lies inside the other. This happens, for
      // example, when one argument's text contains the other's.
      if ((arg1Match.getLeft() >= arg2Match.getLeft() && arg1Match.getLeft() < arg2Match.getRight())
          || (arg2Match.getLeft() >= arg1Match.getLeft() && arg2Match.getLeft() < arg1Match
              .getRight())) {
        // They overlap.
        // Instead of using the first match, we'll try excluding those arguments one at a time.
        String cTmpProv1 =
            cDocProv.substring(0, arg1Match.getLeft())
                + cDocProv.substring(arg1Match.getRight(), cDocProv.length());
        String cTmpProv2 =
            cDocProv.substring(0, arg2Match.getLeft())
                + cDocProv.substring(arg2Match.getRight(), cDocProv.length());
        Pair<Integer, Integer> alternateArg1 = null;
        Pair<Integer, Integer> alternateArg2 = null;

        // Tries in order: arg2 exactly with arg1's span cut out, arg1 exactly with arg2's span cut
        // out, then the same two searches by Levenstein. The first success replaces only that
        // argument's match. If all four fail, the overlapping first matches are kept.
        alternateArg2 = shiftPastRemoved(matchUsingIndexOf(cArg2, cTmpProv1, "arg2"), arg1Match);
        if (alternateArg2 == null) {
          alternateArg1 = shiftPastRemoved(matchUsingIndexOf(cArg1, cTmpProv2, "arg1"), arg2Match);
          if (alternateArg1 == null) {
            log.warn("Messy argument match for " + query.id + ", " + name);
            alternateArg2 =
                shiftPastRemoved(matchUsingLevenstein(cArg2, cTmpProv1, "arg2"), arg1Match);
            if (alternateArg2 == null) {
              alternateArg1 =
                  shiftPastRemoved(matchUsingLevenstein(cArg1, cTmpProv2, "arg1"), arg2Match);
              if (alternateArg1 == null) {
                log.warn("Giving up on messy argument match for " + query.id + ", " + name);
              } else {
                arg1Match = alternateArg1;
              }
            } else {
              arg2Match = alternateArg2;
            }
          } else {
            arg1Match = alternateArg1;
          }
        } else {
          arg2Match = alternateArg2;
        }
      }
    } else {
      // Only the argument whose exact search failed falls back to Levenstein; an exact match for
      // the other is kept.
      if (arg1Match == null)
        arg1Match = matchUsingLevenstein(cArg1, cDocProv, "arg1");
      if (arg2Match == null)
        arg2Match = matchUsingLevenstein(cArg2, cDocProv, "arg2");

      if (arg1Match != null && arg2Match != null) {
        // Overlapping inexact matches are only logged; the offsets below still use them.
        if ((arg1Match.getLeft() >= arg2Match.getLeft() && arg1Match.getLeft() < arg2Match
            .getRight())
            || (arg2Match.getLeft() >= arg1Match.getLeft() && arg2Match.getLeft() < arg1Match
                .getRight())) {
          // They overlap.
          log.warn("Giving up on inexact and overlapping argument match for " + query.id + ", "
              + name + ", cDocProv=" + cDocProv + ", cArg1=" + cArg1 + ", cArg2=" + cArg2);
        }
      } else {
        log.error("Unable to match arguments for " + query.id + ", " + name);
        matchedArgs = false;
      }
    }
    // Argument offsets are written only when the docID is not "NIL". Each one composes the
    // sentence, provenance and argument starts through the offset table.
    if (!answer.docID.equals("NIL")) {
      answer.arg1Begin =
          offsetTable.get(sentenceOffs.getLeft() + provOffs.getLeft() + arg1Match.getLeft());
      answer.arg1End =
          offsetTable
              .get(sentenceOffs.getLeft() + provOffs.getLeft() + arg1Match.getRight() - 1);
      answer.arg2Begin =
          offsetTable.get(sentenceOffs.getLeft() + provOffs.getLeft() + arg2Match.getLeft());
      answer.arg2End =
          offsetTable
              .get(sentenceOffs.getLeft() + provOffs.getLeft() + arg2Match.getRight() - 1);
    }
    // Determines the provenance for sentence O and then the provenance of the original names
    if (answer.origArg1Sentences != null && answer.origArg1Sentences.size() > 0) {
      String sentenceO = answer.origArg1Sentences.get(0);
      String cSentenceO = crunchProvString(sentenceO);
      // Printed to standard output rather than the log, once per answer that has an original-name
      // sentence.
      System.out.println("this is sentenceO\t" + cSentenceO + "\ttrying to find\t"
          + answer.origArg1 + "\tinquery\t" + query.id);
      Pair<Integer, Integer> sentenceOffsO = matchUsingIndexOf(cSentenceO, cDoc, "sentenceO");
      if (sentenceOffsO == null)
        sentenceOffsO = matchUsingLevenstein(cSentenceO, cDoc, "sentenceO");

      if (sentenceOffsO != null) {
        String cDocSentenceO = cDoc.substring(sentenceOffsO.getLeft(), sentenceOffsO.getRight());

        String cArg1O = crunchProvString(answer.origArg1);

        tmpArg1Match = matchUsingIndexOf(cArg1O, cDocSentenceO, "arg1O");
        if (tmpArg1Match == null)
          tmpArg1Match = matchUsingLevenstein(cArg1O, cDocSentenceO, "arg1O");

        if (tmpArg1Match != null) {
          if (!answer.docID.equals("NIL")) {
            if (answer.origArg1Begin == null) {
              answer.origArg1Begin = new ArrayList<Integer>();
              answer.origArg1End = new ArrayList<Integer>();
            }
            answer.origArg1Begin.add(offsetTable.get(sentenceOffsO.getLeft()
                + tmpArg1Match.getLeft()));
            answer.origArg1End.add(offsetTable.get(sentenceOffsO.getLeft()
                + tmpArg1Match.getRight() - 1));
          }
        }
      }
    }

    // Mirrors the arg1 block above for the second argument's original name.
    if (answer.origArg2Sentences != null && answer.origArg2Sentences.size() > 0) {
      String sentenceO = answer.origArg2Sentences.get(0);
      String cSentenceO = crunchProvString(sentenceO);
      System.out.println("this is sentenceO\t" + cSentenceO + "\ttrying to find\t"
          + answer.origArg2 + "\tinquery\t" + query.id);
      Pair<Integer, Integer> sentenceOffsO = matchUsingIndexOf(cSentenceO, cDoc, "sentenceO");
      if (sentenceOffsO == null)
        sentenceOffsO = matchUsingLevenstein(cSentenceO, cDoc, "sentenceO");
      if (sentenceOffsO != null) {
        String cDocSentenceO = cDoc.substring(sentenceOffsO.getLeft(), sentenceOffsO.getRight());

        String cArg2O = crunchProvString(answer.origArg2);
        tmpArg2Match = matchUsingIndexOf(cArg2O, cDocSentenceO, "arg2O");
        if (tmpArg2Match == null) {
          tmpArg2Match = matchUsingLevenstein(cArg2O, cDocSentenceO, "arg2O");
        }

        if (tmpArg2Match != null) {
          if (!answer.docID.equals("NIL")) {
            if (answer.origArg2Begin == null) {
              answer.origArg2Begin = new ArrayList<Integer>();
              answer.origArg2End = new ArrayList<Integer>();
            }
            answer.origArg2Begin.add(offsetTable.get(sentenceOffsO.getLeft()
                + tmpArg2Match.getLeft()));
            answer.origArg2End.add(offsetTable.get(sentenceOffsO.getLeft()
                + tmpArg2Match.getRight() - 1));
          }
        }
      }
    }
    // Temporal provenance is sought within the main sentence, not within the main provenance, and
    // the temporal argument within that temporal provenance. This is why the offsets below add
    // tProvOffs to the sentence start.
    String cTProv = crunchProvString(answer.temporalProvenance);
    Pair<Integer, Integer> tProvOffs = matchUsingIndexOf(cTProv, cDocSentence, "temporal prov");
    if (tProvOffs == null)
      tProvOffs = matchUsingLevenstein(cTProv, cDocSentence, "temporal prov");
    if (tProvOffs == null) {
      log.error("Unable to find temporal provenance for " + name + " in " + answer.docID);
      return;
    }
    String cDocTProv = cDocSentence.substring(tProvOffs.getLeft(), tProvOffs.getRight());

    String cTArg = crunchProvString(answer.temporalArg);
    Pair<Integer, Integer> tArgOffs = matchUsingIndexOf(cTArg, cDocTProv, "temporal arg");
    if (tArgOffs == null)
      tArgOffs = matchUsingLevenstein(cTArg, cDocTProv, "temporal arg");
    if (tArgOffs == null) {
      log.error("Unable to find temoral argument for " + name + " in " + answer.docID);
      return;
    }

    // Fresh lists replace the zero defaults, so the matched temporal argument is always element 0.
    answer.temporalArgBegin = new ArrayList<Integer>();
    answer.temporalArgEnd = new ArrayList<Integer>();
    answer.temporalArgBegin.add(offsetTable.get(sentenceOffs.getLeft() + tProvOffs.getLeft()
        + tArgOffs.getLeft()));
    answer.temporalArgEnd.add(offsetTable.get(sentenceOffs.getLeft() + tProvOffs.getLeft()
        + tArgOffs.getRight() - 1));

    // When the temporal argument text differs from its normalized form (ignoring case), a second
    // pair is appended from tsfUtils.getDCTOffsets. Its right value is treated as exclusive and
    // made inclusive with -1, like the other ends.
    if (!answer.temporalArg.equalsIgnoreCase(answer.temporalArgNormalized)) {
      Pair<Integer, Integer> p = tsfUtils.getDCTOffsets(rawDoc);
      answer.temporalArgBegin.add(p.getLeft());
      answer.temporalArgEnd.add(p.getRight() - 1);
    }

    // Now recreate the values from the offsets
    String recoveredArg1 = rawDoc.substring(answer.arg1Begin, answer.arg1End + 1);
    String recoveredArg2 = rawDoc.substring(answer.arg2Begin, answer.arg2End + 1);
    String recoveredTArg =
        rawDoc.substring(answer.temporalArgBegin.get(0), answer.temporalArgEnd.get(0) + 1);
    String recoveredStamp = "";
    if (answer.temporalArgBegin.size() > 1)
      recoveredStamp =
          rawDoc.substring(answer.temporalArgBegin.get(1), answer.temporalArgEnd.get(1) + 1);
    log.debug(recoveredArg1 + "\t" + recoveredArg2 + "\t" + recoveredTArg + "\t" + recoveredStamp);
  }

  /**
   * Wraps one answer as a pool task, so each worker mutates a distinct TSFAnswer and shares only
   * the document cache, the searchers and the counter.
   */
  protected class AnswerRunnable implements Runnable {
    protected TSFQuery query;
    protected TSFAnswer answer;

    public AnswerRunnable(TSFQuery query, TSFAnswer answer) {
      this.query = query;
      this.answer = answer;
    }

    @Override
    public void run() {
      fixProv(query, answer);
      // Lock on the enclosing instance; the boxed counter changes identity on each increment
      synchronized (TSFProvFixer.this) {
        numTasksDone++;
      }
    }
  }

  /**
   * Sequential counterpart of fixProvMultithreadedByAnswer: the same "NIL" temporal-relation skip
   * and the same per-answer fixProv call, with no counter or progress reporting.
   */
  protected void fixProv(List<TSFQuery> queries) {
    for (TSFQuery query : queries) {
      log.info("Fixing for query " + query.id);
      for (TSFAnswer answer : query.predictions) {
        if (answer.temporalRelation.equals("NIL"))
          continue;
        fixProv(query, answer);
      }
    }
  }

  /**
   * Queues every eligible answer, then calls shutdown, which stops new submissions while queued
   * tasks still run. It then polls every 10 seconds and logs whenever the integer percentage
   * changes.
   */
  protected void fixProvMultithreadedByAnswer(List<TSFQuery> queries) {
    log.info("Submitting all answers to thread pool...");
    ExecutorService threadPool = Executors.newFixedThreadPool(numThreads);
    int numTasks = 0;
    numTasksDone = 0;
    for (TSFQuery query : queries) {
      for (TSFAnswer answer : query.predictions) {
        if (answer.temporalRelation.equals("NIL"))
          continue;
        threadPool.execute(new AnswerRunnable(query, answer));
        numTasks++;
      }
    }

    log.info("Submitted " + numTasks + " non-NIL answers");
    threadPool.shutdown();
    int percent = -1;
    try {
      while (true) {
        // Multiplies as a long to avoid int overflow and maps zero tasks to 100 to avoid dividing
        // by zero. For example, 37 of 150 done gives 3700 / 150 = 24%.
        int newPercent = numTasks == 0 ? 100 : (int) (numTasksDone * 100L / numTasks);
        if (newPercent != percent) {
          percent = newPercent;
          // Report progress.
          long totalMemory =
              Runtime.getRuntime().totalMemory() / 1048576;
          long usedMemory =
              totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
          log.info("Fixing " + percent + "% done." + " (JVM Total:"
              + totalMemory + "MB, Used:" + usedMemory + "MB)");
        }

        if (threadPool.awaitTermination(10, TimeUnit.SECONDS))
          break;
      }
    } catch (InterruptedException e) {
      // On interruption the wait simply ends, and run continues on to write the output.
      log.error("Interrupted!", e);
    }
  }

  protected void Usage(String progname) {
    String usage =
        "TODO\n";
    System.out.print(usage);
  }

  /**
   * Parses arguments (only --help is accepted) and loads configuration, queries, optional answers
   * and predictions. It then opens the indexes and cache, fixes offsets on the pool, and writes
   * the mutated queries.
   */
  protected void run(String[] args) throws Exception {
    // Installs the handler for uncaught exceptions in every thread, including pool workers, whose
    // exceptions would otherwise not reach main's catch.
    Thread.setDefaultUncaughtExceptionHandler(LogAndAbortOnUncaughtException.getInstance());

    // ==========================================================
    // Argument processing
    // ==========================================================
    final String progname = this.getClass().getName().substring(this.getClass().getName()
        .lastIndexOf('.') + 1);
    StringBuffer longbuffer = new StringBuffer();
    final LongOpt[] longopts = new LongOpt[1];
    // Actions
    longopts[0] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h');

    Getopt g = new Getopt(progname, args, "h", longopts);
    int c;
    while ((c = g.getopt()) != -1) {
      switch (c) {
      // getopt returns 0 only for long options that set a flag, and none is configured, so this
      // case is unexpected.
      case 0:
        throw new RuntimeException("Internal Error: Unrecognized LongOpt id '" + longbuffer
            + "' from getopt");
      case 'h':
        Usage(progname);
        System.exit(0);
        break;
      case '?':
        /*
         * getopt() already printed an error.
         */
        System.exit(1);
        break;
      default:
        throw new RuntimeException("Internal Error: Unforseen return '" + (char) c
            + "' from getopt");
      }
    }
    // Any positional argument exits with status 1 on its first iteration; the tool takes all its
    // inputs from properties.
    for (int i = g.getOptind(); i < args.length; i++) {
      String arg = args[i];
      System.err.println("Too many commandline arguments.  Use --help for help.");
      System.exit(1);
    }

    // ==========================================================
    // Main setup
    // ==========================================================
    /** Properties file to get the default properties */
    properties = Properties.loadFromClassName(TSFJClassifier.class.getName());
    tsfUtils = new TSFUtils(properties);
    // Defaults to a single worker thread when unset.
    numThreads = properties.getPropertyIntegerValue("numThreads", 1);
    queriesFilename = properties.getProperty("queriesFilename");
    answersFilename = properties.getProperty("answersFilename", null);
    outputAnnotationsFilename = properties.getProperty("outputAnnotationsFilename");
    finalOutputAnnotationsFilename = properties.getProperty("finalOutputAnnotationsFilename");

    log.info("Reading queries and gold annotations...");
    List<TSFQuery> queries;
    // The TSF 2013 reader is used only when the property is present and true; otherwise the older
    // reader also consults assessmentDirectories.
    if (properties.containsKey("isTSF2013QueryFileType")
        && properties.getPropertyBooleanValue("isTSF2013QueryFileType"))
      queries = tsfUtils.readQueriesTSF2013(queriesFilename);
    else
      queries = tsfUtils.readQueries(queriesFilename, properties.get("assessmentDirectories"));
    HashMap<String, TSFQuery> id2QueryMap = new HashMap<String, TSFQuery>();
    for (TSFQuery tsfq : queries)
      id2QueryMap.put(tsfq.id, tsfq);
    // Answers are optional; without answersFilename only the predictions below are loaded.
    if (answersFilename != null)
      tsfUtils.addAnswers(queries, id2QueryMap, answersFilename, false);
    log.info("Reading aggregated predictions...");
    // Fills each query's predictions, which are the TSFAnswer objects that fixing later mutates in
    // place.
    tsfUtils.addTSFOutput2013(queries, outputAnnotationsFilename, true);

    // Must come before fixing, since getRawDocByID reads the searchers and the cache.
    rawSearcherList = new ArrayList<IndexSearcher>();
    for (String rawDir : properties.getPropertyValueArray("rawIndexDir"))
      rawSearcherList.add(LuceneDocIndexLookup.getIndexSearcher(rawDir));
    // Cache capacity defaults to 100 documents.
    int docCacheSize = properties.getPropertyIntegerValue("docCacheSize", 100);
    rawDocCache = new FasterLRUCache<String, String>(docCacheSize);

    // ==========================================================
    // Code
    // ==========================================================
    log.info("Fixing provenance character offsets...");
    fixProvMultithreadedByAnswer(queries);

    log.info("Writing provinance-fixed predictions...");
    // Write the output file.
    tsfUtils.writeTSFOutput2013(finalOutputAnnotationsFilename, queries, true, false);
    log.info("Done!");
  }

  /**
   * Any exception escaping run is logged as fatal and exits with status 2, distinct from status 1
   * for bad arguments.
   */
  public static void main(String[] args) throws Exception {
    try {
      TSFProvFixer me = new TSFProvFixer();
      me.run(args);
    } catch (Exception e) {
      log.fatal("Uncaught exception", e);
      System.exit(2);
    }
  }
}
