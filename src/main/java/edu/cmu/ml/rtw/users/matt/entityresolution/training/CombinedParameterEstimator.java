/*
 * Fits the discourse and KB weights jointly. It builds a tensor training corpus from the gold
 * entity assignment, then trains the log-linear family by minibatch stochastic gradient with L2
 * regularization, using ConstrainedOutputLoglikelihoodOracle for gradients. Finally it splits the
 * learned weight vector back into the two parameter objects. The split relies on the column layout
 * TrainingCorpus builds: discourse features first, then KB features, each shifted by its offset.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.training;

import com.jayantkrish.jklol.models.LinearClassifierFactor;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.loglinear.ConditionalLogLinearFactor;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.tensor.Tensor;
import com.jayantkrish.jklol.training.DefaultLogFunction;
import com.jayantkrish.jklol.training.LogFunction;
import com.jayantkrish.jklol.training.StochasticGradientTrainer;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Corpus;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.EntityAssignment;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.KbFeatures;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NpToEntityMapping;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.DiscourseParameters;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.KbParameters;
import edu.cmu.ml.rtw.users.matt.util.Logger;

import java.util.Collections;
import java.util.List;

public class CombinedParameterEstimator {
	private static VariableNumMap x;
	private static List<String> names;
	
	public static void estimate(Corpus corpus, EntityAssignment entity_assignment,
			DiscourseParameters disc_params, KbParameters kb_params, KbFeatures kb_features,
			NpToEntityMapping np_mapping, Entity null_entity, Dictionary main_dict) {
				
		// Create training corpus
		Logger.log("\nCreating training corpus");
		long start = System.currentTimeMillis();
		TrainingCorpus training_corpus = TrainingCorpus.fromEntityAssignment(corpus,
				entity_assignment, disc_params, kb_params, kb_features, np_mapping,
				null_entity, main_dict);
		List<TensorTrainingExample> examples = training_corpus.getTensorExamples();
		// Shuffles the corpus's own list in place, so minibatches mix examples instead of
		// following the order the worker threads produced them in.
		Collections.shuffle(examples);
		
		long end = System.currentTimeMillis();
		double seconds = (end - start) / 1000.0;
		Logger.log("Took " + seconds + " seconds");
		
		Logger.log(examples.size() + " total examples");		
		
				
		// Run stochastic gradient descent
		ConditionalLogLinearFactor model_family = training_corpus.getModelFamily();
		ConstrainedOutputLoglikelihoodOracle oracle = new ConstrainedOutputLoglikelihoodOracle(model_family);
		
		double step_size = 0.001;
		int batch_size = 20;
		int num_epochs = 5;
		// Multiply before dividing, rounded up, e.g. 1000 examples give 5 * 1000 / 20 = 250
		// iterations, logged every 50. 1 to 4 examples give 1 iteration.
		int iters = (num_epochs * examples.size() + batch_size - 1) / batch_size;
		
		boolean decay_step_size = true;
		boolean average_parameters = false;
		double l2_penalty = 0.1;
		LogFunction log = new DefaultLogFunction(iters / 5, false);
		
		Logger.log("\nRunning stochastic gradient");
		start = System.currentTimeMillis();
		StochasticGradientTrainer trainer = StochasticGradientTrainer.createWithL2Regularization(iters,
				batch_size, step_size, decay_step_size, average_parameters, l2_penalty, log);
		// Training starts from a fresh statistics object from the model family and returns the
		// learned parameters.
		SufficientStatistics parameters = trainer.train(oracle, oracle.initializeGradient(), examples);
		
		end = System.currentTimeMillis();
		seconds = (end - start) / 1000.0;
		Logger.log("Took " + seconds + " seconds");
		
		// The trained parameters are turned into a classifier only to read its flat weight tensor,
		// indexed by feature column.
		LinearClassifierFactor linear_classifier = (LinearClassifierFactor)
				model_family.getModelFromParameters(parameters);
		
		Logger.log("\nUpdating parameters");
		Tensor weights = linear_classifier.getFeatureWeights();
		Logger.log(model_family.getParameterDescription(parameters, 100));


		Dictionary dict = disc_params.getDictionary();
		int discourse_offset = training_corpus.getDiscourseOffset();
		// Slot 0 is never written because dictionary index 0 has no column; column i holds
		// dictionary index i + 1 because discourse_offset is -1.
		double[] new_params = new double[dict.getNextIndex()];
		
		int i;
		// The KB loop below continues from the i at which this loop stops, which equals the number
		// of discourse columns, so these two loops must stay in this order.
		for (i = 0; i < dict.getNextIndex() - 1; i++) {
			new_params[i - discourse_offset] = weights.getByDimKey(new int[] { i });
		}
		disc_params.setWeights(new_params);
		
		dict = kb_params.getDictionary();
		int kb_offset = training_corpus.getKbOffset();
		new_params = new double[dict.getNextIndex()];
		// Example: with 3 discourse and 2 KB features, kb_offset is 2, so i runs from 3 to 4 and
		// fills new_params[1] and new_params[2].
		for (; i < dict.getNextIndex() + kb_offset; i++) {
			new_params[i - kb_offset] = weights.getByDimKey(new int[] { i });
		}
		kb_params.setWeights(new_params);
	}
}
