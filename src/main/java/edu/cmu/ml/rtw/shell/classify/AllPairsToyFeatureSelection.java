/*
 * Selects, for each category, the features whose counts best track the category labels of noun
 * phrases, then rewrites the noun-phrase cabinet so it keeps only the selected features. main runs
 * the steps in a required order: readProperties fills the paths and settings, invertCabinet builds
 * the cabinet that selectTopFeatures reads as keyed by feature over an alphabet of noun phrases,
 * readKb loads the labels and may fill setOfCategories, selectTopFeatures scores every feature
 * against every category on a thread pool, and generateNewCabinet writes the pruned cabinet from
 * the union of kept features. Paths, setOfCategories and kbMaps are the state shared between these
 * steps.
 */
package edu.cmu.ml.rtw.shell.classify;

import edu.cmu.ml.rtw.kb.RTWArrayListValue;
import edu.cmu.ml.rtw.kb.RTWDoubleValue;
import edu.cmu.ml.rtw.kb.RTWIntegerValue;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.StoreMap;
import edu.cmu.ml.rtw.kb.TCHStoreMap;
import edu.cmu.ml.rtw.tools.CabinetInverter;
import edu.cmu.ml.rtw.tools.KbMaps;
import edu.cmu.ml.rtw.util.Properties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class AllPairsToyFeatureSelection {
	private int numThreads;
	protected Properties properties;

	private static final String ALPHABET_KEY = "##ALPHABET##";
	private static Logger logger = Logger.getLogger(AllPairsToyFeatureSelection.class);

	private int K;  // # features to be selected for each category;

	/**
	 * Read as a percentage of the new alphabet size: with 1.0 and 20000 selected features, vectors
	 * with at most 200 entries are listed as sparse.
	 */
	private double pruningPercentage; // used to prune the data;

	private KbMaps kbMaps = new KbMaps();

	private String kbPath;

	private String cabinetPath;
	private String ncabinetPath;

	private String sparseNounPhrasesFile;
	private String icabinetPath;

	private String topFeaturesPath;

	private TCHStoreMap cabinet = new TCHStoreMap();
	private TCHStoreMap icabinet = new TCHStoreMap();
	/**
	 * Holds the configured categories, or null when the property is the word null, until readKb
	 * fills it from the KB positives.
	 */
	private Set<RTWValue> setOfCategories;


// computes, in a worker thread, the correlation coefficient between one feature and the labels of one category;
	class SelectCallable implements Callable<RT> {
		private RTWValue category;
		private Set<String> posEx;
		private Set<String> negEx;
		private Set<String> gposEx;
		private Set<String> gnegEx;
		/**
		 * Maps a noun-phrase index in the inverted cabinet's alphabet to this feature's count for
		 * it; one map is shared read-only by every task for the same feature.
		 */
		Map<Integer,Double> fvMap;
		List<String> unps;
		
		public SelectCallable(RTWValue category, Set<String> pe, Set<String> ne, Set<String> gpe, 
		                      Set<String> gne, Map<Integer,Double> fvMap, List<String> uniqueNps ) {
			this.category = category;
			this.posEx = pe;
			this.negEx = ne;
			this.gposEx = gpe;
			this.gnegEx = gne;
			this.fvMap = fvMap;
			this.unps = uniqueNps;
		}
		
		public RT call() throws Exception {
			double corrc = computeCorrelationCoefficient2();
			return (new RT(category, corrc));
		}

		public double computeCorrelationCoefficient2() {
			double cc = 0.0;
			double csum = 0.0;
			double lsum = 0.0;
			double csqsum = 0.0;
			double lsqsum = 0.0;
			double clsum = 0.0;
			int n = 0;
			
			// Later checks override earlier ones, so a phrase in both posEx and negEx gets -1 and
			// a gold negative beats every other label; gold labels weigh twice as much as plain
			// ones.
			for(int k=0;k<unps.size();k++) {
				String np = unps.get(k);
				int l = 0;
				if(posEx.contains(np)) {
					l = 1;
				}
				if(gposEx.contains(np)) {
					l = 2;
				}
				if(negEx.contains(np)) {
					l = -1;
				}
				if(gnegEx.contains(np)) {
					l = -2;
				}
				// Unlabelled phrases (l == 0) are left out of every sum, so n counts only labelled
				// phrases.
				if(l!=0) {
					double count;
					// An index absent from the sparse map means the feature never occurs with that
					// phrase, so its count is 0.
					if(fvMap.containsKey(k)) {
						count = fvMap.get(k);
					} else {
						count = 0;
					}
					csum += count;
					lsum += l;
					csqsum += Math.pow(count,2);
					lsqsum += (l*l);
					clsum += (count * l);
					n++;
				}
			}
			// Pearson correlation from running sums: for counts 1 and 0 with labels 1 and -1,
			// clsum=1, csum=1, lsum=0, csqsum=1, lsqsum=2, n=2, giving 1/sqrt(0.5*2)=1. With n=0,
			// or all counts equal, both parts are 0 and the result is NaN, which the caller skips.
			cc = (clsum - (csum * lsum / n)) / Math.sqrt((csqsum- (Math.pow(csum, 2)/n))*(lsqsum- (Math.pow(lsum,2)/n)));
			return cc;
		}
	
	}
	
	
	
	
	public void readKb() {
		kbMaps.readKnowledgeBase(kbPath, cabinetPath, setOfCategories);
		// With no categories given, they are all those KbMaps read from the KB.
		if(setOfCategories == null) setOfCategories = kbMaps.getPositives().keySet();
	}

// generate a new cabinet by pruning out some of the features in the old cabinet
	public void generateNewCabinet(Set<String> selectedFeatures) {

		// The old output file is removed so that the new cabinet starts empty.
		File fileTemp = new File(ncabinetPath);
		if (fileTemp.exists()) {
			logger.info(ncabinetPath + " already exists. Deleting it first");
			fileTemp.delete();
		}

		StoreMap<String, RTWListValue> Cabinet = new TCHStoreMap();
		Cabinet.open(cabinetPath, true);
		StoreMap<String, RTWListValue> nCabinet = new TCHStoreMap();
		nCabinet.open(ncabinetPath, false);

		RTWListValue rtwDict = Cabinet.get(ALPHABET_KEY);
		
		// first create an oldIndex to newIndex mapping
		// and create the new alphabet
		Map<Integer, Integer> oldToNewIndex = new HashMap<Integer, Integer>();
		RTWListValue newAlphabet = new RTWArrayListValue();
		int newIndex = 0;
		// New indices are dense and follow alphabet order: for an old alphabet [a,b,c] with {a,c}
		// selected, 0 maps to 0 and 2 maps to 1.
		for (int i = 0; i < rtwDict.size(); i++) {
			String feature = rtwDict.get(i).asString();
			if (selectedFeatures.contains(feature)) {
				oldToNewIndex.put(i, newIndex);
				newIndex++;
				newAlphabet.add(new RTWStringValue(feature));
			}
		}
		logger.info("new Alphabet size: " + newAlphabet.size());
		// do not forget to put the new alphabet inside nCabinet
		nCabinet.put(ALPHABET_KEY, newAlphabet);

		// The keys are copied into a list so the alphabet key can be removed and the vectors can
		// be visited by position.
		List<String> oldKeys = new ArrayList<String>(Cabinet.keySet());
		// remove the ALPHABET_KEY from the keys list
		if (!oldKeys.remove(ALPHABET_KEY)) {
			throw new RuntimeException("ALPHABET_KEY not found in cabinet: "	+ cabinetPath);
		}

		int pruneSize = (int) ((pruningPercentage * newAlphabet.size()) / 100.0);
		logger.info ("pruneSize: " + pruneSize);
		
		int npCount = 0;
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(sparseNounPhrasesFile));
			for (int j = 0; j < oldKeys.size(); j++) {
					double sum = 0.0;
			RTWListValue oldfv = Cabinet.get(oldKeys.get(j));
			
			List<IndexCountPair> tempfv = new ArrayList<IndexCountPair>();
			
			// Old vectors are flat index,count pairs, hence the step of 2; sum totals only the
			// counts of kept features.
			for (int i = 0; i < oldfv.size(); i = i + 2) {
				// We assume that there are not duplicated indexes in the old feature vector that must be aggregated
				if (oldToNewIndex.containsKey(oldfv.get(i).asInteger())) {
					tempfv.add(new IndexCountPair(oldToNewIndex.get(oldfv.get(i).asInteger()), oldfv.get(i + 1).asDouble()));
					sum += oldfv.get(i + 1).asDouble();
				}
			}
			
			// if the new (pruned) feature vector is empty, no need to store it into the new cabinet or to add it to the list of unused features
			if (tempfv.size() > 0) {
				// do not write feature vectors which have less than pruneSize number of elements, into the file named "sparseNounPhrasesFile"; 
				// later on, we may predict classes for these noun phrases and add them to the test set;
				if(tempfv.size()<=pruneSize) {
					bw.write(oldKeys.get(j) + "\t" + tempfv.size());
					bw.write("\n");
				}
								
				// Sorting by new index puts equal indices next to each other, so the loop below
				// can merge them: pairs (3,1.0),(3,2.0),(5,1.0) become 3,3.0,5,1.0.
				Collections.sort(tempfv);
				RTWListValue newfv = new RTWArrayListValue();
				int previousIndex = tempfv.get(0).index;
				double count = tempfv.get(0).count;
				
				// aggregate duplicate indexes that might have been generated by the mapping to the new indexes
				for (int i = 1; i < tempfv.size(); i++) {
					if (previousIndex == tempfv.get(i).index) {
						count += tempfv.get(i).count;
					} else {
						newfv.add(new RTWIntegerValue(previousIndex));
						newfv.add(new RTWDoubleValue(count));
						previousIndex = tempfv.get(i).index;
						count = tempfv.get(i).count;
					}
				}
				newfv.add(new RTWIntegerValue(previousIndex));
				newfv.add(new RTWDoubleValue(count));
				
				// The kept-count total follows the pairs, so every new vector has odd length:
				// index,count pairs and then the sum.
				newfv.add(new RTWDoubleValue(sum));
				
				nCabinet.put(oldKeys.get(j), newfv);
				npCount++;
				
			} else {
				// Phrases left with no features are written with size 0 and are not stored in the
				// new cabinet.
				bw.write(oldKeys.get(j) + "\t" + tempfv.size());
				bw.write("\n");
			}
		
			// The j == 0 case also passes this test, so the first phrase is logged too.
			if(j%100000==0) {
				logger.info(npCount + " noun phrases written to new cabinet so far . . .");
				bw.flush();
			}
		}
		bw.flush();
		bw.close();
	} catch (IOException ioe) {
		System.out.println(ioe.getMessage());
	}
	logger.info(npCount + " noun phrases written to new cabinet in total");
	Cabinet.close();
	nCabinet.close();

	logger.info("Generated new cabinet using old cabinet. . .");
	}

	public void invertCabinet() {
		CabinetInverter.invertCabinet(cabinetPath, icabinetPath, 1000000);
	}

	/**
	 * Each feature's tasks, one per category, are all taken before the next feature is read, so
	 * every result taken belongs to the current feature, and at most one feature's tasks are
	 * pending at a time.
	 */
	public Map<RTWValue, TFeatures> selectTopFeatures() {
		cabinet.open(cabinetPath,true);
		icabinet.open(icabinetPath,true);
		Map<RTWValue,TFeatures> topFeatures = new HashMap<RTWValue,TFeatures>();
		for(RTWValue category : setOfCategories) {
			topFeatures.put(category,new TFeatures());
		}
		
		List<String> uniqueNps = new ArrayList<String>();
		RTWListValue rtwDict = icabinet.get(ALPHABET_KEY);
		for(RTWValue str : rtwDict) {
			uniqueNps.add(str.asString());			
		}
		// Threads run only the correlation tasks; the merge into topFeatures stays on this thread,
		// so no TFeatures is touched by two threads at once.
		ExecutorService taskExecutor = Executors.newFixedThreadPool(numThreads);
		CompletionService<RT> taskCompletionService = new ExecutorCompletionService<RT>(taskExecutor);

		Set<String> featureList = icabinet.keySet();
		long featuresProcessed = 0;
		for(String feature : featureList) {
			if(feature.equals(ALPHABET_KEY)) {
				continue;
			}
			RTWListValue fv = icabinet.get(feature);
			Map<Integer,Double> fvMap = new HashMap<Integer,Double>();	
			for(int i=0;i<fv.size();i=i+2) {
				fvMap.put(fv.get(i).asInteger(), fv.get(i+1).asDouble());
			}
			for(RTWValue category : setOfCategories) {
				taskCompletionService.submit(new SelectCallable(category, kbMaps.getPositives().get(category), kbMaps.getNegatives().get(category),
						kbMaps.getGoldPositives().get(category), kbMaps.getGoldNegatives().get(category), fvMap, uniqueNps));
			}
			int submittedTasks = setOfCategories.size();
			for(int tasksHandled = 0 ; tasksHandled < submittedTasks; tasksHandled++) {
				try{
				Future<RT> result = taskCompletionService.take();
				RT rt = result.get();
				// NaN scores come from zero variance and are dropped instead of ranked.
				if(!Double.isNaN(rt.ccorrv)) {
					topFeatures.get(rt.category).add(new Feature(feature,rt.ccorrv), K);
				}
				}
				catch(InterruptedException e) {
					System.out.println(e.getMessage());
				}
				catch(ExecutionException e) {
					System.out.println(e.getMessage());
				}
			}
			featuresProcessed++;
			if(featuresProcessed%5000==0) {
				logger.info(featuresProcessed + " features processed for all categories . . .");
			}
		}
		logger.info(featuresProcessed + " features processed in total for all categories . . .");
		taskExecutor.shutdown();
		cabinet.close();
		icabinet.close();
		
	try{
		for(RTWValue category : setOfCategories) {
			// The prefix is joined directly to the category name, so a prefix of out/ and category
			// city gives out/city_top_features.txt; the prefix needs its own trailing separator.
			BufferedWriter bw = new BufferedWriter(new FileWriter(topFeaturesPath + category.asString() + "_top_features.txt"));
			PriorityQueue<Feature> pq = topFeatures.get(category).getPq();
			// Lines come in the queue's iteration order, which PriorityQueue does not sort.
			for(Feature f : pq) {
				bw.write(f.getStr() + " " + f.getCc());
				bw.write("\n");
			}
			bw.close();
		}
		}
		catch(IOException ioe) {
			System.out.println(ioe.getMessage());
		}
		
		return topFeatures;
	}

	public void readProperties() {
		properties = Properties.loadFromClassName(AllPairsToyFeatureSelection.class.getName());
		// Defaults: one thread, K of 10000, pruning of 1.0 percent; the path properties have no
		// default.
		numThreads = properties.getPropertyIntegerValue("numThreads", 1);
		K = properties.getPropertyIntegerValue("K", 10000);
		pruningPercentage = properties.getPropertyDoubleValue("pruningPercentage",1.0);
		cabinetPath = properties.getProperty("cabinetPath");
		icabinetPath = properties.getProperty("icabinetPath");
		ncabinetPath = properties.getProperty("ncabinetPath");
		kbPath = properties.getProperty("kbPath");
		topFeaturesPath = properties.getProperty("topFeaturesPath");
		sparseNounPhrasesFile = properties.getProperty("sparseNounPhrasesFile");
		
		// specifies a list of categories to be included in the model. Put a comma separated list with no spaces; or null (i.e. the word null) to consider all categories to be included (default)
		String temp = properties.getProperty("categories");
		// The literal word null selects all categories by leaving the set null until readKb.
		if(temp.equals("null")) {
			setOfCategories=null;
		} else {
			// Names are split on commas and not trimmed, so a space becomes part of a category
			// name.
			String[] tempArr = temp.split(",");
			setOfCategories = new HashSet<RTWValue>();
			for(String cat: tempArr) {
				setOfCategories.add(new RTWStringValue(cat));				
			}
		}		
	}
	/**
	 * readKb must run before selectTopFeatures, because a null category set is only filled there.
	 */
	public static void main(String[] args) {
		AllPairsToyFeatureSelection fs = new AllPairsToyFeatureSelection();
		fs.readProperties();
		logger.info("Number of features to be selected per category: " + fs.getK());
		logger.info("pruning percentage: " + fs.getPruningPercentage());
		logger.info("Number of threads:" + fs.getNumThreads());
		fs.invertCabinet();
		fs.readKb();
		Map<RTWValue,TFeatures> topFeatures = fs.selectTopFeatures();
		// The union over all categories is kept, so a feature chosen for any one category survives
		// in the new cabinet.
		Set<String> selectedFeatures = new HashSet<String>();
		for(RTWValue cat : topFeatures.keySet()) {
			PriorityQueue<Feature> pq = topFeatures.get(cat).getPq();
			for(Feature feature : pq) {
				if(!selectedFeatures.contains(feature.getStr())) {
				selectedFeatures.add(feature.getStr());
				}
			}
		}
		fs.generateNewCabinet(selectedFeatures);
	}

	public int getK() {
		return K;
	}

	public void setK(int k) {
		K = k;
	}

	public double getPruningPercentage() {
		return pruningPercentage;
	}

	public void setPruningPercentage(float pruningPercentage) {
		this.pruningPercentage = pruningPercentage;
	}

	public int getNumThreads() {
		return numThreads;
	}

	public void setNumThreads(int numThreads) {
		this.numThreads = numThreads;
	}
}
