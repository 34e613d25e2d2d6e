/*
 * Co-trains one MaxEnt binary classifier per named view to decide whether two noun phrases belong
 * together. Each pair becomes a multi-view instance by running every view's feature generator, and
 * instances are kept in a labeled list and an unlabeled list. Each runIteration rebuilds the
 * per-view alphabets and standardizers from both lists, retrains on the labeled list, and scores
 * the unlabeled list. It then moves each view's most confident predictions into the labeled list
 * with the predicted label, so later iterations train on them. Scoring methods need the
 * classifiers and standardizers that runIteration builds.
 */
package edu.cmu.ml.rtw.clustering;

import cc.mallet.classify.MaxEnt;
import cc.mallet.pipe.Noop;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.pipe.Target2Label;
import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;

import edu.cmu.ml.rtw.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.log4j.Logger;

public class CoTraining {
    private static Logger log = Logger.getLogger(CoTraining.class);

    private HashMap<String, FeatureGenerator> featureGenerators;
    private List<MultiViewInstance> unlabeledInstances;
    private List<MultiViewInstance> labeledInstances;

    /**
     * Filled by trainClassifiers; scoreInstances looks classifiers up here by view name.
     */
    private HashMap<String, MaxEnt> viewClassifiers;
    /**
     * Filled by generateAlphabet and used to turn every instance's features for that view into
     * vectors.
     */
    private HashMap<String, Alphabet> viewAlphabets;

    private Alphabet labelAlphabet;
    
    /**
     * Per-view standardizing pipes, built by updateDataStatistics and placed inside every instance
     * list that generateInstanceList builds.
     */
    private HashMap<String, StandardizeFeaturesPipe> standardizers;
    
    public CoTraining(HashMap<String, FeatureGenerator> viewFeatureGenerators) {
        this.featureGenerators = viewFeatureGenerators;
        this.unlabeledInstances = new ArrayList<MultiViewInstance>();
        this.labeledInstances = new ArrayList<MultiViewInstance>();
        
        this.viewClassifiers = new HashMap<String, MaxEnt>();
        this.viewAlphabets = new HashMap<String, Alphabet>();
        
        // Holds exactly the Integer labels 0 and 1 and then stops growing, so lookups of any other
        // label add nothing.
        this.labelAlphabet = new Alphabet();
        labelAlphabet.lookupIndex(0);
        labelAlphabet.lookupIndex(1);
        labelAlphabet.stopGrowth();

        this.standardizers = new HashMap<String, StandardizeFeaturesPipe>();
    }
    
    // Methods for building a set of labeled and unlabeld examples.
    public void addUnlabeledDatum(Pair<String, String> nps) {
        MultiViewInstance mvi = generateInstance(nps);
        unlabeledInstances.add(mvi);
    }

    public void addLabeledDatum(Pair<String, String> nps, int label) {
        MultiViewInstance mvi = generateInstance(nps);
        // The label is stored on the instance before it joins the labeled list that
        // trainClassifiers reads.
        mvi.addLabel(label);
        labeledInstances.add(mvi);
    }
    
    public void addUnlabeledData(Collection<Pair<String, String>> npPairs) {
        for (Pair<String, String> npPair : npPairs) {
            addUnlabeledDatum(npPair);
        }
    }
    
    public void addLabeledData(List<Pair<String, String>> npPairs, List<Integer> labels) {
        // Checked only when assertions are enabled. Otherwise extra labels are ignored, and a
        // shorter label list makes labels.get throw IndexOutOfBoundsException.
        assert(npPairs.size() == labels.size());
        for (int i = 0; i < npPairs.size(); i++) {
            addLabeledDatum(npPairs.get(i), labels.get(i));
        }
    }
    
    /**
     * Builds fresh instances without adding them to either list; generateSimilarities scores pairs
     * this way.
     */
    public List<MultiViewInstance> generateInstances(Collection<Pair<String, String>> npPairs) {
        // Called at the end, this can be useful for outputting or organizing the instances
        List<MultiViewInstance> mvis = new ArrayList<MultiViewInstance>();
        for (Pair<String, String> npPair : npPairs) {
            mvis.add(generateInstance(npPair));
        }
        return mvis;
    }
    
    public MultiViewInstance generateInstance(Pair<String, String> nps) {
        MultiViewInstance mvi = new MultiViewInstance(nps.getLeft(), nps.getRight());
        // Every view's generator sees the same pair, and each feature set is stored under its view
        // name for later per-view vector building.
        for (String viewName : featureGenerators.keySet()) {
            FeatureGenerator<Pair<String, String>> featgen = featureGenerators.get(viewName);
            mvi.addFeatureSet(featgen.generateFeatures(nps), viewName);
        }
        return mvi;
    }
    
    public void runIteration(int maxPosPromotions, int maxNegPromotions) {

        // Get the feature matrices
        for (String viewName : featureGenerators.keySet()) {
            // The order matters. Alphabets come first because updateDataStatistics and
            // generateInstanceList read viewAlphabets. Standardizers must exist before
            // trainClassifiers builds its pipes, and classifiers must exist before scoring.
            generateAlphabet(viewName);
        }

        // Once all of the instances have been generated, initialize the standardizers.
        updateDataStatistics();
        trainClassifiers();
        logClassifiers();
       
        // Score all the instances, and make the promotions. 
        scoreInstances(unlabeledInstances);
        // Scores are computed once before this loop, so every view promotes from the same scores.
        // An instance promoted by one view is no longer in the unlabeled list when the next view
        // picks.
        for (String viewName : featureGenerators.keySet()) {
            log.debug(viewName + " positive promotions: ");
            List<MultiViewInstance> positivePromotions = getMostExtremeInstances(viewName, maxPosPromotions, false);
            for (MultiViewInstance i : positivePromotions) {
            	log.debug(i.getScore(viewName) + " " + i.getNP1() + " <==> " + i.getNP2());
            	// Only candidates past the 0.5 threshold are labeled, so fewer than
            	// maxPosPromotions instances may move.
            	if(i.getScore(viewName) > 0.5) {
                    labelInstance(i, 1);
            	}
            }

            log.debug(viewName + " negative promotions: ");
            List<MultiViewInstance> negativePromotions = getMostExtremeInstances(viewName, maxNegPromotions, true);
            for (MultiViewInstance i : negativePromotions) {
            	log.debug(i.getScore(viewName) + " " + i.getNP1() + " <==> " + i.getNP2());
            	if (i.getScore(viewName) < 0.5) {
                    labelInstance(i, 0);
            	}
            }
        }
    }
    
    public List<MultiViewInstance> getScoredInstances() {
        // Labeled instances come first in the returned list, and their scores are refreshed along
        // with the unlabeled ones.
        List<MultiViewInstance> allInstances = new ArrayList<MultiViewInstance>(labeledInstances);
        allInstances.addAll(unlabeledInstances);
        scoreInstances(allInstances);
        return allInstances;
    }
    
    public void logClassifiers() {
    	for (String viewName : viewClassifiers.keySet()) {
    		MaxEnt classifier = viewClassifiers.get(viewName);

            // classifier.print(ps) writes into the byte buffer, whose text is then logged.
            // System.out points at the same stream meanwhile and is restored afterwards.
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(bOut);
            PrintStream curOut = System.out;
            System.setOut(ps);
            classifier.print(ps);            
            ps.close();
            log.info(bOut.toString());
            System.setOut(curOut);
    		  
            Alphabet alphabet = viewAlphabets.get(viewName);
    		double[] posAccumulator = new double[alphabet.size()];
    		double[] negAccumulator = new double[alphabet.size()];
    		int posCount = 0;
    		int negCount = 0;
            for(int i = 0; i < alphabet.size(); i++) {
            	posAccumulator[i] = 0;
            	negAccumulator[i] = 0;
            }
            // Sums each feature's vector values separately over positive and negative labeled
            // instances, then logs the per-class mean. A class with no labeled instance logs NaN,
            // because its sum and count are both zero.
            for (MultiViewInstance instance : labeledInstances) {
    			FeatureVector v = instance.getViewFeatureVector(viewName, viewAlphabets.get(viewName));
    			if(instance.getLabel() == 1) {
                	v.addTo(posAccumulator);
        			posCount++;
    			} else {
    				v.addTo(negAccumulator);
    				negCount++;
    			}
            }
            log.info("Feature stats" + "\t" + "Positive" + "\t" + "Negative" + "\n");
    		for(int i = 0; i < alphabet.size(); i++) {
    			log.info(alphabet.lookupObject(i) + ":" + "\t" + (posAccumulator[i] / (double)posCount) + "\t" + (negAccumulator[i] / (double)negCount));
    		}
        }
    }
    
    public void scoreInstances(Iterable<MultiViewInstance> theInstances) {
        for (String viewName : featureGenerators.keySet()) {
            // The classifier is null for every view until trainClassifiers has run, so this method
            // needs a prior runIteration.
            MaxEnt viewClassifier = viewClassifiers.get(viewName);
            InstanceList dataInstanceList = generateInstanceList(theInstances, viewName); 
            Alphabet classifierAlphabet = viewClassifier.getLabelAlphabet();
            double[] scores = new double[] {0, 0}; 
            for (Instance instance : dataInstanceList) {
                viewClassifier.getClassificationScores(instance, scores);
                MultiViewInstance mvi = (MultiViewInstance)(instance.getSource());
                // The stored value is the score at the classifier's index for label 1, which is
                // the label used for positive promotions.
                mvi.setScore(viewName, scores[classifierAlphabet.lookupIndex(1)]);
            }
        }
    }
    
    /**
     * Generate pairwise similarities for each of the instances, based on the product of the
     * scores it receives from the underlying, co-trained binary classifiers.
     * 
     * @param canopySet
     * @param positivePrior (Assume prior from. e.g. 0.1)
     * @param maxScore      (Assume classifier doesn't get too excited about one score, e.g. 0.95)
     */
    public PairwiseStringSimilarity generateSimilarities(CanopySet canopySet, double positivePrior, double maxScore) {
        Collection<Pair<String, String>> canopyClusteringInstances = canopySet.getClusteringInstancesString(100);
        PairwiseStringSimilarity stringSim = new PairwiseStringSimilarity();

        List<MultiViewInstance> mvis = generateInstances(canopyClusteringInstances);
        scoreInstances(mvis);

        for (MultiViewInstance mvi : mvis) {
            double posScore = 1.0;
            double negScore = 1.0;
            String explanation = "";
            for (String viewName : featureGenerators.keySet()) {
                // Each view's score is clamped to [1 - maxScore, maxScore] before multiplying.
                // With maxScore 0.95 and two views scoring 0.9 and 0.8, posScore is 0.72 and
                // negScore is 0.1 * 0.2 = 0.02.
                posScore *= Math.max(Math.min(mvi.getScore(viewName), maxScore), 1 - maxScore);
                negScore *= Math.max(Math.min(1 - mvi.getScore(viewName), maxScore), 1 - maxScore);
                explanation += "(" + viewName + ":" + mvi.getScore(viewName) + ")";
            }
            
            // Combine the per-view scores with the positive prior.
            double score = (posScore * (1 - positivePrior)) / ((posScore * (1 - positivePrior)) + (negScore * positivePrior));

            // With positivePrior 0.1, that example gives 0.72 * 0.9 / (0.648 + 0.02 * 0.1) = 0.648
            // / 0.650, about 0.997.
            stringSim.setSimilarity(mvi.getNP1(), mvi.getNP2(), score);

            log.debug(mvi.getNP1() + " <==> " + mvi.getNP2() + " : " + score + explanation + "(" + posScore + "," + negScore + ")");
        }
        // Labeled pairs are set after the scored ones. So for a labeled pair that also appears in
        // a canopy, 1000000 or -1000000 is the last value passed to setSimilarity.
        for (MultiViewInstance mvi : labeledInstances) {
            if (mvi.getLabel() == 1) {
                stringSim.setSimilarity(mvi.getNP1(), mvi.getNP2(), 1000000);
            } else {
                stringSim.setSimilarity(mvi.getNP1(), mvi.getNP2(), -1000000);
            }
        }
        
        return stringSim;
    }

    // Private methods used for most of the features above.
    private void labelInstance(MultiViewInstance i, int label) {
        // Assign the label
        i.addLabel(label);
        // Remove from unlabeled instances, and insert into labeled instances
        unlabeledInstances.remove(unlabeledInstances.indexOf(i));
        labeledInstances.add(i);
    }
    
    private List<MultiViewInstance> getMostExtremeInstances(String viewName, int numPromotions, boolean getSmallest) {
        // Keep the most extreme instances in a bounded priority queue
        ScoreComparator comparator = new ScoreComparator(viewName, getSmallest);
        // numPromotions must be at least 1, since PriorityQueue rejects an initial capacity below
        // 1. The head is polled whenever the queue exceeds numPromotions, so the queue keeps the
        // numPromotions instances that ScoreComparator orders last.
        PriorityQueue<MultiViewInstance> q = new PriorityQueue<MultiViewInstance>(numPromotions, comparator);

        for (MultiViewInstance instance : unlabeledInstances) {
            q.add(instance);
            if (q.size() > numPromotions) {
                q.poll();
            }
        }
        
        MultiViewInstance[] promotedInstances = q.toArray(new MultiViewInstance[]{});
        // The array from a PriorityQueue comes in no defined order, so it is sorted with the same
        // comparator.
        Arrays.sort(promotedInstances, comparator);
        return Arrays.asList(promotedInstances);
    }

    private void generateAlphabet(String viewName) {        
        // Collect the active features of the labeled and unlabeled instances into a fixed alphabet.
        Set<String> allFeatures = new HashSet<String>();
        for (MultiViewInstance mvi : labeledInstances) {
            allFeatures.addAll(mvi.getFeatureSet(viewName).getActiveFeatures());
        }
        for (MultiViewInstance mvi : unlabeledInstances) {
            allFeatures.addAll(mvi.getFeatureSet(viewName).getActiveFeatures());
        }
        // The union spans both lists, so unlabeled instances scored later use the same feature
        // indices as the training data.
        Alphabet theAlphabet = new Alphabet(allFeatures.toArray()); 
        log.debug(theAlphabet);
        viewAlphabets.put(viewName, theAlphabet);
    }
    
    private InstanceList generateInstanceList(Iterable<MultiViewInstance> multiViewInstances, String viewName) {
        // Put into the format required for a simple Mallet max-ent or logistic regression. 
        Alphabet alphabet = viewAlphabets.get(viewName);

        InstanceList instanceList = new InstanceList(new SerialPipes(new Pipe[]{
            new Noop(alphabet, labelAlphabet),
            standardizers.get(viewName),
            new Target2Label()
        }));
        
        for (MultiViewInstance mvi : multiViewInstances) {
            // Unlabeled instances carry target 0 so that every instance can pass through
            // Target2Label. scoreInstances reads only the classifier scores, never this target.
            int theLabel = 0;
            if (mvi.isLabeled()) {
                theLabel = mvi.getLabel();
            }
            // The MultiViewInstance is kept as the Instance source so that scoreInstances can
            // write scores back onto it.
            instanceList.addThruPipe(
                    new Instance(
                            mvi.getViewFeatureVector(viewName, alphabet),
                            theLabel,
                            mvi.getNP1() + " <==> " + mvi.getNP2(),
                            mvi
                    )
            );
        }
        
        return instanceList;
    }

    private void updateDataStatistics() {
        // Initialize the feature standardizers from all labeled and unlabeled instances.
        List<MultiViewInstance> allInstances = new ArrayList<MultiViewInstance>(labeledInstances);
        allInstances.addAll(unlabeledInstances);

        // Statistics come from labeled and unlabeled instances together and are recomputed each
        // iteration from the current alphabets.
        for (String viewName : featureGenerators.keySet()) {
            Alphabet alphabet = viewAlphabets.get(viewName);
            List<FeatureVector> featureVectors = new ArrayList<FeatureVector>();
            for (MultiViewInstance mvi : allInstances) {
                featureVectors.add(mvi.getViewFeatureVector(viewName, alphabet));
            }
            standardizers.put(viewName, StandardizeFeaturesPipe.initializeFromFeatureVectors(featureVectors, alphabet));
        }
    }
    
    private void trainClassifiers() {
        // Call Mallet to train the maximum entropy classifier.
        for (String viewName : featureGenerators.keySet()) {
            InstanceList labeledInstanceList = generateInstanceList(labeledInstances, viewName);
            log.debug("Training " + viewName);
            LineSearchTrainer trainer = new LineSearchTrainer();
            MaxEnt classifier = trainer.train(labeledInstanceList);
            
            // classifier.print() writes to System.out, which is briefly redirected, together with
            // System.err, into a buffer. The buffer is closed without being logged, so the
            // printout is discarded.
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(bOut);
            PrintStream curOut = System.out;
            PrintStream curErr = System.err;
            System.setOut(ps);
            System.setErr(ps);
            classifier.print();
            System.setOut(curOut);
            System.setErr(curErr);
            ps.close();

            viewClassifiers.put(viewName, classifier);
        }
    }  
}
