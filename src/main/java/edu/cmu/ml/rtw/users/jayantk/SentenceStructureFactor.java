/*
 * A conditional factor over sentence, truth and parse variables that can only be evaluated once
 * the sentence is assigned. Each evaluation builds a FunctionFactor mapping a parse-tree value to
 * a boolean truth value through SentenceSatisfactionFunction, then conditions it on the same
 * assignment. That function converts the tree to a semantic parse and accepts it when each
 * head-child link between trigger phrases matches a parent-child arc in the sentence's dependency
 * parse, recursing through the parse.
 */
package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.jayantkrish.jklol.cfg.ParseTree;
import com.jayantkrish.jklol.models.AbstractConditionalFactor;
import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.FunctionFactor;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.util.Assignment;

import edu.cmu.cs.lti.ark.util.nlp.parse.DependencyParse;
import edu.cmu.ml.rtw.users.jayantk.semparse.SemanticParse;
import edu.cmu.ml.rtw.users.jayantk.semparse.SemanticParser;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * This class is for enforcing that a semantic parse
 * agrees with the dependency parse of a sentence.
 */
public class SentenceStructureFactor extends AbstractConditionalFactor {
  private final VariableNumMap sentenceVar;
  private final VariableNumMap truthVar;
  private final VariableNumMap parseVar;

  public SentenceStructureFactor(VariableNumMap sentenceVar, VariableNumMap truthVar,
      VariableNumMap parseVar) {
    // The factor spans all three variables, so an assignment must cover them to be scored.
    super(VariableNumMap.unionAll(sentenceVar, truthVar, parseVar));
    this.sentenceVar = sentenceVar;
    this.truthVar = truthVar;
    this.parseVar = parseVar;
  }

  @Override
  public Factor conditional(Assignment assignment) {
    // An assignment without the sentence fails here with IllegalArgumentException.
    Preconditions.checkArgument(assignment.contains(sentenceVar.getOnlyVariableNum()));

    Sentence sentence = (Sentence) assignment.getValue(sentenceVar.getOnlyVariableNum());
    // A new function and factor are built on every call, so the sentence's word-position index is
    // rebuilt each time.
    return new FunctionFactor(parseVar, truthVar, new SentenceSatisfactionFunction(sentence), null, null)
        .conditional(assignment);
  }

  @Override
  public double getUnnormalizedLogProbability(Assignment assignment) {
    // Both probability methods condition on the whole assignment, so it must hold the sentence.
    return conditional(assignment).getUnnormalizedLogProbability(assignment);
  }

  @Override
  public double getUnnormalizedProbability(Assignment assignment) {
    return conditional(assignment).getUnnormalizedProbability(assignment);
  }

  @Override
  public Factor relabelVariables(VariableNumMap.VariableRelabeling relabeling) {
    return new SentenceStructureFactor(relabeling.apply(sentenceVar), relabeling.apply(truthVar),
        relabeling.apply(parseVar));
  }

  /**
   * Maps a ParseTree to a Boolean saying whether its semantic parse agrees with the sentence's
   * dependency arcs.
   */
  public static class SentenceSatisfactionFunction implements Function<Object, Object> {

    // Returns true or false depending on whether the parse agrees with the sentence.
    private final Sentence sentence;
    private final DependencyParse[] parseNodes;
    private final Multimap<String, Integer> wordPositions;

    public SentenceSatisfactionFunction(Sentence sentence) {
      this.sentence = sentence;
      this.wordPositions = HashMultimap.create();
      // Requires a dependency parse; positions are indices into the index-sorted node array, keyed
      // by lowercased word.
      this.parseNodes = DependencyParse.getIndexSortedListOfNodes(sentence.getDependencyParse());
      for(int i = 0; i < parseNodes.length; i++) {
        wordPositions.put(parseNodes[i].getWord().toLowerCase(), i);
      }
    }

    public Object apply(Object parseTreeObject) {
      ParseTree parseTree = (ParseTree) parseTreeObject;
      SemanticParse semanticParse = SemanticParser.convertParseTreeToSemanticParse(parseTree);

      return checkParseAgreement(semanticParse);
    }

    // Works with a list of child words (head triggers).
    public boolean checkParseAgreement(SemanticParse semanticParse) {
      // The EMPTY parse is matched by reference and always agrees.
      if(semanticParse == SemanticParse.EMPTY) {
        return true;
      }
      SemanticParse child = semanticParse.getChild();
      if(child == null) {
        // Without a child there is no link to test, so only the head subparse is checked.
        if(semanticParse.getHead() != null) {
          return checkParseAgreement(semanticParse.getHead());
        } else {
          return true;
        }
      }
      List<Object> triggerWords = semanticParse.getTrigger();
      Set<Integer> triggerIndices = getNodeIndices(triggerWords);
      List<Object> childWords = child.getHeadTrigger();
      Set<Integer> childIndices = getNodeIndices(childWords);

      // A trigger phrase not found in the sentence rejects the parse.
      if(triggerIndices.size() == 0 || childIndices.size() == 0) {
        return false;
      } else {
        for(Integer index: childIndices) {
          // A child node whose dependency parent is a trigger node, over a non-COORD arc, counts
          // as a match. The first match settles the link, and the result then depends only on both
          // subparses agreeing.
          if(triggerIndices.contains(parseNodes[index].getParentIndex()) && !parseNodes[index].getLabelType().equals("COORD")) {
            return checkParseAgreement(semanticParse.getHead()) && checkParseAgreement(semanticParse.getChild());
          }
        }
        // If the above fails, try checking the other way.
        for(Integer index: triggerIndices) {
          if(childIndices.contains(parseNodes[index].getParentIndex()) && !parseNodes[index].getLabelType().equals("COORD")) {
            return checkParseAgreement(semanticParse.getHead()) && checkParseAgreement(semanticParse.getChild());
          }
        }
        return false;
      }
    }

    private Set<Integer> getNodeIndices(List<Object> words) {
      List<Set<Integer>> indices = Lists.newArrayList();
      // first filter so that it filters all words that have the same word nearby
      for(int i = 0; i < words.size(); i++) {
        String word = (String) words.get(i);
        // Lookups use each word as given, while keys were lowercased, so only lowercase words find
        // positions. The copy keeps removals from touching the multimap.
        Set<Integer> curIndexes = Sets.newHashSet(wordPositions.get(word));
        if(i > 0) {
          // remove indices that are not in the context of this text
          for(int index: wordPositions.get(word)) {
            // Keeps an occurrence only if the previous word occurs just before it.
            if(!indices.get(i - 1).contains(index - 1)) {
              curIndexes.remove(index);
            }
          }
        }
        indices.add(curIndexes);
      }
      // Backward check: for words ["new","york"] with new at {2,7} and york at {3}, position 7 is
      // dropped because 8 is not a york position, leaving {2} and {3}.
      for(int i = 0; i < words.size() - 1; i++) {
        // Iterates over a copy because positions are removed from the same set inside the loop.
        Set<Integer> curIndexes = Sets.newHashSet(indices.get(i));
        for(int localI: curIndexes) { 
          if(!indices.get(i + 1).contains(localI + 1)) {
            indices.get(i).remove(localI);
          }
        }
      }

      // return union of them..
      Set<Integer> returnIndices = Sets.newHashSet();
      // Returns every surviving position of every word; for the example above, {2, 3}.
      for(int i = 0; i < indices.size(); i++) {
        returnIndices.addAll(indices.get(i));
      }
      return returnIndices;
    }
  }

}
