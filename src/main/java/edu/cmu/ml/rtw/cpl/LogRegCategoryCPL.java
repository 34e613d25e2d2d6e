package edu.cmu.ml.rtw.cpl;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.online.LogisticRegressionOMT;
import edu.cmu.ml.rtw.proto.AllPairsPB;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.AsyncInputStream;
import edu.cmu.ml.rtw.util.KeyValueRanking;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.Timer;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

/**
 * LogRegCategoryCPL
 * class that performs category CPL,
 * employing LogisticRegressionOMT for the learner
 */
public class LogRegCategoryCPL implements TinkerToy 
{	
	// what data structure to store pending candidates for promotion pass?
	protected static class Candidate 
	{
		public String entity; // noun phrase
		public String comment; // annotation about pattern provenance
		
		public Candidate(String e, String c) 
		{ entity = e; comment = c; }
	}
	
	static Logger log = Logger.getLogger(LogRegCategoryCPL.class);
	
	// decimal formatting for reals
	DecimalFormat 
		df = new DecimalFormat("0.0000");
		
	final static String workingDir = "cplWorkingDir";
	
	// running variables - iteration, datestring	
	int iteration;
	String dateString;
	
	TheoKB theoKB = new TheoKB();
	Properties properties;
	
	// from properties
	double 
		minPosterior = 0.5,
		frequencyCutoff = 1000,
		uniquenessCutoff = 50;
	int numPatternsAsProvenance = 5;
	String pathToAllPairsData = null;
	boolean filterDerogatoryScores;
	int candidateLimit, supervisedPasses = 5;
	
	// category labels and context pattern features
	Alphabet
		labelAlphabet = null,
		contextAlphabet = null;
	Map<String,Double> contextIDFs = Maps.newHashMap();
	// constraints
	HashMultimap<Integer, Integer>
		parentConstraints = HashMultimap.create(),
		childConstraints,
		mutexConstraints,
		featureLabelConstraints;
	// positive and negative category instances
	HashMultimap<String, RTWValue>
		posInstances = HashMultimap.create(),
		negInstances = HashMultimap.create();

	/** 
	 * tinkerToyRun
	 */
	@Override
	public void tinkerToyRun(TinkerToyServices tts) throws Exception 
	{
		// get required values from TinkerToyServices instance tts
		iteration = tts.getIteration();
		dateString = tts.getDateString();
		
		// start a timer
		Timer t = new Timer(); t.start();
		log.info(""); log.info("---------------- ITERATION # "+iteration+" ----------------"); log.info("");
		
		// use the same program arguments as are passed to the tinkertoy program
		properties = tts.getProperties();
		
		// required arguments
		pathToAllPairsData = properties.getProperty("pathToAllPairsData")+"/";
		
		// get a few runtime numbers cached 
		minPosterior = properties.getPropertyDoubleValue("minPosterior");
		frequencyCutoff = properties.getPropertyDoubleValue("frequencyCutoff");
		uniquenessCutoff = properties.getPropertyDoubleValue("uniquenessCutoff");
		supervisedPasses = properties.getPropertyIntegerValue("supervisedPasses");
		
		// whether to filter out derogatory scores
		// default is false
		filterDerogatoryScores = properties.getPropertyBooleanValue("filterDerogatoryScores",false);
		
		// how many candidates should be considered in promotion pass?
		// default is 500
		candidateLimit = properties.getPropertyIntegerValue("candidateLimit",500);
		
		// make sure the 'all pairs' data directory exists
		File f = new File(pathToAllPairsData);
		// Runs before the working directory is wiped and before Theo is opened, so a bad path
		// changes nothing on disk.
		if (!f.exists() || !f.isDirectory()) throw new RuntimeException("Directory for 'all pairs' data does not exist: " + pathToAllPairsData);
		
		// initialize working directory to store data structures and outputs
		initializeWorkingDir();
		
		// initialize theo KB connection
		theoKB.initializeTheo();
		try
		{
		theoKB.useTinkerToyServices(tts);
		
		// do the actual work: load the classifier, extract positive and 
		// negative instances, train the classifier, populate the KB
		learnAndExtractInstances();

		// some useful information about space and time
		long totalMemory = Runtime.getRuntime().totalMemory()/1048576;
		long usedMemory  = totalMemory - (Runtime.getRuntime().freeMemory()/1048576);
		
		log.info("Run '" + tts.getRunID() + "' iteration " + iteration + " complete.");
		log.info("(JVM Total:"+ totalMemory + "MB, Used:" + usedMemory + "MB)");
		log.info("Iteration "+iteration+" took: "+t.getElapsedTimeFracHr());
		
		}
		finally
		{
			// dispose of the KB connection
			theoKB.deinitializeTheo();
		}
	}


	/** 
	 * initializeWorkingDir
	 */	
	private void initializeWorkingDir() 
	{
		File f = new File(workingDir);
		// The directory is deleted and recreated on every run, so parameter dumps from earlier
		// runs do not survive.
		if (!f.exists()) f.mkdirs();
		else 
		{
			FileUtility.deleteDirectory(f);
			f.mkdirs();	
		}		
	}

	
	/** 
	 * learnAndExtractInstances
	 * @throws Exception 
	 */	
	private void learnAndExtractInstances() throws Exception 
	{	
		log.info("loading vocabulary of filtered context patterns");
		// Order matters: the context alphabet must exist before loadExtractionPatterns looks
		// patterns up in it. The label alphabet built by loadOntology sizes the counters in
		// loadLabeledInstances.
		loadContextFeatures(); // load context features
		log.info("feature set size: "+contextAlphabet.size()+ " (frequency = "+frequencyCutoff+", uniqueness = "+uniquenessCutoff+")");
		
		log.info("loading the ontology of populatable categories");
		loadOntology(); // load ontology
		log.info("number of categories: "+labelAlphabet.size());
		
		log.info("loading labeled instances from the KB"); 
		loadLabeledInstances(); // load labeled instances
		
		log.info("looking in the extraction patterns slot"); 
		loadExtractionPatterns(); // load paterns and constraints

		// set up key value ranking hash map
		HashMap<String, KeyValueRanking<Double,Candidate>> kvrMap = new HashMap<String, KeyValueRanking<Double,Candidate>>();
		// insert empty dictionaries for each category
		for (int li=0;li<labelAlphabet.size();li++)
		{
			String cat = (String) labelAlphabet.lookupObject(li);
			// One ranking per category, created with capacity candidateLimit and descending score
			// order; it holds the candidates written to the KB later.
			kvrMap.put(cat,new KeyValueRanking<Double, Candidate>(	candidateLimit, KeyValueRanking.Ordering.DESCENDING));
		}
				
		String allPairsFile = pathToAllPairsData + "cat_pairs.pb.gz";
		//////////////////////////////////////////////////
		// STEP I. TRAIN based on labeled entities
		//////////////////////////////////////////////////
		log.info("training classifier from all-pairs data "+allPairsFile);
		
		// initialize logistic regression model
		LogisticRegressionOMT model = new LogisticRegressionOMT(labelAlphabet, contextAlphabet);
		// The constraint maps are filled by loadOntology and loadExtractionPatterns, which must
		// run before this point.
		model.setParentConstraints(parentConstraints);
		model.setChildConstraints(childConstraints);
		model.setMutexConstraints(mutexConstraints);
		model.setFeatureLabelConstraints(featureLabelConstraints);
		model.setName("contexts");
		
		// learning parameters
		model.setLearningRate(0.35);
		model.setL2Gravity(0.005);
		
		Timer t = new Timer(); t.start();
		log.info("training context models...");
		//
		// train several passes over the data
		//
		for (int pass=0;pass<supervisedPasses;pass++)
		{
			Timer t2 = new Timer(); t2.start();
			log.info("training pass # "+pass+"...");
			int instanceCount = 0; // entity/category pair count
			InputStream bis = null;
			
			try 
			{
				bis = new GZIPInputStream(new FileInputStream(allPairsFile));
				
				AllPairsPB.NPInstance instance = null;
				// parseDelimitedFrom returns null at a clean end of stream, which ends the loop.
				// The file is reopened for every pass because each pass consumes the stream.
				while ((instance = AllPairsPB.NPInstance.parseDelimitedFrom(bis)) !=null )
				{	
					// report some runtime memory statistics to the logger
					if (instanceCount % 1000000 == 0)
					{
						// Collecting first makes the reported used memory closer to live data.
						System.gc();
						long totalMemory = Runtime.getRuntime().totalMemory()/1048576;
						long usedMemory  = totalMemory - (Runtime.getRuntime().freeMemory()/1048576);
						log.info("Processed "+instanceCount/1000000+"M instances... \t(JVM Total:"+totalMemory+"MB, Used:"+usedMemory+"MB)");
					}						
					instanceCount++;
					
					String entity = instance.getNp();	
					
					// if neither posNeg, skip
					if (!posInstances.containsKey(entity) && !negInstances.containsKey(entity)) continue;
					FeatureVector fv = contextFeatures(instance);
					// Guava multimap get returns an empty set for a missing key, so an entity with
					// only negative labels gets an empty positive set.
					model.labeledUpdate(fv, posInstances.get(entity),negInstances.get(entity));
				}
				System.gc();
				long totalMemory = Runtime.getRuntime().totalMemory()/1048576;
				long usedMemory  = totalMemory - (Runtime.getRuntime().freeMemory()/1048576);
				log.info("Processed "+instanceCount+" instances in total \t(JVM Total:"+totalMemory+"MB, Used:"+usedMemory+"MB)");
				
			} catch (Exception e) 
			{
				// instanceCount is the number of records read so far, which locates the failure in
				// the file.
				throw new RuntimeException("Caught exception at instance "+instanceCount,e);
			}
			finally
			{
				if (bis != null) bis.close();
			}
			
			log.info("Training pass "+pass+" took "+t2.getElapsedTimeFracHr());
			// One dump per pass, numbered by pass, into the freshly wiped working directory.
			model.parameterDump(workingDir, pass);
		}
		log.info("Completed training took "+t.getElapsedTimeFracHr());
		// Restarted so the prediction timing excludes training.
		t.start();
		
		//////////////////////////////////////////////////
		// STEP II. MAKE PREDICTIONS for all instances
		//////////////////////////////////////////////////		
		allPairsFile = pathToAllPairsData + "cat_pairs.pb.gz";
		
		log.info("now making predictions on all-pairs data "+allPairsFile);
		InputStream bis = null;
		
		int instanceCount = 0; // entity/category pair count
		
		try 
		{
			bis = new GZIPInputStream(new FileInputStream(allPairsFile));
			
			AllPairsPB.NPInstance instance = null;
			while ((instance = AllPairsPB.NPInstance.parseDelimitedFrom(bis)) !=null )
			{	
				// report some runtime memory statistics to the logger
				if (instanceCount % 1000000 == 0)
				{
					System.gc();
					long totalMemory = Runtime.getRuntime().totalMemory()/1048576;
					long usedMemory  = totalMemory - (Runtime.getRuntime().freeMemory()/1048576);
					log.info("Processed "+instanceCount/1000000+"M instances... \t(JVM Total:"+totalMemory+"MB, Used:"+usedMemory+"MB)");
				}						
				instanceCount++;
				
				String entity = instance.getNp();	
				FeatureVector fv = contextFeatures(instance);
				
				// Entities with fewer than two known patterns, or with no word character at all,
				// are never classified.
				if (fv.numLocations()>1 && entity.matches(".*\\w.*"))
				{
					
					// classify it!
					double[] scores = model.classify(fv);
					
					for (int li=0;li<labelAlphabet.size();li++)
					{
						// With filtering on, scores at or below 0.5 are dropped before any KB
						// lookup.
						if (scores[li]<=0.5 && filterDerogatoryScores) continue;
						String cat = (String) labelAlphabet.lookupObject(li);
						// low-scoring candidates are kept only if the entity already has this category as a candidate
						if (scores[li]<=minPosterior) {
							RTWValue ent1 = KbUtility.getEntityHavingLiteral(entity);
							if (ent1==null || !KbManipulation.getCandidateValues(ent1, "generalizations").contains(KbManipulation.gpe(cat))) continue;
						}
						// The comment reads CatCPL:category[...], with the bracket holding the
						// model's provenance for this label, limited to numPatternsAsProvenance
						// patterns.
						kvrMap.get(cat).insertItem(
								scores[li],
								new Candidate(
										entity, getName()+":"+cat+"["+model.provenance(fv,li,numPatternsAsProvenance)+"]"
								)
						);
					}
				}
			}
			
		} catch (Exception e) 
		{
			throw new RuntimeException("Caught exception at instance "+instanceCount,e);
		}
		finally
		{
			if (bis != null) bis.close();
		}
		
		System.gc();
		long totalMemory = Runtime.getRuntime().totalMemory()/1048576;
		long usedMemory  = totalMemory - (Runtime.getRuntime().freeMemory()/1048576);
		log.info("Processed "+instanceCount+" instances in total \t(JVM Total:"+totalMemory+"MB, Used:"+usedMemory+"MB)");
		
		log.info("Writing Theo commands...");
		
		// now add all category candidates in the buffer
		for (int li=0;li<labelAlphabet.size();li++)
		{
			String cat = (String) labelAlphabet.lookupObject(li);
			KeyValueRanking<Double, Candidate> kvr = kvrMap.get(cat);
			for (int i=0;i<kvr.size(); i++)
			{
				double score = kvr.getKey(i);
				Candidate candidate = kvr.getValue(i);
				theoKB.addCategoryCandidate(candidate.entity, cat, score, candidate.comment);				
			}
			
			// release the buffer for garbage collection
			kvrMap.remove(cat);
		}
		
		System.gc();
		totalMemory = Runtime.getRuntime().totalMemory()/1048576;
		usedMemory  = totalMemory - (Runtime.getRuntime().freeMemory()/1048576);
		log.info("Done\t(JVM Total:"+totalMemory+"MB, Used:"+usedMemory+"MB)");		
	
		log.info("Completed predicting took "+t.getElapsedTimeFracHr());
		
	}
	
	/** 
	 * loadExtractionPatterns
	 */	
	private void loadExtractionPatterns() 
	{
		featureLabelConstraints = HashMultimap.create();
		
		int
			li, // label index
			fi; // feature index
		
		// for every category of which we have a representative in the cpl model
		for (li=0;li<labelAlphabet.size();li++)
		{
			String cat = (String) labelAlphabet.lookupObject(li);
			
			// get the learned patterns
			for (RTWStringValue context : KbManipulation.getValue("allLearnedPatterns", cat).stringIter()) 
			{
				// With growth stopped, lookupIndex returns -1 for a pattern outside the filtered
				// vocabulary.
				fi = contextAlphabet.lookupIndex(context.asString());
				if (fi<0) continue; // skip if the pattern is not in our feature alphabet		
				
				// Keyed by feature index; one pattern may map to several labels.
				featureLabelConstraints.put(fi, li);
			}
		}
		
		log.info("number of labeled patterns: "+featureLabelConstraints.size()+" ("+featureLabelConstraints.keySet().size()+" categories)");
	}	

	/**
	 * loadOntology
	 * loads the ontology of categories from the KB
	 */
	private void loadOntology() 
	{
		// grab all token cats
		Set<RTWValue> categories = KbUtility.getTokenCategories(true);
		
		String[] labels= new String[categories.size()];
		int i=0;
		for (RTWValue category : categories)
		{ 
			labels[i++] = category.asString();
		}
		
		// Label index equals position in the set's iteration order. stopGrowth keeps later lookups
		// from adding labels.
		labelAlphabet = new Alphabet(labels);
		labelAlphabet.stopGrowth();
		
		parentConstraints = HashMultimap.create();
		childConstraints = HashMultimap.create();
		mutexConstraints = HashMultimap.create();
		
		// fill parent, child, and mutex constraints
		int li, pi;
		// position is based on labelAlphabet index
		for (RTWValue cat : categories)
		{
			li = labelAlphabet.lookupIndex(cat.asString());	
			
			// add parents... (and children)
			Iterator<RTWValue> ait = KbUtility.getCategoryAncestorIterator(cat);
			while (ait.hasNext())
			{
				String token = ait.next().asString();
				pi = labelAlphabet.lookupIndex(token);
				// A category is never recorded as its own parent or child.
				if (pi >= 0 && li != pi)
				{
					parentConstraints.put(li, pi);
					// The child map is always the exact inverse of the parent map.
					childConstraints.put(pi,li);
				}
			}
			
			// add mutex and backmutex
			// add mutexPredicates, directed...
			for (RTWValue mutex : KbManipulation.getValue("mutexpredicates", cat).iter())
			{
				String mutexCatString = mutex.asString();
				// get label index of mutexCatString
				int mi = labelAlphabet.lookupIndex(mutexCatString);
				if (mi < 0) continue;
				mutexConstraints.put(li, mi);
				// add the similar mutex constraint the other direction
				mutexConstraints.put(mi,li);
			}
		}		
	}

	/** 
	 * contextFeatures
	 * method that creates vector of features out of a parse/instance object
	 */
	private FeatureVector contextFeatures(AllPairsPB.NPInstance instance) 
	{
		List<Integer> features = new ArrayList<Integer>();
		List<Double> counts = new ArrayList<Double>();

		int fi;
		for (AllPairsPB.NPInstance.ContextCount cc : instance.getContextList()) 
		{
			String pattern = cc.getPattern();
			fi = contextAlphabet.lookupIndex(pattern);
			if (fi<0) continue; // skip if the pattern is not in our feature alphabet
			
			double count = cc.getValue();
			features.add(contextAlphabet.lookupIndex(pattern));
			// Feature value is log(1+count)/log(1+uniqueness). For example, count 9 and uniqueness
			// 99 give log 10 / log 100 = 0.5. The denominator is positive only while
			// uniquenessCutoff keeps uniqueness above zero.
			counts.add(Math.log(1.0 + count) / Math.log(1.0 + contextIDFs.get(pattern)));
		}

		assert features.size() == counts.size();
		int[] indices = new int[features.size()];
		for (int i = 0; i < indices.length; i++) {
			indices[i] = features.get(i);
		}
		double[] values = new double[counts.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = counts.get(i);
		}
		
		return new FeatureVector(contextAlphabet, indices, values);
	}
	

	/** 
	 * loadLabeledInstances
	 */	
	private void loadLabeledInstances() 
	{		
		int li;	// label index	
		
		Set<RTWValue> categories = KbUtility.getTokenCategories(true);		
		
		Iterator<CategoryTrainingExample> categoryIterator = KbUtility.getCategoryTrainingDataIterator(
				categories, true, null);		
		
		// diagnostic, make sure we have both entries labeled in bipartite dataset
		int counter[][] = new int[labelAlphabet.size()][2];
		while (categoryIterator.hasNext())
		{
			CategoryTrainingExample trainingInst = categoryIterator.next();
			Collection<RTWValue> posCats = trainingInst.getPositiveCategories(); // positive CandidateFact
			Collection<RTWValue> negCats = trainingInst.getNegativeCategories(); // negatives
			Collection<String> literals = trainingInst.getLiterals();

			// Labels are keyed by surface string, so every synonym of an entity gets its labels.
			// Entities sharing a literal merge their labels.
			for (String literal : literals)
			{
				for (RTWValue  cat: posCats) posInstances.put(literal,cat);
				for (RTWValue cat: negCats) negInstances.put(literal, cat);
			}
			
			for (RTWValue cat : posCats) counter[labelAlphabet.lookupIndex(cat.asString())][1]++;
			for (RTWValue cat : negCats) counter[labelAlphabet.lookupIndex(cat.asString())][0]++;
				
		}

		for (li=0;li<labelAlphabet.size();li++)
		{
			String cat = (String) labelAlphabet.lookupObject(li);
			log.info(cat+": "
					+ counter[li][1]+"+ / "
					+ counter[li][0]+"- "
					+ "("+KbManipulation.getValue("mutexPredicates", cat).getNumValues()+" mutex categories)");
		}
		
	}


	/** 
	 * loadContextFeatures()
	 */	
	private void loadContextFeatures() 
	{
		contextAlphabet = new Alphabet();
		
		String fileName = pathToAllPairsData + "cat_cont.pb.gz";
		
		double 
		ct = 0, // count of contexts read
		uniqueness;
		InputStream bis = null;
		
		try 
		{
			bis = new AsyncInputStream(new GZIPInputStream(new FileInputStream(fileName)));
			
			AllPairsPB.Context context = null;
			while ((context = AllPairsPB.Context.parseDelimitedFrom(bis)) !=null )
			{	
			   int frequency = context.getCount();
			   uniqueness = context.getUnique();
			   
			   // keep only contexts passing both cutoffs
			   if (frequency>=frequencyCutoff && uniqueness>=uniquenessCutoff)
			   {
			     contextAlphabet.lookupIndex(context.getPattern(),true);
			     // The uniqueness is kept as the denominator used by contextFeatures.
			     contextIDFs.put(context.getPattern(), uniqueness);
			   }
			   ct++;
			}

		} catch (Exception e) {
			throw new RuntimeException("Caught exception reading "+fileName,e);
		}
		finally
		{
			if (bis != null) try { bis.close(); } catch (Exception e) { log.warn("Could not close "+fileName, e); }
		}
		
		// After this, unseen patterns are never added to the alphabet.
		contextAlphabet.stopGrowth();
		// A repeated pattern keeps one alphabet entry and its last uniqueness, so the sizes still
		// match.
		assert (contextAlphabet.size() == contextIDFs.keySet().size());
	}

	
	/** 
	 * getName
	 */
	public String getName()
	{
		// This name prefixes every candidate comment.
		return "CatCPL";
	}	


	/** 
	 * main
	 * The user runs this to start the LogRegCategoryCPL tinkertoy from the command line.
	 */
	public static void main(String [] args) throws Exception
	{
		TinkerToyServices.runTinkerToy(new LogRegCategoryCPL(), args);
		System.exit(0);
	}
}
