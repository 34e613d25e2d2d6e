/*
 * Loads a serialized MALLET CRF and uses it to label the tokens of one sentence at a time. The
 * constructor reads the model and gives an OpenNLPProcessor to the first stage of the CRF's own
 * input pipe. tagSentence then pushes raw text plus extra features through that pipe and decodes
 * labels with the CRF. SampleUse and main run it over a tab-separated file and print each token
 * with its predicted label and optional gold label.
 */
package edu.cmu.ml.rtw.micro.nary;

import cc.mallet.fst.CRF;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;
import cc.mallet.types.Sequence;

import edu.cmu.ml.rtw.mapred.depparse.DependencyParserBase;
import edu.cmu.ml.rtw.micro.nary.pipes.Sentence2TokenSequence2;
import edu.cmu.ml.rtw.nlp.OpenNLPProcessor;
import edu.cmu.ml.rtw.time.utils.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class KBPTemporalTagger2 {
  CRF crf;
  DependencyParserBase dp;

  public KBPTemporalTagger2(String crfFile) {
    this(crfFile, new OpenNLPProcessor());
  }
  /**
   * On an IOException the trace is printed and the object is still built, with crf left null. The
   * cast assumes the model's input pipe is a SerialPipes whose first stage is a
   * Sentence2TokenSequence2.
   */
  public KBPTemporalTagger2(String crfFile, OpenNLPProcessor nlp) {
    try {
      crf = loadCrf(new File(crfFile));
      SerialPipes p = (SerialPipes) crf.getInputPipe();
      ((Sentence2TokenSequence2) p.getPipe(0)).SetOpenNLPProcessor(nlp);
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }
  
  
  public ArrayList<String> tagSentence(String sentStr, String microFeats) {
    ArrayList<String> retList = new ArrayList<String>();
    InstanceList ilist = new InstanceList(crf.getInputPipe());
    // Sentence and extra features are joined with one tab, the same layout
    // KBPTemporalTaggerTrainer2 builds from its input fields. The target is null because only
    // prediction is needed.
    ilist.addThruPipe(new Instance(sentStr + "\t" + microFeats, null, "single_inst", null));
    Sequence data = (Sequence) ilist.get(0).getData();
    Sequence predLabs = crf.transduce(data);
    for(int li = 0; li < predLabs.size(); li++)
      retList.add((String) predLabs.get(li));
    return retList;
  }
  
  

  /**
   * A ClassNotFoundException is wrapped in a RuntimeException, and the finally block closes the
   * stream whether reading succeeds or not.
   */
  private static CRF loadCrf(File crfFile) throws IOException {
    ObjectInputStream ois = new ObjectInputStream(new FileInputStream(crfFile));
    CRF crf = null;
    try {
      crf = (CRF) ois.readObject();
    } catch (ClassNotFoundException e) {
      System.err.println ("Internal MALLET error: Could not read CRF from file "+crfFile + "\n"+e);
      e.printStackTrace();
      throw new RuntimeException(e);
    } finally {
      ois.close();
    }
    return crf;
  }

  public static ArrayList<String> String2List(String inpStr) {
    assert inpStr != null;
    // Splits on runs of whitespace, and a leading blank gives an empty first token, so " a  b"
    // yields ["", "a", "b"].
    String[] tokens = inpStr.split("\\s+");
    ArrayList<String> tokList = new ArrayList<String>();
    for(String t : tokens) tokList.add(t);
    return tokList;
  }
  
  public static void PrettyPrint(ArrayList<String> tokens, ArrayList<String> labels, String[] goldLabels) {
    assert(tokens.size() == labels.size());
    for(int ti = 0; ti < tokens.size(); ti++) {
      System.out.println(tokens.get(ti) + "\t" + labels.get(ti) + (goldLabels != null ? "\t" + goldLabels[ti] : ""));      
    }
    System.out.print("\n");
  }
  
  public static void SampleUse(String crfModelFile, String inputFile, int textIdx) {
    KBPTemporalTagger2 tt = new KBPTemporalTagger2(crfModelFile);
    ArrayList<String> lines = IoUtil.LoadFile(inputFile);
    long startTime = System.currentTimeMillis();
    for(String inpStr : lines) {
      // Limit -1 keeps trailing empty fields. Column textIdx is the sentence, textIdx+1 its extra
      // features and textIdx+2, when present, the gold labels.
      String[] fields = inpStr.split("\t", -1);      
      ArrayList<String> tokList = new ArrayList<String>();
      for(String t : fields[textIdx].split("\\s+")) tokList.add(t);
      ArrayList<String> labels = tt.tagSentence(fields[textIdx], fields[textIdx+1]);
      PrettyPrint(tokList, labels, fields.length > textIdx + 2 ? fields[textIdx+2].split("\\s+") : null);
    }
    long endTime = System.currentTimeMillis();
    double timeTaken = (endTime - startTime) / 1000.0;
    System.out.println("TOTAL_TIME_IN_TAGGING(sec): " + timeTaken + " PER_INST: " + (1.0 * timeTaken / lines.size()));
    if(tt.dp != null) tt.dp.terminate();
  }
  
  
  public static void main(String[] args) {
    SampleUse(args[0], args[1], Integer.parseInt(args[2]));
  }
}
