/*
 * Command-line driver that builds a GraphChi edge file from a corpus in three sequential phases.
 * main parses options into a NELL or Wikipedia configuration and refuses to run if the output
 * directory exists. Worker threads then parse the listed files into documents, and the noun-phrase
 * strings those documents contain are collected. The NP-to-entity mapping is loaded with them, and
 * worker threads turn each document into edges written to graph_chi_edges.tsv. Both parallel
 * phases share the static done flag, counter and queue fields, which each phase resets before
 * starting its threads, so the phases must not overlap.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.main;

import edu.cmu.ml.rtw.users.matt.document.Document;
import edu.cmu.ml.rtw.users.matt.document.DocumentFactory;
import edu.cmu.ml.rtw.users.matt.document.Node;
import edu.cmu.ml.rtw.users.matt.document.Sentence;
import edu.cmu.ml.rtw.users.matt.document.StanfordDocumentFactory;
import edu.cmu.ml.rtw.users.matt.entityresolution.config.Configuration;
import edu.cmu.ml.rtw.users.matt.entityresolution.config.NellConfiguration;
import edu.cmu.ml.rtw.users.matt.entityresolution.config.WikipediaConfiguration;
import edu.cmu.ml.rtw.users.matt.entityresolution.graph.GraphChiFromDocument;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NodeFeatureExtractor;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NpToEntityMapping;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CreateGraphChiGraph {

  private static DocumentFactory doc_factory = new StanfordDocumentFactory();
  private static NodeFeatureExtractor extractor = new NodeFeatureExtractor();
  
  /**
   * Filled by the corpus workers; synchronized because several threads add to it at once.
   */
  public static List<Document> concurrent_corpus;
  /**
   * Holds full paths of the files to parse, followed by one end_str per worker.
   */
  public static LinkedBlockingQueue<String> stanford_files;


  /**
   * Gets the set of noun phrases that actually appear in the given corpus.
   */
  private static Set<String> getAttestedNounPhrases(Collection<Document> corpus, Dictionary dict) {
    Set<String> attested_nps = new HashSet<String>();
    for (Document doc : corpus) {
      for (Sentence s : doc.getSentences()) {
        for (Node np : s.getNonDuplicateNounPhrases()) {
          // Only the values of each lookup map are used, turned back into strings through dict;
          // the keys are ignored.
          for (Map.Entry<String, Integer> entry : extractor.getLookupStrings(np, dict).entrySet()) {
            attested_nps.add(dict.getString(entry.getValue()));
          }
        }
      }
    }
    return attested_nps;
  }
  
  // A distinct instance, so workers recognise the end marker by identity.
  public static final String end_str = new String("____END____");
  /**
   * Set from the --num-threads option before either phase runs; it sizes both worker pools and the
   * number of end markers queued.
   */
  public static int num_threads = 1;
  /**
   * Set by the first worker that takes an end marker. Markers are queued after all real items, so
   * by then none remain to be taken, and other workers leave their loop after their current item.
   */
  public static AtomicBoolean done;
  /**
   * Reset to 1 in each phase; the graph phase uses it to hand out document numbers.
   */
  public static AtomicInteger count;
  public static LinkedBlockingQueue<Document> docs;

  /**
   * Reads the file list and takes config.limit lines from line config.start on, counting from 1.
   * For example, start 1 and limit 2 take lines 1 and 2. Workers parse the
   * files. The returned list follows completion order, not file-list order.
   */
  private static List<Document> createCorpus(Configuration config) {
    long start = System.currentTimeMillis();
    concurrent_corpus = Collections.synchronizedList(new ArrayList<Document>());
    done = new AtomicBoolean(false);
    count = new AtomicInteger(1);
    // Capacity covers at most config.limit file names plus one marker per thread, so every put
    // below completes even though no worker has started to drain the queue.
    stanford_files = new LinkedBlockingQueue<String>(config.limit + 1 + num_threads);
    try {
      int i = 0;
      BufferedReader reader = new BufferedReader(new FileReader(config.document_list));
      String filename = null;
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
      // One marker per worker, so a worker still blocked on take can always receive one.
      for (int j = 0; j < num_threads; j++) {
        stanford_files.put(end_str);
      }
      reader.close();
    } catch (InterruptedException e) {
      System.out.println("Main thread interrupted in createCorpus...");
    } catch (IOException e) {
      System.out.println("IOException in createCorpus");
      for (int j = 0; j < num_threads; j++) {
        // offer does not block, so markers are still queued after a read failure, and workers end
        // after parsing the files read so far.
        stanford_files.offer(end_str);
      }
    }
    ArrayList<Thread> workers = new ArrayList<Thread>();
    for (int j = 0; j < num_threads; j++) {
      workers.add(new Thread(new CorpusWorkerThread(config), "Worker"));
    }
    for (Thread t : workers) {
      t.start();
    }
    try {
      for (Thread t : workers) {
        t.join();
      }
    } catch (InterruptedException e) {
      System.out.println("Main thread interrupted in createCorpus...");
    }
    long end = System.currentTimeMillis();
    double seconds = (end - start) / 1000.0;
    Logger.log("Time to load corpus: " + seconds + " seconds"); 
    // Copied into a plain list once all workers have joined; its order is the order in which
    // parsing finished.
    return new ArrayList<Document>(concurrent_corpus);
  }
 
  public static class CorpusWorkerThread implements Runnable {
    private Configuration config;
    public CorpusWorkerThread(Configuration config) {
      this.config = config;
    }
      public void run() {
        try {
          while (!done.get()) {
            String filename = stanford_files.take();
            // Identity comparison against the shared marker instance, so a file whose name merely
            // equals the marker text is still parsed.
            if (filename == end_str) {
              done.set(true);
            } else {
              // Logs the number of files still waiting whenever it is a multiple of
              // config.output_rate.
              int i = stanford_files.size();
              if (i % config.output_rate == 0) {
                Logger.log(i);
              }
              File xmlFile = new File(filename);
              count.getAndIncrement();
              Document doc = doc_factory.createDocument(xmlFile);
              concurrent_corpus.add(doc);
            }
          }
        } catch (InterruptedException e) {
          System.out.println("Worker thread interrupted");
        }
      }
  }
  
  /**
   * Sentinel compared by identity in the graph workers; it is never passed to the graph builder.
   */
  public static final Document end = new Document(null, null, null);
  /**
   * Each worker adds one document's edges in a single addAll call, which the synchronized wrapper
   * performs under its lock. A document's edges therefore stay contiguous, while documents appear
   * in the order workers finish them.
   */
  public static List<String> all_edges;
  
  /**
   * Builds the GraphChi edge list for the corpus and writes it to the output directory.
   */
  private static void createGraphChiGraph(Configuration config, Collection<Document> corpus, 
      NpToEntityMapping mapping) {
    Dictionary dict = config.dict;
    long start = System.currentTimeMillis();
    all_edges = Collections.synchronizedList(new ArrayList<String>());
    // Capacity exceeds the corpus plus markers, so the puts finish before any worker is started.
    docs = new LinkedBlockingQueue<Document>(corpus.size() + num_threads + 10);
    done = new AtomicBoolean(false);
    count = new AtomicInteger(1);
    try {
      for (Document d : corpus) {
        docs.put(d);
      }
      for (int i = 0; i < num_threads; i++) {
        docs.put(end);
      }
    } catch (InterruptedException e) {
      System.out.println("Main thread interrupted...");
    }
    ArrayList<Thread> workers = new ArrayList<Thread>();
    for (int j = 0; j < num_threads; j++) {
      workers.add(new Thread(new GraphChiWorkerThread(dict, mapping), "Worker"));
    }
    for (Thread t : workers) {
      t.start();
    }
    try {
      for (Thread t : workers) {
        t.join();
      }
    } catch (InterruptedException e) {
      System.out.println("Main thread interrupted...");
    }
    try {
      // main makes output_dir end with a slash, so the file lands inside it; mkdirs creates that
      // directory if it is missing.
      File outfile = new File(config.output_dir + "graph_chi_edges.tsv");
      outfile.getParentFile().mkdirs();
      FileWriter writer = new FileWriter(outfile);
      // Read only after every worker has joined, so no thread is still adding.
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
    Logger.log("Time to create GraphChi graph: " + seconds + " seconds");
  }
  
  public static class GraphChiWorkerThread implements Runnable {
    private Dictionary dict;
    private NpToEntityMapping mapping;

    public GraphChiWorkerThread(Dictionary dict, NpToEntityMapping mapping) {
      this.dict = dict;
      this.mapping = mapping;
    }

    public void run() {
      try {
        while (!done.get()) {
          Document d = docs.take();
          if (d == end) {
            done.set(true);
          } else {
            // Numbers come from the shared counter in the order documents are taken, starting at
            // 1. They are unique but need not match corpus order, and they become the d<number>
            // prefix of every node name for that document.
            int doc_num = count.getAndIncrement();
            if (doc_num % 100 == 0) {
              Logger.log(doc_num);
            }

            Collection<String> edges = GraphChiFromDocument.createGraphChiGraph(d, doc_num, dict, mapping);
            all_edges.addAll(edges);
          }
        }
      } catch (InterruptedException e) {
        System.out.println("Worker thread interrupted");
      }
    }
  }
  
  /**
   * Creates the mapping from noun phrases to concepts.
   */
  private static NpToEntityMapping createEntityMapping(Configuration config, Set<String> attested_nps, Set<Entity> attested_entities) throws IOException {
    return NpToEntityMapping.fromFile(config.np_mapping_file, config.entity_factory, config.dict, attested_nps, attested_entities, null);
  }
  
  public static void main(String[] args) throws IOException {
    Configuration config = null;

    // -1 marks an option that was not given, so only supplied values override the configuration
    // defaults.
    int num_iterations = -1;
    int start = -1;
    int limit = -1;
    int prev_entities = -1;
    String output_dir = null;
    String filelist = null;
    boolean output = false;
    boolean wikipedia_config = false;

    LongOpt[] longopts = new LongOpt[8];
    longopts[0] = new LongOpt("doc-start", LongOpt.REQUIRED_ARGUMENT, null, 's');
    longopts[1] = new LongOpt("num-docs", LongOpt.REQUIRED_ARGUMENT, null, 'n');
    longopts[2] = new LongOpt("output", LongOpt.NO_ARGUMENT, null, 'o');
    longopts[3] = new LongOpt("output-dir", LongOpt.REQUIRED_ARGUMENT, null, 'd');
    longopts[4] = new LongOpt("wikipedia", LongOpt.NO_ARGUMENT, null, 'w');
    longopts[5] = new LongOpt("prev-entities", LongOpt.REQUIRED_ARGUMENT, null, 'p');
    longopts[6] = new LongOpt("num-threads", LongOpt.REQUIRED_ARGUMENT, null, 't');
    longopts[7] = new LongOpt("filelist", LongOpt.REQUIRED_ARGUMENT, null, 'l');

    // Short options mirror the long ones; a trailing colon marks an option that takes an argument.
    String options = "l:t:p:s:n:d:ow";
    Getopt g = new Getopt("RunInference", args, options, longopts);
    int c;
    while ((c = g.getopt()) != -1) {
      switch (c) {
        case 'w':
          wikipedia_config = true;
          break;
        case 'l':
        	filelist = g.getOptarg();
        	break;
        case 'p':
          prev_entities = Integer.parseInt(g.getOptarg());
          break;
        case 'd':
          output_dir = g.getOptarg();
          break;
        case 's':
          start = Integer.parseInt(g.getOptarg());
          break;
        case 't':
          num_threads = Integer.parseInt(g.getOptarg());
          break;
        case 'n':
          limit = Integer.parseInt(g.getOptarg());
          break;
        case 'o':
          output = true;
          break;
        // Getopt returns '?' for an unknown option or a missing argument, and the program then
        // exits with status 1.
        case '?':
          System.exit(1);
          break;
        default:
          break;
      }
    }
    if (wikipedia_config) {
      config = new WikipediaConfiguration();
    } else {
      config = new NellConfiguration();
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
    if (output_dir != null) {
      config.output_dir = output_dir;
    }
    // Later paths are built by plain concatenation onto this directory, so it must end in a slash.
    if (!config.output_dir.endsWith("/")) {
      config.output_dir = config.output_dir + "/";
    }
    if (filelist != null) {
    	config.document_list = new File(filelist);
    }
    File output_file = new File(config.output_dir);
    // Refuses to overwrite earlier results, and exits before the log file is set.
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
    // Runs after every override above is stored on the configuration and before any phase reads
    // it.
    config.finish();

    Logger.log("Loading corpus to memory");
    List<Document> corpus = createCorpus(config);
    
    // First, compute the set of noun phrases we need to worry about, and
    // create the map from NPs to concepts.
    Set<String> corpus_nps = getAttestedNounPhrases(corpus, config.dict);
    // Starts empty and synchronized; it is handed to the mapping loader together with the attested
    // phrases.
    Set<Entity> corpus_entities = Collections.synchronizedSet(new HashSet<Entity>());
    Logger.log("Loading np to concept mapping");
    long start_time = System.currentTimeMillis();
    NpToEntityMapping np_mapping = createEntityMapping(
    		config, corpus_nps, corpus_entities);
    long end = System.currentTimeMillis();
    double seconds = (end - start_time) / 1000.0;
    Logger.log("Time to create entity mapping: " + seconds + " seconds");
    
    Logger.log("Getting relations from the KB");
    start_time = System.currentTimeMillis();
    end = System.currentTimeMillis();
    seconds = (end - start_time) / 1000.0;
    Logger.log("Time to load relations: " + seconds + " seconds");
    
    Logger.log("Creating GraphChi graph file");
    // Runs only after the corpus phase has joined its workers, since both phases reset and reuse
    // the same static fields.
    createGraphChiGraph(config, corpus, np_mapping);
    
  }
}
