// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.jayantkrish.jklol.ccg.CcgCategory;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.CcgParser;
import com.jayantkrish.jklol.ccg.IndexedPredicate;
import com.jayantkrish.jklol.ccg.DependencyStructure;
import com.jayantkrish.jklol.ccg.supertag.SupertaggedSentence;
import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.DiscreteVariable;

/** Keeps the entries of each span sorted by probability, up to a per-span beam and a total size. */
public abstract class AbstractCcgChart implements CcgChart {
  private final SupertaggedSentence sentence;
  private final int maxChartSize;
  private final int beamSize;
  private final Map<String, List<Object[]>> spans = new HashMap<String, List<Object[]>>();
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
    if (filter != null) { probability *= Math.exp(filter.apply(entry, spanStart, spanEnd, syntaxVarType)); }
    if (probability <= 0.0 || totalEntries >= maxChartSize) { return; }
    String key = spanStart + "," + spanEnd;
    if (!spans.containsKey(key)) { spans.put(key, new ArrayList<Object[]>()); }
    spans.get(key).add(new Object[] {entry, probability});
    totalEntries++;
  }

  public void doneAddingChartEntriesForSpan(int spanStart, int spanEnd) {
    List<Object[]> entries = spans.get(spanStart + "," + spanEnd);
    if (entries == null) { return; }
    Collections.sort(entries, new Comparator<Object[]>() {
      public int compare(Object[] a, Object[] b) { return Double.compare((Double) b[1], (Double) a[1]); }
    });
    while (entries.size() > beamSize) { entries.remove(entries.size() - 1); totalEntries--; }
  }

  public int getNumChartEntriesForSpan(int spanStart, int spanEnd) {
    List<Object[]> entries = spans.get(spanStart + "," + spanEnd);
    return entries == null ? 0 : entries.size();
  }

  public DiscreteFactor getSyntaxDistribution() { return syntaxDistribution; }

  public void setSyntaxDistribution(DiscreteFactor syntaxDistribution) { this.syntaxDistribution = syntaxDistribution; }

  public void setEntryFilter(ChartCost filter) { this.filter = filter; }

  public void setFinishedParsing(boolean finished) { this.finishedParsing = finished; }

  public boolean isFinishedParsing() { return finishedParsing; }

  /** Stand-in decoding: only terminal entries (which carry their lexicon category) become parses. */
  public List<CcgParse> decodeBestParsesForSpan(int spanStart, int spanEnd, int numParses, CcgParser parser) {
    List<CcgParse> parses = new ArrayList<CcgParse>();
    List<Object[]> entries = spans.get(spanStart + "," + spanEnd);
    if (entries == null) { return parses; }
    doneAddingChartEntriesForSpan(spanStart, spanEnd);
    for (Object[] e : entries) {
      if (parses.size() >= numParses) { break; }
      ChartEntry entry = (ChartEntry) e[0];
      if (!entry.isTerminal()) { continue; }
      CcgCategory category = entry.getLexiconEntry();
      List<String> words = getWords().subList(spanStart, spanEnd + 1);
      List<IndexedPredicate> heads = new ArrayList<IndexedPredicate>();
      for (String head : category.getSemanticHeads()) { heads.add(new IndexedPredicate(head, spanEnd)); }
      parses.add(CcgParse.forTerminal(category.getSyntax(), category, words, getPosTags().subList(spanStart, spanEnd + 1),
          new java.util.HashSet<IndexedPredicate>(heads), new ArrayList<DependencyStructure>(), words, (Double) e[1],
          null, spanStart, spanEnd));
    }
    return parses;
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
