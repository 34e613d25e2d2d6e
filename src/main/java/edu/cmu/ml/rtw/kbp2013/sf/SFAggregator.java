/*
 * Aggregates per-sentence slot-filling predictions into one ranked answer set per query and
 * relation, then writes them out. run reads settings, queries and micro-level predictions, and
 * aggregate sends each query's answers through a fixed sequence of steps. The steps are grouping
 * by relation, case-insensitive merging, optional synonym merging, optional external verification
 * on a thread pool, per-relation truncation, removal of listed relations, score conversion and NIL
 * filling. Every stage edits a per-query map from relation name to AggAnswer list. The SFAnswer
 * objects inside are shared with the queries, so score changes are seen by every later stage.
 * After each stage a checkpoint file is written under the output name plus a stage suffix.
 */
package edu.cmu.ml.rtw.kbp2013.sf;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import edu.cmu.ml.rtw.clustering.Cluster;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.kod.JSON0Prediction;
import edu.cmu.ml.rtw.kod.JSON0Querier;
import edu.cmu.ml.rtw.kod.JSON0QuerierFactory;
import edu.cmu.ml.rtw.kod.JSON0Result;
import edu.cmu.ml.rtw.util.LogAndAbortOnUncaughtException;
import edu.cmu.ml.rtw.util.Properties;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.net.URLCodec;
import org.apache.log4j.Logger;

public class SFAggregator {
  private static final Logger log = Logger.getLogger(SFAggregator.class);
  protected Properties properties;
  protected SFUtils sfUtils;
  /**
   * Entity type to the relation names expected for it; addNILs uses it to decide which relations
   * get a NIL answer, and readQueries receives it too.
   */
  protected Map<String,Set<String> > enttypeMap;
  protected int numThreads;
  protected String outputMicroAnnotationsFilename;
  protected String outputAnnotationsFilename;
  protected String queriesFilename;
  protected String answersFilename;
  protected boolean mergeSynonyms;
  /**
   * Maps a relation name to the relation name sent to the verification service; relations absent
   * from this map skip verification entirely.
   */
  protected Map<String, String> oeRelations;
  protected JSON0Querier json0Querier;
  /**
   * Fallback verification threshold; it is NaN when unset, and since no score is greater than NaN,
   * only the zero-score approval path can pass then.
   */
  protected double oeThreshold;
  protected boolean oeZeroIsReject;
  protected Properties oeThresholds;
  protected Set<String> relationsToDiscard;
  protected boolean coldStart;
  protected SFSlotMetadataManager slotMetadataManager;

  protected URLCodec urlCodec = new URLCodec();

  /**
   * Wraps one SFAnswer with a count of how many raw predictions were merged into it; merges
   * replace the wrapped answer but keep summing freq.
   */
  protected static class AggAnswer implements Comparable<AggAnswer> {
    public AggAnswer(SFAnswer answer) {
      this.answer = answer;
      this.freq = 1;
    }
    public SFAnswer answer;
    public int freq;
    @Override
    public int compareTo(AggAnswer o) {
      // Ranking weight is freq times score, so an answer seen 3 times at 0.2 (0.6) outranks one
      // seen once at 0.5.
      double s1 = freq * answer.score;
      double s2 = o.freq * o.answer.score;
      int scomp = Double.compare(s1, s2);
      if (scomp != 0)
        return scomp;
      else {
        // Tie-breaker: prefer longer answers, up to 100 characters
        // This is hackish and needs work!
        int myAnswerLength = answer.arg1.length() + answer.arg2.length();
        int otherAnswerLength = o.answer.arg1.length() + o.answer.arg2.length();
        if (myAnswerLength != otherAnswerLength)
        {
          // Among lengths up to 100 the longer answer ranks higher; e.g. 40 vs 30 returns 1 for
          // the 40-character side.
          if ((myAnswerLength <= 100) && (myAnswerLength > otherAnswerLength))
            return 1;
          if ((otherAnswerLength <= 100) && (otherAnswerLength > myAnswerLength))
            return -1;
          
          // Reached only when the longer side exceeds 100, and then the shorter one ranks higher:
          // 150 vs 120 or 150 vs 30 both return -1 for the 150 side.
          return (myAnswerLength < otherAnswerLength ? 1 : -1);
        }
        
        return 0;
      }
    }
  };

  /**
   * Groups a query's raw predictions by relation, wrapping each in an AggAnswer with freq 1; it
   * also fills in missing provenance and penalizes answers that still have none.
   */
  protected Map<String, List<AggAnswer> > getAggMap(SFQuery query) {
    Map<String, List<AggAnswer> > aggMap = new HashMap<String, List<AggAnswer> >();
    for (SFAnswer answer : query.predictions) {
      List<AggAnswer> list = aggMap.get(answer.relation);
      if (list == null) {
        list = new ArrayList<AggAnswer>();
        aggMap.put(answer.relation, list);
      }

      // The literal text "null" is turned into a real null; provenance must be non-null on entry
      // for this call.
      if (answer.provenance.equals("null"))
        answer.provenance = null;
      if ( (answer.provenance == null) && (answer.sentenceText != null) )
      {
        String sentence = answer.sentenceText.toLowerCase();
        String arg1 = answer.arg1.toLowerCase();
        String arg2 = answer.arg2.toLowerCase();
        // Positions are found in lowercased copies but applied to the original text. The span runs
        // from the earlier argument to the end of the later one: in "Obama was born in Hawaii"
        // with arg1 at 0 and arg2 at 18, it is substring(0, 24), the whole sentence.
        int arg1Pos = sentence.indexOf(arg1);
        if (arg1Pos >= 0)
        {
          int arg2Pos = sentence.indexOf(arg2);
          if (arg2Pos >= 0)
          {
            if (arg1Pos < arg2Pos)
              answer.provenance = answer.sentenceText.substring(arg1Pos, arg2Pos + answer.arg2.length());
            else
              answer.provenance = answer.sentenceText.substring(arg2Pos, arg1Pos + answer.arg1.length());
          }          
        }
      }

      if (answer.provenance == null) {
        // Unsupported answers are kept but scaled down, e.g. 0.8 becomes 0.00008, so they lose
        // nearly every ranking comparison.
        answer.score *= 0.0001;
        log.debug("No provenance for (" +
          answer.arg1 + ", " + answer.relation + ", " + answer.arg2 +
          ") in sentence text: " + answer.sentenceText);
      }
            
      list.add(new AggAnswer(answer));
    }
    return aggMap;
  }

  /**
   * Flattens the map into query.predictions, sorted by relation and then by descending score. With
   * zeroScoreAsFreq (the final write) a zero score is set to freq on the shared answer objects; a
   * checkpoint leaves the scores that later stages see as they are.
   */
  protected void writeAggMap(SFQuery query, Map<String, List<AggAnswer> > aggMap, boolean zeroScoreAsFreq) {
    List<SFAnswer> predictions = new ArrayList<SFAnswer>();
    for (String relation : aggMap.keySet())
      for (AggAnswer aa : aggMap.get(relation)) {
        SFAnswer answer = aa.answer;
        if (zeroScoreAsFreq && answer.score == 0.0)
          answer.score = aa.freq;
        predictions.add(answer);
      }
    // Collections.sort is stable, so answers with equal relation and score keep the order in which
    // the map iteration produced them.
    Collections.sort(predictions, new Comparator() {
      public int compare(Object o1, Object o2) {
        SFAnswer a1 = (SFAnswer) o1;
        SFAnswer a2 = (SFAnswer) o2;
        int r = a1.relation.compareTo(a2.relation);
        if (r != 0)
          return r;
        if (a1.score > a2.score)
          return -1;
        if (a1.score < a2.score)
          return 1;
        return 0;
      }
    });
    query.predictions = predictions;
  }

  protected void convertScores(Map<String, List<AggAnswer> > aggMap) {
    for (List<AggAnswer> aggList : aggMap.values())
      for (AggAnswer aa : aggList) {
        // Maps the weight freq*score into [0,1): score 0.5 with freq 3 gives 1 - 1/2.5 = 0.6, and
        // score 0 stays 0. Freq is folded in here, so this must run after every merge that sums
        // freq.
        aa.answer.score = 1.0 - 1.0 / (aa.answer.score * aa.freq + 1.0);
      }
  }

  /**
   * Adds a single NIL placeholder, with docID "NIL" and the default score 0, for each relation
   * expected for the query's entity type that has no entry. enttypeMap must contain query.entType.
   */
  protected void addNILs(SFQuery query, Map<String, List<AggAnswer> > aggMap) {
    for (String relation : enttypeMap.get(query.entType)) {
      if (query.ignoreRelations.contains(relation))
        continue;
      // A relation whose list was emptied by discardLowQualityRelations still has a key here, so
      // it gets no NIL.
      if (aggMap.get(relation) != null)
        continue;
      SFAnswer answer = new SFAnswer();
      answer.relation = relation;
      answer.docID = "NIL";
      List<AggAnswer> aggList = new ArrayList<AggAnswer>();
      aggList.add(new AggAnswer(answer));
      aggMap.put(relation, aggList);
    }
  }

  /**
   * Returns true for relations with no mapping. Otherwise it asks the service about (arg1, mapped
   * relation, arg2) and compares the highest probability over all returned sources with the
   * threshold.
   */
  protected boolean passesOpenEval(SFAnswer answer) {
    String nellRelation = oeRelations.get(answer.relation);
    if (nellRelation == null)
      return true;

    String name = "(" + answer.arg1 + ", " + answer.relation + ", " + answer.arg2 + ")";
    try {
      // Per-relation thresholds are keyed with ':' replaced by '_', so "per:spouse" looks up
      // "per_spouse" in the oeThresholds. properties with the prefix stripped, falling back to
      // oeThreshold.
      double threshold = oeThresholds.getPropertyDoubleValue(answer.relation.replace(':', '_'), oeThreshold);
      JSON0Prediction query = new JSON0Prediction(answer.arg1, KbManipulation.gpe(nellRelation), answer.arg2);
      log.debug("Querying OpenEval via KoD: " + query);
      JSON0Result result = json0Querier.getJSON0(query, "OE", null);
      double score = 0.0;
      for (JSON0Prediction prediction : result.predictions) {
        for (SourceProb sp : prediction.getSourceProbs())
          if (sp.getProb() > score)
            score = sp.getProb();
      }
      // A best score under 1e-5 counts as no opinion, which is accepted unless oeZeroIsReject is
      // set.
      if (score < 1e-5 && !oeZeroIsReject) {
        log.debug("We approve lack of an OpenEval oppinion for: " + name + ": " + answer.sentenceText);
        return true;
      }
      // The comparison is strict, so a score exactly equal to the threshold is rejected.
      if (score > threshold) {
        log.debug("OpenEval approves " + name + " with score " + score + ": " + answer.sentenceText);
        return true;
      }
      log.debug("OpenEval rejects " + name + " with score " + score + ": " + answer.sentenceText);
      return false;
    } catch (Exception e) {
      // Any failure aborts the whole run: inside a pool thread this exception reaches the default
      // handler set in run.
      throw new RuntimeException("Querying OpenEval with " + name, e);
    }
  }

  /**
   * One verification task. Passing answers are appended to the relation's shared keep list under
   * that list's lock, and every task bumps the shared counter under the aggregator's lock, whether
   * or not the answer passed.
   */
  public class OpenEvalRunnable implements Runnable {
    protected AggAnswer aa;
    protected List<AggAnswer> aggList;
    public OpenEvalRunnable(AggAnswer aa, List<AggAnswer> aggList) {
      this.aa = aa;
      this.aggList = aggList;
    }
    public void run() {
      if (passesOpenEval(aa.answer)) {
        synchronized(aggList) {
          aggList.add(aa);
        }
      }
      synchronized(SFAggregator.this) {
        numTasksDone++;
      }
    }
  }

  /**
   * Count of finished verification tasks, reset to 0 by filterWithOpenEval and read by its
   * progress loop.
   */
  protected Integer numTasksDone;

  /**
   * Replaces every relation list with an empty keep list and repopulates it from the pool. NIL
   * answers are copied straight across and other answers are added only if verification passes.
   * The order of the kept answers therefore follows task completion order.
   */
  protected void filterWithOpenEval(Collection<Map<String, List<AggAnswer> > > aggMapCollection) {
    // Query OpenEval
    log.info("Submitting answers to OpenEval thread pool...");
    ExecutorService threadPool = Executors.newFixedThreadPool(numThreads);
    int numTasks = 0;
    numTasksDone = 0;
    for (Map<String, List<AggAnswer> > aggMap : aggMapCollection)
      for (String relation : aggMap.keySet()) {
        List<AggAnswer> aggList = aggMap.get(relation);
        List<AggAnswer> keepList = new ArrayList<AggAnswer>();
        // Replacing the value of an existing key does not change the key set, so iterating it here
        // is still valid.
        aggMap.put(relation, keepList);
        for (AggAnswer aa : aggList) {
          if (aa.answer.docID.equals("NIL")) {
            synchronized (keepList) {
              keepList.add(aa);
            }
          } else {
            threadPool.execute(new OpenEvalRunnable(aa, keepList));
            numTasks++;
          }
        }
      }
    log.info("Submitted " + numTasks + " non-NIL answers");
    // shutdown lets queued tasks finish but accepts no new ones; the loop below then waits in
    // 10-second slices until all are done.
    threadPool.shutdown();
    int previousPercent = -1;
    try {
      do {
        // Progress is logged only when the percentage changes, e.g. 7 of 20 tasks gives 35. With
        // no tasks it reports 100 at once.
        int newPercent = numTasks == 0 ? 100 : (int) (numTasksDone * 100L / numTasks);
        if (newPercent != previousPercent) {
          previousPercent = newPercent;
          int mb = 1048576;
          long totalMemory = Runtime.getRuntime().totalMemory() / mb;
          long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / mb;
          log.info("OpenEval " + previousPercent + "% done.");
        }
      } while(!threadPool.awaitTermination(10, TimeUnit.SECONDS));
    } catch (InterruptedException e) {
      // On interrupt the method returns without waiting, so tasks may still be adding to keep
      // lists afterwards.
      log.error("Interrupted!", e);
    }
    log.info("OpenEval phase complete.");
  }

  /**
   * Caps each relation's answers at 1 for functional slots and at the slot's avgFillerCount
   * otherwise, keeping the highest by AggAnswer order. Relations without slot metadata are left
   * untouched.
   */
  protected void truncateFunctionalAnswers(SFQuery query, Map<String, List<AggAnswer> > aggMap) {
    List<String> relations = new ArrayList<String>(aggMap.keySet());
    for (String relation : relations) {
      SFSlot s = slotMetadataManager.getSlot(relation);
      if (s == null) {
        log.warn("No metadata for relation \"" + relation + "\"");
        continue;
      }
      
      List<AggAnswer> aggList = aggMap.get(relation);
      
      // Functional relations: take the most likely answer
      // Other relations: limit the number of answers to the average number seen in the data
      int maxNumberOfValues = -1;
      if (s.isFunctional())
      {
        maxNumberOfValues = 1;
      }
      else
      {
        maxNumberOfValues = s.avgFillerCount;
      }
      
      // Lists already within the cap are skipped; e.g. a cap of 2 with 2 answers changes nothing.
      if (maxNumberOfValues >= aggList.size())
        continue;
      
      List<AggAnswer> aggListCopy = Lists.newArrayList(aggList);
      // Ascending sort puts the best answers last. With 5 answers and a cap of 2, indices 3 and 4
      // are kept and 0 to 2 are discarded. A cap of 0 discards all.
      Collections.sort(aggListCopy);
      List<AggAnswer> result = aggListCopy.subList(aggListCopy.size() - maxNumberOfValues, aggListCopy.size());
      List<AggAnswer> discarded = aggListCopy.subList(0, aggListCopy.size() - maxNumberOfValues);
      // result and discarded are views of the copy, not of aggList, so clearing aggList does not
      // disturb them.
      aggList.clear();
      aggList.addAll(result);
      
      List<String> discardedValues = Lists.newArrayList();
      List<Integer> discardedValueScores = Lists.newArrayList();
      for (AggAnswer answer : discarded)
      {
        discardedValues.add(answer.answer.arg2);        
        // The logged "scores" are merge frequencies, not answer scores.
        discardedValueScores.add(answer.freq);
      }
      List<String> retainedValues = Lists.newArrayList();
      List<Integer> retainedValueScores = Lists.newArrayList();
      for (AggAnswer answer : result)
      {
        retainedValues.add(answer.answer.arg2);        
        retainedValueScores.add(answer.freq);
      }
      log.debug("Pruning # of arg2s: " + query.arg1 + " " + relation);
      log.debug("retained: " + retainedValues);
      log.debug("retained scores : " + retainedValueScores);
      log.debug("discarded : " + discardedValues);
      log.debug("discarded scores : " + discardedValueScores);
    }
  }


  /**
   * Empties, but does not remove, the list of every relation named in relationsToDiscard.
   */
  protected void discardLowQualityRelations(Map<String, List<AggAnswer> > aggMap) {
    Set<String> relationNames = Sets.newHashSet(aggMap.keySet());
    for (String relation : relationNames)
    {
      if (relationsToDiscard.contains(relation))
      {
        List<AggAnswer> aggList = aggMap.get(relation);
        aggList.clear();
      }
    }
  }  

  /**
   * Collapses answers whose arg2 match case-insensitively into the first one seen, summing freq.
   * The kept answer takes over the other's SFAnswer when that one scores higher, or scores within
   * 1e-6 with a longer arg1. For example, "Paris" at 0.4 and "paris" at 0.7 become one entry
   * holding the 0.7 answer with freq 2. Output order follows HashMap iteration.
   */
  protected void mergeStringSameArg2s(Map<String, List<AggAnswer> > aggMap) {
    List<String> relations = new ArrayList<String>(aggMap.keySet());
    for (String relation : relations) {
      Map<String, AggAnswer> singleMap = new HashMap<String, AggAnswer>();
      for (AggAnswer aa : aggMap.get(relation)) {
        String lcArg2 = aa.answer.arg2.toLowerCase();
        AggAnswer single = singleMap.get(lcArg2);
        if (single == null) {
          singleMap.put(lcArg2, aa);
          continue;
        }
        boolean replace = false;
        if (aa.answer.score > single.answer.score)
          replace = true;
        else if ((Math.abs(aa.answer.score - single.answer.score) < 1e-6) &&
            ((aa.answer.arg1.length() > single.answer.arg1.length()))) {
          replace = true;
        }
        single.freq += aa.freq;
        if (replace) {
          single.answer = aa.answer;
        }
      }
      List<AggAnswer> newList = new ArrayList<AggAnswer>(singleMap.size());
      for (AggAnswer aa : singleMap.values())
        newList.add(aa);
      aggMap.put(relation, newList);
    }
  }

  /**
   * Clusters the case-insensitive arg2 strings of each relation and keeps one answer per cluster.
   * The best has the highest score, or, within 1e-6, the longer arg1 plus arg2. It carries the
   * cluster's summed freq.
   */
  protected void mergeSynonymousArg2s(Map<String, List<AggAnswer> > aggMap) {
    List<String> relations = new ArrayList<String>(aggMap.keySet());
    for (String relation : relations) {
      Map<String, AggAnswer> singleMap = new HashMap<String, AggAnswer>();
      for (AggAnswer aa : aggMap.get(relation)) {
        String lcArg2 = aa.answer.arg2.toLowerCase();
        // A later answer with the same lowercase arg2 overwrites an earlier one here;
        // mergeStringSameArg2s runs first, so the keys are already unique.
        singleMap.put(lcArg2, aa);
      }
      Collection<Cluster> clustering = clusterSynonyms(singleMap.keySet());
      List<AggAnswer> clusteredAnswers = Lists.newArrayList();
      for (Cluster cluster : clustering) {
        int freq = 0;
        AggAnswer bestAnswer = null;
        for (String np : cluster.getItems()) {
          // Cluster items are looked up as the exact lowercase strings passed to clusterSynonyms.
          AggAnswer currentAnswer = singleMap.get(np);
          freq += currentAnswer.freq;
          if (bestAnswer == null) {
            bestAnswer = currentAnswer;
            continue;
          }
          if (currentAnswer.answer.score > bestAnswer.answer.score)
            bestAnswer = currentAnswer;
          else if ((Math.abs(currentAnswer.answer.score - bestAnswer.answer.score) < 1e-6) &&
              (((currentAnswer.answer.arg1.length() + currentAnswer.answer.arg2.length()) > (bestAnswer.answer.arg1.length()) + bestAnswer.answer.arg2.length()))){
            bestAnswer = currentAnswer;
          }          
        }
        bestAnswer.freq = freq;
        clusteredAnswers.add(bestAnswer);
        if (cluster.getSize() > 1)
          log.debug("Choosing " + bestAnswer.answer.arg2 + " from set " + cluster);
      }

      aggMap.put(relation, clusteredAnswers);
    }
  }


  private Collection<Cluster> clusterSynonyms(Set<String> candidateSynonyms) {
    return MergeSynonyms.mergeArg2s(candidateSynonyms);    
  }

  /**
   * Writes each query's current state to a file named outputAnnotationsFilename plus "." and the
   * stage name. It uses fresh SFQuery copies holding only the id, so the real queries' predictions
   * are untouched. Passing false keeps zero scores as they are.
   */
  protected void checkpointAggregationState(Collection<SFQuery> queries, Map<SFQuery, Map<String, List<AggAnswer> > > aggMapMap, String appendage) {
    List<SFQuery> qcopies = new ArrayList<SFQuery>(queries.size());
    for (SFQuery query : queries) {
      SFQuery qcopy = new SFQuery();
      qcopy.id = query.id;
      qcopies.add(qcopy);
      writeAggMap(qcopy, aggMapMap.get(query), false);
    }
    sfUtils.writeAnnotations2015(outputAnnotationsFilename + "." + appendage, qcopies, 1);
  }

  /**
   * Stage order matters. Truncation ranks by raw freq*score before convertScores rewrites the
   * scores. NILs are added after conversion, so their score 0 becomes freq 1 in the final write.
   */
  protected void aggregate(Collection<SFQuery> queries) {
    Map<SFQuery, Map<String, List<AggAnswer> > > aggMapMap = new HashMap<SFQuery, Map<String, List<AggAnswer> > >();
    for (SFQuery query : queries)
      aggMapMap.put(query, getAggMap(query));
    checkpointAggregationState(queries, aggMapMap, "Initial");

    // 1. For each (arg1, relation), merge all answers that have the same arg2 (case insensitively).
    // If more than one, choose the one with the highest score (or the longet arg1 on a tie).
    // Take the sum of the frequencies.
    log.info("Merging based on exact string matches...");
    for (SFQuery query : queries)
      mergeStringSameArg2s(aggMapMap.get(query));
    checkpointAggregationState(queries, aggMapMap, "StringSame");
    // 2. Merge answers whose arg2s are synonymous
    if (mergeSynonyms) {
      // Done on a per-relation basis
      log.info("Merging based on synonyms...");
      for (SFQuery query : queries)
        mergeSynonymousArg2s(aggMapMap.get(query));
    }
    // Written even when synonym merging is off, then matching the StringSame state.
    checkpointAggregationState(queries, aggMapMap, "Synonymous");
    // 3. Query knowledge-based verification (OpenEval) on all answers
    if (!oeRelations.isEmpty()) {
      log.info("Filtering with OpenEval...");
      filterWithOpenEval(aggMapMap.values());
      checkpointAggregationState(queries, aggMapMap, "OpenEval");
    }
    //3.5 if not functional, discard all but X results
    log.info("Filtering based on number of results per relation...");
    for (SFQuery query : queries)
      truncateFunctionalAnswers(query, aggMapMap.get(query));
    checkpointAggregationState(queries, aggMapMap, "Functional");
    // 3.75 Discard results of relations listed in relationsToDiscard
    log.info("Filtering based on relationsToDiscard...");
    for (SFQuery query : queries)
      discardLowQualityRelations(aggMapMap.get(query));
    checkpointAggregationState(queries, aggMapMap, "DiscardLowQuality");
    // 4. Convert to [0,1] using 1-1/(score*freq+1)
    // 5. For each (arg1, relation), add the NIL answer if it doesn't exist.
    log.info("Converting scores...");
    for (SFQuery query : queries)
      convertScores(aggMapMap.get(query));
    checkpointAggregationState(queries, aggMapMap, "Scores");
    log.info("Adding NILs...");
    for (SFQuery query : queries)
      addNILs(query, aggMapMap.get(query));
    checkpointAggregationState(queries, aggMapMap, "NILs");
    // 6. Write the aggregated answers back into the queries' predictions
    for (SFQuery query : queries)
      writeAggMap(query, aggMapMap.get(query), true);
  }

  protected void Usage(String progname) {
    System.out.print("TODO\n");
  }


  /**
   * Accepts only -h or --help and rejects any positional argument. It loads settings from the
   * properties tied to SFClassifier's class name, reads queries and predictions, aggregates, and
   * writes the final annotations.
   */
  protected void run(String[] args) throws Exception {
    // Set default exception handler
    Thread.setDefaultUncaughtExceptionHandler(LogAndAbortOnUncaughtException.getInstance());

    // Parse options
    String progname = this.getClass().getName().substring(this.getClass().getName().lastIndexOf('.')+1);
    StringBuffer longbuffer = new StringBuffer();
    LongOpt longopts[] = new LongOpt[ 1 ];
    longopts[0] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h');

    Getopt g = new Getopt(progname, args, "h", longopts);
    int c;
    while( (c = g.getopt()) != -1 ) {
      switch(c) {
      case 'h':
        Usage(progname);
        System.exit(0);
        break;
      case '?':
        //option not recognized.  Warning message already printed by getopt
        System.exit(1);
        break;
      case 0:
        throw new RuntimeException("Internal Error: Unrecognized LongOpt id '" + longbuffer + "' from getopt");
      default:
        throw new RuntimeException("Internal Error: Unforseen return '" + (char) c + "' from getopt");
      } // switch(c)
    } // while( (c = g.getopt()) != -1 )
    // Process the non-option commandline options
    for (int i=g.getOptind(); i < args.length; ++i) {
      String arg = args[i];
      System.err.println("Too many commandline arguments.  Use --help for help.");
      System.exit(1);
    }

    properties = Properties.loadFromClassName(SFClassifier.class.getName());
    sfUtils = new SFUtils(properties);
    numThreads = properties.getPropertyIntegerValue("numThreads", 1);
    queriesFilename = properties.getProperty("queriesFilename");
    answersFilename = properties.getProperty("answersFilename", null);
    outputMicroAnnotationsFilename = properties.getProperty("outputMicroAnnotationsFilename");
    outputAnnotationsFilename = properties.getProperty("outputAnnotationsFilename");
    mergeSynonyms = properties.getPropertyBooleanValue("mergeSynonyms");
    oeThreshold = properties.getPropertyDoubleValue("oeThreshold", Double.NaN);
    oeZeroIsReject = properties.getPropertyBooleanValue("oeZeroIsReject", false);
    oeThresholds = properties.filterProperties("oeThresholds.", true);
    coldStart = properties.getPropertyBooleanValue("coldStart", false);

    enttypeMap = new HashMap<String,Set<String> >();
    // Each key under "enttype." is an entity type whose value is an array of relation names.
    Properties enttypeProperties = properties.filterProperties("enttype.", true);
    for (String enttype : enttypeProperties.keySet()) {
      Set<String> set = new HashSet<String>();
      for (String relation : enttypeProperties.getPropertyValueArray(enttype))
        set.add(relation);
      enttypeMap.put(enttype, set);
    }
    
    if (coldStart) {
      // In cold-start mode, "inversetype." entries are added too; a key equal to an enttype key
      // replaces that set.
      Properties inversetypeProperties = properties.filterProperties("inversetype.", true);
      for (String inversetype : inversetypeProperties.keySet()) {
        Set<String> set = new HashSet<String>();
        for (String relation : inversetypeProperties.getPropertyValueArray(inversetype))
          set.add(relation);
        enttypeMap.put(inversetype, set);
      }
    }

    oeRelations = Maps.newHashMap();
    for (String s : properties.getPropertyValueArray("oeRelations")) {
      int pos = s.indexOf("=");
      // pos <= 0 rejects entries with no '=' or an empty left side, such as "=x". An entry like
      // "per:spouse=" is accepted with an empty mapped name.
      if (pos <= 0)
        throw new RuntimeException("Element \"" + s + "\" of the oeRelations parameter is not of the form KBP_relation=NELL_relation");
      String kbp = s.substring(0, pos);
      String nell = s.substring(pos + 1);
      oeRelations.put(kbp, nell);
    }
    // The querier is created only when at least one relation is mapped; aggregate skips
    // verification in the same case, so it is never used otherwise.
    if (oeRelations.size() > 0)
      json0Querier = JSON0QuerierFactory.getJSON0Querier();

    relationsToDiscard = Sets.newHashSet();
    if (properties.containsKey("relationsToDiscard"))
      relationsToDiscard.addAll(Arrays.asList(properties.getProperty("relationsToDiscard").split(";")));

    this.slotMetadataManager = new SFSlotMetadataManager(properties);
    
    log.info("Reading queries and gold annotations...");
    List<SFQuery> queries = sfUtils.readQueries(queriesFilename, enttypeMap);
    if (answersFilename != null)
      sfUtils.addAnswers(queries, answersFilename, false);
    log.info("Reading micro-level predictions from " + outputMicroAnnotationsFilename + "...");
    // Gold answers, when configured, are added before the micro-level predictions, which come from
    // outputMicroAnnotationsFilename.
    sfUtils.addAnswers(queries, outputMicroAnnotationsFilename, true);

    log.info("Aggregating...");
    aggregate(queries);

    log.info("Writing aggregated predictions...");
    sfUtils.writeAnnotations2015(outputAnnotationsFilename, queries, 1);

    log.info("Done!");
  }

  /**
   * Main method for aggregation submission
   */
  public static void main(String[] args) throws Exception {
    try {
      SFAggregator me = new SFAggregator();
      me.run(args);
    } catch (Exception e) {
      // Any exception from run is logged and ends the process with status 2, distinct from the
      // status 1 used for bad arguments.
      log.fatal("Uncaught exception", e);
      System.exit(2);
    }
  }
}
