package edu.cmu.ml.rtw.pra.on_demand;

import edu.cmu.lti.algorithm.container.MapID;
import edu.cmu.lti.algorithm.container.VectorI;
import edu.cmu.lti.algorithm.container.VectorS;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.morph.CMC3;
import edu.cmu.ml.rtw.openeval.OpenEvalUtil;
import edu.cmu.ml.rtw.shantytoy.SimpleInstance;
import edu.cmu.ml.rtw.util.KeyValueRanking;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.pra.fori.FORIModel;
import edu.cmu.pra.fori.FORIQuery;
import edu.cmu.pra.graph.Graph;
import edu.cmu.pra.model.PRAModel;
import edu.cmu.pra.model.Query;
import edu.cmu.pra.model.RWRModel;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class PRARMIImpl implements PRARMI {
	private static final Logger log = Logger.getLogger(PRARMIImpl.class);

	protected static Properties properties;
	
	// Config params
	protected static String allPairsFilter = null;

	/**
	 * Per-graph bundle of the graph, its utilities and the models keyed by NELL relation.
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
		public Map<RTWValue, List<Result>> topPerRelationMap;
	}
	
	/**
	 * Scores one candidate value from KB source probabilities, or returns null. The recursive call
	 * takes the same lock, which Java allows because monitors are reentrant.
	 */
	protected synchronized Result queryUsingKB(String queryConcept, RTWValue relation, RTWValue arg2Concept, RTWValue range, boolean tryDescendents) {
		try {
			RTWLocation l = KbManipulation.getCandidateValues(KbManipulation.gpe(queryConcept), relation);
			// Returns null unless the value is a candidate of the relation, lies in range, and is
			// not a category.
			if (!l.contains(arg2Concept) ||
					!KbUtility.isValueCandidateInRange(arg2Concept, range) ||
					KbUtility.isCategory(arg2Concept)) return null;
			Result r = new Result(queryConcept, relation.asString(), arg2Concept.asString(), null);
			Double promotedScore = null;
			Double scoreSum = 0.0;
			for (SourceProb sp : KbManipulation.getAllSourceProbs(l, arg2Concept)) {
				if (sp.matchesAgentType(SourceProb.AgentType.EVIDENCE)) {
					// Provenance lines are the agent name, a tab, and the probability to five
					// decimals.
					r.provenance.add(sp.getAgent() + String.format("\t%.5f", sp.getProb()));
					scoreSum += sp.getProb();
				} else if (sp.matchesAgentType(SourceProb.AgentType.PROMOTER)) {
					r.provenance.add(String.format("PROMOTED\t%.5f", sp.getProb()));
					scoreSum += sp.getProb();
					// A promoter's probability replaces the averaged score. If several promoter
					// sources appear, the last one seen wins.
					promotedScore = sp.getProb();
				}
			}
			// With no evidence or promoter source, there is no score, and the value is treated as
			// absent.
			if (r.provenance.size() > 0) {
				if (promotedScore == null) {
					// Without a promoter, the score is the evidence sum divided by count plus one,
					// so unpromoted beliefs score below their plain mean. For example, evidence of
					// 0.8 and 0.6 gives 1.4 / 3 ≈ 0.467.
					promotedScore = scoreSum / (r.provenance.size() + 1);
				}
				r.score = promotedScore;
			} else r = null;
			// Each specialization that yields a result replaces r, even when the parent relation
			// had one. So the last matching descendant wins, and the recursion follows
			// specializations to any depth.
			if (tryDescendents)	for (RTWValue subrelation : KbManipulation.getValue("specializations", relation).iter()) {
				if (!KbUtility.isRelation(subrelation)) continue;
				Result r2 = queryUsingKB(queryConcept, subrelation, arg2Concept, range, tryDescendents);
				if (r2 != null) {
					r = r2;
				}
			}
			return r;
		} catch (Exception e) {
			throw new RuntimeException("queryUsingKB(\"" + queryConcept + "\", " +
					relation + ", " + arg2Concept + ", " + range + ", " +
					tryDescendents + ")", e);
		}
	}

	/**
	 * Scores every KB candidate of the relation for the concept and returns the best, keyed by
	 * arg2.
	 */
	protected synchronized Map<String, Result> queryUsingKB(String queryConcept, RTWValue relation, RTWValue range, int maxResults, boolean tryDescendents) {
		try {
			// The ranking keeps at most maxResults entries, highest score first.
			KeyValueRanking<Double, Result> kvr = new KeyValueRanking<Double, Result>(maxResults, KeyValueRanking.Ordering.DESCENDING);
			RTWLocation l = KbManipulation.getLoc(queryConcept, relation);
			for (RTWValue cand : KbManipulation.getCandidateValues(l).iter()) {
				Result r = queryUsingKB(queryConcept, relation, cand, range, tryDescendents);
				if (r != null) {
					kvr.insertItem(r.score, r);
				}
			}
			Map<String, Result> resultMap = new HashMap<String, Result>();
			for (int i = 0; i < kvr.size(); i++) {
				Result r = kvr.getValues().get(i);
				// Walking the ranking in descending order, the first entry per arg2 is kept, so
				// each answer keeps its top score.
				if (!resultMap.containsKey(r.arg2)) resultMap.put(r.arg2, r);
			}
			return resultMap;
		} catch (Exception e) {
			throw new RuntimeException("queryUsingKB(\"" + queryConcept + "\", " +
					relation + ", " + range + ", " + maxResults + ", " +
					tryDescendents + ")", e);
		}
	}
	
	/**
	 * Ranks answers by random walk with restart from the query concept's node. Node names carry a
	 * "c$" prefix.
	 */
	protected synchronized Map<String,Result> queryUsingRWR(String queryConcept, RTWValue relation, String arg2Concept, RTWValue range, int maxResults, ModelSet ms, boolean minusCV, boolean minusAP) {
		int num_steps = 4;
		try
		{
			Map<String,Result> resultMap = new HashMap<String,Result>();	
			Graph graph = ms.testGraph.getGraph();
			// If the query concept has no graph node, the result is empty instead of a query being
			// run.
			if (graph.getNodeId("c$"+queryConcept) < 0) return resultMap;
			Query query = new Query();

			VectorS fields = new VectorS(4);
			fields.set(0, "c$"+queryConcept);
			fields.set(1, "c$"+range);
			fields.set(2, "");
			fields.set(3, "");
			ms.rwrModel.walker_.parseQuery(fields, query);	      

			MapID result = ms.rwrModel.predict(query);	
			VectorI sorted_result = result.KeyToVecSortByValue(true);
			int numResults = 0;
			int prefixlen = "c$".length();
			// The cap counts only answers that survive filtering, so skipped nodes do not use up
			// maxResults.
			for (int i = 0; i < sorted_result.size() && (numResults < maxResults); ++i)
			{
				int id = sorted_result.get(i);
				String s = ms.testGraph.getGraph().getNodeName(id).substring(prefixlen);

				String answerConcept = ms.testGraph.getGraph().getNodeName(id).substring(prefixlen);
				// A non-null arg2Concept restricts output to that single answer, while walking the
				// ranking until it appears.
				if ((arg2Concept != null) && (!arg2Concept.equals(answerConcept))) continue;
				// "_NP_" nodes skip the range, category and relation-constraint checks, since they
				// are not looked up as KB entities.
				if (!answerConcept.startsWith("_NP_")) {
					RTWValue v = KbManipulation.gpe(answerConcept);

					if (!KbUtility.isValueCandidateInRange(v, range) ||
							KbUtility.isCategory(v) ||
							KbUtility.checkMiscRelationConstraints(KbManipulation.gpe(queryConcept), relation, v) != null) {
						continue;
					}
				}
				
				SimpleInstance instance = new SimpleInstance();
				instance.setEnt1(KbManipulation.gpe(queryConcept));
				instance.setPredicate(relation);
				instance.setEnt2(KbManipulation.gpe(answerConcept));
				
				// A candidate is dropped only when every enabled filter reports true. With neither
				// flag set, nothing is filtered. The all-pairs check, and its configuration error,
				// is reached only after the candidacy filter has said true.
				boolean filterThis = minusCV || minusAP;
				if (filterThis && minusCV) {
					filterThis = ms.util.filterByCandidacy(instance);
				}
				if (filterThis && minusAP) {
					if (allPairsFilter == null) throw new RuntimeException("All-pairs filtering not avaialble due to configuration insufficiency");
					filterThis = ms.util.filterByAllPairs(instance, properties);
				}
				
				if (!filterThis) {
					numResults += 1;
					double score = result.get(id);
					Result r = new Result(queryConcept, relation.asString(), answerConcept, score);
					r.provenance.add("RWR");
					
					// An answer is novel only if the KB holds it neither for this relation nor for
					// any descendant relation. NOVEL goes to index 0 so it is always the first
					// provenance entry.
					boolean novel = true;
					RTWValue answerRTW = KbManipulation.gpe(answerConcept);
					if (KbManipulation.getLoc(queryConcept, relation).contains(answerRTW)) {
						novel = false;
					} else for (RTWValue drel : KbUtility.getDescendentRelations(relation)) {
						if (KbManipulation.getLoc(queryConcept, drel).contains(answerRTW)) {
							novel = false; break;
						}
					}
					if (novel) r.provenance.add(0, "NOVEL");
					
					resultMap.put(answerConcept, r);
				}
			}
			
			return resultMap;
		} catch (Exception e) { 
			throw new RuntimeException("queryUsingRWR(\"" + queryConcept + "\", " +
					relation + ", " + range + ", " + maxResults + " <ModelSet>)", e);
		}
	}
	
	// Modifies dst
	protected synchronized void queryUsingFORIModel(Map<String,Result> dst, String queryConcept, RTWValue relation, String arg2Concept, RTWValue range, int maxResults, ModelSet ms, PRATT.Model ttModel, boolean minusCV, boolean minusAP, String praRelation) {
		int maxReasons = 5;
		log.debug("queryUsingFORIModel(<dst>, \"" + queryConcept + "\", " + relation +
				", \"" + arg2Concept + "\", " + range + ", " + maxResults + ", <ms>, <model>, " + minusCV + ", " + minusAP +
				", \"" + praRelation + "\")");
		try {
			FORIModel model = (FORIModel) ttModel.model;
			FORIQuery query = new FORIQuery();
			
			VectorS fields = new VectorS(4);
			fields.set(0, "c$"+queryConcept);
			fields.set(1, "c$"+range.asString());
			fields.set(2, "");
			fields.set(3, "");
			model.walker_.parseQuery(fields, query);	
			
			FORIModel.DoubleWrapper bias = new FORIModel.DoubleWrapper();
			MapID result = model.predict(query, bias);
			
			MapID base_values = query.features_.getRowMap(-1);
			
			VectorI sorted_result = result.KeyToVecSortByValue(true);
			int numResults = 0;
			int prefixlen = "c$".length();
			for (int i = 0; i < sorted_result.size() && (numResults < maxResults); ++i) {
				int id = sorted_result.get(i);
				String s = ms.testGraph.getGraph().getNodeName(id).substring(prefixlen);

				String answerConcept = ms.testGraph.getGraph().getNodeName(id).substring(prefixlen);
				if ((arg2Concept != null) && (!arg2Concept.equals(answerConcept))) continue;
				if (!answerConcept.startsWith("_NP_")) {
					RTWValue v = KbManipulation.gpe(answerConcept);

					if (!KbUtility.isValueCandidateInRange(v, range) ||
							KbUtility.isCategory(v) ||
							KbUtility.checkMiscRelationConstraints(KbManipulation.gpe(queryConcept), relation, v) != null) {
						continue;
					}
				}
				
				SimpleInstance instance = new SimpleInstance();
				instance.setEnt1(KbManipulation.gpe(queryConcept));
				instance.setPredicate(relation);
				instance.setEnt2(KbManipulation.gpe(answerConcept));
				
				boolean filterThis = minusCV || minusAP;
				if (filterThis && minusCV) {
					filterThis = ms.util.filterByCandidacy(instance);
				}
				if (filterThis && minusAP) {
					if (allPairsFilter == null) throw new RuntimeException("All-pairs filtering not avaialble due to configuration insufficiency");
					filterThis = ms.util.filterByAllPairs(instance, properties);
				}
				
				if (!filterThis) {
					numResults += 1;
					// The model's raw score plus the bias is passed through the logistic function.
					// For example, a raw score of 2.5 with a bias of -0.5 gives 2, and 1 / (1 +
					// e^-2) ≈ 0.881.
					double score = result.get(id) + bias.value;
					score = 1. / (1. + Math.exp(-score));
					Result r = new Result(queryConcept, relation.asString(), answerConcept, score);
					// Row -1 holds query-wide feature values, which are added to this answer's own
					// row before weighting.
					MapID features = query.features_.getRowMap(id).plusOn(base_values);
					MapID feature_score = features.multiply(ttModel.getWeights());
					VectorI sorted_features = feature_score.KeyToVecSortByValue(true);
					// Up to maxReasons of the highest weighted features become provenance. score
					// is reused here only because r was already built from the prediction.
					for (int j = 0; j < maxReasons && j < sorted_features.size(); ++j) {
						int feature = sorted_features.get(j);
						score = feature_score.get(feature);
						r.provenance.add(ttModel.getNELLName(feature) + String.format("\t%.5f", score));
					}
					
					boolean novel = true;
					RTWValue answerRTW = KbManipulation.gpe(answerConcept);
					if (KbManipulation.getLoc(queryConcept, relation).contains(answerRTW)) {
						novel = false;
					} else for (RTWValue drel : KbUtility.getDescendentRelations(relation)) {
						if (KbManipulation.getLoc(queryConcept, drel).contains(answerRTW)) {
							novel = false; break;
						}
					}
					if (novel) r.provenance.add(0, "NOVEL");
					
					dst.put(answerConcept, r);
				}
			}
		} catch (Exception e) { 
			throw new RuntimeException("queryUsingFORIModel(<dst>, \"" + queryConcept + "\", " +
					relation + ", \"" + arg2Concept + "\", " + range + ", " + maxResults + ", <ms>, <model>, " + 
					minusCV + ", " + minusAP + ", \"" + praRelation + "\")", e);
		}
		
	}
		

	
	// Modifies dst
	protected synchronized void queryUsingPRAModel(Map<String,Result> dst, String queryConcept, RTWValue relation, String arg2Concept, RTWValue range, int maxResults, ModelSet ms, PRATT.Model ttModel, boolean minusCV, boolean minusAP, String praRelation) {
		int maxReasons = 5;
		try {
			log.debug("queryUsingPRAModel(<dst>, \"" + queryConcept + "\", " + relation +
					", \"" + arg2Concept + "\", " + range + ", " + maxResults + ", <ms>, <model>, " + minusCV + ", " + minusAP +
					", \"" + praRelation + "\")");
		
			PRAModel model = (PRAModel) ttModel.model;
			Query query = new Query();
			
			VectorS fields = new VectorS(4);
			fields.set(0, "c$"+queryConcept);
			fields.set(1, "c$"+range);
			fields.set(2, "");
			fields.set(3, "");
			model.walker_.parseQuery(fields, query);	
			
			MapID result = model.predict(query);
			
			// The bias is weight 0 scaled by bias_value, and only when the model was trained with
			// a bias. For example, a weight of 0.3 and a bias_value of 2 gives 0.6.
			double bias = model.p.bias ? model.param_weights_.get(0) : 0.0;
			bias *= model.p.bias_value;
			
			VectorI sorted_result = result.KeyToVecSortByValue(true);
			int numResults = 0;
			int prefixlen = "c$".length();
			for (int i = 0; i < sorted_result.size() && (numResults < maxResults); ++i)
			{
				int id = sorted_result.get(i);
				String s = ms.testGraph.getGraph().getNodeName(id).substring(prefixlen);

				String answerConcept = ms.testGraph.getGraph().getNodeName(id).substring(prefixlen);
				if ((arg2Concept != null) && (!arg2Concept.equals(answerConcept))) continue;
				if (!answerConcept.startsWith("_NP_")) {
					RTWValue v = KbManipulation.gpe(answerConcept);

					if (!KbUtility.isValueCandidateInRange(v, range) ||
							KbUtility.isCategory(v) ||
							KbUtility.checkMiscRelationConstraints(KbManipulation.gpe(queryConcept), relation, v) != null) {
						continue;
					}
				}
				
				SimpleInstance instance = new SimpleInstance();
				instance.setEnt1(KbManipulation.gpe(queryConcept));
				instance.setPredicate(relation);
				instance.setEnt2(KbManipulation.gpe(answerConcept));
				
				boolean filterThis = minusCV || minusAP;
				if (filterThis && minusCV) {
					filterThis = ms.util.filterByCandidacy(instance);
				}
				if (filterThis && minusAP) {
					if (allPairsFilter == null) throw new RuntimeException("All-pairs filtering not avaialble due to configuration insufficiency");
					filterThis = ms.util.filterByAllPairs(instance, properties);
				}
				
				if (!filterThis) {
					numResults += 1;
					double score = result.get(id) + bias;
					score = 1. / (1. + Math.exp(-score));
					Result r = new Result(queryConcept, relation.asString(), answerConcept, score);
					MapID feature_score = query.features_.getRowMap(id).multiply(ttModel.getWeights());
					VectorI sorted_features = feature_score.KeyToVecSortByValue(true);
					for (int j = 0; j < maxReasons && j < sorted_features.size(); ++j) {
						int feature = sorted_features.get(j);
						score = feature_score.get(feature);
						r.provenance.add(ttModel.getNELLName(feature) + String.format("\t%.5f", score));
					}
					
					boolean novel = true;
					RTWValue answerRTW = KbManipulation.gpe(answerConcept);
					if (KbManipulation.getLoc(queryConcept, relation).contains(answerRTW)) {
						novel = false;
					} else for (RTWValue drel : KbUtility.getDescendentRelations(relation)) {
						if (KbManipulation.getLoc(queryConcept, drel).contains(answerRTW)) {
							novel = false; break;
						}
					}
					if (novel) r.provenance.add(0, "NOVEL");
					
					dst.put(answerConcept, r);
				}
			}
		} catch (Exception e) { 
			throw new RuntimeException("queryUsingPRAModel(<dst>, \"" + queryConcept + "\", " +
					relation + ", \"" + arg2Concept + "\", " + range + ", " + maxResults + ", <ms>, <model>, " + 
							minusCV + ", " + minusAP + ", \"" + praRelation + "\")", e);
		}
		
	}
		
	protected synchronized Map<String,Result> queryUsingPRA(String queryConcept, RTWValue relation, String arg2Concept, RTWValue range, int maxResults, ModelSet ms, boolean minusCV, boolean minusAP) {
		int maxReasons = 5;
		try {
			log.debug("queryUsingPRA(\"" + queryConcept + "\", " +
					"<model>, " + relation + ", \"" + arg2Concept + "\", " + range + ", " + maxResults + ")");
			Map<String,Result> resultMap = new HashMap<String,Result>();
			
			// Each of these returns an empty map rather than failing: a relation with no model, a
			// relation whose edge type is absent from the graph, or a query concept with no node.
			String praRelation = ms.util.relationMap.get(relation);
			PRATT.Model model = ms.modelMap.get(relation);
			if (model == null) return resultMap;
			if (ms.testGraph.getGraph().edgeType_index_.tryGet(praRelation) < 0) return resultMap;
			if (ms.testGraph.getGraph().getNodeId("c$"+queryConcept) < 0) return resultMap;
			
			// Only PRAModel and FORIModel are handled. Any other model class is an error.
			if (model.model instanceof PRAModel) {
				queryUsingPRAModel(resultMap, queryConcept, relation, arg2Concept, range, maxResults, ms, model, minusCV, minusAP, praRelation);
			} else if (model.model instanceof FORIModel) {
				queryUsingFORIModel(resultMap, queryConcept, relation, arg2Concept, range, maxResults, ms, model, minusCV, minusAP, praRelation);
			} else throw new RuntimeException("Unrecognized Model class " + ((Object) model.model).getClass().getName());
			
			return resultMap;
		} catch (Exception e) { 
			throw new RuntimeException("queryUsingPRA(\"" + queryConcept + "\", " +
					"<model>, " + relation + ", \"" + arg2Concept + "\", " + range + ", " + maxResults + ")", e);		
		}
	}
		
	
	/**
	 * Merges predictions across every concept relation that has a model. Each key keeps at most
	 * 1000 results, highest score first, independent of maxResults.
	 */
	protected synchronized Map<String,List<Result>> predictArg2s(String arg1, int maxResults, String method, ModelSet ms) throws RemoteException {
		Map<String,List<Result>> answerMap = new HashMap<String,List<Result>>();
		Map<String,KeyValueRanking<Double,Result>> kvrMap = new HashMap<String,KeyValueRanking<Double,Result>>();
		
		for (RTWValue conceptRelation : KbUtility.getConceptRelations(true)) {
			if (!ms.modelMap.containsKey(conceptRelation)) continue;
			Map<String,List<Result>> more = predictArg2s(arg1, conceptRelation, maxResults, method, ms);
			for (String key : more.keySet()) {
				if (!kvrMap.containsKey(key)) {
					kvrMap.put(key, new KeyValueRanking<Double,Result>(1000, KeyValueRanking.Ordering.DESCENDING));
				}
				for (Result r : more.get(key)) {
					kvrMap.get(key).insertItem(r.score, r);
				}
			}
		}
		
		
		for (String key : kvrMap.keySet()) {
			answerMap.put(key, new ArrayList<Result>());
			KeyValueRanking<Double,Result> kvr = kvrMap.get(key);
			for (int i = 0; i < kvr.size(); i++) {
				answerMap.get(key).add(kvr.getValue(i));
			}
		}

		return answerMap;
	}
}
