// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg;

import java.io.Serializable;

import com.jayantkrish.jklol.ccg.supertag.SupertagChartCost;
import com.jayantkrish.jklol.ccg.supertag.SupertaggedSentence;
import com.jayantkrish.jklol.ccg.supertag.Supertagger;
import com.jayantkrish.jklol.training.NullLogFunction;

/** Supertags a sentence with decreasingly strict thresholds until the parser finds a parse. */
public class SupertaggingCcgParser implements Serializable {
  private static final long serialVersionUID = 1L;
  private final CcgParser parser;
  private final CcgInference inference;
  private final Supertagger supertagger;
  private final double[] multitagThresholds;

  public SupertaggingCcgParser(CcgParser parser, CcgInference inference, Supertagger supertagger, double[] multitagThresholds) {
    this.parser = parser;
    this.inference = inference;
    this.supertagger = supertagger;
    this.multitagThresholds = multitagThresholds;
  }

  public CcgParser getParser() { return parser; }

  /** The first parse found, or a result with a null parse. */
  public CcgParseResult parse(SupertaggedSentence input) {
    if (supertagger == null) {
      return new CcgParseResult(inference.getBestParse(parser, input, null, new NullLogFunction()), input, 0.0);
    }
    SupertaggedSentence tagged = input;
    for (double threshold : multitagThresholds) {
      tagged = supertagger.multitag(input.getWordsAndPosTags(), threshold);
      CcgParse parse = inference.getBestParse(parser, tagged, new SupertagChartCost(tagged.getSupertags()), new NullLogFunction());
      if (parse != null) { return new CcgParseResult(parse, tagged, threshold); }
    }
    return new CcgParseResult(null, tagged, -1);
  }

  /** A parse, the supertagged sentence it came from and the tag threshold used. */
  public static class CcgParseResult {
    private final CcgParse parse;
    private final SupertaggedSentence sentence;
    private final double tagThreshold;

    public CcgParseResult(CcgParse parse, SupertaggedSentence sentence, double tagThreshold) {
      this.parse = parse;
      this.sentence = sentence;
      this.tagThreshold = tagThreshold;
    }

    public CcgParse getParse() { return parse; }

    public SupertaggedSentence getSentence() { return sentence; }

  }
}
