/*
 * Runs entity resolution from the command line. main builds a Configuration from the options, then
 * runInference converts the listed Stanford documents into mention files, loads those files into a
 * Corpus, builds the noun-phrase-to-entity mapping and KB features, and then alternates labeling
 * with parameter re-estimation. Both loading phases use the same producer/consumer scheme: the
 * calling thread queues every path plus one sentinel per worker, then starts num_threads workers
 * that drain the queue and stop through the shared done flag. Static fields carry state between
 * the steps, so setupConfig must run before createMentionFiles, and createCorpus must run before
 * any evaluation, which reads hand_annotated_docs.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.main;

import edu.cmu.ml.rtw.users.matt.document.Document;
import edu.cmu.ml.rtw.users.matt.document.DocumentFactory;
import edu.cmu.ml.rtw.users.matt.document.StanfordDocumentFactory;
import edu.cmu.ml.rtw.users.matt.entityresolution.config.Configuration;
import edu.cmu.ml.rtw.users.matt.entityresolution.config.NellConfiguration;
import edu.cmu.ml.rtw.users.matt.entityresolution.config.WikipediaConfiguration;
import edu.cmu.ml.rtw.users.matt.entityresolution.evaluation.CoreferenceEvaluator;
import edu.cmu.ml.rtw.users.matt.entityresolution.evaluation.CrfOutputter;
import edu.cmu.ml.rtw.users.matt.entityresolution.evaluation.Evaluator;
import edu.cmu.ml.rtw.users.matt.entityresolution.evaluation.KnownReferentEvaluator;
import edu.cmu.ml.rtw.users.matt.entityresolution.evaluation.Outputter;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Corpus;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.DocumentToMentionSet;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.EntityAssignment;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Mention;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.MentionSet;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NodeFeatureExtractor;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NpToEntityMapping;
import edu.cmu.ml.rtw.users.matt.entityresolution.model.BaselineStanfordModel;
import edu.cmu.ml.rtw.users.matt.entityresolution.model.BetterBaselineStanfordModel;
import edu.cmu.ml.rtw.users.matt.entityresolution.model.CrfModel;
import edu.cmu.ml.rtw.users.matt.entityresolution.model.HeuristicModel;
import edu.cmu.ml.rtw.users.matt.entityresolution.model.Model;
import edu.cmu.ml.rtw.users.matt.entityresolution.training.CombinedParameterEstimator;
import edu.cmu.ml.rtw.users.matt.util.Logger;
import edu.cmu.ml.rtw.util.Pair;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

class RunInference {

    /**
     * Documents whose mention-file path contains "stanford_hand_annotated". The corpus workers
     * fill it, every iteration evaluates it separately, and runInference adds each one to the
     * output corpus.
     */
    public static List<MentionSet> hand_annotated_docs;

    /**
     * Work queue for createMentionFiles; each pair is (Stanford XML path, mention file path to
     * write).
     */
    public static LinkedBlockingQueue<Pair<String, String>> mention_files;
    /**
     * Sentinel pair. Workers compare by reference, so only this instance stops them, never a pair
     * with equal text.
     */
    public static final Pair<String, String> end = new Pair<String, String>("END","END");
    /**
     * Set by the first worker that takes a sentinel; other workers then leave their loop at the
     * next check or on their own sentinel. Each loading phase replaces it with a new flag.
     */
    public static AtomicBoolean done;
    /**
     * Worker count for both loading phases and for the evaluators. It is set by --num-threads in
     * setupConfig, so that must run first.
     */
    private static int num_threads=1;
    private static DocumentFactory doc_factory = new StanfordDocumentFactory();
    private static NodeFeatureExtractor extractor = new NodeFeatureExtractor();

    /**
     * Writes a .mention file, using num_threads workers, for each listed document in the
     * start/limit window that lacks one, and returns once all workers have joined. Mention files
     * that already exist are left untouched, so a rerun converts only what is missing.
     */
    public static void createMentionFiles(Configuration config) {
        Logger.startTimer("create mention files");
        try {

            int i = 0;
            BufferedReader reader = new BufferedReader(new FileReader(config.document_list));
            String filename = null;
            // Holds at most limit documents plus one sentinel per worker, so put never blocks
            // while the queue is filled before any worker starts.
            mention_files = new LinkedBlockingQueue<Pair<String, String>>(config.limit + num_threads + 10);
            done = new AtomicBoolean(false);

            while ((filename = reader.readLine()) != null) {
                i += 1;
                // Lines are 1-based; with start=3 and limit=2, lines 3 and 4 are queued (num 0
                // to 1), so limit documents in all.
                if (i < config.start) continue;
                if (i - Math.max(config.start, 1) >= config.limit) break;

                int num = i - config.start;

                // Replaces the extension after the last '.' with .mention, e.g. doc1.stanford
                // becomes doc1.mention. Each listed name must contain a '.', or lastIndexOf gives
                // -1 and substring throws.
                String ment_filename = filename.substring(0, filename.lastIndexOf('.')) + ".mention";
                File mention_file = new File(config.mention_base + ment_filename);
                // Skipping here, rather than in the workers, keeps already converted documents out
                // of the queue entirely.
                if (mention_file.exists()) continue;

                mention_files.put(new Pair<String, String>(config.stanford_base + filename, config.mention_base + ment_filename));
            }
            // One sentinel per worker, so a worker still blocked in take() is released even after
            // another worker has set done.
            for (int j = 0; j < num_threads; j++) {
                mention_files.put(end);
            }
            reader.close();
        } catch (InterruptedException e) {
            System.out.println("Main thread interrupted...");
        } catch (IOException e) {
            System.out.println("IOException in createMentionFiles");
            e.printStackTrace();
            // Rethrown unchecked so the whole run stops instead of converting a partial list.
            throw new RuntimeException(e);
        }

        // Workers start only after the queue is completely filled, sentinels included.
        ArrayList<Thread> workers = new ArrayList<Thread>();
        for (int j = 0; j < num_threads; j++) {
            workers.add(new Thread(new MentionWorkerThread(config), "Worker"));
        }
        
        for (Thread t : workers) {
            t.start();
        }

        // Joining guarantees every mention file has been written before createCorpus starts
        // reading them.
        try {
            for (Thread t : workers) {
                t.join();
            }
        } catch (InterruptedException e) {
            System.out.println("Main thread interrupted...");
        }
        Logger.stopTimer("create mention files");
        Logger.logTimer("create mention files");
    }

    /**
     * Consumer for createMentionFiles: parses each Stanford XML file into a Document, converts it
     * to a MentionSet and writes that set to its mention path.
     */
    public static class MentionWorkerThread implements Runnable {

        private Configuration config;

        public MentionWorkerThread(Configuration config) {
            this.config = config;
        }

        public void run() {
            try {
                while (!done.get()) {
                    Pair<String, String> filenames = mention_files.take();
                    // Reference check against the end sentinel; setting done makes every worker
                    // leave its loop at its next check.
                    if (filenames == end) {
                        done.set(true);
                        continue;
                    }

                    String filename = filenames.getLeft();
                    File mention_file = new File(filenames.getRight());

                    Logger.log(filename);
                    File xmlFile = new File(filename);
                    // Each document gets a new Dictionary, passed as both dictionary arguments to
                    // convert and to writeToFile.
                    Dictionary dict = new Dictionary();
                    List<String> noun_groups = new ArrayList<String>();
                    String[] file_parts = filename.split("/");
                    String lookup = file_parts[file_parts.length - 1];
                    try {
                        Document doc = doc_factory.createDocument(xmlFile);
                        MentionSet mentions = DocumentToMentionSet.convert(doc, dict, dict, config.entity_factory, extractor, 20);
                        mentions.writeToFile(mention_file, dict, dict);
                    } catch (IOException e) {
                        System.out.println("MentionWorker thread threw IOException");
                        System.out.println(e);
                    }
                }
            } catch (InterruptedException e) {
                System.out.println("Worker thread interrupted");
            }
        }
    }


    /**
     * new String makes a distinct object, so the identity check in CorpusWorkerThread matches only
     * this sentinel and never a queued path with the same text.
     */
    public static final String end_str = new String("____END____");
    /**
     * Filled concurrently by the corpus workers, hence synchronized. With several workers the
     * document order depends on thread timing, not on the document list.
     */
    public static List<MentionSet> concurrent_corpus;
    public static LinkedBlockingQueue<String> doc_files;
    /**
     * Loads every mention file in the same start/limit window into memory with num_threads workers
     * and wraps the result in a Corpus. Unlike createMentionFiles, it queues each path whether or
     * not that file was written in this run. It also resets hand_annotated_docs.
     */
    public static Corpus createCorpus(Configuration config) {
        hand_annotated_docs = Collections.synchronizedList(new ArrayList<MentionSet>());
        long start = System.currentTimeMillis();
        Logger.startTimer("create corpus");
        concurrent_corpus = Collections.synchronizedList(new ArrayList<MentionSet>());
        try {
            int i = 0;
            BufferedReader reader = new BufferedReader(new FileReader(config.document_list));
            String filename = null;
            doc_files = new LinkedBlockingQueue<String>(config.limit + num_threads + 10);
            // A new flag is needed because the mention-phase workers left the previous one set to
            // true; reusing it would make these workers exit before taking anything.
            done = new AtomicBoolean(false);

            while ((filename = reader.readLine()) != null) {
                i += 1;
                if (i < config.start) continue;
                if (i - Math.max(config.start, 1) >= config.limit) break;

                int num = i - config.start;

                String ment_filename = filename.substring(0, filename.lastIndexOf('.')) + ".mention";
                doc_files.put(config.mention_base + ment_filename);
            }
            for (int j = 0; j < num_threads; j++) {
                doc_files.put(end_str);
            }
            reader.close();
        } catch (InterruptedException e) {
            System.out.println("Main thread interrupted in createCorpus...");
        } catch (IOException e) {
            System.out.println("IOException in createCorpus");
            throw new RuntimeException(e);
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
        Logger.stopTimer("create corpus");
        Logger.logTimer("create corpus");
        return new Corpus(concurrent_corpus);
    }

    /**
     * Consumer for createCorpus: loads each queued mention file into a MentionSet and adds it to
     * the shared lists.
     */
    public static class CorpusWorkerThread implements Runnable {

        private Configuration config;

        public CorpusWorkerThread(Configuration config) {
            this.config = config;
        }

        public void run() {
            try {
                while (!done.get()) {
                    String filename = doc_files.take();
                    if (filename == end_str) {
                        done.set(true);
                        continue;
                    }

                    // Progress is logged from the number of entries still queued, pending
                    // sentinels included, e.g. with output_rate 100 it logs at 300, 200 and 100
                    // remaining. output_rate must be nonzero or the modulus throws.
                    int i = doc_files.size();
                    if (i % config.output_rate == 0) {
                        Logger.log(i);
                    }

                    File mention_file = new File(filename);

                    MentionSet doc;
                    try {
                        // config.dict and config.discourse_dict are the same objects for every
                        // worker.
                        doc = MentionSet.fromFile(mention_file, config.entity_factory, config.dict, config.discourse_dict);
                    } catch (IOException e) {
                        System.out.println("CorpusWorker thread threw IOException");
                        System.out.println(e);
                        // A file that fails to load is dropped from the corpus, and the worker
                        // goes on with the next path.
                        continue;
                    }
                    concurrent_corpus.add(doc);

                    // Hand-annotated documents are recognised only by this substring in their
                    // path; they stay in the main corpus as well.
                    if (filename.contains("stanford_hand_annotated")) {
                        hand_annotated_docs.add(doc);
                    }
                }
            } catch (InterruptedException e) {
                System.out.println("Worker thread interrupted");
            }
        }
    }

    /**
     * Collects the text of every lookup string of every mention in the corpus, turning indices
     * back into strings through dict; duplicates collapse in the set.
     */
    public static Set<String> getAttestedNounPhrases(Corpus corpus, Dictionary dict) {
        Set<String> attested_nps = new HashSet<String>();
        for (MentionSet doc : corpus.getDocuments()) {
            for (Mention np : doc.getMentions()) {
                for (Integer s : np.getLookupStrings().values()) {
                    attested_nps.add(dict.getString(s));
                }
            }
        }
        return attested_nps;
    }

    /**
     * Maps the dictionary index of each proper mention's "expanded proper head" lookup string to
     * the index of its last space-separated word, e.g. "new york city" maps to the index of
     * "city". Other lookup keys and non-proper mentions are ignored. A one-word string maps to
     * dict.getIndex of itself.
     */
    public static Map<Integer, Set<Integer>> getNpEquivalences(Corpus corpus,
                                                                           Dictionary dict) {
        Map<Integer, Set<Integer>> equivalences = new HashMap<Integer, Set<Integer>>();
        for (MentionSet doc : corpus.getDocuments()) {
            for (Mention np : doc.getMentions()) {
                if (!np.isProper()) continue;
                for (Map.Entry<String, Integer> s : np.getLookupStrings().entrySet()) {
                    if (!s.getKey().equals("expanded proper head")) continue;
                    int index = s.getValue();
                    String string = dict.getString(index);
                    String[] parts = string.split(" ");
                    int other_index = dict.getIndex(parts[parts.length - 1]);
                    // The set is created on first use, so mentions sharing the same head string
                    // add to one set and repeated targets collapse.
                    Set<Integer> equi = equivalences.get(index);
                    if (equi == null) {
                        equi = new HashSet<Integer>();
                        equivalences.put(index, equi);
                    }
                    equi.add(other_index);
                }
            }
        }
        return equivalences;
    }


    /**
     * Delegates to NpToEntityMapping.fromFile with the configured mapping file. runInference
     * passes an empty attested_entities set here and afterwards hands that same set to
     * initializeKbFeatures.
     */
    public static NpToEntityMapping createEntityMapping(Configuration config, 
                                                        Set<String> attested_nps, 
                                                        Set<Entity> attested_entities, 
                                                        Map<Integer, Set<Integer>> equivalences
                                                       ) throws IOException {
        return NpToEntityMapping.fromFile(config.np_mapping_file, config.entity_factory, config.dict, attested_nps, attested_entities, equivalences);

    }

    /**
     * Parses short and long options with GNU getopt, picks WikipediaConfiguration when -w is given
     * and NellConfiguration otherwise, applies the overrides, and refuses to run if the output
     * directory already exists. As a side effect it sets the static num_threads.
     */
    public static Configuration setupConfig(String[] args) throws IOException {
        Configuration config = null;
        // -1 marks an option as not given, so the configuration default stays; an explicit -1 on
        // the command line therefore has the same effect as leaving the option out.
        int num_iterations = -1;
        int start = -1;
        int limit = -1;
        int prev_entities = -1;
        String output_dir = null;
        String filelist = null;
        boolean output = false;
        boolean wikipedia_config = false;

        LongOpt[] longopts = new LongOpt[9];
        longopts[0] = new LongOpt("iterations", LongOpt.REQUIRED_ARGUMENT, null, 'i');
        longopts[1] = new LongOpt("doc-start", LongOpt.REQUIRED_ARGUMENT, null, 's');
        longopts[2] = new LongOpt("num-docs", LongOpt.REQUIRED_ARGUMENT, null, 'n');
        longopts[3] = new LongOpt("output", LongOpt.NO_ARGUMENT, null, 'o');
        longopts[4] = new LongOpt("output-dir", LongOpt.REQUIRED_ARGUMENT, null, 'd');
        longopts[5] = new LongOpt("wikipedia", LongOpt.NO_ARGUMENT, null, 'w');
        longopts[6] = new LongOpt("prev-entities", LongOpt.REQUIRED_ARGUMENT, null, 'p');
        longopts[7] = new LongOpt("num-threads", LongOpt.REQUIRED_ARGUMENT, null, 't');
        longopts[8] = new LongOpt("filelist", LongOpt.REQUIRED_ARGUMENT, null, 'l');
        
        // A trailing colon marks an option that takes an argument; o and w are plain flags,
        // matching the long options above.
        String options = "l:t:p:i:s:n:d:ow";
        
        Getopt g = new Getopt("RunInference", args, options, longopts);
        int c;
        while ((c = g.getopt()) != -1) {
            switch (c) {
                case 'i':
                    num_iterations = Integer.parseInt(g.getOptarg());
                    break;
                case 's':
                    start = Integer.parseInt(g.getOptarg());
                    break;
                case 'n':
                    limit = Integer.parseInt(g.getOptarg());
                    break;
                case 'd':
                    output_dir = g.getOptarg();
                    break;
                case 'o':
                    output = true;
                    break;
                case 'w':
                    wikipedia_config = true;
                    break;
                case 'p':
                    prev_entities = Integer.parseInt(g.getOptarg());
                    break;
                case 'l':
                    filelist = g.getOptarg();
                    break;
                case 't':
                    // Stored in the static field rather than in the configuration.
                    num_threads = Integer.parseInt(g.getOptarg());
                    break;
                // getopt returns '?' for an unknown option or a missing argument, and the program
                // then exits with status 1.
                case '?':
                    System.exit(1);
            }
        }

        if (wikipedia_config) {
            config = new WikipediaConfiguration();
        } else {
            config = new NellConfiguration();
        }

        if (num_iterations != -1) config.num_iterations = num_iterations;
        if (start != -1) config.start = start;
        if (limit != -1) config.limit = limit;
        if (prev_entities != -1) config.prev_entities = prev_entities;
        // Always assigned, so verbose output is off unless -o is given, whatever the configuration
        // default is.
        config.output = output;
        if (output_dir != null) config.output_dir = output_dir;
        // The trailing slash lets later concatenations such as output_dir + "main.log" form paths
        // inside the directory.
        if (!config.output_dir.endsWith("/")) {
            config.output_dir += "/";
        }
        if (filelist != null) {
            config.document_list = new File(filelist);
        }


        File output_file = new File(config.output_dir);
        // A run never writes into an existing directory; reusing an output path ends the program
        // with status -1 before the log file is set.
        if (output_file.exists()) {
            System.out.println("Output directory " + config.output_dir + " already exists. Exiting.");
            System.exit(-1);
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

        // finish runs only after all command-line overrides are applied, so it sees the final
        // values.
        config.finish();

        return config;
    }

    /**
     * Runs the full pipeline in order: mention files, corpus, attested phrases and equivalences,
     * entity mapping, KB features and CRF model, then a baseline run, a heuristic run and
     * num_iterations model iterations, all timed through Logger.
     */
    public static void runInference(Configuration config) throws IOException {
        Logger.log("Converting Stanford files to mention files");
        createMentionFiles(config);
        Logger.log("Loading corpus to memory");
        Corpus corpus = createCorpus(config);
        Logger.log("Getting attested noun phrases");
        Set<String> corpus_nps = getAttestedNounPhrases(corpus, config.dict);
        Logger.log("Getting noun phrase equivalences");
        Map<Integer, Set<Integer>> equivalences = getNpEquivalences(corpus, config.dict);
        // Starts empty and synchronized; it goes to createEntityMapping and then to
        // initializeKbFeatures.
        Set<Entity> corpus_entities = Collections.synchronizedSet(new HashSet<Entity>());

        Logger.log("Loading np to concept mapping");
        Logger.startTimer("load np to concept mapping");
        NpToEntityMapping np_mapping = createEntityMapping(config, corpus_nps, corpus_entities, equivalences);
        Logger.stopTimer("load np to concept mapping");
        Logger.logTimer("load np to concept mapping");

        Logger.startTimer("initialize kb");
        config.initializeKbFeatures(corpus_entities, config.kb_feature_file);
        Logger.stopTimer("initialize kb");
        Logger.logTimer("initialize kb");

        // Dropping these references lets the attested sets be garbage collected before sampling,
        // if nothing else holds them.
        corpus_nps = null;
        corpus_entities = null;

        CrfModel model = new CrfModel(config.sem_params, 
                                      config.discourse_params, 
                                      config.dict,
                                      config.kb_params,
                                      config.kb_features,
                                      config.null_entity,
                                      np_mapping
                                     );

        List<MentionSet> output_docs = new ArrayList<MentionSet>();
        int num_docs = corpus.getDocuments().size();
        // Math.random() lies in [0,1), so with 5 documents a draw of 0.73 gives 3.65, truncated to
        // 3, the fourth document. An empty corpus leaves toOutput null and getFilename below
        // throws.
        int output_doc = (int) (Math.random() * num_docs);
        if (output_doc > num_docs - 1) {
            output_doc = num_docs - 1;
        }
        MentionSet toOutput = null;
        int k = 0;
        for (MentionSet d : corpus.getDocuments()) {
            if (output_doc == k) {
                toOutput = d;
            }
            k++;
        }
        Logger.log("Adding " + toOutput.getFilename() + " as an output document");
        output_docs.add(toOutput);
        for (MentionSet doc : hand_annotated_docs) {
            // contains uses equals, so the randomly chosen document is not added twice when it is
            // also hand-annotated.
            if (!output_docs.contains(doc)) {
                output_docs.add(doc);
                Logger.log("Adding " + doc.getFilename() + " as an output document");
            }
        }
        Corpus outputCorpus = new Corpus(output_docs);

        Collection<Outputter> outputters = new ArrayList<Outputter>();
        Logger.log("Adding CrfOutputter");
        outputters.add(new CrfOutputter(config.output_dir + "detailed_output", np_mapping));

        Collection<Evaluator> evaluators = new ArrayList<Evaluator>();
        Logger.log("Adding Coreference Evaluator");
        Evaluator e = new CoreferenceEvaluator(config.output_dir, config.dict, config.null_entity);
        e.setNumThreads(num_threads);
        evaluators.add(e);

        Logger.log("Adding Known Referent Evaluator");
        e = new KnownReferentEvaluator(config.output_dir, config.dict, np_mapping, config.null_entity);
        e.setNumThreads(num_threads);
        evaluators.add(e);


        // Always true, so a baseline is scored before the heuristic run and again after every
        // model iteration.
        boolean evaluate_baseline = true;
        // One assignment object is passed to every oneIteration call below, baseline runs
        // included.
        EntityAssignment assignment = new EntityAssignment();
        if (evaluate_baseline) {
            Logger.log("Evaluating baseline performance");
            Model baseline_model = new BaselineStanfordModel(config.null_entity, np_mapping);
            // i = -1 makes logs and evaluators report iteration 0; false skips parameter updates.
            oneIteration(baseline_model, corpus, assignment, config, evaluators, outputters, np_mapping, -1, false, num_threads, outputCorpus);
        }

        Logger.startTimer("total iterations");
        Model initial_model = new HeuristicModel(config.null_entity, np_mapping);
        Logger.log("Performing initial heuristic assignment");
        // update_parameters is true here, so the first parameter estimates come from the heuristic
        // assignment before the CRF model labels anything.
        oneIteration(initial_model, corpus, assignment, config, evaluators, outputters, np_mapping, -1, true, num_threads, outputCorpus);

        Logger.log("Now doing " + config.num_iterations + " iterations of the actual model");
        for (int i = 0; i < config.num_iterations; i++) {
            // The last model iteration skips parameter updates, e.g. with 3 iterations, i = 0 and
            // 1 update and i = 2 only labels and evaluates. With num_iterations 0 the loop does
            // not run.
            boolean last_iteration = (i == config.num_iterations - 1);
            oneIteration(model, corpus, assignment, config, evaluators, outputters, np_mapping, i, !last_iteration, num_threads, outputCorpus);
            if (evaluate_baseline) {
                Logger.log("Evaluating baseline performance with current KB params");
                // Built anew each time so it uses the KB parameters as updated by the iteration
                // just run.
                Model baseline_model = new BetterBaselineStanfordModel(config.null_entity, np_mapping, config.kb_params, config.kb_features);
                oneIteration(baseline_model, corpus, assignment, config, evaluators, outputters, np_mapping, -1, false, num_threads, outputCorpus);
            }
        }
        Logger.stopTimer("total iterations");
        Logger.logTimer("total iterations");
    }

    /**
     * Labels the corpus with the given model into assignment, then scores it with every evaluator
     * on the full corpus and on the hand-annotated subset, and runs the outputters on
     * outputCorpus. When update_parameters is set, it re-estimates the discourse and KB parameters
     * and then the semantic parameters from the new assignment. The num_threads parameter shadows
     * the static field, and evaluators and outputters receive i+1 as the iteration number.
     */
    public static void oneIteration(Model model, 
                                    Corpus corpus, 
                                    EntityAssignment assignment, 
                                    Configuration config,
                                    Collection<Evaluator> evaluators, 
                                    Collection<Outputter> outputters,
                                    NpToEntityMapping np_mapping,
                                    int i,
                                    boolean update_parameters,
                                    int num_threads,
                                    Corpus outputCorpus
                                   ) {
        long start = System.currentTimeMillis();
        Logger.log("\nSampling iteration: " + (i+1));
        model.labelCorpus(corpus, assignment, num_threads);
        long end = System.currentTimeMillis();
        double seconds = (end - start)/1000.0;
        // Double division, so a corpus with no mentions gives Infinity or NaN rather than an
        // exception; e.g. 12 seconds over 24000 mentions logs 0.5 ms per mention.
        double millis_per_mention = seconds * 1000 / (double) corpus.getMentionCount();
        Logger.log("Finished iteration " + (i+1) + ".  Took " + seconds + " seconds (" + millis_per_mention + " milliseconds per mention)");


        Logger.log("\nEvaluating current assignment");
        for (Evaluator eval : evaluators) {
            eval.evaluate(assignment, corpus, i+1);
        }
        Logger.log("\nEvaluating current assignment (just hand annotated docs)");
        for (Evaluator eval : evaluators) {
            // Wraps the shared hand_annotated_docs list, so createCorpus must have run first.
            eval.evaluate(assignment, new Corpus(hand_annotated_docs), i+1);
        }
        
        Logger.log("\nRunning outputters");
        for (Outputter outputter : outputters) {
            outputter.output(model, outputCorpus, assignment, i+1);
        }
        
        // Baseline runs and the last model iteration end here, after evaluation and output,
        // leaving every parameter unchanged.
        if (!update_parameters) return;

        Logger.log("\nRunning parameter estimation on discourse and kb models");
        start = System.currentTimeMillis();
        // Discourse and KB parameters are estimated first; the semantic parameters are then
        // updated from the same assignment.
        CombinedParameterEstimator.estimate(corpus, 
                                            assignment, 
                                            config.discourse_params,
                                            config.kb_params,
                                            config.kb_features,
                                            np_mapping,
                                            model.getNullEntity(),
                                            config.dict);
        end = System.currentTimeMillis();
        seconds = (end - start) / 1000.0;
        Logger.log("Total time for training: " + seconds + " seconds");


        Logger.log("\nUpdating semantic parameters");
        start = System.currentTimeMillis();
        config.sem_params.updateFromAssignment(corpus, assignment);
        end = System.currentTimeMillis();
        seconds = (end - start) / 1000.0;
        Logger.log("Took " + seconds + " seconds");
    }
    public static void main(String[] args) throws IOException {
        int status = 1;
        try {
            Logger.startTimer("main program");
            Configuration config = setupConfig(args);

            runInference(config);
            Logger.stopTimer("main program");
            Logger.logTimer("main program");
            Logger.logAllTimers();
            status = 0;
        } catch (Exception e) {
            Logger.log("Exception thrown!");
            e.printStackTrace();
        } finally {
            // The exit status is nonzero unless the run completes; exiting here also stops any
            // worker threads still running.
            System.exit(status);
        }
    }
}
