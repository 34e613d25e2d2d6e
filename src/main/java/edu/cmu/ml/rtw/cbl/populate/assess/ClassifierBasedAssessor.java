package edu.cmu.ml.rtw.cbl.populate.assess;

import edu.cmu.ml.rtw.cbl.datamodel.Candidate;
import edu.cmu.ml.rtw.cbl.datamodel.Predicate;
import edu.cmu.ml.rtw.classify.Classifier;
import edu.cmu.ml.rtw.classify.Example;

import gnu.trove.TDoubleArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Assesses candidates for a predicate with a classifier trained over the features
 * produced by the prerequisite assessors.
 * */
public abstract class ClassifierBasedAssessor implements CandidateAssessor, ExampleBasedTrainableAssessor 
{

	private static Logger log = Logger.getLogger(ClassifierBasedAssessor.class);

	/**
	 * The score feature name; the label feature name is this name plus "_LABEL".
	 */
	private static final String featureNameStr = "META_CLASSIFIER";
	protected double labelThreshold;
	protected int folds;
	protected String learnerNamePrefix;
	protected String classifierName;
	protected List<String> featureNames;
	protected List<CandidateAssessor> prerequisiteAssessors;
	
	/**
	 * Created on the first call to train and reused afterwards, so train must run before assess.
	 */
	private Classifier classifier;
	
	protected boolean assessingPatterns;

  /**
   * Train all the pre-req assessors that don't need to be trained from all examples, just
   * one time.
   */
  private void trainNonExampleBasedPrereqAssessors(Predicate p) {
    log.debug("  First, train the prerequisite assessors that don't depend on examples...");
    for (CandidateAssessor assr : prerequisiteAssessors) {
      // Trained once per predicate. Example-based assessors are left out here because they are
      // retrained for every fold.
      if (assr instanceof TrainableAssessor && !(assr instanceof ExampleBasedTrainableAssessor)) {
        TrainableAssessor trainableAssr = (TrainableAssessor)assr;
        trainableAssr.train(p);
      }
    }
  }
	
  /**
   * Train all the pre-req assessors that need to be trained separately for every 
   * set of training examples.
   */
  private void trainExampleBasedPrereqAssessors(Predicate p, 
      Collection<? extends Candidate> positiveCandidates,
      Collection<? extends Candidate> negativeCandidates) {
    log.debug("  Train the example-based prerequisite assessors...");
    for (CandidateAssessor assr : prerequisiteAssessors) {
      if (assr instanceof ExampleBasedTrainableAssessor) {
        ExampleBasedTrainableAssessor trainableAssr = (ExampleBasedTrainableAssessor)assr;
        trainableAssr.train(p, positiveCandidates, negativeCandidates);
      }
    }
  }

  /**
   * Train the assessor with the positive and negative candidates of the provided predicate.
   * 
   * The candidates are split into folds; for each held-out fold the example-based
   * prerequisite assessors are trained on the remaining candidates and the held-out
   * candidates are turned into training examples.  The classifier is then trained on
   * all of those examples.
   * */
  public void train(Predicate p) {
    train(p, getPositiveCandidates(p), getNegativeCandidates(p));
  }
  
	/**
	 * Return the names of the predicate's default features that start with one of
	 * the configured feature name prefixes.
	 * */
	private List<String> computeListOfFeatures(Predicate p)
	{
		// Feature names come from the predicate's default-value map, so every selected name has a
		// default. The sorted key order fixes the vector layout, and it is the same at training
		// and test time. An empty prefix list selects nothing.
		SortedMap<String, Double> features = 
		    assessingPatterns ? 
		    p.getPatternFeatureDefaultValues() : p.getInstanceFeatureDefaultValues();
		List<String> selectedFeatures = new ArrayList<String>();
	  for (String f : features.keySet()) {
	    boolean prefixMatch = false;
	    for (String featName : featureNames) {
	      if (f.startsWith(featName)) {
	        prefixMatch = true;
	        break;
	      }
	    }
	    if (prefixMatch) {
	      selectedFeatures.add(f);
	    }
	  }
	  return selectedFeatures;
	}
	
	public void train(Predicate p, Collection<? extends Candidate> positiveExamples,
	    Collection<? extends Candidate> negativeExamples) {
	  
	  // Create a classifier
		log.debug("  Training the " + getClass().getSimpleName() + " for " + p);
	  if (classifier == null) {
	  		try {
	  			// The class name is learnerNamePrefix + "." + classifierName and needs a
	  			// no-argument constructor. Any failure is rethrown as a RuntimeException.
	  			classifier = 
	  					(Classifier)Class.forName(learnerNamePrefix + "." + classifierName)
	  					.newInstance();
	  		} catch (Exception e) {
	  			throw new RuntimeException("Creating classifier for " + p.getName() + ""
	  			    + " using " + learnerNamePrefix + "." + classifierName, e);
	  		}
	  }

	 trainNonExampleBasedPrereqAssessors(p);
	  
    // train from the positive and negative examples
    Map<Integer, Vector<Example>> trainingExamples = 
        createTrainingExamples(positiveExamples, negativeExamples, p);

    List<Candidate> candidateList = new ArrayList<Candidate>();
    candidateList.addAll(positiveExamples);
    candidateList.addAll(negativeExamples);
	  
	  log.debug("  Training the " + classifierName + " model in the " + 
	      getClass().getSimpleName() + " for " + p +
	      " with " + getPositiveCandidates(p).size() + "/" + getNegativeCandidates(p).size() +
        " (pos/neg) examples.");
    // Classes 0 and 1 from createTrainingExamples are the indexes that assess later reads from the
    // predictions.
    classifier.train(trainingExamples);
    
    // Runs after fold training, which left the example-based assessors trained on the last fold's
    // subset. assess then uses them trained on all examples.
    trainExampleBasedPrereqAssessors(p, positiveExamples, negativeExamples);
	}

	
	private Map<Integer, Vector<Example>> createTrainingExamples(
	    Collection<? extends Candidate> positiveExamples,
	    Collection<? extends Candidate> negativeExamples,
	    Predicate p) {
		
		Map<Integer, Vector<Example>> examples = new HashMap<Integer, Vector<Example>>();
		// Key 0 holds negative examples and key 1 holds positive examples.
		examples.put(0, new Vector<Example>());
		examples.put(1, new Vector<Example>());
		
		int numFolds = folds;
    // With 0 candidates numFolds is 0 as well. foldSize then comes from 0/0 = NaN cast to 0, and
    // no fold runs.
    if (folds == 0) {
      // "Leave-one-out" cross-validation
      numFolds = positiveExamples.size() + negativeExamples.size();
    }
		log.debug("  Performing " + numFolds + "-fold training");
    List<Candidate> randomCandidateList = new ArrayList<Candidate>();
    randomCandidateList.addAll(positiveExamples);
    randomCandidateList.addAll(negativeExamples);
    // Mixes positives and negatives across folds. The shuffle is unseeded, so fold assignment
    // differs between runs.
    Collections.shuffle(randomCandidateList);
		// For example, 10 candidates in 3 folds give size 4: [0,4), [4,8), [8,10). With 10
		// candidates in 6 folds the size is 2, so the sixth fold would start at 12 and is skipped
		// by the bounds check below.
		int foldSize = (int)Math.ceil((double)randomCandidateList.size() / (double)numFolds);
	  
	  // run the model for every fold of the data
		for (int i=0; i<numFolds; i++) {
      log.trace("    Fold Number: " + (i+1) + " out of " + numFolds);
	    
	    // hold out one fold, and train the prerequisite assessors on the remaining folds
	    // so that the held-out candidates are not in their training data

      if (i*foldSize < randomCandidateList.size()) {
        // A view of the shuffled list, which is not modified while the view is in use.
        List<Candidate> heldOutCandidates = 
            randomCandidateList.subList(i*foldSize,
                Math.min((i+1)*foldSize, randomCandidateList.size()));
  	  	  
        Map<Candidate, Example> exampleMap =
            createTrainingExampleBatch(heldOutCandidates,
                positiveExamples, negativeExamples, p);
        
        for (Candidate c : exampleMap.keySet()) {
          // A candidate present in both collections is labelled positive.
          if (positiveExamples.contains(c)) {
            examples.get(1).add(exampleMap.get(c));
          } else {
            examples.get(0).add(exampleMap.get(c));
          }
        }

        
      }
		}
		return examples;
	}

	/**
	 * Retrains the example-based assessors without the held-out candidates, then assesses only
	 * those. The caller's collections are copied, not changed.
	 */
	private Map<Candidate, Example> createTrainingExampleBatch(Collection<Candidate> candidates, 
	    Collection<? extends Candidate> positiveExamples,
      Collection<? extends Candidate> negativeExamples,
      Predicate p) {
    Map<Candidate, Example> examples = new HashMap<Candidate, Example>();

    Collection<? extends Candidate> positiveCandidates = new ArrayList<Candidate>(positiveExamples);
    Collection<? extends Candidate> negativeCandidates = new ArrayList<Candidate>(negativeExamples);
    for (Candidate c : candidates) {
      positiveCandidates.remove(c); // if it's not in the training set, won't error
      negativeCandidates.remove(c);
    }
    trainExampleBasedPrereqAssessors(p, positiveCandidates, negativeCandidates);
    
	  for (Candidate cand : candidates) {
	    // Prerequisite assessments store their features on the candidate itself, so they must run
	    // before the vector is built.
	    performPrereqAssessments(cand, p);
	    List<String> featureNames = computeListOfFeatures(p);
	    TDoubleArrayList features = createFeatureVector(cand, p, featureNames);
	    examples.put(cand, new Example(features));
	  }
	  return examples;
	}

	private Example createTestExample(Candidate cand, Predicate p) {
    performPrereqAssessments(cand, p);
    List<String> featureNames = computeListOfFeatures(p);
    TDoubleArrayList features = createFeatureVector(cand, p, featureNames);
    return new Example(features);
	}

  /**
   * Builds one value per feature name, in list order. A REF_PMI name is computed from
   * co-occurrence counts: for example, count 5 with smoothed hit count 100 gives log(0.05) ≈ -3.0.
   * A count of 0 falls back to the predicate default.
   */
  private TDoubleArrayList createFeatureVector(Candidate cand, Predicate p, List<String> featureNames) {
    TDoubleArrayList features = new TDoubleArrayList();
    for(String featureName : featureNames) {
    	boolean useDefault = true;
    	if (featureName.startsWith("REF_PMI:")) {
    		String refName = featureName.substring(featureName.indexOf(":")+1);
    		long cnt = cand.getCooccurrenceCounts().get(refName);
    		if (cnt > 0) {
    			useDefault = false;
    			double pmi = (double)cnt / (double)cand.getSmoothedHitCount();
    			features.add(Math.log(pmi));
    		}
    	} else if (cand.getFeatures().containsKey(featureName)) {
    		features.add(cand.getFeature(featureName));
    		useDefault = false;
    	}
    	if (useDefault) {
    	  // The map read here must match the one computeListOfFeatures used.
    	  if (assessingPatterns) {
    	    features.add(p.getPatternFeatureDefaultValues().get(featureName));
    	  } else {
    	    features.add(p.getInstanceFeatureDefaultValues().get(featureName));
    	  }
    	}
    }
    return features;
  }
	
  // TODO: update classifier assessor to be able to take one at a time.
	/**
	 * Use an already created classifier to judge the likelihood of an assessment.
	 * */
	public void assess(Candidate cand, Predicate p)
	{
		Collection<Example> evaluationInstances = new Vector<Example>();

	  log.debug("  Create a test example for " + cand);
    Example testExample = createTestExample(cand, p);
	  List<Double> predictions;
		log.debug("  Assessing " + cand + " with the " + getClass().getSimpleName() + " for " + p);
	  // Requires a trained classifier, so train must be called first.
	  predictions = classifier.classifyExample(testExample);
    
	  //TODO: Currently just support binary classifier, so predictions[0] is negative and predictions[1] is positive
		Double score = predictions.get(1) - predictions.get(0);
	  // Index 1 minus index 0; for example, predictions [-2.0, -0.5] give 1.5.
	  cand.addFeature(featureNameStr, score);
	  // The label is 1.0 only when the score is strictly above labelThreshold.
	  cand.addFeature(getLabelFeatureName(), score > labelThreshold ? 1.0 : 0.0);
    log.debug("  '" + featureNameStr + "' log_score for " + cand + ": " + score);
	}

	public String getLabelFeatureName() {
	  return featureNameStr + "_LABEL";
	}

    private void performPrereqAssessments(Candidate cand, Predicate p) {
      // Runs in configured order, and every prerequisite adds its features to the candidate.
      for(CandidateAssessor assr : prerequisiteAssessors) {
          assr.assess(cand, p);
      }
    }

    protected abstract Collection<? extends Candidate> getPositiveCandidates(Predicate p);
    protected abstract Collection<? extends Candidate> getNegativeCandidates(Predicate p);
}
