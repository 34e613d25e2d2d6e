/*
 * Reads one example per line, where each line holds a CCG example followed by an entity-linked
 * sentence. The two parts are split at the first occurrence of a fixed separator. The CCG part
 * goes to the wrapped format and the rest to EntityLinkedSentence.parseFrom. Both are rebuilt into
 * one EntityLinkedCcgExample whose linked sentence takes its words and POS tags from the CCG part.
 * Flags can drop the gold dependencies or the mentions.
 */
package edu.cmu.ml.rtw.users.jayantk.ccg;

import com.google.common.base.Preconditions;
import com.jayantkrish.jklol.ccg.CcgExample;
import com.jayantkrish.jklol.ccg.DependencyStructure;
import com.jayantkrish.jklol.ccg.supertag.SupertaggedSentence;
import com.jayantkrish.jklol.data.DataFormat;
import com.jayantkrish.jklol.data.LineDataFormat;

import edu.cmu.ml.rtw.users.jayantk.EntityLinkedSentence;
import edu.cmu.ml.rtw.users.jayantk.Mention;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class EntityLinkedCcgExampleFormat extends LineDataFormat<EntityLinkedCcgExample> {
  private final boolean ignoreSemantics;
  private final boolean ignoreMentions;
  private final DataFormat<CcgExample> ccgExampleFormat;

  public EntityLinkedCcgExampleFormat(boolean ignoreSemantics, boolean ignoreMentions,
      DataFormat<CcgExample> ccgExampleFormat) {
    this.ignoreSemantics = ignoreSemantics;
    this.ignoreMentions = ignoreMentions;
    this.ccgExampleFormat = Preconditions.checkNotNull(ccgExampleFormat);
  }

  @Override
  public EntityLinkedCcgExample parseFrom(String line) {
    // The separator stays at the start of elPart and is passed to the linked-sentence parser; a
    // line without it gives index -1, and substring then throws.
    int index = line.indexOf("-@@@@@-");
    String ccgPart = line.substring(0, index);
    String elPart = line.substring(index);

    CcgExample example = ccgExampleFormat.parseFrom(ccgPart);
    SupertaggedSentence exampleSentence = example.getSentence();
    EntityLinkedSentence sentence = EntityLinkedSentence.parseFrom(elPart);

    // With ignoreSemantics the example carries null dependencies rather than an empty set.
    Set<DependencyStructure> deps = ignoreSemantics ? null : example.getDependencies();

    // Shift the words and pos tags right by one position, leaving the
    // first entry of each array null.
    List<String> sentenceWords = exampleSentence.getWords();
    List<String> sentencePos = exampleSentence.getPosTags();
    // Example: words [a, b] become [null, a, b]. The POS list must be at least as long as the word
    // list, since the loop reads both by the word index.
    String[] words = new String[sentenceWords.size() + 1];
    String[] pos = new String[sentencePos.size() + 1];
    for (int i = 0; i < sentenceWords.size(); i++) {
      words[i + 1] = sentenceWords.get(i);
      pos[i + 1] = sentencePos.get(i);
    }

    List<Mention> mentions = ignoreMentions ? Collections.<Mention>emptyList() :
        sentence.getAllMentions();
    // Mentions and their scores are dropped together so their lengths stay matched.
    double[] mentionScores = ignoreMentions ? new double[0] : sentence.getMentionScores();

    // Arguments, concept names, concept categories and relation instances carry over from the
    // parsed sentence; words, tags, mentions and scores are replaced, and two arguments are passed
    // as null.
    EntityLinkedSentence newSentence = new EntityLinkedSentence(words, pos, null, null,
        sentence.getArguments(), mentions, mentionScores,
        sentence.getConceptNames(), sentence.getConceptCategories(),
        sentence.getRelationInstances());
    return new EntityLinkedCcgExample(exampleSentence, deps, example.getSyntacticParse(),
        example.getLogicalForm(), newSentence);
  }
}
