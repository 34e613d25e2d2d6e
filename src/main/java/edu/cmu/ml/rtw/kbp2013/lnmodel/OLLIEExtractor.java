/*
 * Extracts tab-separated arg1, relation, arg2 strings from a sentence by building a Stanford
 * dependency graph and running Ollie over it. extract does the parsing and extraction, and
 * extractSVOsFromSentence flattens each extraction instance into one string.
 */
package edu.cmu.ml.rtw.kbp2013.lnmodel;

import edu.knowitall.ollie.Ollie;
import edu.knowitall.ollie.OllieExtraction;
import edu.knowitall.ollie.OllieExtractionInstance;
import edu.knowitall.tool.parse.StanfordParser;
import edu.knowitall.tool.parse.graph.DependencyGraph;
import edu.stanford.nlp.parser.lexparser.LexicalizedParser;

import java.util.ArrayList;
import java.util.List;

import scala.collection.JavaConversions;

public class OLLIEExtractor extends SVOExtractorBase {
  private Ollie ollie;
  private StanfordParser parser;
  /**
   * Field initializers run before the constructor body, so the model is loaded by the time the
   * StanfordParser wraps it.
   */
  LexicalizedParser lp = LexicalizedParser.loadModel("edu/stanford/nlp/models/lexparser/englishPCFG.ser.gz", new String[] {});

  public OLLIEExtractor() throws Exception {
    super();
    parser = new StanfordParser(lp);
    ollie = new Ollie();
  }

  @Override
  public List<String> extractSVOsFromSentence(String sentence) throws Exception{
    List<String> triples = new ArrayList<String>();

    Iterable<OllieExtractionInstance> extrs = extract(sentence);
    for (OllieExtractionInstance inst : extrs) {
      OllieExtraction extr = inst.extr();
      triples.add(extr.arg1().text() + "\t" + extr.rel().text() + "\t" + extr.arg2().text());
    }
    return triples;
  }

  public Iterable<OllieExtractionInstance> extract(String sentence){
    DependencyGraph graph = parser.dependencyGraph(sentence);
    // Ollie returns a Scala collection, which is wrapped here so Java code can iterate it.
    return JavaConversions.asJavaIterable(ollie.extract(graph));
  }
}
