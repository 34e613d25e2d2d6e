/*
 * Parses one entity-linked example and scores the predicted CCG dependencies against the example's
 * gold annotation, as a parallel mapper. map can first strip entity mentions. It then either
 * beam-searches under a cost built from the gold syntactic tree or runs the parser's ordinary
 * parse. The chosen parse's dependencies are converted to CCGbank form and noun-noun compound
 * dependencies are dropped. Each multiword lexicon entry then gains adjective-style links to its
 * last word before the loss is computed. Intermediate results are printed to standard output.
 */
package edu.cmu.ml.rtw.users.jayantk.ccg;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.DependencyStructure;
import com.jayantkrish.jklol.ccg.HeadedSyntacticCategory;
import com.jayantkrish.jklol.ccg.LexiconEntry;
import com.jayantkrish.jklol.ccg.chart.SyntacticChartCost;
import com.jayantkrish.jklol.cli.ParseCcg;
import com.jayantkrish.jklol.parallel.Mapper;

import java.util.Collections;
import java.util.List;

public class CcgbankEvalMapper extends Mapper<EntityLinkedCcgExample, ParseCcg.CcgLoss> {
  private final SupertaggingMentionCcgParser parser;
  private final boolean useCcgbankDerivation;
  private final boolean noEntityMentions;

  public CcgbankEvalMapper(SupertaggingMentionCcgParser parser, boolean useCcgbankDerivation,
      boolean noEntityMentions) {
    this.parser = Preconditions.checkNotNull(parser);
    this.useCcgbankDerivation = useCcgbankDerivation;
    this.noEntityMentions = noEntityMentions;
  }

  public ParseCcg.CcgLoss map(EntityLinkedCcgExample example) {
    CcgParse parse = null;

    MentionTaggedSentence sentence = example.getMentionTaggedSentence();
    // Keeps the supertags and dependency parse but passes an empty mention list, so the parser
    // sees no entity mentions.
    if (noEntityMentions) {
      sentence = new MentionTaggedSentence(sentence.getSupertaggedSentence(),
          sentence.getDependencyParse(), Collections.<TypedMention>emptyList());
    }

    if (useCcgbankDerivation) {
      // The agreement cost is built from the gold syntactic parse; the first beam entry is taken
      // as the parse, and an empty beam leaves parse null.
      SyntacticChartCost filter = SyntacticChartCost.createAgreementCost(
          example.getSyntacticParse());
      List<CcgParse> parses = parser.beamSearch(sentence, filter);
      if (parses.size() > 0) {
        parse = parses.get(0);
      }
    } else {
      parse = parser.parse(sentence);
    }

    System.out.println("SENT: " + sentence.getWords());
    if (parse != null) {
      List<DependencyStructure> parseDeps = ParseCcg.getDependenciesCcgbank(parse);
      System.out.println("PARSE: " + parse.getSyntacticParse());
      System.out.println("DEPS: " + parseDeps);

      // Remove dependencies related to noun-noun compounds.
      List<DependencyStructure> filteredDependencies = Lists.newArrayList();
      for (DependencyStructure dep : parseDeps) {
        if (!dep.getHead().endsWith("rule:noun_noun")) {
          filteredDependencies.add(dep);
        }
      }

      // For each multiword lexicon entry, add a dependency from every word
      // to the entry's last word, as if each were an adjective modifying it.
      int wordIndex = 0;
      HeadedSyntacticCategory adjCat = HeadedSyntacticCategory.parseFrom("(N{0}/N{0}){1}");
      for (LexiconEntry entry : parse.getSpannedLexiconEntries()) {
        List<String> words = entry.getWords();
        // wordIndex counts words across entries in the order getSpannedLexiconEntries returns
        // them. Example: an entry "New York City" starting at word 4 adds 4 to 6 and 5 to 6 with
        // argument number 1, then wordIndex moves to 7.
        int lastWordIndex = wordIndex + words.size() - 1;
        for (int i = 0; i < words.size() - 1; i++) {
          filteredDependencies.add(new DependencyStructure(words.get(i), wordIndex + i, adjCat,
              words.get(words.size() - 1), lastWordIndex, 1));
        }
        wordIndex += words.size();
      }

      System.out.println("FILTERED DEPS: " + filteredDependencies);
      return ParseCcg.computeLoss(filteredDependencies, example);
    } else {
      // When no parse was found, the loss has every counter zero except the last, which is one.
      return new ParseCcg.CcgLoss(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1);
    }
  }
}
