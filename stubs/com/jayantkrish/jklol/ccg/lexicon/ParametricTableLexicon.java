// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.lexicon;

import java.util.Arrays;
import java.util.List;

import com.jayantkrish.jklol.ccg.HeadedSyntacticCategory;
import com.jayantkrish.jklol.ccg.LexiconEntry;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.parametric.ListSufficientStatistics;
import com.jayantkrish.jklol.models.parametric.ParametricFactor;
import com.jayantkrish.jklol.models.parametric.ParametricFamily;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;

/** A family of TableLexicons: parametric factors for the terminal, POS and syntax tables. */
public class ParametricTableLexicon implements ParametricFamily<TableLexicon> {
  private static final long serialVersionUID = 1L;
  private static final List<String> NAMES = Arrays.asList("terminal", "terminalPos", "terminalSyntax");
  private final VariableNumMap terminalVar;
  private final VariableNumMap ccgCategoryVar;
  private final ParametricFactor terminalFamily;
  private final VariableNumMap terminalPosVar;
  private final VariableNumMap terminalSyntaxVar;
  private final ParametricFactor terminalPosFamily;
  private final ParametricFactor terminalSyntaxFamily;

  public ParametricTableLexicon(VariableNumMap terminalVar, VariableNumMap ccgCategoryVar, ParametricFactor terminalFamily,
      VariableNumMap terminalPosVar, VariableNumMap terminalSyntaxVar, ParametricFactor terminalPosFamily,
      ParametricFactor terminalSyntaxFamily) {
    this.terminalVar = terminalVar;
    this.ccgCategoryVar = ccgCategoryVar;
    this.terminalFamily = terminalFamily;
    this.terminalPosVar = terminalPosVar;
    this.terminalSyntaxVar = terminalSyntaxVar;
    this.terminalPosFamily = terminalPosFamily;
    this.terminalSyntaxFamily = terminalSyntaxFamily;
  }

  public VariableNumMap getTerminalVar() { return terminalVar; }

  public VariableNumMap getCcgCategoryVar() { return ccgCategoryVar; }

  public VariableNumMap getTerminalPosVar() { return terminalPosVar; }

  public VariableNumMap getTerminalSyntaxVar() { return terminalSyntaxVar; }

  public SufficientStatistics getNewSufficientStatistics() {
    return new ListSufficientStatistics(NAMES, Arrays.asList(terminalFamily.getNewSufficientStatistics(),
        terminalPosFamily.getNewSufficientStatistics(), terminalSyntaxFamily.getNewSufficientStatistics()));
  }

  public TableLexicon getModelFromParameters(SufficientStatistics parameters) {
    List<SufficientStatistics> p = parameters.coerceToList().getStatistics();
    return new TableLexicon(terminalVar, ccgCategoryVar, terminalFamily.getModelFromParameters(p.get(0)).coerceToDiscrete(),
        terminalPosVar, terminalSyntaxVar, terminalPosFamily.getModelFromParameters(p.get(1)).coerceToDiscrete(),
        terminalSyntaxFamily.getModelFromParameters(p.get(2)).coerceToDiscrete());
  }

  public String getParameterDescription(SufficientStatistics parameters) { return getParameterDescription(parameters, -1); }

  public String getParameterDescription(SufficientStatistics parameters, int numFeatures) {
    List<SufficientStatistics> p = parameters.coerceToList().getStatistics();
    return terminalFamily.getParameterDescription(p.get(0), numFeatures)
        + terminalPosFamily.getParameterDescription(p.get(1), numFeatures)
        + terminalSyntaxFamily.getParameterDescription(p.get(2), numFeatures);
  }

  public void incrementLexiconEntrySufficientStatistics(SufficientStatistics gradient, SufficientStatistics parameters,
      LexiconEntry entry, double count) {
    terminalFamily.incrementSufficientStatisticsFromAssignment(gradient.coerceToList().getStatistics().get(0),
        parameters.coerceToList().getStatistics().get(0),
        terminalVar.union(ccgCategoryVar).outcomeArrayToAssignment(entry.getWords(), entry.getCategory()), count);
  }

  public void incrementPosSufficientStatistics(SufficientStatistics gradient, SufficientStatistics parameters,
      String pos, HeadedSyntacticCategory syntax, double count) {
    VariableNumMap vars = terminalPosVar.union(terminalSyntaxVar);
    if (vars.isValidAssignment(vars.outcomeArrayToAssignment(pos, syntax))) {
      terminalPosFamily.incrementSufficientStatisticsFromAssignment(gradient.coerceToList().getStatistics().get(1),
          parameters.coerceToList().getStatistics().get(1), vars.outcomeArrayToAssignment(pos, syntax), count);
    }
  }

  public void incrementLexiconSyntaxSufficientStatistics(SufficientStatistics gradient, SufficientStatistics parameters,
      List<String> words, HeadedSyntacticCategory syntax, double count) {
    VariableNumMap vars = terminalVar.union(terminalSyntaxVar);
    if (vars.isValidAssignment(vars.outcomeArrayToAssignment(words, syntax))) {
      terminalSyntaxFamily.incrementSufficientStatisticsFromAssignment(gradient.coerceToList().getStatistics().get(2),
          parameters.coerceToList().getStatistics().get(2), vars.outcomeArrayToAssignment(words, syntax), count);
    }
  }
}
