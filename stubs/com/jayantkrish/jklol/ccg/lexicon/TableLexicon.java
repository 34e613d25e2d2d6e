// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.lexicon;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.jayantkrish.jklol.ccg.CcgCategory;
import com.jayantkrish.jklol.ccg.CcgParser;
import com.jayantkrish.jklol.ccg.HeadedSyntacticCategory;
import com.jayantkrish.jklol.ccg.LexiconEntry;
import com.jayantkrish.jklol.ccg.chart.CcgChart;
import com.jayantkrish.jklol.ccg.chart.ChartEntry;
import com.jayantkrish.jklol.ccg.supertag.SupertaggedSentence;
import com.jayantkrish.jklol.ccg.supertag.WordAndPos;
import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.tensor.Tensor;
import com.jayantkrish.jklol.util.Assignment;

/**
 * A lexicon given by tables: weights of (words, category) pairs, of (POS tag, syntax) and of
 * (words, syntax). A terminal's weight is the product of the three and getCategoryWeight.
 */
public class TableLexicon implements Serializable {
  private static final long serialVersionUID = 1L;
  private final VariableNumMap terminalVar;
  private final VariableNumMap ccgCategoryVar;
  private final DiscreteFactor terminalDistribution;
  private final VariableNumMap terminalPosVar;
  private final VariableNumMap terminalSyntaxVar;
  private final DiscreteFactor terminalPosDistribution;
  private final DiscreteFactor terminalSyntaxDistribution;

  public TableLexicon(VariableNumMap terminalVar, VariableNumMap ccgCategoryVar, DiscreteFactor terminalDistribution,
      VariableNumMap terminalPosVar, VariableNumMap terminalSyntaxVar, DiscreteFactor terminalPosDistribution,
      DiscreteFactor terminalSyntaxDistribution) {
    this.terminalVar = terminalVar;
    this.ccgCategoryVar = ccgCategoryVar;
    this.terminalDistribution = terminalDistribution;
    this.terminalPosVar = terminalPosVar;
    this.terminalSyntaxVar = terminalSyntaxVar;
    this.terminalPosDistribution = terminalPosDistribution;
    this.terminalSyntaxDistribution = terminalSyntaxDistribution;
  }

  public VariableNumMap getTerminalVar() { return terminalVar; }

  public VariableNumMap getCcgCategoryVar() { return ccgCategoryVar; }

  public VariableNumMap getTerminalPosVar() { return terminalPosVar; }

  public VariableNumMap getTerminalSyntaxVar() { return terminalSyntaxVar; }

  public DiscreteFactor getTerminalDistribution() { return terminalDistribution; }

  public DiscreteFactor getTerminalPosDistribution() { return terminalPosDistribution; }

  public DiscreteFactor getTerminalSyntaxDistribution() { return terminalSyntaxDistribution; }

  public List<LexiconEntry> getLexiconEntries(List<String> words) {
    return AbstractCcgLexicon.getLexiconEntriesFromFactor(words, terminalDistribution, terminalVar, ccgCategoryVar);
  }

  /** The weight of the POS tag with the syntax (1 if the tag or syntax is unknown to the table). */
  public double getTerminalPosProbability(String pos, HeadedSyntacticCategory syntax) {
    Assignment a = terminalPosVar.union(terminalSyntaxVar).outcomeArrayToAssignment(pos, syntax);
    return terminalPosVar.union(terminalSyntaxVar).isValidAssignment(a) ? terminalPosDistribution.getUnnormalizedProbability(a) : 1.0;
  }

  /** The weight of the words with the syntax (1 if unknown to the table). */
  public double getTerminalSyntaxProbability(List<String> words, HeadedSyntacticCategory syntax) {
    Assignment a = terminalVar.union(terminalSyntaxVar).outcomeArrayToAssignment(words, syntax);
    return terminalVar.union(terminalSyntaxVar).isValidAssignment(a) ? terminalSyntaxDistribution.getUnnormalizedProbability(a) : 1.0;
  }

  /** An extra weight for a category over a span; 1 by default. */
  protected double getCategoryWeight(List<String> originalWords, List<String> preprocessedWords, List<String> pos,
      List<WordAndPos> ccgWordList, List<Tensor> featureVectors, int spanStart, int spanEnd, List<String> terminals,
      CcgCategory category) {
    return 1.0;
  }

  /** Adds an entry for every lexicon entry matching a span of the sentence (words are looked up lowercased). */
  public void initializeChartTerminals(SupertaggedSentence sentence, CcgChart chart, CcgParser parser) {
    List<String> words = sentence.getWords();
    List<String> preprocessed = new ArrayList<String>();
    for (String word : words) { preprocessed.add(word.toLowerCase()); }
    List<String> pos = sentence.getPosTags();
    for (int i = 0; i < words.size(); i++) {
      for (int j = i; j < words.size(); j++) {
        List<String> terminals = preprocessed.subList(i, j + 1);
        for (LexiconEntry entry : getLexiconEntries(terminals)) {
          CcgCategory category = entry.getCategory();
          double prob = terminalDistribution.getUnnormalizedProbability(
              terminalVar.union(ccgCategoryVar).outcomeArrayToAssignment(terminals, category))
              * getTerminalPosProbability(pos.get(j), category.getSyntax())
              * getTerminalSyntaxProbability(terminals, category.getSyntax())
              * getCategoryWeight(words, preprocessed, pos, sentence.getWordsAndPosTags(), Collections.<Tensor>emptyList(), i, j,
                  terminals, category);
          ChartEntry chartEntry = parser.ccgCategoryToChartEntry(terminals, category, i, j);
          chart.addChartEntryForSpan(chartEntry, prob, i, j, parser.getSyntaxVarType());
        }
        chart.doneAddingChartEntriesForSpan(i, j);
      }
    }
  }
}
