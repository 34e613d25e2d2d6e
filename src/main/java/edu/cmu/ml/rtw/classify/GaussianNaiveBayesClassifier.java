package edu.cmu.ml.rtw.classify;

import gnu.trove.TDoubleArrayList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Requires two categories. It assumes that there
 * are two corresponding sets of attributes (or features),
 * one for each category.
 *
 */
public class GaussianNaiveBayesClassifier implements Classifier {

    private static Logger log = 
	Logger.getLogger(GaussianNaiveBayesClassifier.class);

    /**
     * Maps category to features to the mean of that feature,
     * for that category.
     */
    private Map< Integer, Vector<Double> > mu = new HashMap< Integer, Vector<Double> >();

    /**
     * Maps category to features to the variance of that feature,
     * for that category.
     */
    private Map< Integer, Vector<Double> > sigmaSquared = new HashMap< Integer, Vector<Double> >();

    /**
     * Holds log P(Y=1). classifyExample derives the negative prior as log(1 - exp(logPrior)), so
     * after training this must be a log probability strictly below 0.
     */
    double logPrior = 1;

    /**
     * Stays -1 until train runs, and no feature vector has size -1, so predictLabel and
     * classifyExample reject every example before training.
     */
    int numberOfAttributes = -1;


    /**
     * Trains the given model to the given training examples.
     * Overwrites whatever was there before.
     * 
     * @param eMap a map of categories to their corresponding
     * training examples. 
     */
    public void train(Map< Integer, Vector<Example> > eMap) {
	// Only the count of categories is checked here. Below, key 0 is read as the negative class and
	// key 1 as the positive class.
	if (eMap.size() != 2) {
	    throw new IllegalArgumentException("Training examples must have examples for two categories only.");
	}

	// Compute mu and sigma^2 for the MLE for each feature
	this.numberOfAttributes = eMap.get(1).get(0).getFeatureVector().size();

	// For storing the mu and sigma^2 for each class of examples.
	this.mu.put( 0, new Vector<Double>() ); // mu_0 are the estimated means for all features of class 0 
	this.mu.put( 1, new Vector<Double>() ); // mu_1 are the estimated means for all features of class 1
	this.sigmaSquared.put( 0, new Vector<Double>() ); // sigma_0^2 are the estimated variances for all features of class 0 
	this.sigmaSquared.put( 1, new Vector<Double>() ); // sigma_1^2 are the estimated variances for all features of class 1

	Vector<Example> negativeExamples = eMap.get(0);
	Vector<Example> positiveExamples = eMap.get(1);

	log.trace( String.format("Training a GNB classifier...") );
	for (int i=0; i<numberOfAttributes; i++) {
	    // estimate attribute means for each class separately
	    // and variance for entire dataset
	    
	    double mu0 = 0, mu1 = 0, sigmaSquared0 = 0, sigmaSquared1 = 0;

	    // first each class mean
	    mu0 = estimateAttributeMean(negativeExamples, i);
	    mu1 = estimateAttributeMean(positiveExamples, i);
	    log.trace( String.format( "Means (pos/neg) of attribute %d: (%e / %e)", i, mu1, mu0) );
	    this.mu.get(0).add( mu0 );
	    this.mu.get(1).add( mu1 );

	    // now variance for all examples together
	    Vector<Example> allExamples = new Vector<Example>();
	    // The variance is pooled over both classes, so each attribute gets one shared sigma^2,
	    // which is copied to both classes below.
	    allExamples.addAll(positiveExamples);
	    allExamples.addAll(negativeExamples);
	    double mu = estimateAttributeMean( allExamples, i );

	    // This divides by n, not n-1, giving the maximum likelihood estimate.
	    sigmaSquared0 = estimateAttributeVariance( allExamples, i, mu );
	    sigmaSquared1 = sigmaSquared0;
	    log.trace( String.format( "Variance of attribute %d: %e", i, sigmaSquared0) );
	    this.sigmaSquared.get(0).add( sigmaSquared0 );
	    this.sigmaSquared.get(1).add( sigmaSquared1 );

	}




	// Next estimate the probability of a given label. This is the Laplace
	// estimate of the prior probability. Specifically, (P(Y=1)+1) / (P(Y=1) + P(Y=0) + 2) 
	double pSize = positiveExamples.size();
	double nSize = negativeExamples.size();
	// For example, with 3 positive and 1 negative examples this is log(4) - log(6) = log(2/3),
	// about -0.405. The +1/+2 smoothing keeps P(Y=1) strictly between 0 and 1, even with no
	// examples (log(1/2)), so the complement taken in classifyExample stays finite.
	this.logPrior = Math.log(pSize + 1) - Math.log(pSize + nSize + 2);
	log.trace( String.format( "Log Prior of positive class: %f", this.logPrior ) );

	log.trace( String.format("Done training a GNB classifier.") );
    }

    /**
     * Predicts a label for the given test example using a previously
     * trained model.
     * 
     * @param e example to predict the label for
     * 
     * @return true if example predicted to be a positive example.
     */
    public boolean predictLabel(Example e) {
	if (e.getFeatureVector().size() != this.numberOfAttributes) {
	    throw new IllegalArgumentException("Test example had a different number of features than the training examples.");
	}

	List<Double> predictions = classifyExample(e);
	return (predictions.get(1) > predictions.get(0));
    }

    /**
     * Performs probabilistic classification of new example.
     * 
     * @param e to classify
     * 
     * @return list of unnormalized log probabilities, one for each category. 
     */
    public List<Double> classifyExample(Example e) {
	if (e.getFeatureVector().size() != this.numberOfAttributes) {
	    throw new IllegalArgumentException("Test example had a different number of features than the training examples.");
	}
	
	double pY1 = this.logPrior; 
	for (int i=0; i<numberOfAttributes; i++) {
	    // Adding per-attribute log densities gives the log of their product, which is the naive
	    // independence assumption.
	    pY1 += computeLogDensity( e.getFeatureVector().get(i), mu.get(1).get(i), sigmaSquared.get(1).get(i) );
	}

	// log prior of the negative class
	double pY0 = Math.log(1.0 - Math.exp(logPrior));
	for (int i=0; i<numberOfAttributes; i++) {
	    pY0 += computeLogDensity( e.getFeatureVector().get(i), mu.get(0).get(i), sigmaSquared.get(0).get(i) );
	}
	
	// Order is fixed: index 0 is the negative class and index 1 is the positive class.
	List<Double> predictions = new Vector<Double>();

	predictions.add( pY0 );
	predictions.add( pY1 );

	return predictions;
    }
    
    /**
     * Computes the log density of an observation @param x
     * given a normal distribution with mean @param mu
     * and variance @param sigmaSquared.
     * 
     * In other words, it evaluates the logarithm of the density function
     * of a normal distribution at point @param x.
     * 
     * @return the log density 
     */
    public double computeLogDensity( double x, double mu, double sigmaSquared) {
	// This equals -0.5 * log(2*pi*sigma^2). For x = mu and sigma^2 = 1 the result is about -0.919.
	// A zero variance makes the result infinite or NaN.
	double term1 = - Math.log( Math.sqrt (2 * Math.PI * sigmaSquared ) );
	double expTerm = - Math.pow( (x - mu), 2 ) / ( 2 * sigmaSquared );
	return term1 + expTerm;
    }

    /**
     * Assumes that each example has same number of attributes (>0).
     * 
     * @param examples to compute attribute mean over
     * @param attributeIndex of attribute to compute mean for
     * 
     * @return a double that estimates the mean of the attribute
     */
    private double estimateAttributeMean(Vector<Example> examples,
					 int attributeIndex) {
	double sum = 0;
	for (Example e: examples) {
	    sum += e.getFeatureVector().get(attributeIndex);
	}
	double numExamples = examples.size();
	// An empty example set yields 0 rather than NaN from 0/0.
	if (numExamples > 0) {
	    return sum / numExamples;
	} else {
	    return 0D;
	}
    }

    /**
     * Assumes that each example has same number of attributes. 
     * 
     * @param examples to compute attribute variance over
     * @param attributeIndex of attribute to compute mean for
     * @param mu_mle is the pre-computed value for the mean of the attribute.
     * 
     * @return a double that estimates the variance of the attribute
     */
    private double estimateAttributeVariance(Vector<Example> examples,
					     int attributeIndex,
					     double mu_mle) {
	double numExamples = examples.size();
	double sum = 0;
	for (Example e: examples) {
	    sum += Math.pow( e.getFeatureVector().get(attributeIndex) - mu_mle, 2 );
	}
	// An empty example set gives 0/0, which is NaN.
	return sum / numExamples;
    }





    public static void main(String[] args) {
	doAndySimpleTest();
	System.exit(1);
	Classifier classifier = new GaussianNaiveBayesClassifier();
	Vector<Example> posExamples = new Vector<Example>();
	Random randomizer = new Random();
	for( int i=0; i< 1000; i++ ) {
	    TDoubleArrayList x = new TDoubleArrayList();
	    x.add( 10 + randomizer.nextDouble() );
	    x.add( 10 + randomizer.nextDouble() );
	    Example e = new Example(x);
	    posExamples.add(e);
	}
	
	Vector<Example> negExamples = new Vector<Example>();
	for( int i=0; i<1000; i++ ) {
	    TDoubleArrayList x = new TDoubleArrayList();
	    x.add( randomizer.nextDouble() );
	    x.add( randomizer.nextDouble() );
	    Example e = new Example(x);
	    negExamples.add(e);
	}

	Map<Integer, Vector<Example> > m = new HashMap<Integer, Vector<Example> >();
	m.put( 0, negExamples );
	m.put( 1, posExamples );
	
	TDoubleArrayList x = new TDoubleArrayList();
	x.add( .3 + randomizer.nextDouble() );
	x.add( .1 + randomizer.nextDouble() );
	Example test = new Example(x);

	classifier.train( m );
	classifier.classifyExample( test );
    }


    public static void doAndySimpleTest() {
	Classifier classifier = new GaussianNaiveBayesClassifier();
	Vector<Example> posExamples = new Vector<Example>();
	TDoubleArrayList x = new TDoubleArrayList();
	x.add( 0 );
	posExamples.add( new Example( x ) );
	x = new TDoubleArrayList();
	x.add( 0.1 );
	posExamples.add( new Example( x ) );

	Vector<Example> negExamples = new Vector<Example>();
	x = new TDoubleArrayList();
	x.add( -1 );
	negExamples.add( new Example( x ) );
	x = new TDoubleArrayList();
	x.add( -0.01 );
	negExamples.add( new Example( x ) );

	Map<Integer, Vector<Example> > m = new HashMap<Integer, Vector<Example> >();
	m.put( 0, negExamples );
	m.put( 1, posExamples );
	
	x = new TDoubleArrayList();
	x.add( 0.01 ); 
	Example test = new Example(x);

	classifier.train( m );
	classifier.classifyExample( test );
    }
}
