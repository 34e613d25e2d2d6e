/*
 * Trains and evaluates a MALLET maximum-entropy classifier for temporal slot filling. runCV loads
 * the lines named by the required feat_file key and turns each into a feature vector and label
 * through the pipe. It splits them 80/20 and trains with the required gaussian_prior_variance. It
 * then prints every misclassified instance, all weights sorted, the label proportions of each
 * split and both accuracies.
 */
package edu.cmu.ml.rtw.kbp2013.tsf;

import cc.mallet.classify.Classification;
import cc.mallet.classify.MaxEnt;
import cc.mallet.classify.MaxEntTrainer;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;

import edu.cmu.ml.rtw.time.cots.constraint_acq.CollectionUtil;
import edu.cmu.ml.rtw.time.cots.constraint_acq.ObjectDoublePair;
import edu.cmu.ml.rtw.time.infer.classify.SvmLight2FeatureVectorAndLabel;
import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.cmu.ml.rtw.time.utils.MessagePrinter;

import gnu.trove.TObjectDoubleHashMap;
import gnu.trove.TObjectDoubleIterator;

import java.util.ArrayList;
import java.util.Hashtable;

public class TSFClassifier {
    private static String _kCommaDelim = ",";
    private static String _kTabDelim="\t";

    /**
     * Set by runCV; it holds the model trained on the last split.
     */
    private MaxEnt _me = null;

    public void runCV(Hashtable config){
        ArrayList<String> strInsts = IoUtil.LoadFile(Defaults.GetValueOrDie(config, "feat_file"));

        InstanceList insts = new InstanceList(GetPipe());
        insts.addThruPipe(new TSFInstanceIterator(strInsts));

        double props[] = new double[]{0.8, 0.2};
        // With 100 instances this gives roughly 80 for training and 20 for testing.
        InstanceList[] instSplits = insts.split(props);
        InstanceList trainInsts = instSplits[0], testInsts = instSplits[1];
        double gaussianPriorVar = Double.parseDouble(Defaults.GetValueOrDie(config, "gaussian_prior_variance"));

        MaxEntTrainer trainer = new MaxEntTrainer(gaussianPriorVar);
        _me = trainer.train(trainInsts);

        ArrayList<Classification> trainClassifications = _me.classify(trainInsts);
        for(Classification c : trainClassifications){
            FeatureVector fv = (FeatureVector)c.getInstance().getData();
            // Only wrong predictions are printed, with name, features, predicted label and that
            // label's score.
            if(!c.bestLabelIsCorrect()){
                MessagePrinter.Print("TRAIN_ERROR:\t" + c.getInstance().getName() + "\t" + fv.toString(true) +
                                     "\t" + c.getLabelVector().getBestLabel().toString() + "\t" + c.getLabelVector().getBestValue());
            }
        }
        ArrayList<Classification> testClassifications = _me.classify(testInsts);
        for(Classification c : testClassifications){
            FeatureVector fv = (FeatureVector)c.getInstance().getData();
            if(!c.bestLabelIsCorrect()){
                MessagePrinter.Print("TEST_ERROR:\t" + c.getInstance().getName() + "\t" + fv.toString(true) +
                                     "\t" + c.getLabelVector().getBestLabel().toString() + "\t" + c.getLabelVector().getBestValue());
            }
        }
        PrintParameters(_me);

        System.out.println("num_train_insts: " + trainInsts.size() + " num_test_insts: " + testInsts.size());
        System.out.println("training label props: " + labelProps(trainInsts));
        System.out.println("testing label props: " + labelProps(testInsts));

        MessagePrinter.Print("\n\nClassifier train accuracy: " + _me.getAccuracy(trainInsts));
        MessagePrinter.Print("Classifier test accuracy: " + _me.getAccuracy(testInsts));
    }

    /**
     * Counts instances per best label, then divides each count by the total. Three "yes" out of
     * four give 0.75. An empty list yields an empty map, so no division takes place.
     */
    private String labelProps(InstanceList insts){
        insts.getAlphabet();
        TObjectDoubleHashMap m = new TObjectDoubleHashMap();        
        int total = 0;
        for(int ii=0;ii<insts.size();ii++){
            total ++;
            m.adjustOrPutValue(insts.get(ii).getLabeling().getBestLabel().toString(), 
                               1, 1);
        }
        TObjectDoubleIterator iter = m.iterator();
        while(iter.hasNext()){
            iter.advance();
            // The put only replaces values of existing keys, so the map's key set stays the same
            // during iteration.
            m.put(iter.key(), iter.value() / total);
        }
        return CollectionUtil.Map2String(m);
    }

    private Pipe GetPipe(){
        ArrayList<Pipe> pipeList = new ArrayList<Pipe>();
        pipeList.add(new SvmLight2FeatureVectorAndLabel());
        return new SerialPipes(pipeList);
    }

    /**
     * Parameters form one flat array holding a block of numFeats weights per label. Each block has
     * one slot per feature plus one for the default feature. With 3 features numFeats is 4, and
     * index 9 decodes to label 2, feature 1. Entries are printed from the largest weight down.
     */
    public static void PrintParameters(MaxEnt me){
        double[] params = me.getParameters();

        me.getLabelAlphabet().size();
        int numFeats = me.getAlphabet().size()+1;

        TObjectDoubleHashMap m = new TObjectDoubleHashMap();
        String paramsStr = "";
        for(int pi=0;pi<params.length;pi++){
            int li = pi/numFeats;
            int fi = pi - (numFeats*li);
            m.put(me.getLabelAlphabet().lookupLabel(li) + "\t" + 
                  ((fi==me.getDefaultFeatureIndex()) ? "DEFAULT_FEAT" : me.getAlphabet().lookupObject(fi)), 
                  params[pi]);
        }
        ArrayList<ObjectDoublePair> sorted = CollectionUtil.ReverseSortMap(m);
        for(int i=0;i<sorted.size();i++){
            System.out.println("PARAM:\t\t" + sorted.get(i).GetScore() + "\t" + sorted.get(i).GetLabel());
        }
    }

    public static void main(String[] args){
        Hashtable config = ConfigReader.read_config(args);
        TSFClassifier tsfc = new TSFClassifier();
        tsfc.runCV(config);
    }
}
