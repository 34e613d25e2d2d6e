package edu.cmu.ml.rtw.pra.on_demand;
import edu.cmu.ml.rtw.kb.AbstractSourceProb;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.morph.CMC3;
import edu.cmu.ml.rtw.openeval.OpenEvalUtil;
import edu.cmu.ml.rtw.shantytoy.Instance;
import edu.cmu.pra.model.RWRModel;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class PRARMIImpl implements PRARMI {

    /**
     * The timestamp is formatted once per thread, on that thread's first get(), and reused for
     * every later justification the thread writes. It is not the time of each prediction.
     */
    protected ThreadLocal<String> dateString = new ThreadLocal<String>() {
        @Override
        protected synchronized String initialValue() {
            return (new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss")).format(new Date());
        }
    };

    /**
     * One per KB name. pra2 null means that KB has no online PRA models.
     */
    private static class ModelSet {
        public PRAGraph testGraph;
        public PRAUtil util;
        public Map<RTWValue, PRATT.Model> modelMap;
        public RWRModel rwrModel;
        public CMC3 cmc3;
        public OpenEvalUtil oeUtil;

        public Set<String> pra2Relations;
        public List<OnlinePraPredictor> pra2;
        public Integer pra2Forks;

        public Map<RTWValue, List<PRARMI.Result>> topPerRelationMap;
    }

    private static final Logger log = Logger.getLogger(PRARMIImpl.class);

    protected static boolean verboseLogging = true;
    protected static int numThreads;
    protected static double minValidationScore;
    protected static Map<String, ModelSet> modelSetMap;  // KB name -> config/model

    private static class PraPrediction implements Comparable<PraPrediction> {
        public final String relation;
        public final String sourceNode;
        public final String targetNode;
        public final String provenance;
        public final double score;
        public PraPrediction(String relation, String sourceNode, String targetNode,
                             String provenance, double score) {
            this.relation = relation;
            this.sourceNode = sourceNode;
            this.targetNode = targetNode;
            this.provenance = provenance;
            this.score = score;
        }
        /**
         * Sorts in descending score order. Double.compare ranks NaN above every number, so
         * negating it puts NaN scores first.
         */
        @Override
        public int compareTo(PraPrediction other) {
            // higher score => sorts first
            return -Double.compare(score, other.score);
        }
    }

    /**
     * Adds online PRA relation predictions for each con1, one task per concept. The predicate "*"
     * means every relation in pra2Relations whose domain admits con1. A KB with no online PRA
     * models adds nothing. A kb missing from modelSetMap fails with NullPointerException, rethrown
     * as RuntimeException.
     */
    protected void addJSON0RelationPredictionsOPRA2(Result2 result, MappedInstance mi,
                                                    int maxResults, boolean constraintFilter,
                                                    boolean noThresh, int timeHint, String agent,
                                                    String kb, int minIter) {
        try {

            ModelSet ms = modelSetMap.get(kb);
            if (ms.pra2 == null) {
                return;
            }

            boolean singleRelation = !mi.predicate.asString().equals("*");
            RTWValue conceptRelation = KbManipulation.getValue("conceptrelation", mi.predicate).needScalar();

            RTWValue domain = null, range = null;
            if (singleRelation) {
                domain = KbManipulation.getValue("domain", conceptRelation).needScalar();
                range = KbManipulation.getValue("range", conceptRelation).needScalar();
            }

            // A new 24-thread pool on each call, independent of numThreads. It is shut down once
            // every con1 has been submitted.
            ExecutorService threadPool = Executors.newFixedThreadPool(24);
            List<Future<Map<String, List<PraPrediction>>>> futures = new ArrayList<>();

            for (RTWValue con1 : mi.con1) {

                // domain is non-null only for a single relation. In wildcard mode the domain check
                // is done per relation in the loop below.
                if (constraintFilter && domain != null) {
                    if (!KbUtility.isValueCandidateInDomain(con1, domain)) {
                        continue;
                    }
                }

                List<String> praRelations = new ArrayList<>();
                if (!singleRelation) {
                    for (String relation : ms.pra2Relations) {
                        RTWValue d = KbManipulation.getValue("domain", KbManipulation.gpe(relation)).needScalar();
                        if (KbUtility.isValueCandidateInDomain(con1, d)) {
                            praRelations.add(relation);
                        }
                    }
                }
                else {
                    // single relation: only its concept relation, if the online PRA models cover it
                    String praPredicate = KbManipulation.getValue("conceptrelation", mi.predicate).needScalar().asString();
                    // This test does not depend on con1, so if the concept relation has no online
                    // PRA model the method returns before any prediction is submitted, leaving the
                    // result unchanged.
                    if (!ms.pra2Relations.contains(praPredicate)) {
                        return;
                    }
                    praRelations.add(praPredicate);
                }

                // invoke PRA for these relations, concurrently
                futures.add(threadPool.submit(new OPRA2Callable(kb, con1.asString(), praRelations)));
            }

            // wait for all PRA calls to finish
            threadPool.shutdown();
            // Polls with no overall deadline, so one stalled PRA call blocks the whole request.
            while (!threadPool.awaitTermination(200L, TimeUnit.MILLISECONDS)) {
                // wait
            }

            // All tasks have terminated, so get() returns at once. An exception thrown inside a
            // task surfaces here as ExecutionException, and the catch below turns it into a
            // RuntimeException, so no prediction from this call is added.
            for (Future<Map<String, List<PraPrediction>>> future : futures) {
                for (String con1Name : future.get().keySet()) {
                    List<PraPrediction> predictions = future.get().get(con1Name);
                    RTWValue con1 = KbManipulation.gpe(con1Name);
                    int numResults = 0;
                    // maxResults caps only the predictions that survive thresholding and the
                    // constraint filters. A maxResults of 0 or less yields nothing for any con1.
                    for (PraPrediction prediction : predictions) {

                        if (numResults >= maxResults) {
                            break;
                        }
                        RTWValue con2 = KbManipulation.gpe(prediction.targetNode);

                        double score = prediction.score;
                        // The threshold applies to the raw score, before the logistic transform
                        // below.
                        if (!noThresh && score < 0.01) {
                            continue;
                        }

                        // Logistic transform of the raw PRA score into (0,1). For example, 0 gives
                        // 0.5 and 2 gives about 0.881. Any raw score that passed the 0.01 cutoff
                        // maps above 0.5.
                        score = 1.0/(1.0 + Math.exp(-score));
                        if (!noThresh && score <= 0.0) {
                            continue;
                        }

                        // Logging happens before the constraint filters, so a logged prediction
                        // may still be dropped.
                        if (verboseLogging) {
                            String provSnippet = prediction.provenance;
                            if (provSnippet.length() > 30) {
                                provSnippet = provSnippet.substring(0, 30) + "...";
                            }
                            log.info("OPRA2: " + con1 + " " + conceptRelation + " " + con2 + "\t" +
                                    score + "\t" + provSnippet);
                        }

                        if (constraintFilter) {
                            if (!singleRelation) {
                                // In wildcard mode, conceptRelation and range are rebound to this
                                // prediction's relation, and the tokenrelation lookup below uses
                                // the rebound value. Without constraintFilter they keep their
                                // earlier values.
                                conceptRelation = KbManipulation.gpe(prediction.relation);
                                range = KbManipulation.getValue("range", conceptRelation).needScalar();
                            }

                            if (!KbUtility.isValueCandidateInRange(con2, range)) {
                                continue;
                            }

                            // Both checks return non-null when the pair is ruled out, by a
                            // relation constraint or by a known negative.
                            if (KbUtility.checkMiscRelationConstraints(con1, conceptRelation, con2) != null) {
                                continue;
                            }
                            if (KbUtility.checkRelationInstanceWithKnownNegatives(
                                    conceptRelation, con1, con2, true, false, true) != null) {
                                continue;
                            }
                        }

                        ++numResults;

                        String pred;
                        if (singleRelation) {
                            pred = mi.predicate.asString();
                        }
                        else {
                            // this is a wildcard
                            pred = KbManipulation.getValue("tokenrelation", conceptRelation).needScalar().asString();
                        }

                        // A null collection skips the assertion, but the prediction still counts
                        // toward maxResults because numResults was already incremented.
                        Collection<SourceProb> justifications =
                                result.getJustificationsByAssertion(
                                        con1.asString(), null, pred,
                                        con2.asString(), null, agent);
                        if (justifications != null) {
                            // The provenance is "<concept=" plus con1 and con2 joined by a comma,
                            // then ">-" and the PRA provenance.
                            String prov = "<concept=" + con1.asString() + "," + con2.asString() + ">-" +
                                          prediction.provenance;
                            justifications.add(new AbstractSourceProb(score, -1, dateString.get(),
                                                                          agent, SourceProb.AgentType.EVIDENCE,
                                                                          prov, -1));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException("addJSON0RelationPredictionsOPRA2(...)", e);
        }
    }

    /**
     * For each concept, copies the promoter SourceProb of every generalization whose token
     * category equals the predicate. The copy is re-attributed to agent and typed as EVIDENCE.
     */
    protected void addJSON0CategoryPredictionsKB(Result2 result, MappedInstance mi,
                                                 int maxResults, boolean constraintFilter,
                                                 boolean noThresh, int timeHint, String agent,
                                                 String kb, int minIter) {
        for (RTWValue con1 : mi.con1) {
            RTWValue gens = KbManipulation.gpe("generalizations");
            RTWLocation loc = KbManipulation.getValue(gens, con1);
            for (RTWValue gen : loc.iter()) {
                if (!KbUtility.isConceptCategory(gen)) {
                    continue;
                }
                RTWValue tgen = KbManipulation.getValue("tokencategory", gen).needScalar();
                if (!tgen.equals(mi.predicate)) {
                    continue;
                }
                Collection<SourceProb> justifications =
                        result.getJustificationsByAssertion(
                                con1.asString(), null, tgen.asString(),
                                null, null, agent);
                if (justifications != null) {
                    SourceProb sp = KbManipulation.getPromoterSourceProb(loc, gen);

                    // A negative minIter disables the iteration filter.
                    if (minIter >= 0 && sp.getIteration() < minIter) {
                        continue;
                    }

                    justifications.add(new AbstractSourceProb(sp.getProb(), sp.getIteration(),
                                                                  sp.getDateString(), agent,
                                                                  SourceProb.AgentType.EVIDENCE,
                                                                  sp.getCompoundSource(),
                                                                  sp.getUpdateIteration()));
                }

            }
        }
    }

    /**
     * Like the KB variant, but it reads candidate values and copies every EVIDENCE SourceProb.
     * Each one keeps and is keyed by its own agent rather than agent.
     */
    protected void addJSON0CategoryPredictionsCKB(Result2 result, MappedInstance mi,
                                                  int maxResults, boolean constraintFilter,
                                                  boolean noThresh, int timeHint, String agent,
                                                  String kb, int minIter) {
        for (RTWValue con1 : mi.con1) {
            RTWValue gens = KbManipulation.gpe("generalizations");
            RTWLocation loc = KbManipulation.getValue(gens, con1);
            RTWLocation cloc = KbManipulation.getCandidateValues(loc);
            for (RTWValue gen : cloc.iter()) {
                if (!KbUtility.isConceptCategory(gen)) {
                    continue;
                }
                RTWValue tgen = KbManipulation.getValue("tokencategory", gen).needScalar();
                if (!tgen.equals(mi.predicate)) {
                    continue;
                }
                // Categories with a known negative for con1 are skipped before any source is
                // copied.
                if (constraintFilter) {
                    if (KbUtility.checkCategoryInstanceWithKnownNegatives(
                                    con1, gen, true, false, true) != null) {
                        continue;
                    }
                }
                for (SourceProb sp :
                            KbManipulation.getSourceProbs(loc, gen, SourceProb.AgentType.EVIDENCE)) {

                    if (minIter >= 0 && sp.getIteration() < minIter) {
                        continue;
                    }

                    String spAgent = sp.getAgent();
                    Collection<SourceProb> justifications =
                            result.getJustificationsByAssertion(
                                    con1.asString(), null, tgen.asString(),
                                    null, null, spAgent);
                    if (justifications != null) {
                        justifications.add(new AbstractSourceProb(sp.getProb(), sp.getIteration(),
                                                                      sp.getDateString(), sp.getAgent(),
                                                                      sp.getAgentType(), sp.getComment(),
                                                                      sp.getUpdateIteration()));
                    }
                }

            }
        }
    }

    /**
     * Unlike the KB variant, this keeps every concept category regardless of the predicate. The
     * copy keeps the source's own agent and type.
     */
    protected void addJSON0CategoryPredictionsKB_NotUsed(Result2 result, MappedInstance mi,
                                                         int maxResults, boolean constraintFilter,
                                                         boolean noThresh, int timeHint, String agent,
                                                         String kb, int minIter) {
        for (RTWValue con1 : mi.con1) {
            RTWValue gens = KbManipulation.gpe("generalizations");
            RTWLocation loc = KbManipulation.getValue(gens, con1);
            for (RTWValue gen : loc.iter()) {
                if (!KbUtility.isConceptCategory(gen)) {
                    continue;
                }
                RTWValue tgen = KbManipulation.getValue("tokencategory", gen).needScalar();
                Collection<SourceProb> justifications =
                        result.getJustificationsByAssertion(
                                con1.asString(), null, tgen.asString(),
                                null, null, agent);
                if (justifications != null) {
                    SourceProb sp = KbManipulation.getPromoterSourceProb(loc, gen);

                    if (minIter >= 0 && sp.getIteration() < minIter) {
                        continue;
                    }

                    justifications.add(new AbstractSourceProb(sp.getProb(), sp.getIteration(),
                            sp.getDateString(), sp.getAgent(),
                            sp.getAgentType(), sp.getComment(),
                            sp.getUpdateIteration()));
                }

            }
        }
    }

    /**
     * Unlike the CKB variant, this keeps every concept category regardless of the predicate.
     */
    protected void addJSON0CategoryPredictionsCKB_NotUsed(Result2 result, MappedInstance mi,
                                                          int maxResults, boolean constraintFilter,
                                                          boolean noThresh, int timeHint, String agent,
                                                          String kb, int minIter) {
        for (RTWValue con1 : mi.con1) {
            RTWValue gens = KbManipulation.gpe("generalizations");
            RTWLocation loc = KbManipulation.getValue(gens, con1);
            RTWLocation cloc = KbManipulation.getCandidateValues(loc);
            for (RTWValue gen : cloc.iter()) {
                if (!KbUtility.isConceptCategory(gen)) {
                    continue;
                }
                if (constraintFilter) {
                    if (KbUtility.checkCategoryInstanceWithKnownNegatives(
                                    con1, gen, true, false, true) != null) {
                        continue;
                    }
                }
                RTWValue tgen = KbManipulation.getValue("tokencategory", gen).needScalar();
                for (SourceProb sp :
                        KbManipulation.getSourceProbs(loc, gen, SourceProb.AgentType.EVIDENCE)) {

                    if (minIter >= 0 && sp.getIteration() < minIter) {
                        continue;
                    }

                    String spAgent = sp.getAgent();
                    Collection<SourceProb> justifications =
                            result.getJustificationsByAssertion(
                                    con1.asString(), null, tgen.asString(),
                                    null, null, spAgent);
                    if (justifications != null) {
                        justifications.add(new AbstractSourceProb(sp.getProb(), sp.getIteration(),
                                sp.getDateString(), sp.getAgent(),
                                sp.getAgentType(), sp.getComment(),
                                sp.getUpdateIteration()));
                    }
                }

            }
        }
    }

    /**
     * Scores each literal with the online CMC3 model for the predicate. This does nothing when the
     * KB has no cmc3.
     */
    protected void addJSON0CategoryPredictionsOCMC(Result2 result, MappedInstance mi,
                                                   int maxResults, boolean constraintFilter,
                                                   boolean noThresh, int timeHint, String agent,
                                                   String kb, int minIter) {
        try {
            ModelSet ms = modelSetMap.get(kb);
            if (ms.cmc3 != null) {
                for (String lit : mi.lit1) {
                    if (constraintFilter) {
                        // A literal with a known negative for this category is skipped before the
                        // model is called.
                        if (KbUtility.checkCategoryInstanceWithKnownNegatives(
                                new RTWStringValue(lit), mi.predicate, true, true, true) != null) {
                            continue;
                        }
                    }
                    Instance instance = ms.cmc3.onlinePredict(lit, mi.predicate);
                    // NaN scores are always rejected. Unless noThresh is set, a score must exceed
                    // 0.5, so exactly 0.5 is dropped.
                    if (!Double.isNaN(instance.getScore()) &&
                            (noThresh || !(instance.getScore() <= 0.5))) {
                        Collection<SourceProb> justifications =
                                result.getJustificationsByAssertion(null, lit, mi.predicate.asString(),
                                        null, null, agent);
                        if (justifications != null) {
                            // The one-argument URLEncoder.encode uses the platform default
                            // charset. Only the literal is encoded, not the predicate.
                            String prov = "<literal=" + URLEncoder.encode(lit) + "," + mi.predicate.asString() + ">-" +
                                          instance.getCompoundProvenance();
                            justifications.add(new AbstractSourceProb(instance.getScore(), -1, dateString.get(),
                                                                          agent, SourceProb.AgentType.EVIDENCE,
                                                                          prov, -1));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException("addJSON0CategoryPredictionsOCMC(...)", e);
        }
    }

    /**
     * Captures the call arguments so addJSON0PredictionsAC can run on a pool thread. An exception
     * it throws goes to the task's Future.
     */
    protected class addJSON0PredictionsACRunnable implements Runnable {
        protected Result2 result;
        protected MappedInstance mi;
        protected int maxResults;
        protected boolean constraintFilter;
        protected boolean noThresh;
        protected int timeHint;
        protected String agent;
        protected String kb;
        protected int minIter;

        public addJSON0PredictionsACRunnable(Result2 result, MappedInstance mi, int maxResults,
                                             boolean constraintFilter, boolean noThresh,
                                             int timeHint, String agent, String kb, int minIter) {
            this.result = result;
            this.mi = mi;
            this.maxResults = maxResults;
            this.constraintFilter = constraintFilter;
            this.noThresh = noThresh;
            this.timeHint = timeHint;
            this.agent = agent;
            this.kb = kb;
            this.minIter = minIter;
        }
        @Override
        public void run() {
            addJSON0PredictionsAC(result, mi, maxResults, constraintFilter, noThresh, timeHint,
                    agent, kb, minIter);
        }
    }

    /**
     * Captures the call arguments so addJSON0PredictionsARA can run on a pool thread.
     */
    protected class addJSON0PredictionsARARunnable implements Runnable {
        protected Result2 result;
        protected MappedInstance mi;
        protected int maxResults;
        protected boolean constraintFilter;
        protected boolean noThresh;
        protected int timeHint;
        protected String agent;
        protected String kb;
        protected int minIter;

        public addJSON0PredictionsARARunnable(Result2 result, MappedInstance mi, int maxResults,
                                              boolean constraintFilter, boolean noThresh,
                                              int timeHint, String agent, String kb, int minIter) {
            this.result = result;
            this.mi = mi;
            this.maxResults = maxResults;
            this.constraintFilter = constraintFilter;
            this.noThresh = noThresh;
            this.timeHint = timeHint;
            this.agent = agent;
            this.kb = kb;
            this.minIter = minIter;
        }
        @Override
        public void run() {
            addJSON0PredictionsARA(result, mi, maxResults, constraintFilter, noThresh, timeHint,
                    agent, kb, minIter);
        }
    }

    /**
     * Re-runs category prediction for every item whose justifications reach minValidationScore, or
     * for every item when noThresh is set. The predictions go into a separate Result2 and are
     * merged back into result afterwards.
     */
    protected void verifyJSON0CategoryPredictions(Result2 result, MappedInstance mi,
                                                  int maxResults, boolean constraintFilter,
                                                  boolean noThresh, int timeHint, String agent,
                                                  String kb, int minIter) {
        try {
            Result2 newResult = new Result2();

            ExecutorService threadPool = Executors.newFixedThreadPool(numThreads);
            for (ItemsItem item : result.items) {
                // sufficientScore starts as noThresh, so an item with no justifications is
                // re-checked only when noThresh is set.
                boolean sufficientScore = noThresh;
                for (SourceProb j : item.justifications) {
                    if (j.getProb() >= minValidationScore) {
                        sufficientScore = true;
                        break;
                    }
                }
                if (sufficientScore) {
                    MappedInstance newMI = new MappedInstance();
                    newMI.predicate = KbManipulation.gpe(item.predicate);
                    // These shared empty lists are immutable. Each branch below replaces a list
                    // with a new ArrayList before adding to it.
                    newMI.con1 = Collections.EMPTY_LIST;
                    newMI.tok1 = Collections.EMPTY_LIST;
                    newMI.lit1 = Collections.EMPTY_LIST;
                    if (item.ent1 != null) {
                        RTWValue ent = KbManipulation.gpe(item.ent1);
                        if (KbUtility.isConceptEntity(ent)) {
                            newMI.con1 = new ArrayList<RTWValue>();
                            newMI.con1.add(ent);
                        }
                        else {
                            newMI.tok1 = new ArrayList<RTWValue>();
                            newMI.tok1.add(ent);
                        }
                        newMI.lit1 = new ArrayList<String>();
                        for (String lit : KbUtility.getLiteralStrings(ent, null)) {
                            newMI.lit1.add(lit);
                        }
                    }
                    else {
                        newMI.lit1 = new ArrayList<String>();
                        newMI.lit1.add(item.lit1);
                        // This may return null, in which case only the literal is checked and con1
                        // and tok1 stay empty.
                        RTWValue ent = KbUtility.getEntityHavingLiteral(item.lit1);
                        if (ent != null) {
                            if (KbUtility.isConceptEntity(ent)) {
                                newMI.con1 = new ArrayList<RTWValue>();
                                newMI.con1.add(ent);
                            }
                            else {
                                newMI.tok1 = new ArrayList<RTWValue>();
                                newMI.tok1.add(ent);
                            }
                        }
                    }
                    // The Future is not kept, so an exception inside a task is not seen here and
                    // only that item's predictions are lost.
                    threadPool.submit(new addJSON0PredictionsACRunnable(newResult, newMI, maxResults,
                            constraintFilter, noThresh, timeHint, agent, kb, minIter));
                }
            }
            threadPool.shutdown();
            while (!threadPool.awaitTermination(200L, TimeUnit.MILLISECONDS)) {
                // wait
            }

            // Merging starts only after every task has finished, so newResult is not read while
            // tasks are still writing to it.
            for (ItemsItem newItem : newResult.items) {
                if (newItem == null) {
                    log.warn("NULL item in newResult");
                    continue;
                }
                addOrReplace(result, newItem);
            }
        }
        catch (Exception e) {
            throw new RuntimeException("verifyJSON0CategoryPredictions(...)", e);
        }
    }
}
