/*
 * Turns a directory of documents into one tab-separated feature line per document, scoring how
 * closely each document's category and relation counts match global all-pairs counts. Each
 * document's text between <TEXT> tags is split into sentences and POS-tagged, and pair extractors
 * yield NPs, patterns and NP/pattern pairs. Unless cached counts are requested, a first pass
 * gathers every distinct key across all documents and filters the all-pairs files down to fixed
 * files under data/mr. A second pass reads those files into maps, builds per-document count
 * vectors with countPairs, and scores them by cosine similarity. With -c the data/mr files must
 * already exist from an earlier uncached run over the same documents.
 */
package edu.cmu.ml.rtw.micro.old;

import edu.cmu.ml.rtw.mapred.allpairs.PosBasedCatPairExtractor;
import edu.cmu.ml.rtw.mapred.allpairs.PosBasedRelPairExtractor;
import edu.cmu.ml.rtw.micro.core.OldBelief;
import edu.cmu.ml.rtw.micro.main.MicroReader;
import edu.cmu.ml.rtw.nlp.OpenNLPProcessor;
import edu.cmu.ml.rtw.util.AllPairsGrep;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Takes a set of documents and generates a TSV-formatted set of features representing how similar the count
 * vectors extracted from each document are to the global all-pairs data.<br> <br> For each document, the
 * doc name, cat belief count, rel belief count, num cat types, num rel types, 6 count vector similarities, and 6 counts
 * of "missing" elements in the vectors are output.
 */
public class ReadabilityFeatureGenerator {
  OpenNLPProcessor nlp;
  MicroReader reader;
  Logger log;

  public ReadabilityFeatureGenerator(String mrConfigDir) throws Exception {
    log = Logger.getLogger(this.getClass());
    // The sentence detector and tagger are built once and reused for every sentence of every
    // document in both passes.
    nlp = new OpenNLPProcessor();
    Properties properties = new Properties();
    properties.put("patternsFile", mrConfigDir + "/patterns.txt");
    properties.put("predicatesIndexFile", mrConfigDir + "/predicatesIndex.txt");
    properties.put("kbDir", "data/MBLWorkingKB");
  }

  public void generateFeatures(String docsDir, String allPairsDir, String outFile, boolean useCache)
      throws Exception {
    BufferedWriter bw = new BufferedWriter(new FileWriter(outFile));

    File dir = new File(docsDir);
    if (!useCache) {
      {
        Set<String> catNps = new HashSet<String>();
        Set<String> catPatts = new HashSet<String>();
        Set<String> relNps = new HashSet<String>();
        Set<String> relPatts = new HashSet<String>();
        // Collects keys from all documents at once, so the filtered count files cover the whole
        // document set rather than any one document.
        for (String file : dir.list()) {
          log.info(file);
          String txt = "";
          // Whitespace becomes spaces and lines are joined into one string, so the <TEXT> regex
          // can span the whole document, since '.' does not match line terminators by default.
          BufferedReader br = new BufferedReader(new FileReader(docsDir + "/" + file));
          String line;
          while ((line = br.readLine()) != null)
            txt += line.replaceAll("\\s", " ");
          br.close();
          // The greedy group runs from the first <TEXT> to the last </TEXT>, so a document with
          // several TEXT blocks yields one span that includes the tags between them.
          Matcher m = Pattern.compile("<TEXT>(.*)</TEXT>").matcher(txt);
          if (!m.find()) {
            System.err.println("Doc: " + file + " doesn't contain <TEXT> tags");
            continue;
          }
          txt = m.group(1).replaceAll("<\\/?P>", "");
          List<String> sentences = nlp.detectSentences(txt);
          for (String sent : sentences) {
            if (sent.length() == 0)
              continue; // skip empty sentences
            String taggedSent = nlp.tagSentence(sent);
            for (Pair<String, String> pair : PosBasedCatPairExtractor.extractPairs(taggedSent)) {
              // A right side of "#CNT#" marks a lone NP or pattern rather than a pair; category
              // patterns are told apart by a leading or trailing underscore or a trailing "
              // _/TAG/num/TAG" token.
              if (pair.getRight().equals("#CNT#")) {
                String keyStr = pair.getLeft();
                if (keyStr.startsWith("_") || keyStr.matches(".* _\\/[A-Z]+\\/[0-9]+\\/[A-Z]+")
                    || keyStr.endsWith("_"))
                  catPatts.add(keyStr);
                else
                  catNps.add(keyStr);
              }
              else {
                // A real pair adds both its NP and its pattern, so global counts are fetched for
                // each half.
                catNps.add(pair.getLeft());
                catPatts.add(pair.getRight());
              }
            }
            for (Pair<String, String> pair : PosBasedRelPairExtractor.extractPairs(taggedSent)) {
              if (pair.getRight().equals("#CNT#")) {
                String keyStr = pair.getLeft();
                // Relation patterns are recognised only by containing arg1 or arg2; anything else
                // under "#CNT#" is counted as a relation NP.
                if (keyStr.contains("arg1") || keyStr.contains("arg2"))
                  relPatts.add(keyStr);
                else
                  relNps.add(keyStr);
              }
              else {
                relNps.add(pair.getLeft());
                relPatts.add(pair.getRight());
              }
            }
          }

        }
        log.info("Num cat NPs:" + catNps.size());
        log.info("Num cat Patts:" + catPatts.size());
        log.info("Num rel NPs:" + relNps.size());
        log.info("Num rel Patts:" + relPatts.size());

        log.info("Fetching category count vectors from all pairs data...");
        AllPairsGrep apg = new AllPairsGrep();
        // Results go to fixed paths under data/mr that are read back below, which is what makes
        // the -c option work for later runs.
        apg.performExtractionFromFiles(catNps, allPairsDir + "/cat_nps.txt", "data/mr/cat_np_cnts.txt");
        apg.performExtractionFromFiles(catPatts, allPairsDir + "/cat_contexts.txt",
            "data/mr/cat_context_cnts.txt");
        // The pairs file is queried with the NP set because pair counts are stored per NP, the
        // same key generatePairsCosineSim looks up.
        apg.performExtractionFromFiles(catNps, allPairsDir + "/cat_pairs_np-idx.txt",
            "data/mr/cat_pair_cnts.txt");
        log.info("Fetching relation count vectors from all pairs data...");
        apg.performExtractionFromFiles(relNps, allPairsDir + "/rel_nps.txt", "data/mr/rel_np_cnts.txt");
        apg.performExtractionFromFiles(relPatts, allPairsDir + "/rel_contexts.txt",
            "data/mr/rel_context_cnts.txt");
        apg.performExtractionFromFiles(relNps, allPairsDir + "/rel_pairs_np-idx.txt",
            "data/mr/rel_pair_cnts.txt");
      }
    }

    log.info("Reading all pairs count files into memory...");
    // All six files must exist at this point, whether written just above or left by an earlier
    // run.
    Map<String, Integer> allCatNpCnts = readCntsFile("data/mr/cat_np_cnts.txt");
    Map<String, Integer> allCatContCnts = readCntsFile("data/mr/cat_context_cnts.txt");
    Map<String, String> allCatPairCnts = readPairsCntsFile("data/mr/cat_pair_cnts.txt");
    Map<String, Integer> allRelNpCnts = readCntsFile("data/mr/rel_np_cnts.txt");
    Map<String, Integer> allRelContCnts = readCntsFile("data/mr/rel_context_cnts.txt");
    Map<String, String> allRelPairCnts = readPairsCntsFile("data/mr/rel_pair_cnts.txt");

    // compute the features of each document
    for (String file : dir.list()) {
      System.gc();
      log.info(file);
      String txt = "";
      BufferedReader br = new BufferedReader(new FileReader(docsDir + "/" + file));
      String line;
      while ((line = br.readLine()) != null)
        txt += line.replaceAll("\\s", " ");
      br.close();
      // Uses the same text extraction and filtering as the first pass, so the keys counted here
      // match the keys fetched earlier.
      Matcher m = Pattern.compile("<TEXT>(.*)</TEXT>").matcher(txt);
      if (!m.find()) {
        System.err.println("Doc: " + file + " doesn't contain <TEXT> tags");
        continue;
      }
      txt = m.group(1).replaceAll("<\\/?P>", "");
      List<String> sentences = nlp.detectSentences(txt);

      // result variables
      double catBeliefsCnt = 0;
      double relBeliefsCnt = 0;
      Set<String> cats = new HashSet<String>();
      Set<String> rels = new HashSet<String>();
      // TreeMaps keep keys sorted; the similarity sums do not depend on order, but the missing
      // lists fill in key order.
      Map<String, Integer> catNpCnts = new TreeMap<String, Integer>();
      Map<String, Integer> relNpCnts = new TreeMap<String, Integer>();
      Map<String, Integer> catPattCnts = new TreeMap<String, Integer>();
      Map<String, Integer> relPattCnts = new TreeMap<String, Integer>();
      Map<String, Integer> catPairCnts = new TreeMap<String, Integer>();
      Map<String, Integer> relPairCnts = new TreeMap<String, Integer>();

      // generate count vectors from this document
      log.info("Building count vectors from document...");
      for (String sent : sentences) {
        if (sent.length() == 0)
          continue; // skip empty sentences
        String taggedSent = nlp.tagSentence(sent);
        log.debug("Processing tagged sentence:\n   " + taggedSent);
        log.debug("Micro-reading...");
        List<OldBelief> beliefs = new ArrayList<OldBelief>();
        log.debug(beliefs.size() + " beliefs read");

        // count pairs
        log.debug("Extracting category pairs...");
        // Category and relation extractions are tallied into separate maps, giving six count
        // vectors per document.
        countPairs(
            PosBasedCatPairExtractor.extractPairs(taggedSent), catNpCnts, catPattCnts, catPairCnts);
        log.debug("Extracting relation pairs...");
        countPairs(PosBasedRelPairExtractor.extractPairs(taggedSent), relNpCnts, relPattCnts,
            relPairCnts);
      }

      log.info("Category beliefs: " + catBeliefsCnt);
      log.info("Relation beliefs: " + relBeliefsCnt);
      log.info("Num diff categories: " + cats.size());
      log.info("Num diff relations: " + rels.size());
      log.info("Num category NPs extracted: " + catNpCnts.size());
      log.info("Num relation NPs extracted: " + relNpCnts.size());
      log.info("Num category patterns extracted: " + catPattCnts.size());
      log.info("Num relation patterns extracted: " + relPattCnts.size());
      log.info("Num category pairs extracted: " + catPairCnts.size());
      log.info("Num relation pairs extracted: " + relPairCnts.size());

      // calculate cosine similarities
      log.info("Computing count vector similarity...");
      // Each similarity gets a fresh list, so each missing count covers only the keys of that one
      // vector absent from the global data.
      List<String> missing = new ArrayList<String>();
      double catNpSim = generateCosineSim(catNpCnts, allCatNpCnts, missing);
      int catNpMissingCnt = missing.size();
      missing = new ArrayList<String>();
      double catContSim = generateCosineSim(catPattCnts, allCatContCnts, missing);
      int catContMissingCnt = missing.size();
      missing = new ArrayList<String>();
      double catPairSim = generatePairsCosineSim(catPairCnts, allCatPairCnts, missing);
      int catPairMissingCnt = missing.size();
      missing = new ArrayList<String>();
      double relNpSim = generateCosineSim(relNpCnts, allRelNpCnts, missing);
      int relNpMissingCnt = missing.size();
      missing = new ArrayList<String>();
      double relContSim = generateCosineSim(relPattCnts, allRelContCnts, missing);
      int relContMissingCnt = missing.size();
      missing = new ArrayList<String>();
      double relPairSim = generatePairsCosineSim(relPairCnts, allRelPairCnts, missing);
      int relPairMissingCnt = missing.size();

      // write features
      log.info("Writing out features");
      // Columns are the file name, two belief counts, the numbers of distinct categories and
      // relations, then six similarity and missing-count pairs: cat NP, cat context, cat pair, rel
      // NP, rel context, rel pair.
      bw.write(String.format("%s\t%f\t%f\t%d\t%d\t%f\t%d\t%f\t%d\t%f\t%d\t%f\t%d\t%f\t%d\t%f\t%d\n", file,
          catBeliefsCnt, relBeliefsCnt, cats.size(), rels.size(), catNpSim, catNpMissingCnt,
          catContSim, catContMissingCnt, catPairSim, catPairMissingCnt, relNpSim, relNpMissingCnt,
          relContSim, relContMissingCnt, relPairSim, relPairMissingCnt));
    }
    bw.close();
  }

  /**
   * One call fills all three maps for a sentence; the pattern test is the union of the category
   * and relation tests, so either extractor's patterns land in pattCnts.
   */
  private void countPairs(Set<Pair<String, String>> pairs, Map<String, Integer> npCnts,
      Map<String, Integer> pattCnts, Map<String, Integer> pairCnts) {
    log.debug(pairs.size() + " pairs extracted");
    for (Pair<String, String> pair : pairs) {
      Map<String, Integer> counts;
      String keyStr;
      if (pair.getRight().equals("#CNT#")) {
        keyStr = pair.getLeft();
        // this is an NP or a pattern
        if (keyStr.contains("arg1") || keyStr.contains("arg2") || keyStr.startsWith("_")
            || keyStr.matches(".* _\\/[A-Z]+\\/[0-9]+\\/[A-Z]+") || keyStr.endsWith("_")) {
          // it is a pattern
          counts = pattCnts;
        }
        else {
          // it is an NP
          counts = npCnts;
        }
      }
      else {
        // it is a pair
        counts = pairCnts;
        // Pair keys join NP and pattern with " -#- ", e.g. ("Paris", "cities such as _") becomes
        // "Paris -#- cities such as _", the form generatePairsCosineSim splits apart.
        keyStr = pair.getLeft() + " -#- " + pair.getRight();
      }
      // increment the count
      int currentCount = 0;
      // An unseen key starts from 0, so its first occurrence stores 1.
      if (counts.containsKey(keyStr))
        currentCount = counts.get(keyStr);
      counts.put(keyStr, currentCount + 1);
    }
  }

  /**
   * Expects lines of key TAB count; a later line with the same key overwrites the earlier one, and
   * a line with no tab or a non-integer count throws.
   */
  private Map<String, Integer> readCntsFile(String cntsFile) throws Exception {
    Map<String, Integer> allPairsCnts = new HashMap<String, Integer>();
    BufferedReader br = new BufferedReader(new FileReader(cntsFile));
    String line;
    while ((line = br.readLine()) != null) {
      String[] parts = line.trim().split("\t");
      allPairsCnts.put(parts[0], Integer.parseInt(parts[1]));
    }
    br.close();
    return allPairsCnts;
  }

  /**
   * Keeps everything after the first tab unparsed as the NP's list of "pattern -#- count" entries;
   * every line must contain a tab or substring throws.
   */
  private Map<String, String> readPairsCntsFile(String cntsFile) throws Exception {
    Map<String, String> allPairsCnts = new HashMap<String, String>();
    BufferedReader br = new BufferedReader(new FileReader(cntsFile));
    String line;
    while ((line = br.readLine()) != null) {
      // Split the line into NP and cnts (split on first tab)
      int sepInd = line.indexOf("\t");
      allPairsCnts.put(line.substring(0, sepInd), line.substring(sepInd + 1));
    }
    br.close();
    return allPairsCnts;
  }

  private double generatePairsCosineSim(Map<String, Integer> cnts1, Map<String, String> cnts2,
      List<String> missing) {
    double normSum1 = 0;
    double normSum2 = 0;
    double dotProd = 0;
    for (Map.Entry<String, Integer> entry : cnts1.entrySet()) {
      // The key is split at the first " -#- ", whose five characters explain the +5 offset.
      int sepInd = entry.getKey().indexOf(" -#- ");
      String np = entry.getKey().substring(0, sepInd);
      String cont = entry.getKey().substring(sepInd + 5);
      String vals = cnts2.get(np);
      if (vals == null) {
        missing.add(entry.getKey());
        continue;
      }
      Integer c = null;
      // Scans the whole entry list for the NP; if the same pattern appears more than once, the
      // last match's count is used.
      for (String part : vals.trim().split("\t")) {
        sepInd = part.indexOf(" -#- ");
        if (cont.equals(part.substring(0, sepInd)))
          c = Integer.parseInt(part.substring(sepInd + 5));
      }
      // Absent NPs and absent patterns are both recorded as missing and left out of both norms, so
      // the cosine covers only keys present on both sides.
      if (c == null) {
        missing.add(entry.getKey());
        continue;
      }
      int cnt1 = entry.getValue();
      int cnt2 = c;
      normSum1 += (double) cnt1 * cnt1;
      normSum2 += (double) cnt2 * cnt2;
      dotProd += (double) cnt1 * cnt2;
    }
    double norm1 = Math.sqrt(normSum1);
    double norm2 = Math.sqrt(normSum2);
    // If nothing matched, or the document had no keys, both sums stay 0; returning 0 avoids the
    // NaN of 0/0.
    if (norm1 == 0 || norm2 == 0)
      return 0;
    return dotProd / (norm1 * norm2);
  }

  /**
   * Works like the pair version but with a direct key lookup. Example: document {a:2, b:1, c:3}
   * against global {a:4, b:2} puts c in missing, then dot 10, norms sqrt(5) and sqrt(20), giving
   * 10/10 = 1.0.
   */
  private double generateCosineSim(Map<String, Integer> cnts1, Map<String, Integer> cnts2,
      List<String> missing) {
    double normSum1 = 0;
    double normSum2 = 0;
    double dotProd = 0;
    for (Map.Entry<String, Integer> entry : cnts1.entrySet()) {
      int cnt1 = entry.getValue();
      Integer c = cnts2.get(entry.getKey());
      if (c == null) {
        missing.add(entry.getKey());
        continue; // entry not present in all pairs cnts vector
      }
      int cnt2 = c;
      normSum1 += (double) cnt1 * cnt1;
      normSum2 += (double) cnt2 * cnt2;
      dotProd += (double) cnt1 * cnt2;
    }
    double norm1 = Math.sqrt(normSum1);
    double norm2 = Math.sqrt(normSum2);
    if (norm1 == 0 || norm2 == 0)
      return 0;
    return dotProd / (norm1 * norm2);
  }

  public static void main(String[] args) throws Exception {
    // Accepts exactly four arguments without -c, or five with -c first; anything else prints usage
    // and exits with status 0.
    if (args.length < 4 || args.length > 5
        || ((args.length != 5) && args[0].equals("-c"))
        || (args.length == 5) && !args[0].equals("-c")) {
      System.out
          .println("USAGE: ReadabilityFeaturesGenerator [-c] <pathToDocuments> <pathToAllPairsData> <pathToConfigDirForMR> <outputFile>");
      System.out
          .println("             -c      use previously cached all pairs count vectors (which are unique to a document set)");
      System.exit(0);
    }
    // The -c flag shifts every positional argument by one, e.g. "-c docs pairs conf out" reads the
    // documents from args[1] and writes to args[4].
    if (args[0].equals("-c")) {
      ReadabilityFeatureGenerator rfg = new ReadabilityFeatureGenerator(args[3]);
      rfg.generateFeatures(args[1], args[2], args[4], true);
    }
    else {
      ReadabilityFeatureGenerator rfg = new ReadabilityFeatureGenerator(args[2]);
      rfg.generateFeatures(args[0], args[1], args[3], false);
    }
  }
}
