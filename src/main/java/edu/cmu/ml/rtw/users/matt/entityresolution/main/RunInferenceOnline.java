/*
 * Runs online entity resolution over a list of documents, training a CRF model from the labels it
 * infers as it goes. setupConfig turns command-line options into a Configuration, and runInference
 * builds the model and loads an evaluation corpus. It then streams the document list twice through
 * worker threads: the first pass labels documents with a baseline model and the second with the
 * model under evaluation. In both passes each worker's labels drive a gradient step on the CRF's
 * KB and discourse parameters. Workers share the static queue and counter that processDocuments
 * sets up before starting them, and the one that reaches each 20th document scores the evaluation
 * corpus. With the final-test flag, a separate corpus is then labeled, possibly with several
 * inference threads, and scored and written out.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.main;

import edu.cmu.ml.rtw.users.matt.document.Document;
import edu.cmu.ml.rtw.users.matt.document.DocumentFactory;
import edu.cmu.ml.rtw.users.matt.document.StanfordDocumentFactory;
import edu.cmu.ml.rtw.users.matt.entityresolution.config.Configuration;
import edu.cmu.ml.rtw.users.matt.entityresolution.config.Tac2011Configuration;
import edu.cmu.ml.rtw.users.matt.entityresolution.config.WikipediaConfiguration;
import edu.cmu.ml.rtw.users.matt.entityresolution.evaluation.CrfOutputter;
import edu.cmu.ml.rtw.users.matt.entityresolution.evaluation.Evaluator;
import edu.cmu.ml.rtw.users.matt.entityresolution.evaluation.KnownReferentEvaluator;
import edu.cmu.ml.rtw.users.matt.entityresolution.evaluation.Outputter;
import edu.cmu.ml.rtw.users.matt.entityresolution.evaluation.SimpleOutputter;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.BinaryFeature;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Corpus;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.DocumentToMentionSet;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.EntityAssignment;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.MentionSet;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NodeFeatureExtractor;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NpToEntityMapping;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.RealValuedFeature;
import edu.cmu.ml.rtw.users.matt.entityresolution.model.BaselineStanfordModel;
import edu.cmu.ml.rtw.users.matt.entityresolution.model.BetterBaselineStanfordModel;
import edu.cmu.ml.rtw.users.matt.entityresolution.model.CrfModel;
import edu.cmu.ml.rtw.users.matt.entityresolution.model.LimitedKbCrfModel;
import edu.cmu.ml.rtw.users.matt.entityresolution.model.Model;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.DiscourseParameters;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.KbParameters;
import edu.cmu.ml.rtw.users.matt.entityresolution.training.CombinedFeatureVector;
import edu.cmu.ml.rtw.users.matt.entityresolution.training.TrainingCorpus;
import edu.cmu.ml.rtw.users.matt.entityresolution.training.TrainingExample;
import edu.cmu.ml.rtw.users.matt.util.Logger;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs inference over a list of documents, updating the model online
 * from each inferred document in parallel worker threads.
 *
 */
class RunInferenceOnline {
	/**
	 * Worker count for both document passes and for the final threaded inference, set by -t in
	 * setupConfig before any threads start; it also fixes how many end sentinels go into each
	 * queue.
	 */
	private static int num_threads = 1;
	/**
	 * Shared by every worker through loadDocument, and used only when a document's mention file
	 * does not yet exist.
	 */
	private static DocumentFactory doc_factory = new StanfordDocumentFactory();
	private static NodeFeatureExtractor extractor = new NodeFeatureExtractor();

	/**
	 * Runs setupConfig and then runInference under one timer. A normal return exits with status 0,
	 * and any exception thrown on the main thread is printed and exits with -1 after logging all
	 * timers.
	 */
	public static void main(String[] args)
		throws IOException
	{
		try {
			Logger.startTimer("main program");
			Configuration config = setupConfig(args);
			runInference(config);
			Logger.stopTimer("main program");
			Logger.logTimer("main program");
			Logger.logAllTimers();
			System.exit(0);
		} catch(Exception e) {
            e.printStackTrace();
			Logger.log("Exception thrown!");
			Logger.logAllTimers();
			System.exit(-1);
		}
	}

    /**
     * Reads the noun-phrase-to-entity mapping from the configured file, using the configuration's
     * entity factory and dictionary, so it must run after setupConfig has finished the
     * configuration.
     */
    public static NpToEntityMapping createEntityMapping(Configuration config)
        throws IOException {
        return NpToEntityMapping.fromFile(
            config.np_mapping_file, config.entity_factory, config.dict);
    }

	/**
	 * Parses every option into locals before any Configuration exists, because the -c option
	 * selects which Configuration subclass is built. Only after that are the locals copied over
	 * that class's defaults, so the defaults never overwrite command-line values.
	 */
	public static Configuration setupConfig(String[] args)
		throws IOException
	{
		// Set up configuration based on command line args
		Configuration config = null;
		// -1, null and false act as "not given", so a numeric option that is explicitly set to -1
		// is treated the same as leaving it out.
		int num_iterations = -1;
		int start = -1;
		int limit = -1;
		int prev_entities = -1;
        int num_salient_entities = -1;
		String output_dir = null;
		String filelist = null;
        String kb_file = null;
		String config_name = null;
		boolean output = false;
		boolean evaluate_baseline = false;
		boolean force_proper_nouns_to_be_new = false;
        boolean final_test = false;
		String sem_params = null;
		String sem_params_prior = null;
		double value_alpha = -1;
        double step_size = -1;
        double l2_weight = -1;
        int beam_width = -1;
        double sem_weight = -1;
		// Each long option maps to the short letter handled in the switch below. The array size
		// must equal the number of entries, here 19, and 'b' and 'k' have only short forms.
		LongOpt[] longopts = new LongOpt[19];
		longopts[0] = new LongOpt("iterations", LongOpt.REQUIRED_ARGUMENT, null, 'i');
		longopts[1] = new LongOpt("doc-start", LongOpt.REQUIRED_ARGUMENT, null, 's');
		longopts[2] = new LongOpt("num-docs", LongOpt.REQUIRED_ARGUMENT, null, 'n');
		longopts[3] = new LongOpt("output", LongOpt.NO_ARGUMENT, null, 'o');
		longopts[4] = new LongOpt("output-dir", LongOpt.REQUIRED_ARGUMENT, null, 'd');
		longopts[5] = new LongOpt("config-name", LongOpt.REQUIRED_ARGUMENT, null, 'c');
		longopts[6] = new LongOpt("prev-entities", LongOpt.REQUIRED_ARGUMENT, null, 'p');
		longopts[7] = new LongOpt("num-threads", LongOpt.REQUIRED_ARGUMENT, null, 't');
		longopts[8] = new LongOpt("filelist", LongOpt.REQUIRED_ARGUMENT, null, 'l');
		longopts[9] = new LongOpt("sem-params", LongOpt.REQUIRED_ARGUMENT, null, 'q');
		longopts[10] = new LongOpt("sem-params-prior", LongOpt.REQUIRED_ARGUMENT, null, 'a');
		longopts[11] = new LongOpt("num-salient-entities", LongOpt.REQUIRED_ARGUMENT, null, 'e');
        longopts[12] = new LongOpt("step-size", LongOpt.REQUIRED_ARGUMENT, null, 'u');
        longopts[13] = new LongOpt("l2-weight", LongOpt.REQUIRED_ARGUMENT, null, 'v');
        longopts[14] = new LongOpt("beam-width", LongOpt.REQUIRED_ARGUMENT, null, 'x');
        longopts[15] = new LongOpt("sem-weight", LongOpt.REQUIRED_ARGUMENT, null, 'y');
		longopts[16] = new LongOpt("force-proper", LongOpt.NO_ARGUMENT, null, 'f');
		longopts[17] = new LongOpt("value-alpha", LongOpt.REQUIRED_ARGUMENT, null, 'g');
		longopts[18] = new LongOpt("final-test", LongOpt.NO_ARGUMENT, null, 'z');
		// A colon after a letter means the option takes an argument, so -i, -s and -n need values
		// while -b, -f, -o and -z are plain flags.
		String options = "a:bc:d:e:fg:i:k:l:n:op:q:s:t:u:v:wx:y:z";
		Getopt g = new Getopt("RunInference", args, options, longopts);
		int c;
		while((c = g.getopt()) != -1) {
			switch(c) {
				case 'a':
					sem_params_prior = g.getOptarg();
					break;
				case 'b':
					evaluate_baseline = true;
					break;
				case 'c':
					config_name = g.getOptarg();
					break;
				case 'd':
					output_dir = g.getOptarg();
					break;
				case 'e':
					// A non-numeric value makes parseInt throw NumberFormatException, which
					// reaches main's catch and exits with -1.
					num_salient_entities = Integer.parseInt(g.getOptarg());
					break;
				case 'f':
					force_proper_nouns_to_be_new = true;
					break;
				case 'g':
					value_alpha = Double.parseDouble(g.getOptarg());
					break;
				case 'i':
					num_iterations = Integer.parseInt(g.getOptarg());
					break;
				case 'k':
                    kb_file = g.getOptarg();
					break;
				case 'l':
					filelist = g.getOptarg();
					break;
				case 'n':
					limit = Integer.parseInt(g.getOptarg());
					break;
				case 'o':
					output = true;
					break;
				case 'p':
					prev_entities = Integer.parseInt(g.getOptarg());
					break;
				case 'q':
					sem_params = g.getOptarg();
					break;
				case 's':
					start = Integer.parseInt(g.getOptarg());
					break;
				case 't':
					num_threads = Integer.parseInt(g.getOptarg());
					break;
				case 'u':
					step_size = Double.parseDouble(g.getOptarg());
					break;
				case 'v':
					l2_weight = Double.parseDouble(g.getOptarg());
					break;
				case 'x':
					beam_width = Integer.parseInt(g.getOptarg());
					break;
				case 'y':
					sem_weight = Double.parseDouble(g.getOptarg());
					break;
				case 'z':
					final_test = true;
					break;
				// Getopt returns '?' for an unrecognized option or a missing required argument,
				// and the program then exits with status 1 before any configuration is built.
				case '?':
					System.exit(1);
					break;
			}
		}
		// The config name selects which configuration class to use
		if(config_name != null) {
			// Only "wikipedia" and "tac-2011" are accepted. Any other name, or no -c at all, exits
			// before config is dereferenced below.
			if(config_name.equals("wikipedia"))
				config = new WikipediaConfiguration();
            else if (config_name.equals("tac-2011"))
                config = new Tac2011Configuration();
			else {
				System.out.println("Unknown config name: " + config_name + ".  Exiting.");
				System.exit(-1);
			}
		} else {
			System.out.println("Config name unspecified.  Exiting.");
			System.exit(-1);
		}
		// Set up output directory
		if(output_dir != null)
			config.output_dir = output_dir;
		// Output file names are built by plain string concatenation, so a trailing slash is added.
		// For example, "out" becomes "out/", and the log then goes to "out/main.log".
		if(!config.output_dir.endsWith("/"))
			config.output_dir += "/";
		File output_file = new File(config.output_dir);
		// Refuse to reuse an existing output directory
		if(output_file.exists()) {
			System.out.println("Output directory " + config.output_dir + " already exists. Exiting.");
			System.exit(-1);
		}
		// Now we can realize that our logger should start logging to a file
		Logger.setLogFile(config.output_dir + "main.log");
		// And now it's safe to read parameters from the command line without being overwritten 
		// by config defaults
		if(num_iterations != -1)
			config.num_iterations = num_iterations;
        if(start != -1)
			config.start = start;
		if(limit != -1)
			config.limit = limit;
		if(prev_entities != -1)
			config.prev_entities = prev_entities;
        // Giving -e both switches the model class and sets the entity count, and runInference
        // picks the constructor from model_class.
        if(num_salient_entities != -1) {
            config.model_class = LimitedKbCrfModel.class;
            config.num_entities_to_consider = num_salient_entities;
        }
		// These four flags are always copied, so leaving a flag off sets false even if the chosen
		// configuration's default was true.
		config.output = output;
		config.evaluate_baseline = evaluate_baseline;
		config.force_proper_nouns_to_be_new = force_proper_nouns_to_be_new;
        config.final_test = final_test;
		if(filelist != null)
			config.document_list = new File(filelist);
		if(sem_params != null)
			config.sem_params_config = sem_params;
        // A single prior directory sets both the parameter directory and the category parameter
        // directory.
        if(sem_params_prior != null) {
            config.params_dir = sem_params_prior;
            config.category_params_dir = sem_params_prior;
        }
		if(value_alpha != -1)
			config.value_alpha = value_alpha;
        if(kb_file != null)
            config.kb_filename = kb_file;
        // beam_width and sem_weight are copied even when unset, so -1 can reach config. They are
        // checked against -1 in runInference before being applied.
        if(step_size != -1)
            config.step_size = step_size;
        if(l2_weight != -1)
            config.l2_weight = l2_weight;
        config.beam_width = beam_width;
        config.sem_weight = sem_weight;
		// And now we can print out our configuration to the log
		Logger.log("Using configuration: " + config_name);
		Logger.log("Doing " + config.num_iterations + " iterations");
		Logger.log("Starting at document " + config.start);
		Logger.log("Using " + config.limit + " documents");
		if(config.output)
			Logger.log("Logging verbose output to " + config.output_dir);
		else
			Logger.log("Not logging verbose output");
		Logger.log("Semantic parameter config: " + config.sem_params_config);
        Logger.log("Kb file: " + config.kb_filename);
		// finish runs only after every override has been applied, and after the settings have been
		// logged.
		config.finish();

		return config;
	}

	/**
	 * Steps run in a fixed order: mapping, KB features, model, evaluation corpus, evaluators and
	 * outputters, the baseline pass, the model pass, and then the optional final test. The two
	 * passes share docLabels, the document counter's running total and the CRF being trained.
	 */
	public static void runInference(Configuration config)
		throws IOException
	{
		// Create all our classes
        Logger.log("Loading np to concept mapping");
        Logger.startTimer("load np to concept mapping");
		NpToEntityMapping np_mapping =
            createEntityMapping(config);
        Logger.stopTimer("load np to concept mapping");
        Logger.logTimer("load np to concept mapping");
        Logger.startTimer("initialize kb");
        // This runs before the model is built, whose constructor receives config.kb_features.
        config.initializeKbFeatures(config.kb_feature_file);
        Logger.stopTimer("initialize kb");
        Logger.logTimer("initialize kb");
        CrfModel crfModel = null;
        // The model class is compared by identity. Only CrfModel and LimitedKbCrfModel are built,
        // and any other class stops the run with a RuntimeException.
        if(config.model_class == CrfModel.class)
            crfModel = new CrfModel(
                config.sem_params, config.discourse_params,
                config.dict, config.kb_params, config.kb_features,
                config.null_entity, np_mapping);
        else if(config.model_class == LimitedKbCrfModel.class)
            crfModel = new LimitedKbCrfModel(
                config.sem_params, config.discourse_params,
                config.dict, config.kb_params, config.kb_features,
                config.null_entity, np_mapping, config.num_entities_to_consider);
        else {
            throw new RuntimeException("Don't recognize model class " + config.model_class.getName());
        }
        // -1 is setupConfig's marker for an option that was not given, and in that case the model
        // keeps its own beam width and semantic weight.
        if(config.beam_width != -1) {
            crfModel.setBeamWidth(config.beam_width);
        }
        if(config.sem_weight != -1) {
            crfModel.setSemScoreWeight(config.sem_weight);
        }
        crfModel.setForceProperNounsToBeNew(config.force_proper_nouns_to_be_new);

        // Load the evaluation corpus
        List<MentionSet> evaluationDocs = new ArrayList<MentionSet>();
        // loadDocument reads stanford_base and mention_base from config, so they are pointed at
        // the evaluation bases while the evaluation list is loaded. They are put back afterward so
        // the training passes read their own bases.
        BufferedReader reader = new BufferedReader(new FileReader(config.evaluation_doc_list));
        String old_stanford_base = config.stanford_base;
        String old_mention_base = config.mention_base;
        config.stanford_base = config.evaluation_stanford_base;
        config.mention_base = config.evaluation_mention_base;
        String filename;
        while ((filename = reader.readLine()) != null)
        {
            MentionSet doc = loadDocument(config, filename);
            evaluationDocs.add(doc);
        }
        reader.close();
        Corpus evaluationCorpus = new Corpus(evaluationDocs);
        config.stanford_base = old_stanford_base;
        config.mention_base = old_mention_base;
        
		// Set up evaluation and output
		Collection<Outputter> outputters = new ArrayList<Outputter>();
		Logger.log("Adding CrfOutputter");
		outputters.add(new CrfOutputter(config.output_dir + "detailed_output", np_mapping));
		Collection<Evaluator> evaluators = new ArrayList<Evaluator>();
        Logger.log("Adding Known Referent Evaluator");
		Evaluator e = new KnownReferentEvaluator(config.output_dir, config.dict, np_mapping, config.null_entity);
		evaluators.add(e);
		// A concurrent map because workers write to it at the same time. It maps each training
		// file name to its latest inferred labels, and because it is shared by both passes the
		// second pass sees first-pass labels as a document's previous labels.
		Map<String, List<Entity>> docLabels = new ConcurrentHashMap<String, List<Entity>>();

        // Initialize
        Model baselineModel = new BaselineStanfordModel(config.null_entity, np_mapping);
        Model modelToEvaluate;
        if(config.evaluate_baseline)
        {
            modelToEvaluate = new BetterBaselineStanfordModel(
                config.null_entity, np_mapping, config.kb_params,
                config.kb_features);
        }
        else
            modelToEvaluate = crfModel;
        Logger.log("Going through documents with the initializer");
        ThreadVariables variables = new ThreadVariables(
            baselineModel, crfModel, modelToEvaluate, config,
            np_mapping, docLabels, evaluationCorpus, evaluators, outputters);
        // The returned count seeds the second pass's counter, so evaluation numbering continues.
        // For example, after a first pass of 100 documents, the second pass counts 101 to 200 and
        // evaluates at 120, 140 and so on.
        int processed = processDocuments(variables, 0);

        // Continue with our own model doing the inference
        Logger.log("Now using our model for inference");
        // With the CRF as modelToEvaluate, the second pass labels each document with the CRF
        // itself and then trains it on those labels.
        variables = new ThreadVariables(
            modelToEvaluate, crfModel, modelToEvaluate, config, np_mapping,
            docLabels, evaluationCorpus, evaluators, outputters);
        processDocuments(variables, processed);

        if(config.final_test)
        {
            Logger.log("Testing on final test corpus");
            Logger.log("Adding SimpleOutputter for final evaluation");
            // This outputter is added only after both passes have ended, so only the final output
            // writes to it.
            outputters.add(new SimpleOutputter(config.output_dir + "simple_output", np_mapping));
            File finalDocList = config.final_evaluation_doc_list;
            // The bases are switched to the final-test bases and are not restored, and nothing
            // later in this method reads them again.
            config.stanford_base = config.final_evaluation_stanford_base;
            config.mention_base = config.final_evaluation_mention_base;
            List<MentionSet> finalEvaluationDocs = new ArrayList<MentionSet>();
            reader = new BufferedReader(new FileReader(finalDocList));
            while ((filename = reader.readLine()) != null)
            {
                MentionSet doc = null;
                // A NullPointerException while loading skips the document. A null return from
                // loadDocument, which it gives on IO or array-index errors, takes the same logged
                // path.
                try {
                    doc = loadDocument(config, filename);
                } catch (NullPointerException exception) { }
                if (doc != null)
                    finalEvaluationDocs.add(doc);
                else
                {
                    Logger.log("Doc " + filename + " not added to final " +
                               "evaluation because of a processing error");
                }
            }
            reader.close();
            Corpus finalEvaluationCorpus = new Corpus(finalEvaluationDocs);

            // These are the same capacity calls processDocument makes before each inference, here
            // applied once before the whole final corpus is labeled.
            crfModel.getKbParameters().ensureCapacity();
            crfModel.getDiscourseParameters().ensureCapacity();

            Logger.startTimer("finalEvaluation");
            Logger.log("Doing final evaluation");
            // evaluate uses threadedInference whenever this count is above 1. The -1 passed in
            // place of a document count marks this run as the final one for evaluators and
            // outputters.
            for (Evaluator ev : evaluators)
                ev.setNumThreads(num_threads);
            EntityAssignment assignment = evaluate(
                finalEvaluationCorpus, evaluators, modelToEvaluate, -1, num_threads);
            Logger.stopTimer("finalEvaluation");

            Logger.startTimer("finalOutput");
            Logger.log("Doing final output");
            output(finalEvaluationCorpus, outputters, modelToEvaluate, assignment, -1);
            Logger.stopTimer("finalOutput");
        }
	}


    /**
     * This is built with new String so that the reference test in WorkerThread matches only this
     * object, never a file-list line that happens to have the same text.
     */
    private static final String end = new String("_____!!!!END!!!!_____");
	/**
	 * Both fields are shared with every WorkerThread and replaced on each call to
	 * processDocuments, so only one call may run at a time.
	 */
	private static LinkedBlockingQueue<String> docFiles;
	private static AtomicInteger count;

    /**
     * Output is checked only inside the evaluation branch. Because 200 is a multiple of 20, output
     * still happens at every 200th document, right after that evaluation.
     */
    private static final int evalFreq = 20;
    private static final int outputFreq = 200;

	/**
	 * Queues the selected file names plus one sentinel per worker, then starts num_threads workers
	 * that all share the same ThreadVariables and waits for them. It returns the counter, which is
	 * processedSoFar plus every name taken from the queue, including names whose documents failed
	 * to load.
	 */
	public static int processDocuments(
        ThreadVariables variables, int processedSoFar)
    {
		count = new AtomicInteger(processedSoFar);
        Configuration config = variables.config;

		// Read docs into the queue
		try {
			int i = 0;
			BufferedReader reader = new BufferedReader(new FileReader(config.document_list));
			String filename = null;
			// The reader fills the queue before any worker starts, so put must never block here.
			// limit lines with 1-based index from start on are queued: start 1 and limit 100 queue
			// lines 1 to 100. That is limit names plus num_threads sentinels, which stays under the
			// capacity of limit + num_threads + 10.
			docFiles = new LinkedBlockingQueue<String>(config.limit + num_threads + 10);
			while((filename = reader.readLine()) != null) {
				++i;
				if(i < config.start) {
					continue;
				}
				if(i - Math.max(config.start, 1) >= config.limit) {
					break;
				}
				docFiles.put(filename);
			}
			// Now put in a few 'end' documents so the iterators know to stop
			for(int j = 0; j < num_threads; ++j)
				docFiles.put(end);
			reader.close();
		} catch(InterruptedException e) {
			System.out.println("Main thread interrupted in processDocuments...");
			throw new RuntimeException(e);
		} catch(IOException e) {
			System.out.println("IOException in processDocuments");
			throw new RuntimeException(e);
		}

		// Fire off the worker threads and wait for them to finish
		ArrayList<Thread> workers = new ArrayList<Thread>();
		// Every worker gets the same ThreadVariables object, so they all read and update the same
		// models, label map and evaluator list.
		for(int j = 0; j < num_threads; ++j)
			workers.add(new Thread(new WorkerThread(variables), "Worker"));
		for(Thread t : workers)
			t.start();
		try {
			for(Thread t : workers)
				t.join();
		} catch(InterruptedException e) {
			System.out.println("Main thread interrupted in processDocuments...");
		}

        // If the wait was interrupted, this count may still be rising while workers run.
        return count.get();
	}

  /**
   * Needed when instantiating worker threads.
   */
  private static class ThreadVariables {
        /**
         * modelForInference labels each training document, modelToUpdate is the CRF that receives
         * the gradient steps, and modelToEvaluate labels the evaluation corpus. In the first pass
         * the first of these is the baseline, and in the second it is modelToEvaluate.
         */
        public final Model modelForInference;
        public final CrfModel modelToUpdate;
        public final Model modelToEvaluate;
        public final Configuration config;
        public final NpToEntityMapping np_mapping;
        /**
         * This is the map shared across both passes, keyed by training file name.
         */
        public final Map<String, List<Entity>> docLabels;
        public final Corpus evaluationCorpus;
        public final Collection<Evaluator> evaluators;
        public final Collection<Outputter> outputters;

        public ThreadVariables(Model modelForInference, CrfModel modelToUpdate,
                               Model modelToEvaluate, Configuration config,
                               NpToEntityMapping np_mapping,
                               Map<String, List<Entity>> docLabels,
                               Corpus evaluationCorpus,
                               Collection<Evaluator> evaluators,
                               Collection<Outputter> outputters)
        {
            this.modelForInference = modelForInference;
            this.modelToUpdate = modelToUpdate;
            this.modelToEvaluate = modelToEvaluate;
            this.config = config;
            this.np_mapping = np_mapping;
            this.docLabels = docLabels;
            this.evaluationCorpus = evaluationCorpus;
            this.evaluators = evaluators;
            this.outputters = outputters;
        }
  }
  /**
   * Allows us to do multithreaded learning and inference.
   */
  public static class WorkerThread implements Runnable {
    private ThreadVariables v;

    public WorkerThread(ThreadVariables v)
    {
        this.v = v;
    }

    /**
     * The worker takes names until it draws an end sentinel; each worker consumes exactly one
     * sentinel. A worker that dies on an exception leaves its sentinel in the queue, and the other
     * workers still stop on theirs.
     */
    public void run()
    {
      try {
          String filename = null;
          while((filename = RunInferenceOnline.docFiles.take()) != RunInferenceOnline.end)
          {
              Logger.startTimer("processDocument");
              RunInferenceOnline.processDocument(
                  v.modelForInference, v.modelToUpdate, v.config, filename,
                  v.np_mapping, v.docLabels);
              Logger.stopTimer("processDocument");
              // incrementAndGet gives each processed document a distinct number, so exactly one
              // worker runs the evaluation at each multiple of 20. It does so on its own thread,
              // with one inference thread, while the other workers keep training.
              int i = RunInferenceOnline.count.incrementAndGet();

              if(i % evalFreq == 0)
              {
                  Logger.startTimer("evaluate");
                  EntityAssignment assignment = RunInferenceOnline.evaluate(
                      v.evaluationCorpus, v.evaluators, v.modelToEvaluate,
                      i, 1);
                  Logger.stopTimer("evaluate");
                  // Output is written with the CRF being trained, while the scoring above used
                  // modelToEvaluate; with -b these are different models.
                  if(i % outputFreq == 0)
                  {
                      Logger.startTimer("output");
                      RunInferenceOnline.output(
                          v.evaluationCorpus, v.outputters, v.modelToUpdate, assignment, i);
                      Logger.stopTimer("output");
                  }
              }
          }
      } catch(InterruptedException e) {
              // An interrupt ends only this worker. Other exceptions are rethrown and end the
              // thread, but they do not reach main's catch, and join in processDocuments still
              // returns.
              System.out.println("Worker thread interrupted");
      } catch (Exception e) {
          Logger.log("Exception in worker thread");
          e.printStackTrace();
          throw new RuntimeException(e);
      }
    }
  }

  /**
   * Loads one document, labels it with modelForInference, turns the labels into training examples
   * for the CRF and takes one gradient step on them. It then updates the semantic parameters from
   * the new labels and the document's previous ones, and finally records the new labels.
   */
  public static void processDocument(
     Model modelForInference, CrfModel modelToUpdate, Configuration config,
     String filename, NpToEntityMapping np_mapping,
     Map<String, List<Entity>> docLabels)
  {
      Logger.startTimer("loadDocument");
      MentionSet doc;
      try {
          // Load failures only skip this document: the caller still counts it, and no parameters
          // change.
          doc = loadDocument(config, filename);
      } catch (Exception e) {
          Logger.log("Unable to process document " + filename + " because of " + e);
          e.printStackTrace();
          Logger.stopTimer("loadDocument");
          return;
      }
      // loadDocument returns null, instead of throwing, after IO or array-index errors.
      if (doc == null)
      {
          // Something went wrong while processing the document
          Logger.log("Document was null: " + filename);
          return;
      }
      Logger.stopTimer("loadDocument");
      // Need to make sure our CRF parameters have enough capacity
      modelToUpdate.getKbParameters().ensureCapacity();
      modelToUpdate.getDiscourseParameters().ensureCapacity();

      // Infer the doc
      Logger.startTimer("inferDocumentEntities");
      List<Entity> labels = modelForInference.inferDocumentEntities(doc);
      Logger.stopTimer("inferDocumentEntities");
      Logger.startTimer("getTrainingExamples");
      Collection<TrainingExample> examples =
          TrainingCorpus.getTrainingExamplesFromDocument(
              doc, labels, np_mapping, modelToUpdate);
      Logger.stopTimer("getTrainingExamples");
      Logger.startTimer("updateParams");
      updateParams(modelToUpdate, examples, config.step_size, config.l2_weight);
      // docLabels.get returns null the first time a file is seen, which is always the case in the
      // first pass. In the second pass it returns the first-pass labels, because the put below
      // comes after this read.
      modelToUpdate.getSemanticParameters().updateFromLabeledDocument(
          doc, labels, docLabels.get(filename));
      Logger.stopTimer("updateParams");
      docLabels.put(filename, labels);
  }

  /**
   * This sentinel is compared by reference in InferenceThread, so no real document can match it.
   */
  private static final MentionSet endDoc = new MentionSet(null, null, null);
  private static LinkedBlockingQueue<MentionSet> docs;

  /**
   * Fills a queue with every document of the corpus plus one end sentinel per thread, then runs
   * num_threads inference threads and waits. Each thread writes its labels into the shared
   * assignment.
   */
  public static void threadedInference(Corpus corpus, Model model, int numThreads, EntityAssignment assignment)
  {
      // Create a document queue and the inference threads
      // that pull documents out of it
      try {
          // The capacity covers every document plus the sentinels, so the puts cannot block before
          // any thread is started.
          docs = new LinkedBlockingQueue<MentionSet>(
              corpus.getDocuments().size() + num_threads + 10);
          for(MentionSet doc : corpus.getDocuments())
              docs.put(doc);
          for(int j = 0; j < num_threads; ++j)
              docs.put(endDoc);
      } catch(InterruptedException e) {
              System.out.println("Main thread interrupted in threadedInference...");
      }

      // Fire off the worker threads and wait for them to finish
      ArrayList<Thread> workers = new ArrayList<Thread>();
      for(int j = 0; j < num_threads; ++j)
          workers.add(new Thread(new InferenceThread(model, assignment), "Inference"));
      for(Thread t : workers)
          t.start();
      try {
          for(Thread t : workers)
              t.join();
      } catch(InterruptedException e) {
              System.out.println("Main thread interrupted in threadedInference...");
      }
  }

  public static class InferenceThread implements Runnable {
      private Model m;
      private EntityAssignment a;
      public InferenceThread(Model m, EntityAssignment a)
      {
          this.m = m;
          this.a = a;
      }
      public void run() {
          try{
              MentionSet doc = null;
              while((doc = docs.take()) != endDoc)
              {
                  // This prints the remaining queue size as progress whenever it is a multiple of
                  // 200, which includes 0 on the last documents.
                  if(docs.size() % outputFreq == 0)
                      System.out.println(docs.size());
                  a.setLabels(doc, m.inferDocumentEntities(doc));
              }
          } catch(InterruptedException e) {
                  System.out.println("Inference thread interrupted");
          } catch (Exception e) {
              Logger.log("Exception in Inference thread");
              e.printStackTrace();
              throw new RuntimeException(e);
          }
      }
  }

	/**
	 * Derives the cached mention file from the name: the extension is replaced with ".mention" and
	 * mention_base is prefixed, so "a/doc1.xml" with base "m/" becomes "m/a/doc1.mention". A name
	 * with no dot makes substring throw StringIndexOutOfBoundsException, which is not caught here.
	 */
	public static MentionSet loadDocument(
        Configuration config, String filename)
    {
        MentionSet mentions = null;
        // Calculate the mention filename
        String ment_filename = filename.substring(0, filename.lastIndexOf('.')) + ".mention";
        ment_filename = config.mention_base + ment_filename;
        File mention_file = new File(ment_filename);
        try {
            // On a cache miss, the parsed document is converted and then written out, so later
            // loads of the same name, such as in the second pass, read the mention file instead.
            if(!mention_file.exists()) {
                // Load the document from the document factory and then generate the mentions
                String stanford_filename = config.stanford_base + filename;
                File xmlFile = new File(stanford_filename);
                Document doc = doc_factory.createDocument(xmlFile);
                mentions = DocumentToMentionSet.convert(
                    doc, config.dict, config.discourse_dict, config.entity_factory,
                    extractor, 20);
                mentions.writeToFile(mention_file, config.dict, config.discourse_dict);
            } else {
                // The mention file already exists so we can just read the mentions directly
                mentions = MentionSet.fromFile(
                    mention_file, config.entity_factory, config.dict, config.discourse_dict);
            }
        } catch (IOException e) {
            // After an IOException or an array-index error, the method returns whatever mentions
            // holds. That is null unless conversion succeeded and only the write failed, in which
            // case the converted set is still returned.
            Logger.log("IOException when processing " + filename);
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.log("ArrayIndexException when processing " + filename);
            e.printStackTrace();
        }
        return mentions;
    }

	/**
	 * Labels every document in the corpus into a fresh assignment, either on the calling thread
	 * when numThreads is 1 or through threadedInference. It then has each evaluator score the
	 * assignment, tagged with i, and returns the assignment for output.
	 */
	public static EntityAssignment evaluate(
      Corpus corpus, Collection<Evaluator> evaluators, Model model, int i,
      int numThreads)
  {
    EntityAssignment assignment = new EntityAssignment();
    assignment.startNewAssignment();
    // Get the labels for the entire corpus
    if (numThreads == 1)
      for(MentionSet doc : corpus.getDocuments())
        assignment.setLabels(doc, model.inferDocumentEntities(doc));
    else
    {
        // Run inference in a threaded fashion
        threadedInference(corpus, model, numThreads, assignment);
    }

    // Evaluate based on this assignment of labels
    for(Evaluator evaluator : evaluators)
      evaluator.evaluate(assignment, corpus, i);

    // The caller reuses this assignment for output, so the written labels are the same ones that
    // were scored.
    return assignment;
  }

	/**
	 * Every outputter receives the same model, corpus, assignment and tag i, in the collection's
	 * order.
	 */
	public static void output(
      Corpus corpus, Collection<Outputter> outputters, Model model,
      EntityAssignment assignment, int i)
  {
        for(Outputter outputter : outputters) {
            outputter.output(model, corpus, assignment, i);
        }
  }

    /**
     * Takes a gradient step on the examples for a single document.
     */
    public static void updateParams(CrfModel model,
        Collection<TrainingExample> examples, double stepSize,
        double regularizationWeight)
    {
        // The gradient for each example is its observed feature values minus their expectation
        // under the normalized candidate probabilities. It is summed over the document without
        // locks, and then one step is applied to each parameter set.
        KbParameters kbParams = model.getKbParameters();
        DiscourseParameters discParams = model.getDiscourseParameters();
        // Compute the gradient from these examples
        double[] kbGradient = new double[kbParams.getNumFeatures()];
        // Both arrays are sized from the feature counts at this moment, so every feature type in
        // the examples must be below those counts; processDocument's ensureCapacity calls come
        // before this.
        double[] discourseGradient = new double[discParams.getNumFeatures()];
        for (TrainingExample example : examples)
        {
            // Update observed counts
            CombinedFeatureVector obs = example.getObservedVector();
            // Observed counts are added before the checks below, so an example with no candidates,
            // or with a NaN normalization, still adds its observed counts but no expected counts.
            for (RealValuedFeature f : obs.getKbFeatures())
                kbGradient[f.getType()] += f.getValue();
            for (BinaryFeature f : obs.getDiscourseFeatures())
                discourseGradient[f.getType()] += f.getValue();

            // Compute the marginal probability
            double marginal = 0.0;
            List<CombinedFeatureVector> possible =
                example.getPossibleVectors();
            if (possible.size() == 0)
                continue;
            double[] probs = new double[possible.size()];
            for (int i = 0; i < possible.size(); ++i)
            {
                double kbProb =
                    kbParams.getJointProb(possible.get(i).getKbFeatures());
                // probs[i] starts at 0, so this addition just stores the KB probability, and the
                // multiplication that follows turns it into the product.
                probs[i] += kbProb;
                double discProb =
                    discParams.getJointProb(
                        possible.get(i).getDiscourseFeatures());
                probs[i] *= discProb;
                // probs[i] is the product of the two joint probabilities, as the model adds their
                // log scores. For example, kb 0.2 times discourse 0.3 gives 0.06 for A, and 0.1
                // times 0.4 gives 0.04 for B. The marginal is 0.1, so A normalizes to 0.6.
                marginal += probs[i];
            }

            // Normalize
            boolean nan = false;
            for (int i = 0; i < possible.size(); ++i)
            {
                // If every candidate's product is 0, the marginal is 0 and each 0/0 gives NaN. The
                // whole expected-count update for this example is then skipped.
                probs[i] /= marginal;
                if (Double.isNaN(probs[i]))
                {
                    // These probabilities are computed again only for the log messages.
                    double kbProb =
                        kbParams.getJointProb(possible.get(i).getKbFeatures());
                    double discProb =
                        discParams.getJointProb(
                            possible.get(i).getDiscourseFeatures());
                    Logger.log("NAN found!");
                    Logger.log("KB Prob: " + kbProb);
                    Logger.log("Discourse Prob: " + discProb);
                    Logger.log("Marginal: " + marginal);
                    nan = true;
                }
            }
            if (nan)
                continue;

            // Update
            for (int i = 0; i < possible.size(); ++i)
            {
                // This subtracts the expected counts. For example, candidate A with probability
                // 0.6 and a KB feature of value 2 takes 1.2 off that feature's gradient.
                for (RealValuedFeature f : possible.get(i).getKbFeatures())
                    kbGradient[f.getType()] -= f.getValue() * probs[i];
                for (BinaryFeature f : possible.get(i).getDiscourseFeatures())
                    discourseGradient[f.getType()] -= f.getValue() * probs[i];
            }
        }
        
        // Take a gradient step
        synchronized (kbParams)
        {
            // The locks cover only the steps themselves, so two workers never apply a step to the
            // same parameter set at once. The gradients were computed from whatever values the
            // parameters held when they were read.
            kbParams.takeGradientStep(kbGradient, stepSize, regularizationWeight);
        }
        synchronized (discParams)
        {
            discParams.takeGradientStep(
                discourseGradient, stepSize, regularizationWeight);
        }
    }
}
