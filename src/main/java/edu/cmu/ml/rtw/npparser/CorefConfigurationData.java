package edu.cmu.ml.rtw.npparser;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.util.AllPairsVectorStore;
import edu.cmu.ml.rtw.util.KeyValueAllPairsAccumulator;
import edu.cmu.ml.rtw.util.Pair;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Holds coreference training pairs as counts of how often one NP is a generalization of another.
 * Generalization NPs are string keys, specialization NPs are integer indices into
 * npIndex/inverseNpIndex, and npGeneralizations is the inverse view rebuilt from
 * npSpecializations.
 */
public class CorefConfigurationData implements Serializable {
	private Map<String, Integer> npIndex;
	private List<String> inverseNpIndex;
	private Map<String, Map<Integer, Integer>> npSpecializations;
	private Map<String, Map<Integer, Integer>> npGeneralizations;
	private static Logger log = Logger.getLogger(CorefConfigurationData.class);

	private CorefConfigurationData(Map<String, Integer> npIndex, List<String> inverseNpIndex,
			Map<String, Map<Integer, Integer>> npSpecializations) {
		this.npIndex = npIndex;
		this.inverseNpIndex = inverseNpIndex;
		this.npSpecializations = npSpecializations;
		
		// Inverts npSpecializations so each specialization string maps generalization index to
		// count. For example, "dog" -> {index("poodle"): 3} yields "poodle" -> {index("dog"): 3}.
		// Every generalization key and specialization index must already be in the two index
		// structures, or the lookups below give null or throw.
		npGeneralizations = new HashMap<String, Map<Integer, Integer>>();
		
		for (String genKey : npSpecializations.keySet()) {
			for (Integer specKey : npSpecializations.get(genKey).keySet()) {
				String specStr = inverseNpIndex.get(specKey);
				Integer genInd = npIndex.get(genKey);
				Integer count = npSpecializations.get(genKey).get(specKey);
				
				if (!npGeneralizations.containsKey(specStr)) {
					npGeneralizations.put(specStr, new HashMap<Integer, Integer>());
				}
				npGeneralizations.get(specStr).put(genInd, count);
			}
		}
	}
	
	/**
	 * Get a list of tokenEntity/generalization pairs for use in building a mixture model.
	 * @param maxWords the maximum number of words in a generalization NP
	 * @return a list of TrainingExamples
	 */
	public List<TrainingExample> getTrainingExamples(int maxWords) {
		List<TrainingExample> trainingExamples;
		
		trainingExamples = new ArrayList<TrainingExample>();
		
		for (String genNp : npSpecializations.keySet()) {
			// Words are counted by splitting on single spaces; NPs with more than maxWords words
			// are skipped.
			if (genNp.split(" ").length > maxWords) {
				log.error("Found 3 word NP: " + genNp);
				continue;
			}
			// Each specialization token entity gives at most one example with weight 1.0, whatever
			// its pair count. The break stops after the first concept that has generalizations.
			for (String tokenEntity : getSpecializationTokenEntities(genNp)) {
				List<String> concepts = KbUtility.valueAsList(KbManipulation.getValue("refersToConcept", tokenEntity));
				for (String concept : concepts) {
					// only use concepts that have generalizations
					if (KbUtility.valueAsList(KbManipulation.getValue("generalizations", concept)).size() > 0) {
						trainingExamples.add(new TrainingExample(tokenEntity, genNp, 1.0));
						break;
					}
				}
			}
		}
		
		return trainingExamples;
	}
	
	/**
	 * Build a mixture of possible concept/tokenEntity pairs.
	 * @return a mixture holding the possible concepts of each token entity
	 */
	public ConstrainedMixture<String, String> getTokenEntityConceptMixture() {
		ConstrainedMixture<String, String> mixture = new ConstrainedMixture<String, String>();

		for (String tokenEntity : getTokenEntities()) {
			List<String> concepts = KbUtility.valueAsList(KbManipulation.getValue("refersToConcept", tokenEntity));
			for (String concept : concepts) {
				// only use concepts that have generalizations
				if (KbUtility.valueAsList(KbManipulation.getValue("generalizations", concept)).size() > 0 ) {
					mixture.addPossiblePair(concept, tokenEntity);
				}
			}
		}
		
		return mixture;
	}
	
	/**
	 * Get a set of all NPs in the training data (generalizations and specializations)
	 * @return a set of all NPs in the coref pairs
	 */
	public Set<String> getAllNps() {
		// incrementGenSpecCount indexes every generalization and specialization, so npIndex
		// normally already holds all these keys.
		Set<String> allNps = new HashSet<String>(npIndex.keySet());
		
		allNps.addAll(npSpecializations.keySet());
		
		return allNps;
	}
	
	/**
	 * @return the set of token entities in the coref configuration, for which we should learn
	 * an entity linking model
	 */
	public Set<String> getTokenEntities() {
		// Only NPs on the generalization side are checked here, whereas getTokenEntityPairs checks
		// every NP.
		Set<String> allNps = getNpsWithSpecializations();
	
		Set<String> tokenEntities = new HashSet<String>();
		
		for (String np : allNps) {
			// TODO: make this work for plural nominals
			// if the string is a token entity, include it
			for (Pair<String, String> pair : getTokenEntitiesInNp(np)) {
				tokenEntities.add(pair.getRight());
			}
		}
		
		return tokenEntities;
	}
	
	// TODO: try not making this dependent on a max gen size
	/**
	 * Get the set of concepts in this configuration to which we possibly want to link
	 * @param maxGenSize the max generalization size
	 * @return the set of concepts in this configuration
	 */
	public Set<String> getConcepts(int maxGenSize) {
		Set<String> returnConcepts = new HashSet<String>();
		
		for (TrainingExample e : getTrainingExamples(maxGenSize)) {
			List<String> concepts = KbUtility.valueAsList(KbManipulation.getValue("refersToConcept", e.getTokenEntity()));
			for (String concept : concepts) {
				// only use concepts that have generalizations
				if (KbUtility.valueAsList(KbManipulation.getValue("generalizations", concept)).size() > 0) {
					returnConcepts.add(concept);
				}
			}
		}

		return returnConcepts;
	}
	
	/**
	 * Get a set of token entity/NP pairs implied by names in the configuration
	 * @return a set of token entity/NP pairs housed by names in the configuration
	 */
	public Set<Pair<String, String>> getTokenEntityPairs() {
		Set<String> allNps = getAllNps();
	
		Set<Pair<String, String>> tokenEntities = new HashSet<Pair<String, String>>();
		
		for (String np : allNps) {
			// TODO: make this work for plural nominals
			// if the string is a token entity, include it
			for (Pair<String, String> pair : getTokenEntitiesInNp(np)) {
				tokenEntities.add(pair);
			}
		}
		
		return tokenEntities;
	}
	
	/**
	 * Given an NP in the dataset, find all the entities in the NP
	 * @param np
	 * @return all entities contained in this NP
	 */
	public Set<Pair<String, String>> getTokenEntitiesInNp(String np) {
		Set<Pair<String, String>> tokenEntities = new HashSet<Pair<String, String>>();
		
		// One NP can give up to two pairs, both with the NP on the left: the entity having it as a
		// literal, and the NP itself if it is an entity. The set drops a duplicate when the two
		// are equal.
		RTWValue tokenEntity = KbUtility.getEntityHavingLiteral(np);
		if (tokenEntity != null) {
			tokenEntities.add(new Pair<String, String>(np, tokenEntity.asString()));
		}
		if (KbManipulation.isEntity(np)) {
			tokenEntities.add(new Pair<String, String>(np, np));
		}
		
		return tokenEntities;
	}
	
	/**
	 * Returns the set of specialization NPs in the coref configuration - NPs with at least 1
	 * corresponding entry in the configuration that is more specific to them. Note that this
	 * does not include all the specializations themselves.
	 * @return a set of NPs with more specific NPs linked to them
	 */
	public Set<String> getNpsWithSpecializations() {
		// Returns the map's live key view, so removing from it removes the NP's specialization
		// entries.
		return npSpecializations.keySet();
	}
	
	/**
	 * Returns the set of generalization NPs in the coref configuration - NPs with at least 1
	 * corresponding entry in the configurations that are more general.
	 * @return a set of NPs with more general NPs linked to them
	 */
	public Set<String> getNpsWithGeneralizations() {
		// Returns the map's live key view, so removing from it removes entries from
		// npGeneralizations.
		return npGeneralizations.keySet();
	}
	
	/** 
	 * Get a list of specializations for a noun phrase (multiset). This always contains 1
	 * instance for each NP that is a specialization of this np, though there may be many
	 * training examples for each instance.
	 * @param np
	 * @return the list of specializations for a noun phrase. 
	 */
	public Map<String, Double> getSpecializations(String np) {
		// Throws NullPointerException if np has no specializations. Integer counts are widened to
		// double.
		Map<Integer, Integer> npIdCounts = npSpecializations.get(np);
		Map<String, Double> npCounts = new HashMap<String, Double>();
		
		for (Integer key : npIdCounts.keySet()) {
			npCounts.put(inverseNpIndex.get(key), (double) npIdCounts.get(key));
		}
		
		return npCounts;
	}
	
	public Set<String> getSpecializationTokenEntities(String genNp) {
		Set<String> specializations = new HashSet<String>();
		
		// genNp must be a key of npSpecializations. Specialization NPs are passed through
		// normalizeEntityName before the entity check, and the set keeps each token entity once
		// even when several concepts qualify.
		for (Integer specNpInd : npSpecializations.get(genNp).keySet()) {
			String specNp = inverseNpIndex.get(specNpInd);
			String tokenEntity = KbUtility.normalizeEntityName(specNp);
			
			if (KbManipulation.isEntity(tokenEntity)) {
				List<String> concepts = KbUtility.valueAsList(KbManipulation.getValue("refersToConcept", tokenEntity));
				for (String concept : concepts) {
					// only use concepts that have generalizations
					if (KbUtility.valueAsList(KbManipulation.getValue("generalizations", concept)).size() > 0) {
						specializations.add(tokenEntity);
					}
				}
			}
		}
		
		return specializations;
	}
	
	/** 
	 * Get a list of generalizations for a noun phrase (multiset)
	 * This always contains 1 instance for each NP that is a generalization of this np, though
	 * there may be many training examples for each instance.
	 * @param np
	 * @return the list of generalizations for a noun phrase. 
	 */
	public Map<String, Integer> getGeneralizations(String np) {
		// Throws NullPointerException if np has no generalizations.
		Map<Integer, Integer> npIdCounts = npGeneralizations.get(np);
		Map<String, Integer> npCounts = new HashMap<String, Integer>();
		
		for (Integer key : npIdCounts.keySet()) {
			npCounts.put(inverseNpIndex.get(key), npIdCounts.get(key));
		}

		return npCounts;
	}
	
	/** 
	 * Create coref configuration data from predictions. Specifically, create a map of how often
	 * one NP is a generalization of another, telling us how often X is a type of Y.
	 * A single threshold is used over the generalization and specialization predictions.
	 * TODO: make the generalization and specialization thresholds separate
	 * @param predictions the collected generalization and specialization predictions,
	 * each with its probability
	 * @param threshold the probability we require predictions to pass to be accepted
	 * @param filename the file to write the predictions to after generation; null if nowhere.
	 * @return the coref configuration data
	 */
	public static CorefConfigurationData initializeFromPredictions(
			GeneralizationPredictionCollector predictions, double threshold, String filename) {
		// Both prediction directions feed the same gen -> spec map. A generalization of np adds
		// (gen, np), and a specialization of np adds (np, spec). A pair predicted from both sides
		// therefore gets count 2. Only probabilities strictly above threshold are accepted.
		Map<String, Integer> npIndex = new HashMap<String, Integer>();
		List<String> inverseNpIndex = new ArrayList<String>();
		Map<String, Map<Integer, Integer>> npSpecializations = new HashMap<String, Map<Integer, Integer>>();
		
		int numPairs = 0;
		
		for (String np : predictions.getAccumulatedNps()) {
			String curEntry = normalize(np);
			
			log.debug("generalizations of " + curEntry);
			for (Pair<String, Double> prediction : predictions.getGeneralizations(np)) {
				if (prediction.getRight() > threshold) {
					String curGen = normalize(prediction.getLeft());
					log.debug(prediction.getRight() + " " + curGen + " (+)");
					
					incrementGenSpecCount(curGen, curEntry, 1, npIndex, inverseNpIndex, npSpecializations);
					
					numPairs++;
				}
				else {
					log.debug(prediction.getRight() + " " + prediction.getLeft());
				}
			}

			log.debug("specializations of " + curEntry);
			for (Pair<String, Double> prediction : predictions.getSpecializations(np)) {
				if (prediction.getRight() > threshold) {
					String curSpec = normalize(prediction.getLeft());
					log.debug(prediction.getRight() + " " + curSpec + " (+)");

					incrementGenSpecCount(curEntry, curSpec, 1, npIndex, inverseNpIndex, npSpecializations);
					
					numPairs++;
				}
				else {
					log.debug(prediction.getRight() + " " + prediction.getLeft());
				}
			}
		}
		// numPairs counts accepted predictions, not distinct pairs.
		log.info("Found " + numPairs + " coref pairs");
		
		CorefConfigurationData corefData = new CorefConfigurationData(npIndex, inverseNpIndex, npSpecializations);
		
		// Only the three source structures are written; npGeneralizations is rebuilt by the
		// constructor. The write order must match the read order in loadFromSerializedFile. A
		// write failure only logs a warning, and the data is still returned.
		if (filename != null) {
			try (FileOutputStream fos = new FileOutputStream(filename);
					ObjectOutputStream oos = new ObjectOutputStream(fos)) {
				oos.writeObject(npIndex);
				oos.writeObject(inverseNpIndex);
				oos.writeObject(npSpecializations);
				oos.close();
			}
			catch (IOException e) {
				log.warn("Could not save coref data.");
			}
		}
		
		return corefData;
	}
	
	
	/**
	 * Remove pronouns from config data.
	 * @param pronounFileName
	 * @return new CorefConfigurationData object with the pronouns removed.
	 */
	public CorefConfigurationData deletePronouns(String pronounFileName) {
        // Builds a new object with fresh indices; this object is unchanged.
        BufferedReader inputStream = null;

        // create a set of pronouns to remove
        Set<String> pronouns = new HashSet<String>();
        try {
        	inputStream = new BufferedReader(new FileReader(pronounFileName));
            String line;
            while ((line = inputStream.readLine()) != null) {
            	  // Pronouns are trimmed and lowercased, so they only match NP keys that are
            	  // already lowercase.
            	  pronouns.add(line.trim().toLowerCase());
            }
            
            inputStream.close();
        }
        catch (IOException e){
        	throw new RuntimeException(e);
        }
        finally {
        	if (inputStream != null) {
        		try {
        			inputStream.close();
        		}
        		catch (IOException e) {
        			log.warn("Could not close pronoun file.");
        		}
        	}
        }

        log.info("filtering pronouns...");
		
		Map<String, Integer> newNpIndex = new HashMap<String, Integer>();
		List<String> newInverseNpIndex = new ArrayList<String>();
		Map<String, Map<Integer, Integer>> newNpSpecializations = new HashMap<String, Map<Integer,Integer>>();
		
		for (String s : npSpecializations.keySet()) {
			// Only generalization keys are matched, so a pronoun that appears only as a
			// specialization is kept.
			if (pronouns.contains(s)) {
				continue;
			}
			Map<Integer, Integer> specCounts = npSpecializations.get(s);
			for (int i : specCounts.keySet()) {
				incrementGenSpecCount(s, inverseNpIndex.get(i), specCounts.get(i), 
						newNpIndex, newInverseNpIndex, newNpSpecializations);
			}
		}
		
		return new CorefConfigurationData(newNpIndex, newInverseNpIndex, newNpSpecializations);
	}

	/**
	 * For testing and development, subsample the training data
	 * @param sampleSizePercent the probability of keeping each gen/spec pair
	 * @return a new configuration holding the sampled pairs
	 */
	public CorefConfigurationData subsample(double sampleSizePercent) {
		log.info("subsampling...");
		
		Map<String, Integer> newNpIndex = new HashMap<String, Integer>();
		List<String> newInverseNpIndex = new ArrayList<String>();
		Map<String, Map<Integer, Integer>> newNpSpecializations = new HashMap<String, Map<Integer,Integer>>();
		
		int numPairs = 0;
		for (String s : npSpecializations.keySet()) {
			Map<Integer, Integer> specCounts = npSpecializations.get(s);
			for (int i : specCounts.keySet()) {
				// Each gen/spec pair is kept independently with probability sampleSizePercent,
				// treated as a fraction (0.1 keeps about 10%). Kept pairs keep their full count.
				// Math.random is unseeded, so repeated runs differ.
				if (Math.random() < sampleSizePercent) {
					numPairs++;
					incrementGenSpecCount(s, inverseNpIndex.get(i), specCounts.get(i), 
							newNpIndex, newInverseNpIndex, newNpSpecializations);
				}
			}
		}
		log.info("subsampled " + numPairs + " gen/spec pairs");
		
		return new CorefConfigurationData(newNpIndex, newInverseNpIndex, newNpSpecializations);
	}
		
	/**
	 * Normalize a string to be suitable for generalization/specialization pair handling.
	 * Currently this only converts it to lowercase.
	 * @param np an NP read in from prediction files
	 * @return a normalized version of the string
	 */
	private static String normalize(String np) {
		String retVal = null;
		// Lowercases with the default locale; a null np throws.
		retVal = np.toLowerCase();
		// TODO: remove determiners and similar from beginning of nps
		return retVal;
	}

	
	/**
	 * Read coreference data from a serialized file, which should be generated by
	 * CorefConfigurationData.initializeFromPredictions.
	 * @param filename file path to deserialize from
	 * @return a configuration object with the coreference data in it
	 */
	public static CorefConfigurationData loadFromSerializedFile(String filename) {
		log.info("Loading coref data from: " + filename);
		Map<String, Integer> npIndex = null;
		List<String> inverseNpIndex = null;
		Map<String, Map<Integer, Integer>> npSpecializations = null;
		
		// try loading coref data
		try {
			FileInputStream fis = new FileInputStream(filename);
			@SuppressWarnings("resource")
			ObjectInputStream ois = new ObjectInputStream(fis);
			// Objects are read in the order initializeFromPredictions writes them, with unchecked
			// casts.
			npIndex = (Map<String, Integer>)ois.readObject();
			inverseNpIndex = (List<String>)ois.readObject();
			npSpecializations = (Map<String, Map<Integer, Integer>>)ois.readObject();
			ois.close();
		}
		catch (Exception e) {
			throw new RuntimeException("could not load coref data from " + filename, e);
		}
		
		log.info("loaded " + npIndex.size() + " NPs");
		int totalDataSize = 0;
		// Sums distinct specializations per generalization, not their counts.
		for (String s : npSpecializations.keySet()) {
			totalDataSize += npSpecializations.get(s).size();
		}
		log.info(totalDataSize + " gen/spec pairs");
		log.info("done");
		
		
		return new CorefConfigurationData(npIndex, inverseNpIndex, npSpecializations);
	}
	
	/**
	 * Helper function to increment coref data structures
	 * @param gen first level key
	 * @param spec second level key within inner map
	 * @param count
	 */
	private static void incrementGenSpecCount(String gen, String spec, int count,
			Map<String, Integer> npIndex, List<String> inverseNpIndex, 
			Map<String, Map<Integer,Integer>> npSpecializations) {
		// Both strings are indexed first, so npIndex.get(spec) below is never null.
		addStringToIndex(gen, npIndex, inverseNpIndex);
		addStringToIndex(spec, npIndex, inverseNpIndex);
		
		if (! npSpecializations.containsKey(gen)) {
			npSpecializations.put(gen, new HashMap<Integer, Integer>());
		}
		
		// Starts a missing pair at 0 so the add below also covers new pairs. For example, an
		// existing count of 2 plus count 3 gives 5.
		if (! npSpecializations.get(gen).containsKey(npIndex.get(spec))) {
			npSpecializations.get(gen).put(npIndex.get(spec), 0);
		}

		int curCount = npSpecializations.get(gen).get(npIndex.get(spec));
		npSpecializations.get(gen).put(npIndex.get(spec), curCount + count);
	}
	
	
	/**
	 * Add a string to a class coref index, if it doesn't already exist.
	 * @param toAdd
	 * @param npIndex
	 * @param inverseNpIndex
	 */
	private static void addStringToIndex(String toAdd,
			Map<String, Integer> npIndex, List<String> inverseNpIndex) {
		// Indices are dense and assigned in insertion order (first string 0, next 1), so
		// inverseNpIndex.get(npIndex.get(s)) equals s. Adding an existing string changes nothing.
		if (! npIndex.containsKey(toAdd)) {
			npIndex.put(toAdd, inverseNpIndex.size());
			inverseNpIndex.add(toAdd);
		}
		
	}

	/** 
	 * Create coref configuration data from the known pairs.
	 * @param pathToAllPairs
	 * @return the coref configuration data
	 */
	public static CorefConfigurationData initializeFromAllPairs(String pathToAllPairs) {
		AllPairsVectorStore vectors = 
				KeyValueAllPairsAccumulator.getVectors(null, pathToAllPairs, true, 1);
		
		int numPairs = 0;
		
		Map<String, Integer> npIndex = new HashMap<String, Integer>();
		List<String> inverseNpIndex = new ArrayList<String>();
		Map<String, Map<Integer, Integer>> npSpecializations = new HashMap<String, Map<Integer, Integer>>();

		
		// first, get all usable nominals in the data
		Set<String> usableNominals = new HashSet<String>();
		for (String context : vectors.getRowKeys()) {
			// each context is of the form: NP_ is an NP_TO_GENERALIZE
			String nominal = context.replaceFirst("_ is an? ", "");
			usableNominals.add(nominal);
		}
		
		for (String context : vectors.getRowKeys()) {
			// each context is of the form: NP_ is an NP_TO_GENERALIZE
			String nominal = context.replaceFirst("_ is an? ", "");
			
			Map<String, Integer> nominalCounts = null;
			try {
				nominalCounts = vectors.getRow(context);
			}
			catch (IOException e) {
				throw new RuntimeException("IO error loading vectors");
			}
			
			for (String specializationString : nominalCounts.keySet()) {
				// A specialization string is kept only if some KB entity has it as a literal and
				// one of that entity's concepts has generalizations.
				RTWValue tokenEntity = KbUtility.getEntityHavingLiteral(specializationString);
				
				if (tokenEntity == null) {
					continue;
				}
				else if (tokenEntity != null) {
					List<String> concepts = KbUtility.valueAsList(KbManipulation.getValue("refersToConcept", tokenEntity));
					boolean useConcept = false;
					for (String concept : concepts) {
						// only use concepts that have generalizations
						if (KbUtility.valueAsList(KbManipulation.getValue("generalizations", concept)).size() > 0) {
							useConcept = true;
							break;
						}
					}
					if (! useConcept) {
						continue;
					}
				}
					log.info("adding " + tokenEntity + ": " + 
							KbUtility.valueAsList(KbManipulation.getValue("refersToConcept", tokenEntity)));
				
				
				// Only the specialization side is lowercased; the nominal is used as the
				// generalization key unchanged.
				String normalized = normalize(specializationString);
				
				// The vector count becomes the pair's count, so repeated contexts add up.
				int count = nominalCounts.get(specializationString);
				
				incrementGenSpecCount(nominal, normalized, count, npIndex, inverseNpIndex, npSpecializations);
				
				numPairs++;
			}
		}
		log.info("Found " + numPairs + " coref pairs");
		
		return new CorefConfigurationData(npIndex, inverseNpIndex, npSpecializations);
	}
	
}
