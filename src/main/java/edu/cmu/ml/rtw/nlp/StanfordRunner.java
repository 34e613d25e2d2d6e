package edu.cmu.ml.rtw.nlp;

import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.core.Document.PreProcessingLevel;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.util.Properties;

import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;

import java.io.StringWriter;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Runs Stanford CoreNLP over one document at a time and gives it back as CoreNLP XML on one line
 * at the configured output level.
 */
public class StanfordRunner {
  private static final Logger log = Logger.getLogger(StanfordRunner.class);

  /** What the documents look like and how far to process them. */
  public static class Config {
    /** The document starts with its id, followed by sentSep */
    public boolean includesID;
    public String sentSep;
    public PreProcessingLevel inputLevel;
    public PreProcessingLevel outputLevel;
    /** When parsing fails, give the document at the NER level instead of dropping it */
    public boolean enableNoParseFallback;
    /** The text is marked up (e.g. &lt;DOC&gt;&lt;TEXT&gt;...); addXMLPeriods ends each element's text with a period */
    public boolean docsInXML;
    public boolean addXMLPeriods;
    /** Documents with more tokens are dropped (0: no limit) */
    public int maxTokens;
    /** Longer sentences are not parsed (0: no limit) */
    public int maxSentenceLen;
    /** Drop documents with Chinese characters */
    public boolean filterChinese;
    /** Set for the KBP 2013 corpus; no filter of its own is known, so it changes nothing here */
    public boolean kbp2013Filters;
    public boolean verbose;
    /** Give CoreNLP's readable print instead of the XML */
    public boolean prettyPrint;
    /** Passed on to CoreNLP (e.g. annotators, pos.model) */
    public Properties stanfordProperties;
  }

  protected Config c;
  protected StanfordCoreNLP pipeline;
  protected StanfordCoreNLP noParsePipeline;

  public StanfordRunner(Config c) {
    this.c = c;
    // SUTime (ner) reads its holidays through JAXB 2.2, whose accessor injection Java 17 forbids
    System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
    pipeline = new StanfordCoreNLP(coreNLPProperties(c.outputLevel));
  }

  /** CoreNLP annotators that bring a text to the level, e.g. POS_TAGGED: "tokenize, ssplit, pos, lemma". */
  public static String annotators(PreProcessingLevel level) {
    String a = "tokenize, ssplit";
    if (level.compareTo(PreProcessingLevel.POS_TAGGED) >= 0) a += ", pos, lemma";
    if (level.compareTo(PreProcessingLevel.NER) >= 0) a += ", ner";
    if (level.compareTo(PreProcessingLevel.PARSED) >= 0) a += ", parse";
    if (level.compareTo(PreProcessingLevel.COREF) >= 0) a += ", dcoref";
    return a;
  }

  protected java.util.Properties coreNLPProperties(PreProcessingLevel level) {
    java.util.Properties p = new java.util.Properties();
    if (c.stanfordProperties != null) {
      for (Map.Entry<String, String> e : c.stanfordProperties.entrySet())
        if (e.getValue() != null) p.setProperty(e.getKey(), e.getValue());
    }
    p.setProperty("annotators", annotators(level));
    // Already segmented input: one sentence per line, tokens separated by spaces
    if (c.inputLevel != null && c.inputLevel.compareTo(PreProcessingLevel.SEGMENTED) >= 0) {
      p.setProperty("tokenize.whitespace", "true");
      p.setProperty("ssplit.eolonly", "true");
    }
    if (c.maxSentenceLen > 0) p.setProperty("parse.maxlen", String.valueOf(c.maxSentenceLen));
    return p;
  }

  /**
   * The processed document, or null if it is dropped (too many tokens, Chinese text, or a parse
   * failure without the fallback).
   */
  public String processDoc(String docStr) {
    String docID = null;
    String text = docStr;
    if (c.includesID) {
      int i = text.indexOf(c.sentSep);
      docID = text.substring(0, i);
      text = text.substring(i + c.sentSep.length());
    }
    if (c.docsInXML) {
      if (c.addXMLPeriods) text = text.replaceAll("([^.!?\\s>])(\\s*)</", "$1.$2</");
      text = text.replaceAll("<[^>]*>", "\n");
    }
    if (c.inputLevel != null && c.inputLevel.compareTo(PreProcessingLevel.SEGMENTED) >= 0) {
      StringBuilder sb = new StringBuilder();
      for (Sentence s : Document.fromString(text, c.inputLevel, c.sentSep, false).getSentences()) {
        for (int i = 0; i < s.size(); i++) sb.append(i > 0 ? " " : "").append(s.getWord(i));
        sb.append('\n');
      }
      text = sb.toString();
    }
    if (c.filterChinese && text.matches("(?s).*\\p{IsHan}.*")) {
      if (c.verbose) log.info("Skipping document " + docID + ": Chinese text");
      return null;
    }
    try {
      Annotation a;
      StanfordCoreNLP used = pipeline;
      try {
        a = pipeline.process(text);
      } catch (RuntimeException e) {
        if (!c.enableNoParseFallback || c.outputLevel.compareTo(PreProcessingLevel.PARSED) < 0) throw e;
        log.warn("Parsing document " + docID + " failed; giving it at the NER level", e);
        if (noParsePipeline == null) noParsePipeline = new StanfordCoreNLP(coreNLPProperties(PreProcessingLevel.NER));
        used = noParsePipeline;
        a = noParsePipeline.process(text);
      }
      int numTokens = a.get(CoreAnnotations.TokensAnnotation.class).size();
      if (c.maxTokens > 0 && numTokens > c.maxTokens) {
        if (c.verbose) log.info("Skipping document " + docID + ": " + numTokens + " tokens");
        return null;
      }
      StringWriter out = new StringWriter();
      if (c.prettyPrint) {
        used.prettyPrint(a, new java.io.PrintWriter(out));
        return out.toString();
      }
      used.xmlPrint(a, out);
      if (c.verbose) log.info("Processed document " + docID + ": " + a.get(CoreAnnotations.SentencesAnnotation.class).size() + " sentences");
      return out.toString().replaceAll("\\s*\\R\\s*", "");
    } catch (Exception e) {
      log.error("Skipping document " + docID, e);
      return null;
    }
  }
}
