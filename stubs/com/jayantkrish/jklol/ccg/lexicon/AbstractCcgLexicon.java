// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.ccg.lexicon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.jayantkrish.jklol.ccg.CcgCategory;
import com.jayantkrish.jklol.ccg.LexiconEntry;
import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.util.Assignment;

public class AbstractCcgLexicon {
  /** The entries with nonzero weight for the word sequence in a factor over (words, category). */
  public static List<LexiconEntry> getLexiconEntriesFromFactor(List<String> words, DiscreteFactor distribution,
      VariableNumMap terminalVar, VariableNumMap ccgCategoryVar) {
    List<LexiconEntry> entries = new ArrayList<LexiconEntry>();
    Assignment wordAssignment = terminalVar.outcomeArrayToAssignment(words);
    if (!terminalVar.isValidAssignment(wordAssignment)) { return entries; }
    for (Iterator<DiscreteFactor.Outcome> iter = distribution.conditional(wordAssignment).outcomeIterator(); iter.hasNext();) {
      DiscreteFactor.Outcome outcome = iter.next();
      if (outcome.getProbability() > 0.0) {
        entries.add(new LexiconEntry(words, (CcgCategory) outcome.getAssignment().getValue(ccgCategoryVar.getOnlyVariableNum())));
      }
    }
    return entries;
  }
}
