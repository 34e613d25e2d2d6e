/*
 * Turns plain text into CoreNLP Annotations with a pipeline that runs only the tokenize annotator.
 * getNextDoc reads everything left in the reader as one document and passes it to getDoc. getDoc
 * builds the pipeline on first use through init and then annotates.
 */
package edu.cmu.ml.rtw.nlp;

import edu.cmu.ml.rtw.util.Properties;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;

import java.io.BufferedReader;

import org.apache.log4j.Logger;

/**
 * Reads plaintext documents and annotates them with a tokenizing
 * Stanford CoreNLP pipeline.
 **/
public class PlaintextCoreNLPDocSource {

  private static final Logger log = Logger.getLogger(PlaintextCoreNLPDocSource.class);

  // Stanford CoreNLP pipeline
  protected StanfordCoreNLP pipeline;
  
  protected Properties properties;
  
  public Annotation getDoc(String doc) {
    try {
      init();
      Annotation annotation = new Annotation(doc);
      pipeline.annotate(annotation);
      return annotation;
    } catch (Exception e) {
      throw new RuntimeException("getDoc(\"" + doc + "\")", e);
    }
  }

  public Annotation getNextDoc(BufferedReader in) {
    String docStr = getNextDocString(in);
    // Returns null once the reader yields no characters, so an exhausted reader never produces an
    // empty annotation.
    if (docStr == null) return null;
    return getDoc(docStr);
  }

  /**
   * Reads to end of stream, adding "\n" after each line. A second call on the same reader
   * therefore returns null.
   */
  protected String getNextDocString(BufferedReader in) {
    try {
      StringBuffer sb = new StringBuffer();
      String line;
      while ((line = in.readLine()) != null) {
        sb.append(line);
        sb.append("\n");
      }
      if (sb.length() <= 0)
        return null;
      return sb.toString();
    } catch (Exception e) {
      throw new RuntimeException("getNextDocString(<in>)", e);
    }
  }

  protected void init() {
    if (pipeline != null)
      return;
    // Properties loaded for this class are copied first. annotators is then forced to tokenize,
    // overriding any value they set.
    properties = Properties.loadFromClassName(PlaintextCoreNLPDocSource.class.getName(), null, false);
    java.util.Properties props = new java.util.Properties();
    for (String key : properties.keySet())
      props.put(key, properties.get(key));
    props.put("annotators", "tokenize");
    pipeline = new StanfordCoreNLP(props, false);
  }
}
