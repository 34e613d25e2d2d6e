package edu.cmu.ml.rtw.logisticregression;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import gnu.trove.TFloatArrayList;
import gnu.trove.TIntArrayList;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A logistic regression model. Individual categories are treated independently.
 */
public class LogisticRegression {
	
	// logging
	final static Logger log = Logger.getLogger(LogisticRegression.class);
	final static String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
	final static String DEFAULT_FEATURE_NAME = "default";
	static int NUM_ITEMS_TO_SHOW = 100000;
	
	int numCategories;
  int numFeatures;
	boolean initialized;
  double[][] classifications;
  List<TIntArrayList> exampleFeatures;
  List<TFloatArrayList> exampleWeights;
  Set<Integer> skipIDs;
  Set<Integer> labeledExampleIDs;
  Map<Integer, List<Integer>> labels;
  double l2Lambda;
  private Set<Integer> specialFeatureIds;
  private Set<Integer> approvedFeatureIds;
  
  /**
   * Constructor, into which should be passed the number of categories to predict,
   * the number of distinct features that could be observed in an example, and a 
   * global multiplier for the L2 regularization strength.
   * 
   * @param numCategories
   * @param numFeatures
   * @param l2Lambda
   */
  public LogisticRegression(int numCategories, int numFeatures, double l2Lambda) {

    this.initialized = false;
    this.exampleFeatures = Lists.newArrayList();
    this.exampleWeights = Lists.newArrayList();
    this.skipIDs = Sets.newHashSet();
    labeledExampleIDs = Sets.newHashSet();
    labels = Maps.newHashMap();
    this.numCategories = numCategories;
    this.numFeatures = numFeatures;
    this.l2Lambda = l2Lambda;
  }
  
  /**
   * Set whether the model has been initialized (IDs set up and feature weights computed).
   * @param v
   */
  public void setInitialized(boolean v) {
  	// Only flips the flag. classifications, specialFeatureIds and approvedFeatureIds are set only
  	// by initialize.
  	this.initialized = v;
  }
  
  /**
   * Mark that a particular feature count was observed on an example.
   * 
   * @param exampleID
   * @param featureID
   * @param count
   */
  public void addExampleFeaturePair(int exampleID, int featureID, float count) {
    if (this.initialized)
      throw new RuntimeException("error: already initialized");
    if (exampleFeatures.get(exampleID) == null)
      initializeExampleFeatureList(exampleID,0);
    exampleFeatures.get(exampleID).add(featureID);
    exampleWeights.get(exampleID).add(count);
  }

  /**
   * Mark an example as having a particular label in a particular category.
   * Ex: Mark that example 16 has the value 1 in category 2.
   * 
   * @param cid The category ID whose label index should be set.
   * @param exampleID
   * @param label
   */
  public void addLabel(int cid, int exampleID, int label) {
  	if (this.initialized)
  		throw new RuntimeException("error: already initialized");
  	labeledExampleIDs.add(exampleID);
  	// New rows start at -1 in every category, meaning no label. Only the given category is set,
  	// yet the example counts as labeled.
  	if (!labels.containsKey(exampleID)) {
  		List<Integer> newList = new ArrayList<Integer>(this.numCategories);
  		for (int i=0; i<this.numCategories; i++)
  			newList.add(-1);
  		newList.set(cid, label);
  		labels.put(exampleID, newList);
  	} else {
  		labels.get(exampleID).set(cid, label);
  	}
  }
  
  public void classifyAllExamples(boolean classifyUnlabeled, double[] featureWeights) {
  	if (!this.initialized)
  		throw new RuntimeException("error: not yet initialized");
  	for (int eid=0; eid<this.exampleWeights.size(); eid++) {
  		if (classifyUnlabeled || this.labeledExampleIDs.contains(eid))
  			classifyExample(eid, featureWeights);
  	}
  }
  
  /**
   * Call classifyExampleDots for each example. Doesn't transform the dots to probabilities.
   * @param featureWeights
   */
  public void classifyAllExamplesDots(double[] featureWeights) {
  	if (!this.initialized)
  		throw new RuntimeException("error: not yet initialized");
  	for (int eid=0; eid<this.exampleWeights.size(); eid++) {
  		classifyExampleDots(eid, featureWeights);
  	}
  }
  
  /**
   * Get logistic regression estimates for the probabilities
   * of each example's classification in each category.
   * Estimate is Pr(X|w,b) = 1 - 1/(1 + exp(w*x + b))
   * 
   * @param exampleID
   * @param featureWeights
   */
  public void classifyExample(int exampleID, double[] featureWeights) {
    if (!this.initialized)
      throw new RuntimeException("error: not yet initialized");
	
		classifyExampleDots(exampleID, featureWeights);
		dotsToProbs(exampleID);
  }
  
  /**
   * Compute unnormalized logistic regression votes
   * (ie dot products between weights and features).
   * @param exampleID
   * @param featureWeights
   */
  public void classifyExampleDots(int exampleID, double[] featureWeights) {
  	if (!this.initialized)
      throw new RuntimeException("error: not yet initialized");
  	
  	// reset category prediction scores to 0
  	for (int categoryID=0; categoryID<this.numCategories; categoryID++)
      this.classifications[exampleID][categoryID] = 0.0;
    
    // for each feature, lookup dimensions since they are weights for this feature in each category
    TIntArrayList exampleFeatureIDs = this.exampleFeatures.get(exampleID);
		TFloatArrayList exampleFeatureWeights = this.exampleWeights.get(exampleID);
		
		// iterate through features observed for this example
		for (int i=0; i<exampleFeatureWeights.size(); i++) {
			
			// extract feature info
			int featureID = exampleFeatureIDs.get(i);
			double count = exampleFeatureWeights.get(i);
			// Weights are laid out feature-major: the weight for (feature f, category c) sits at f
			// * numCategories + c. With 3 categories, feature 4 and category 2 map to index 14. So
			// featureWeights needs numFeatures * numCategories entries.
			int offset = featureID * this.numCategories;
			
			// add feature score to each category score
			for (int cid=0; cid<this.numCategories; cid++) {
				this.classifications[exampleID][cid] += featureWeights[offset++] * count;
			}
		}
  }
  
  /**
   * Compute L2 regularized gradient. One entry for each feature X category pair.
   * @param gradient
   * @param featureWeights
   */
  public void computeGradient(double[] gradient, double[] featureWeights) {
		if (!this.initialized)
	    throw new RuntimeException("error: not yet initialized");
		log.info("Computing supervised gradient");
		
		// This reads classifications as probabilities, so classifyExample must have run for every
		// labeled example with the same featureWeights. Entries are added into gradient, never
		// reset here, so the caller supplies a zeroed array.
		for (int eid : this.labeledExampleIDs) {
	    TIntArrayList exampleFeatureIDList = this.exampleFeatures.get(eid);
			TFloatArrayList exampleFeatureWeightList = this.exampleWeights.get(eid);
			List<Integer> exampleLabels = this.labels.get(eid);
			
			// add current example's error to the gradient
			// iterate through features observed for this example
			for (int i=0; i<exampleFeatureWeightList.size(); i++) {
				
				// extract feature info
				int featureID = exampleFeatureIDList.get(i);
				double count = exampleFeatureWeightList.get(i);

				// add feature score to each category score
				for (int cid=0; cid<this.numCategories; cid++) {
					int label = exampleLabels.get(cid);
					// Categories without a label for this example add nothing.
					if (label == -1)
						continue;
					// Derivative of the negative log-likelihood: -(y - p) * x. A label of 1 with p
					// = 0.8 and x = 0.5 subtracts 0.1.
					gradient[featureID*this.numCategories+cid] -= (label - this.classifications[eid][cid]) * count;
				}
			}
    }
    
    // add the contribution of the L2 Penalty to the gradient
		log.info("Computing L2 Penalty gradient");
		int offset = 0;
		for (int fid=0; fid<this.numFeatures; fid++) {
	    double multiplier = 1.0;
	    if (this.specialFeatureIds.contains(fid))
	      multiplier = 0.1;
			for (int cid=0; cid<numCategories; cid++) {
				// Derivative of multiplier * lambda / 2 * w^2 from computeObjective. The 0.1
				// multiplier for special features must stay the same in both methods, or the
				// gradient no longer matches the objective.
				gradient[offset] += multiplier * this.l2Lambda * featureWeights[offset];
				offset++;
	    }
    }
  }
  
  /**
   * Compute L2 regularized objective.
   * @param featureWeights
   * @return
   */
  public double computeObjective(double[] featureWeights)
  {
  	if (!this.initialized)
      throw new RuntimeException("error: not yet initialized");

    double obj = 0;
    // add error on predictions (the error on the predictions can be interpreted as the negative log-likelihood)
    log.info("Computing supervised objective");
    for (int eid : this.labeledExampleIDs) {
    	List<Integer> exampleLabels = this.labels.get(eid);
    	for (int cid=0; cid<this.numCategories; cid++) {
    		int label = exampleLabels.get(cid);
    		if (label == -1)
    			continue;
    		double c = this.classifications[eid][cid];
    		// log(0) is undefined, so sneak in some numerical stability
    		if (c == 1.0)
    			c = 0.999999;
    		if (c == 0.0)
    			c = 0.000001;
    		// Any label other than 1 (and other than -1) is scored as a negative.
    		if (label == 1.0)
    			obj -= Math.log(c);
    		else
    			obj -= Math.log(1.0 - c);
    	}
    }
    log.info("Supervised (log likelihood) component: " + obj);
    
    // add the contribution of the L2 Penalty to the objective
    log.info("Computing L2 Penalty");
    double l2Penalty = 0;
    int offset = 0;
    for (int featureID=0; featureID<this.numFeatures; featureID++) {
    	
      double multiplier = 1.0;
      if (this.specialFeatureIds.contains(featureID))
        multiplier = 0.1;
      
	    for (int categoryID=0; categoryID<numCategories; categoryID++) {
	    	
		    l2Penalty += multiplier * this.l2Lambda / 2.0 * featureWeights[offset] * featureWeights[offset];
		    offset++;
	    }
    }
    obj += l2Penalty;
    log.info("L2 penalty: " + l2Penalty);

    return obj;
  }

  /**
   * Convert LR dot products to probability estimates per category.
   * 
   * @param eid
   */
  private void dotsToProbs(int eid)
  {
  	if (!this.initialized)
  		throw new RuntimeException("error: not yet initialized");
  	for (int categoryID=0; categoryID<this.numCategories; categoryID++)
  		this.classifications[eid][categoryID] = 1.0 - 1.0 / (1 + Math.exp(this.classifications[eid][categoryID]));
  }

  /**
   * Get all labeled example IDs (ie examples for which we have at least one label).
   * 
   * @return
   */
  public final Set<Integer> getLabeledExampleIDs() {
    // Returns the live set, so changes made by the caller affect this model.
    return this.labeledExampleIDs;
  }
  
  /**
   * Prepare example feature list and weight list for each example.
   * Normalize according to tf-idf. Remove features that occur only in unlabeled
   * examples. Mark examples that now have too few non-zero features as skipped.
   * 
   */
  public void initialize(Set<Integer> specialIDs, int[] dfs)
  {
  	if (this.initialized)
      throw new RuntimeException("error: already initialized");
  	
  	log.info("Initializing...");

    this.specialFeatureIds = specialIDs;
    // Sized from the number of example slots at this moment. Examples added later have no row.
    this.classifications = new double[this.exampleFeatures.size()][this.numCategories];
    
    // get document frequency
    // also get number of labeled documents for each feature
    double[] numLabeledExamplesWithNonZeroCounts = new double[this.numFeatures];
    double[] numExamplesWithNonZeroCounts = new double[this.numFeatures];
    for (int eid=0; eid<this.exampleFeatures.size(); eid++) {
      boolean isLabeled = this.labeledExampleIDs.contains(eid);
	    for (int i=0; i<this.exampleWeights.get(eid).size(); i++) {
	      int featureID = this.exampleFeatures.get(eid).get(i);
	      if (featureID >= this.numFeatures)
					throw new RuntimeException("too high fid: " + featureID + " (" + this.numFeatures + ")");
	      // Each occurrence is counted, so a feature ID repeated within one example counts more
	      // than once.
	      numExamplesWithNonZeroCounts[featureID] += 1; // todo: don't add 1 everywhere: could have some counts with weights greater than 1
	      if (isLabeled)
	      	numLabeledExamplesWithNonZeroCounts[featureID] += 1;
	    }
    }
    
    // compute approved features
    this.approvedFeatureIds = Sets.newHashSet();
    // Only features seen in at least one labeled example are kept. Labels must therefore all be
    // added before initialize.
    for (int i=0; i<this.numFeatures; i++)
      if (numLabeledExamplesWithNonZeroCounts[i] > 0)
      	this.approvedFeatureIds.add(i);
    log.info("Num approved features: " + this.approvedFeatureIds.size());
    try {
      // Written to the working directory and overwritten on each call.
      BufferedWriter bw = new BufferedWriter(new FileWriter("approved_feature_ids.txt"));
      for (int id : this.approvedFeatureIds) {
        bw.write(id + "");
        bw.newLine();
      }
      bw.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    
    // give special IDs a document frequency of 1 to avoid dividing by zero
    for (int i : specialIDs)
      numExamplesWithNonZeroCounts[i] = 1;
    
    // Passed-in document frequencies are applied after the special-ID override, so they win for
    // every index they cover. Approved features were already fixed from the observed counts above
    // and do not change here.
    if (dfs != null) {
      log.info("using passed in DF values in TFIDF");
      for (int i=0; i<dfs.length; i++)
        numExamplesWithNonZeroCounts[i] = dfs[i];
    }
    
    for (int eid=0; eid<this.exampleFeatures.size(); eid++) {
			double sumSquares = 0;
			TFloatArrayList exampleWeightList = this.exampleWeights.get(eid);
			TIntArrayList exampleFeatureIDList = this.exampleFeatures.get(eid);
			int i=0;
			while (i<exampleWeightList.size()) {
			 	int featureID = exampleFeatureIDList.get(i);
				double count = exampleWeightList.get(i);
				if (count > 0) {
					// tf-idf weight
					double weight = (1.0 + Math.log(count)) * Math.log(9.891655E06 / numExamplesWithNonZeroCounts[featureID]);
					// always leave the special feature weights unchanged
					if (specialIDs.contains(featureID))
						weight = 1.0;
					// remove features that correspond to only examples with which we have no labels
					if (this.approvedFeatureIds.contains(featureID)) {
						exampleWeightList.set(i, (float) weight);
						sumSquares += weight * weight; // l2 normalization
						i++;
					}
					else {
						// Removing at i shifts the later entries down, so i is not advanced. The
						// feature and weight lists are removed together to keep them aligned.
						exampleFeatureIDList.remove(i);
						exampleWeightList.remove(i);
					}
				}
				else {
					exampleFeatureIDList.remove(i);
					exampleWeightList.remove(i);
				}
			}
			// l2 normalization
			if (sumSquares > 0) {
				// Weights 3 and 4 become 0.6 and 0.8, giving each example unit length.
				double normalizer = Math.sqrt(sumSquares);
				for (int j=0; j<exampleWeightList.size(); j++) {
					double count = exampleWeightList.get(j);
					exampleWeightList.set(j, (float)(count / normalizer));
				}
			}
    }
    
    // mark examples with fewer than 5 remaining features to be skipped
    for (int eid=0; eid<this.exampleFeatures.size(); eid++) {
      // Counted after unapproved features were removed. The skip set only grows here.
      if (this.exampleWeights.get(eid).size() < 5) {
				log.info("Skipping due to not enough features: " + eid);
				this.skipIDs.add(eid);
      }
    }
    log.info("Num skipped NPs due to not enough features: " + this.skipIDs.size());
    this.initialized = true;
  }
  
  /*
   * Will add in the necessary space given example index and the number of features it contains.
   * 
   */
  public void initializeExampleFeatureList(int exampleID, int nonZeroFeatureCount)
  {
  	if (this.initialized)
      throw new RuntimeException("error: already initialized");
    // Pads with null slots up to exampleID. Calling again for an existing ID replaces its lists
    // and drops the features already added.
    while (this.exampleFeatures.size() < exampleID) {
      this.exampleFeatures.add(null);
      this.exampleWeights.add(null);
    }
    if (this.exampleFeatures.size() == exampleID) {
      // Capacity is the expected count plus 2. The list still grows beyond that if more are added.
      this.exampleFeatures.add(new TIntArrayList(nonZeroFeatureCount + 2));
      this.exampleWeights.add(new TFloatArrayList(nonZeroFeatureCount + 2));
    }
    else {
      this.exampleFeatures.set(exampleID, new TIntArrayList(nonZeroFeatureCount + 2));
      this.exampleWeights.set(exampleID, new TFloatArrayList(nonZeroFeatureCount + 2));
    }
  }
  
  public static void main(String[] args) {
  }

	/**
	 * Get number of categories we are predicting for.
	 * 
	 */
  public int getNumCategories() {
  	return this.numCategories;
  }
  
  /**
   * Get number of distinct features we may be observing.
   * 
   */
  public int getNumFeatures() {
  	return this.numFeatures;
  }
  
  public double[][] getClassifications() {
    return this.classifications;
  }
  
  public List<TIntArrayList> getExampleFeatures() {
    return this.exampleFeatures;
  }

  public List<TFloatArrayList> getExampleWeights() {
    return this.exampleWeights;
  }

  public double getL2Lambda() {
    return this.l2Lambda;
  }
  
  public void setL2Lambda(double lambda) {
  	this.l2Lambda = lambda;
  }
  
  public Set<Integer> getApprovedFeatureIDs() {
    if (!this.initialized)
      throw new RuntimeException("error: not yet initialized");
    return this.approvedFeatureIds;
  }
  
  /**
   * Get the IDs of examples marked as having too few features during initialization.
   * 
   * @return
   */
  public Set<Integer> getSkipIDs() {
    if (!this.initialized)
      throw new RuntimeException("error: not yet initialized");
    return this.skipIDs;
  }
  
  public void clear(int numCategories) {
  	// Feature lists, weights and skip IDs are kept. Only labels and the category count are reset,
  	// so initialize must run again before classifying.
  	this.labeledExampleIDs = Sets.newHashSet();
    this.numCategories = numCategories;
    this.labels = Maps.newHashMap();
    this.initialized = false;
  }
}
