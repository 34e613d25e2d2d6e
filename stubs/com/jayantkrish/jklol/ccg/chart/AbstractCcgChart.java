// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.CcgParser;
import com.jayantkrish.jklol.ccg.IndexedPredicate;
import com.jayantkrish.jklol.ccg.supertag.SupertaggedSentence;
import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.DiscreteVariable;

/**
 * Keeps the entries of each span sorted by inside probability, up to a per-span beam and a total
 * size. Parses are decoded from an entry by following its back-pointers.
 */
public abstract class AbstractCcgChart implements CcgChart {
  private final SupertaggedSentence sentence;
  private final int maxChartSize;
  private final int beamSize;
  private final Map<String, List<ChartEntry>> spans = new HashMap<String, List<ChartEntry>>();
  private DiscreteFactor syntaxDistribution;
  private boolean finishedParsing = false;
  private int totalEntries = 0;
  private ChartCost filter;

  public AbstractCcgChart(SupertaggedSentence sentence, int maxChartSize, int beamSize) {
    this.sentence = sentence;
    this.maxChartSize = maxChartSize;
    this.beamSize = beamSize;
  }

  public List<String> getWords() { return sentence.getWords(); }

  public List<String> getPosTags() { return sentence.getPosTags(); }

  public int size() { return sentence.getWords().size(); }

  public void addChartEntryForSpan(ChartEntry entry, double probability, int spanStart, int spanEnd,
      DiscreteVariable syntaxVarType) {
    double factor = filter == null ? 1.0 : Math.exp(filter.apply(entry, spanStart, spanEnd, syntaxVarType));
    if (probability * factor <= 0.0 || totalEntries >= maxChartSize) { return; }
    entry.insideProb = probability * factor;
    entry.localProb = entry.getLeft() == null ? entry.insideProb : entry.localProb * factor;
    String key = spanStart + "," + spanEnd;
    if (!spans.containsKey(key)) { spans.put(key, new ArrayList<ChartEntry>()); }
    spans.get(key).add(entry);
    totalEntries++;
  }

  public void doneAddingChartEntriesForSpan(int spanStart, int spanEnd) {
    List<ChartEntry> entries = spans.get(spanStart + "," + spanEnd);
    if (entries == null) { return; }
    Collections.sort(entries, new Comparator<ChartEntry>() {
      public int compare(ChartEntry a, ChartEntry b) { return Double.compare(b.insideProb, a.insideProb); }
    });
    while (entries.size() > beamSize) { entries.remove(entries.size() - 1); totalEntries--; }
  }

  public List<ChartEntry> getChartEntriesForSpan(int spanStart, int spanEnd) {
    List<ChartEntry> entries = spans.get(spanStart + "," + spanEnd);
    return entries == null ? new ArrayList<ChartEntry>() : new ArrayList<ChartEntry>(entries);
  }

  public int getNumChartEntriesForSpan(int spanStart, int spanEnd) { return getChartEntriesForSpan(spanStart, spanEnd).size(); }

  public DiscreteFactor getSyntaxDistribution() { return syntaxDistribution; }

  public void setSyntaxDistribution(DiscreteFactor syntaxDistribution) { this.syntaxDistribution = syntaxDistribution; }

  public void setEntryFilter(ChartCost filter) { this.filter = filter; }

  public void setFinishedParsing(boolean finished) { this.finishedParsing = finished; }

  public boolean isFinishedParsing() { return finishedParsing; }

  /** The parses of the numParses best entries of the span, best first. */
  public List<CcgParse> decodeBestParsesForSpan(int spanStart, int spanEnd, int numParses, CcgParser parser) {
    List<CcgParse> parses = new ArrayList<CcgParse>();
    doneAddingChartEntriesForSpan(spanStart, spanEnd);
    for (ChartEntry entry : getChartEntriesForSpan(spanStart, spanEnd)) {
      if (parses.size() >= numParses) { break; }
      parses.add(toParse(entry, parser));
    }
    return parses;
  }

  private CcgParse toParse(ChartEntry entry, CcgParser parser) {
    Set<IndexedPredicate> heads = new HashSet<IndexedPredicate>();
    for (long a : entry.getAssignments()) {
      if (CcgParser.getAssignmentVariableNum(a) == entry.getHeadedSyntax().getHeadVariable()) {
        heads.add(new IndexedPredicate((String) parser.getPredicateVarType().getValue(CcgParser.getAssignmentPredicateNum(a)),
            CcgParser.getAssignmentWordIndex(a)));
      }
    }
    int start = entry.getSpanStart();
    int end = entry.getSpanEnd();
    if (entry.getLeft() == null) {
      return CcgParse.forTerminal(entry.getHeadedSyntax(), entry.getLexiconEntry(), entry.getTerminalWords(),
          getPosTags().subList(start, end + 1), heads, entry.getFilledDependencies(), getWords().subList(start, end + 1),
          entry.localProb, entry.getUnaryRule(), start, end);
    }
    return CcgParse.forNonterminal(entry.getHeadedSyntax(), heads, entry.getFilledDependencies(), entry.localProb,
        toParse(entry.getLeft(), parser), toParse(entry.getRight(), parser), entry.getCombinator(), entry.getUnaryRule(),
        start, end);
  }

  public CcgParse decodeBestParse(CcgParser parser) {
    List<CcgParse> parses = decodeBestParsesForSpan(0, size() - 1, 1, parser);
    return parses.isEmpty() ? null : parses.get(0);
  }

  public CcgParse decodeBestParseForSubspan(int spanStart, int spanEnd, CcgParser parser) {
    List<CcgParse> parses = decodeBestParsesForSubspan(spanStart, spanEnd, 1, parser);
    return parses.isEmpty() ? null : parses.get(0);
  }

  /** The best parses of the largest spans within [spanStart, spanEnd] that have entries. */
  public List<CcgParse> decodeBestParsesForSubspan(int spanStart, int spanEnd, int numParses, CcgParser parser) {
    for (int length = spanEnd - spanStart; length >= 0; length--) {
      List<CcgParse> parses = new ArrayList<CcgParse>();
      for (int i = spanStart; i + length <= spanEnd; i++) { parses.addAll(decodeBestParsesForSpan(i, i + length, numParses, parser)); }
      if (!parses.isEmpty()) {
        Collections.sort(parses, new Comparator<CcgParse>() {
          public int compare(CcgParse a, CcgParse b) { return Double.compare(b.getSubtreeProbability(), a.getSubtreeProbability()); }
        });
        return parses.subList(0, Math.min(numParses, parses.size()));
      }
    }
    return new ArrayList<CcgParse>();
  }
}
