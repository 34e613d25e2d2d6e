/*
 * Adds entity-linking data to a parsed sentence: the argument mentions, every candidate mention
 * with a parallel array of scores, concept-to-name and concept-to-category multimaps, and relation
 * instances. parseFrom reads seven fields separated by "-@@@@@-", and toReadableString writes the
 * same seven fields in the same order, so the two methods must change together.
 * pruneSentenceToSpan and addSupertags never mutate the sentence. Each builds a new instance that
 * shares the concept maps and relation instances. The typed-mention methods pair each mention's
 * span with the category set of its concept.
 */
package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.google.common.primitives.Doubles;
import com.jayantkrish.jklol.ccg.HeadedSyntacticCategory;

import edu.cmu.ml.rtw.users.jayantk.ccg.TypedMention;
import edu.cmu.ml.rtw.users.jayantk.extract.GenlexExample;
import edu.cmu.ml.rtw.users.jayantk.extract.RelationInstance;

import java.util.List;
import java.util.Set;

public class EntityLinkedSentence extends Sentence {
  // All mentions contained in this sentence, including function arguments
  // and not-selected mentions.
  private final List<Mention> allMentions;
  // Scores of the allMentions list.
  private final double[] mentionScores;
  
  /**
   * Shared by reference with every sentence derived through pruneSentenceToSpan or addSupertags.
   */
  private final SetMultimap<String, String> conceptNames;
  /**
   * Keyed by the concept string that Mention.getConcept returns, which is how the typed-mention
   * methods look up categories.
   */
  private final SetMultimap<String, String> conceptCategories;
  
  private final List<RelationInstance> relationInstances;

  /**
   * Builds from a dependency parse string. allMentions is copied into an immutable list, but the
   * score array and the multimaps are stored as given, so callers must not change them afterwards.
   */
  public EntityLinkedSentence(String dependencyParseString,
      List<List<HeadedSyntacticCategory>> supertagsNoRoot,
      List<List<Double>> supertagProbabilities,
      List<Mention> args, List<Mention> allMentions, double[] mentionScores, 
      SetMultimap<String, String> conceptNames, 
      SetMultimap<String, String> conceptCategories,
      List<RelationInstance> relationInstances) {
    super(dependencyParseString, supertagsNoRoot, supertagProbabilities, args);

    this.allMentions = ImmutableList.copyOf(allMentions);
    this.mentionScores = Preconditions.checkNotNull(mentionScores);
    // mentionScores[i] is the score of allMentions.get(i); pruning and serialization both rely on
    // this index alignment.
    Preconditions.checkArgument(allMentions.size() == mentionScores.length);

    this.conceptNames = Preconditions.checkNotNull(conceptNames);
    this.conceptCategories = Preconditions.checkNotNull(conceptCategories);
    this.relationInstances = Preconditions.checkNotNull(relationInstances);
  }

  /**
   * Builds from word and POS arrays that already hold a root entry at index 0, as
   * pruneSentenceToSpan produces; the checks match the other constructor.
   */
  public EntityLinkedSentence(String[] wordsWithRoot, String[] posWithRoot,
      List<List<HeadedSyntacticCategory>> supertagsNoRoot,
      List<List<Double>> supertagProbabilities,
      List<Mention> args, List<Mention> allMentions, double[] mentionScores, 
      SetMultimap<String, String> conceptNames, 
      SetMultimap<String, String> conceptCategories,
      List<RelationInstance> relationInstances) {
    super(wordsWithRoot, posWithRoot, supertagsNoRoot, supertagProbabilities, args);

    this.allMentions = ImmutableList.copyOf(allMentions);
    this.mentionScores = Preconditions.checkNotNull(mentionScores);
    Preconditions.checkArgument(allMentions.size() == mentionScores.length);

    this.conceptNames = Preconditions.checkNotNull(conceptNames);
    this.conceptCategories = Preconditions.checkNotNull(conceptCategories);
    this.relationInstances = Preconditions.checkNotNull(relationInstances);
  }
  
  public static EntityLinkedSentence parseFrom(String sentenceString) {
    // The limit of -1 keeps trailing empty fields, so a string whose last fields are empty still
    // splits into exactly seven parts. The order is: arguments, all mentions, scores, concept
    // names, concept categories, relation instances, dependency parse.
    String[] sentenceParts = sentenceString.split("-@@@@@-", -1);
    Preconditions.checkArgument(sentenceParts.length == 7, "Sentence broken: %s", sentenceString);

    List<Mention> mentions = Lists.newArrayList();
    // An empty field means no arguments; splitting an empty string would otherwise produce one
    // empty mention string.
    if (sentenceParts[0].length() > 0) {
      String[] mentionParts = sentenceParts[0].split("@@@");
      for (int i = 0; i < mentionParts.length; i++) {
        mentions.add(Mention.parseString(mentionParts[i]));
      }
    }

    List<Mention> allMentions = Lists.newArrayList();
    List<Double> mentionScores = Lists.newArrayList();
    if (sentenceParts[1].length() > 0) {
      String[] allMentionParts = sentenceParts[1].split("@@@");
      // Scores are comma separated, and score i belongs to mention string i. When a mention parses
      // to null, its score is skipped too, which keeps the two lists aligned. For example,
      // mentions "a@@@b@@@c" with scores "0.5,0.2,0.9", where b fails to parse, give [a, c] and
      // [0.5, 0.9].
      String[] mentionScoreStrings = sentenceParts[2].split(",");
      for (int i = 0; i < allMentionParts.length; i++) {
        Mention mention = Mention.parseString(allMentionParts[i]);
        if (mention != null) {
          allMentions.add(mention);
          mentionScores.add(Double.parseDouble(mentionScoreStrings[i]));
        }
      }
    }

    SetMultimap<String, String> conceptNames = GenlexExample.parseCsvArrayToMultimap(
        sentenceParts[3].split("@@@"));
    SetMultimap<String, String> conceptCategories = GenlexExample.parseCsvArrayToMultimap(
        sentenceParts[4].split("@@@"));
    
    List<RelationInstance> relationInstances = Lists.newArrayList();
    for (String relationInstanceString : sentenceParts[5].split("@@@")) {
      // Blank entries are skipped, so an empty field yields no relation instances.
      if (relationInstanceString.trim().length() > 0) {
        relationInstances.add(RelationInstance.parseFromString(relationInstanceString));
      }
    }

    // Intern the parse string to save memory.
    String dependencyParse = sentenceParts[6].intern();
    // The supertags and their probabilities start as null; addSupertags attaches them later.
    return new EntityLinkedSentence(dependencyParse, null, null, mentions,
        allMentions, Doubles.toArray(mentionScores), conceptNames, conceptCategories,
        relationInstances);
  }
  
  public Set<String> getConceptCategories(String concept) {
    return conceptCategories.get(concept);
  }
  
  public List<Mention> getAllMentions() {
    return allMentions;
  }
  
  public double[] getMentionScores() {
    return mentionScores;
  }

  public SetMultimap<String, String> getConceptNames() {
    return conceptNames;
  }
  
  public SetMultimap<String, String> getConceptCategories() {
    return conceptCategories;
  }
  
  public List<RelationInstance> getRelationInstances() {
    return relationInstances;
  }

  /**
   * Wraps every mention, including the non-argument ones, with its concept's categories and its
   * original start and end. A concept with no categories gets the empty set that SetMultimap.get
   * returns.
   */
  public List<TypedMention> getAllTypedMentions() {
    List<TypedMention> typedMentions = Lists.newArrayList();
    for (Mention mention : getAllMentions()) {
      String concept = mention.getConcept();
      TypedMention typedMention = new TypedMention(concept, getConceptCategories(concept),
          mention.getStart(), mention.getEnd());
      typedMentions.add(typedMention);
    }
    return typedMentions;
  }

  /**
   * Gets the argument mentions of this sentence in sentence order,
   * each with the full set of categories of its concept.
   */
  public List<TypedMention> getTypedArgumentsInSentenceOrder() {
    List<TypedMention> typedMentions = Lists.newArrayList();
    for (Mention mention : getArgumentsInSentenceOrder()) {
      String concept = mention.getConcept();
      TypedMention typedMention = new TypedMention(concept, getConceptCategories(concept),
          mention.getStart(), mention.getEnd());
      typedMentions.add(typedMention);
    }
    return typedMentions;
  }
  
  /**
   * Creates a new entity-linked sentence by pruning away any words outside
   * of {@code spanStart} and {@code spanEnd}.
   */
  public EntityLinkedSentence pruneSentenceToSpan(int spanStart, int spanEnd) {
    // Holds one slot for the root plus one per word in the inclusive range. For a span of 3..5 the
    // length is 2 + 5 - 3 = 4: the root, then words 3, 4 and 5.
    String[] newWords = new String[2 + spanEnd - spanStart];
    String[] newPos = new String[2 + spanEnd - spanStart];

    // Only a sentence without supertags can be pruned, because the new sentence is built with null
    // supertags and none are carried over.
    Preconditions.checkState(getSupertags() == null);

    // Add the ROOT node.
    newWords[0] = "<ROOT>";
    newPos[0] = "<ROOT>";

    String[] words = getWords();
    String[] pos = getPos();
    for (int i = spanStart; i <= spanEnd; i++) {
      // Word i moves to index i + 1 - spanStart, so spanStart lands at 1, just after the root.
      // With spanStart 3, word 3 goes to index 1.
      newWords[i + 1 - spanStart] = words[i];
      newPos[i + 1 - spanStart] = pos[i];
    }
    
    List<Mention> newArgumentMentions = Lists.newArrayList();
    for (Mention argMention : getArguments()) {
      Mention newArgMention = shiftMention(argMention, spanStart, spanEnd);
      // Every argument must lie fully inside the span; if one does not, pruning fails with
      // IllegalStateException.
      Preconditions.checkState(newArgMention != null);
      newArgumentMentions.add(newArgMention);
    }
    
    List<Mention> newAllMentions = Lists.newArrayList();
    List<Double> newMentionScores = Lists.newArrayList();
    for (int i = 0; i < allMentions.size(); i++) {
      // A candidate mention outside the span is dropped together with its score, so the new score
      // array stays aligned.
      Mention newMention = shiftMention(allMentions.get(i), spanStart, spanEnd);
      if (newMention != null) {
        newAllMentions.add(newMention);
        newMentionScores.add(mentionScores[i]);
      }
    }

    // The pruned sentence uses the word/POS constructor, so it carries no dependency parse string.
    return new EntityLinkedSentence(newWords, newPos, null, 
        null, newArgumentMentions, newAllMentions, Doubles.toArray(newMentionScores),
        conceptNames, conceptCategories, relationInstances);
  }
  
  private Mention shiftMention(Mention mention, int spanStart, int spanEnd) {
    // The span check is inclusive on both ends, matching the copy loop above. Both offsets shift
    // by 1 - spanStart to allow for the new root. For example, mention 4..5 in span 3..7 becomes
    // 2..3.
    if (mention.getStart() >= spanStart && mention.getEnd() <= spanEnd) {
      return new Mention(mention.getArgumentString(), mention.getConcept(), 
            1 + mention.getStart() - spanStart, 1 + mention.getEnd() - spanStart);
    } else {
      return null;
    }
  }
  
  /**
   * Keeps whichever form the sentence was built from: the dependency parse string if there is one,
   * otherwise the word and POS arrays. Mentions are copied again by the constructor, but the score
   * array is shared with this sentence.
   */
  public EntityLinkedSentence addSupertags(List<List<HeadedSyntacticCategory>> supertags,
      List<List<Double>> supertagProbabilities) {
    if (hasDependencyParse()) {
      return new EntityLinkedSentence(getDependencyParseString(), supertags, supertagProbabilities, 
          getArguments(), getAllMentions(), getMentionScores(),
          conceptNames, conceptCategories, relationInstances);
    } else {
      return new EntityLinkedSentence(getWords(), getPos(), supertags, supertagProbabilities,
          getArguments(), getAllMentions(), getMentionScores(), 
          conceptNames, conceptCategories, relationInstances);
    }
  }
  
  /**
   * Writes the fields in the order parseFrom reads them. Mentions are joined with "@@@", and
   * scores with "," in allMentions order.
   */
  public String toReadableString() {
    List<String> mentionParts = Lists.newArrayList();
    for (Mention mention : getArguments()) {
      mentionParts.add(mention.toString());
    }
    String mentionString = Joiner.on("@@@").join(mentionParts);

    List<String> allMentionParts = Lists.newArrayList();
    for (Mention mention : allMentions) {
      allMentionParts.add(mention.toString());
    }
    String allMentionString = Joiner.on("@@@").join(allMentionParts);
    
    String scoreString = Joiner.on(",").join(Doubles.asList(mentionScores));

    String conceptNameString = GenlexExample.multimapToCsvString(conceptNames, "@@@");
    String conceptCategoryString = GenlexExample.multimapToCsvString(conceptCategories, "@@@");
    
    String relationInstanceString = RelationInstance.getParseableString(relationInstances, "@@@");
    
    return Joiner.on("-@@@@@-").join(mentionString, allMentionString, scoreString,
        conceptNameString, conceptCategoryString, relationInstanceString,
        getDependencyParseString());
  }
}
