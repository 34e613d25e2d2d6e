/*
 * Groups entity-linked sentences with one syntactic-tree slot per sentence, together with the
 * relation instances and concept maps held by GenlexExample and two flags. toReadableString and
 * parseFrom use "#####" between four sections and "###" between the items in each section, with
 * every sentence in EntityLinkedSentence's own format. pruneSentenceSpans and filterSentences each
 * return a new example in which sentence i still pairs with tree i.
 */
package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.jayantkrish.jklol.ccg.CcgSyntaxTree;
import com.jayantkrish.jklol.util.Pair;

import edu.cmu.ml.rtw.users.jayantk.extract.GenlexExample;
import edu.cmu.ml.rtw.users.jayantk.extract.RelationInstance;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EntityLinkedWeakSupExample extends GenlexExample {

  /**
   * Kept alongside the superclass copy so that getSentences can return the entity-linked type.
   * Index i matches index i of syntacticTrees.
   */
  private final List<EntityLinkedSentence> elSentences;
  private final List<CcgSyntaxTree> syntacticTrees;
  private final boolean enforceExtractionConstraint;
  private final boolean useSyntacticTreesAsInput;

  public EntityLinkedWeakSupExample(List<EntityLinkedSentence> sentences,
      List<CcgSyntaxTree> syntacticTrees, boolean enforceExtractionConstraint,
      boolean useSyntacticTreesAsInput,
      List<RelationInstance> relationInstances, Multimap<String, String> conceptNames,
      Multimap<String, String> conceptCategories) {
    super(sentences, relationInstances, conceptNames, conceptCategories);

    this.elSentences = ImmutableList.copyOf(sentences);
    // Stored as given and may hold nulls; parseFrom fills it entirely with nulls.
    this.syntacticTrees = syntacticTrees;

    Preconditions.checkArgument(elSentences.size() == syntacticTrees.size());
    this.enforceExtractionConstraint = enforceExtractionConstraint;
    this.useSyntacticTreesAsInput = useSyntacticTreesAsInput;
  }

  @Override
  public List<EntityLinkedSentence> getSentences() {
    return elSentences;
  }
  
  public List<CcgSyntaxTree> getSyntacticTrees() {
    return syntacticTrees;
  }

  public boolean enforceExtractionConstraint() {
    return enforceExtractionConstraint;
  }
  
  public boolean useSyntacticTreesAsInput() {
    return useSyntacticTreesAsInput;
  }
  
  /**
   * Cuts each sentence to the smallest word span that covers the dependency path between its first
   * two arguments plus every argument's span. Each tree must be null, because the trees are passed
   * on unpruned. The before and after words, tags and mentions are printed to standard output.
   */
  public EntityLinkedWeakSupExample pruneSentenceSpans() {
    List<EntityLinkedSentence> prunedSentences = Lists.newArrayList();

    for (int i = 0; i < elSentences.size(); i++) {
      Preconditions.checkState(syntacticTrees.get(i) == null);
      EntityLinkedSentence sentence = elSentences.get(i);

      // Requires at least two arguments; with fewer, get(1) throws.
      Mention arg0Mention = sentence.getArguments().get(0);
      Mention arg1Mention = sentence.getArguments().get(1);
      List<Sentence.DependencyPathElement> path = sentence.getDependencyPathBetweenArguments(
          arg0Mention, arg1Mention);

      Pair<Integer, Integer> span = getDependencyPathSpan(path, sentence.getArguments());

      System.out.println("ORIG: " + Arrays.asList(sentence.getWords()));
      System.out.println("      " + Arrays.asList(sentence.getPos()));
      System.out.println("      " + sentence.getAllMentions());
      EntityLinkedSentence prunedSentence = sentence.pruneSentenceToSpan(span.getLeft(),
          span.getRight());
      
      
      System.out.println("PRUN: " + Arrays.asList(prunedSentence.getWords()));
      System.out.println("      " + Arrays.asList(prunedSentence.getPos()));
      System.out.println("      " + prunedSentence.getAllMentions());
      
      prunedSentences.add(prunedSentence);
    }
    
    return new EntityLinkedWeakSupExample(prunedSentences, syntacticTrees,
        enforceExtractionConstraint, useSyntacticTreesAsInput,
        getRelationInstances(), getConceptNameMap(), getConceptCategoryMap());
  }

  private Pair<Integer, Integer> getDependencyPathSpan(List<Sentence.DependencyPathElement> path,
      List<Mention> args) {
    // min starts at Integer.MAX_VALUE so the first index always replaces it, and max starts at 1,
    // so the span never ends below 1. For example, path nodes 4 and 6 with arguments 3..3 and 7..8
    // give (3, 8).
    int min = Integer.MAX_VALUE;
    int max = 1;
    for (Sentence.DependencyPathElement elt : path) {
      int arrayIndex = elt.getParseNode().getIndex();

      min = Math.min(min, arrayIndex);
      max = Math.max(max, arrayIndex);
    }

    for (Mention arg : args) {
      min = Math.min(arg.getStart(), min);
      max = Math.max(arg.getEnd(), max);
    }

    return Pair.of(min, max);
  }
  
  /**
   * Keeps sentences whose getWords array has at most maxLength entries, and drops each removed
   * sentence's tree along with it.
   */
  public EntityLinkedWeakSupExample filterSentences(int maxLength) {
    List<EntityLinkedSentence> result = Lists.newArrayList();
    List<CcgSyntaxTree> resultTrees = Lists.newArrayList();
    
    for (int i = 0; i < elSentences.size(); i++) {
      EntityLinkedSentence sent = elSentences.get(i);
      CcgSyntaxTree tree = syntacticTrees.get(i);
      if (sent.getWords().length <= maxLength) {
        result.add(sent);
        resultTrees.add(tree);
      }
    }

    return new EntityLinkedWeakSupExample(result, resultTrees, enforceExtractionConstraint,
        useSyntacticTreesAsInput, getRelationInstances(), getConceptNameMap(), getConceptCategoryMap());
  }
  
  /**
   * Sections are relation instances, concept names, concept categories, then sentences, which is
   * the order parseFrom reads.
   */
  public String toReadableString() { 
    String relationInstanceString = RelationInstance.getParseableString(getRelationInstances(), "###"); 
    
    String conceptNameString = GenlexExample.multimapToCsvString(getConceptNameMap(), "###");
    String conceptCategoryString = GenlexExample.multimapToCsvString(getConceptCategoryMap(), "###");
    
    List<String> sentenceStrings = Lists.newArrayList();
    for (EntityLinkedSentence sentence : elSentences) {
      sentenceStrings.add(sentence.toReadableString());
    }
    String sentenceString = Joiner.on("###").join(sentenceStrings);

    return Joiner.on("#####").join(relationInstanceString,
        conceptNameString, conceptCategoryString, sentenceString);
  }

  public static EntityLinkedWeakSupExample parseFrom(String exampleString) {
    // Without a limit, split drops trailing empty strings, so an empty sentence section makes the
    // count check below fail.
    String[] parts = exampleString.split("#####");
    Preconditions.checkArgument(parts.length == 4);
    
    String[] relationInstanceStrings = parts[0].split("###"); 
    String[] conceptNameStrings = parts[1].split("###"); 
    String[] conceptCategoryStrings = parts[2].split("###"); 
    String[] sentenceStrings = parts[3].split("###"); 

    List<RelationInstance> relationInstances = Lists.newArrayList();
    for (String relationInstanceString : relationInstanceStrings) {
      if (relationInstanceString.trim().length() > 0) {
        relationInstances.add(RelationInstance.parseFromString(relationInstanceString));
      }
    }

    Multimap<String, String> conceptNames = parseCsvArrayToMultimap(conceptNameStrings); 
    Multimap<String, String> conceptCategories = parseCsvArrayToMultimap(conceptCategoryStrings); 

    List<EntityLinkedSentence> sentences = Lists.newArrayList();
    for (String sentenceString : sentenceStrings) {
      sentences.add(EntityLinkedSentence.parseFrom(sentenceString));
    }
    
    // Parsed examples have no trees and always enforce the extraction constraint without using
    // trees as input.
    List<CcgSyntaxTree> syntacticTrees = Collections.nCopies(sentences.size(), null); 
    return new EntityLinkedWeakSupExample(sentences, syntacticTrees, true, false,
        relationInstances, conceptNames, conceptCategories);
  }
}
