/*
 * Builds tuning mentions from labeled training sentences. init reads a tab-separated map from span
 * predicates to output predicates, and it must run before createTuningMentions, or nothing is
 * written. Each training line holds a sentence, a tab and space-separated BIO labels. The sentence
 * is tagged, labeled spans are pulled from it, and each span with a mapped predicate becomes an
 * output line: the predicate plus "^^1.0", the span's first argument and the tagged sentence,
 * joined by tabs.
 */
package edu.cmu.ml.rtw.micro.util;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.io.KBPTrainingSentsReader;
import edu.cmu.ml.rtw.nlp.OpenNLPProcessor;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Invocation arguments:
 * 1. map from KBP domain predicates to-from KBP training data predicates
 * 2. KBP training data file
 * 3. Output file
 */
public class TuningMentionCreator {
  /**
   * Keys are predicates as they appear on extracted spans, and values are the names written out.
   */
  Map<String, String> domainToGeneral;
  OpenNLPProcessor nlp;
  
  public TuningMentionCreator() {
    domainToGeneral = new HashMap<String, String>(); 
    nlp = new OpenNLPProcessor();
  }

  public void init(String mapFile) {
    for (String line : FileUtility.readFileIntoList(mapFile)) {
      String[] parts = line.split("\\t");
      // A repeated key keeps the value from its last line.
      domainToGeneral.put(parts[0], parts[1]);
    }
  }

  
  public void createTuningMentions(String trainingFile, String outputFile) throws Exception {
    BufferedWriter out = new BufferedWriter(new FileWriter(outputFile));
    try {
    for (String line : FileUtility.readFileIntoList(trainingFile)) {
      String[] parts = line.split("\\t");
      String taggedSentence = nlp.tagSentence(parts[0]);
      
      Sentence sent = Sentence.fromString(taggedSentence);
      // One label per token, split on single spaces.
      List<String> labels = Arrays.asList(parts[1].split(" "));
      List<Belief> labeledSpans = KBPTrainingSentsReader.getLabeledSpansFromBIOString(labels, sent);
      for (Belief ls : labeledSpans) {
        String nellPred = domainToGeneral.get(ls.getPredicate());
        if (nellPred == null) {
          // Spans whose predicate has no mapping are dropped.
          continue;
        }
        out.write(String.format("%s^^1.0\t%s\t%s\n", nellPred, ls.getArg(0), taggedSentence));
      }
    }
    } finally {
      out.close();
    }
  }

  public static void main(String[] args) throws Exception {
    TuningMentionCreator tmc = new TuningMentionCreator();
    tmc.init(args[0]);
    tmc.createTuningMentions(args[1], args[2]);
    
  }
}
