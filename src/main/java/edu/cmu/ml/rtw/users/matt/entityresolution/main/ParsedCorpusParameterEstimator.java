/*
 * Counts semantic features of noun-phrase mentions across gzipped, pre-parsed corpus files into
 * category-level parameters. estimateParameters loads the Wikipedia configuration and entity
 * mapping, then queues part filenames from a list followed by one end marker per worker. It starts
 * num_threads ParamsWorkerThread instances, which all increment one shared SemanticParameters
 * object. Each worker runs incrementFromParsedDocuments on a part; that method parses every line
 * into a document and mention set and passes it to processDocument. A shutdown hook clears
 * keepRunning so the workers wind down, waits for the main thread, and then saves the category
 * parameters.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.main;

import edu.cmu.ml.rtw.users.matt.document.Document;
import edu.cmu.ml.rtw.users.matt.document.DocumentFactory;
import edu.cmu.ml.rtw.users.matt.document.StanfordDocumentFactory;
import edu.cmu.ml.rtw.users.matt.entityresolution.config.Configuration;
import edu.cmu.ml.rtw.users.matt.entityresolution.config.NellConfiguration;
import edu.cmu.ml.rtw.users.matt.entityresolution.config.WikipediaConfiguration;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.DocumentToMentionSet;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.EntityFactory;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Mention;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.MentionSet;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.MultinomialFeature;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NodeFeatureExtractor;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NpToEntityMapping;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.SemanticParameters;
import edu.cmu.ml.rtw.users.matt.util.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ParsedCorpusParameterEstimator {

	private static DocumentFactory doc_factory = new StanfordDocumentFactory();
	/**
	 * Cleared by the shutdown hook and volatile so workers see the change; it is checked before
	 * each line, so a part in progress stops early and every later part returns after reading a
	 * single line.
	 */
	static volatile boolean keepRunning = true;
	/**
	 * Receives the features of every non-pronoun mention, giving corpus-wide counts alongside the
	 * per-entity ones.
	 */
	private static Entity background_entity = new Entity("BACKGROUND_ENTITY", null);

	/**
	 * Each line of the gzipped file holds a document path and the parsed document, separated by tabs.
	 */
	public static void incrementFromParsedDocuments(SemanticParameters params, File file, Dictionary dict, NpToEntityMapping mapping, EntityFactory factory)
	throws ParserConfigurationException, SAXException, IOException {
		// Only the text before the first tab and the text after the last tab are used, so any
		// middle fields are ignored.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));
		try {
		int i = 0;
		String line;
		while ((line = reader.readLine()) != null) {
			// Returning here still runs the finally block, which closes the reader again.
			if (! keepRunning) {	
				reader.close();
				return;
			}
			i++;
			// Prints a progress count every 400 lines.
			if (i % 400 == 0) {
				System.out.println(i);
			}
			String path = line.substring(0, line.indexOf('\t'));
			// The parsed document is turned back into a UTF-8 byte stream so the factory can read
			// it, with the path passed alongside.
			InputStream stream = new ByteArrayInputStream(line.substring(line.lastIndexOf('\t') + 1).getBytes("UTF-8"));
			try {
				Document doc = doc_factory.createDocument(stream, path);
				NodeFeatureExtractor extractor = new NodeFeatureExtractor();
				MentionSet mentions = DocumentToMentionSet.convert(doc, dict, dict, factory, extractor, 20);
				processDocument(params, mentions, mapping, dict);
			} catch (Exception e) {
				System.out.println("Error processing document " + path);
				System.out.println(e);
			}
		}
		} finally {
			reader.close();
		}
	}
	
	/**
	 * For each non-pronoun mention, adds its semantic features once to the background entity and
	 * once to each candidate entity from the mapping. Example: a mention with three candidates
	 * adds its features four times, while one with no candidates adds them only to the background
	 * entity.
	 */
	public static void processDocument(SemanticParameters params, MentionSet doc, NpToEntityMapping mapping, Dictionary dict)
	throws ParserConfigurationException, SAXException, IOException {
		for (Mention m : doc.getMentions()) {
			Collection<MultinomialFeature> features = m.getSemFeatures();
			if (m.isPronoun()) {
				continue;
			}

			params.incrementFeatureSet(background_entity, features);

			Collection<Entity> entities = mapping.getPossibleEntities(m);
			for (Entity entity : entities) {
				params.incrementFeatureSet(entity, features);
			}
		}
	}

	/**
	 * Part filenames followed by end markers; it has capacity 1000 and is filled before the
	 * workers start.
	 */
	public static LinkedBlockingQueue<String> files;
	public static String end = "_____END_____";
	/**
	 * Set by the first worker that takes an end marker; the markers follow all filenames, so none
	 * remain by then.
	 */
	public static AtomicBoolean done;
	public static AtomicInteger files_done;
	public static int total_parts = 580;
	public static long start_time;
	public static int num_threads = 25;
	/**
	 * Sets up the parameters and mapping, queues the part list, starts the workers, registers the
	 * save-on-shutdown hook and waits for all workers to finish.
	 */
	public static void estimateParameters() throws ParserConfigurationException, SAXException, IOException, InterruptedException {
		boolean wikipedia = true;
		Configuration config;
		if (wikipedia) {
			config = new WikipediaConfiguration();
			config.finish();
		} else {
			config = new NellConfiguration();
		}
		SemanticParameters params = SemanticParameters.lazyFromDirectory("/dev/null/", config.dict, new Entity("NULL_ENTITY", "NO_CATEGORY_FOR_NULL_ENTITY"));
		params.setUseCategoriesOnly(true);
		String out_dir = "/home/user1/concept_resolution/wikipedia_prior_params_cats_only/";
		System.out.println("Loading np to entity mapping");
		NpToEntityMapping np_mapping = NpToEntityMapping.fromFile(config.np_mapping_file, config.entity_factory, config.dict);
		files = new LinkedBlockingQueue<String>(1000);
		done = new AtomicBoolean(false);
		files_done = new AtomicInteger(0);
		start_time = System.currentTimeMillis();

		try {
			String base = "/home/user1/data/gigaword/";
			File filelist = new File(base + "parts.txt");
			BufferedReader reader = new BufferedReader(new FileReader(filelist));
			String filename;
			while ((filename = reader.readLine()) != null) {
				files.put(filename);
			}
			reader.close();
			for (int i = 0; i < num_threads; i++) {
				files.put(end);
			}
		} catch (InterruptedException e) {
			System.out.println("Main thread interrupted");
		} catch (IOException e) {
			System.out.println("Main thread threw IOException");
			// Still queues one marker per worker, so the workers started below end instead of
			// blocking on take.
			for (int i = 0; i < num_threads; i++) {
				files.put(end);
			}
		}
		ArrayList<Thread> workers = new ArrayList<Thread>();
		for (int i = 0; i < num_threads; i++) {
			workers.add(new Thread(new ParamsWorkerThread(config, params, np_mapping), "PWorker " + (i+1)));
		}
		for (Thread t : workers) {
			t.start();
		}
		// Captured so the hook can wait for this thread to finish before saving.
		final Thread mainThread = Thread.currentThread();
		final SemanticParameters params2 = params;
		// On shutdown, stop the workers, wait for the main thread and save what has been counted so far.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			// Also runs at normal JVM exit after the workers finish; join then returns at once
			// because the main thread has already ended.
			public void run() {
				keepRunning = false;
				System.out.println("Called the shutdown hook!");
				try {
					mainThread.join();
				} catch (InterruptedException e) {
					// Interrupted	
				}
				System.out.println("Saving params");
				params2.saveCategoryParams("/home/user1/concept_resolution/wikipedia_prior_params_cats_only/");
			}
		});
		try {
			for (Thread t : workers) {
				t.join();
			}
		} catch (InterruptedException e) {
			System.out.println("Main thread interrupted...");
		}		
	}

	/**
	 * Takes part filenames until the done flag is set and counts each part into the shared
	 * parameters.
	 */
	public static class ParamsWorkerThread implements Runnable {
		private Configuration config;
		private SemanticParameters params;
		private NpToEntityMapping np_mapping;

		public ParamsWorkerThread(Configuration config, SemanticParameters params, NpToEntityMapping np_mapping) {
			this.config = config;
			this.params = params;
			this.np_mapping = np_mapping;
		}
		public void run() {
			try {
				while (! done.get()) {
					String filename = files.take();
					// Compared with equals, so any string equal to the marker ends the worker.
					if (filename.equals(end)) {
						done.set(true);
						continue;
					}
					String base = "/home/user1/data/gigaword/";

					System.out.println("Processing " + filename);
					// A checked exception from one part leaves the while loop through the catches
					// below, so this worker stops taking files while the others go on.
					incrementFromParsedDocuments(params, new File(base + filename), config.dict, np_mapping, config.entity_factory);
					int f_done = files_done.incrementAndGet();
					System.out.println("Processed " + f_done + " files so far.");
					// This local shadows the end marker field for the rest of the loop body.
					long end = System.currentTimeMillis();
					double minutes = (end - start_time) / 1000.0 / 60.0;
					System.out.println("Time so far: " + minutes + " minutes");
				}
			} catch (InterruptedException e) {
				System.out.println("Worker thread interrupted");
			} catch (IOException e) {
				System.out.println("Worker thread threw IOException");
			} catch (ParserConfigurationException e) {
				System.out.println("Worker thread threw Parser exception");
			} catch (SAXException e) {
				System.out.println("Worker thread threw SAXException");
			}
		}
	}

	
	/**
	 * Sends log output to a fixed file, then runs the whole estimation.
	 */
	public static void main(String args[]) throws ParserConfigurationException, SAXException, IOException, InterruptedException {
		Logger.setLogFile("/tmp/parameter_estimation.log");
		estimateParameters();
	}
}
