/*
 * Parses each entity-linked sentence into a CCG parse and the relation instances that parse
 * entails, as a parallel mapper. map first builds a mention-tagged sentence. It then adds costs to
 * the configured chart filter: a supertag cost when the sentence has supertags, and a
 * dependency-agreement cost when the flag is set. The parser runs under the configured time and
 * chart-size limits. The result, which may lack a parse, is packaged with the sentence in an
 * IeCcgOutput.
 */
package edu.cmu.ml.rtw.users.jayantk.ccg;

import com.google.common.base.Preconditions;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.chart.ChartCost;
import com.jayantkrish.jklol.ccg.chart.SumChartCost;
import com.jayantkrish.jklol.ccg.supertag.SupertagChartCost;
import com.jayantkrish.jklol.parallel.Mapper;
import com.jayantkrish.jklol.training.NullLogFunction;

import edu.cmu.ml.rtw.users.jayantk.EntityLinkedSentence;
import edu.cmu.ml.rtw.users.jayantk.extract.DependencyAgreementCost;

import java.util.List;

/**
 * Mapper for parsing sentences to information extraction
 * logical forms.
 */
public class IeParsingMapper extends Mapper<EntityLinkedSentence, IeParsingMapper.IeCcgOutput> {

  private final MentionCcgParserInterface parser;
  private final ChartCost chartFilter;
  private final long maxParseTimeMillis;
  private final int maxChartSize;
  private final boolean useKm2011Constraint;

  public IeParsingMapper(MentionCcgParserInterface parser, ChartCost chartFilter,
      long maxParseTimeMillis, int maxChartSize, boolean useKm2011Constraint) {
    this.parser = Preconditions.checkNotNull(parser);
    // Not null-checked, unlike the parser; it is passed on to SumChartCost or the parser as given.
    this.chartFilter = chartFilter;
    this.maxParseTimeMillis = maxParseTimeMillis;
    this.maxChartSize = maxChartSize;
    this.useKm2011Constraint = useKm2011Constraint;
  }

  @Override
  public IeCcgOutput map(EntityLinkedSentence elSentence) {
    List<TypedMention> typedMentions = elSentence.getAllTypedMentions();
    MentionTaggedSentence sentence = new MentionTaggedSentence(
        elSentence.getSupertaggedSentence(), elSentence.getDependencyParse(), typedMentions);

    // Combine the base chart filter and the supertagger filter.
    ChartCost exampleChartFilter = chartFilter;
    // When both conditions hold, the base, supertag and agreement costs are summed into one
    // filter.
    if (sentence.getSupertags() != null) {
      exampleChartFilter = SumChartCost.create(chartFilter,
          new SupertagChartCost(sentence.getSupertags()));
    }
    if (useKm2011Constraint) {
      // Builds on exampleChartFilter rather than chartFilter, so a supertag cost added above is
      // kept.
      exampleChartFilter = SumChartCost.create(
          exampleChartFilter, new DependencyAgreementCost(elSentence.getDependencyParse()));
    }

    CcgParse predictedParse = parser.parse(sentence, true, exampleChartFilter,
        new NullLogFunction(), maxParseTimeMillis, maxChartSize, 1);

    CcgParseUtils.ExtractionAugmentedCcgParse bestParse = null;
    // When no parse is found, bestParse stays null, which IeCcgOutput accepts.
    if (predictedParse != null) {
      bestParse = CcgParseUtils.getEntailedRelationInstancesFromParse(predictedParse);
    }

    return new IeCcgOutput(sentence, bestParse);
  }

  /**
   * Class which packages a CCG parse, along with other information
   * related to interpretation of the CCG parse as an IE output.
   */
  public static class IeCcgOutput {
    /**
     * Required; the constructor rejects null, unlike the parse.
     */
    private final MentionTaggedSentence sentence;

    // Top scoring parse. Null if no parse was found.
    private final CcgParseUtils.ExtractionAugmentedCcgParse predictedParse;

    public IeCcgOutput(MentionTaggedSentence sentence,
        CcgParseUtils.ExtractionAugmentedCcgParse predictedParse) {
      this.sentence = Preconditions.checkNotNull(sentence);
      this.predictedParse = predictedParse;
    }

    public MentionTaggedSentence getSentence() {
      return sentence;
    }

    public CcgParseUtils.ExtractionAugmentedCcgParse getPredictedParse() {
      return predictedParse;
    }
  }
}
