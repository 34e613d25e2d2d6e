/*
 * Loads temporal slot-filling queries and their answers from XML files, filler directories and
 * tab-separated files, and writes answers back out as tab-separated lines. Each query is expanded
 * into one TSFQuery per slot/filler pair, under an augmented id that parseFrom rebuilds so that
 * annotation lines can be matched back to their queries. getSynSet expands an entity name through
 * an optional Lucene synonym index. getDCT pulls a document creation date out of raw text fetched
 * from Lucene document indexes. Both lookups keep LRU caches that are shared across threads and
 * guarded by synchronized blocks, and the constructor opens every index they need.
 */
package edu.cmu.ml.rtw.kbp2013.tsf;

import com.jayantkrish.jklol.util.IoUtils;

import edu.cmu.ml.rtw.kbp2013.document.LuceneDocIndexLookup;
import edu.cmu.ml.rtw.kbp2013.document.LuceneDocIndexer;
import edu.cmu.ml.rtw.kbp2013.document.LuceneEntitySynonymIndexLookup;
import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.cmu.ml.rtw.util.FasterLRUCache;
import edu.cmu.ml.rtw.util.FileLineIterable;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.search.IndexSearcher;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

/**
 * Instances hold the configuration and the open index searchers; members are protected so a
 * subclass can read or override the configured options.
 */
public class TSFUtils {

  private static final Logger log = Logger.getLogger(TSFUtils.class);

  protected boolean verboseLogging;
  /**
   * Caps how many XML query elements readQueries looks at; zero or less means no cap.
   */
  protected int maxQueries;
  /**
   * Entity types whose queries readQueries drops.
   */
  protected List<String> filterQueryTypes;
  protected boolean automaticPERSyns;
  /**
   * A negative value means synonym index lines carry no score column; zero or more makes getSynSet
   * read and filter on that score.
   */
  protected double synIndexThreshold;
  protected String runID;
  /**
   * Lowercased synonyms that getSynSet never returns.
   */
  protected Set<String> synBlacklist;
  protected List<String> allRelations;

  /**
   * Searched in configuration order by getRawDocByID; the first index that has the docID wins.
   */
  protected List<IndexSearcher> rawSearcherList;
  protected FasterLRUCache<String, String> rawDocCache;
  protected IndexSearcher synSearcher;
  /**
   * One synonym cache per phrase type, created lazily by getSynCache; a null type is stored under
   * the empty-string key.
   */
  protected Map<String, FasterLRUCache<String, List<String>>> synCacheMap;


  /**
   * This constructor takes in a set of Properties
   * and interprets the standard configuration options.
   * The subclass can decide whether to use these or not.
   * @param properties
   */
  public TSFUtils(Properties properties) {
    verboseLogging = properties.getPropertyBooleanValue("verboseLogging", false);
    maxQueries = properties.getPropertyIntegerValue("maxQueries", 0);
    runID = properties.getProperty("runID");
    synIndexThreshold = properties.getPropertyDoubleValue("synIndexThreshold", -1.0);
    automaticPERSyns = properties.getPropertyBooleanValue("automaticPERSyns");
    filterQueryTypes = new ArrayList<String>();
    for (String s : properties.getPropertyValueArray("filterQueryTypes")) {
      filterQueryTypes.add(s);
    }
    synBlacklist = new HashSet<String>();
    for (String s : properties.getPropertyValueArray("synBlacklist")) {
      synBlacklist.add(s);
    }
    allRelations = new ArrayList<String>();
    for (String s : properties.getPropertyValueArray("allRelations")) {
      allRelations.add(s);
    }

    // With no synonym index configured, getSynSet returns only the phrase itself, plus the last
    // name for PER phrases.
    String synIndexDir = properties.getProperty("synIndexDir", null);
    if (synIndexDir == null) {
      synSearcher = null;
    } else {
      synSearcher = LuceneEntitySynonymIndexLookup.getIndexSearcher(synIndexDir);
    }
    synCacheMap = new HashMap<String, FasterLRUCache<String, List<String>>>();

    rawSearcherList = new ArrayList<IndexSearcher>();
    for (String rawDir : properties.getPropertyValueArray("rawIndexDir")) {
      rawSearcherList.add(LuceneDocIndexLookup.getIndexSearcher(rawDir));
    }
    // Number of decompressed documents kept in memory; default 100.
    int docCacheSize = properties.getPropertyIntegerValue("docCacheSize", 100);
    rawDocCache = new FasterLRUCache<String, String>(docCacheSize);
  }

  protected FasterLRUCache<String, List<String>> getSynCache(String phraseType) {
    if (phraseType == null) {
      phraseType = "";
    }
    // Locking the map ensures that concurrent callers asking for the same type get the same cache
    // instance rather than each creating one. Callers lock the returned cache separately for their
    // own get and put calls.
    synchronized (synCacheMap) {
      FasterLRUCache<String, List<String>> synCache = synCacheMap.get(phraseType);
      if (synCache == null) {
        synCache = new FasterLRUCache<String, List<String>>(200);
        synCacheMap.put(phraseType, synCache);
      }
      return synCache;
    }
  }

  /**
   * The directory must exist and be listable. Each file name has the form id:slot:type; for
   * example, "SF1:per:spouse" yields qid "SF1" and slot "per:spouse". Any ", " inside the middle
   * part becomes "_". The result maps each query id to its distinct (slot, filler) pairs across
   * all of that query's files.
   */
  public HashMap<String, ArrayList<Pair<String, String>>> readSlotFillers(String fillerDir) {
    HashMap<String, ArrayList<Pair<String, String>>> retMap = new HashMap<String, ArrayList<Pair<String, String>>>();
    File d = new File(fillerDir);
    for (File f : d.listFiles()) {
      // Skips any file whose name ends with a dot.
      if (f.getName().endsWith(".")) {
        continue;
      }
      String[] parts = f.getName().split(":");
      assert (parts.length == 3);
      String slotName = parts[1].replaceAll(", ", "_") + ":" + parts[2];
      String qid = parts[0];
      HashSet<String> alreadyProcessed = new HashSet<String>();
      for (String l : IoUtil.LoadFile(f.getAbsolutePath())) {
        String[] fields = l.split("\\s+");
        // Only lines whose fourth whitespace-separated field is 1 are kept; everything from the
        // sixth field on is rejoined with single spaces as the filler text.
        if (Integer.parseInt(fields[3]) != 1) {
          continue;
        }
        StringBuffer sb = new StringBuffer();
        for (int fi = 5; fi < fields.length; fi++) {
          sb.append(" ");
          sb.append(fields[fi]);
        }
        if (!retMap.containsKey(qid)) {
          retMap.put(qid, new ArrayList<Pair<String, String>>());
        }
        String arg2 = sb.toString().trim();
        // Duplicates are detected per file, ignoring case, so "John Smith" and "john smith" for
        // the same slot yield one pair, keeping the first spelling seen.
        String lcSlotArg2 = (slotName + "=" + arg2).toLowerCase();
        if (alreadyProcessed.contains(lcSlotArg2)) {
          continue;
        }
        alreadyProcessed.add(lcSlotArg2);
        retMap.get(qid).add(new Pair<String, String>(slotName, arg2));
      }
    }
    log.info("Arg2 loaded for " + retMap.size() + " queries");
    return retMap;
  }

  /**
   * The query XML is converted to JSON and merged with the fillers from readSlotFillers. Only
   * queries that have at least one filler produce output, and each of those produces one TSFQuery
   * per (slot, filler) pair. Any failure, including parse errors or missing required elements, is
   * rethrown as a RuntimeException naming the file.
   */
  public List<TSFQuery> readQueries(String filename, String fillerAssessmentDirectory) {
    try {
      HashMap<String, ArrayList<Pair<String, String>>> qId2SlotAndFillerMap =
          readSlotFillers(fillerAssessmentDirectory);

      List<TSFQuery> tsfQueryList = new ArrayList<TSFQuery>();
      String input = FileUtility.readFileIntoString(filename);
      JSONObject root = XML.toJSONObject(input);
      JSONObject qroot = root.getJSONObject("kbpslotfill");
      JSONArray queries = qroot.optJSONArray("query");
      // XML-to-JSON conversion yields a single object rather than an array when there is only one
      // query element, so it is wrapped here to keep the loop uniform.
      if (queries == null)
        queries = new JSONArray().put(qroot.getJSONObject("query"));
      for (int i = 0; i < queries.length(); i++) {
        // The cap counts positions in the XML, including queries that are later skipped for
        // lacking fillers or for having a filtered type.
        if (maxQueries > 0 && i >= maxQueries) {
          break;
        }
        JSONObject query = queries.getJSONObject(i);
        TSFQuery tsfQuery = new TSFQuery();
        tsfQuery.id = query.getString("id").trim();

        if (!qId2SlotAndFillerMap.containsKey(tsfQuery.id)) {
          log.info("No arg2 found for query with id " + tsfQuery.id + " ... skipping");
        } else {
          tsfQuery.arg1 = query.getString("name").trim();
          tsfQuery.docid = query.getString("docid").trim();
          tsfQuery.entType = query.getString("enttype").trim();
          tsfQuery.nodeID = query.getString("nodeid").trim();
          // The beg and end elements are optional; optInt gives 0 when they are absent.
          tsfQuery.arg1Begin = query.optInt("beg");
          tsfQuery.arg1End = query.optInt("end");

          if (filterQueryTypes != null && filterQueryTypes.contains(tsfQuery.entType)) {
            continue;
          }

          String ignore = query.optString("ignore");
          if (ignore != null && ignore.length() > 0) {
            tsfQuery.ignoreRelations = new HashSet<String>();
            for (String ir : ignore.split(" ")) {
              tsfQuery.ignoreRelations.add(ir);
            }
          } else {
            tsfQuery.ignoreRelations = Collections.emptySet();
          }

          tsfQuery.answers = null;

          // Only the copies reach the result list, and each copy carries just the fields assigned
          // below; the base query object itself is discarded.
          for (Pair<String, String> p : qId2SlotAndFillerMap.get(tsfQuery.id)) {
            TSFQuery tsfQueryCopy = new TSFQuery();
            // Augmented query id: one query per slot/filler pair
            tsfQueryCopy.id = getAugmentedQueryId(tsfQuery.id, tsfQuery.arg1,
                p.getLeft(), p.getRight());
            tsfQueryCopy.arg1 = tsfQuery.arg1;
            tsfQueryCopy.docid = tsfQuery.docid;
            tsfQueryCopy.entType = tsfQuery.entType;
            tsfQueryCopy.nodeID = tsfQuery.nodeID;
            tsfQueryCopy.arg1Begin = tsfQuery.arg1Begin;
            tsfQueryCopy.arg1End = tsfQuery.arg1End;
            tsfQueryCopy.slot = p.getLeft().replaceAll(",", "_");
            tsfQueryCopy.arg2 = p.getRight();
            tsfQueryList.add(tsfQueryCopy);
          }
        }
      }

      return tsfQueryList;
    } catch (Exception e) {
      throw new RuntimeException("readQueries(\"" + filename + "\")", e);
    }

  }

  /**
   * Expects at least nine tab-separated columns per line: 0 is the id, 1 the slot, 2 arg1, 3 the
   * docid, 4 arg2, 6 the arg1 offsets, and 8 the node id. A shorter line throws
   * ArrayIndexOutOfBoundsException.
   */
  public List<TSFQuery> readQueriesTSF2013(String filename) {
    List<TSFQuery> tsfQueryList = new ArrayList<TSFQuery>();
    for (String l : IoUtils.readLines(filename)) {
      String[] fields = l.split("\t");
      TSFQuery tsfQuery = new TSFQuery();
      tsfQuery.id = fields[0];
      tsfQuery.slot = fields[1].replaceAll(",", "_");
      tsfQuery.entType = "PER";
      // The entity type is inferred from the slot prefix: a slot such as "org:founded_by" gives
      // ORG, and every other slot gives PER.
      if (tsfQuery.slot.toLowerCase().startsWith("org:")) {
        tsfQuery.entType = "ORG";
      }
      tsfQuery.arg1 = fields[2];
      tsfQuery.docid = fields[3];
      tsfQuery.arg2 = fields[4];
      Pair<Integer, Integer> arg1Offsets = getOffsets(fields[6]);
      tsfQuery.arg1Begin = arg1Offsets.getLeft().intValue();
      tsfQuery.arg1End = arg1Offsets.getRight().intValue();
      tsfQuery.nodeID = fields[8];
      tsfQuery.ignoreRelations = Collections.emptySet();
      tsfQuery.answers = null;
      tsfQuery.predictions = null;

      tsfQueryList.add(tsfQuery);
    }

    return tsfQueryList;
  }

  /**
   * Only the first comma-separated range is used, and both ends must be integers; "12-34,56-78"
   * yields (12, 34).
   */
  public static Pair<Integer, Integer> getOffsets(String f) {
    String[] fields = f.split(",");
    String[] parts = fields[0].split("-");
    return new Pair<Integer, Integer>(new Integer(parts[0]), new Integer(parts[1]));
  }

  /**
   * Answers are attached to queries by exact id. Every query ends up with a non-null list, empty
   * if no line matched. Queries sharing an id share the same list object. The return value is the
   * total number of answers attached, counted once per query.
   */
  public int addAnswers(List<TSFQuery> queries, HashMap<String, TSFQuery> id2QueryMap,
      String annotationsFilename, boolean predictions) {
    Map<String, List<TSFAnswer>> answerMap = readAnnotations(annotationsFilename, queries, id2QueryMap);
    Set<String> queryIDs = new HashSet<>();
    int numAnswers = 0;
    for (TSFQuery query : queries) {
      queryIDs.add(query.id);
      List<TSFAnswer> answers = answerMap.get(query.id);
      if (answers == null) {
        log.debug("No answers for query " + query.id);
        answers = new ArrayList<TSFAnswer>();
      }
      if (predictions) {
        query.predictions = answers;
      } else {
        query.answers = answers;
      }
      numAnswers += answers.size();
    }

    // Answers whose id matches no query are only logged, not attached or counted.
    for (String id : answerMap.keySet()) {
      if (!queryIDs.contains(id)) {
        log.info("Answer found for unknown query " + id);
      }
    }
    return numAnswers;
  }

  /**
   * Returns answers grouped by augmented query id, in file order. Lines whose rebuilt id is not a
   * key of id2QueryMap are logged and dropped.
   */
  public Map<String, List<TSFAnswer>> readAnnotations(String filename, List<TSFQuery> queries,
      HashMap<String, TSFQuery> id2QueryMap) {
    Map<String, List<TSFAnswer>> answerMap = new HashMap<String, List<TSFAnswer>>();
    for (String line : IoUtils.readLines(filename)) {
      TSFAnswer annotation = parseFrom(line, queries, id2QueryMap);
      if (annotation == null) {
        log.info("Annotaiton with unknown query: " + line);
        continue;
      }
      // Both "cur_T" and "currently" are folded into the single label WITHIN, so later code sees
      // only one spelling of that relation.
      if (annotation.temporalRelation.equals("cur_T")
          || annotation.temporalRelation.equals("currently")) {
        log.info("Changing label for query " + annotation.queryId + " from "
            + annotation.temporalRelation + " to WITHIN");
        annotation.temporalRelation = "WITHIN";
      }
      if (!answerMap.containsKey(annotation.queryId)) {
        answerMap.put(annotation.queryId, new ArrayList<TSFAnswer>());
      }
      answerMap.get(annotation.queryId).add(annotation);
    }
    return answerMap;
  }

  /**
   * Create an answer based on TSV line (which may not have all content -- if not, query
   * will be helpful for filling in remainder).
   * 
   * @param tsvLine
   * @param queries
   * @param id2QueryMap
   * @return the answer, or null if its query id is unknown
   */
  public static TSFAnswer parseFrom(String tsvLine, List<TSFQuery> queries, 
      HashMap<String, TSFQuery> id2QueryMap) {
    // Needs at least eight tab-separated columns: 0 is the original query id, 1 the slot, 3 the
    // docid, 4 the filler, 6 the temporal slot, and 7 the temporal argument.
    String[] parts = tsvLine.split("\t");
    String slot = parts[1].replaceAll(",", "_");
    String docId = parts[3];
    String arg2 = parts[4];
    // The id is rebuilt in the same form readQueries assigns, so id2QueryMap must be keyed by
    // augmented ids for the lookup below to succeed.
    String queryId = getAugmentedQueryId(parts[0], null, slot, arg2);
    String temporalSlot = parts[6];
    String temporalArg = parts[7];
    TSFQuery query = id2QueryMap.get(queryId);
    if (query == null) {
      log.info("Unknown query id:" + queryId);
      return null;
    }
    return new TSFAnswer(queryId, query.arg1, slot, docId, arg2, temporalSlot, temporalArg);
  }

  /**
   * Commas in the slot become underscores, and spaces in the filler become underscores before it
   * is lowercased. For example, ("SF1", _, "per:spouse", "John Smith") gives
   * "SF1:per:spouse:john_smith". The arg1 argument does not take part.
   */
  public static String getAugmentedQueryId(String origId, String arg1, String slot, String arg2) {
    return origId + ":" + slot.replaceAll(",", "_") + ":" + arg2.replaceAll(" ", "_").toLowerCase();
  }

  public boolean isPhraseInSynBlacklist(String phrase) {
    return synBlacklist.contains(phrase);
  }

  /**
   * Returns the lowercased phrase first, then filtered synonyms from longest to shortest, and
   * then, for PER phrases, the last word if it is not already present. Results are cached per
   * phrase type. Every caller gets the same list instance that sits in the cache, so changing the
   * returned list changes later results.
   */
  public List<String> getSynSet(String phrase, String phraseType) {
    String lcPhrase = phrase.toLowerCase();
    List<String> list = new ArrayList<String>();
    list.add(lcPhrase);

    FasterLRUCache<String, List<String>> synCache = getSynCache(phraseType);
    List<String> finalList;
    // Only the cache read and the cache write hold the lock. Two threads missing on the same
    // phrase both build a list, and the later put replaces the earlier one.
    synchronized (synCache) {
      finalList = synCache.get(lcPhrase);
    }
    if (finalList != null) {
      return finalList;
    }
    finalList = list;

    if (synSearcher != null) {
      Set<String> syns = new HashSet<String>();
      for (String line : LuceneEntitySynonymIndexLookup.RunQuery(synSearcher, lcPhrase)) {
        ArrayList<String> synList = new ArrayList(Arrays.asList(line.split("\t")));
        // When scoring is on, each index line has its score in the second column. Lines scoring at
        // or above the threshold are skipped. For lines that are kept, the score column is removed
        // so it is not treated as a synonym.
        if (synIndexThreshold >= 0.0) {
          double score = Double.valueOf(synList.get(1));
          if (score >= synIndexThreshold) {
            continue;
          }
          synList.remove(1);
        }
        for (String syn : synList) {
          if (syn.length() == 0) {
            continue;
          }
          syn = syn.toLowerCase();
          // Rejects blacklisted entries, the phrase itself, entries starting with "a ", "in " or
          // "of ", and single characters.
          if (isPhraseInSynBlacklist(syn) || syn.equals(lcPhrase) || syn.startsWith("a ")
              || syn.startsWith("in ")
              || syn.startsWith("of ")
              || syn.length() == 1) {
            continue;
          }
          // After lowercasing, an entry must both start and end with an ASCII letter a to z, which
          // drops entries with digits, punctuation or accented letters at either end.
          char c = syn.charAt(0);
          if (c < 'a' || c > 'z') {
            continue;
          }
          c = syn.charAt(syn.length() - 1);
          if (c < 'a' || c > 'z') {
            continue;
          }
          // Counts the spaces in the synonym. The search starts at index 1, which loses nothing
          // because the first character is already known to be a letter. Entries with more than
          // seven spaces, that is nine or more words, are dropped.
          int numSpaces = 0;
          int pos = 0;
          while (pos >= 0) {
            pos = syn.indexOf(" ", pos + 1);
            if (pos >= 0) {
              numSpaces++;
            }
          }
          if (numSpaces > 7) {
            continue;
          }
          syns.add(syn);
        }
      }
      // Collecting into a HashSet first removes duplicates across index lines; the sort below then
      // fixes the order, since set iteration order is arbitrary.
      List<String> synList = new ArrayList<String>(syns.size());
      synList.addAll(syns);
      syns = null;
      // Longest synonyms first
      Collections.sort(synList, new Comparator() {
        public int compare(Object o1, Object o2) {
          return ((String) o2).length() - ((String) o1).length();
        }
      });
      finalList.addAll(synList);
      synList = null;
    }

    if ("PER".equals(phraseType)) {
      // pos > 0 requires a space after the first character. For example, "barack obama" adds
      // "obama", while a one-word name adds nothing.
      int pos = lcPhrase.lastIndexOf(" ");
      if (pos > 0) {
        String last = lcPhrase.substring(pos + 1);
        if (!finalList.contains(last)) {
          finalList.add(last);
        }

      }

    }

    synchronized (synCache) {
      synCache.put(lcPhrase, finalList);
    }
    return finalList;
  }

  public List<String> getSynSet(TSFQuery query) {
    return getSynSet(query.arg1, query.entType);
  }

  /**
   * Each answer becomes one tab-separated line: query id, relation, run id and docid, then seven
   * answer columns and five extra columns. For NIL docids those twelve columns are written as
   * empty fields, so every line keeps the same column count. Queries whose selected list is null
   * are skipped.
   */
  public void writeAnnotations2013(String filename, List<TSFQuery> queries, boolean predictions) {
    try (PrintStream out = new PrintStream(new FileOutputStream(filename))) {
      for (TSFQuery query : queries) {
        Collection<TSFAnswer> answers = query.answers;
        // The predictions flag chooses which of the two answer lists is written.
        if (predictions) {
          answers = query.predictions;
        }
        if (answers == null) {
          continue;
        }
        for (TSFAnswer answer : answers) {
          String mainProv = String.format("%d-%d", answer.provenanceBegin, answer.provenanceEnd);
          String arg1Prov = String.format("%d-%d", answer.arg1Begin, answer.arg1End);
          String arg2Prov = String.format("%d-%d", answer.arg2Begin, answer.arg2End);
          String line = query.id + "\t" + answer.relation + "\t" + this.runID + "\t" + answer.docID;
          if (answer.docID.equals("NIL")) {
            line += "\t\t\t\t\t\t\t";
          } else {
            line += "\t" + answer.arg2 + "\t" + arg2Prov + 
              "\t" + arg1Prov + "\t" + mainProv + "\t" + answer.score + 
              "\t" + answer.temporalRelation + "\t" + answer.temporalArg;
          }
          if (answer.docID.equals("NIL")) {
            line += "\t\t\t\t\t";
          } else {
            line += "\t" + answer.arg1 + "\t" + answer.provenance + "\t" + 
              query.arg1 + "\t" + answer.sentenceText + "\t" + answer.arg2Normalized;
          }
          out.println(line);
        }
      }
      out.close();
    } catch (Exception e) {
      throw new RuntimeException("writeAnnotations2013(\"" + filename + "\", <queries>)", e);
    }
  }

  /**
   * Writes one line per answer. When includeExtras is set, a header row comes first and each line
   * gets eleven more columns, which readTSFOutput2013 finds again by header name. Failures are
   * rethrown as RuntimeException naming the file.
   */
  public void writeTSFOutput2013(String filename, List<TSFQuery> queries, boolean predictions, 
      boolean includeExtras) {
    try {
      PrintStream out = new PrintStream(new FileOutputStream(filename));
      if (includeExtras) {
        out.println("query_id\t" +
            "slot_name\t" +
            "filler_id\t" +
            "type_constraint\t" +
            "docid\t" +
            "fill_offsets\t" +
            "entity_offsets\t" +
            "just_offsets\t" +
            "norm_date\t" +
            "temporal_offsets\t" +
            "CMUMLarg1\t" +
            "CMUMLarg2\t" +
            "CMUMLdate\t" +
            "CMUMLprov\t" +
            "CMUMLtprov\t" +
            "CMUMLsentence\t" +
            "CMUMLscore\t" +
            "origArg1\t" + 
            "origArg2\t" +
            "origArg1Sentences\t" + 
            "origArg2Sentences");
      }
      for (TSFQuery query : queries) {
        Collection<TSFAnswer> answers = query.answers;
        if (predictions) {
          answers = query.predictions;
        }
        if (answers == null) {
          continue;
        }
        for (TSFAnswer answer : answers) {
          String mainProv = String.format("%d-%d", answer.provenanceBegin, answer.provenanceEnd);
          String arg1Prov = String.format("%d-%d", answer.arg1Begin, answer.arg1End);
          String arg2Prov = String.format("%d-%d", answer.arg2Begin, answer.arg2End);
          // Joins the parallel begin and end lists into comma-separated ranges; begins [10, 40]
          // with ends [14, 48] gives "10-14,40-48". The end list must be at least as long as the
          // begin list.
          String tempProv = "";
          if (answer.temporalArgBegin != null) {
            for (int i = 0; i < answer.temporalArgBegin.size(); i++) {
              if (tempProv.length() > 0) {
                tempProv += ",";
              }
              tempProv = 
                  String.format("%s%d-%d", tempProv, answer.temporalArgBegin.get(i), answer.temporalArgEnd.get(i));
            }
          }
          // Extra argument spans are appended after the main span; "3-8" followed by origArg1
          // spans [20..25] becomes "3-8,20-25".
          if (answer.origArg1Begin != null) {
            for (int i = 0; i < answer.origArg1Begin.size(); i++) {
              if (arg1Prov.length() > 0) {
                arg1Prov += ",";
              }
              arg1Prov = 
                  String.format("%s%d-%d", arg1Prov, answer.origArg1Begin.get(i), answer.origArg1End.get(i));
            }
          }
          if (answer.origArg2Begin != null) {
            for (int i = 0; i < answer.origArg2Begin.size(); i++) {
              if (arg2Prov.length() > 0) {
                arg2Prov += ",";
              }
              arg2Prov = 
                  String.format("%s%d-%d", arg2Prov, answer.origArg2Begin.get(i), answer.origArg2End.get(i));
            }
          }
          String line = query.id + "\t" + 
              answer.relation + "\t" + 
              this.runID + "\t" + 
              answer.temporalRelation;
          // A NIL temporal relation writes six empty fields in place of the docid, four offset
          // fields and the normalized date, so the columns still line up with the header.
          if (answer.temporalRelation.equals("NIL")) {
            line += "\t\t\t\t\t\t";
          } else {
            line += "\t" + answer.docID + "\t" + arg2Prov + "\t" + 
                arg1Prov + "\t" + mainProv + "\t" + 
                answer.temporalArgNormalized + "\t" + tempProv;
          }
          if (includeExtras) {
            // Eleven tabs stand in for the eleven extra columns on NIL lines.
            if (answer.temporalRelation.equals("NIL")) {
              line += "\t\t\t\t\t\t\t\t\t\t\t";
            } else {
              line += "\t" + answer.arg1 + 
                  "\t" + answer.arg2 + 
                  "\t" + answer.temporalArg + 
                  "\t" + answer.provenance + 
                  "\t" + answer.temporalProvenance + 
                  "\t" + answer.sentenceText + 
                  "\t" + answer.score + 
                  "\t" + answer.origArg1 + 
                  "\t" + answer.origArg2 +
                  "\t" + answer.getOrigArg1Sentences() +
                  "\t" + answer.getOrigArg2Sentences();
            }
          }
          out.println(line);
        }
      }
      out.close();
    } catch (Exception e) {
      throw new RuntimeException("writeTSFOutput2013(\"" + filename + "\", <queries>)", e);
    }
  }

  /**
   * The first line must be a header. Columns are looked up by name, so their order in the file
   * does not matter. query_id, slot_name and type_constraint are required on every row, and docid
   * and norm_date on non-NIL rows; the CMUML and orig columns are optional. The result maps raw
   * query ids to answers in file order.
   */
  public Map<String, List<TSFAnswer>> readTSFOutput2013(String filename) {
    try {
      Map<String, List<TSFAnswer>> answerMap = new HashMap<String, List<TSFAnswer>>();

      FileLineIterable fli = FileLineIterable.fromFilename(filename);
      Iterator<String> it = fli.iterator();
      Map<String, Integer> colNameMap = new HashMap<String, Integer>();
      int colNum = 0;
      for (String colName : it.next().split("\t")) {
        colNameMap.put(colName, colNum++);
      }
      Integer arg1Col = colNameMap.get("CMUMLarg1");
      Integer arg2Col = colNameMap.get("CMUMLarg2");
      Integer provCol = colNameMap.get("CMUMLprov");
      Integer tprovCol = colNameMap.get("CMUMLtprov");
      Integer dateCol = colNameMap.get("CMUMLdate");
      Integer sentenceCol = colNameMap.get("CMUMLsentence");
      Integer scoreCol = colNameMap.get("CMUMLscore");
      Integer origArg1Col = colNameMap.get("origArg1");
      Integer origArg2Col = colNameMap.get("origArg2");
      Integer origArg1SentencesCol = colNameMap.get("origArg1Sentences");
      Integer origArg2SentencesCol = colNameMap.get("origArg2Sentences"); 

      while (it.hasNext()) {
        String line = it.next();
        try {
          String[] cols = line.split("\t");
          TSFAnswer answer = new TSFAnswer();
          String id = cols[colNameMap.get("query_id")].trim();
          answer.relation = cols[colNameMap.get("slot_name")].trim();
          answer.temporalRelation = cols[colNameMap.get("type_constraint")].trim();
          // NIL rows keep only the id, relation and temporal relation. All other answer fields
          // stay at whatever TSFAnswer's no-argument constructor sets.
          boolean isNIL = answer.temporalRelation.equals("NIL");
          if (!isNIL) {
            answer.docID = cols[colNameMap.get("docid")].trim();
            answer.temporalArgNormalized = cols[colNameMap.get("norm_date")].trim();
            if (arg1Col != null) {
              answer.arg1 = cols[arg1Col].trim();
            }
            if (arg2Col != null) {
              answer.arg2 = cols[arg2Col].trim();
            }
            if (provCol != null) {
              answer.provenance = cols[provCol].trim();
            }
            if (tprovCol != null) {
              answer.temporalProvenance = cols[tprovCol].trim();
            }
            if (dateCol != null) {
              answer.temporalArg = cols[dateCol].trim();
            }
            if (sentenceCol != null) {
              answer.sentenceText = cols[sentenceCol].trim();
            }
            if (scoreCol != null) {
              // The score column, when present, must parse as a double, or the whole read fails.
              answer.score = new Double(cols[scoreCol].trim());
            }
            if (origArg1Col != null) {
              answer.origArg1 = cols[origArg1Col].trim();
            }
            if (origArg2Col != null) {
              answer.origArg2 = cols[origArg2Col].trim();
            }

            // Only the first non-blank piece of the separated sentence list is kept. The index
            // check tolerates rows that end before this column, because String.split drops
            // trailing empty fields.
            answer.origArg1Sentences = new ArrayList<String>();
            if (origArg1SentencesCol != null && origArg1SentencesCol.intValue() < cols.length) {
              String[] strings = cols[origArg1SentencesCol].trim().split(TSFAnswer.separator);
              for (String s : strings) {
                if (s.trim().length() > 0) {
                  answer.origArg1Sentences.add(s);
                  break;
                }
              }
            }
            
            answer.origArg2Sentences = new ArrayList<String>();
            if (origArg2SentencesCol != null && origArg2SentencesCol.intValue() < cols.length) {
              String[] strings = cols[origArg2SentencesCol].trim().split(TSFAnswer.separator);
              for (String s : strings) {
                if (s.trim().length() > 0) {
                  answer.origArg2Sentences.add(s);
                  break;
                }
              }
            }
          }

          List<TSFAnswer> list = answerMap.get(id);
          if (list == null) {
            list = new ArrayList<TSFAnswer>();
            answerMap.put(id, list);
          }
          list.add(answer);
        } catch (Exception e) {
          fli.close();
          throw new RuntimeException("Exception caught during processing of line: " + line, e);
        }

      }

      fli.close();
      return answerMap;
    } catch (Exception e) {
      throw new RuntimeException("readTSFOutput2013(\"" + filename + "\")", e);
    }
  }

  /**
   * Behaves like addAnswers, but reads the tab-separated output format, so answers are matched to
   * queries by the query_id column exactly as written, with no id rebuilding.
   */
  public int addTSFOutput2013(List<TSFQuery> queries,
      String annotationsFilename, boolean predictions) {
    Map<String, List<TSFAnswer>> answerMap = readTSFOutput2013(annotationsFilename);
    Set<String> queryIDs = new HashSet<>();
    int numAnswers = 0;
    for (TSFQuery query : queries) {
      queryIDs.add(query.id);
      List<TSFAnswer> answers = answerMap.get(query.id);
      if (answers == null) {
        log.debug("No answers for query " + query.id);
        answers = new ArrayList<TSFAnswer>();
      }
      if (predictions) {
        query.predictions = answers;
      } else {
        query.answers = answers;
      }
      numAnswers += answers.size();
    }

    for (String id : answerMap.keySet()) {
      if (!queryIDs.contains(id)) {
        log.info("Answer found for unknown query " + id);
      }
    }
    return numAnswers;
  }

  /**
   * Returns the decompressed text for docID from the cache, or from the first raw index that holds
   * it, caching the result. Returns null after logging if no index has the document; misses are
   * not cached, so each later call searches again. An index that returns more than one match for
   * the id is an error.
   */
  protected String getRawDocByID(String docID) {
    try {
      String content;
      synchronized (rawDocCache) {
        content = rawDocCache.get(docID);
      }
      if (content != null) {
        return content;
      }
      for (IndexSearcher rawSearcher : rawSearcherList) {
        Iterator<LuceneDocIndexLookup.Doc> docs =
            LuceneDocIndexLookup.runDocIDQuery(rawSearcher, docID).iterator();
        if (!docs.hasNext()) {
          continue;
        }
        LuceneDocIndexLookup.Doc d = docs.next();
        if (docs.hasNext()) {
          throw new RuntimeException("Multiple documents returned for a single docID");
        }
        content = LuceneDocIndexer.decompress(d.getBinaryContent());
        synchronized (rawDocCache) {
          rawDocCache.put(docID, content);
        }
        return content;
      }
      log.error("Failed to find document " + docID);
      return null;
    } catch (Exception e) {
      throw new RuntimeException("getRawDocByID(\"" + docID + "\")", e);
    }
  }

  static Document.XMLPattern dateTimePat = new Document.XMLPattern("DATETIME");
  static Document.XMLPattern datePat = new Document.XMLPattern("DATE");
  static Document.XMLPattern docPat = new Document.XMLPattern("DOC");

  static Document.XMLPattern docDatePat = new Document.XMLPattern("DOCDATE");

  static Pattern dateTimePat2 = Pattern.compile("DATETIME=\"([^\"]*)\"");

  /**
   * Returns the start and end offsets of the date-creation text, with the end exclusive, trying in
   * order: the DATE, DATETIME and DOCDATE tag contents, a DATETIME="..." attribute, a year inside
   * DATELINE, and a yyyyMMdd run after "<DOC ID=". Matching runs on an upper-cased copy so tag
   * case does not matter. Returns null, with a warning, when no rule matches.
   */
  public Pair<Integer, Integer> getDCTOffsets(String docContent) {
    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd");
    String ucDocContent = docContent.toUpperCase();
    Document.XMLPattern.Matcher m = datePat.matcher(ucDocContent);
    if (m.find()) {
      return m.getContentOffsets();
    }

    m = dateTimePat.matcher(ucDocContent);
    if (m.find()) {
      return m.getContentOffsets();
    }

    m = docDatePat.matcher(ucDocContent);
    if (m.find()) {
      return m.getContentOffsets();
    }

    int pos1 = ucDocContent.indexOf("DATETIME=\"");
    if (pos1 >= 0) {
      // Skips the ten characters of DATETIME=" so the range covers only the quoted value;
      // DATETIME="2009-01-02" yields the span of 2009-01-02.
      pos1 += 10;
      int pos2 = ucDocContent.indexOf("\"", pos1);
      return new Pair<Integer, Integer>(pos1, pos2);
    }

    pos1 = ucDocContent.indexOf("<DATELINE>");
    if (pos1 >= 0) {
      int pos2 = ucDocContent.indexOf("</DATELINE>", pos1);
      // Looks for a year starting with "20", and then one starting with "19", inside the dateline.
      // The span runs to the next space and must be at least four characters long.
      int posBegin = ucDocContent.indexOf("20", pos1);
      if (posBegin < pos2) {
        int posEnd = ucDocContent.indexOf(" ", posBegin);
        if (posBegin >= 0 && posEnd >= 0 && (posEnd - posBegin) >= 4) {
          return new Pair<Integer, Integer>(posBegin, posEnd);
        }
      }

      posBegin = ucDocContent.indexOf("19", pos1);
      if (posBegin < pos2) {
        int posEnd = ucDocContent.indexOf(" ", posBegin);
        if (posBegin >= 0 && posEnd >= 0 && (posEnd - posBegin) >= 4) {
          return new Pair<Integer, Integer>(posBegin, posEnd);
        }
      }

    }

    pos1 = ucDocContent.indexOf("<DOC ID=");
    if (pos1 >= 0) {
      int posBegin = ucDocContent.indexOf("20", pos1);
      if (posBegin >= 0) {
        String candidate = ucDocContent.substring(posBegin);
        // Takes at most eight characters for yyyyMMdd; for DOC ID="APW_ENG_20090102.0001" the
        // candidate is "20090102". Lenient parsing lets out-of-range fields roll over instead of
        // failing.
        candidate = candidate.substring(0, Math.min(8, candidate.length()));
        inputFormat.setLenient(true);
        Date candDate = null;
        try {
          candDate = inputFormat.parse(candidate);
        } catch (Exception e) {
          candDate = null;
        }
        if (candDate != null) {
          int posEnd = posBegin + candidate.length();
          return new Pair<Integer, Integer>(posBegin, posEnd);
        }
      }

      posBegin = ucDocContent.indexOf("19", pos1);
      if (posBegin >= 0) {
        String candidate = ucDocContent.substring(posBegin);
        candidate = candidate.substring(0, Math.min(8, candidate.length()));
        inputFormat.setLenient(true);
        Date candDate = null;
        try {
          candDate = inputFormat.parse(candidate);
        } catch (Exception e) {
          candDate = null;
        }
        if (candDate != null) {
          int posEnd = posBegin + candidate.length();
          return new Pair<Integer, Integer>(posBegin, posEnd);
        }
      }

    }

    log.warn("No DCT found in document: "
        + ucDocContent.substring(0, Math.min(500, ucDocContent.length())).replaceAll("\n", " ")
        + " ...");
    return null;
  }

  /**
   * Tries a date anywhere in the text, then one after "<DOC ID=", then the offset search. The
   * first two return yyyy-MM-dd, and the last returns the document's own text. The right offset is
   * exclusive.
   */
  public String getDCT(String docId) {
    String docContent = getRawDocByID(docId);
    if (docContent == null) {
      log.debug("No raw content found for doc: " + docId);
      return null;
    }
    String fromdocid = getDCTFromDocId(docContent, true);
    if (fromdocid != null) {
      return fromdocid;
    }
    fromdocid = getDCTFromDocId(docContent, false);
    if (fromdocid != null) {
      return fromdocid;
    }

    Pair<Integer, Integer> offsets = getDCTOffsets(docContent);
    if (offsets == null) {
      return null;
    }
    return docContent.substring(offsets.getLeft().intValue(), offsets.getRight().intValue());
  }

  /**
   * With docIdGiven true, the search starts at the beginning of the text; otherwise it starts at
   * "<DOC ID=", and returns null if that tag is absent. The first "20" and then the first "19"
   * from there are tried as yyyyMMdd and reformatted; "20090102" becomes "2009-01-02".
   */
  public String getDCTFromDocId(String docContent, boolean docIdGiven) {
    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd");
    SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");
    String ucDocContent = docContent.toUpperCase();
    int pos1 = 0;
    if (!docIdGiven) {
      pos1 = ucDocContent.indexOf("<DOC ID=");
    }
    if (pos1 >= 0) {
      int posBegin = ucDocContent.indexOf("20", pos1);
      if (posBegin >= 0) {
        String candidate = ucDocContent.substring(posBegin);
        candidate = candidate.substring(0, Math.min(8, candidate.length()));
        inputFormat.setLenient(true);
        Date candDate = null;
        try {
          candDate = inputFormat.parse(candidate);
        } catch (Exception e) {
          candDate = null;
        }
        if (candDate != null) {
          return outputFormat.format(candDate);
        }
      }

      posBegin = ucDocContent.indexOf("19", pos1);
      if (posBegin >= 0) {
        String candidate = ucDocContent.substring(posBegin);
        candidate = candidate.substring(0, Math.min(8, candidate.length()));
        // Here parsing is strict, so field values out of range make the parse fail and this
        // candidate is rejected.
        inputFormat.setLenient(false);
        Date candDate = null;
        try {
          candDate = inputFormat.parse(candidate);
        } catch (Exception e) {
          candDate = null;
        }
        if (candDate != null) {
          return outputFormat.format(candDate);
        }
      }

    }

    return null;
  }

  /**
   * Prints the creation date of the document whose id is the first argument, using the properties
   * loaded for TSFJClassifier to open the indexes.
   */
  public static void main(String[] args) {
    TSFUtils tsfUtils = new TSFUtils(Properties.loadFromClassName(TSFJClassifier.class.getName()));
    String docId = args[0];
    System.out.println("DocId: " + docId + " DCT: " + tsfUtils.getDCT(docId));
  }
}
