package edu.cmu.ml.rtw.kbp2013.sf;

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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.lucene.search.IndexSearcher;

/**
 * Fixes up the provenance of aggregated slot filling predictions by locating the provenance
 * text and both arguments in the raw source documents and recording their character offsets,
 * then writes out the final annotations file.
 */
public class SFProvFixer {
  /* Static variables *********************************************************/

  private static final Logger log = Logger.getLogger(SFProvFixer.class);



  /* Instance variables *******************************************************/

  // property variables
  protected Properties properties;

  // derived objects
  protected SFUtils sfUtils;

  // local data configured by properties
  protected Map<String,Set<String>> enttypeMap;

  /**
   * The number of threads in config var "numThreads", defaulting to 1, used by the thread pool executor
   * to fix provenance in parallel.
   */
  protected int numThreads;

  // dataset filenames derived by properties
  protected String outputAnnotationsFilename;
  protected String finalOutputAnnotationsFilename;
  protected String queriesFilename;
  protected String answersFilename;

  // Are we testing with cold start methods?
  protected boolean coldStart;

  // The list of Lucene IndexSearchers over the raw input documents
  protected List<IndexSearcher> rawSearcherList;

  // A cache of the raw documents
  protected FasterLRUCache<String,String> rawDocCache;

  // A single string distance shared by all threads
  protected static AbstractStringDistance stringDistance = new Levenstein();

  // A synchronized counter used to keep track of thread pool progress
  protected Integer numTasksDone;



  /* Methods ******************************************************************/

  protected String getRawDocByID(String docID) {
    try {
      String content;

      // Worker threads share the cache, so every access holds its lock. The lookup and the put are
      // separate locked steps, so two threads can both miss and load the same document.
      synchronized(rawDocCache) {
        content = rawDocCache.get(docID);
      }

      if (content != null)
        return content;

      // Indexes are tried in list order, and the first one holding the docID wins. More than one
      // hit within a single index is an error.
      for (IndexSearcher rawSearcher : rawSearcherList) {
        Iterator<LuceneDocIndexLookup.Doc> docs = LuceneDocIndexLookup.runDocIDQuery(rawSearcher, docID).iterator();

        if (!docs.hasNext())
          continue;
 
        LuceneDocIndexLookup.Doc doc = docs.next(); 
        if (docs.hasNext())
          throw new RuntimeException("Multiple documents returned for a single docID");
        content = LuceneDocIndexer.decompress(doc.getBinaryContent());
        synchronized(rawDocCache) {
          rawDocCache.put(docID, content);
        }

        return content;
      }

      // Misses are not cached, so a later request for the same docID queries every index again.
      // The caller turns null into NIL.
      log.error("Failed to find document \"" + docID + "\"");
      return null;
    }
    catch (Exception e) {
      throw new RuntimeException("getRawDocByID(\"" + docID + "\")", e);
    }
  }

  /**
   * The double backquote and double apostrophe are replaced before the single backquote, so "``"
   * becomes one double quote rather than two apostrophes.
   */
  protected String reverseStanfordMutations(String src) {
    // Stanford mangles the text of each sentence, making provenance matching difficult.
    // This function undoes that mangling.
    src = src.replace("-LRB-", "(");
    src = src.replace("-LSB-", "[");
    src = src.replace("-LCB-", "(");
    src = src.replace("-RRB-", ")");
    src = src.replace("-RSB-", "]");
    src = src.replace("-RCB-", ")");
    src = src.replace("``", "\"");
    src = src.replace("''", "\"");
    src = src.replace("\\/", "/");
    src = src.replace("`", "'");

    return src;
  }

  /**
   * The result is compared with crunchRawDoc output, so both sides must be normalized the same
   * way.
   */
  protected String crunchProvString(String str) {
    String cProv = reverseStanfordMutations(str).toLowerCase();
    cProv = cProv.replace(" ", "");
    cProv = cProv.replace("[", "(").replace("]", ")");

    return cProv;
  }

  /**
   * Fills offsetTable so entry k is the index in str of the k-th kept character. Example: "A b"
   * crunches to "ab" with offsetTable [0, 2]. The list is cleared first, so the caller's contents
   * are overwritten.
   */
  protected String crunchRawDoc(String str, List<Integer> offsetTable) {
    String rawDoc = str.toLowerCase();

    offsetTable.clear();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < rawDoc.length(); i++) {
      char c = rawDoc.charAt(i);

      // The raw document drops tabs, line breaks and character 160 as well as spaces, but
      // crunchProvString removes only spaces.
      if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == 160)
        continue;

      // Each input character yields at most one output character, so offsetTable stays aligned
      // with the crunched text.
      if (c == '`' || c == 8216 || c == 8217)
        c = '\'';
      else if (c == '[')
        c = '(';
      else if (c == ']')
        c = ')';
      else if (c == 8220 || c == 8221)
        c = '\"';
      else if (c == 8211)
        c = '-';
      else if ((c < 144 || c > 159) && c > 128) {
        int oddChar = c;
        log.debug(String.format("Oddball character in '" + c + "' (%x)", oddChar));
      }

      sb.append(c);
      offsetTable.add(i);
    }
    
    String cDoc = sb.toString();
    sb = null;

    return cDoc;
  }

  /**
   * Returns the [begin, end) span of the first exact occurrence, or null. Every start position is
   * tried, so overlapping repeats are found too: "aa" occurs in "aaa" at 0 and at 1.
   */
  public static Pair<Integer,Integer> matchUsingIndexOf(String cProv, String cDoc) {
    // hunt for perfect matching
    int pos = 0;
    Pair<Integer,Integer> offsets = null;
    boolean problem = false;
    while (true) {
      pos = cDoc.indexOf(cProv, pos);

      if (pos < 0)
        break;

      if (offsets != null) {
        log.debug("Found duplicate match for \"" + cProv + "\" starting at \"" + cDoc.substring(pos) + "\"");
        problem = true;
      }
      else
        offsets = new Pair<Integer,Integer>(pos, pos + cProv.length());

      // bump pos along one for the next search (disregarding
      // length of cProv as that would treat overlapping matches
      // as duplicates anyhow)
      pos++;
    }

    if (offsets == null) {
      problem = true;
    }

    return offsets;
  }

  /**
   * Returns a [begin, end) window in cDoc and never null: when nothing matches well, the best
   * window found is still returned and the poor score is only logged. The code treats a score of 0
   * as exact and negative scores as imperfect.
   */
  public static Pair<Integer,Integer> matchUsingLevenstein(String cProv, String cDoc) {
    int pos = 0;
    Pair<Integer,Integer> offsets = null;
    boolean problem = false;

    // Hunt for the substring of cDoc that has the highest Levenstein
    // score with cProv.  Don't penalize paragraph markup
    // differences, i.e. "<p>"
    double bestScore = Double.NEGATIVE_INFINITY;
    int cProvLen = cProv.length();
    int cDocLen = cDoc.length();
    int bestPos = 0;
    int bestEndPos = bestPos + cProvLen;
    boolean duplicates = false;
    while (true) {
      duplicates = false;
      // Ties keep the earliest window because only a strictly higher score replaces it. The <p>
      // tags are stripped from candidates only.
      for (int i = 0; i <= cDocLen - cProvLen; i++) {
        String candidateProv = cDoc.substring(i, i + cProvLen).replace("<p>", "").replace("</p>", "");
        double score = stringDistance.score(cProv, candidateProv);

        if (score > bestScore) {
          log.debug("New best score " + score + ": " + candidateProv);
          bestScore = score;
          bestPos = i;
        }
        else if (Math.abs(score) < 0.0001) {
          duplicates = true;
        }
      }

      // refine the end of the match, allowing the end offset to change
      bestEndPos = bestPos + cProvLen;
      int lengthAdjustment = 16;
      // Keeps the start and tries lengths from 3 shorter to 15 longer. Example: for cProvLen 20 it
      // tries 17 to 35, skipping 20.
      for (int adj = -3; adj < lengthAdjustment; adj++) {
        if (adj == 0)
          continue;

        int len = cProvLen + adj;
        if (len < 0)
          continue;

        int endPos = bestPos + len;
        if (endPos > cDocLen)
          continue;

        String candidateProv = cDoc.substring(bestPos, endPos).replace("<p>", "").replace("</p>", "");
        double score = stringDistance.score(cProv, candidateProv);
        if (score > bestScore) {
          log.debug("New best score " + score + ": " + candidateProv);
          bestScore = score;
          bestEndPos = endPos;
        }
      }

      // refine the beginning of the match, allowing the begin pos to change
      lengthAdjustment = 16;
      // Keeps the end and moves the start from 16 earlier to 2 later. The start must stay before
      // the end.
      for (int adj = -lengthAdjustment; adj < 3; adj++) {
        if (adj == 0)
          continue;

        pos = bestPos + adj;
        if (pos < 0)
          continue;
        if (pos >= bestEndPos)
          continue;

        String candidateProv = cDoc.substring(pos, bestEndPos).replace("<p>", "").replace("</p>", "");
        double score = stringDistance.score(cProv, candidateProv);
        if (score > bestScore) {
          log.debug("New best score " + score + ": " + candidateProv);
          bestScore = score;
          bestPos = pos;
        }
      }

      // A rescan happens only when a refinement strictly raised bestScore and changed the window
      // length. bestScore is not reset, so the next full pass moves the window only if it beats
      // the refined score.
      int newLen = bestEndPos - bestPos;
      if (newLen == cProvLen) {
        // adjustments done!
        break;
      }
      else {
        // Our search window changed size, so recompute using the new size
        log.info("Relooping with " + newLen + " instead of " + cProvLen);
        cProvLen = newLen;
      }
    }

    offsets = new Pair<Integer,Integer>(bestPos, bestEndPos);
    if (bestScore < 0) {
      log.info("Imperfect match: " + bestScore + ": \"" + cDoc.substring(bestPos, bestEndPos) + "\" for \"" + cProv + "\"");
      problem = true;
    }

    if (duplicates) {
      log.warn("Multiple exact matches found for \"" + cProv + "\"");
      problem = true;
    }

    if (problem) {
      log.debug("Crunched provenance: \"" + cProv + "\"");
      log.debug("Crunched document: \"" + cDoc + "\"");
    }

    return offsets;
  }

  /**
   * Maps a span found in a string with the span removed cut out back onto the full string.
   */
  private static Pair<Integer,Integer> shiftPastRemoved(Pair<Integer,Integer> alt, Pair<Integer,Integer> removed) {
    int len = removed.getRight() - removed.getLeft();
    int left = alt.getLeft() >= removed.getLeft() ? alt.getLeft() + len : alt.getLeft();
    int right = alt.getRight() > removed.getLeft() ? alt.getRight() + len : alt.getRight();
    return new Pair<Integer,Integer>(left, right);
  }

  /**
   * Mutates answer in place. A rejected answer gets docID "NIL"; an accepted one gets inclusive
   * raw-document offsets, and its arg2 may be replaced.
   */
  protected void fixProv(SFQuery query, SFAnswer answer) {
    String name = query.id + ": (" + answer.arg1 + ", " + answer.relation + ", " + answer.arg2 + ")";

    // Filter out really long windows.
    if (answer.provenance.length() > 160) {
      answer.docID = "NIL";
      return;
    }

    // crunch the provenance string
    String cProv = crunchProvString(answer.provenance);

    // get the raw document
    String rawDoc = getRawDocByID(answer.docID);
    if (rawDoc == null) {
      answer.docID = "NIL";
      return;
    }

    // crunch the raw document
    List<Integer> offsetTable = new ArrayList<Integer>(rawDoc.length());
    String cDoc = crunchRawDoc(rawDoc, offsetTable);

    // do a match of the provenance
    Pair<Integer,Integer> pair = matchUsingIndexOf(cProv, cDoc);
    if (pair == null)
      pair = matchUsingLevenstein(cProv, cDoc);
    
    if (pair == null) {
      log.warn("Unable to find main provenance for " + name + " in " + answer.docID);
      answer.docID = "NIL";
      return;
    }

    // convert the character offsets
    answer.provenanceBegin = offsetTable.get(pair.getLeft());
    answer.provenanceEnd = offsetTable.get(pair.getRight() - 1);

    // Now we have the right crunched provenance.  So do a match of
    // both arguments.  Hopefully they appear in the same order... but since
    // we can't count on that we have to allow argument order reversal.
    String cDocProv = cDoc.substring(pair.getLeft(), pair.getRight());
    String cArg1 = crunchProvString(answer.arg1);
    String cArg2 = crunchProvString(answer.arg2);
    Pair<Integer,Integer> arg1Match = matchUsingIndexOf(cArg1, cDocProv);
    Pair<Integer,Integer> arg2Match = matchUsingIndexOf(cArg2, cDocProv);
    if (arg1Match == null || arg2Match == null) {
      if (arg1Match == null)
        arg1Match = matchUsingLevenstein(cArg1, cDocProv);
      if (arg2Match == null)
        arg2Match = matchUsingLevenstein(cArg2, cDocProv);
      if (arg1Match == null || arg2Match == null) {
        log.warn("Unable to match arguments for " + query.id + ", " + name);
        answer.docID = "NIL";
        return;
      }
      else {
        // Two [begin, end) spans overlap if and only if one starts inside the other. Example:
        // [2,5) and [4,8) overlap because 4 lies in [2,5).
        if ((arg1Match.getLeft() >= arg2Match.getLeft() && arg1Match.getLeft() < arg2Match.getRight()) ||
            (arg2Match.getLeft() >= arg1Match.getLeft() && arg2Match.getLeft() < arg1Match.getRight())) {
          // the inexact argument matches overlap; keep them as they are
          log.warn("Giving up on inexact and overlapping argument match for " + query.id + ", " + name + ", cDocProv=" + cDocProv + ", cArg1=" + cArg1 + ", cArg2=" + cArg2);
        }
      }
    }
    else {
      if ((arg1Match.getLeft() >= arg2Match.getLeft() && arg1Match.getLeft() < arg2Match.getRight()) ||
          (arg2Match.getLeft() >= arg1Match.getLeft() && arg2Match.getLeft() < arg1Match.getRight())) {
        // If the offsets overlap, then there is a problem... this could
        // indicate an argument text pair that is present multiple times
        // within the provenance text.  Do a search over the options to
        // find a different matching that still pairs arg1 and arg2,
        // preferring to shift arg2 over arg1 if possible.
        String cTmpProv1 = cDocProv.substring(0, arg1Match.getLeft()) + cDocProv.substring(arg1Match.getRight());
        String cTmpProv2 = cDocProv.substring(0, arg2Match.getLeft()) + cDocProv.substring(arg2Match.getRight());
        Pair<Integer,Integer> alternateArg1 = null;
        Pair<Integer,Integer> alternateArg2 = null;
        alternateArg2 = matchUsingIndexOf(cArg2, cTmpProv1);
        if (alternateArg2 == null) {
          alternateArg1 = matchUsingIndexOf(cArg1, cTmpProv2);
          if (alternateArg1 == null) {
            log.warn("Messy argument match for " + query.id + ", " + name);
            alternateArg2 = matchUsingLevenstein(cArg2, cTmpProv1);
            if (alternateArg2 == null) {
              alternateArg1 = matchUsingLevenstein(cArg1, cTmpProv2);
              if (alternateArg1 == null) {
                log.warn("Giving up on messy argument match for " + query.id + ", " + name);
              }
              else
                arg1Match = shiftPastRemoved(alternateArg1, arg2Match);
            }
            else
              arg2Match = shiftPastRemoved(alternateArg2, arg1Match);
          }
          else
            arg1Match = shiftPastRemoved(alternateArg1, arg2Match);
        }
        else
          arg2Match = shiftPastRemoved(alternateArg2, arg1Match);
      }
    }

    if (!answer.docID.equals("NIL")) {
      // convert the character offsets
      answer.arg1Begin = offsetTable.get(pair.getLeft() + arg1Match.getLeft());
      answer.arg1End = offsetTable.get(pair.getLeft() + arg1Match.getRight() - 1);
      answer.arg2Begin = offsetTable.get(pair.getLeft() + arg2Match.getLeft());
      answer.arg2End = offsetTable.get(pair.getLeft() + arg2Match.getRight() - 1);

      // finally, do one more check that ensures that each argument is no more than
      // 150 characters from the other (counting inclusive)
      if (answer.arg2End - answer.arg1Begin > 150 || answer.arg1End - answer.arg2Begin > 150) {
        log.debug("Filtering provenance for " + name + " due to provenance length limit: " + answer.provenance);
        answer.docID = "NIL";
        return;
      }

      // if we have a normalized arg2, use it instead of the real text
      if (answer.arg2Normalized != null) {
        log.debug("Using given normalized arg2 value: \"" + answer.arg2 + "\" -> \"" + answer.arg2Normalized);
        answer.arg2 = answer.arg2Normalized;
      }
      else {
        // Throw out the arg2 string we were given and take the fresh arg2
        // string from the raw document
        String realArg2 = rawDoc.substring(answer.arg2Begin, answer.arg2End + 1);
        realArg2 = realArg2.replace("\n", " ").replace("\t", " ");
        log.debug("Deriving new arg2 value from raw document: \"" + answer.arg2 + "\" -> \"" + realArg2 + "\"");
        answer.arg2 = realArg2;
      }
    }
  }

  /**
   * Each task writes only its own answer, while query is only read.
   */
  protected class AnswerRunnable implements Runnable {
    protected SFQuery query;
    protected SFAnswer answer;

    public AnswerRunnable(SFQuery query, SFAnswer answer) {
      this.query = query;
      this.answer = answer;
    }

    @Override
    public void run() {
      fixProv(query, answer);

      // lock on the enclosing instance, since the counter object itself changes on every increment
      synchronized(SFProvFixer.this) {
        numTasksDone++;
      }
    }
  }

  /**
   * Restarts the scan after each removal. The first answer per relation is always kept, and
   * non-NIL repeats are kept too. Example: [NIL age, doc1 age] is left unchanged, while [doc1 age,
   * NIL age] loses the NIL.
   */
  protected void deleteDuplicateNILs(SFQuery query) {
    // Remove NIL answers for any relation that already has an earlier
    // answer among this query's predictions.
    Set<String> seenRelations = new HashSet<String>();
    boolean loopAgain = true;
    while (loopAgain) {
      loopAgain = false;
      seenRelations.clear();

      for (int i = 0; i < query.predictions.size(); i++) {
        SFAnswer answer = query.predictions.get(i);

        if (!seenRelations.add(answer.relation) && answer.docID.equals("NIL")) {
          query.predictions.remove(i);
          loopAgain = true;
          break;
        }
      }
    }
  }

  protected void deleteAllNILs(SFQuery query) {
    // Filter out all NIL answers.  This is used for cold start.
    boolean loopAgain = true;
    while (loopAgain) {
      loopAgain = false;

      for (int i = 0; i < query.predictions.size(); i++) {
        SFAnswer answer = query.predictions.get(i);

        if (answer.docID.equals("NIL")) {
          query.predictions.remove(i);
          loopAgain = true;
          break;
        }
      }
    }
  }

  /**
   * Does the same work as fixProvMultithreadedByAnswer, one answer at a time.
   */
  protected void fixProv(List<SFQuery> queries) {
    // Single-threaded version of the provenance fixer.

    for (SFQuery query : queries) {
      log.info("Fixing for query " + query.id);

      for (SFAnswer answer : query.predictions) {
        if (answer.docID.equals("NIL"))
          continue;
  
        fixProv(query, answer);
      }

      if (coldStart)
        deleteAllNILs(query);
      else
        deleteDuplicateNILs(query);
    }
  }

  /**
   * Tasks are submitted before shutdown, and shutdown still lets queued tasks finish. NIL answers
   * are never submitted, and progress is polled every 10 seconds.
   */
  protected void fixProvMultithreadedByAnswer(List<SFQuery> queries) {
    // Create the thread pool and fire off a runnable for each answer
    log.info("Submitting all answers to thread pool...");
    ExecutorService threadPool = Executors.newFixedThreadPool(numThreads);
    int numTasks = 0;
    numTasksDone = 0;
    for (SFQuery query : queries) {
      for (SFAnswer answer : query.predictions) {
        if (answer.docID.equals("NIL"))
          continue;
  
        threadPool.execute(new AnswerRunnable(query, answer));
        numTasks++;
      }
    }
    log.info("Submitted " + numTasks + " non-NIL answers");
    threadPool.shutdown();

    // Wait for each runnable to fixup its answer
    int percent = -1;
    try {
      do {
        // update the progress monitor
        int newPercent = numTasks == 0 ? 100 : (int)(numTasksDone * 100L / numTasks);
        if (newPercent != percent) {
          percent = newPercent;

          long totalMemory = Runtime.getRuntime().totalMemory() / (1024 * 1024);
          long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / (1024 * 1024));
          log.info("Fixing " + percent + "% done." +
                    " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
        }
      } while (!threadPool.awaitTermination(10, TimeUnit.SECONDS));
    }
    catch (InterruptedException e) {
      log.error("Interrupted!", e);
    }

    // Clean up some duplicate NILs
    log.info("Fixing complete.  Removing extraneous NILs...");
    for (SFQuery query : queries) {
      if (coldStart)
        deleteAllNILs(query);
      else
        deleteDuplicateNILs(query);
    }
  }

  protected void Usage(String progname) {
    System.out.print("TODO\n");
  }

  protected void run(String[] args) throws Exception {
    Thread.setDefaultUncaughtExceptionHandler(LogAndAbortOnUncaughtException.getInstance());

    // Parse command line
    String progname = this.getClass().getName().substring(this.getClass().getName().lastIndexOf('.') + 1);

    StringBuffer longbuffer = new StringBuffer();

    String optstring = "h";
    LongOpt[] longopts = new LongOpt[1];
    longopts[0] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h');

    Getopt optParser = new Getopt(progname, args, optstring, longopts);
    int opt;
    while ((opt = optParser.getopt()) != -1) {
      switch (opt) {
        case 0: // a longopt affecting no variables
          break;
        case 'h':
          // help
          Usage(progname);
          System.exit(0);
          break;
        case '?':
          // an error during option processing -- as specified by Getopt, don't print
          // an error, just quit
          System.exit(1);
          // no break needed
        default:
          throw new RuntimeException("Internal Error: Unforseen return '" + (char)opt + "' from getopt");
      }
      throw new RuntimeException("Internal Error: Unrecognized LongOpt id '" + longbuffer + "' from getopt");
    }

    // remaining command line arguments without option flags, if any
    for (int i = optParser.getOptind(); i < args.length; i++) {
      String arg = args[i];
      System.err.println("Too many commandline arguments.  Use --help for help.");
      System.exit(1);
    }

    // get properties
    properties = Properties.loadFromClassName(SFClassifier.class.getName());

    // set up derived objects
    sfUtils = new SFUtils(properties);

    // load local variables configured by properties
    numThreads = properties.getPropertyIntegerValue("numThreads", 1);

    // filenames
    queriesFilename = properties.getProperty("queriesFilename");
    answersFilename = properties.getProperty("answersFilename", null);
    outputAnnotationsFilename = properties.getProperty("outputAnnotationsFilename");
    finalOutputAnnotationsFilename = properties.getProperty("finalOutputAnnotationsFilename");
    coldStart = properties.getPropertyBooleanValue("coldStart", false);

    // the entity type map
    enttypeMap = new HashMap<String,Set<String>>();
    Properties enttypeProperties = properties.filterProperties("enttype.", true);
    for (String enttype : enttypeProperties.keySet()) {
      Set<String> set = new HashSet<String>();
      for (String relation : enttypeProperties.getPropertyValueArray(enttype))
        set.add(relation);

      enttypeMap.put(enttype, set);
    }
    // In cold start, inversetype entries go into the same map, and a key equal to an enttype key
    // replaces its set.
    if (coldStart) {
      Properties inversetypeProperties = properties.filterProperties("inversetype.", true);
      for (String inversetype : inversetypeProperties.keySet()) {
        Set<String> set = new HashSet<String>();
        for (String relation : inversetypeProperties.getPropertyValueArray(inversetype))
          set.add(relation);

        enttypeMap.put(inversetype, set);
      }
    }

    // load queries and gold reference annotations
    log.info("Reading queries and gold annotations...");
    List<SFQuery> queries = sfUtils.readQueries(queriesFilename, enttypeMap);
    if (answersFilename != null)
      sfUtils.addAnswers(queries, answersFilename, false);

    // load extraction predictions
    log.info("Reading aggregated predictions...");
    sfUtils.addAnswers(queries, outputAnnotationsFilename, true);

    // initialize caches and document searchers
    rawSearcherList = new ArrayList<IndexSearcher>();
    for (String rawDir : properties.getPropertyValueArray("rawIndexDir")) {
      rawSearcherList.add(LuceneDocIndexLookup.getIndexSearcher(rawDir));
      log.info("Added rawSearcher using \"" + rawDir + "\"");
    }

    // Holds up to 100 documents unless configured otherwise.
    int docCacheSize = properties.getPropertyIntegerValue("docCacheSize", 100);
    rawDocCache = new FasterLRUCache<String,String>(docCacheSize);

    // Fix the provenance, writing the new provenance offsets
    // directly into the same answer objects
    log.info("Fixing provenance character offsets...");
    fixProvMultithreadedByAnswer(queries);

    // write out the aggregated predictions
    log.info("Writing aggregated predictions...");
    sfUtils.writeAnnotations2015(finalOutputAnnotationsFilename, queries, 1);

    // finish
    log.info("Done!");
  }

  /**
   * Uncaught exceptions exit with status 2, while option errors exit with 1.
   */
  public static void main(String[] args) throws Exception {
    try {
      SFProvFixer me = new SFProvFixer();
      me.run(args);
    } catch (Exception e) {
      log.fatal("Uncaught exception", e);
      System.exit(2);
    }
  }
}
