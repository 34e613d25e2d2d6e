package edu.cmu.ml.rtw.users.mwgreave.cpl;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.Multinomial;

import edu.cmu.ml.rtw.users.mwgreave.util.AllPairsIterator;
import edu.cmu.ml.rtw.users.mwgreave.util.IO;
import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;
import edu.cmu.ml.rtw.util.LoggedMultinomial;
import edu.cmu.ml.rtw.util.Pair;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 An NaiveBayes instance builds and employs probabilistic, generative models for assigning labels to entities simply on the basis of a bag-of-words context. That is, the NaiveBayes classifier treats every context in which an entity occurs as a word and defines that entity type with the bag of words that can be contexts of an entity. In this model,  
 <ul>
 <li>Pr(Positive Category|entity)
 \propto Pr(Positive Category) \cdot \prod_{f\in Features} Pr(f|Positive Category)^\text(#occurances-of-feature-in-pair)
 </li>
 </ul>
 At construction, initialize the learning with the relavent feature labels, alphabet, class counts, etc.
 **/
public class NaiveBayes {
  /**Log-reporting object for this object**/
  protected static Logger log = Logger.getLogger(NaiveBayes.class);

  /** Set Globally once and used everywhere here on out! **/
  protected int numLabels;
  /** Set Globally once and used everywhere here on out! **/
  protected int numFeatures;
  /** The features (words) over which the Naive Bayes model works */
  protected Alphabet featAlph;
  /** The labels (categories) over which the Naive Bayes model works */
  protected Alphabet lblAlph;
  /**
   * When true, setPriors gives every label the same fixed priors and never reads the count maps.
   */
  private boolean constantPriors=false;

  /**
   * Log-space constants. The negative and positive priors sum to 1, so renormalizing them leaves
   * 0.95 and 0.05.
   */
  public final static double CONST_NEG_PRIOR = 0.95d;
  public final static double CONST_POS_PRIOR =0.05d;
  /** Our set of priors, indexed by labelIdx,  ({Negative construct, Positive construct}) */
  protected double[][] priors;
  /** Likelihoods (these are protected b/c they could be 'imported' from another 'guy,'
   * so we should make it clear what is and is not legit (*smile*)
   */
  protected LoggedMultinomial[][] likelihoods;

  /** For counting label-feature joint occurances: labels are rows, {negative, positive} are columns **/
  protected Multinomial.MEstimator[][] lblFeatCocur;

  /** Used in estimating our priors since we use a 'beta-binomail' with negative
   * representing the 'first' value and the positive pair the second.
   * This is NOT used like psuedocounts to help with computing the counts for our likelihoods.
   */
  protected double alpha;
  /**
   * Pseudo-count given to each feature's MEstimator. It is an int here, but the train overloads
   * accept a double.
   */
  protected int psuedoCount;
  
  /**
   * [hand-wavy] Probability of probability of being a label should something ever not be classifiable:
   * No, not super conviced...
   */

  public final static double FALSE_CLASS = -1.0d;

  /**
   * classify throws while this is false. The likelihood-based and copy constructors set it true
   * without any training.
   */
  protected boolean isTrained;

  protected String lastTrainedOnFilepath;
  
  /**
   * Uses the class logger and lowers its level to WARN. Because log is static, this changes the
   * level for every instance.
   */
  public NaiveBayes(NaiveBayes nb) {
    this(nb, Logger.getLogger(NaiveBayes.class)); 
    log.setLevel((Level) Priority.WARN);
  }

  /**
   * Replaces the static logger for all instances. priors and lblFeatCocur are the same array
   * objects as in nb, not copies, so later changes through either model are seen by both. Only the
   * likelihoods are rebuilt fresh.
   */
  public NaiveBayes(NaiveBayes nb, Logger logger) {
    log = logger;
    constantPriors = nb.constantPriors;
    initalizeAlphabets(nb.lblAlph, nb.featAlph);
    alpha = nb.alpha;
    psuedoCount = nb.psuedoCount;
    priors = nb.priors;
    lblFeatCocur = nb.lblFeatCocur;
    estimateLikelihoods();
    isTrained = true;
  }
  public NaiveBayes(Alphabet labelAlphabet, 
                    Alphabet featureAlphabet,
                    double[][] priors,
                    int psuedoCount) {
    //Set log info:
    log.setLevel((Level) Priority.WARN);
    // Freezes both alphabets. Later lookups of unknown entries cannot grow them past the array
    // sizes fixed here.
    initalizeAlphabets(labelAlphabet,featureAlphabet);
    this.psuedoCount = psuedoCount;

    //Nothing more that we can do w/o any data! (Moreover, 
    //some of the fields aren't even set: e.g. alpha...)

     //Set priors and cocurrence data-structures appropiately 
    this.priors = priors;

    // Row per label; column 0 counts negative co-occurrences and column 1 positive ones.
    lblFeatCocur = new Multinomial.MEstimator[numLabels][2];
    for(int li = 0;
        li  < numLabels; li++) {
      lblFeatCocur[li][1] = new Multinomial.MEstimator(featAlph,psuedoCount);
      lblFeatCocur[li][0] = new Multinomial.MEstimator(featAlph,psuedoCount);
    }
    // No prior smoothing weight is known in this constructor, so alpha stays NaN.
    alpha = Double.NaN;
    isTrained=false;
  }
    
  public NaiveBayes(Alphabet labelAlphabet, 
                    Alphabet featureAlphabet,
                    double[][] priors,
                    int psuedoCount,
                    Logger newLog) {
    // setLevel in the delegated constructor acts on the old logger before it is replaced here.
    this(labelAlphabet, featureAlphabet, priors, psuedoCount);
    log = newLog;
  }
  /** Public constructor with likelihoods
   * @param labelAlphabet
   * @param featureAlphabet
   * @param priors, with coded in an source array: 
   * e.g. priors[0] = {-1.23, -5.2} 
   *   where priors[0] contains the prior for the label [at] labelAlphabet.lookupObject(0) as follows:
   *   priors[0][1] = log(P(label++)), priors[0][0] = log(P(label--))
   * @param likelihoods
   *  @param newLog
   */
  public NaiveBayes(Alphabet labelAlphabet, 
                    Alphabet featureAlphabet,
                    double[][] priors,
                    LoggedMultinomial[][] likelihoods,
                    Logger newLog) {
    this(labelAlphabet, featureAlphabet, priors, likelihoods);
    log = newLog;
  }
  public NaiveBayes(Alphabet labelAlphabet, Alphabet featureAlphabet,
                    double[][] priors,
                    LoggedMultinomial[][] likelihoods) {
    // Pseudo-count 0 is passed only to build counters. The supplied likelihoods are used as given
    // until a train call re-estimates them.
    this(labelAlphabet, featureAlphabet, priors, 0);
    this.likelihoods=likelihoods;
    isTrained=true;
  }

  public NaiveBayes(Alphabet labelAlphabet, Alphabet featureAlphabet,
                    Map<String,Double> negativeLabelCounts,
                    Map<String,Double> positiveLabelCounts,
                    double priorSmooth, int lhoodSmooth, boolean constPriors,
                    Logger newLog) {
    this(labelAlphabet, featureAlphabet, negativeLabelCounts, positiveLabelCounts, priorSmooth, lhoodSmooth, constPriors);
    log = newLog;
  }
    
  /**
   * Construct a NaiveBayes constructory with the *empty* set of [raw] likelihoods and smoothed priors
   * from the given multinomial 
   * @param negativeLabelCounts 
   * @param positiveLabelCounts 
   * @param priorSmooth 
   * @param lhoodSmooth 
   * @param constPriors 
   * 
   */
  public NaiveBayes(Alphabet labelAlphabet, Alphabet featureAlphabet,
                    Map<String,Double> negativeLabelCounts,
                    Map<String,Double> positiveLabelCounts,
                    double priorSmooth, int lhoodSmooth, boolean constPriors) {

    //Set log info:
    log.setLevel((Level) Priority.INFO);

    //Get the alphabets
    initalizeAlphabets(labelAlphabet,featureAlphabet);
    //Set args:
    alpha=priorSmooth;
    // Applies to the counters built below. Training with a different value rebuilds them.
    psuedoCount=lhoodSmooth;
    constantPriors = constPriors;
    //Set priors and cocurrence data-structures appropiately 
    setPriors(negativeLabelCounts, positiveLabelCounts);
    lblFeatCocur = new Multinomial.MEstimator[numLabels][2];
    for(int li = 0;
        li  < numLabels; li++) {
      lblFeatCocur[li][1] = new Multinomial.MEstimator(featAlph,psuedoCount);
      lblFeatCocur[li][0] = new Multinomial.MEstimator(featAlph,psuedoCount);
    }

    //Initalize your likelihoods:
    likelihoods = new LoggedMultinomial[numLabels][2];
    // likelihoods is allocated but empty. Nothing can be classified until train fills it.
    isTrained = false;
  }

  private void initalizeAlphabets(Alphabet labelAlphabet, Alphabet featureAlphabet){
    //Get alphabet info:
    lblAlph = labelAlphabet;
    featAlph = featureAlphabet;
    lblAlph.stopGrowth();
    featAlph.stopGrowth();
    numLabels = lblAlph.size();
    numFeatures = featAlph.size();
  }

  /** 
   * Set the priors over the labels given some counts
   * @param negativeLabelCounts [map from label-string to the [empirical] number of times it was not observed]
   * @param positiveLabelCounts [similar map that represents the number of times the string was observed]
   */
  protected void setPriors(Map<String,Double> negativeLabelCounts, Map<String,Double> positiveLabelCounts) {

    // Stored as natural logs, [label][0] negative and [label][1] positive.
    priors = new double[numLabels][2];
    if (constantPriors) {
      for (int li = 0;
           li < numLabels; li++) {
        priors[li][1] = Math.log(CONST_POS_PRIOR);
        priors[li][0] = Math.log(CONST_NEG_PRIOR);
      }
    }
    else{
      //States to check that our code was read correctly:
      if(log.isEnabledFor(Priority.DEBUG)) {
        log.debug("In [setPriors()]");
        log.debug("number of labels = " + numLabels
                  + " ==?? " +  "positiveLabelCounts.size() = " + positiveLabelCounts.size()
                  + " ==? " + negativeLabelCounts.size() + " = negativeLabelCounts.size()");
      }

      //Weight 1 - alpha [ = beta], spread evenly over the labels
      double xtraWeight = (1-alpha) * (1.0/numLabels);
      //Iterate through one time for each label in label alphabet:
      for(int li = 0;
          li  < numLabels; li++) {
        String lbl = (String) lblAlph.lookupObject(li);
        // Every label in the alphabet must be a key in both maps. Otherwise unboxing the missing
        // value throws NullPointerException. The +1 and +2 keep both counts above zero.
        double pCount = positiveLabelCounts.get(lbl) + 1.0d;
        double nCount = negativeLabelCounts.get(lbl) + 2.0d;
        // Mixes the smoothed ratio with a uniform share. Example: alpha = 0.9, 10 labels, counts
        // giving 4/(4+8): 0.9*0.333 + 0.1*0.1 = 0.31. For alpha in [0,1] the prior stays in (0,1),
        // so both logs are finite.
        double prior = alpha * (pCount/(pCount+nCount)) + xtraWeight;
        priors[li][1] = Math.log(prior);
        //and neg log-prob:
        priors[li][0] = Math.log(1.0d-prior);
        if(log.isEnabledFor(Priority.DEBUG)) {
          log.debug("P( " + lbl + "++ ) = " + prior 
                    + "\tP( " + lbl + "-- ) = " + ( 1 - prior));
        }
      }
    }
  }

  /** 
   * Rebuilds the label-feature co-occurrence counters when the given pseudo-count
   * differs from the current one.
   */
  public void remakeLabelFeatCocur(double lhoodPScnt) {
    //Set cocurrence data-structures appropiately 
    if(Double.compare(psuedoCount,lhoodPScnt) != 0) {
      // Compared against the stored psuedoCount. When the values are equal, the existing counters
      // and their counts are kept, so a later train call adds onto earlier counts.
      for(int li = 0;
          li  < numLabels; li++) {
        lblFeatCocur[li][1] = new Multinomial.MEstimator(featAlph,lhoodPScnt);
        lblFeatCocur[li][0] = new Multinomial.MEstimator(featAlph,lhoodPScnt);
      }
    }
  }
    
  /**
   * Train the NaiveBayes model from the AllPairsIterator that must be passed in.
   * @param trainingData
   */
  public void train(AllPairsIterator trainingData,  Evaluator eval) {
    //Train away with the default psuedo-count
    train(trainingData,  psuedoCount, eval);
  }

  public void train(AllPairsIterator trainingData,  double liklihoodPsuedoCount, Evaluator eval) {
    int numTrained = 0;
    log.info("In [train--AllPairsIterator] for NaiveBayes. Learning...");
    // Must run before counting. Rebuilt counters would otherwise discard this pass's increments.
    remakeLabelFeatCocur(liklihoodPsuedoCount);

    while(trainingData.hasNext()) {
      numTrained++;
      Pair<String, FeatureVector> observed = trainingData.next();
      String entity = observed.getLeft();
      FeatureVector fv = observed.getRight();
      //Updates each data structure as appropiate:
      updateKnowledge(entity,fv,eval);
    }
    // Likelihoods reflect the counts only after this call. Counts added by updateKnowledge are
    // invisible to classify until then.
    estimateLikelihoods();
    isTrained = true;//Done!
    // Taken from the iterator's allPairsPath field, for logging only.
    lastTrainedOnFilepath = trainingData.allPairsPath;
    log.info("Trained on " + numTrained + " instances from:\n\t"
             + lastTrainedOnFilepath);
  }

  /**
   * Train the NaiveBayes model from the InstanceList that must be passed in.
   * @param instances
   */
  
  public void train(InstanceList instances,  Evaluator eval) {
    train(instances, psuedoCount, eval);
  }

  public void train(InstanceList instances,  double likelihoodPsuedoCount, Evaluator eval) {
    int numTrained = 0;
    log.info("In [train--InstanceList] for NaiveBayes. Learning...");
    remakeLabelFeatCocur(likelihoodPsuedoCount);

    for(Instance inst : instances) {
      numTrained++;
      String entity = (String) inst.getName();
      FeatureVector fv = (FeatureVector) inst.getData();
      //Updates each data structure as appropiate:
      updateKnowledge(entity,fv,eval);
    }
    estimateLikelihoods();
    isTrained = true;//Done!
    lastTrainedOnFilepath = "from instance list -- unknown file source";
    log.info("Trained on " + numTrained + " instances from:\n\t"
             + lastTrainedOnFilepath);
  }

  
  protected void updateKnowledge(String entity, FeatureVector fv, Evaluator eval) {
    // An empty vector adds nothing to any counter, so the entity is skipped entirely.
    if(fv.numLocations()==0) {
      //No point in training on an empty feature vector?
      return;
    }
    //Figure out which labels belong:
    Set<String> corLbls = new HashSet<String>(eval.correctLabels(entity));
    // Each entity counts once per label: positive for its correct labels and negative for every
    // other label.
    for(int li = 0;
        li  < numLabels; li++) {
      String label = (String) lblAlph.lookupObject(li);
      if(corLbls.contains(label)) {
        lblFeatCocur[li][1].increment(fv);
      }
      else{
        //negative back-ground:
        lblFeatCocur[li][0].increment(fv);
      } 
    }
  }

  /**
   * Estimates the log-likelihoods from the label-feature co-occurrence counts.
   */
  protected void estimateLikelihoods() {
    log.info("In [estimateLikelihoods]");
    //Allocate our likelihood structure:
    if(likelihoods == null) {
      // Allocated only when absent. Existing arrays are overwritten entry by entry below.
      likelihoods = new LoggedMultinomial[numLabels][2];
    }
    for(int li = 0;
        li  < numLabels; li++) {
      likelihoods[li][1] = new LoggedMultinomial(lblFeatCocur[li][1].estimate());
      likelihoods[li][0] = new LoggedMultinomial(lblFeatCocur[li][0].estimate());
    }
    log.info("computed log-likelihoods.");
  }
  /**
   * <p> Classification in [Naive-Bayes] consists of calculating the posterior [via Bayes' rule] using
   * the priors and class-conditional probabilities [likelihoods] for *each* feature in the feature
   * vector.
   * 
   * The posterior is optimized as it does is asymptotically so via exploiting the numerical
   * properties of [very] small numbers with addition and multiplication. Repeateadly adding and
   * multiplying many, many very small numbers produces [eventually] numbers that are 'too' small
   * and thus end up with NaNs when exponentiating the log of these too-small numbers, which you
   * need to do in order to assign a probability to a class. The way this is handled is by
   * calculating the posterior by logs [as it is achieved by adding and multiplying many, many small
   * numbers] and then normalizng at the end. [As an extra precautionary measure, safe-storage 
   * class is used for logging, and NaN's are chucked.]
   *</p>
   * @param instance The entity name paired with its feature vector.
   * @param minPosterior If something is above this number, it's tagged as a potential true label. -1 means to tag without concern for filtering.
   * @param  selContxByLabel A mapping from label indicies to the set of feature indicies that it should use for classification. If left null, no feature-selection will be performed.
   * @return A pair-indexed set of labels and the relavent posterior information.
   */
  public Set<Pair<String,Double>> classify(Pair<String,FeatureVector> instance, double minPosterior, 
                                           Map<Integer,Set<Integer>> selContxByLabel) {
    return classify(instance.getLeft(), instance.getRight(), minPosterior, selContxByLabel);
  }

  public Set<Pair<String,Double>> classify(Pair<String,FeatureVector> instance, double minPosterior, 
                                           Map<Integer,Set<Integer>> selContxByLabel, Evaluator eval) {
    return classify(instance.getLeft(), instance.getRight(), minPosterior, selContxByLabel, eval);
  }
  
  public Set<Pair<String,Double>> classify(String entity, FeatureVector fv, double minPosterior, 
                                           Map<Integer,Set<Integer>> selContxByLabel, Evaluator eval) {
    Set<Pair<String,Double>> belongsTo = classify(entity, fv, minPosterior, selContxByLabel);
    eval.updateClassificationPerformance(entity,belongsTo);

    StringBuilder sb = new StringBuilder();
    for(String supposed2SayTrueTo : eval.correctLabels(entity)) {
      // Uses threshold 0, so the result is either a posterior above 0 or -1. It is only compared
      // with minPosterior afterwards.
      double posterior = classifyForLabel(supposed2SayTrueTo, entity, fv, 0.0d);
      if(posterior>minPosterior) {
        //Was positive, and correctly labeled -- that's all yall!
        sb.append("\t\t*SAID* true to\t" + supposed2SayTrueTo + ":" + posterior);
      }
      else{
        sb.append("\t\tSupposed to say true to\t" + supposed2SayTrueTo + ":" + posterior);
      }
      //This could get verbose so just print out some of the featAlph:
      sb.append("\t\t evidence: [");
      // Lists feature names only for short vectors; longer ones just report their count.
      if(fv.numLocations()<15) {//Won't be a lot of tokens
        //still, they're not going to be very interpretable...
        for(int i = 0; i  < fv.numLocations(); i++) {
          String feature = (String) featAlph.lookupObject(fv.indexAtLocation(i));
          sb.append(feature + ", ");
        }
      }
      else{
        sb.append(fv.numLocations() + " contexts");
      }
      sb.append("]\n");
    }
    log.info(sb.toString());
    return belongsTo;
  }
    
  public Set<Pair<String,Double>> classify(String entity, FeatureVector fv, double minPosterior, 
                                           Map<Integer,Set<Integer>> selContxByLabel) {
    if(!isTrained) {
      String err = "[classify] Cannot classify without having trained.";
      log.fatal(err);
      throw new RuntimeException(err);
    }
    Set<Pair<String,Double>> belongsTo = new HashSet<Pair<String,Double>>();

    StringBuilder sb = new StringBuilder();
    for(int li = 0;
        li  < numLabels; li++) {

      // Keyed by label index. A null map or a label with no entry passes null, which the class doc
      // describes as no feature selection.
      Set<Integer> selectedFeatForLabel = (selContxByLabel!=null) ? selContxByLabel.get(li) : null;
      String label = (String)lblAlph.lookupObject(li);
      //Limit the info we have to what this label is allowed to see:
      FeatureVector selectedFV = WSpace.featureSelectVector(featAlph, selectedFeatForLabel, fv);
      //Find out the posterior:
      double classification = classifyForLabel(li, entity, selectedFV, minPosterior);
      //Got it -- it belongs...
      if(Double.compare(classification, minPosterior) > 0) {
        belongsTo.add(new Pair<String,Double>(label, classification));
        sb.append(entity + " is a " + label + " (" 
                  + classification + ") beacuse of [" );
        //TODO: Set appropriatly.
        int min = fv.numLocations();
        // The explanation uses the full vector, not the selected one. exp(value * logP) equals
        // P^value; for example, P = 0.01 with count 2 gives 0.0001.
        if(min<=15) {
          for(int i = 0; i  < min; i++) {
            int fi = fv.indexAtLocation(i);
            double fval = fv.valueAtLocation(i);
            sb.append(featAlph.lookupObject(fi) + " (" + Math.exp(fval * likelihoods[li][1].logProbability(fi)) + "), ");
          }
          sb.append("]\n");
        }
        else{
          sb.append(min + " contexts as features]\n");
        }
      }
    }
    //Output [informative] stuff to the log along the way w/ anything else that is worth noting...
    if(sb.length()>0) {
      log.info(sb.toString());
    }
    return belongsTo;
  }

  
  public double classifyForLabel(int lblIdx, String entity,
                                FeatureVector fv,
                                double minPosterior) {
    // Indices outside [0, numLabels) throw instead of returning FALSE_CLASS.
    if(lblIdx >=0 && lblIdx < numLabels) {

      //Integrate over all features, multiplying by class conditional probabilaties:
      double[] posterior = new double[2];
      double[] fvValues = fv.getValues();
      int[] fvIndices = fv.getIndices();
      int numFvValues = fvValues.length;
      // Checked only when assertions are enabled.
      assert (numFvValues == fvIndices.length) ;
      // Start from the log priors, then add value * log P(feature|class), so a feature's count
      // acts as its exponent.
      posterior[1] = priors[lblIdx][1];//do we use positive?
      posterior[0] = priors[lblIdx][0];//as well as negative counts?

      for(int fvi = 0;
          fvi  < numFvValues; 
          fvi++) {
        //TODO: Rewrite with features listed over arg types to be removed...
        double featureValue = fvValues[fvi];
        int featureIndex = fvIndices[fvi];
        double posLHood,negLHood;
        posLHood = likelihoods[lblIdx][1].logProbability(featureIndex);
        negLHood = likelihoods[lblIdx][0].logProbability(featureIndex);
        // Example: priors 0.05/0.95, one feature with count 2, P+ = 0.01 and P- = 0.001. Positive
        // is 0.05*1e-4 = 5e-6 and negative is 0.95*1e-6 = 9.5e-7. Normalized, the positive
        // posterior is about 0.84.
        posterior[1] += (featureValue * posLHood);
        posterior[0] += (featureValue * negLHood);
      }
      //Normalize, and then see what's the determination:
      WSpace.exponentiateAndNormalize(posterior);//Change in place

      //Quick-safegaurd for NaN's:
      if(Double.isNaN(posterior[1])) {
        log.fatal("POSTERIOR[1] IS NaN! for entity:\t" + entity + "\tand label:\t" + lblAlph.lookupObject(lblIdx));
        return FALSE_CLASS;
      }
      if(Double.isNaN(posterior[0])) {
        log.fatal("POSTERIOR[0] IS NaN!for entity:\t" + entity + "\tand label:\t" + lblAlph.lookupObject(lblIdx));
        return FALSE_CLASS;
      }

      //Finally, we're done with checking for nans, thus it's appropiate to classify:
      if(Double.compare(posterior[1],minPosterior) > 0) {
        if(log.isEnabledFor(Priority.INFO)) {
          String label = (String) lblAlph.lookupObject(lblIdx);
          log.info("C:" + '\t' + entity + '\t' + label + " : " + posterior[1]);
        }
        return posterior[1];
      }
      else{
        if(log.isDebugEnabled()) {
          String label = (String) lblAlph.lookupObject(lblIdx);
          log.debug("classification: " + entity + "  is ***NOT*** a  " +
                    label + "\tposterior: "
                    + posterior[1] + " < "  + minPosterior);
        }
        return FALSE_CLASS;
      }
    }
    else{
      String error = "[classifyForLabel] Out of bounds or otherwise invalid label index:\t" + lblIdx;
      log.fatal(error);
      throw new IllegalArgumentException(error);
    }
  }

  public double classifyForLabel(String label, String entity, FeatureVector fv, double minPosterior) {
    try{
      // With false the alphabet is not extended. An unknown label gives an index that fails the
      // bounds check, and that exception is rethrown below.
      return classifyForLabel(lblAlph.lookupIndex(label,false),entity,fv,minPosterior);
    }
    catch(IllegalArgumentException e) {
      String err = "[classifyForLabel] Label " + label + " does not exit in the label alphabet."; 
      e.printStackTrace();
      log.fatal(err);
      throw new RuntimeException(err);
    }
  }

  public void classifyAllPairs(AllPairsIterator apItr, double minPosterior,
                               Map<Integer,Set<Integer>> selContxByLabel, Evaluator eval) {
    while(apItr.hasNext()) {
      classify(apItr.next(),minPosterior, selContxByLabel, eval);
    }
  }
  public void classify(InstanceList instances, double minPosterior,
                       Map<Integer,Set<Integer>> selContxBylabel, Evaluator eval) {
    //Classifier stuff in here:
    for(Instance inst : instances ) {
      String entity =(String) inst.getName();//cute!
      FeatureVector fv = (FeatureVector) inst.getData();
      
      Set<Pair<String,Double>> classified = classify(entity,fv,minPosterior,selContxBylabel, eval);
      // One line per instance with the accepted labels and their posteriors.
      System.out.println(WSpace.setToString(classified));
    }
  }

  /**
   * Identifies a model by its alphabets and smoothing parameters.
   */
  public static class ID {
    public Alphabet lAlph;
    /**Feature-label alphabets **/
    public Alphabet fAlph;
    /** Alpha and smoothing parameters **/
    public double al;
    public int psuedo;
    
    public ID(Alphabet lAlph, Alphabet fAlph, double al, int psuedo) {
      this.lAlph = lAlph;
      this.fAlph=fAlph;
      this.al = al;
      this.psuedo = psuedo;
    }
    
    @Override
      public boolean equals(Object o) {
      // o must be an ID; any other type throws ClassCastException.
      ID nbID = (ID) o;
      //All fields the same? 
      if(this.lAlph.equals(nbID.lAlph) && 
         this.fAlph.equals(nbID.fAlph) &&
         Double.compare(al,nbID.al) == 0 &&
         psuedo == nbID.psuedo) {
        return true;
      }
      return false;
    }    
  }
  /** The following code snipets output posteriors, likelihoods, priors to file...**/
  public boolean writeLearnedInformationPlainTextGZIP(String writeDirectory, String prefix, boolean writeLogged) {
    if(!isTrained) {
      return false;
    }
    //Relative file locs:
    String priorsLoc = writeDirectory + prefix + "_priors.txt.gz";
    String lhoodsLoc = writeDirectory + prefix + "_likelihoods.txt.gz";
    if(log.isEnabledFor(Priority.INFO)) {
      log.info("Writing priors to:\n\t" + priorsLoc);
      log.info("Writing likelihoods to:\n\t" + lhoodsLoc);
    }
    BufferedWriter priorWTR = null;
    BufferedWriter lhoodWTR = null;
    try{
      priorWTR = IO.gzipWriter(priorsLoc);
      lhoodWTR = IO.gzipWriter(lhoodsLoc);
      double negLH;
      double neg;
      double posLH;
      double pos;
      double[] normlPriors;
      /**Write one line per label and that's it**/
      for(int li = 0;
          li  < numLabels; li++) {
        String label = (String)lblAlph.lookupObject(li);
        if(writeLogged) {
          pos = priors[li][1];
          neg = priors[li][0];
        }
        else{
          // Unlogged output is renormalized so that each label's neg and pos sum to 1.
          normlPriors = new double[2];
          normlPriors[0] = priors[li][0];
          normlPriors[1] = priors[li][1];
          WSpace.exponentiateAndNormalize(normlPriors);//change in place
          pos = normlPriors[1];
          neg = normlPriors[0];
        }
        /** Format: label \t neg prior,pos prior **/
        priorWTR.write(label + '\t' + neg + ',' + pos + '\n');
        //Line for likelihoods:
        lhoodWTR.write(label);
        //Iterate Though the features for the likelihood file:
        for(int fi = 0;
            fi  < numFeatures; fi++) {
          String feature = (String) featAlph.lookupObject(fi);
          if(writeLogged) {
            negLH = likelihoods[li][0].logProbability(fi);
            posLH = likelihoods[li][1].logProbability(fi);
          }
          else{
            negLH = likelihoods[li][0].probability(fi);
            posLH = likelihoods[li][1].probability(fi);
          }
          /**Format: \t feature : neg lhood, pos lhood ( \t end-of-line) */  
          lhoodWTR.write('\t' + feature + ':' + negLH + ","  + posLH);
        }
        // One line per label: the label, then a tab-separated feature:neg,pos entry for every
        // feature index.
        lhoodWTR.write('\n');
      }
      priorWTR.close();
      lhoodWTR.close();
      return true;
    }
    catch(IOException ioe) {
      closeQuietly(priorWTR);
      closeQuietly(lhoodWTR);
      String error = "[IOException in writing posteriors to disk]" +
        ioe.getMessage();
      log.fatal(error);
      ioe.printStackTrace();
      throw new RuntimeException(error);
    }
  }
  public boolean writeLikelihoodsPlainTextGZIP(String writeDirectory, String prefix, boolean writeLogged) {
    if(!isTrained) {
      return false;
    }
    // This name has no underscore after the prefix, unlike the combined writer.
    String writeLoc = writeDirectory + prefix + "likelihoods.txt.gz";
    if(log.isEnabledFor(Priority.INFO)) {
      log.info("Writing liklihoods to:\n\t" + writeLoc);
    }
    BufferedWriter bw = null;
    try{
      bw = IO.gzipWriter(writeLoc);
      double negLH;
      double posLH;
      /**Write one line per label and that's it**/
      for(int li = 0;
          li  < numLabels; li++) {
        String label = (String) lblAlph.lookupObject(li);
        bw.write(label);
        //Iterate Though the features for the likelihood file:
        for(int fi = 0;
            fi  < numFeatures; fi++) {
          String feature = (String) featAlph.lookupObject(fi);
          if(writeLogged) {
            negLH = likelihoods[li][0].logProbability(fi);
            posLH = likelihoods[li][1].logProbability(fi);
          }
          else{
            negLH = likelihoods[li][0].probability(fi);
            posLH = likelihoods[li][1].probability(fi);
          }
          /**Format: \t feature : neg lhood, pos lhood 
           * ( \t end-of-line) */  
          bw.write('\t' + feature + ':' + negLH 
                   + ","  + posLH);
        }
        bw.write('\n');
      }
      bw.close();
      return true;
    }
    catch(IOException ioe) {
      closeQuietly(bw);
      String error = "[IOException in writing likelihoods to disk]" +
        ioe.getMessage();
      log.fatal(error);
      ioe.printStackTrace();
      throw new RuntimeException(error);
    }
  }
  


  public boolean writePriorsPlainTextGZIP(String writeDirectory, String prefix, boolean writeLogged) {
    // Requires only priors, not training, since constructors can set priors without likelihoods.
    if(priors==null) {
      return false;
    }
    String writeLoc = writeDirectory + prefix + "priors.txt.gz";
    if(log.isEnabledFor(Priority.INFO)) {
      log.info("Writing priors to:\n\t" + writeLoc);
    }
    BufferedWriter bw = null;
    try{
      bw = IO.gzipWriter(writeLoc);
      double neg;
      double pos;
      double[] normlPriors;
      
      for(int li = 0;
          li  < numLabels; li++) {
        String label = (String)lblAlph.lookupObject(li);        
        if(writeLogged) {
          pos = priors[li][1];
          neg = priors[li][0];
        }
        else{
          normlPriors = new double[2];
          normlPriors[0] = priors[li][0];
          normlPriors[1] = priors[li][1];
          WSpace.exponentiateAndNormalize(normlPriors);//change in place
          pos = normlPriors[1];
          neg = normlPriors[0];
        }
        /** Format: label \t neg prior,pos prior **/
        bw.write(label + '\t' + neg + ',' + pos + '\n');
      }
      bw.close();
      return true;
    }
    catch(IOException ioe) {
      closeQuietly(bw);
      String error = "[IOException in writing priors to disk]" +
        ioe.getMessage();
      log.fatal(error);
      ioe.printStackTrace();
      throw new RuntimeException(error);
    }
  }

  
  

  private static void closeQuietly(BufferedWriter w) {
    if(w != null) {
      try { w.close(); } catch(IOException e) { }
    }
  }

  //TODO: Re-implement with several parse-able flags.
  public static void main(String[] args) {
    // The null count maps are never read because constant priors are requested, and the empty
    // alphabets give zero labels.
    new NaiveBayes(
                                      new Alphabet(),
                                      new Alphabet(),
                                      null,
                                      null,
                                      1.0d,1,true,  Logger.getLogger(NaiveBayes.class));
  }

}
