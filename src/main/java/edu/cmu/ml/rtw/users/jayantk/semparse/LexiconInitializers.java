/*
 * Builds lexicons of (word span, syntactic category, semantic predicate) entries from training
 * examples, each pairing a set of dependency-parsed sentences with positive KB assertions. Most
 * initializers extend ExamplewiseInitializer: generateLexicalEntries creates one empty lexicon,
 * calls initializeExample for each example in iteration order, then calls finish once. The
 * example-wise initializers inspect the two argument mentions of each sentence or their dependency
 * paths, match fixed patterns (subject/object verbs, prepositions, noun compounds, forms of "be"),
 * and add an entry or rule for each positive assertion when a pattern fires. The static builders
 * at the bottom turn a SemanticPredicate's argument order into nested directed function types.
 * Instances of VerbPredicateInitializer and NounInitializer keep mutable state across examples and
 * calls.
 */
package edu.cmu.ml.rtw.users.jayantk.semparse;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.jayantkrish.jklol.evaluation.Example;
import com.jayantkrish.jklol.util.PairCountAccumulator;

import edu.cmu.cs.lti.ark.util.nlp.parse.DependencyParse;
import edu.cmu.ml.rtw.users.jayantk.Assertion;
import edu.cmu.ml.rtw.users.jayantk.AssertionSet;
import edu.cmu.ml.rtw.users.jayantk.Mention;
import edu.cmu.ml.rtw.users.jayantk.ParseTreeToAssertionFactor;
import edu.cmu.ml.rtw.users.jayantk.Sentence;
import edu.cmu.ml.rtw.users.jayantk.SentenceSet;
import edu.cmu.ml.rtw.users.jayantk.kb.FastKb;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Various methods for producing the example-dependent lexicon entries in
 * the factor graph.
 */
public class LexiconInitializers {
  /**
   * Matched by exact string comparison; some callers lowercase the word first and others compare
   * the word as parsed.
   */
  private static final Set<String> BE_FORMS = Sets.newHashSet("is", "was", "are");
  private static final Set<String> CONJUNCTIONS = Sets.newHashSet("and");
  /**
   * These are part-of-speech tags, compared against a node's POS rather than its word.
   */
  private static final Set<String> PREP_FORMS = Sets.newHashSet("TO", "IN");

  /**
   * Template for initializers that fold examples one at a time into a shared lexicon.
   */
  public static abstract class ExamplewiseInitializer implements LexiconInitializer {

    /**
     * Called once per training example with the lexicon that generateLexicalEntries is building,
     * so entries from all examples end up in that one lexicon.
     */
    public abstract void initializeExample(Lexicon<String> lexicon, SentenceSet sentences, AssertionSet assertions);

    /**
     * No-op by default; subclasses that only accumulate statistics during initializeExample
     * override it to emit entries from the totals.
     */
    public void finish(Lexicon<String> lexicon) {}

    @Override
    public Lexicon<String> generateLexicalEntries(Iterable<Example<SentenceSet, AssertionSet>> trainingData) {
      Lexicon<String> lexicon = new Lexicon<String>();
      for (Example<SentenceSet, AssertionSet> datum : trainingData) {
        initializeExample(lexicon, datum.getInput(), datum.getOutput());
      }
      // Runs after the loop so finish sees statistics from every example before adding anything.
      finish(lexicon);
      return lexicon;
    }
  }

  /**
   * Initializes the part of the lexicon which maps nouns/proper nouns to specific
   * concepts found in a knowledge base.
   */
  public static class ArgumentInitializer extends ExamplewiseInitializer {

    /**
     * Supplies each concept's generalizations, which become the categories a mention's words may
     * take.
     */
    private final FastKb kb;
    public static final String UNK = "**unk_concept**";

    public ArgumentInitializer(FastKb kb) {
      this.kb = kb;
    }

    @Override
    public void initializeExample(Lexicon<String> lexicon, SentenceSet sentences, AssertionSet assertions) {
      // Each sentence must have at least two argument mentions; indexes 0 and 1 are mapped to
      // their annotated concepts, independently of the assertions.
      for (Sentence sentence : sentences.getSentences()) {
        initializeWordsToConcept(sentence.getArguments().get(0).getWords(),
            sentence.getArguments().get(0).getConcept(), lexicon);
        initializeWordsToConcept(sentence.getArguments().get(1).getWords(),
            sentence.getArguments().get(1).getConcept(), lexicon);
      }
    }


    /**
     * Adds one entry per KB generalization of the concept, so a concept with three generalizations
     * gives its words three alternative entries. Each entry pairs N with the generalization's
     * first argument type.
     */
    private void initializeWordsToConcept(List<String> words, String concept, Lexicon<String> lexicon) {

      // Add an allowable mapping for each generalization of
      // the concept in the KB.
      Set<RelationType> conceptCategories = kb.getConceptGeneralizations(concept);
      // A concept with no generalizations in the KB stops initialization with an
      // IllegalStateException rather than leaving the words without an entry.
      Preconditions.checkState(conceptCategories.size() > 0);

      for (RelationType category : conceptCategories) {
        Type categoryAtomicType = category.getArgumentTypes().get(0);

        // The hidden argument fixes the concept this lexical item refers to.
        Map<Integer, Object> conceptArgumentMap = Maps.newHashMap();
        // Hidden argument 0 is restricted to the singleton set {concept}, so the entry denotes
        // this concept rather than any member of the category.
        conceptArgumentMap.put(0, Sets.newHashSet(concept));
        lexicon.addLexicalEntry(words, Lexicon.LexicalCategory.createWithHiddenArguments(
            TupleType.create(NOUN, categoryAtomicType), SemanticPredicate.createFromCategory(category),
            conceptArgumentMap));
      }
    }

    private void initializeFromKbAndWords(List<String> words, Lexicon<String> lexicon) {
      // Words are joined with single spaces, e.g. ["new", "york"] becomes "new york", before the
      // KB lookup; every concept found gets the same treatment as an annotated one.
      String literalString = Joiner.on(" ").join(words);
      Set<String> concepts = kb.refersToConcepts(literalString);
      for (String concept : concepts) {
        initializeWordsToConcept(words, concept, lexicon);
      }
    }
  }

  /**
   * Runs an initializer on the training data and on additional data,
   * merging both lexicons.
   */
  public static class AugmentingInitializer implements LexiconInitializer {
    private final Iterable<Example<SentenceSet, AssertionSet>> extraData;
    /**
     * The same instance produces both lexicons, so any state it keeps between calls carries from
     * the training run into the extra-data run.
     */
    private final LexiconInitializer initializer;

    public AugmentingInitializer(Iterable<Example<SentenceSet, AssertionSet>> extraData,
        LexiconInitializer initializer) {
      this.extraData = extraData;
      this.initializer = initializer;
    }

    @Override
    public Lexicon<String> generateLexicalEntries(Iterable<Example<SentenceSet, AssertionSet>> trainingData) {
      Lexicon<String> lexicon = initializer.generateLexicalEntries(trainingData);
      // Entries from the extra data are merged into the training lexicon, which is the one
      // returned.
      lexicon.addAll(initializer.generateLexicalEntries(extraData));
      return lexicon;
    }
  }

  /**
   * Initializes all verbs and prepositions.
   */
  public static class VerbPredicateInitializer extends ExamplewiseInitializer {

    private final FastKb kb;
    private final RelationType unknown;
    private final Type everything;
    /**
     * Category predicate looked up by name in the KB schema; its first argument type serves as the
     * broadest type.
     */
    private final RelationType everythingCategory;

    /**
     * Cache from lowercased preposition word to its atomic syntactic type, so every occurrence of
     * a word reuses one Type object across examples.
     */
    private Map<String, Type> prepositionTypes;
    private static final String PREP_PREFIX = "PP_";
    
    public VerbPredicateInitializer(FastKb kb) {
      this.kb = kb;
      this.everythingCategory = kb.getSchema().getPredicateByName("concept:everypromotedthing");
      this.everything = everythingCategory.getArgumentTypes().get(0);
      System.out.println(everything);
      // Relation named ParseTreeToAssertionFactor.UNKNOWN whose two arguments both take the
      // broadest type.
      this.unknown = new RelationType(ParseTreeToAssertionFactor.UNKNOWN,
          new AtomicType(ParseTreeToAssertionFactor.UNKNOWN, Collections.<Type>emptyList()),
          Arrays.asList(everything, everything));
      this.prepositionTypes = Maps.newHashMap();
    }

    @Override
    public void initializeExample(Lexicon<String> lexicon, SentenceSet sentences, AssertionSet assertions) {
      for (Sentence sentence : sentences.getSentences()) {
        // Nodes sorted by token index, which is how the mention-head and path helpers address
        // them.
        DependencyParse[] nodes = DependencyParse.getIndexSortedListOfNodes(
            sentence.getDependencyParse());

        DependencyParse arg1Head = Sentence.getMentionHead(nodes, sentence.getArguments().get(0));
        DependencyParse arg2Head = Sentence.getMentionHead(nodes, sentence.getArguments().get(1));
        
        Collection<Assertion> positiveAssertions = assertions.getPositiveAssertions();
        for (int i = 0; i < nodes.length; i++) {
          // POS tags such as VB, VBD or VBZ qualify. A node labeled VC is skipped because it is
          // already in its governing verb's span, e.g. for "was founded" the span ["was",
          // "founded"] is built once, at "was".
          if (nodes[i].getPOS().startsWith("VB") && !nodes[i].getLabelType().equals("VC")) {
            List<DependencyParse> verbSpan = getVerbSpan(nodes[i]);
            List<String> verbSpanWords = Lists.newArrayList();
            for (DependencyParse verbNode : verbSpan) {
              verbSpanWords.add(verbNode.getWord().toLowerCase());
            }
            System.out.println(positiveAssertions);
            if (positiveAssertions.size() > 0) {
              System.out.println(sentence);
            }
            // Sentences from examples with no positive assertions add nothing.
            if (positiveAssertions.size() > 0) {
              List<Sentence.DependencyPathElement> arg1Path = Sentence.getDependencyPath(nodes, nodes[i], arg1Head);
              List<Sentence.DependencyPathElement> arg2Path = Sentence.getDependencyPath(nodes, nodes[i], arg2Head);
              // Called twice with the paths and flag swapped, so either argument may fill the
              // subject slot.
              initializeVerb(verbSpanWords, arg1Path, arg2Path, positiveAssertions, true, lexicon);
              initializeVerb(verbSpanWords, arg2Path, arg1Path, positiveAssertions, false, lexicon);
            }
          }
        }
      }
    }

    /**
     * Applies two independent pattern checks, so both may add entries for the same verb span in
     * one call. Each matching pattern adds an entry for every positive assertion.
     */
    private void initializeVerb(List<String> verbSpan, List<Sentence.DependencyPathElement> sbjPath,
                                List<Sentence.DependencyPathElement> objPath,
                                Collection<Assertion> positiveAssertions, boolean arg1IsSubject,
                                Lexicon<String> lexicon) {
      // Handles categories like (S\N) / N
      //                         V     ARG2 ARG1
      if (sbjPath.size() == 2 && sbjPath.get(1).getParseNode().getLabelType().equals("SBJ")) {
        // Object branch: the final element of objPath must carry the OBJ label; objPath is assumed
        // non-empty.
        if (objPath.get(objPath.size() - 1).getParseNode().getLabelType().equals("OBJ")) {
          for (Assertion assertion : positiveAssertions) {
            boolean sameOrder = arg1IsSubject;
            // argOrder is {0, 1} when the first argument is the subject and {1, 0} otherwise; it
            // decides which relation argument sits in the verb's left (subject) slot.
            int[] argOrder = {0, 1};
            if (!sameOrder) {
              argOrder = new int[] {1, 0};
            }

            RelationType relationPredicate = assertion.getRelation();
            // createVerb puts the argument at argOrder[0] on the left and the one at argOrder[1]
            // on the right. For relation r(t0, t1) with argOrder {1, 0}, the left slot takes a
            // noun of t1 and the right slot a noun of t0.
            Lexicon.LexicalCategory verbCategory = createVerb(
                SemanticPredicate.createFromRelationWithArgOrder(relationPredicate, argOrder, -1),
                verbSpan);

            lexicon.addLexicalEntry(verbSpan, verbCategory);

            System.out.println(verbSpan + " " + sbjPath + " " + " " + objPath + " " + verbCategory);
          }
        } else if (objPath.size() >= 3 &&
                   objPath.get(objPath.size() - 2).getParseNode().getLabelType().equals("ADV")) {

          DependencyParse prepNode = objPath.get(objPath.size() - 2).getParseNode();
          // Returning here leaves the whole method, so for this call the NMOD pattern further down
          // is not checked either. The ADV node must be attached to a verb and tagged TO or IN.
          if (!prepNode.getParent().getPOS().startsWith("VB") ||
              !PREP_FORMS.contains(prepNode.getPOS())) {
            return;
          }

          for (Assertion assertion : positiveAssertions) {
            boolean sameOrder = arg1IsSubject;
            int[] argOrder = {0, 1};
            if (!sameOrder) {
              argOrder = new int[] {1, 0};
            }

            String prepWord = prepNode.getWord().toLowerCase();
            // The object slot then requires a phrase of type PP_<word>, e.g. PP_in for "located
            // in", instead of a bare noun.
            Type prepSyntaxType = getPrepositionSyntacticType(prepWord);
            RelationType relationPredicate = assertion.getRelation();
            Lexicon.LexicalCategory verbCategory = createVerbWithObjType(
                SemanticPredicate.createFromRelationWithArgOrder(relationPredicate, argOrder, -1),
                prepSyntaxType, true, verbSpan);

            lexicon.addLexicalEntry(verbSpan, verbCategory);

            System.out.println(verbSpan + " " + sbjPath + " " + " " + objPath + " " + verbCategory);
            
            // Also add the preposition's lexical entries
            RelationType categoryType = kb.getSchema().getPredicateByName(
                relationPredicate.getArgumentTypes().get(argOrder[1]).getName());
            // Makes the preposition a function from a noun of that type to PP_<word> of the same
            // type, which is what the verb entry above expects on its right.
            Lexicon.LexicalCategory prepCategory = createPrepObject(prepSyntaxType,
                new SemanticPredicate(categoryType, Arrays.asList(0), 0, Collections.<Integer, Object>emptyMap()));
            lexicon.addLexicalEntry(Arrays.asList(prepWord), prepCategory);
            System.out.println(Arrays.asList(prepWord) + " " + prepCategory);

            // Check if this verb is a form of the verb "be" -- if so, add the verb modifier
            if (verbSpan.size() == 2 && BE_FORMS.contains(verbSpan.get(0))) {
              List<String> verbModSpan = Arrays.asList(verbSpan.get(1));
              Lexicon.LexicalCategory verbModCategory = createVerbModifier(SemanticPredicate.createFromRelationWithArgOrder(
                  relationPredicate, argOrder, argOrder[0]), prepSyntaxType, verbModSpan);
              lexicon.addLexicalEntry(verbModSpan, verbModCategory);
              System.out.println(verbModSpan + " " + sbjPath + " " + " " + objPath + " " + verbModCategory);
            }
          }
        }
      }
      
      // Handles categories like N \ (N/N)
      //                         ARG1 ARG2 AUX ARG3
      if (sbjPath.size() == 2 && sbjPath.get(0).getParseNode().getLabelType().equals("NMOD") &&
          objPath.size() == 3 && PREP_FORMS.contains(objPath.get(1).getPos())) {

        for (Assertion assertion : positiveAssertions) {
          boolean sameOrder = arg1IsSubject;
          int[] argOrder = {0, 1};
          if (!sameOrder) {
            argOrder = new int[] {1, 0};
          }

          // The middle element of the object path supplies the preposition word.
          String prepWord = objPath.get(1).getWord().toLowerCase();
          Type prepSyntaxType = getPrepositionSyntacticType(prepWord);
          RelationType relationPredicate = assertion.getRelation();
          // Unlike the subject/object branch, the verb here becomes a noun modifier whose result
          // is a noun of the argOrder[0] type.
          Lexicon.LexicalCategory verbCategory = createVerbModifier(
              SemanticPredicate.createFromRelationWithArgOrder(relationPredicate, argOrder, argOrder[0]),
              prepSyntaxType, verbSpan);

          lexicon.addLexicalEntry(verbSpan, verbCategory);

          System.out.println(verbSpan + " " + sbjPath + " " + " " + objPath + " " + verbCategory);

          // Also add the preposition's lexical entries
          RelationType categoryType = kb.getSchema().getPredicateByName(
              relationPredicate.getArgumentTypes().get(argOrder[1]).getName());
          Lexicon.LexicalCategory prepCategory = createPrepObject(prepSyntaxType,
              new SemanticPredicate(categoryType, Arrays.asList(0), 0, Collections.<Integer, Object>emptyMap()));
          lexicon.addLexicalEntry(Arrays.asList(prepWord), prepCategory);
          System.out.println(Arrays.asList(prepWord) + " " + prepCategory);
        }
      }
    }

    private Type getPrepositionSyntacticType(String prepWord) {
      // Callers pass lowercased words, so "In" and "in" share one PP_in type.
      if (!prepositionTypes.containsKey(prepWord)) {
        prepositionTypes.put(prepWord, new AtomicType(PREP_PREFIX + prepWord, Collections.<Type>emptyList()));
      }
      return prepositionTypes.get(prepWord);
    }

    /**
     * Collects only the verb itself and its direct right children labeled VC, in child order; a VC
     * node below one of those children is not added.
     */
    private List<DependencyParse> getVerbSpan(DependencyParse verbNode) {
      List<DependencyParse> words = Lists.newArrayList(verbNode);
      DependencyParse[] rightChildren = verbNode.getRightChildren();
      for (int i = 0; i < rightChildren.length; i++) {
        DependencyParse child = rightChildren[i];
        if (child.getLabelType().equals("VC")) {
          words.add(child);
        }
      }
      return words;
    }
  }
  
  /**
   * Adds type-raising rules for noun compounds: two argument nouns joined by a single dependency
   * edge where the modifier is labeled NMOD.
   */
  public static class NounCompoundInitializer extends ExamplewiseInitializer {

    private final FastKb kb;

    public NounCompoundInitializer(FastKb kb) {
      this.kb = kb;
    }
    
    @Override
    public void initializeExample(Lexicon<String> lexicon, SentenceSet sentences, AssertionSet assertions) {
      for (Sentence sentence : sentences.getSentences()) {
        List<Sentence.DependencyPathElement> path = sentence.getDependencyPathBetweenArguments(
            sentence.getArguments().get(0), sentence.getArguments().get(1));
        
        // A two-element path means the two argument heads are joined by one edge.
        if (path.size() == 2) {
          int[] argOrder = {1, 0};
          // argOrder is {0, 1} when element 1 points UP and {1, 0} otherwise; argOrder[0] indexes
          // the element whose label must be NMOD.
          if (path.get(1).getDirection() == Sentence.DependencyPathElement.Direction.UP) {
            argOrder = new int[]{0, 1};
          }
          System.out.println(sentence);
          System.out.println(path);

          if (path.get(argOrder[0]).getParseNode().getLabelType().equals("NMOD")) {
            // This is a noun compound! Add the noun compound type-raising rule.
            
            for (Assertion assertion : assertions.getPositiveAssertions()) {
              RelationType relation = assertion.getRelation();
              // The predicate keeps argOrder as its argument order and passes argOrder[1] as its
              // third parameter, as the modifier builders pass argOrder[0].
              SemanticPredicate relationType = new SemanticPredicate(relation, Ints.asList(argOrder), argOrder[1],
                  Collections.<Integer, Object>emptyMap());

              // Input is a noun of the argOrder[1] argument type; outputType is a noun of the
              // argOrder[0] argument type.
              Type inputType = TupleType.create(NOUN, relation.getArgumentTypes().get(argOrder[1]));
              Type outputType = TupleType.create(NOUN, relation.getArgumentTypes().get(argOrder[0]));

              // Rewrites a noun of inputType as a function type built from outputType and
              // inputType with direction EITHER, so the compound can combine on either side.
              Lexicon.TypeRaisingRule typeRaisingRule = new Lexicon.TypeRaisingRule(inputType,
                  new DirectedFunctionType(outputType, inputType, true, DirectedFunctionType.EITHER, Collections.<Type>emptyList()), 
                  relationType);
              lexicon.addTypeRaisingRule(typeRaisingRule);
              System.out.println("RAISING: " + typeRaisingRule);
            }
          }
        }
      }
    }
  }

  /**
   * Adds preposition entries using three dependency-path patterns between the two arguments,
   * selected by path length: 3, 5 or 4.
   */
  public static class PrepositionInitializer extends ExamplewiseInitializer {
    public PrepositionInitializer() {
    }

    public void initializeExample(Lexicon<String> lexicon, SentenceSet sentences,
                                     AssertionSet assertions) {
      for (Sentence sentence : sentences.getSentences()) {
        List<Sentence.DependencyPathElement> path = sentence.getDependencyPathBetweenArguments(
            sentence.getArguments().get(0), sentence.getArguments().get(1));
        
        // Length 3: a single TO/IN-tagged node links the two arguments directly.
        if (path.size() == 3) {
        	Sentence.DependencyPathElement prepElement = path.get(1);
        	if (PREP_FORMS.contains(prepElement.getPos())) {
        		List<Mention> orderedMentions = sentence.getArgumentsInSentenceOrder();
        		List<Mention> mentions = sentence.getArguments();
        		
        		if (assertions.getPositiveAssertions().size() > 0) {
        			System.out.println(Arrays.toString(sentence.getWords()));
        			System.out.println(sentence.getArguments().get(0) + " : " + sentence.getArguments().get(1) + " " + path);
        		}
       			for (Assertion assertion : assertions.getPositiveAssertions()) {
    					// A preposition element pointing UP gives argOrder {1, 0}, otherwise {0,
    					// 1}; this is the reverse of the mapping in NounCompoundInitializer.
    					boolean sameOrder = prepElement.getDirection().equals(Sentence.DependencyPathElement.Direction.UP);
    					int[] argOrder = {1, 0};
    					if (!sameOrder) {
    						argOrder = new int[] {0, 1};
    					}
        			RelationType relationPredicate = assertion.getRelation();
        			// createPrep with argOrder {1, 0} over r(t0, t1) yields a category that takes
        			// a noun of t1 on the left and a noun of t0 on the right and returns a noun of
        			// t1.
        			Lexicon.LexicalCategory category = createPrep(
        					SemanticPredicate.createFromRelationWithArgOrder(relationPredicate, argOrder, argOrder[0]), 
        					Arrays.asList(prepElement.getWord().toLowerCase()));
        			lexicon.addLexicalEntry(Arrays.asList(prepElement.getWord()), category);
        			System.out.println(prepElement.getWord() + " " + category);
        		}
        	}
        } else if (path.size() == 5) {
        	if (BE_FORMS.contains(path.get(1).getWord().toLowerCase()) && 
        			path.get(2).getPos().startsWith("NN") &&
        			PREP_FORMS.contains(path.get(3).getPos())) {

        		// Unlike the other two patterns, this one prints even when there are no positive
        		// assertions.
        		System.out.println(Arrays.toString(sentence.getWords()));
        		System.out.println(sentence.getArguments().get(0) + " : " + sentence.getArguments().get(1) + " " + path);
        		Sentence.DependencyPathElement prepElement = path.get(3);

        		for (Assertion assertion : assertions.getPositiveAssertions()) {
        			boolean sameOrder = prepElement.getDirection().equals(Sentence.DependencyPathElement.Direction.UP);
        			int[] argOrder = {1, 0};
        			if (!sameOrder) {
        				argOrder = new int[] {0, 1};
        			}
        			RelationType relationPredicate = assertion.getRelation();
        			Lexicon.LexicalCategory category = createPrep(
        					SemanticPredicate.createFromRelationWithArgOrder(relationPredicate, argOrder, argOrder[0]), 
        					Arrays.asList(prepElement.getWord().toLowerCase()));
        			lexicon.addLexicalEntry(Arrays.asList(prepElement.getWord()), category);
        			System.out.println(Arrays.asList(prepElement.getWord()) + " " + category);
        		}
        	}
        } else if (path.size() == 4) {
          if (path.get(1).getPos().equals("VBN") && path.get(1).getParseNode().getLabelType().equals("NMOD") &&
          		PREP_FORMS.contains(path.get(2).getPos())) {
          	if (assertions.getPositiveAssertions().size() > 0) {
      			System.out.println(Arrays.toString(sentence.getWords()));
    	      	System.out.println(sentence.getArguments().get(0) + " : " + sentence.getArguments().get(1) + " " + path);
          	}
    	      	Sentence.DependencyPathElement prepElement = path.get(2);
    	
          	for (Assertion assertion : assertions.getPositiveAssertions()) {
    					boolean sameOrder = prepElement.getDirection().equals(Sentence.DependencyPathElement.Direction.UP);
    					int[] argOrder = {1, 0};
    					if (!sameOrder) {
    						argOrder = new int[] {0, 1};
    					}
        			RelationType relationPredicate = assertion.getRelation();
        			Lexicon.LexicalCategory category = createPrep(
        					SemanticPredicate.createFromRelationWithArgOrder(relationPredicate, argOrder, argOrder[0]), 
        					Arrays.asList(prepElement.getWord().toLowerCase()));
        			lexicon.addLexicalEntry(Arrays.asList(prepElement.getWord()), category);
        			System.out.println(prepElement.getWord() + " " + category);
        		}
          }
        }
      }
    }
  }

  /**
   * Builds one is-a entry per type instead of working sentence by sentence.
   */
  public static class FixedWordInitializer implements LexiconInitializer {
    private final FastKb kb;

    public FixedWordInitializer(FastKb kb) {
      this.kb = kb;
    }

    @Override
    public Lexicon<String> generateLexicalEntries(Iterable<Example<SentenceSet, AssertionSet>> trainingData) {
      Lexicon<String> lexicon = new Lexicon<String>();

      // Union of every argument type of every positive assertion in the training data, with
      // duplicates removed by the set.
      Set<Type> positiveArgumentTypes = Sets.newHashSet();
      for (Example<SentenceSet, AssertionSet> example : trainingData) {
        List<Assertion> positiveAssertions = example.getOutput().getPositiveAssertions();
        for (Assertion positiveAssertion : positiveAssertions) {
          positiveArgumentTypes.addAll(positiveAssertion.getRelation().getArgumentTypes());
        }
      }

      Set<Type> positiveArgumentAncestors = Sets.newHashSet();
      for (Type positiveArgumentType : positiveArgumentTypes) {
        // Expanding to ancestors lets the is-a relation range over broader types as well; the set
        // again removes overlaps between types.
        positiveArgumentAncestors.addAll(positiveArgumentType.getAncestors());
      }

      for (Type categoryAtomicType : positiveArgumentAncestors) {
        // Generate a category which implements an is-a relation on this type
        RelationType categoryIsA = new RelationType(ParseTreeToAssertionFactor.ISA_NAME,
            new AtomicType(ParseTreeToAssertionFactor.ISA_NAME, Collections.<Type>emptyList()),
            Arrays.asList(categoryAtomicType, categoryAtomicType));
        // With argOrder {0, 1}, noun slots of the same type on both sides; false is passed where
        // the verb initializers pass true.
        Lexicon.LexicalCategory lexicalCategory = createVerbWithObjType(
            SemanticPredicate.createFromRelationWithArgOrder(categoryIsA, new int[] {0, 1}, -1),
            NOUN, false, Collections.<String>emptyList());

        // Each ancestor type gives one entry per be form, so the lexicon holds three entries per
        // type.
        for (String beForm : BE_FORMS) {
          lexicon.addLexicalEntry(Arrays.asList(beForm), lexicalCategory);
          System.out.println("is-a: " + beForm + " " + lexicalCategory);
        }
      }
      return lexicon;
    }
  }

  /**
   * Add nouns from a sentence as new lexical entries belonging to the
   * concept they appear with in the dataset. 
   */
  public static class NounInitializer extends ExamplewiseInitializer {
    private final FastKb kb;
    /**
     * Cache from a noun word to its own syntactic type "N_<word>", shared across all examples.
     */
    private final Map<String, Type> wordSyntaxMap;
    /**
     * Counts (word list, category) pairs over every example; entries are emitted only in finish,
     * and the counts are never cleared.
     */
    private final PairCountAccumulator<List<String>, Lexicon.LexicalCategory> lexicalCategoryCounts;

    public NounInitializer(FastKb kb) {
      this.kb = Preconditions.checkNotNull(kb);
      this.wordSyntaxMap = Maps.newHashMap();
      this.lexicalCategoryCounts = PairCountAccumulator.create();
    }

    @Override
    public void initializeExample(Lexicon<String> lexicon, SentenceSet sentences,
        AssertionSet assertions) {
      for (Sentence sentence : sentences.getSentences()) {
        for (DependencyParse parse : sentence.getDependencyParse().getDescendants(true)) {
          // Triggers on "is", "was" or "are" exactly as they appear in the parse.
          if (BE_FORMS.contains(parse.getWord())) {
            // This is a form of the verb "to be", e.g., "the city is the capital of the country"
            initializeFromToBe(sentence, parse, lexicon);
          }
        }
      }
    }

    private void initializeFromToBe(Sentence sentence, DependencyParse parse,
        Lexicon<String> lexicon) {
      // Children on both sides of the be node are checked.
      List<DependencyParse> childNodes = Lists.newArrayList(parse.getLeftChildren());
      childNodes.addAll(Arrays.asList(parse.getRightChildren()));

      Set<DependencyParse> nounChildren = Sets.newHashSet();
      for (DependencyParse childNode : childNodes) {
        // One verb child abandons this be node entirely, even if noun children were already
        // collected.
        if (childNode.getPOS().startsWith("VB")) {
          // Don't try and initialize entries from sentences like
          // "the man is talking to the president"
          return;
        }
        if (childNode.getPOS().startsWith("NN")) {
          nounChildren.add(childNode);
        }
      }

      // Any noun child inside an argument mention supplies that mention's concept; the other noun
      // children then receive categories from it.
      for (DependencyParse nounChild : nounChildren) {
        for (Mention mention : sentence.getArguments()) {
          if (mention.containsIndex(nounChild.getIndex())) {
            initializeLexiconFromConcept(sentence, mention, nounChildren, lexicon);
          }
        }
      }
    }

    // Given an entity mention and the nouns to which it is compared,
    // extracts noun categories for those nouns with an entity category
    // which is a generalization of the entity.
    private void initializeLexiconFromConcept(Sentence sentence, Mention mention,
        Set<DependencyParse> otherNouns, Lexicon<String> lexicon) {
      // Uses getAllConceptGeneralizations, unlike ArgumentInitializer's getConceptGeneralizations.
      for (RelationType generalization : kb.getAllConceptGeneralizations(mention.getConcept())) {
        Type categoryAtomicType = generalization.getArgumentTypes().get(0);

        for (DependencyParse otherNoun : otherNouns) {
          if (mention.containsIndex(otherNoun.getIndex())) {
            // don't allow a noun to say its own type, e.g., "president is a president"
            continue;
          }
          
          if (otherNoun.getPOS().startsWith("NNP")) {
            // Skip proper nouns.
          	continue;
          }

          // Each noun word gets one syntactic type, created the first time it is seen, e.g.
          // "N_capital", built with NOUN in its type list.
          if (!wordSyntaxMap.containsKey(otherNoun.getWord())) {
            wordSyntaxMap.put(otherNoun.getWord(), new AtomicType("N_" + otherNoun.getWord(),
                Arrays.<AtomicType>asList(NOUN)));
          }

          // Pairs the word's own syntactic type with the generalization's first argument type, as
          // in "capital" as a noun of the city type.
          Lexicon.LexicalCategory lexicalCategory = Lexicon.LexicalCategory.create(
              TupleType.create(wordSyntaxMap.get(otherNoun.getWord()), categoryAtomicType),
                  SemanticPredicate.createFromCategory(generalization));
          // Each extraction adds 1.0, so a count is the number of times that word-category pair
          // was found.
          lexicalCategoryCounts.incrementOutcome(Arrays.asList(otherNoun.getWord()), lexicalCategory, 1.0);
          
        	System.out.println(sentence + " " + mention);
        	System.out.println(Arrays.asList(otherNoun.getWord()) + " " + lexicalCategory);
        }
      }
    }
    
    /**
     * Adds only pairs whose count exceeds 5: a pair seen five times (count 5.0) is dropped and one
     * seen six times is kept.
     */
    public void finish(Lexicon<String> lexicon) {
  	  System.out.println("NOUN CATEGORY COUNTS:");
  	  for (List<String> item : lexicalCategoryCounts.keySet()) {
  		for (Lexicon.LexicalCategory category : lexicalCategoryCounts.getValues(item)) {
  			double count = lexicalCategoryCounts.getCount(item, category);
  			System.out.println(item + " " + count + " " + category);
  			if (count > 5) {
  				lexicon.addLexicalEntry(item, category);
  			}
  		}
  	  }
    }
  }

  public static class UnknownWordInitializer extends ExamplewiseInitializer {
    @Override
    public void initializeExample(Lexicon<String> lexicon, SentenceSet sentences, AssertionSet assertions) {
      for (Sentence sentence : sentences.getSentences()) {}
    }
  }

  // ////////////////////////////////////////////////
  // Utility methods
  // ////////////////////////////////////////////////

  public static AtomicType NOUN = new AtomicType("N", Collections.emptyList());
  /**
   * NOUN, NP and S are the base syntactic types; the builders below pair them with semantic types
   * through TupleType.
   */
  public static AtomicType NOUN_PHRASE = new AtomicType("NP", Collections.emptyList());
  public static AtomicType SENTENCE = new AtomicType("S", Collections.emptyList());

  /**
   * A transitive verb whose object slot is a plain noun.
   */
  public static Lexicon.LexicalCategory createVerb(SemanticPredicate relationType, List<String> lexicalEntry) {
    return createVerbWithObjType(relationType, NOUN, true, lexicalEntry);
  }
  
  /**
   * Builds from the result outward: S paired with the relation's type, wrapped in a leftward slot
   * for a noun of the argument at order position 0, then a rightward slot for prepSyntaxType of
   * the argument at position 1. The right slot is outermost, so the object is consumed before the
   * subject.
   */
  public static Lexicon.LexicalCategory createVerbWithObjType(SemanticPredicate relationType, Type prepSyntaxType,
      boolean acceptsDescendantFirstArgument, List<String> lexicalEntry) {
    Type outputType = TupleType.create(SENTENCE, relationType.getRelation().getType());

    int secondArgument = relationType.getArgumentOrder().get(0);
    Type argumentType = relationType.getRelation().getArgumentTypes().get(secondArgument);
    outputType = new DirectedFunctionType(TupleType.create(NOUN, argumentType), outputType, true, DirectedFunctionType.LEFT, 
        Collections.<Type>emptyList());

    int firstArgument = relationType.getArgumentOrder().get(1);
    argumentType = relationType.getRelation().getArgumentTypes().get(firstArgument);
    outputType = new DirectedFunctionType(TupleType.create(prepSyntaxType, argumentType), outputType, acceptsDescendantFirstArgument, 
        DirectedFunctionType.RIGHT, Collections.<Type>emptyList());

    return Lexicon.LexicalCategory.create(outputType, relationType);
  }
  
  /**
   * Same nesting as the verb builder, but the innermost result is a noun of the position-0
   * argument type, so the category modifies a noun on its left and returns a noun of the same
   * type.
   */
  public static Lexicon.LexicalCategory createVerbModifier(SemanticPredicate relationType, Type prepSyntaxType, List<String> lexicalEntry) {
    int secondArgument = relationType.getArgumentOrder().get(0);
    
    Type outputType = TupleType.create(NOUN, relationType.getRelation().getArgumentTypes().get(secondArgument));

    Type argumentType = relationType.getRelation().getArgumentTypes().get(secondArgument);
    outputType = new DirectedFunctionType(TupleType.create(NOUN, argumentType), outputType, true, DirectedFunctionType.LEFT, 
        Collections.<Type>emptyList());

    int firstArgument = relationType.getArgumentOrder().get(1);
    argumentType = relationType.getRelation().getArgumentTypes().get(firstArgument);
    outputType = new DirectedFunctionType(TupleType.create(prepSyntaxType, argumentType), outputType, true,
        DirectedFunctionType.RIGHT, Collections.<Type>emptyList());

    return Lexicon.LexicalCategory.create(outputType, relationType);
  }
  
  /**
   * A preposition whose left and result nouns share the position-0 argument type and whose right
   * slot takes a plain noun of the position-1 argument type.
   */
  public static Lexicon.LexicalCategory createPrep(SemanticPredicate relationType, List<String> lexicalEntry) {
    Type firstArgType = relationType.getRelation().getArgumentTypes().get(relationType.getArgumentOrder().get(0));
    Type outputType = TupleType.create(NOUN, firstArgType);

    int secondArgument = relationType.getArgumentOrder().get(0);
    Type argumentType = relationType.getRelation().getArgumentTypes().get(secondArgument);
    outputType = new DirectedFunctionType(TupleType.create(NOUN, argumentType), outputType, true,
        DirectedFunctionType.LEFT, Collections.<Type>emptyList());

    int firstArgument = relationType.getArgumentOrder().get(1);
    argumentType = relationType.getRelation().getArgumentTypes().get(firstArgument);
    outputType = new DirectedFunctionType(TupleType.create(NOUN, argumentType), outputType, true,
        DirectedFunctionType.RIGHT, Collections.<Type>emptyList());

    return Lexicon.LexicalCategory.create(outputType, relationType);
  }
  
  /**
   * Turns a noun of the predicate's first argument type into the preposition-specific syntactic
   * type with the same semantic type, using a rightward slot.
   */
  public static Lexicon.LexicalCategory createPrepObject(Type syntacticType, SemanticPredicate semanticType) {
    Type argumentType = semanticType.getRelation().getArgumentTypes().get(0);
    Type inputType = TupleType.create(NOUN, argumentType);
    Type outputType = TupleType.create(syntacticType, argumentType);
    outputType = new DirectedFunctionType(inputType, outputType, true,
        DirectedFunctionType.RIGHT, Collections.<Type>emptyList());
    
    return Lexicon.LexicalCategory.create(outputType, semanticType);
  }
}
