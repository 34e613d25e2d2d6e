package edu.cmu.ml.rtw.classify;

import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import gnu.trove.TDoubleArrayList;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

import weka.attributeSelection.CfsSubsetEval;
import weka.attributeSelection.GreedyStepwise;
import weka.classifiers.bayes.NaiveBayes;
import weka.classifiers.functions.SMO;
import weka.classifiers.meta.AttributeSelectedClassifier;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

/*
 * A Weka classifier, with support for training weka classifiers, running
 * feature selection, and classifying test examples. Currently supports
 * only binary classification and the following classifier:
 * 
 *     SVM with linear kernels
 *     Dirchlet Naive Bayes
 *     Gaussian Naiev Bayes
 *     
 * This class assumes that there is a file in the current directory that is
 * called "features.txt" that contains a set of delimited names or features. 
 * These features are used as names for the attributes in the Weka instance.
 * 
 */
public class WekaClassifier implements Classifier {

	private static Logger log = Logger.getLogger(WekaClassifier.class);
	/**
	 * Supplies the "classifierName" and "feature_selection" keys. If either key is missing, a
	 * NullPointerException is raised inside the try blocks and caught there.
	 */
	private Properties properties = Properties.loadFromClassName( WekaClassifier.class.getName() );
	
	private weka.classifiers.Classifier classifier = null;	// the weka classifier instance
	
	private AttributeSelectedClassifier trainedFsClassifier = null;	// the trained feature-selecting classifier
	
	public WekaClassifier() {
		// initialize the weka classifier
		classifier = initClassifier();
	}
	
	
	
	/*
	 * The initClassifier method initializes the weka classifier
	 */
	public weka.classifiers.Classifier initClassifier() {
		// For an unrecognized or missing classifierName the field is left unchanged, which is null
		// when called from the constructor. That value is what gets returned.
		try {
			String classifierName = properties.getProperty("classifierName");
			
			if( classifierName.equals("SVM") ) {
				// Create an SVM linear kernel classifier
				classifier = new SMO();
				String[] options = new String[3];
				options[0] = "-N";
				options[1] = "1";
				options[2] = "-M";
				classifier.setOptions(options);
			}
			else if( classifierName.equals("DNB") ) {
				// Create a Dirchlet Naive Bayes classifier classifier
				classifier = new NaiveBayes();
				String[] options = new String[1];
				options[0] = "-D";
				classifier.setOptions(options);
			}
			else if( classifierName.equals("GNB") ) {
				// Create a Gaussian Naive Bayes classifier
				classifier = new NaiveBayes();
			}
		} catch(Exception e) {
			log.error( e.toString() );
		}
		
		return classifier;
	}
	

	public List<Double> classifyExample(Example e) {
		log.debug("  Testing using Weka Classifier...");
		List<Double> results = new Vector<Double>();				
		double[] scores = null;
		
		try {
			// First let's construct the Weka instance and set
			// all of the feature values
			int numFeatures = e.getFeatureVector().size();
			// There is one extra attribute for the class label, which is always last, at index
			// numFeatures.
			int numAttributes = numFeatures + 1;
			FastVector atts = new FastVector(numAttributes);
			
			// so we can use names for the attributes, let's read in the feature names
			String featuresList = FileUtility.readFileIntoString("features.txt");
			// This splits on runs of ';', so consecutive separators produce no empty names.
			// features.txt must list at least numFeatures names, otherwise the loop below throws
			// and an empty list is returned.
			String delims = "[;]+";
			String[] classifierFeatures = featuresList.split(delims);
			
			// add the attributes and labels (classes)
			for(int i = 0; i < numFeatures; i++) {
				atts.addElement( new Attribute( classifierFeatures[i] ) );
			}
			// The order of these values fixes the class indices: "positive" is 0 and "negative" is
			// 1. distributionForInstance reports scores in this order.
			FastVector my_nominal_values = new FastVector(2);
			my_nominal_values.addElement("positive");
			my_nominal_values.addElement("negative");
			atts.addElement(new Attribute("CLASS", my_nominal_values));
			
			// create the examples
			Instances testingData = new Instances("weka.training", atts, 0);			
			// The class attribute must be set before predicting, or Weka cannot tell which
			// attribute is the label.
			testingData.setClassIndex( testingData.numAttributes()-1 );
			// The class value is left unset, since it is unknown at prediction time.
			Instance newInst = new Instance(numFeatures + 1);
			
			// for each feature-label pair, make an example instance
			TDoubleArrayList fv = e.getFeatureVector();
			for(int j = 0; j < fv.size(); j++) {
				// You need to turn off feature selection in the properties file if 
				// you are testing
				newInst.setValue( (Attribute) atts.elementAt(j), fv.get(j) );
			}
			// The instance needs its dataset to learn the attribute types and the class index
			// before distributionForInstance can use it.
			newInst.setDataset( testingData );
			testingData.add( newInst );

			
			if( properties.getProperty("feature_selection").equals("yes") ) {
				// If this is to test a classifier that has undergone
				// feature selection.
				// Create a new instance of attribute-selected classifier
				// that will filter out irrelevant features during training.
				AttributeSelectedClassifier fsClassifier = new AttributeSelectedClassifier();
				
				// Create a backwards greedy search with a correlation-based feature selection
				// evaluation method.
				CfsSubsetEval eval = new CfsSubsetEval();
				GreedyStepwise search = new GreedyStepwise();
				search.setSearchBackwards(true);
				
				// set the classifier, eval, and search
				fsClassifier.setEvaluator(eval);
				fsClassifier.setSearch(search);
				fsClassifier.setClassifier(classifier);
				
				// test the classifier (make a prediction)
				scores = trainedFsClassifier.distributionForInstance( newInst ); // returns an array of two doubles		
				log.debug("  P(x=0): " + scores[0] + " P(x=1): " + scores[1]);
				results.add(scores[0]);
				results.add(scores[1]);
			} 
			
			// If we are just predicting the test data based on
			// a trained classifier without feature selection
			else { 
				 // test the classifier (make a prediction)
				scores = classifier.distributionForInstance( newInst ); // returns an array of two doubles		
				log.debug("  P(x=0): " + scores[0] + " P(x=1): " + scores[1]);
				results.add(scores[0]);
				results.add(scores[1]);
			}
			
		} catch(Exception err) {
			// On any failure the returned list is empty, not two scores, so callers indexing it
			// will fail.
			log.error( err );
			err.printStackTrace();
		}

		return results;
	}

	
	
	/*
	 * Warning: this method assumes that there are only two classes: positive and negative.
	 * This method assumes that the vector of feature values and their names are the same
	 * length as the classifierFeatures array. It also assumes that the feature value vectors
	 * are the same length for each example. (totally a naive method. we need to make it more robust.)
	 */
	public void train(Map<Integer, Vector<Example>> eMap) {

		try {			
			log.debug("  Training using Weka Classifier...");
			
			// set the number of attributes
			int numFeatures = eMap.get(0).get(0).getFeatureVector().size();
			int numAttributes = numFeatures + 1;
			FastVector atts = new FastVector( numAttributes );
			
			// so we can use names for the attributes, let's read in the feature names
			String featuresList = FileUtility.readFileIntoString("features.txt");
			String delims = "[;]+";
			String[] classifierFeatures = featuresList.split(delims);

			// add the attributes and labels (classes)
			for( int i = 0; i < numFeatures; i++) {
				atts.addElement( new Attribute("'" + classifierFeatures[i] + "'") );
			}
			FastVector my_nominal_values = new FastVector(2);
			my_nominal_values.addElement("positive");
			my_nominal_values.addElement("negative");
			atts.addElement( new Attribute("CLASS", my_nominal_values) );			
			
			// instantiate an Instances object, a list of examples/instances
			Instances trainingData = new Instances("weka.training", atts, 0);
			trainingData.setClassIndex( trainingData.numAttributes()-1 );
											
			// we'll start with the positive examples
			Vector<Example> posExamples = eMap.get(0);
			Vector<Example> negExamples = eMap.get(1);

			// for each positive example, make an example instance
			for(int i = 0; i < posExamples.size(); i++) {
				// The size includes the class slot. The loop fills only indices below fv.size(),
				// so the feature vector must not be longer than numFeatures.
				Instance newInst = new Instance(numAttributes);

				// for each feature-label pair (all of the possible features, for the given example)
				TDoubleArrayList fv = posExamples.get(i).getFeatureVector();
				for(int j = 0; j < fv.size(); j++) {
					newInst.setValue( (Attribute) atts.elementAt(j), fv.get(j) );
				}
		        // The nominal value is set by string and must exactly match one of the values
		        // declared in my_nominal_values.
		        newInst.setValue( (Attribute) atts.elementAt(newInst.numAttributes()-1), "positive" );
		        trainingData.add(newInst);
			}
			
			// for each negative example, make an example instance
			for(int i = 0; i < negExamples.size(); i++) {
				Instance newInst = new Instance(numAttributes);

				// for each feature-label pair (all of the possible features, for the given example)
				TDoubleArrayList fv = negExamples.get(i).getFeatureVector();
				for(int j = 0; j < fv.size(); j++) {
					newInst.setValue( (Attribute) atts.elementAt(j), fv.get(j) );
				}
		        newInst.setValue( (Attribute) atts.elementAt(newInst.numAttributes()-1), "negative" );
		        trainingData.add(newInst);
			}			

			// train the new classifier
			if( properties.getProperty("feature_selection").equals("yes") ) {
				// Create a new instance of attribute-selected classifier
				// that will filter out irrelevant features during training.
				AttributeSelectedClassifier fsClassifier = new AttributeSelectedClassifier();
				
				// Create a backwards greedy search with a correlation-based feature selection
				// evaluation method.
				CfsSubsetEval eval = new CfsSubsetEval();
				GreedyStepwise search = new GreedyStepwise();
				search.setSearchBackwards(true);
				
				// set the classifier, eval, and search
				fsClassifier.setEvaluator(eval);
				fsClassifier.setSearch(search);
				fsClassifier.setClassifier(classifier);
				
				// build the data using the feature selector 
				fsClassifier.buildClassifier(trainingData);			
				trainedFsClassifier = fsClassifier;
			}
			// Otherwise train the classifier without feature selection
			else {		
				// This retrains the shared classifier in place, replacing any model built earlier.
				classifier.buildClassifier(trainingData);
			}
		} catch(Exception e) {
			// Every failure is logged as an error. train then returns normally, leaving
			// the classifier as it was or partly built.
			log.error(e.toString(), e);
		}
	}
}
