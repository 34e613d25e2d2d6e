/*
 * Turns a gold entity assignment into training data for the log-linear model. Worker threads drain
 * a shared static queue of documents. For each mention they featurize every candidate entity
 * against the gold labels of earlier mentions, and they append the results to a shared
 * synchronized list. The main thread then joins the workers, lays out one feature column per
 * discourse and KB dictionary entry, and converts each example to sparse tensors. Each
 * fromEntityAssignment call resets the static queue, list and variable x, and x must be set before
 * the conversion helpers run.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.training;

import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.ObjectVariable;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.loglinear.ConditionalLogLinearFactor;
import com.jayantkrish.jklol.models.parametric.ParametricFactorGraphBuilder;
import com.jayantkrish.jklol.tensor.SparseTensorBuilder;
import com.jayantkrish.jklol.tensor.Tensor;
import com.jayantkrish.jklol.util.Assignment;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.BinaryFeature;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Corpus;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.EntityAssignment;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.KbFeatures;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Mention;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.MentionSet;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NpToEntityMapping;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.RealValuedFeature;
import edu.cmu.ml.rtw.users.matt.entityresolution.model.CrfModel;
import edu.cmu.ml.rtw.users.matt.entityresolution.model.SearchNode;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.DiscourseParameters;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.KbParameters;
import edu.cmu.ml.rtw.users.matt.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Collection of TrainingExamples, plus the model and number of parameters.
 */
public class TrainingCorpus {
	
	/**
	 * Kept index-aligned with tensor_examples, so entry k of each comes from the same example.
	 */
	private final List<TrainingExample> examples;
	private final List<TensorTrainingExample> tensor_examples;
	/**
	 * Added to a feature type to get its tensor column; as built here discourse_offset is -1, so
	 * type t maps to column t - 1.
	 */
	private final int discourse_offset;
	private final int kb_offset;
	private final ConditionalLogLinearFactor model_family;
	
	/**
	 * Assigned in fromEntityAssignment before any conversion, and read by convertTrainingExample
	 * to wrap each candidate tensor as an assignment.
	 */
	private static VariableNumMap x;
	
	private TrainingCorpus(List<TrainingExample> examples,
			List<TensorTrainingExample> tensor_examples,
			int discourse_offset,
			int kb_offset,
			ConditionalLogLinearFactor model_family) {
		this.examples = examples;
		this.tensor_examples = tensor_examples;
		this.discourse_offset = discourse_offset;
		this.kb_offset = kb_offset;
		this.model_family = model_family;
	}
	
	public List<TensorTrainingExample> getTensorExamples() {
		return tensor_examples;
	}
	
	public int getDiscourseOffset() {
		return discourse_offset;
	}
	
	public int getKbOffset() {
		return kb_offset;
	}
	
	public ConditionalLogLinearFactor getModelFamily() {
		return model_family;
	}
	
	public static LinkedBlockingQueue<MentionSet> docs;
	/**
	 * Sentinel that WorkerThread.run compares by identity, so workers stop on this exact object;
	 * its null contents are never read there.
	 */
	public static final MentionSet end = new MentionSet(null, null, null);
	public static AtomicBoolean done;
	public static List<TrainingExample> concurrent_examples;
	/**
	 * Also the number of sentinels queued, one per worker, so each worker takes exactly one and
	 * exits.
	 */
	public static int num_threads = 20;
	
	/**
	 * Builds a training corpus by processing the EntityAssignment over all
	 * documents with a pool of worker threads.
	 */
	public static TrainingCorpus fromEntityAssignment(Corpus corpus,
			EntityAssignment entity_assignment,
			DiscourseParameters disc_params,
			KbParameters kb_params,
			KbFeatures kb_features,
			NpToEntityMapping np_mapping,
			Entity null_entity,
			Dictionary main_dict) {
		// The shared statics are replaced on every call, so examples from an earlier call are not
		// carried over.
		docs = new LinkedBlockingQueue<MentionSet>();
		done = new AtomicBoolean(false);
		concurrent_examples = Collections.synchronizedList(new ArrayList<TrainingExample>());
		
		// All worker threads share this one model instance.
		CrfModel m = new CrfModel(null, disc_params, main_dict, kb_params, kb_features, null_entity, null);
		
		// Put all the docs in the queue, as well as one termination condition
		// for each thread.
		try {
			// All documents are queued before the sentinels and before any worker starts; the
			// queue is unbounded, so put does not block here, and a worker reaches a sentinel only
			// after the documents ahead of it are taken.
			for (MentionSet d : corpus.getDocuments()) {
				docs.put(d);
			}
			for (int i = 0; i < num_threads; i++) {
				docs.put(end);
			}
		} catch (InterruptedException e) {
			System.out.println("Main thread interrupted...");
		}
		
		// Create all the threads
		ArrayList<Thread> workers = new ArrayList<Thread>();
		for (int j = 0; j < num_threads; j++) {
			workers.add(new Thread(new WorkerThread(m, entity_assignment, np_mapping), "Worker"));
		}
		
		// Start them
		for (Thread t : workers) {
			t.start();
		}
		
		// Main loop - wait for threads to terminate
		try {
			for (Thread t : workers) {
				// Joining every worker ensures concurrent_examples is complete before it is read
				// below; its order depends on thread scheduling.
				t.join();
			}
		} catch (InterruptedException e) {
			System.out.println("Main thread interrupted...");
		}

		Logger.log("Done passing through corpus, now converting it for Morgan's code");
		Logger.log("There are " + concurrent_examples.size() + " total examples");
		
		// Represent inputs and outputs as Tensors.
		ParametricFactorGraphBuilder builder = new ParametricFactorGraphBuilder();
		ObjectVariable tensor_var = new ObjectVariable(Tensor.class);
		builder.addVariable("x", tensor_var);
		x = builder.getVariables().getVariablesByName("x");

		// Get a list of all features so we can build a feature DiscreteVariable
		List<String> names = new ArrayList<String>();
		
		// Get discourse features
		int discourse_offset = -1;
		// Columns start at dictionary index 1, so entry i lands at position i - 1; entries without
		// a string get a placeholder name so every index still has a column.
		Dictionary dict = disc_params.getDictionary();
		int total_discourse = dict.getNextIndex();
		for (int i = 1; i < total_discourse; i++) {
			String feature = dict.getString(i);
			if (feature == null) {
				names.add("new-discourse-dummy-feature-" + i);
			} else {
				names.add(feature);
			}
		}
		
		// Get KB features			
		int kb_offset = -1 + names.size();
		// kb_offset, computed just above as the discourse count minus 1, puts KB type t at column
		// t + total_discourse - 2, right after the discourse columns: with total_discourse 4, KB
		// type 1 goes to column 3.
		dict = kb_params.getDictionary();
		int total_kb = dict.getNextIndex();
		for (int i = 1; i < total_kb; i++) {
			String feature = dict.getString(i);
			if (feature == null) {
				names.add("new-kb-dummy-feature-" + i);
			} else {
				names.add(feature);
			}
		}
		
		Logger.log("There are " + names.size() + " features, from "
				+ (total_discourse - 1) + " discourse features and "
				+ (total_kb - 1) + " kb features");
		Logger.log("Discourse offset is " + discourse_offset + " and kb offset is " + kb_offset);
		
		// The order of names fixes the tensor columns that the offsets and
		// CombinedParameterEstimator assume.
		DiscreteVariable feature_var = new DiscreteVariable("features", names);
		// The family has no discrete output variables; the candidate outputs are the per-example
		// tensor assignments of x that the oracle enumerates.
		VariableNumMap y = new VariableNumMap(new ArrayList<Integer>(),
				new ArrayList<String>(),
				new ArrayList<DiscreteVariable>());
		
		ConditionalLogLinearFactor family = new ConditionalLogLinearFactor(x, y, y, feature_var);
		
		Logger.startTimer("convert training examples");
		List<TrainingExample> examples = new ArrayList<TrainingExample>();
		List<TensorTrainingExample> tensor_examples = new ArrayList<TensorTrainingExample>();
		for (TrainingExample example : concurrent_examples) {
			examples.add(example);
			tensor_examples.add(convertTrainingExample(example, names.size(), discourse_offset, kb_offset));
		}
		Logger.stopTimer("convert training examples");
		
		return new TrainingCorpus(examples, tensor_examples, discourse_offset, kb_offset, family);
	}
	
	private static TensorTrainingExample convertTrainingExample(TrainingExample example,
			int num_features, int discourse_offset, int kb_offset) {
		// The observed vector is the same object as one of the possible vectors, so its tensor
		// equals that candidate's tensor.
		Tensor observed_features = convertFeatureVector(example.getObservedVector(),
				num_features, discourse_offset, kb_offset);
		
		List<Tensor> feature_vectors = new ArrayList<Tensor>();
		List<Assignment> possible_assignments = new ArrayList<Assignment>();
		for (CombinedFeatureVector vector : example.getPossibleVectors()) {
			Tensor t = convertFeatureVector(vector, num_features, discourse_offset, kb_offset);
			// Tensor i and assignment i are added together, which keeps the two lists
			// index-aligned for ConstrainedOutputLoglikelihoodOracle.
			Assignment x = TrainingCorpus.x.outcomeArrayToAssignment(new Object[] { t });
			feature_vectors.add(t);
			possible_assignments.add(x);
		}
		
		return new TensorTrainingExample(observed_features, feature_vectors, possible_assignments);
	}
	
	private static Tensor convertFeatureVector(CombinedFeatureVector vector, int num_features,
			int discourse_offset, int kb_offset) {
		// Builds a one-dimensional sparse tensor of length num_features; incrementEntry adds, so a
		// binary feature present twice yields 2.0 and repeated KB features sum their values.
		SparseTensorBuilder builder = new SparseTensorBuilder(new int[] { 0 }, new int[] { num_features });
		for (BinaryFeature f : vector.getDiscourseFeatures()) {
			builder.incrementEntry(1.0, new int[] { f.getType() + discourse_offset });
		}
		for  (RealValuedFeature f : vector.getKbFeatures()) {
			builder.incrementEntry(f.getValue(), new int[] { f.getType() + kb_offset });
		}
		return builder.build();
	}
	
	/**
	 * Creates a TrainingExample for each mention in the document.  Here an
	 * example is a set of mentions that have already been processed, the current
	 * mention featurized with each possible entity, and the correct entity.
	 */
	public static Collection<TrainingExample> getTrainingExamplesFromDocument(MentionSet doc, List<Entity> actual_labels,
			NpToEntityMapping np_mapping, CrfModel model) {
		// node accumulates the gold entities of mentions already visited, so each mention's
		// candidates are featurized only against that earlier context.
		Collection<TrainingExample> examples = new ArrayList<TrainingExample>();
		
		SearchNode node = new SearchNode();
		for (Mention m : doc.getMentions()) {
			Collection<Entity> ents = np_mapping.getPossibleEntities(m);
			
			Entity actual = actual_labels.get(m.getIndex());
			CombinedFeatureVector correct_vector = null;
			List<CombinedFeatureVector> all_vectors = new ArrayList<CombinedFeatureVector>();
			for (Entity e : model.getPossibleEntities(m, node, ents)) {
				CombinedFeatureVector v = new CombinedFeatureVector();
				Logger.startTimer("getting discourse features");
				v.addDiscourseFeatures(model.getDiscourseFeatures(e, m, node));
				Logger.stopTimer("getting discourse features");
				Logger.startTimer("getting kb features");
				v.addKbFeatures(model.getKbFeatures(e, m,
						node.getEntityLabelSet(), node.getEntityLabels()));
				Logger.stopTimer("getting kb features");
				
				all_vectors.add(v);
				
				// If several candidates equal the gold entity, the last of them becomes the
				// correct vector.
				if (e.equals(actual)) {
					correct_vector = v;
				}
			}
			
			
			// Skip invalid examples (no feature vector corresponding to
			// the correct entity.)
			node.addEntity(actual, m.getHeadWord());
			// The gold entity was already added to node, so a skipped mention still serves as
			// context for later mentions; it just yields no example.
			if (correct_vector == null) {
				continue;
			}
			examples.add(new TrainingExample(correct_vector, all_vectors));
		}
		
		return examples;
	}
	
	public static class WorkerThread implements Runnable {
		private CrfModel m;
		private EntityAssignment entity_assignment;
		private NpToEntityMapping n;
		
		public WorkerThread(CrfModel model, EntityAssignment entity_assignment, NpToEntityMapping np_mapping) {
			this.m = model;
			this.entity_assignment = entity_assignment;
			this.n = np_mapping;
		}
		
		public void run() {
			try {
				MentionSet d = null;
				// take blocks until a document or a sentinel is available, and the loop ends at
				// the sentinel.
				while ((d = docs.take()) != end) {
					// Logs the remaining queue length, sentinels included, as progress whenever it
					// is a multiple of 200.
					int i = docs.size();
					if (i % 200 == 0) {
						Logger.log(i);
					}
					List<Entity> l = entity_assignment.getLabels(d);
					for (TrainingExample example : getTrainingExamplesFromDocument(d, l, n, m)) {
						// Each add goes through the synchronized list, so examples from different
						// workers may interleave.
						concurrent_examples.add(example);
					}
				}
			} catch (InterruptedException e) {
				// An interrupt ends this worker's loop; documents it has not taken stay in the
				// queue.
				System.out.println("Worker thread interrupted");
			}
		}
	}
}
