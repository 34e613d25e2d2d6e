/*
 * Command-line program that trains an LDA topic model for TopicFeatures. It reads every file in
 * six fixed directories and strips markup lines, paragraph tags and entities. Each file's text
 * then goes through lowercasing, tokenizing, stopword removal and feature-sequence conversion. The
 * program then estimates the model and writes it under the base directory. These pipe steps are
 * the same ones TopicFeatures applies before inference.
 */
package edu.cmu.ml.rtw.readability.features;

import cc.mallet.pipe.CharSequence2TokenSequence;
import cc.mallet.pipe.CharSequenceLowercase;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.pipe.TokenSequence2FeatureSequence;
import cc.mallet.pipe.TokenSequenceRemoveStopwords;
import cc.mallet.topics.ParallelTopicModel;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class TopicTrainer {
  
  private static String MR_DIR = "/Users/someuser/Desktop/readability/";
  private static int NUM_TOPICS = 25;
  /**
   * MALLET takes this as the alpha sum over all topics, so 50 gives 2 per topic across 25 topics.
   */
  private static double ALPHA = 50;
  private static double BETA = 0.01;
  
  public static void main(String[] args) throws IOException {
    
    Pipe myPipe = new SerialPipes(new Pipe[]{ 
        new CharSequenceLowercase(), 
        new CharSequence2TokenSequence(), 
        new TokenSequenceRemoveStopwords(), 
        new TokenSequence2FeatureSequence() });
    
    InstanceList instances = new InstanceList(myPipe);
    
    // A missing directory only prints a warning, so training goes ahead with whatever files were
    // found.
    readInFiles(instances, MR_DIR + "MR-Phase1-Readability-PostPilot-V1.1/data/source/");
    readInFiles(instances, MR_DIR + "MR-Phase1-Readability-OfficialTraining-V1.0/data/source/");

    readInFiles(instances, MR_DIR + "BACKGROUND/NEW/ng/");
    readInFiles(instances, MR_DIR + "BACKGROUND/NEW/wl/");
    readInFiles(instances, MR_DIR + "BACKGROUND/NEW/qtr/");
    readInFiles(instances, MR_DIR + "BACKGROUND/NEW/mt/");

    System.out.println("NUMBER OF DOCUMENTS:\t" + instances.size());
    // This is the vocabulary size, the distinct words in the alphabet, not the total token count.
    System.out.println("NUMBER OF WORDS:\t" + instances.getDataAlphabet().size());
    
    ParallelTopicModel lda = new ParallelTopicModel(NUM_TOPICS, ALPHA, BETA);
    
    lda.addInstances(instances);
    // Prints the top 10 words of each topic every 50 iterations.
    lda.setTopicDisplay(50, 10);
    lda.setNumIterations(1000);
    // A fixed seed makes the sampling repeatable across runs on the same input.
    lda.setRandomSeed(27);
    
    lda.estimate();
    
    // The file name carries the topic count, giving topicFeatures25.model here.
    lda.write(new File(MR_DIR + "topicFeatures" + NUM_TOPICS + ".model"));
    
  }

  private static void readInFiles(InstanceList instances, String dirName) {
    File dir = new File(dirName);
    String[] files = dir.list();
    if(files == null) {
      System.err.println("'" + dirName + "' does not exist!");
    } else {
      for(int i = 0; i < files.length; i++) {
        System.err.println("Reading '" + dirName + files[i] + "'");    
        StringBuffer contents = new StringBuffer();
        try {
          BufferedReader br = new BufferedReader(new FileReader(new File(dirName + files[i])));
          String line = null;
          // skip lines that are markup tags; strip paragraph tags and entities from the rest
          while((line = br.readLine()) != null) {
            // A line is dropped when it starts with '<', an optional ?, ! or /, and at least two
            // letters, as in <DOC> or </TEXT>; single-letter tags such as <P> pass this test and
            // are removed by the replace below.
            if(!line.matches("^<[\\?\\!\\/]?[A-Za-z][A-Za-z]+.*$")) {
              // Entities such as &amp; are deleted, not decoded, and each line ends with a space
              // so words on adjacent lines stay apart.
              contents.append(line.replaceAll("</?P>","").replaceAll("\\&[a-z]+\\;","") + " ");
            }
          }
          br.close();
        } catch (Exception e) {
          e.printStackTrace();
          // A file that fails to read is skipped and adds no instance.
          continue;
        }
        
        // The file name becomes the instance name; addThruPipe runs the text through the pipe
        // before storing it.
        Instance instance = new Instance(contents.toString(), null, files[i], null);
        instances.addThruPipe(instance);
      }
    }
  }

}
