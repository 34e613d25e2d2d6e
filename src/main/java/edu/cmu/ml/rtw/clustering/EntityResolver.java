/*
 * Resolves the noun phrases of each token category into concept entities in the knowledge base.
 * For every category with enough training pairs, it caches relations, builds canopies of candidate
 * pairs, and co-trains a classifier on a string view and a relation view. The classifier's output
 * becomes cluster similarities that drive agglomerative clustering, and the resulting clusters are
 * turned into commands that create, remap and delete concepts. All commands go into an in-memory
 * list during the run and reach the service output stream only at the end, deletes first as one
 * combined command. Theo is initialized at the start of the run and deinitialized in a finally
 * block.
 */
package edu.cmu.ml.rtw.clustering;

import com.google.common.collect.Iterables;
import com.wcohen.ss.AbstractStringDistance;
import com.wcohen.ss.JaroWinkler;
import com.wcohen.ss.Level2JaroWinkler;
import com.wcohen.ss.MongeElkan;
import com.wcohen.ss.SoftTFIDF;
import com.wcohen.ss.TokenFelligiSunter;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWDeleteCommand;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.kb.TheoCommand;
import edu.cmu.ml.rtw.kb.TheoCommandCollectionWriter;
import edu.cmu.ml.rtw.kb.TheoCommandOutputStream;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.AllPairsGrep;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Runs as a TinkerToy: the framework calls tinkerToyRun with its services, and main starts it from
 * the command line.
 */
public class EntityResolver implements TinkerToy{
	private static Logger log = Logger.getLogger(EntityResolver.class);

	private Properties properties;
	
	/**
	 * Only gates an extra debug log line in writeTheoCommands, naming the merged concepts and
	 * tokens of each rewritten cluster.
	 */
	protected boolean debugMode = false;
	
	/**
	 * Shared by the whole run: initialized at the start of tinkerToyRun and deinitialized in its
	 * finally block, even when a step throws.
	 */
	TheoKB theoKB = new TheoKB();
	
	/**
	 * Drives one full resolution pass: reads all settings, splits categories by training data,
	 * clusters each trainable category, then flushes the buffered commands.
	 */
	public void tinkerToyRun(TinkerToyServices tts) throws Exception {
		properties = tts.getProperties();
		theoKB.initializeTheo();
		try{
		theoKB.useTinkerToyServices(tts);
		
		log.debug("Running Entity Resolver.");
		
		// The loader is chosen by the trainingDataSource property; an empty or unknown value
		// throws, which still reaches the finally block that deinitializes Theo.
		TrainingDataLoader trainingData = null;
		String trainingDataSource = properties.getProperty("trainingDataSource", "");
		if(trainingDataSource.equals("file")){
			// A slash is appended so the loader receives a directory path.
			String trainingDataFilename = properties.getProperty("pathToTrainingData") + "/";
			trainingData = new FileTrainingDataLoader(trainingDataFilename);
			log.info("Using training data file: " + trainingDataFilename);
		}
		else if(trainingDataSource.equals("synonymFor")){
			log.info("Using training data from specializations of synonymFor");
			trainingData = new RelationTrainingDataLoader();
		}
		else if(trainingDataSource.equals("conceptSynonyms")){
			log.info("Using training data from conceptSynonym instances");
			trainingData = new KBTrainingDataLoader();
		}
		else{
			throw new RuntimeException("Unrecognized value \"" + trainingDataSource + "\" for trainingDataSource property");
		}
		
		String goldClusteringDirectory = properties.getProperty("goldClusteringDirectory") + "/";
		
		// A category needs at least this many positive training pairs (default 10) to be
		// clustered.
		int minPosTrainingExamples = properties.getPropertyIntegerValue("minPosTrainingExamples", 10);
		int maxCanopyFeatureCount = properties.getPropertyIntegerValue("canopyMaxFeatureCount");
		double canopyT1 = properties.getPropertyDoubleValue("canopyT1");
		double canopyT2 = properties.getPropertyDoubleValue("canopyT2");
		boolean useCandidateRelationValues = properties.getPropertyBooleanValue("useCandidateRelationValues");
		boolean useCandidateCategoryValues = properties.getPropertyBooleanValue("useCandidateCategoryValues");
		boolean canopyUseRelations = properties.getPropertyBooleanValue("canopyUseRelations");
		
		int cotrainingNegRatio = properties.getPropertyIntegerValue("cotrainingNegRatio");
		int cotrainingNumIterations = properties.getPropertyIntegerValue("cotrainingNumIterations");
		int cotrainingPosPromotionsPerIteration = properties.getPropertyIntegerValue("cotrainingPosPromotionsPerIteration");
		int cotrainingNegPromotionsPerIteration = properties.getPropertyIntegerValue("cotrainingNegPromotionsPerIteration");
		
		double maxPairwiseScore = properties.getPropertyDoubleValue("maxPairwiseScore");
		double clusteringPositivePrior = properties.getPropertyDoubleValue("clusteringPositivePrior");
		double clusteringSizePenalty = properties.getPropertyDoubleValue("clusteringSizePenalty");
		double agglomerativeClusteringThreshold = properties.getPropertyDoubleValue("agglomerativeClusteringThreshold");
		
		int minUniqueSlotsPerCotrainingEntity = properties.getPropertyIntegerValue("minUniqueSlotsPerCotrainingEntity");
		int minUniqueSlotsPerClusteringEntity = properties.getPropertyIntegerValue("minUniqueSlotsPerClusteringEntity");
		int minUniqueSlotsPerCreatedConcept = properties.getPropertyIntegerValue("minUniqueSlotsPerCreatedConcept");
		
		boolean conceptifyCategoriesWithNoTrainingData = properties.getPropertyBooleanValue("conceptifyCategoriesWithNoTrainingData");
		boolean noAgglomerativeClustering = properties.getPropertyBooleanValue("noAgglomerativeClustering");
		boolean generateSimilarityRelations = properties.getPropertyBooleanValue("generateSimilarityRelations");
		
		boolean useNpContextClassifier = properties.getPropertyBooleanValue("useNpContextClassifier");
		properties.getProperty("npContextIdxAllPairsFilename");
		String contextIdxAllPairsFilename = properties.getProperty("contextIdxAllPairsFilename");
		properties.getPropertyIntegerValue("allPairsCountThreshold");
		
		
		// Every command produced during the run is collected here instead of going straight to the
		// service stream, so deletes can be reordered ahead of everything else at the end.
		List<TheoCommand> writtenTheoCommands = new ArrayList<TheoCommand>();
		TheoCommandOutputStream theoCommandOut = new TheoCommandCollectionWriter(writtenTheoCommands);
		
		
		Set<RTWValue> categoriesWithTrainingData = new HashSet<RTWValue>();
		
		// Filter categories w/o training data
		Set<RTWValue> categoryIterable = KbUtility.getTokenCategories(false);
		// Categories without training data get no relation cache, so an empty cache is shared by
		// all of them.
		RelationCache emptyCache = new RelationCache(Collections.EMPTY_SET, Collections.EMPTY_SET, false);
		for(RTWValue categoryName : categoryIterable){
			// Categories lacking enough positive pairs are never clustered; when
			// conceptifyCategoriesWithNoTrainingData is set, their existing np groupings are still
			// written out so each group gets a concept.
			if(!trainingData.trainingDataExists(categoryName, minPosTrainingExamples)){
				log.info("Skipping category: " + categoryName);
				
				if(conceptifyCategoriesWithNoTrainingData){
					// The minimum unique slot count passed here is 0.
					CategoryInstanceWrapper categoryInstances = new CategoryInstanceWrapper(categoryName, emptyCache, useCandidateCategoryValues, useCandidateRelationValues, 0);
					
					// No clustering is run on this object. It only carries the nps, grouped by the
					// concepts they already refer to, into writeTheoCommands.
					AgglomerativeClustering fakeClustering = new AgglomerativeClustering(categoryInstances.getNpClusters(), null, null, 0.);
					writeTheoCommands(tts, fakeClustering, categoryInstances, categoryName, theoCommandOut);
				}
				continue;
			}
			categoriesWithTrainingData.add(categoryName);
		}
		
		// cache relations if need be
		RelationCache relationCache = null;
		
		// When no category has training data, relationCache stays null; the clustering loop then
		// has nothing to iterate, so the null value is never used.
		if(categoriesWithTrainingData.size() > 0){ // Avoid caching if no categories with training data
			// The cache covers both the token categories and the concept categories that each one
			// maps to through conceptCategory.
			Set<RTWValue> categoriesToCache = new HashSet<RTWValue>(categoriesWithTrainingData);
			for(RTWValue tokenCategory : categoriesWithTrainingData){
				for(RTWValue conceptCategory : KbManipulation.getValue("conceptCategory", tokenCategory).iter()){
					categoriesToCache.add(conceptCategory);
				}
			}
			
			log.info(categoriesToCache.toString());
			
			relationCache = RelationCache.cacheRtwRelations(categoriesToCache, useCandidateRelationValues);
		}
		
		// Cache candidate values and get tokens
		HashMap<RTWValue, CategoryInstanceWrapper> categoriesToCluster = new HashMap<RTWValue, CategoryInstanceWrapper>();
		
		Set<String> allTrainingNps = new HashSet<String>();
		// Wrappers are built with the cotraining slot minimum; clustering may later rebuild them
		// with a different minimum.
		for(RTWValue categoryName : categoriesWithTrainingData){
			CategoryInstanceWrapper categoryCotrainingInstances = new CategoryInstanceWrapper(categoryName, relationCache, useCandidateCategoryValues, useCandidateRelationValues, minUniqueSlotsPerCotrainingEntity);
			allTrainingNps.addAll(categoryCotrainingInstances.getCategoryInstances());
			categoriesToCluster.put(categoryName, categoryCotrainingInstances);
		}
		
		// Each category is trained and clustered independently; nothing except relationCache and
		// the command buffer carries over between iterations.
		for(RTWValue categoryName : categoriesToCluster.keySet()){
			// Garbage collect and report memory usage
			System.gc();
			long totalMemory = Runtime.getRuntime().totalMemory()/1048576;
			long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory()/1048576);
			log.info("Clustering category: " + categoryName + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
			
			CategoryInstanceWrapper categoryCotrainingInstances = categoriesToCluster.get(categoryName);
			
			// Construct the CanopySet
			CanopySet canopies = CanopySet.createFromCategoryIterator(categoryCotrainingInstances, canopyUseRelations, maxCanopyFeatureCount, new CosineDistanceMetric(), canopyT1, canopyT2);
			Collection<Pair<String, String>> canopyClusteringInstances = canopies.getClusteringInstancesString(100);
			// With no candidate pairs there is nothing to train on, so the category is skipped and
			// no commands are written for it.
			if(canopyClusteringInstances.size() == 0){
				log.info("Skipping category: " + categoryName + ". No canopies.");
				continue;
			}
			
			// A fresh set of six string metrics is built per category, since the string feature
			// generator is tied to that category's instances.
			HashMap<String, AbstractStringDistance> stringDistances = new HashMap<String, AbstractStringDistance>();
			stringDistances.put("SoftTFIDF", new SoftTFIDF(new JaroWinkler(), 0.9));
			stringDistances.put("Level 2 JaroWinkler", new Level2JaroWinkler());
			stringDistances.put("MongeElkan", new MongeElkan());
			stringDistances.put("TokenFelligiSunter", new TokenFelligiSunter());
			stringDistances.put("AbbreviationDetector", new AbbreviationStringDistance("_"));
			stringDistances.put("NameEditDistance", new NameEditDistance());
			HashMap<String,FeatureGenerator> viewFeatureGenerators = new HashMap<String,FeatureGenerator>();
			// The two views the co-training alternates between are "string", from name similarity,
			// and "relation", from the category's property features plus, optionally, context
			// cosine similarity.
			viewFeatureGenerators.put("string", new StringFeatureGenerator(categoryCotrainingInstances.getCategoryInstances(), stringDistances));
			Collection<FeatureGenerator<Pair<String,String>>> relationFeatures = new ArrayList<FeatureGenerator<Pair<String,String>>>();
			relationFeatures.add(new ClusteringPropertyFeatureGenerator(categoryName, categoryCotrainingInstances));
			if(useNpContextClassifier){
				FeatureGenerator<Pair<String,String>> contextCosineSim = cacheCosineSim(canopies, contextIdxAllPairsFilename); 
				relationFeatures.add(contextCosineSim);
			}
			viewFeatureGenerators.put("relation", new CombiningFeatureGenerator<Pair<String,String>>(relationFeatures));


			// Canopy pairs are the unlabeled pool from which each iteration promotes newly labeled
			// examples.
			CoTraining cotraining = new CoTraining(viewFeatureGenerators);
			cotraining.addUnlabeledData(canopyClusteringInstances);
			
			log.debug("Positive training instances:");
			// Both sides are normalized so the labeled pairs use the same name form as the KB
			// instances; positives get label 1.
			for(Pair<String,String> posInst : trainingData.getPositiveCategoryInstances(categoryName)){
				Pair<String,String> normalizedPosInst = new Pair<String,String>(KbUtility.normalizeEntityName(posInst.getLeft()), KbUtility.normalizeEntityName(posInst.getRight()));
				cotraining.addLabeledDatum(normalizedPosInst, 1);
				
				log.debug(normalizedPosInst.getLeft() + " " + relationCache.getEntityRelString(normalizedPosInst.getLeft()));
				log.debug(normalizedPosInst.getRight() + " " + relationCache.getEntityRelString(normalizedPosInst.getRight()));
			}
			log.debug("Negative training instances:");
			// The number of negatives requested is the positive count times cotrainingNegRatio;
			// for example, 12 positives with a ratio of 3 asks for 36 negatives, labeled 0.
			for(Pair<String, String> negInst : trainingData.getNegativeCategoryInstances(categoryName, trainingData.getPositiveCategoryInstances(categoryName).size() * cotrainingNegRatio)){
				Pair<String,String> normalizedNegInst = new Pair<String,String>(KbUtility.normalizeEntityName(negInst.getLeft()), KbUtility.normalizeEntityName(negInst.getRight()));
				cotraining.addLabeledDatum(normalizedNegInst, 0);
				
				log.debug(normalizedNegInst.getLeft() + " " + relationCache.getEntityRelString(normalizedNegInst.getLeft()));
				log.debug(normalizedNegInst.getRight() + " " + relationCache.getEntityRelString(normalizedNegInst.getRight()));
			}
			
			// Each iteration asks the co-training to promote the configured numbers of positive
			// and negative pairs.
			for(int i=0; i<cotrainingNumIterations;++i){
				cotraining.runIteration(cotrainingPosPromotionsPerIteration, cotrainingNegPromotionsPerIteration);
			}
			cotraining.logClassifiers();
			
			
			CategoryInstanceWrapper categoryClusteringInstances = categoryCotrainingInstances;
			CanopySet finalCanopies = canopies;
			// When the clustering slot minimum equals the cotraining one, the cotraining instances
			// and canopies are reused; otherwise both are rebuilt, so the pairs being scored match
			// the set being clustered.
			if(minUniqueSlotsPerClusteringEntity != minUniqueSlotsPerCotrainingEntity){ // Instance set is different here
				categoryClusteringInstances = new CategoryInstanceWrapper(categoryName, relationCache, useCandidateCategoryValues, useCandidateRelationValues, minUniqueSlotsPerClusteringEntity);
				finalCanopies = CanopySet.createFromCategoryIterator(categoryClusteringInstances, canopyUseRelations, maxCanopyFeatureCount, new CosineDistanceMetric(), canopyT1, canopyT2);
			}
			
			// Agglomerative Clustering
			PairwiseStringSimilarity stringSim = cotraining.generateSimilarities(finalCanopies, clusteringPositivePrior, maxPairwiseScore);
			ClusteringSimilarityFunction clusterSim = new ProbabilisticClusteringSimilarity(stringSim, clusteringPositivePrior, clusteringSizePenalty);
			
			// Existing multi-np concepts that score below the clustering threshold are deleted
			// before clustering starts.
			breakUpBadClusters(clusterSim, categoryClusteringInstances, agglomerativeClusteringThreshold, tts, theoCommandOut);
			
			log.info("Running agglomerative clustering");
			AgglomerativeClustering clustering = new AgglomerativeClustering(categoryClusteringInstances.getNpClusters(), clusterSim, finalCanopies, agglomerativeClusteringThreshold);
			// With noAgglomerativeClustering set, the initial np clusters are left unmerged but
			// are still logged and written below.
			if(!noAgglomerativeClustering)
				clustering.doAgglomerativeClustering();
			
			logClustersBySize(clustering, clusterSim, log);
			logClustersByConfidence(clustering, new ClusteringEntropyConfidence(stringSim, finalCanopies, categoryClusteringInstances.getCategoryInstances().size()), log);

			
			// Evaluate Recall
			log.info("Evaluating Recall");
			// A missing gold recall file raises IOException, which only logs a message; clustering
			// output for the category is still written.
			try{
				ClusteringEvaluator clusteringEvaluator = ClusteringEvaluator
				.initializeFromFile(goldClusteringDirectory + categoryName + "_all_candidates_recall_sample.txt");
			
			
				double resolverRecall = clusteringEvaluator.evaluateResolverRecall(clustering.getClusters());
				double pairwiseRecall = clusteringEvaluator.evaluatePairwiseRecall(clustering.getClusters());
				
				log.info("Resolver Recall: " + resolverRecall);
				log.info("Pairwise Recall: " + pairwiseRecall);
				log.info("Finished category: " + categoryName);
			} catch(IOException e){
				log.info("No recall data available for " + categoryName);
			}
			
			// Add some tokens that have been categorized but didn't have enough predicates for clustering
			if(minUniqueSlotsPerClusteringEntity > minUniqueSlotsPerCreatedConcept){
				log.info("Adding Tokens to Clustering");
				CategoryInstanceWrapper categoryConceptInstances = new CategoryInstanceWrapper(categoryName, relationCache, useCandidateCategoryValues, useCandidateRelationValues, minUniqueSlotsPerCreatedConcept);
				for(String np : categoryConceptInstances.getCategoryInstances()){
					if(!categoryClusteringInstances.containsInstance(np)){
						categoryClusteringInstances.addNp(np);
						clustering.addItem(np);
						log.debug("adding to clustering: " + np);
					}
				}
			}
			
			// The similarity relations are written only after the concept commands, and they read
			// concept names through the same wrapper.
			writeTheoCommands(tts, clustering, categoryClusteringInstances, categoryName, theoCommandOut);
			if(generateSimilarityRelations){
				writeSimilarityTheoCommands(tts, categoryClusteringInstances, clusterSim, clustering, theoCommandOut);
			}
			
		}
		
		log.info("Finished with all categories. Recording Theo Commands...");
		
		// write out theo commands, all deletes first as one command
		List<RTWDeleteCommand> deleteCommands = new ArrayList<RTWDeleteCommand>();
		// Deletes are pulled out and sent first as one combined command; the rest follow in their
		// original order.
		for(TheoCommand c : writtenTheoCommands){
			if(c instanceof RTWDeleteCommand){
				deleteCommands.add((RTWDeleteCommand) c);
			}
		}
		// The combined delete command is written even when no delete was collected.
		tts.getTheoCommandOutputStream().write(new RTWDeleteCommand(deleteCommands));
		for(TheoCommand c : writtenTheoCommands){
			if(!(c instanceof RTWDeleteCommand))
				tts.getTheoCommandOutputStream().write(c);
		}
		
		} finally {
			// Runs whether the run finishes or throws.
			theoKB.deinitializeTheo();
		}
	}

	/**
	 * Make the predicted NP->Entity relations. A new entity is
	 * created for a cluster when none of the entities it already
	 * refers to is named after an np in the cluster
	 * @param tts
	 * @param clustering
	 * @param categoryInstances
	 * @param categoryName
	 * @param theoOut
	 */
	private void writeTheoCommands(TinkerToyServices tts, AgglomerativeClustering clustering, CategoryInstanceWrapper categoryInstances, RTWValue categoryName, TheoCommandOutputStream theoOut){

		// The concept category must be a single scalar value; it is used to build names for newly
		// created entities.
		RTWValue conceptCategoryName = KbManipulation.getValue("conceptCategory", categoryName).needScalar();
		
		// One set is reused for every cluster and cleared at the top of each pass.
		Set<RTWValue> entityNames = new HashSet<RTWValue>();
		for(Cluster c : clustering.getClusters()){
			entityNames.clear();
			
			// Find entities this cluster already refers to
			boolean allTokensReferToAnEntity = true;
			// Collects the distinct concepts the cluster's nps already refer to, and records
			// whether any np has no concept yet.
			for(String np : c.getItems()){
				if(categoryInstances.tokenRefersToAConcept(np))
					entityNames.add(categoryInstances.getConceptReferredToByToken(np));
				else
					allTokensReferToAnEntity = false;
			}
			
			// choose an entity for this cluster
			// We only assign a valid entity name (i.e. the name is an np in the cluster)
			RTWValue chosenEntityName = null;
			// The first concept named after one of the cluster's nps is chosen; with several valid
			// names, the pick follows HashSet iteration order.
			for(RTWValue entityName : entityNames){
				if(isValidEntityName(entityName, c.getItems())){  // actually pick an entity
					chosenEntityName = entityName;
					break;
				}
			}
			
			// Don't do anything if the cluster maps to only one entity
			if(!allTokensReferToAnEntity || entityNames.size() != 1 || chosenEntityName == null){
				// Created and updated entities are always written with promote set to false here.
				boolean promote = false;
					
				// Create a new entity for this cluster if we need to
				if(chosenEntityName == null){
					// Name the new entity
					String name = c.getItems().iterator().next(); // We normalize the name here to as the entity corresponding to this token. Can get too many entities if we normalize differently in different places
					String normalized = KbUtility.normalizeEntityName(name);
					if(!name.equals(normalized))
						log.error("New concept entity to be based on \"" + name + "\" was not already equal to the normalized value \"" + normalized + "\"");
					chosenEntityName = KbManipulation.gpe(KbUtility.normalizeConceptName(normalized, conceptCategoryName, true, null));
					
					categoryInstances.createConcept(chosenEntityName, tts, theoOut, promote);
				}else{ // Update the promotion status of an existing entity
					categoryInstances.updatePromotionStatus(chosenEntityName, tts, theoOut, promote);
				}
				
				
				// Convert the old entities to the chosen entity
				for(String np : c.getItems()){
					// Every np in the cluster is remapped, including those already pointing to the
					// chosen entity.
					categoryInstances.remapNpToConcept(np, chosenEntityName, tts, theoOut);
				}
				
				if(debugMode)
					log.debug("Made entity " + chosenEntityName + " from concepts: " + entityNames.toString() + " and tokens: " + c.toString());
					
				
				// delete the old entities
				entityNames.remove(chosenEntityName);
				for(RTWValue entityToDelete : entityNames){
					categoryInstances.deleteConcept(entityToDelete, tts, theoOut);
				}
			}
		}
	}
	
	/**
	 * Writes one ERSynonym value between the concepts of each cluster and each of its adjacent
	 * clusters, using the first item of each cluster to find its concept.
	 */
	private void writeSimilarityTheoCommands(TinkerToyServices tts, CategoryInstanceWrapper categoryInstances, 
			ClusteringSimilarityFunction sim, AgglomerativeClustering clustering, TheoCommandOutputStream theoOut){
		for(Cluster cluster : clustering.getClusters()){
			String np = Iterables.get(cluster.getItems(),0);
			RTWValue conceptName = categoryInstances.getConceptReferredToByToken(np);
				
			for(Cluster adjacentCluster : clustering.getAdjacentClusters(cluster)){
					
				String adjNp = Iterables.get(adjacentCluster.getItems(), 0);
				RTWValue adjConceptName = categoryInstances.getConceptReferredToByToken(adjNp);
					
				double similarity = sim.getSimilarity(cluster, adjacentCluster);
				// A logistic transform turns the similarity score into a probability: a score of 0
				// gives 0.5, and a score of 2 gives exp(2)/(1+exp(2)), about 0.88.
				double probability = Math.exp(similarity) / (1 + Math.exp(similarity));
					
				RTWPutValueCommand putCmd = new RTWPutValueCommand("ERSynonym", 
							KbManipulation.getLoc(conceptName), 
							adjConceptName, 
							probability, 
							"EntityResolver", SourceProb.AgentType.LEARNER, tts.getDateString(), tts.getIteration(), "TODO");
						// Both the entity and the value are concept references, not literal
						// strings.
						putCmd.setEntityIsLiteral(false);
						putCmd.setValueIsLiteral(false);
						theoOut.write(putCmd);	
				}
		}
	}
		
	
	
	/**
	 * A concept name is valid for a cluster when the token derived from that name is one of the
	 * cluster's nps.
	 */
	private boolean isValidEntityName(RTWValue conceptName, Set<String> nps){
		return nps.contains(KbUtility.getTokenFromConceptName(conceptName));
	}
	
	/**
	 * Deletes existing concepts whose np cluster scores below minScore; the loop runs over a copy
	 * of the entity set so that deleteConcept may change the wrapper's entities during iteration.
	 */
	private void breakUpBadClusters(ClusteringSimilarityFunction clusterSim, CategoryInstanceWrapper category, double minScore, TinkerToyServices tts, TheoCommandOutputStream theoOut){
		Set<RTWValue> entities = new HashSet<RTWValue>(category.getCategoryEntities());
		for(RTWValue entity : entities){
			Cluster c = category.getConceptCluster(entity);
			double score = clusterSim.getScore(c);
			// Single-np concepts are kept whatever their score.
			if(score < minScore && c.getSize() > 1){ // don't delete singleton clusters/entities that already exist in the kb
				log.debug("Breaking up " + entity + ": " + c.toString() + " (" + score + ")");
				category.deleteConcept(entity, tts, theoOut);
			}
		}
	}

	/**
	 * Logs every final cluster with its similarity score, ordered by ClusterSizeComparator
	 * constructed with false.
	 */
	public static void logClustersBySize(AgglomerativeClustering clustering, ClusteringSimilarityFunction sim, Logger log){
		log.info("*** Final Clusters: ***");
		List<Cluster> finalClusters = new ArrayList<Cluster>(clustering.getClusters());
		Collections.sort(finalClusters, new ClusterSizeComparator(false));
		for(Cluster c : finalClusters){
			log.info(c + " (" + sim.getScore(c) + ")");
		}
	}
	
	/**
	 * Clusters are polled in the priority order of PQWrapper; singletons are dropped, and the
	 * running count numbers only the clusters that are logged.
	 */
	public static void logClustersByConfidence(AgglomerativeClustering clustering, ConfidenceMeasure confidence, Logger log){
		log.debug("*** Final clusters by confidence ***");
		PriorityQueue<PQWrapper<Cluster>> pq = new PriorityQueue<PQWrapper<Cluster>>();
		for(Cluster cluster : clustering.getClusters()){
			pq.offer(PQWrapper.<Cluster>create(cluster, confidence.getConfidence(cluster)));
		}
		int count = 1;
		while(pq.size() > 0){
			PQWrapper<Cluster> next = pq.poll();
			if(next.getItem().getSize() > 1){ // Don't log singletons
				log.debug(count + ": " + next.getScore() + "\t" + next.getItem());
				count++;
			}
		}
	}

	/**
	 * Fills a cosine-similarity accumulator over the canopies by streaming the all-pairs context
	 * index file through AllPairsGrep, then uses the filled accumulator as a pair feature
	 * generator.
	 */
	private FeatureGenerator<Pair<String,String>> cacheCosineSim(CanopySet canopies, String allPairsContIdxFilename){
		CosineSimilarityAccumulator cosineSimAccumulator = new CosineSimilarityAccumulator(canopies, 50);
		AllPairsGrep allPairsGrep = new AllPairsGrep();
		allPairsGrep.performExtractionFromFiles(allPairsContIdxFilename, cosineSimAccumulator);
		
		return cosineSimAccumulator;
	}
	
	/**
	 * System.exit ends the JVM once the run returns, even if other non-daemon threads are still
	 * alive.
	 */
	public static void main(String[] args) throws Exception{
		TinkerToyServices.runTinkerToy(new EntityResolver(), args);
		System.exit(0);
	}
	
}
