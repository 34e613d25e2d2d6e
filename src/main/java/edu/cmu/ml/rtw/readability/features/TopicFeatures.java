/*
 * Adds one feature per topic of a saved MALLET LDA model, valued at the topic's inferred share of
 * the document scaled by its word count. The constructor loads the model, its inferencer and each
 * topic's five top words. pipe joins the source paragraphs, runs them through lowercasing,
 * tokenizing, stopword removal and feature-sequence conversion, then samples a topic distribution.
 */
package edu.cmu.ml.rtw.readability.features;

import cc.mallet.pipe.CharSequence2TokenSequence;
import cc.mallet.pipe.CharSequenceLowercase;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.TokenSequence2FeatureSequence;
import cc.mallet.pipe.TokenSequenceRemoveStopwords;
import cc.mallet.topics.ParallelTopicModel;
import cc.mallet.topics.TopicInferencer;
import cc.mallet.types.AugmentableFeatureVector;
import cc.mallet.types.Instance;

import java.io.File;
import java.util.ArrayList;

public class TopicFeatures extends Pipe {
  
  private Pipe[] myPipes = new Pipe[] {
    new CharSequenceLowercase(),
    new CharSequence2TokenSequence(),
    new TokenSequenceRemoveStopwords(),
    new TokenSequence2FeatureSequence()
  };
  
  private ParallelTopicModel lda;
  private TopicInferencer infer;
  private Object[][] topWords;
  
  public TopicFeatures(String fileName) {
    try {
      lda = ParallelTopicModel.read(new File(fileName));
      topWords = lda.getTopWords(5);
      infer = lda.getInferencer();
      // The last step is rebuilt on the model's alphabet so word indices match those the model was
      // trained with.
      myPipes[3] = new TokenSequence2FeatureSequence(lda.getAlphabet());
    } catch (Exception e) {
      e.printStackTrace();
      // A model that cannot be read ends the program.
      System.exit(1);
    } 
  }

  @SuppressWarnings("unchecked")
  @Override
  public Instance pipe(Instance carrier) {
    
    ArrayList<String> pars = (ArrayList<String>)carrier.getSource();
    
    String fullText = "";
    for(String string : pars) fullText += " " + string;
    
    int words = fullText.split("\\s+").length;
    
    Instance topicInstance = new Instance(fullText, null, null, null);
    for(int i = 0; i < myPipes.length; i++) topicInstance = myPipes[i].pipe(topicInstance);
    
    // Uses 100 sampling iterations, with thinning of 10 and 10 burn-in iterations.
    double[] dist = infer.getSampledDistribution(topicInstance, 100, 10, 10);
    
    AugmentableFeatureVector fv = (AugmentableFeatureVector)carrier.getData();
    for(int i = 0; i < dist.length; i++) {
      String name = "TOPIC=" + topWords[i][0];
      for(int j = 1; j < topWords[i].length; j++) {
        name += "," + topWords[i][j];
      }
      // The name joins the topic's top words after TOPIC=; the value is proportion times word
      // count, so 0.2 with words at 150 gives 30.
      fv.add(name,dist[i] * words);
    }

    return carrier;
  }

}
