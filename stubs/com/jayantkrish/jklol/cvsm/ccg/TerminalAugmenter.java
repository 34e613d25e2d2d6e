// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.cvsm.ccg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.jayantkrish.jklol.ccg.CcgCategory;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.HeadedSyntacticCategory;
import com.jayantkrish.jklol.ccg.lambda.Expression;

/** Rebuilds a parse with a new logical form on each terminal. */
abstract class TerminalAugmenter implements CcgParseAugmenter {
  /** The logical form for a terminal, or null to leave it without one. */
  abstract Expression logicalFormFor(HeadedSyntacticCategory syntax, List<String> words);

  public CcgParse addLogicalForms(CcgParse parse) {
    if (parse.isTerminal()) {
      HeadedSyntacticCategory syntax = parse.getHeadedSyntacticCategory();
      List<String> words = parse.getSpannedWords();
      Expression lf = logicalFormFor(syntax, words);
      List<Set<String>> assignment = new ArrayList<Set<String>>();
      for (int i = 0; i < syntax.getUniqueVariables().length; i++) { assignment.add(new HashSet<String>()); }
      CcgCategory category = new CcgCategory(syntax, lf, Collections.<String>emptyList(), Collections.<Integer>emptyList(),
          Collections.<Integer>emptyList(), assignment);
      return CcgParse.forTerminal(syntax, category, parse.getSpannedLexiconTriggerWords(), parse.getSpannedPosTags(),
          parse.getSemanticHeads(), parse.getNodeDependencies(), words, parse.getNodeProbability(), parse.getUnaryRule(),
          parse.getSpanStart(), parse.getSpanEnd());
    }
    return CcgParse.forNonterminal(parse.getHeadedSyntacticCategory(), parse.getSemanticHeads(), parse.getNodeDependencies(),
        parse.getNodeProbability(), addLogicalForms(parse.getLeft()), addLogicalForms(parse.getRight()),
        parse.getCombinator(), parse.getUnaryRule(), parse.getSpanStart(), parse.getSpanEnd());
  }
}
