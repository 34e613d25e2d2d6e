/*
 * Prints a noun lexicon entry to standard output for each usable name of each knowledge-base
 * concept. For each concept, it collects the names of all its generalizations. GenlexDepParseMalt
 * maps the concept and these names to an equivalence class, using the decision list from the
 * equivalences file. Only concepts that get a class produce entries. Each entry has category N{0}
 * and head "0 <class>". The four options are ontology, kb, equivalences and the useFreebaseFormat
 * flag; all except the flag are required.
 */
package edu.cmu.ml.rtw.users.jayantk.extract;

import com.google.common.collect.Lists;
import com.jayantkrish.jklol.util.IndexedList;

import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.cmu.ml.rtw.users.jayantk.kb.FastKb;
import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

public class GenlexKbMentions {
  public static void main(String[] args) {
    OptionParser parser = new OptionParser();
    OptionSpec<String> ontologyFilename = parser.accepts("ontology").withRequiredArg()
        .ofType(String.class).required();
    OptionSpec<String> kbFilename = parser.accepts("kb").withRequiredArg()
        .ofType(String.class).required();
    OptionSpec<Void> useFreebaseFormat = parser.accepts("useFreebaseFormat");
    OptionSpec<String> equivalenceFilename = parser.accepts("equivalences").withRequiredArg()
        .ofType(String.class).required();
    
    OptionSet options = parser.parse(args); 
    
    IndexedList<String> conceptEquivalenceDecisionList = IndexedList.create(
        IoUtil.LoadFile(options.valueOf(equivalenceFilename)));

    FastKb kb = FastKb.fromFiles(options.valueOf(ontologyFilename), 
        options.valueOf(kbFilename), options.has(useFreebaseFormat));
    
    for (String conceptName : kb.getConcepts()) {
      List<String> generalizationStrings = Lists.newArrayList();
      for (RelationType generalization : kb.getAllConceptGeneralizations(conceptName)) {
        generalizationStrings.add(generalization.getName());
      }
      
        String equivalenceClass = GenlexDepParseMalt.mapConceptToEquivalenceClass(conceptName,
            generalizationStrings, conceptEquivalenceDecisionList, kb.getSchema());
        // A null class means the decision list gave no class for this concept, so none of its
        // names are printed.
        if (equivalenceClass != null) {
          for (String literal : kb.getLiteralStringsForConcept(conceptName)) {
            // A name is kept only if it has no double quote, no parentheses and at most four
            // space-separated words. For example, "New York City" splits into three words and is
            // printed.
            if (literal.indexOf("\"") == -1 && literal.indexOf(")") == -1 && 
                literal.indexOf("(") == -1 && literal.split(" ").length <= 4) {
              System.out.println(GenlexDepParseMalt.formatLexiconEntry(Arrays.asList(literal.split(" ")), 
                  "N{0}", conceptName, "0 " + equivalenceClass, Collections.<String>emptyList()));
            }
          }
        }
    }
  }  
}
