package edu.cmu.ml.rtw.users.jayantk.extract;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.jayantkrish.jklol.ccg.CcgBinaryRule;
import com.jayantkrish.jklol.ccg.CcgCategory;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.CcgUnaryRule;
import com.jayantkrish.jklol.ccg.DependencyStructure;
import com.jayantkrish.jklol.ccg.HeadedSyntacticCategory;
import com.jayantkrish.jklol.ccg.LexiconEntry;
import com.jayantkrish.jklol.ccg.SupertaggingCcgParser;
import com.jayantkrish.jklol.ccg.lambda.ApplicationExpression;
import com.jayantkrish.jklol.ccg.lambda.CommutativeOperator;
import com.jayantkrish.jklol.ccg.lambda.ConstantExpression;
import com.jayantkrish.jklol.ccg.lambda.Expression;
import com.jayantkrish.jklol.ccg.lambda.ExpressionParser;
import com.jayantkrish.jklol.ccg.lambda.ForAllExpression;
import com.jayantkrish.jklol.ccg.lambda.LambdaExpression;
import com.jayantkrish.jklol.ccg.lambda.QuantifierExpression;
import com.jayantkrish.jklol.ccg.supertag.ListSupertaggedSentence;
import com.jayantkrish.jklol.ccg.supertag.SupertaggedSentence;
import com.jayantkrish.jklol.cvsm.ccg.CcgParseAugmenter;
import com.jayantkrish.jklol.cvsm.ccg.DavidsonianCcgParseAugmenter;

import edu.cmu.ml.rtw.users.jayantk.Mention;
import edu.cmu.ml.rtw.users.jayantk.Sentence;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class GenlexCcg {

  private final SupertaggingCcgParser parser;
  private final CcgParseAugmenter augmenter;

  private static final Set<String> ISA_WORDS = Sets.newHashSet("is", "was", "are", "were", "be", "been");
  /**
   * Transitive verb whose semantic head is variable 0, with subject NP as 1 and object NP as 2.
   */
  private static final HeadedSyntacticCategory TRANS_VERB = HeadedSyntacticCategory.parseFrom("((S[dcl]{0}\\NP{1}){0}/NP{2}){0}"); 

  public GenlexCcg(SupertaggingCcgParser parser) {
    this.parser = Preconditions.checkNotNull(parser);
    this.augmenter = new DavidsonianCcgParseAugmenter("%s");
  }

  public void genlex(GenlexExample example, Sentence sentence,
      Collection<LexiconEntry> lexiconEntryAccumulator,
      Collection<CcgBinaryRule> binaryRuleAccumulator,
      Collection<CcgUnaryRule> unaryRuleAccumulator) {
    String[] words = sentence.getWordsNoRoot(); 
    String[] pos = sentence.getPosNoRoot();
    CcgParse parse = getCcgParse(words, pos);

    // No parse means nothing is added to any accumulator.
    if (parse == null) {
      return;
    }

    // Identify words in the sentence that reference each concept.
    List<String> concepts = example.getConcepts();
    Multimap<String, Integer> conceptWordIndexes = HashMultimap.create();
    for (String concept : concepts) {
      for (Mention m : sentence.getConceptMentions(concept)) {
        for (int i = m.getStart(); i <= m.getEnd(); i++) {
          // Mention bounds are inclusive and shifted down by one to match the parse, which is
          // built from words without the root token; a mention spanning 3..4 yields parse indexes
          // 2 and 3.
          conceptWordIndexes.put(concept, i-1);
        }
      }
    }
    Multimap<String, Integer> allConceptMentionIndexes = HashMultimap.create();
    for (String concept : conceptWordIndexes.keySet()) {
      allConceptMentionIndexes.putAll(concept, identifyCoreferentMentions(conceptWordIndexes.get(concept), parse));
    }

    System.out.println(example.getConcepts() + " " + example.getRelationInstances());
    System.out.println(parse.getSpannedWords());
    System.out.println(parse.getSyntacticParse());
    System.out.println(parse.getAllDependencies());

    // Compute the Davidsonian logical form for the input.
    CcgParse augmentedParse = augmenter.addLogicalForms(parse);
    Expression lf = augmentedParse.getLogicalForm(false);
    // Without a logical form, neither relations nor categories are induced.
    if (lf == null) {
      return;
    }

    // Rewriting to and/exists style for paths in the graph.
    lf = lf.simplify();
    // A lambda is bound existentially over its own arguments: lambda x.body becomes exists
    // x.((lambda x.body) x), which simplify reduces to exists x.body.
    if (lf instanceof LambdaExpression) {
      List<Expression> args = Lists.newArrayList();
      args.add(lf);
      args.addAll(((LambdaExpression) lf).getArguments());
      lf = new QuantifierExpression("exists", ((LambdaExpression) lf).getArguments(),
          new ApplicationExpression(args));
      lf = lf.simplify();
    }

    // Universal quantifiers are expanded so the printed form has no forall.
    if (lf instanceof ForAllExpression) {
      lf = ((ForAllExpression) lf).expandQuantifier();
      lf = lf.simplify();
    }
    System.out.println(lf);

    /*
     * Experimental: just induce new instances of relations that are explicitly 
     * mentioned in the data. Other relation instances might apply as well; this
     * is meant to capture the new part of the relation semantics.
     */
    for (int i = 0; i < concepts.size(); i++) {
      // Starting at i + 1 visits each unordered concept pair once; the direction of the relation
      // is settled per instance later.
      for (int j = i + 1; j < concepts.size(); j++) {
        String concept1 = concepts.get(i);
        String concept2 = concepts.get(j);
        for (int concept1Index : allConceptMentionIndexes.get(concept1)) {
          for (int concept2Index : allConceptMentionIndexes.get(concept2)) {
            genlexRelationsFromIndexes(example.getRelationInstances(), parse, concept1Index, concept1,
                concept2Index, concept2, lexiconEntryAccumulator);
          }
        }
      }
    }

    /*
     * Induce new distributional lexical entries for each co-referent word.
     */
    for (String concept : allConceptMentionIndexes.keySet()) {
      Set<Integer> coreferentMentions = Sets.newHashSet(allConceptMentionIndexes.get(concept));
      // Removes every directly mentioned index, of any concept, so only words reached through ISA
      // verbs get new category entries.
      coreferentMentions.removeAll(conceptWordIndexes.values());

      for (int coreferentMentionIndex : coreferentMentions) {
        genlexCategories(coreferentMentionIndex, example.getConceptCategories(concept),
            parse, lexiconEntryAccumulator);
      }
    }

    System.out.println("");
  }

  /**
   * Returns null when the parser gives no result.
   */
  private CcgParse getCcgParse(String[] words, String[] pos) {
    SupertaggedSentence sentence = ListSupertaggedSentence.createWithUnobservedSupertags(
        Arrays.asList(words), Arrays.asList(pos));
    SupertaggingCcgParser.CcgParseResult result = parser.parse(sentence);
    if (result != null) {
      return result.getParse();
    } else {
      return null;
    }
  }

  /**
   * Transitively collects the indexes of words linked to
   * {@code conceptIndexes} through ISA verbs, including the given indexes.
   */
  private Set<Integer> identifyCoreferentMentions(Collection<Integer> conceptIndexes, CcgParse parse) {
    Set<Integer> allIndexes = Sets.newHashSet();
    Set<Integer> newIndexes = Sets.newHashSet(conceptIndexes);
    Set<Integer> newNewIndexes = Sets.newHashSet();
    while (newIndexes.size() > 0) {
      allIndexes.addAll(newIndexes);
      newNewIndexes.clear();

      for (int index : newIndexes) {
        identifyCoreferentMentions(index, newNewIndexes, parse);
      }
      // Only unseen indexes go into the next round, so the loop ends once no new word is reached.
      newNewIndexes.removeAll(allIndexes);
      newIndexes.clear();
      newIndexes.addAll(newNewIndexes);
    }  
    return allIndexes;
  }

  private void identifyCoreferentMentions(int index, Set<Integer> coreferentIndexAccumulator,
      CcgParse parse) {
    // Find the dependencies with this index as the object word.
    List<DependencyStructure> deps = parse.getDependenciesWithObjectWord(index);
    for (DependencyStructure dep : deps) {
      // Ensure that we have a transitive form of an ISA verb.
      if (ISA_WORDS.contains(dep.getHead().toLowerCase()) &&
          dep.getHeadSyntacticCategory().equals(TRANS_VERB)) {
        int argNum = dep.getArgIndex();
        Collection<DependencyStructure> otherDeps = parse.getDependenciesWithHeadWord(dep.getHeadWordIndex());
        for (DependencyStructure otherDep : otherDeps) {
          // The ISA verb's other argument slot is coreferent; in "X is Y", reaching Y as argument
          // 2 adds the argument 1 word X.
          if (otherDep.getArgIndex() != argNum) {
            // Another argument of the same ISA verb.
            coreferentIndexAccumulator.add(otherDep.getObjectWordIndex());
          }
        }
      }
    }
  }

  /**
   * Maps a dependency argument number to the logical-form variable number at the same position in
   * the category, or -1 if the category has no such argument.
   */
  private static int mapDependencyNumToVarNum(int depArgNum, CcgCategory category) {
    List<Integer> depArgNums = category.getArgumentNumbers();
    for (int i = 0; i < depArgNums.size(); i++) {
      if (depArgNums.get(i) == depArgNum) {
        return (int) category.getObjects().get(i);
      }
    }

    // The depArgNum was not found in the category.
    return -1;
  }

  private void genlexRelationsFromIndexes(List<RelationInstance> relationInstances, CcgParse parse,
      int concept1Index, String concept1, int concept2Index, String concept2,
      Collection<LexiconEntry> lexiconEntryAccumulator) {
    System.out.println("concept1:" + concept1Index);
    System.out.println("concept2:" + concept2Index);
    
    // Find the path in the dependency tree between the concepts in question.
    DependencyPath path = getDependencyPath(parse, concept1Index, concept2Index);
    if (path == null) {
      System.out.println("no path");
      return;
    }
    System.out.println(path.getEdges());

    int rootIndex = path.getTreeRootIndex();
    if (rootIndex != -1) {
      // This path has a centroid. Thus, it can be content words in neighboring
      // spans.
      int rootWordIndex = path.getTraversedWordIndexes()[rootIndex];
      // A concept word at the turning point leaves no separate word to carry the relation.
      if (rootWordIndex == concept1Index || rootWordIndex == concept2Index) {
        return;
      }

      // Get the logical form and lexicon entry for the word neighboring the concepts
      CcgCategory rootEntry = parse.getLexiconEntryForWordIndex(rootWordIndex);
      System.out.println(rootEntry);

      // Parsed again from its string form to get a HeadedSyntacticCategory for the new entry.
      HeadedSyntacticCategory syntax = HeadedSyntacticCategory.parseFrom(rootEntry.getSyntax().toString());
      String word = parse.getSpannedWords().get(rootWordIndex).toLowerCase();
      Expression lf = DavidsonianCcgParseAugmenter.logicalFormFromSyntacticCategory(syntax, parse.getSpannedWords().get(rootWordIndex));

      // TODO: This restriction can be loosened in a number of ways.
      if (path.getEdges().size() != 2) {
        return;
      }

      // Get the distinct variables that occur in each dependency with this
      // word.
      DependencyStructure first = path.getEdges().get(0);
      DependencyStructure second = path.getEdges().get(1);

      int firstArgNum = mapDependencyNumToVarNum(first.getArgIndex(), rootEntry);
      int secondArgNum = mapDependencyNumToVarNum(second.getArgIndex(), rootEntry);
      
      // Both arguments mapping to the same variable, including both being -1, gives no binary
      // relation to add.
      if (firstArgNum == secondArgNum) {
        return;
      }

      for (RelationInstance instance : relationInstances) {
        String relationName = instance.getRelationName();

        Expression lexiconLf = null;
        List<String> relationArgs = null;
        boolean isInverse = false;
        
        // Create a new relation instance from this logical form. This involves
        // finding a suitable relation name and constructing a clause to add to
        // lf. 
        if (instance.getArguments().equals(Arrays.asList(concept1, concept2))) {
          relationArgs = Arrays.asList("e" + firstArgNum, "e" + secondArgNum);
          isInverse = false;
        } else if (instance.getArguments().equals(Arrays.asList(concept2, concept1))) {
          relationArgs = Arrays.asList("e" + secondArgNum, "e" + firstArgNum);
          isInverse = true;
        } else {
          continue;
        }
        String dependencyName = getDependencyName(relationName, word, isInverse);
        Expression clause = ExpressionParser.lambdaCalculus().parseSingleExpression(
            "(" + relationName + " " + Joiner.on(" ").join(relationArgs) + ")");
        lexiconLf = insertClauseIntoBody(lf, clause);

        // Rename the dependencies on the related arguments to the inferred
        // dependency name.
        List<String> subjects = Lists.newArrayList(rootEntry.getSubjects());
        List<Integer> args = Lists.newArrayList(rootEntry.getArgumentNumbers());
        List<Integer> objects = Lists.newArrayList(rootEntry.getObjects());

        // Argument slots filled by either related variable are renamed to the new dependency name;
        // other slots keep their original subjects.
        for (int i = 0; i < subjects.size(); i++) {
          if (objects.get(i) == firstArgNum || objects.get(i) == secondArgNum) {
            subjects.set(i, dependencyName);
          }
        }

        // These entries correspond to the variable assignments to the predicates
        // in the logical form.
        List<Set<String>> variableAssignments = Lists.newArrayList(rootEntry.getAssignment());
        // Every non-empty assignment becomes the single dependency name; empty ones stay empty.
        for (int i = 0; i < variableAssignments.size(); i++) {
          if (variableAssignments.get(i).size() > 0) {
            variableAssignments.set(i, Sets.newHashSet(dependencyName));
          }
        }

        LexiconEntry entry = new LexiconEntry(Arrays.asList(word.toLowerCase()),
            new CcgCategory(syntax, lexiconLf, subjects, args, objects, variableAssignments));
        System.out.println("LEX: " + entry);
        lexiconEntryAccumulator.add(entry);
      }
    }
  }

  private void genlexCategories(int mentionIndex, Collection<String> conceptCategories,
      CcgParse parse, Collection<LexiconEntry> lexiconEntryAccumulator) {
    CcgCategory lexEntry = parse.getLexiconEntryForWordIndex(mentionIndex);
    String word = parse.getSpannedWords().get(mentionIndex);

    // Only atomic categories get entries; the cast below assumes their logical form is a lambda
    // whose first argument is a constant.
    if (lexEntry.getSyntax().isAtomic()) {
      LambdaExpression logicalForm = 
          (LambdaExpression) DavidsonianCcgParseAugmenter.logicalFormFromSyntacticCategory(
              lexEntry.getSyntax(), word);
      ConstantExpression var = logicalForm.getArguments().get(0);

      for (String category : conceptCategories) {
        Expression clause = ExpressionParser.lambdaCalculus().parseSingleExpression(
            "(" + category + " " + var + ")");
        Expression newLogicalForm = insertClauseIntoBody(logicalForm, clause);

        List<String> subjects = Lists.newArrayList(lexEntry.getSubjects());
        List<Integer> args = Lists.newArrayList(lexEntry.getArgumentNumbers());
        List<Integer> objects = Lists.newArrayList(lexEntry.getObjects());
        List<Set<String>> variableAssignments = Lists.newArrayList();
        variableAssignments.add(Sets.newHashSet(getDependencyName(category, word, false)));

        HeadedSyntacticCategory syntax = 
            HeadedSyntacticCategory.parseFrom(lexEntry.getSyntax().toString());
        LexiconEntry entry = new LexiconEntry(Arrays.asList(word.toLowerCase()),
            new CcgCategory(syntax, newLogicalForm, subjects, args, objects, variableAssignments));
        System.out.println("LEX: " + entry);
        lexiconEntryAccumulator.add(entry);
      }
    }
  }

  /**
   * Builds names such as "city@paris" for predicate "city" and word "paris"; isInverse does not
   * affect the result.
   */
  private String getDependencyName(String predicate, String word, boolean isInverse) {
    return predicate + "@" + word; 
  }

  /**
   * Takes a Davidsonian logical form (a lambda abstraction over a 
   * possibly quantified expression) and conjoins {@code clause}
   * with its body.
   */
  private Expression insertClauseIntoBody(Expression lf, Expression clause) {
    // Simplifying first keeps the shape checks below working on the normalized form.
    lf = lf.simplify();
    List<ConstantExpression> lambdaArgs = null;
    if (lf instanceof LambdaExpression) {
      LambdaExpression lambdaLf = (LambdaExpression) lf;
      lambdaArgs = lambdaLf.getArguments();
      lf = lambdaLf.getBody();
    }

    List<ConstantExpression> quantifiedVars = null;
    String quantifierName = null;
    if (lf instanceof QuantifierExpression) {
      QuantifierExpression qlf = (QuantifierExpression) lf;
      quantifiedVars = qlf.getLocallyBoundVariables();
      quantifierName = qlf.getQuantifierName();
      lf = qlf.getBody();
    }

    Expression newBody = new CommutativeOperator(new ConstantExpression("and"),
        Arrays.<Expression>asList(lf, clause));
    Expression newLf = newBody.simplify();
    if (quantifierName != null) {
      newLf = new QuantifierExpression(quantifierName, quantifiedVars, newLf);
    }

    if (lambdaArgs != null) {
      newLf = new LambdaExpression(lambdaArgs, newLf);
    }

    return newLf;
  }

  /**
   * Gets the topologically-sorted directed path in the undirected parse tree
   * from the words at indexes {@code startIndex} to {@code endIndex}. The 
   * path is directed from {@code startIndex} to {@code endIndex}.
   * <p>
   * This function is not written for efficiency. It traverses the whole
   * dependency tree starting at {@code startIndex}, then extracts the path
   * from backpointers encoded in the traversal. Returns {@code null} if
   * {@code endIndex} is not reachable.
   */
  private static DependencyPath getDependencyPath(CcgParse parse, int startIndex, int endIndex) {
    Set<Integer> visited = Sets.newHashSet();
    Queue<Integer> toVisit = new LinkedList<Integer>();
    Map<Integer, Integer> backpointers = Maps.newHashMap();

    // Perform a breadth-first search from {@code startIndex} to {@code endIndex}.
    visited.add(startIndex);
    toVisit.offer(startIndex);
    // Breadth-first search on the undirected tree, so the path found has the fewest edges; marking
    // words visited when they are queued gives each word a single backpointer.
    while(!toVisit.isEmpty()) {
      Integer next = toVisit.poll();
      List<DependencyStructure> dependencies = parse.getDependenciesWithHeadWord(next);
      for (DependencyStructure dep : dependencies) {
        int objWordInd = dep.getObjectWordIndex();
        if (!visited.contains(objWordInd)) {
          visited.add(objWordInd);
          toVisit.offer(objWordInd);
          backpointers.put(objWordInd, next);
        }
      }
      // Undirect the tree so that we can search in it more easily.
      dependencies = parse.getDependenciesWithObjectWord(next);
      for (DependencyStructure dep : dependencies) {
        int headWordInd = dep.getHeadWordIndex();
        if (!visited.contains(headWordInd)) {
          visited.add(headWordInd);
          toVisit.offer(headWordInd);
          backpointers.put(headWordInd, next);
        }
      }
    }

    // The loop reaches every word connected to startIndex, so an unvisited endIndex means the two
    // words lie in separate components.
    if (!visited.contains(endIndex)) {
      // No path found.
      return null;
    }

    // Reverse the backpointers to construct a path from {@code startIndex} to
    // {@code endIndex}. Since these paths are likely to be short, encode the
    // path as a list rather than another map.
    List<Integer> pathVertices = Lists.newArrayList();
    List<DependencyStructure> pathEdges = Lists.newArrayList();
    int cur = endIndex;
    // When startIndex equals endIndex, the path is that one word with no edges.
    while (cur != startIndex) {
      pathVertices.add(cur);

      int prev = backpointers.get(cur);
      DependencyStructure edge = null;
      // The backpointer may come from an edge in either direction, so both directions are
      // searched.
      for (DependencyStructure dep : parse.getDependenciesWithHeadWord(prev)) {
        if (dep.getObjectWordIndex() == cur) {
          edge = dep;
        }
      }
      for (DependencyStructure dep : parse.getDependenciesWithObjectWord(prev)) {
        if (dep.getHeadWordIndex() == cur) {
          edge = dep;
        }
      }
      // Every backpointer was recorded from a dependency, so an edge must exist here.
      Preconditions.checkNotNull(edge);
      pathEdges.add(edge);

      cur = prev;
    }
    pathVertices.add(startIndex);

    // Reverse the order of the traversal to get the forward, topologically
    // sorted order.
    Collections.reverse(pathVertices);
    Collections.reverse(pathEdges);

    return new DependencyPath(Ints.toArray(pathVertices), pathEdges);
  }

  private static class DependencyPath {
    private final int[] traversedWordIndexes;
    private final List<DependencyStructure> edges;

    public DependencyPath(int[] traversedWordIndexes, List<DependencyStructure> edges) {
      this.traversedWordIndexes = Preconditions.checkNotNull(traversedWordIndexes);
      this.edges = ImmutableList.copyOf(edges);
      // A path with n words always has n - 1 edges.
      Preconditions.checkArgument(edges.size() == traversedWordIndexes.length - 1);
    }

    public int[] getTraversedWordIndexes() {
      return traversedWordIndexes;
    }

    public List<DependencyStructure> getEdges() {
      return edges;
    }

    public int getNumEdges() {
      return edges.size();
    }
    
    public int getTreeRootIndex() {
      // Left part of the tree.
      int i;
      // Walks up while each edge's object is the current vertex, i.e. from dependent to head; the
      // vertex where this stops is the candidate root.
      for (i = 0; i < edges.size() && traversedWordIndexes[i] == edges.get(i).getObjectWordIndex(); i++) {}
      int splitIndex = i;
      
      // Right part of the tree.
      for (; i < edges.size() && traversedWordIndexes[i] == edges.get(i).getHeadWordIndex(); i++) {}
      
      // For vertices [A, R, B] with edges R->A and R->B this returns 1 (R); a path that turns more
      // than once returns -1.
      if (i == edges.size()) {
        return splitIndex;
      } else {
        return -1;
      }
    }
  }
}
