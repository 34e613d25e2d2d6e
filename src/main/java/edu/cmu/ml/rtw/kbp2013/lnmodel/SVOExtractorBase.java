/*
 * Declares the per-sentence extraction contract shared by the extractors and offers two helpers
 * that rebuild plain sentence text from Stanford CoreNLP annotations. Both helpers take each
 * sentence's tokens in order and join their text with spaces, giving one string per sentence. One
 * helper parses an XML string first, and the other takes an Annotation that is already parsed.
 */
package edu.cmu.ml.rtw.kbp2013.lnmodel;

import edu.cmu.ml.rtw.kbp2013.document.StanfordCoreNLPLoader;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.util.CoreMap;

import java.util.ArrayList;
import java.util.List;

public abstract class SVOExtractorBase {

  /**
   * Subclasses return one string per extracted triple, laid out as arg1, relation, arg2 separated
   * by tabs.
   */
  public abstract List<String> extractSVOsFromSentence(String sentence) throws Exception;

  public static List<String> getSentencesFromStanfordXMLDoc(String xmlString) throws Exception{
    List<String> triples = new ArrayList<String>();

    List<Annotation> documents =
        StanfordCoreNLPLoader.parseFromString(xmlString, /*validating=*/false);
    for (Annotation document : documents) {
      List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);
      for (CoreMap sentence : sentences) {
        // A failure inside one sentence is printed, and only that sentence is dropped.
        try {
          List<CoreLabel> tokens = sentence.get(CoreAnnotations.TokensAnnotation.class);
          String[] stringTokens = new String[tokens.size()];
          int index = 0;
          for (CoreLabel token : tokens) {
            String word = token.get(CoreAnnotations.TextAnnotation.class);
            stringTokens[index] = word;
            index++;
          }
          // For the tokens He, left and a period, the result is "He left . " with a trailing
          // space.
          String sentenceString = "";
          for(int i=0;i<stringTokens.length;i++){
            sentenceString += stringTokens[i]+" ";
          }
          triples.add(sentenceString);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return triples;
  }


  public static List<String> getSentencesFromStanfordXMLDoc(Annotation document) throws Exception{
    List<String> triples = new ArrayList<String>();

      List<CoreMap> sentences = document.get(CoreAnnotations.SentencesAnnotation.class);
      for (CoreMap sentence : sentences) {
        try {
          List<CoreLabel> tokens = sentence.get(CoreAnnotations.TokensAnnotation.class);
          String[] stringTokens = new String[tokens.size()];
          int index = 0;
          for (CoreLabel token : tokens) {
            String word = token.get(CoreAnnotations.TextAnnotation.class);
            stringTokens[index] = word;
            index++;
          }
          String sentenceString = "";
          for(int i=0;i<stringTokens.length;i++){
            sentenceString += stringTokens[i]+" ";
          }
          triples.add(sentenceString);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    return triples;
  }
}
