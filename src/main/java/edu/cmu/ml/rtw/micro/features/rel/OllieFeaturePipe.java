/*
 * Parses the sentence text with a MaltParser model read from a fixed relative path, then runs
 * Ollie over the dependency graph. It adds the relation text of each matching extraction to the
 * carrier's token sequence, with no prefix. extract does the parsing and extraction, and pipe
 * reads the belief from the carrier's name and the sentence from its source.
 */
package edu.cmu.ml.rtw.micro.features.rel;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.Instance;
import cc.mallet.types.TokenSequence;

import com.google.common.collect.Sets;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.util.Properties;
import edu.knowitall.ollie.Ollie;
import edu.knowitall.ollie.OllieExtraction;
import edu.knowitall.ollie.OllieExtractionInstance;
import edu.knowitall.tool.parse.MaltParser;
import edu.knowitall.tool.parse.graph.DependencyGraph;

import java.io.File;
import java.util.Set;

import org.apache.log4j.Logger;

import scala.collection.JavaConversions;

/**
 * Parses the sentence with MaltParser, runs Ollie on it and adds the relation
 * phrase of every extraction whose two arguments both match the texts of
 * arg1 and arg2.
 * <p>
 * The sentence text is taken from getStr() of the carrier's source.
 */
public class OllieFeaturePipe extends Pipe {
  static Logger log = Logger.getLogger(OllieFeaturePipe.class);
  private Ollie ollie;
  private MaltParser maltParser = 
      new MaltParser(new File("data/nlp/malt-parser/engmalt.mco")); 
  
  private static final String MALT_PARSER_FILENAME = 
      "data/nlp/malt-parser/engmalt.mco";
  
  public OllieFeaturePipe(Properties p) {
    this.ollie = new Ollie();
  }

  /**
   * Parses the raw string into a dependency graph and wraps Ollie's Scala result as a Java
   * Iterable, so pipe can use a for-each loop.
   */
  public Iterable<OllieExtractionInstance> extract(String sentence) {
    DependencyGraph graph = this.maltParser.dependencyGraph(sentence);
    return JavaConversions.asJavaIterable(
        this.ollie.extract(graph));
  }
  
  @Override
  public Instance pipe(Instance carrier) {
    TokenSequence ts = (TokenSequence) carrier.getData();
    Belief b = (Belief) carrier.getName();
    Span span1 = b.getArg(0);
    String arg1 = span1.getText();
    Span span2 = b.getArg(1);
    String arg2 = span2.getText();
    // Because this is a set, matching ignores argument order: an extraction (arg2, arg1) also
    // matches. If both argument texts are equal, the set holds one entry, and any extraction whose
    // two arguments both equal that text matches.
    Set<String> args = Sets.newHashSet(arg1, arg2);
    
    Sentence sent = ((Sentence) carrier.getSource());
    String sentence = sent.getStr();
    for (OllieExtractionInstance inst : extract(sentence)) {
      OllieExtraction extr = inst.extr();
      String relArg1 = extr.arg1().text();
      String relArg2 = extr.arg2().text();
      // Matching uses exact string equality on the whole argument text, so extractions with
      // partial or differently spaced arguments add nothing.
      if (args.contains(relArg1) && args.contains(relArg2))
        ts.add(extr.rel().text());
    }
    return carrier;
  }
}
