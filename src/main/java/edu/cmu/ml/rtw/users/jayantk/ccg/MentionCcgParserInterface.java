package edu.cmu.ml.rtw.users.jayantk.ccg;

import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.CcgParser;
import com.jayantkrish.jklol.ccg.chart.ChartCost;
import com.jayantkrish.jklol.training.LogFunction;

import java.io.Serializable;
import java.util.List;

/**
 * Parses sentences whose entity mentions are tagged with KB types.
 */
public interface MentionCcgParserInterface extends Serializable {

	public CcgParser getBaseParser();

	/**
	 * Gets whether there is a syntactic category in this parser corresponding
	 * to {@code type}.
	 *
	 * @return {@code true} if there is a syntactic category corresponding to
	 *      {@code type}, {@code false} otherwise.
	 */
	public boolean hasCcgCategoryForType(String type);

	public List<CcgParse> beamSearch(MentionTaggedSentence sentence,
			int beamSize, ChartCost beamFilter, LogFunction log);

	/**
	 * When onlyTaggedSentences is false, spans matching a known mention phrase are also given
	 * categories.
	 */
	public List<CcgParse> beamSearch(MentionTaggedSentence sentence,
			boolean onlyTaggedSentences, int beamSize, ChartCost beamFilter,
			LogFunction log, long maxParseTime, int maxChartSize, int numThreads);

	public CcgParse parse(MentionTaggedSentence sentence,
			boolean onlyTaggedSentences, ChartCost beamFilter, LogFunction log,
			long maxParseTime, int maxChartSize, int numThreads);

}
