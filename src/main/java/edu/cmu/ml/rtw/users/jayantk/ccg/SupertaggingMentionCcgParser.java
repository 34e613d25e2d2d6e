/*
 * Wraps a mention CCG parser with a fixed beam size, time and chart limits, and a standing chart
 * filter, and can drive it with a supertagger. With a supertagger, each call retries the parse
 * once per multitag threshold in array order, each time adding a supertag cost, and returns the
 * first attempt that finds something. Without one it parses once. When useKm2011Constraint is set,
 * every attempt also adds a cost built from the sentence's dependency parse.
 */
package edu.cmu.ml.rtw.users.jayantk.ccg;

import com.google.common.base.Preconditions;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.chart.ChartCost;
import com.jayantkrish.jklol.ccg.chart.SumChartCost;
import com.jayantkrish.jklol.ccg.supertag.SupertagChartCost;
import com.jayantkrish.jklol.ccg.supertag.SupertaggedSentence;
import com.jayantkrish.jklol.ccg.supertag.Supertagger;
import com.jayantkrish.jklol.ccg.supertag.WordAndPos;
import com.jayantkrish.jklol.training.NullLogFunction;

import edu.cmu.ml.rtw.users.jayantk.extract.DependencyAgreementCost;

import java.util.Collections;
import java.util.List;

public class SupertaggingMentionCcgParser {

  private final MentionCcgParserInterface parser;
  private final int beamSize;
  private final long maxParseTimeMillis;
  private final int maxChartSize;
  private final boolean useKm2011Constraint;
  private final ChartCost chartFilter;
  
  private final Supertagger supertagger;
  private final double[] multitagThresholds;
  
  public SupertaggingMentionCcgParser(MentionCcgParserInterface parser, int beamSize,
      long maxParseTimeMillis, int maxChartSize, boolean useKm2011Constraint, 
      ChartCost chartFilter, Supertagger supertagger, double[] multitagThresholds) {
    this.parser = Preconditions.checkNotNull(parser);
    this.beamSize = beamSize;
    this.maxParseTimeMillis = maxParseTimeMillis;
    this.maxChartSize = maxChartSize;
    this.useKm2011Constraint = useKm2011Constraint;
    this.chartFilter = chartFilter;
    
    // A supertagger needs at least one threshold, or the retry loops would run no parse at all;
    // with no supertagger the thresholds are never read.
    Preconditions.checkArgument(supertagger == null || multitagThresholds.length > 0);
    this.supertagger = supertagger;
    this.multitagThresholds = multitagThresholds;
  }

  public MentionCcgParserInterface getParser() {
    return parser;
  }

  public List<CcgParse> beamSearch(MentionTaggedSentence sentence, ChartCost inputFilter) {
    // The caller's filter and the constructor's chartFilter are combined first; the one-argument
    // overload passes null as inputFilter.
    ChartCost baseFilter = SumChartCost.create(inputFilter, chartFilter);
    if (supertagger != null) {
      // Built once and reused for every threshold.
      List<WordAndPos> supertaggerInput = WordAndPos.createExample(sentence.getWords(), sentence.getPosTags());
      // Example: with thresholds {t0, t1}, an empty beam under t0 triggers a second supertagging
      // at t1; if that is empty too, the empty list is returned.
      for (int i = 0; i < multitagThresholds.length; i++) {
        SupertaggedSentence supertaggedSentence = supertagger.multitag(supertaggerInput, multitagThresholds[i]);
        ChartCost filter = SumChartCost.create(baseFilter, new SupertagChartCost(supertaggedSentence.getSupertags()));
        if (useKm2011Constraint) {
          // The dependency cost is added per attempt, on top of that attempt's supertag cost.
          filter = SumChartCost.create(filter, new DependencyAgreementCost(sentence.getDependencyParse()));
        }

        // Always restricts to tagged mentions, discards logging and uses a single thread.
        List<CcgParse> parses = parser.beamSearch(sentence, true, beamSize, filter, 
            new NullLogFunction(), maxParseTimeMillis, maxChartSize, 1);
        
        if (parses.size() > 0) {
          return parses;
        }
      }
      return Collections.emptyList();
    } else {
      // No supertagger: a single attempt on the base filter, with the dependency cost when
      // enabled.
      if (useKm2011Constraint) {
        baseFilter = SumChartCost.create(baseFilter, new DependencyAgreementCost(sentence.getDependencyParse()));
      }
      return parser.beamSearch(sentence, true, beamSize, baseFilter, 
          new NullLogFunction(), maxParseTimeMillis, maxChartSize, 1);
    }
  }

  public List<CcgParse> beamSearch(MentionTaggedSentence sentence) {
    return beamSearch(sentence, null);
  }

  /**
   * Same retry scheme as beamSearch, except an attempt succeeds when it returns a non-null parse,
   * and null is returned once every threshold has failed.
   */
  public CcgParse parse(MentionTaggedSentence sentence, ChartCost inputFilter) {
    ChartCost baseFilter = SumChartCost.create(inputFilter, chartFilter);
    if (supertagger != null) {
      List<WordAndPos> supertaggerInput = WordAndPos.createExample(sentence.getWords(), sentence.getPosTags());
      for (int i = 0; i < multitagThresholds.length; i++) {
        SupertaggedSentence supertaggedSentence = supertagger.multitag(supertaggerInput, multitagThresholds[i]);
        ChartCost filter = SumChartCost.create(baseFilter, new SupertagChartCost(supertaggedSentence.getSupertags()));
        if (useKm2011Constraint) {
          filter = SumChartCost.create(filter, new DependencyAgreementCost(sentence.getDependencyParse()));
        }

        CcgParse parse = parser.parse(sentence, true, filter, new NullLogFunction(), maxParseTimeMillis, 
            maxChartSize, 1);
        if (parse != null) {
          return parse;
        }
      }
      return null;
    } else {
      if (useKm2011Constraint) {
        baseFilter = SumChartCost.create(baseFilter, new DependencyAgreementCost(sentence.getDependencyParse()));
      }
      return parser.parse(sentence, true, baseFilter, 
          new NullLogFunction(), maxParseTimeMillis, maxChartSize, 1);
    }
  }

  public CcgParse parse(MentionTaggedSentence sentence) {
    return parse(sentence, null);
  }
}
