package edu.cmu.ml.rtw.seal;

import com.google.api.translate.Language;

import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationTrainingExample;
import edu.cmu.ml.rtw.kb.TheoCommandOutputStream;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.Timer;
import edu.cmu.ml.rtw.util.files.BufferedFileReader;
import edu.cmu.ml.rtw.util.files.FileUtility;
import edu.cmu.ml.rtw.util.processexec.QuickProcessExecutor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * FetchSEAL queries the SEAL web service.
 */
public class FetchSEAL implements TinkerToy {

	/**
	 * Where the properties come from
	 */
	private Properties          properties;
	
	/**
	 * The SEAL server (required)
	 */
	private String              sealServer;
	
	/**
	 * What language the fetching takes place in. SEAL results are handled in English,
	 *  so candidates are passed through a translation step when another language is used.
	 */
	private Language            language;

	/**
	 * Location where we'll put our intermediate results
	 */
	private String              sealWorkingDir;
	
	/**
	 * Where we're going to find a particular mapping between (a) the candidates that we're
	 *  adding to the supported KB, and (b) the documents that got them into the KB
	 */
	private String              candidatesToDocumentsFilePath;
	
	/**
	 * How many seeds we'd like for our queries.
	 */
	private int                 numSeeds;
	
	/**
	 * Save working dir?
	 */
	private boolean             saveWorkingDir;

	/**
	 * number of threads to use in fetching
	 */
	private int                 fetchThreads;
	
	/**
	 * SEAL start stop
	 */
	private MartignySEALStartStop m;
	
	private static Logger log = Logger.getLogger(FetchSEAL.class);
	
	private TinkerToyServices tts;

	/**
	 * Reads the SEAL results for one predicate, filters and scores the candidates
	 *  and submits the chosen instances to the KB.
	 * 
	 * @param sealResultsFilePath - file holding the SEAL results for the predicate
	 * @param tts - TinkerToyServices for submitting instances to the KB
	 * @param predicate - predicate (category or relation) the results belong to
	 * @param isRelation - is it a relation or category? 
	 */
	public void writeOutputForTheo(String sealResultsFilePath, 
			TinkerToyServices tts, 
			RTWValue predicate, 
			boolean isRelation) {
		// A missing results file means SEAL returned nothing for this predicate, so nothing is
		// submitted and no exception is raised.
		BufferedFileReader reader = null;
		try {
			reader = new BufferedFileReader(sealResultsFilePath);
		} catch (FileNotFoundException e1) {
			log.debug("no results found for predicate: "+ predicate);
			return;
		}
		try {
			Collection<SEALUtility.Instance> instances = new ArrayList<SEALUtility.Instance>();
			String line;
			int lineNum = 0;
			while ((line = reader.readLine()) != null) {
				try {
					lineNum += 1;
					if (!line.contains("\t")) {
						continue;
					}

					// Strips any number of leading "null" prefixes, so "nullnullcontent:x" is read
					// as "content:x".
					while (line.startsWith("null")) {
						line = line.substring("null".length());
					}
					if (line.startsWith("content:")) {
						String[] tokens = line.split("\t");
						String candidate = tokens[0].substring("content:".length());

						if (candidate.trim().length() == 0) {
							continue;
						}
						
						// Pre-filter bad URLs when possible
						if (candidate.contains("http:")) {
							log.debug("filtering out URL candidate: "+ candidate);
							continue;
						}
						
						if (language != Language.ENGLISH) {
							candidate = SEALUtility.stringTranslation(candidate, Language.ENGLISH, language);
						}
						
						SEALUtility.Instance instance = new SEALUtility.Instance();

						// Relation candidates carry both arguments as "arg1::arg2", split at the
						// first "::". For example, "Paris::France" gives arg1 "Paris" and arg2
						// "France", and "a::b::c" gives "a" and "b::c".
						if (isRelation) {
							if (candidate.indexOf("::") == -1) {
								log.debug("Skipping candidate due to missing '::': "+ candidate);
								continue;
							} else {
								instance.arg1 = candidate.substring(0, candidate.indexOf("::"));
								instance.arg2 = candidate.substring(candidate.indexOf("::") + 2);
							}
						} else {
							instance.arg1 = candidate;
						}

						// Collect the document URLs that go with this candidate.
						instance.urls = new HashMap<String,Double>();
						// No scores are set while parsing. Both the instance score and each URL
						// value start as NaN; the scoring calls below run only after the whole
						// file has been read.
						instance.score = Double.NaN;

						for (int i = 1; i < tokens.length; i++) {
							if (tokens[i].startsWith("document:http://")) {
								String url = tokens[i].substring("document:".length()).intern();
								// Filter out empty URLs
								if (url.trim().length() > 0) {
									instance.urls.put(url, Double.NaN);
								}
							}
						}

						// If there are no URLs (for contextual windows), skip this candidate
						if (instance.urls.size() == 0) {
							continue;
						}

						instances.add(instance);

					} else if (line.startsWith("document:") ||
							line.startsWith("wrapper:")) {
						// These are simply ignored...
					} else {
						// Any other line fails the whole predicate. The catch below adds the line
						// number, and the outer catch adds the call's arguments.
						throw new RuntimeException("Malformed SEAL result line \"" + line + "\"");
					}
				} catch (Exception e) {
					throw new RuntimeException("Processing line " + lineNum + " of " + sealResultsFilePath,
							e);
				}
			}

			reader.close();

			// The order is fixed: filter, then rescore, then choose, then submit. Filtering and
			// choosing return new collections, so they are reassigned.
			instances = SEALUtility.filterAndScoreURLs(instances, predicate, properties);
			
			SEALUtility.rescoreInstances(instances, predicate, properties);
			
			instances = SEALUtility.chooseFinalOutputInstances(instances, predicate, properties);
			
			SEALUtility.submitInstances(instances, predicate, tts);

		} catch (Exception e) {
			try {
				reader.close();
			} catch (Exception closeException) {
				log.debug("Could not close " + sealResultsFilePath);
			}
			throw new RuntimeException("writeOutputForTheo(\"" + sealResultsFilePath + "\", " +
					"<tts>, " +
					"\""  + predicate + "\", " +
					isRelation +
					")", e);
		}
	}

	
	/**
	 * Writes two seed files per category and per relation into sealWorkingDir: "<name>.txt", the
	 * seed file that is used, and "<name>.old.txt", the pool it is topped up from. Each training
	 * example adds one literal, picked at random, to the file of every positive predicate. After
	 * sampling, "<name>.txt" holds at most numSeeds lines.
	 */
	public void generateRelationAndEntityFilesFromKB() {
		int targetNumSeeds = numSeeds;

		Random rand = new Random();
		
		Map<RTWValue, String> newPromotedFilenames = new HashMap<RTWValue, String>();
		Map<RTWValue, Writer> newPromotedWriters = new HashMap<RTWValue, Writer>();
		Map<RTWValue, Integer> newPromotedCount = new HashMap<RTWValue, Integer>();
		Map<RTWValue, String> oldPromotedFilenames = new HashMap<RTWValue, String>();
		Map<RTWValue, Writer> oldPromotedWriters = new HashMap<RTWValue, Writer>();
		Map<RTWValue, Integer> oldPromotedCount = new HashMap<RTWValue, Integer>();

		Set<RTWValue> predicates = KbUtility.getTokenCategories(true);
		for (RTWValue name : predicates) {
			newPromotedFilenames.put(name, sealWorkingDir + "/" + name.asString() + ".txt");
			try {
				newPromotedWriters.put(
						name,
						new BufferedWriter(new FileWriter(newPromotedFilenames.get(name))));
			} catch (Exception e) {
				throw new RuntimeException(
						"Opening " + newPromotedFilenames.get(name) + " for writing",
						e);
			}
			newPromotedCount.put(name, 0);

			// The old-data file is kept around for the case where we can't
			//  find any newly promoted candidates and we need the old ones.
			oldPromotedFilenames.put(name, sealWorkingDir + "/" + name.asString() + ".old.txt");
			try {
				oldPromotedWriters.put(
						name,
						new BufferedWriter(new FileWriter(oldPromotedFilenames.get(name))));
			} catch (Exception e) {
				throw new RuntimeException(
						"Opening " + oldPromotedFilenames.get(name) + " for writing",
						e);
			}
			oldPromotedCount.put(name, 0);
		}

		for (Iterator<CategoryTrainingExample> trainingDataIterator =
			KbUtility.getCategoryTrainingDataIterator(predicates, true, null); trainingDataIterator.hasNext(); ) {
			CategoryTrainingExample trainingExample = trainingDataIterator.next();

			List<String> literalStrings = new ArrayList<String>(trainingExample.getLiterals());

			// Random.nextInt throws if an example has no literals, so each example must carry at
			// least one.
			String literalString = literalStrings.get(rand.nextInt(literalStrings.size()));

			// Free the memory now!
			literalStrings.clear();

			// New promotion List:
			boolean newInstance = false;

			for (RTWValue category : trainingExample.getPositiveCategories()) {
				if (newInstance) {
					try {
						newPromotedWriters.get(category).write(literalString + "\n");
					} catch (Exception e) {
						throw new RuntimeException(
								"Writing to " + newPromotedFilenames.get(category),
								e);
					}
					newPromotedCount.put(category, newPromotedCount.get(category) + 1);
				} else {
					try {
						oldPromotedWriters.get(category).write(literalString + "\n");
					} catch (Exception e) {
						throw new RuntimeException(
								"Writing to " + oldPromotedFilenames.get(category),
								e);
					}
					oldPromotedCount.put(category, oldPromotedCount.get(category) + 1);
				}
			}
		}

		// Random Sampler
		for (RTWValue name : predicates) {
			try {
				// The old file must be closed, which flushes it, before it is reread below.
				oldPromotedWriters.get(name).close();

				int seedsWritten = newPromotedCount.get(name);
				int numOldSeeds = oldPromotedCount.get(name);
				int seedsToWrite = 0;

				// Do we need any seeds from our "old" file?
				if (seedsWritten < targetNumSeeds) {
					seedsToWrite = targetNumSeeds - seedsWritten;

					Writer w = newPromotedWriters.get(name);

					// When the old pool is no larger than the shortfall, the whole old file is
					// copied. For example, with a target of 250, 0 new seeds and 100 old seeds,
					// all 100 are copied and 100 is logged as the count taken.
					if (seedsToWrite >= numOldSeeds) {
						seedsToWrite = numOldSeeds;

						char[] buf = new char[4096];
						Reader r = new BufferedReader(new FileReader(oldPromotedFilenames.get(name)));

						for (int len; (len = r.read(buf)) > 0;) {
							w.write(buf, 0, len);
						}

						r.close();
					} else {
						// The only problem with doing it this way is that we can't
						//  get a 100% shuffled seed file, since there are some that will
						//  occur in order from the old seed file that was presented to the
						//  promoter.
						TreeSet<Integer> oldSeeds = new TreeSet<Integer>();
						// Draws distinct line indices in [0, numOldSeeds). This loop ends because
						// this branch only runs when seedsToWrite < numOldSeeds. For example, 3 of
						// 10 might give {1, 4, 8}.
						while (oldSeeds.size() < seedsToWrite) {
							oldSeeds.add(rand.nextInt(numOldSeeds));
						}
						LineNumberReader r = new LineNumberReader(
								new FileReader(oldPromotedFilenames.get(name)));
						// The TreeSet returns indices in ascending order, so the reader only ever
						// moves forward. It reads one character at a time until its line count
						// reaches the chosen index, then reads that line.
						for (int nextSeed : oldSeeds) {
							while (r.getLineNumber() < nextSeed) {
								r.skip(1);
							}
							String i = r.readLine();
							w.write(i + "\n");
						}
						r.close();
					}
					// The new writer is closed in both branches, so every seed file is complete
					// before SEAL is called.
					w.close();
				} else {
					newPromotedWriters.get(name).close();
				}
				log.info("Seeds for " + name + ": \t" + seedsWritten + " new \t" + seedsToWrite + "/" + numOldSeeds + " old");
			} catch (Exception e) {
				throw new RuntimeException(
						"Sampling seeds from " + oldPromotedFilenames.get(name) +
						" to " + newPromotedFilenames.get(name),
						e);
			}
		}

		// Clears the maps so the relation pass below can reuse them. The filename maps are not
		// cleared; their entries are overwritten per predicate name.
		newPromotedWriters.clear();
		oldPromotedWriters.clear();
		newPromotedCount.clear();
		oldPromotedCount.clear();


		predicates = KbUtility.getTokenRelations(true);

		for (RTWValue name : predicates) {
			newPromotedFilenames.put(name, sealWorkingDir + "/" + name.asString() + ".txt");
			try {
				newPromotedWriters.put(
						name,
						new BufferedWriter(new FileWriter(newPromotedFilenames.get(name))));
			} catch (Exception e) {
				throw new RuntimeException(
						"Opening " + newPromotedFilenames.get(name) + " for writing",
						e);
			}
			newPromotedCount.put(name, 0);

			// The old-data file is kept around for the case where we can't
			//  find any newly promoted candidates and we need the old ones.
			oldPromotedFilenames.put(name, sealWorkingDir + "/" + name.asString() + ".old.txt");
			try {
				oldPromotedWriters.put(
						name,
						new BufferedWriter(new FileWriter(oldPromotedFilenames.get(name))));
			} catch (Exception e) {
				throw new RuntimeException(
						"Opening " + oldPromotedFilenames.get(name) + " for writing",
						e);
			}
			oldPromotedCount.put(name, 0);
		}

		predicates = KbUtility.getTokenRelations(true);
		log.info("Writing instances of all relations to seeds files (this will take a while)...");
		for (Iterator<RelationTrainingExample> trainingExampleIterator =
			KbUtility.getRelationTrainingDataIterator(predicates, true, null); trainingExampleIterator.hasNext(); ) {
			RelationTrainingExample trainingExample = trainingExampleIterator.next();

			List<Pair<String, String>> literalStrings = trainingExample.getLiterals();

			/*
			 * Choose a random instance to write to the seed file.
			 */
			Pair<String, String> literalStringPair = literalStrings.get(rand.nextInt(literalStrings.size()));
			// Relation seeds use the same "arg1::arg2" form that writeOutputForTheo later splits.
			String literalString = literalStringPair.getLeft() + "::" + literalStringPair.getRight();

			// Free the memory now!
			literalStrings.clear();

			// New promotion List:
			boolean newInstance = false;
			if (newInstance) {
				for (RTWValue target : trainingExample.getPositiveRelations()) {
					try {
						newPromotedWriters.get(target).write(literalString + "\n");
					} catch (Exception e) {
						throw new RuntimeException(
								"Writing to " + newPromotedFilenames.get(target),
								e);
					}
					newPromotedCount.put(target, newPromotedCount.get(target) + 1);
				}
			} else {
				for (RTWValue target : trainingExample.getPositiveRelations()) {
					try {
						oldPromotedWriters.get(target).write(literalString + "\n");
					} catch (Exception e) {
						throw new RuntimeException(
								"Writing to " + oldPromotedFilenames.get(target),
								e);
					}
					oldPromotedCount.put(target, oldPromotedCount.get(target) + 1);
				}
			}
		}

		// Random Sampler
		for (RTWValue name : predicates) {
			try {
				oldPromotedWriters.get(name).close();

				int seedsWritten = newPromotedCount.get(name);
				int numOldSeeds = oldPromotedCount.get(name);
				int seedsToWrite = 0;

				// Do we need any seeds from our "old" file?
				if (seedsWritten < targetNumSeeds) {
					seedsToWrite = targetNumSeeds - seedsWritten;

					Writer w = newPromotedWriters.get(name);

					if (seedsToWrite >= numOldSeeds) {
						seedsToWrite = numOldSeeds;

						char[] buf = new char[4096];
						Reader r = new BufferedReader(new FileReader(oldPromotedFilenames.get(name)));

						for (int len; (len = r.read(buf)) > 0;) {
							w.write(buf, 0, len);
						}

						r.close();
					} else {
						// The only problem with doing it this way is that we can't
						//  get a 100% shuffled seed file, since there are some that will
						//  occur in order from the old seed file that was presented to the
						//  promoter.
						TreeSet<Integer> oldSeeds = new TreeSet<Integer>();
						while (oldSeeds.size() < seedsToWrite) {
							oldSeeds.add(rand.nextInt(numOldSeeds));
						}
						LineNumberReader r = new LineNumberReader(
								new FileReader(oldPromotedFilenames.get(name)));
						for (int nextSeed : oldSeeds) {
							while (r.getLineNumber() < nextSeed) {
								r.skip(1);
							}
							String i = r.readLine();
							w.write(i + "\n");
						}
						r.close();
					}
					w.close();
				} else {
					newPromotedWriters.get(name).close();
				}
				log.info("Seeds for " + name + ": \t" + seedsWritten + " new \t" + seedsToWrite + "/" + numOldSeeds + " old");
			} catch (Exception e) {
				throw new RuntimeException(
						"Sampling seeds from " + oldPromotedFilenames.get(name) +
						" to " + newPromotedFilenames.get(name),
						e);
			}
		}

		newPromotedWriters.clear();
		oldPromotedWriters.clear();
	}

	/**
	 * Fetches SEAL results for every category and relation, then converts each
	 * "sealResults-<name>.xml" in sealWorkingDir into KB submissions. When skipFetching is set,
	 * the conversion reads whatever result files are already there.
	 */
	public void callSEALForCategoriesAndRelations(
			String date,
			int iteration,
			boolean skipFetching,
			TheoCommandOutputStream output)
	throws IOException {
		System.gc();
		long totalMemory = Runtime.getRuntime().totalMemory()/1048576;
		long usedMemory = totalMemory-Runtime.getRuntime().freeMemory()/1048576;
		log.info("Preparing to call SEAL (JVM Total:"+totalMemory+"MB, Used:"+usedMemory+"MB)");
		// run predicate separately
		Set<RTWValue> sealCategories = KbUtility.getTokenCategories(true);
		Set<RTWValue> sealRelations = KbUtility.getTokenRelations(true);
		List<RTWValue> sealPredicates = new ArrayList<RTWValue>(sealCategories);
		sealPredicates.addAll(sealRelations);
		// sort predicates
		Collections.sort(sealPredicates);
		
		if (skipFetching) {
			log.warn("Not fetching new results from SEAL.  Reusing whatever results are already in " + sealWorkingDir);
		} else {
			// fetch predicates in batches
			int batchSize=500;
			int count = 0;
			while (count < sealPredicates.size()){
				SEALQueue sq = new SEALQueue();
				// collect predicates
				for (; sq.getQueueSize() < batchSize && count < sealPredicates.size(); count++){
					// Each queue entry is prefixed with "category:" or "relation:" so the fetcher
					// knows the predicate type.
					if (sealCategories.contains(sealPredicates.get(count))){
						sq.push("category:"+sealPredicates.get(count));
					} else {
						sq.push("relation:"+sealPredicates.get(count));
					}
				}
				// flush ram before big operation
				System.gc();
				totalMemory = Runtime.getRuntime().totalMemory()/1048576;
				usedMemory = totalMemory-Runtime.getRuntime().freeMemory()/1048576;
				log.info("(JVM Total:"+totalMemory+"MB, Used:"+usedMemory+"MB)");
				// restart the server before each batch
				restartSEAL();
				// kick off SEAL Fetcher
				try{
					SEALFetcher sf = new SEALFetcher(sq, fetchThreads);
					log.debug("    Waiting for SEALFetcher to fetch all queries...");
					// Blocks the caller, polling every 500 ms, until the fetcher reports that all
					// threads are finished. A thread failure surfaces as an exception from
					// SEALFetcher.receiveMessage.
					while (!sf.getFinishedAll()) {
						Thread.sleep(500);
					}
				} catch (Exception e){
					throw new RuntimeException("While waiting for SEAL",e);
				}
			}
		}

		for (int i = 0; i < sealPredicates.size(); i++) {
			log.info("Formatting Seal output to Theo KB: "+ sealPredicates.get(i));
			// want to match predicates to their files
			if (sealRelations.contains(sealPredicates.get(i))){
				writeOutputForTheo(sealWorkingDir + "/sealResults-" +
						sealPredicates.get(i).asString() + ".xml",
						tts,
						sealPredicates.get(i),
						true);
			} else {
				writeOutputForTheo(sealWorkingDir + "/sealResults-" + sealPredicates.get(i).asString() + ".xml",
						tts,
						sealPredicates.get(i),
						false);
			}
			
		} 
	}
	
	private void restartSEAL() {
		log.info("Shutting down SEAL (and Tomcat)...");
		// Always shuts down before starting, so each batch begins with a fresh server.
		m.shutdownSEAL();

		log.info("Starting up SEAL (and Tomcat)...");
		m.startSEAL();
	}
	
	@Override
	public void tinkerToyRun(TinkerToyServices tts) throws Exception 
	{
		this.tts = tts;
		/* unpack services */
		int iteration = tts.getIteration();
		String ontologyID = tts.getRunID();
		
		Timer t = new Timer();

		t.start();
		log.info("");
		log.info("---------------- ITERATION # "+iteration+" ----------------");
		log.info("");
		
		// Defaults come from the MBLExecutionManager properties, and the run's own properties
		// override them.
		properties = Properties.loadFromClassName("edu.cmu.ml.rtw.mbl.MBLExecutionManager");
		properties.load(tts.getProperties());
		
		sealServer = properties.getProperty("sealServer");
		
		String sealRestartUser = properties.getProperty("sealRestartUser","");
		m = new MartignySEALStartStop(sealServer, sealRestartUser);

		String languageStr = properties.getProperty("language", "english");
		language = SEALUtility.nameToLanguage(languageStr);
		
		sealWorkingDir = properties.getProperty("sealWorkingDir", "sealWorkingDir");
		candidatesToDocumentsFilePath = properties.getProperty("candidatesToDocumentsFilePath",
							sealWorkingDir + "/candidatesToDocuments.txt");

		numSeeds = properties.getPropertyIntegerValue("numSeeds", 250);
		
		boolean saveWorkingDir = properties.getPropertyBooleanValue("saveWorkingDir", true);
		
		boolean skipFetch = properties.getPropertyBooleanValue("skipFetch", false);
		
		fetchThreads = properties.getPropertyIntegerValue("fetchThreads", 10);
		
		// Create the sealWorkingDir, clearing it first unless old results are reused
		File f = new File(sealWorkingDir);
		if (!f.exists()) {
			f.mkdirs();
		} else if (!skipFetch) {
			FileUtility.deleteDirectory(f);
			f.mkdirs();
		}
		
		// Seed files are rebuilt only when a fetch will actually use them.
		if (!skipFetch) {
			generateRelationAndEntityFilesFromKB();
		}
		
		System.gc();
		long totalMemory = Runtime.getRuntime().totalMemory()/1048576;
		long usedMemory = totalMemory-Runtime.getRuntime().freeMemory()/1048576;
		log.info("(JVM Total:"+totalMemory+"MB, Used:"+usedMemory+"MB)");
		
		TheoCommandOutputStream output = tts.getTheoCommandOutputStream();
		
		callSEALForCategoriesAndRelations(tts.getDateString(), iteration, skipFetch, output);
		
		// Flush memory
		System.gc();
		totalMemory = Runtime.getRuntime().totalMemory()/1048576;
		usedMemory = totalMemory-Runtime.getRuntime().freeMemory()/1048576;
		log.info("(JVM Total:"+totalMemory+"MB, Used:"+usedMemory+"MB)");
		
		if (saveWorkingDir) {
			// Compress the working directory and save it for later use
			Timer ct = new Timer();
			ct.start();
			// For example, run ID "run1" at iteration 7 gives "NELL.run1.007.sealWorkingDir.tgz".
			String checkpointFilename = String.format("NELL.%s.%03d.sealWorkingDir", ontologyID, iteration);
			String srcCheckpointFilename = checkpointFilename;
			String dstCheckpointFilename = checkpointFilename + ".tgz";
			
			log.info("" + iteration + ": Checkpointing "+ sealWorkingDir +" to "+ dstCheckpointFilename);
			
			// The directory is renamed first so the archive stores it under the checkpoint name. A
			// failed rename halts before anything is archived.
			List<String> command = Arrays.asList("mv", sealWorkingDir, srcCheckpointFilename);
			int status = QuickProcessExecutor.exec(command, log);
			if (status != 0) {
				throw new RuntimeException("Halting because '"+ command +" exited abnormally with a return value of "+ status);
			}
			try {
				command = Arrays.asList("tar", "czf", dstCheckpointFilename, srcCheckpointFilename);
				status = QuickProcessExecutor.exec(command, log);
				if (status != 0) {
					throw new RuntimeException("Halting because '"+ command +" exited abnormally with a return value of "+ status);
				}
			} finally {
				command = Arrays.asList("mv", srcCheckpointFilename, sealWorkingDir);
				status = QuickProcessExecutor.exec(command, log);
				if (status != 0) {
					log.error("\""+ command +"\" returned status "+ status);
				}
			}
			log.info("Checkpointing took "+ ct.getElapsedTimeFracHr());
		}
		
		log.info("Iteration "+ iteration +" took: "+ t.getElapsedTimeFracHr());
		// Drops the per-run services reference. tts is only valid during tinkerToyRun.
		this.tts = null;
	}

	/**
	 * Runs FetchSEAL as a TinkerToy with the given command line arguments.
	 * 
	 * @param args
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception
	{
		TinkerToyServices.runTinkerToy(new FetchSEAL(), args);
		// Ends the JVM even if non-daemon threads, such as fetcher threads, are still alive.
		System.exit(0);
	}
}
