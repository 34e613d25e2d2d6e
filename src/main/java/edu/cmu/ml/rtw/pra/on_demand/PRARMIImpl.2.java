package edu.cmu.ml.rtw.pra.on_demand;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import edu.cmu.lti.algorithm.container.MapID;
import edu.cmu.lti.algorithm.container.VectorI;
import edu.cmu.lti.algorithm.container.VectorS;
import edu.cmu.ml.rtw.kb.AbstractSourceProb;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWArrayListValue;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.morph.CMC3;
import edu.cmu.ml.rtw.openeval.OpenEvalUtil;
import edu.cmu.ml.rtw.util.Timer;
import edu.cmu.ml.rtw.util.files.FileUtility;
import edu.cmu.ml.rtw.util.processexec.QuickProcessExecutor;
import edu.cmu.pra.fori.FORIModel;
import edu.cmu.pra.fori.FORIQuery;
import edu.cmu.pra.model.Query;
import edu.cmu.pra.model.RWRModel;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class PRARMIImpl implements PRARMI {
  /**
   * Each thread formats the date only on its first get(), so every justification made by a thread
   * carries that same first timestamp, not the time it was made.
   */
  protected ThreadLocal<String> dateString = new ThreadLocal<String>() {
    @Override protected synchronized String initialValue() {
      return new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss").format(new Date());
    }
  };
/**************************************************************/
  private static class ModelSet {
    public PRAGraph  testGraph;
    public PRAUtil   util;
    public Map<RTWValue, PRATT.Model> modelMap;
    public RWRModel  rwrModel;
    public CMC3      cmc3;
    public OpenEvalUtil oeUtil;
    public Set<String> pra2Relations;
    /**
     * Pool of idle in-process predictors shared across threads. It is only changed while its lock
     * is held. Null means there is no pool, and the callers then skip or return.
     */
    public List<OnlinePraPredictor> pra2;
    /**
     * Number of free fork slots, taken and returned under its own lock.
     */
    public Integer pra2Forks;
    public Map<RTWValue, List<Result>> topPerRelationMap;
  };
  private static final Logger log = Logger.getLogger(PRARMIImpl.class);

  protected static boolean verboseLogging = true;

  /**
   * Used only in log messages.
   */
  protected static int numPRA2Predictors;
  protected static String pra2ForkBaseDir;
  protected static Map<String, ModelSet> modelSetMap;
/**************************************************************/
  private static class OnlinePraPredictor {
    public Map<String, List<PraPrediction>> predictTargets(List<String> nodes, List<String> targets) {
      return Maps.newHashMap();
    }
  }
/**************************************************************/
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
     * Ordering is by highest score first.
     */
    @Override
    public int compareTo(PraPrediction other) {
      return -Double.compare(score, other.score);
    }
  }
/**************************************************************/
  protected void addJSON0RelationPredictionsOPRA(Result2 result,  MappedInstance mi,
                                                        int  maxResults,
                                                        boolean constraintFilter,
                                                        boolean noThresh,
                                                        int timeHint,
                                                        String agent,
                                                        String kb,
                                                        int minIter) {
    // kb must name an entry in modelSetMap.
    ModelSet  ms = modelSetMap.get(kb);

    if(ms.modelMap != null) {
      if (constraintFilter) {
        // Halves the quota, rounding up, when constraints are checked. For example, 5 becomes 3, 1
        // stays 1 and 0 stays 0.
        maxResults = (maxResults+1)/2;
      }

      //------ First, find the knowledge graph relation (which can be used to look up the model)
      RTWValue  conceptRelation = KbManipulation.getValue("conceptrelation", mi.predicate).needScalar();
      RTWValue  domain = KbManipulation.getValue("domain", conceptRelation).needScalar();
      RTWValue  range  = KbManipulation.getValue("range",  conceptRelation).needScalar();

      //------ See if there is a PRA relation (and associated model) for this concept relation
      String praRelation = ms.util.relationMap.get(conceptRelation);
      PRATT.Model model_ = ms.modelMap.get(conceptRelation);

      if(    model_ != null 
          && ms.testGraph.getGraph().edgeType_index_.tryGet(praRelation) >= 0) {
        FORIModel   model = (FORIModel)model_.model;

        //----- For each con1, find con2's by selecting targets from the PRA model.
        for(RTWValue con1 : mi.con1) {

          if (constraintFilter) {
            // Filter out this mi.con1 if it's not a candidate in the domain.
            if (!KbUtility.isValueCandidateInDomain(con1, domain)) {
              continue;
            }
          }

          // Graph nodes for concepts carry the "c$" prefix. A concept missing from the test graph
          // is skipped.
          String queryNode = "c$" + con1.asString();
          if (ms.testGraph.getGraph().getNodeId(queryNode) < 0) {
            continue;
          }

          FORIQuery query = new FORIQuery();
          // Query fields are the source node, the range category node and two empty fields.
          VectorS fields = new VectorS(4);
          fields.set(0, queryNode);
          fields.set(1, "c$" + range.asString());
          fields.set(2, "");
          fields.set(3, "");
          model.walker_.parseQuery(fields, query);
          FORIModel.DoubleWrapper bias = new FORIModel.DoubleWrapper();
          MapID    praResult    = model.predict(query, bias);
          // The row under key -1 is added to each answer's own feature row before weighting.
          MapID base_values = query.features_.getRowMap(-1);

          VectorI sorted_result = praResult.KeyToVecSortByValue(true);

          int numResults = 0;

          int prefixlen = "c$".length();
          // Stops after maxResults accepted answers. Rejected ones do not count.
          for(int i = 0; i < sorted_result.size() && numResults < maxResults; ++i) {
            //** Find answer node
            int id = sorted_result.get(i);
            // Strips the two-character "c$" prefix to get the concept name.
            String  answerConcept  = ms.testGraph.getGraph().getNodeName(id).substring(prefixlen); // remove c$
            RTWValue con2 = KbManipulation.gpe(answerConcept);

            // Bias plus raw score goes through the logistic function, for example 0 gives 0.5 and
            // 2 gives about 0.88.
            double  score = ((Double)praResult.get(id)).doubleValue() + bias.value;
            score=1/(1+Math.exp(-score));

            // After the logistic map the score is above zero unless exp overflows, which needs a
            // raw score below about -710, so only such extremes fail the first test.
            if(   !noThresh && score <= 0.0 
               || KbUtility.isCategory(con2) 
               ||    constraintFilter 
                  && (   !KbUtility.isValueCandidateInRange(con2, range) 
                      || KbUtility.checkMiscRelationConstraints(con1, conceptRelation, con2) != null
                      || KbUtility.checkRelationInstanceWithKnownNegatives(conceptRelation, con1, con2, true, false, true) != null
                     ) ) {
              continue;
            }
            // The quota counts every answer that passes the filters, even one that gets no
            // justification below because its assertion is not in the result.
            numResults++;

            //------ If already present, get information from assertion
            Collection<SourceProb>  justifications = result.getJustificationsByAssertion(con1.asString(), null, mi.predicate.asString(), 
                                                                                         con2.asString(), null, agent);
            // Evidence is attached only to assertions the result already holds.
            if(justifications != null) {
              //------ Dump feature justifications from PRA
              MapID          features  = query.features_.getRowMap(id).plusOn(base_values);
              MapID          feature_score = features.multiply(model_.getWeights());
              VectorI sorted_features = feature_score.KeyToVecSortByValue(true);
              String provenance = "<concept=" + con1.asString() + "," + answerConcept + ">-";
              // Up to ten features with the highest weighted scores, joined by tabs as name and
              // score with five decimals.
              final int maxReasons = 10;
              for(int j = 0; j<maxReasons && j < sorted_features.size(); ++j) {
                int    feature = (Integer)sorted_features.get(j);        
                double fscore  = ((Double)feature_score.get(feature)).doubleValue();
                if(j!=0) provenance += "\t";
                provenance += model_.getNELLName(feature) + String.format("\t%.5f", fscore);
              }

              //------ Add evidence provenance
              justifications.add(new AbstractSourceProb(score, -1, dateString.get(), agent, SourceProb.AgentType.EVIDENCE, 
                                                        provenance, -1));
            }
          }
       
        }
      }
    }
  }
/**************************************************************/
  protected void addJSON0RelationPredictionsORWR(Result2 result,  MappedInstance mi,
                                                        int  maxResults,
                                                        boolean constraintFilter,
                                                        boolean noThresh,
                                                        int timeHint,
                                                        String agent,
                                                        String kb,
                                                        int minIter) {
    ModelSet  ms = modelSetMap.get(kb);

    if(ms.modelMap != null) {

      if (constraintFilter) {
        maxResults = (maxResults+1)/2;
      }

      //------ First, find the knowledge graph relation (which can be used to look up the model)
      RTWValue  conceptRelation = KbManipulation.getValue("conceptrelation", mi.predicate).needScalar();
      RTWValue  domain = KbManipulation.getValue("domain", conceptRelation).needScalar();
      RTWValue  range  = KbManipulation.getValue("range",  conceptRelation).needScalar();

      String praRelation = ms.util.relationMap.get(conceptRelation);


      // Unlike the FORI path, only the edge type is checked here, since the single RWR model
      // serves every relation.
      if(ms.testGraph.getGraph().edgeType_index_.tryGet(praRelation) >= 0) {

        //----- For each con1, find con2's by selecting targets from the RWR model.
        for(RTWValue con1 : mi.con1) {

          if (constraintFilter) {
            // Filter out this mi.con1 if it's not a candidate in the domain.
            if (!KbUtility.isValueCandidateInDomain(con1, domain)) {
              continue;
            }
          }

          String queryNode = "c$" + con1.asString();
          if (ms.testGraph.getGraph().getNodeId(queryNode) < 0) {
            continue;
          }

          Query query = new FORIQuery();
          VectorS fields = new VectorS(4);
          fields.set(0, queryNode);
          fields.set(1, "c$" + range.asString());
          fields.set(2, "");
          fields.set(3, "");
          ms.rwrModel.walker_.parseQuery(fields, query);
          MapID    rwrResult  = ms.rwrModel.predict(query);

          VectorI sorted_result = rwrResult.KeyToVecSortByValue(true);

          int numResults = 0;

          int prefixlen = "c$".length();
          for(int i = 0; i < sorted_result.size() && numResults < maxResults; ++i) {
            //** Find answer node
            int                id = sorted_result.get(i);
            String  answerConcept  = ms.testGraph.getGraph().getNodeName(id).substring(prefixlen); // remove c$
            RTWValue                    con2 = KbManipulation.gpe(answerConcept);

            // The RWR score is used as given, with no logistic map and no threshold, so noThresh
            // has no effect here.
            double  score = (Double)rwrResult.get(id);

            if(   KbUtility.isCategory(con2) 
               ||    constraintFilter 
                  && (   !KbUtility.isValueCandidateInRange(con2, range) 
                      || KbUtility.checkMiscRelationConstraints(con1, conceptRelation, con2) != null
                      || KbUtility.checkRelationInstanceWithKnownNegatives(conceptRelation, con1, con2, true, false, true) != null
                     ) ) {
              continue;
            }
            numResults++;

            //------ If already present, get information from assertion
            Collection<SourceProb>  justifications = result.getJustificationsByAssertion(con1.asString(), null, mi.predicate.asString(), 
                                                                                         con2.asString(), null, agent);
            if(justifications != null) {
              //------ Add evidence provenance
              String  prov = "<concept=" + con1.asString() +"," + answerConcept + ">-Online Random Walk with Reset";
              justifications.add(new AbstractSourceProb(score, -1, dateString.get(), agent, SourceProb.AgentType.EVIDENCE, 
                                                        prov, -1));
            }
          }
      
        }
      }
    }
  }

/**************************************************************/
  protected OnlinePraPredictor acquireOnlinePraPredictor(ModelSet ms)
  {
    try {
      if (ms.pra2 == null) {
        return null;
      }

      // Returns a predictor from the pool, or null once a fork slot has been reserved. Null also
      // comes back when there is no pool. Polls once a second with no time limit until one of the
      // two is free.
      OnlinePraPredictor ours = null;
      boolean forkOK = false;
      Timer t = null;
      long lastMin = 0;
      while (ours == null) {
        // First we simply check for an available local predictor.
        synchronized (ms.pra2) {
          if (ms.pra2.size() > 0) {
            int num = ms.pra2.size() - 1;
            log.debug("Using OnlinePraPredictor " + (num+1) + " of " + numPRA2Predictors);
            // Takes the last idle predictor, so the pool is used last-in, first-out.
            ours = ms.pra2.remove(num);
          }
        }
        if (ours != null) {
          break;
        }
        // At this point we know we don't have a predictor.
        // We check for an available fork slot.
        synchronized (ms.pra2Forks) {
          if (ms.pra2Forks > 0) {
            ms.pra2Forks--;
            log.debug("Using ORPA2 fork.  " + ms.pra2Forks + " remain.");
            forkOK = true;
          }
        }
        if (forkOK) {
          break;
        }

        if (t == null) {
          t = new Timer(); 
          t.start();
          log.debug("Waiting for an OnlinePraPredictor...");
          lastMin = 0;
        } else if ((t.getElapsedMin() > lastMin)) {
          lastMin = t.getElapsedMin();
          log.debug("Waited " + lastMin + " minutes for an OnlinePraPredictor...");
        }
        Thread.sleep(1000);
      }
      return ours;
    } catch (Exception e) {
      // Any failure, including an interrupt during the wait, is rethrown unchecked, and no
      // predictor or fork slot is held at that point.
      throw new RuntimeException("acquireOnlinePraPredictor(<ms>)", e);
    }
  }

  /**
   * Must be called once for each acquire, with what acquire returned. Null gives back a fork slot
   * and a predictor goes back into the pool.
   */
  protected void releaseOnlinePraPredictor(ModelSet ms, OnlinePraPredictor ours)
  {
    if (ours != null) {
      synchronized (ms.pra2) {
        ms.pra2.add(ours);
        log.debug("Released OnlinePraPredictor.  " + ms.pra2.size() + " of " + numPRA2Predictors + " now available.");
      }
    } else {
      synchronized (ms.pra2Forks) {
        ms.pra2Forks++;
        log.debug("Released OPRA2 fork.  There are now " + ms.pra2Forks + " available.");
      }
    }
  }

/**************************************************************/
  protected Integer praFileCounter = 0;
/**************************************************************/
  protected class OPRA2Callable implements Callable<Map<String, List<PraPrediction>>>
  {
    protected String kb;
    protected List<String> praNodes;
    protected List<String> praRelations;
    
    public OPRA2Callable(String kb, List<String> praNodes, List<String> praRelations)
    {
      this.kb = kb;
      this.praNodes = praNodes;  // Assumes no threading problems on these...
      this.praRelations = praRelations;
    }

    public OPRA2Callable(String kb, String praNode, List<String> praRelations)
    {
      this.kb = kb;
      // Wraps the single node in a one-element list.
      this.praNodes = new ArrayList<String>(1); 
      praNodes.add(praNode);
      this.praRelations = praRelations;
    }

    @Override
    public Map<String, List<PraPrediction>>call()
    {

      ModelSet ms = modelSetMap.get(kb);
      OnlinePraPredictor predictor = acquireOnlinePraPredictor(ms);

      Map<String, List<PraPrediction>> predictionMap = null;

      // A null predictor means a fork slot was reserved, so the work runs in a separate process
      // through a temporary file.
      if (predictor != null) {
        if (verboseLogging) {
          log.info("Calling OPRA for " + praNodes + " with " + praRelations.size() + " relations");
        }
        predictionMap = predictor.predictTargets(praNodes, praRelations);
      } else {
        // Need to fork a process...
        String outName;
        synchronized (praFileCounter) {
          // The counter gives each fork of this instance its own output file.
          outName = "/tmp/PRARMIImpl-OPRA2-" + praFileCounter + ".tsv";
          praFileCounter++;
        }
        {
          File outFile = new File(outName);
          // Removes any file left from an earlier run under the same name, so only this fork's
          // lines are read.
          outFile.delete();
        }

        log.info("Forking OPRA for " + praNodes + " with " + praRelations.size() + " relations using file " + outName);
        RTWListValue ns = new RTWArrayListValue();
        for (String s : praNodes)     ns.add(new RTWStringValue(s));
        RTWListValue rs = new RTWArrayListValue();
        for (String s : praRelations) rs.add(new RTWStringValue(s));
        String nString = KbUtility.RTWValueToMachineString(ns);
        String rString = KbUtility.RTWValueToMachineString(rs);

        // The node and relation lists go to the child as machine strings, along with the heap
        // size, mode, kb and output path.
        List<String> command = Lists.newArrayList(pra2ForkBaseDir + "/src/scripts/invoke.pl",
                                                  "-Xmx10G", "PRARMIImpl", "OPRA2", kb, nString, rString, outName);
        log.debug("Invoking " + command);
        QuickProcessExecutor.exec(command, null);
        predictionMap = new HashMap<String, List<PraPrediction>>();
        // Each line: ent1 <tab> predicate <tab> ent2 <tab> score <tab> provenance
        for (String line : FileUtility.readFileIntoList(outName)) {
          int pos, pos2;
          pos = 0;   pos2 = line.indexOf("\t");   String ent1 = line.substring(pos, pos2);
          pos = pos2+1; pos2 = line.indexOf("\t", pos); String predicate = line.substring(pos, pos2);
          pos = pos2+1; pos2 = line.indexOf("\t", pos); String ent2 = line.substring(pos, pos2);
          // Each line needs at least four tabs. A shorter line makes indexOf return -1, so
          // substring throws and the whole call fails.
          pos = pos2+1; pos2 = line.indexOf("\t", pos); double score = Double.valueOf(line.substring(pos, pos2));
          // The provenance is the rest of the line, so it may itself contain tabs.
          pos = pos2+1;        String provenance = line.substring(pos);
          // Only logging depends on this score. Every line is kept as a prediction, whatever its
          // score.
          if (score > 0.01) {
            String provSnippet = provenance;
            if (provSnippet.length() > 30) {
              provSnippet = provSnippet.substring(0,30) + "...";
            }
            log.info("From OPRA2 fork: " + ent1 + "\t" + predicate + "\t" + ent2 + "\t" + score + "\t" + provSnippet);
          }
          PraPrediction prediction = new PraPrediction(predicate, ent1, ent2, provenance, score);
          // Predictions are grouped by source entity, keeping the file order within each group.
          List<PraPrediction> list = predictionMap.get(ent1);
          if (list == null) {
            list = new ArrayList<PraPrediction>();
            predictionMap.put(ent1, list);
          }
          list.add(prediction);
        }
        {
          File outFile = new File(outName);
          // The temporary file is removed once it has been read.
          outFile.delete();
        }
      }
      releaseOnlinePraPredictor(ms, predictor);
      return predictionMap;
    }
  }
/**************************************************************/
  protected void addJSON0RelationPredictionsOPRA2_Multinode(Result2 result,  MappedInstance mi,
                                                            int  maxResults,
                                                            boolean constraintFilter,
                                                            boolean noThresh,
                                                            int timeHint,
                                                            String agent,
                                                            String kb,
                                                            int minIter) 
  {
    try {
      ModelSet ms = modelSetMap.get(kb);

      if (ms.pra2 == null) {
        return;
      }

      // "*" as predicate asks for every supported relation.
      boolean singleRelation = !(mi.predicate.asString().equals("*"));

      RTWValue conceptRelation = KbManipulation.getValue("conceptrelation", mi.predicate).needScalar();
      RTWValue domain = null;
      RTWValue range = null;
      if (singleRelation) {
        domain = KbManipulation.getValue("domain", conceptRelation).needScalar();
        range  = KbManipulation.getValue("range",  conceptRelation).needScalar();
      }

      List<RTWValue> cons = new ArrayList<RTWValue>();
      List<String> praNodes = new ArrayList<String>();
      Set<String> praRelationSet = new HashSet<String>();
      for(RTWValue con1 : mi.con1) {
        if (constraintFilter) {
          // Filter out this mi.con1 if it's not a candidate in the domain.
          if (domain != null && !KbUtility.isValueCandidateInDomain(con1, domain)) {
            continue;
          }
        }
        cons.add(con1);
        praNodes.add(con1.asString());

        if (singleRelation) {
          // Find one specific relation.
          String praPredicate = KbManipulation.getValue("conceptrelation", mi.predicate).needScalar().asString();
          if (ms.pra2Relations.contains(praPredicate)) {
            praRelationSet.add(praPredicate);
          }
        } else {
          // Find all appropriate relations.
          for (String relation: ms.pra2Relations) {
            RTWValue  d = KbManipulation.getValue("domain", KbManipulation.gpe(relation)).needScalar();
            if (KbUtility.isValueCandidateInDomain(con1, d)) {
              praRelationSet.add(relation);
            }
          }
        }
      }
      // Returns without acquiring a predictor when no node or no relation is left to ask about.
      if (cons.size() == 0) {
        return;
      }

      if (praRelationSet.size() == 0) {
        return;
      }
      List<String> praRelations = new ArrayList<String>();
      for (String r: praRelationSet) {
        praRelations.add(r);
      }

      OPRA2Callable callable = new OPRA2Callable(kb, praNodes, praRelations);
      // Runs on the calling thread, so this blocks until a predictor or fork slot is free.
      Map<String, List<PraPrediction>> predictionMap = callable.call();
      callable = null;

      for (RTWValue con1 : cons) {
        int numResults = 0;
        List<PraPrediction> predictions = predictionMap.get(con1.asString());
        if (predictions == null) {
          continue;
        }

        // Predictions are taken in list order up to maxResults, and nothing here sorts them by
        // score. For a forked run that is the order of lines in the output file.
        for (PraPrediction prediction: predictions) {
          if (numResults >= maxResults) {
            break;
          }
          RTWValue con2 = KbManipulation.gpe(prediction.targetNode);

          double score = prediction.score;
          // Unless noThresh is set, raw scores below 0.01 are dropped before the logistic map.
          // Since 0.01 maps to about 0.5025, kept scores are above one half.
          if (!noThresh && score < 0.01) {
            continue;
          }
          score = 1/(1+Math.exp(-score));
          if(!noThresh && score <= 0.0) {
            continue;
          }

          // In "*" mode each prediction brings its own relation, so conceptRelation, domain and
          // range are reset for it.
          if (!singleRelation) {
            conceptRelation = KbManipulation.gpe(prediction.relation);
            domain = KbManipulation.getValue("domain", conceptRelation).needScalar();
            range  = KbManipulation.getValue("range",  conceptRelation).needScalar();
          }

          if (verboseLogging) {
            log.info("OPRA2: " + con1 + " " + conceptRelation + " " + con2 + "\t" + score + "\t" + prediction.provenance);
          }

          // The domain check applies even when constraintFilter is off. In "*" mode it uses the
          // domain of the predicted relation.
          if(   KbUtility.isValueCandidateInDomain(con1, domain) 
             && (   !constraintFilter 
                 || (   KbUtility.isValueCandidateInRange(con2, range) 
                     && KbUtility.checkMiscRelationConstraints(con1, conceptRelation, con2) == null
                     && KbUtility.checkRelationInstanceWithKnownNegatives(conceptRelation, con1, con2, true, 
                                                                          false, true) == null
                    ) 
                ) 
            ) {

            numResults++;
            //** The assertion goes to the requested predicate, or to the token relation of the predicted one.
            String pred;
            if (singleRelation) {
              pred = mi.predicate.asString();
            } else {
              pred = KbManipulation.getValue("tokenrelation", conceptRelation).needScalar().asString();
            }
            Collection<SourceProb>  justifications 
              = result.getJustificationsByAssertion(con1.asString(), null, pred, con2.asString(), null, agent);
            if(justifications != null) {
              String prov = "<concept=" + con1.asString() + "," + con2.asString() + ">-" + prediction.provenance;
              justifications.add(new AbstractSourceProb(score, 
                                                        -1, 
                                                        dateString.get(), 
                                                        agent, 
                                                        SourceProb.AgentType.EVIDENCE, 
                                                        prov, 
                                                        -1));
            }
          }
        }
      }      
    } catch (Exception e) {
      throw new RuntimeException("addJSON0RelationPredictionsOPRA2_Multinode(...)", e);
    }
  }

/**************************************************************/
}
