/*
 * Runs two parses in sequence for one mention-tagged sentence. First comes a syntactic parse of
 * its supertagged form under budgets fixed at construction. Then the wrapped mention parser runs a
 * semantic parse whose chart cost is the caller's filter plus an agreement cost built from that
 * syntactic tree. Both beamSearch and parse follow this path, and when the syntactic stage yields
 * nothing the semantic stage is never run.
 */
package edu.cmu.ml.rtw.users.jayantk.ccg;

import com.google.common.base.Preconditions;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.CcgParser;
import com.jayantkrish.jklol.ccg.chart.ChartCost;
import com.jayantkrish.jklol.ccg.chart.SumChartCost;
import com.jayantkrish.jklol.ccg.chart.SyntacticChartCost;
import com.jayantkrish.jklol.training.LogFunction;

import java.util.Collections;
import java.util.List;

/**
 * A CCG parser which performs syntactic and semantic parsing in a pipeline. 
 * Given a sentence, the parser first finds a syntactic parse, and then
 * uses that syntax to constrain the semantic parse. 
 */
public class PipelinedMentionCcgParser implements MentionCcgParserInterface {
  private static final long serialVersionUID = 1L;

  private final CcgParser syntacticParser;
  private final MentionCcgParser semanticParser;
  /**
   * Time and chart-size limits for the syntactic stage only; the per-call limits passed to
   * beamSearch and parse go to the semantic stage instead.
   */
  private final long maxSyntacticParseTimeMillis;
  private final int maxSyntacticChartSize;
  
  public PipelinedMentionCcgParser(CcgParser syntacticParser, MentionCcgParser semanticParser,
      long maxSyntacticParseTimeMillis, int maxSyntacticChartSize) {
    this.syntacticParser = Preconditions.checkNotNull(syntacticParser);
    this.semanticParser = Preconditions.checkNotNull(semanticParser);
    this.maxSyntacticParseTimeMillis = maxSyntacticParseTimeMillis;
    this.maxSyntacticChartSize = maxSyntacticChartSize;
  }
  
  /**
   * Reports the semantic parser's base parser, not syntacticParser.
   */
  public CcgParser getBaseParser() {
    return semanticParser.getBaseParser();
  }

  public boolean hasCcgCategoryForType(String type) {
    return semanticParser.hasCcgCategoryForType(type);
  }

  public List<CcgParse> beamSearch(MentionTaggedSentence sentence, int beamSize,
      ChartCost beamFilter, LogFunction log) {
    // Fills in onlyTaggedMentions as true, a maxParseTime of -1, Integer.MAX_VALUE as chart size
    // and one thread; these values reach only the semantic stage.
    return beamSearch(sentence, true, beamSize, beamFilter, log, -1L, Integer.MAX_VALUE, 1);
  }

  @Override
  public List<CcgParse> beamSearch(MentionTaggedSentence sentence, boolean onlyTaggedMentions, int beamSize,
      ChartCost beamFilter, LogFunction log, long maxParseTime, int maxChartSize, int numThreads) {
    CcgParse syntacticParse = syntacticParser.parse(sentence.getSupertaggedSentence(), beamFilter, log, 
        maxSyntacticParseTimeMillis, maxSyntacticChartSize, numThreads);

    if (syntacticParse == null) {
      return Collections.emptyList();
    }

    // The caller's beamFilter already shaped the syntactic stage and is used again here, summed
    // with an agreement cost derived from the chosen syntactic tree.
    ChartCost syntaxCost = SumChartCost.create(beamFilter, 
        SyntacticChartCost.createAgreementCost(syntacticParse.getSyntacticParse()));
    return semanticParser.beamSearch(sentence, onlyTaggedMentions, beamSize, syntaxCost, log, maxParseTime, maxChartSize, numThreads);
  }

  @Override
  public CcgParse parse(MentionTaggedSentence sentence, boolean onlyTaggedMentions, ChartCost beamFilter,
      LogFunction log, long maxParseTime, int maxChartSize, int numThreads) {
    CcgParse syntacticParse = syntacticParser.parse(sentence.getSupertaggedSentence(), beamFilter, log, 
        maxSyntacticParseTimeMillis, maxSyntacticChartSize, numThreads);

    // No syntactic parse means no semantic parse is tried, so callers of parse must handle null.
    if (syntacticParse == null) {
      return null;
    }

    ChartCost syntaxCost = SumChartCost.create(beamFilter, 
        SyntacticChartCost.createAgreementCost(syntacticParse.getSyntacticParse()));
    return semanticParser.parse(sentence, onlyTaggedMentions, syntaxCost, log, maxParseTime, maxChartSize, numThreads);
  }
}
