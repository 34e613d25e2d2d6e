/*
 * Builds one tab-separated PRA edge file from a list of parsed documents. main reads command-line
 * options, picks the NELL or Wikipedia Configuration, applies overrides, and refuses to run if the
 * output directory exists; it then loads the noun-phrase-to-entity mapping and hands both to
 * createPraGraph. createPraGraph fills a bounded queue with document paths followed by one end
 * marker per worker. It starts num_threads PraWorkerThread instances that turn each document into
 * edge strings, and after all of them finish it writes the shared edge list to pra_edges.tsv. The
 * queue, done flag, document counter and edge list are static fields that each createPraGraph call
 * resets and that every worker shares.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.main;

import edu.cmu.ml.rtw.users.matt.document.Document;
import edu.cmu.ml.rtw.users.matt.document.DocumentFactory;
import edu.cmu.ml.rtw.users.matt.document.StanfordDocumentFactory;
import edu.cmu.ml.rtw.users.matt.entityresolution.graph.PraGraphFromDocument;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.EntityFactory;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NellEntityFactory;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NpToEntityMapping;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.WikipediaEntityFactory;
import edu.cmu.ml.rtw.users.matt.util.Logger;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class CreatePraGraph {
	/**
	 * One factory instance serves every worker thread's createDocument calls.
	 */
	private static DocumentFactory doc_factory = new StanfordDocumentFactory();
	
	/**
	 * Holds full document paths (stanford_base plus each list line) followed by the end markers,
	 * and is filled completely before any worker starts.
	 */
	public static LinkedBlockingQueue<String> stanford_files;
	
	/**
	 * Workers compare against it by reference, which matches because the main thread enqueues this
	 * exact constant rather than an equal copy.
	 */
	public static final String end = "_____END_____"; // The string that marks the end of the queue.
	/**
	 * Set by the first worker that takes an end marker; since the markers come after every path,
	 * no paths remain by then, and the other workers stop at their next loop check.
	 */
	public static AtomicBoolean done;
	/**
	 * Next document number handed out by getAndIncrement; it starts at 1 and follows the order in
	 * which workers take files, which need not be list order when several threads run.
	 */
	public static AtomicInteger count;

	/**
	 * Run settings filled by nellConfiguration or wikipediaConfiguration and then overridden from
	 * the command line in main; by default 2000 documents are taken from the start of the list.
	 */
	static class Configuration {
		public File document_list;
		public File np_mapping_file;
		public String params_dir;
		public String category_params_dir;
		public String mention_base;
		public String stanford_base;
		public Map<String, Set<Integer>> doc_topics;
		public String output_dir;
		public String category_suffix;
		public Dictionary dict;
		public EntityFactory entity_factory;
		public int start = 0;
		public int limit = 2000;
		public int prev_entities = 20;
		public int output_rate = 200;
		public int num_iterations = 15;
		public boolean output = false;
	}

	/**
	 * Builds the NELL settings from fixed paths; mention and parsed-document files share one
	 * directory and the category suffix is empty.
	 */
	static Configuration nellConfiguration() {
		Configuration config = new Configuration();
		
		String base = "/home/user1/concept_resolution/";
		String filename = base + "nyt_processing/nyt_mlb_filelist.txt";
		config.document_list = new File(filename);
		config.params_dir = base + "nell_prior_params/";
		config.category_params_dir = base + "nell_prior_params/";
		config.category_suffix = "";
		filename = base + "nell_processing/strings_to_concepts.txt";
		config.np_mapping_file = new File(filename);
		base = "/home/user1/data/new_york_times/mlb_stanford_files/";
		config.mention_base = base;
		config.stanford_base = base;
		config.dict = new Dictionary();
		config.entity_factory = new NellEntityFactory();
	
		config.output_dir = "/home/user1/concept_resolution/tmp_results/";
		
		return config;
	}
	
	/**
	 * Builds the Wikipedia settings from fixed paths; parsed documents and mentions live in
	 * separate subdirectories, the category suffix is _CATEGORY, and the entity factory is given
	 * an empty map.
	 */
	static Configuration wikipediaConfiguration() throws IOException {
		Configuration config = new Configuration();
		String filename = "/home/user1/data/wikipedia/baseball/ready_list.txt";
		config.document_list = new File(filename);
		String base = "/home/user1/concept_resolution/";
		config.params_dir = base + "wikipedia_prior_params2/";
		config.category_params_dir = base + "wikipedia_prior_params2/";
		config.category_suffix = "_CATEGORY";
		filename = "/home/user1/wikipedia_mapping/mapping_files/nps_to_wiki.txt";
		config.np_mapping_file = new File(filename);
		base = "/home/user1/data/wikipedia/baseball/";
		config.stanford_base = base + "merged_stanford/";
		config.mention_base = base + "mentions/";
		config.dict = new Dictionary();

		System.out.println("Loading wikipedia categories for WikipediaEntityFactory"); 
		config.entity_factory = new WikipediaEntityFactory(new HashMap<String, String>());
		config.output_dir = "/home/user1/concept_resolution/tmp_results/";
		
		return config;
	}
	
	/**
	 * Worker count, settable with -t; it must be set before createPraGraph because the queue
	 * capacity and the number of end markers both depend on it.
	 */
	private static int num_threads = 1;
	/**
	 * Synchronized so workers can addAll concurrently; it is read for writing only after every
	 * worker has been joined.
	 */
	public static List<String> all_edges;
	
	/**
	 * If the list can't be read, or queuing is interrupted, a message is printed and the method
	 * returns before any worker starts, so no edge file is written.
	 */
	private static void createPraGraph(Configuration config, NpToEntityMapping mapping) {
		long start = System.currentTimeMillis();
		
		try {
			int i = 0;
			BufferedReader reader = new BufferedReader(new FileReader(config.document_list));
			String filename = null;
			// The capacity covers at most limit paths plus one marker per thread, with room to
			// spare, so put never blocks even though no worker is consuming yet. Example: limit
			// 2000 and 1 thread give capacity 2011 for at most 2001 entries.
			stanford_files = new LinkedBlockingQueue<String>(config.limit + num_threads + 10);
			done = new AtomicBoolean(false);
			count = new AtomicInteger(1);
			all_edges = Collections.synchronizedList(new ArrayList<String>());
			
			// Line numbers count from 1. With start 0 and limit 2000 this queues lines 1 to 2000;
			// with start 5 and limit 10 it queues lines 5 to 14.
			while ((filename = reader.readLine()) != null) {
				i++;
				if (i < config.start) {
					continue;
				}
				if (i - Math.max(config.start, 1) >= config.limit) {
					break;
				}
				int num = i - config.start;
				stanford_files.put(config.stanford_base + filename);
			}
			// One end marker per worker thread.
			for (int j = 0; j < num_threads; j++) {
				stanford_files.put(end);
			}
			
			reader.close();
			
		} catch (InterruptedException e) {
			System.out.println("Main thread interrupted...");
			return;
		} catch (IOException e) {
			System.out.println("IOException in createPraGraph");
			return;
		}
		ArrayList<Thread> workers = new ArrayList<Thread>();
		for (int j = 0; j < num_threads; j++) {
			// Every worker shares the same config and mapping objects.
			workers.add(new Thread(new PraWorkerThread(config, mapping), "Worker"));
		}
		for (Thread t : workers) {
			t.start();
		}
		try {
			// Waits for all workers so the edge list is complete before it is written.
			for (Thread t : workers) {
				t.join();
			}
		} catch (InterruptedException e) {
			System.out.println("Main thread interrupted...");
		}
		
		try {
			File outfile = new File(config.output_dir + "pra_edges.tsv");
			// Creates the output directory when it is missing.
			outfile.getParentFile().mkdirs();
			FileWriter writer = new FileWriter(outfile);
			for (String e : all_edges) {
				writer.write(e);
				writer.write("\n");
			}
			writer.close();
		} catch (IOException e) {
			System.out.println("Failed to write edge file");
		}
		long end = System.currentTimeMillis();
		double seconds = (end - start) / 1000.0;
		Logger.log("Time to create PRA graph: " + seconds + " seconds");
	}
	
	/**
	 * Consumes queue entries until the done flag is set, turning each parsed document into PRA
	 * edge strings appended to all_edges.
	 */
	public static class PraWorkerThread implements Runnable {
		private Configuration config;
		private NpToEntityMapping mapping;
		
		public PraWorkerThread(Configuration config, NpToEntityMapping mapping) {
			this.config = config;
			this.mapping = mapping;
		}
		public void run() {
			try {
				while (!done.get()) {
					// Blocks until an entry is available; one end marker is queued per worker, so
					// a worker that is still looping always has an entry to take.
					String filename = stanford_files.take();
					if (filename == end) {
						done.set(true);
						continue;
					}
					Logger.log("Processing file " + filename);
					File xml_file = new File(filename);
					int doc_num = count.getAndIncrement();
					Document doc = doc_factory.createDocument(xml_file);
					Collection<String> edges = PraGraphFromDocument.createPraGraph(doc, doc_num, config.dict, mapping);
					// addAll on the synchronized list holds its lock for the whole batch, so one
					// document's edges stay contiguous in the output.
					all_edges.addAll(edges);
				}
			} catch (InterruptedException e) {
				System.out.println("Worker thread interrupted");
			}
		}
	}
	
	/**
	 * Loads the mapping from np_mapping_file with the configured factory and dictionary;
	 * attested_nps is passed straight through, and main passes null.
	 */
	private static NpToEntityMapping createEntityMapping(Configuration config, Set<String> attested_nps) throws IOException {
		return NpToEntityMapping.fromFile(config.np_mapping_file, config.entity_factory, config.dict, attested_nps, null, null);
	}
	
	/**
	 * Parses options, builds the configuration, then runs mapping creation followed by graph
	 * creation, logging the duration of each phase.
	 */
	public static void main(String[] args) throws IOException, ParserConfigurationException, SAXException {
		Configuration config = null;
		// -1 marks an option as absent, so these values keep the Configuration defaults unless
		// given; -1 itself therefore can't be used as an override.
		int num_iterations = -1;
		int start = -1;
		int limit = -1;
		int prev_entities = -1;
		String output_dir = null;
		String filelist = null;
		boolean output = false;
		boolean wikipedia_config = false;

		LongOpt[] longopts = new LongOpt[8];
		longopts[0] = new LongOpt("doc-start",		LongOpt.REQUIRED_ARGUMENT, null, 's');
		longopts[1] = new LongOpt("num-docs",		LongOpt.REQUIRED_ARGUMENT, null, 'n');
		longopts[2] = new LongOpt("output",			LongOpt.NO_ARGUMENT, null, 'o');
		longopts[3] = new LongOpt("output-dir",		LongOpt.REQUIRED_ARGUMENT, null, 'd');
		longopts[4] = new LongOpt("wikipedia",		LongOpt.NO_ARGUMENT, null, 'w');
		longopts[5] = new LongOpt("prev-entities",	LongOpt.REQUIRED_ARGUMENT, null, 'p');
		longopts[6] = new LongOpt("num-threads",	LongOpt.REQUIRED_ARGUMENT, null, 't');
		longopts[7] = new LongOpt("filelist",		LongOpt.REQUIRED_ARGUMENT, null, 'l');
		// Short forms of the long options; a trailing colon marks an option that takes an
		// argument.
		String options = "l:t:p:s:n:d:ow";
		
		Getopt g = new Getopt("RunInference", args, options, longopts);
		int c;
		while ((c = g.getopt()) != -1) {
			switch (c) {
			case 's':
				start = Integer.parseInt(g.getOptarg());
				break;
			case 'l':
				filelist = g.getOptarg();
				break;
			case 'n':
				limit = Integer.parseInt(g.getOptarg());
				break;
			case 't':
				num_threads = Integer.parseInt(g.getOptarg());
				break;
			case 'd':
				output_dir = g.getOptarg();
				break;
			case 'p':
				prev_entities = Integer.parseInt(g.getOptarg());
				break;
			case 'o':
				output = true;
			break;
			case 'w':
				wikipedia_config = true;
				break;
			// Getopt returns '?' for an unknown option or a missing argument, and the program then
			// exits with status 1.
			case '?':
				System.exit(1);
			}
		}

		if (wikipedia_config) {
			config = wikipediaConfiguration();
		} else {
			config = nellConfiguration();
		}

		if (start != -1) {
			config.start = start;
		}
		if (limit != -1) {
			config.limit = limit;
		}
		if (prev_entities != -1) {
			config.prev_entities = prev_entities;
		}
		config.output = output;
		if(output_dir != null) {
			config.output_dir = output_dir;
		}
		if (filelist != null) {
			config.document_list = new File(filelist);
		}

		// Stops when the output directory already exists, so an earlier run's edge file and log
		// are not overwritten.
		File output_file = new File(config.output_dir);
		if (output_file.exists()) {
			System.out.println("Output directory " + config.output_dir + " already exists.  Exiting...");
			return;
		}


		Logger.setLogFile(config.output_dir + "main.log");
		if (wikipedia_config) {
			Logger.log("Using Wikipedia configuration");
		} else {
			Logger.log("Using NELL configuration");
		}
		Logger.log("Doing " + config.num_iterations + " iterations");
		Logger.log("Starting at document " + config.start);
		Logger.log("Using " + config.limit + " documents");
		if (config.output) {
			Logger.log("Logging verbose output to " + config.output_dir);
		} else {
			Logger.log("Not logging verbose output");
		}

		Logger.log("Creating Entity Mapping");
		
		long start_time = System.currentTimeMillis();
		NpToEntityMapping np_mapping = createEntityMapping(config, null);
		long end = System.currentTimeMillis();
		double seconds = (end - start_time) / 1000.0;
		Logger.log("Time to create entity mapping: " + seconds + " seconds");
	
		Logger.log("Creating PRA graph file");
		createPraGraph(config, np_mapping);
	}
}
