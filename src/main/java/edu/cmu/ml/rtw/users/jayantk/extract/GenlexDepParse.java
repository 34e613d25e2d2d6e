package edu.cmu.ml.rtw.users.jayantk.extract;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import edu.cmu.cs.lti.ark.util.nlp.parse.DependencyParse;
import edu.cmu.ml.rtw.users.jayantk.Mention;
import edu.cmu.ml.rtw.users.jayantk.Sentence;
import edu.cmu.ml.rtw.users.jayantk.Sentence.DependencyPathElement;
import edu.cmu.ml.rtw.util.FileLineIterable;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

/**
 * Simple technique for initializing a lexicon for semantic parsing
 * based on dependency parses and constraints from weakly-supervised
 * training examples.
 */
public class GenlexDepParse {
  private static final Set<String> PREP_FORMS = Sets.newHashSet("TO", "IN");
  private static final Set<String> BE_FORMS = Sets.newHashSet("is", "was", "are");
  public static final String SPECIAL_EQUALS = "special:equals";
  
  private GenlexDepParse() {
    // private constructor to prevent instantiation
  }

  /**
   * Builds one CSV line with every field in double quotes: the words joined by spaces, then
   * syntax, heads and each dependency. For example, words ["the","brother"], syntax "N{0}", heads
   * "0 x" and no deps give "the brother","N{0}","0 x". Adding to a set drops identical entries.
   */
  public static void printLexiconEntry(List<String> words, String syntax, String heads, 
      List<String> deps, Set<String> lexicon) {
    String wordString = Joiner.on(" ").join(words);
    lexicon.add("\"" + Joiner.on("\",\"").join(Iterables.concat(
        Arrays.asList(wordString, syntax, heads), deps)) + "\"");
  }
  
  public static void printLexiconEntry(String word, String syntax, String heads, 
      List<String> deps, Set<String> lexicon) {
    printLexiconEntry(Arrays.asList(word), syntax, heads, deps, lexicon);
  }
  
  public static void printLexiconEntry(String word, String syntax, String heads, Set<String> lexicon) {
    printLexiconEntry(word, syntax, heads, Collections.<String>emptyList(), lexicon);
  }

  /**
   * Quotes the rule, then each dependency. For example, rule "N{0} N{1} N{1}" with deps ["r 1
   * 0","r 2 1"] gives "N{0} N{1} N{1}","r 1 0","r 2 1".
   */
  public static void printBinaryRule(String rule, List<String> deps, Set<String> ruleLexicon) {
    ruleLexicon.add("\"" + rule + "\",\"" + Joiner.on("\",\"").join(
        Iterables.concat(Arrays.asList(deps))) + "\"");
  }
  
  /**
   * Maps every surface form of each concept to N{0} with head "0 <concept>". This includes forms
   * taken from the sentences' own mention spans.
   */
  public static Set<String> initializeArguments(GenlexExample example) {
    Set<String> lexicon = Sets.newHashSet();

    // Examine all general mention entries, and add the entries
    // for each input mention.
    for (String concept : example.getConcepts()) {
      for (String mention : example.getConceptNamesAnyCase(concept)) {
        printLexiconEntry(mention, "N{0}", "0 " + concept, lexicon);
      }
    }
    
    return lexicon;
  }
  
  public static Set<String> initializeVerbs(GenlexExample example) {
    Set<String> lexicon = Sets.newHashSet();

    List<RelationInstance> exampleRelationInstances = example.getRelationInstances();
    // Without relation instances there is nothing to attach to a verb, so no parse is examined.
    if (exampleRelationInstances.size() == 0) {
      return lexicon;
    }
    
    for (Sentence sentence : example.getSentences()) {
      DependencyParse[] nodes = DependencyParse.getIndexSortedListOfNodes(
          sentence.getDependencyParse());

      // Each sentence must have at least two argument mentions, or get(1) throws.
      DependencyParse arg1Head = Sentence.getMentionHead(nodes, sentence.getArguments().get(0));
      DependencyParse arg2Head = Sentence.getMentionHead(nodes, sentence.getArguments().get(1));

      // Propagate all output relations to every verb in the sentence.
      for (int i = 0; i < nodes.length; i++) {
        // A VC-labelled verb is added to its governing verb's span by getVerbSpan, so skipping it
        // here avoids a separate entry for the chain's tail.
        if (nodes[i].getPOS().startsWith("VB") && 
            !nodes[i].getLabelType().equals("VC")) {
          List<DependencyParse> verbSpan = getVerbSpan(nodes[i]);
          List<String> verbSpanWords = Lists.newArrayList();
          for (DependencyParse verbNode : verbSpan) {
            verbSpanWords.add(verbNode.getWord().toLowerCase());
          }
          
          // Don't include forms of "to be" in this lexicon.
          if (verbSpanWords.size() != 1 || !BE_FORMS.contains(verbSpanWords.get(0))) {
            for (RelationInstance instance : exampleRelationInstances) {
              // Only binary relation instances yield verb entries.
              if (instance.getArguments().size() == 2) {
                List<DependencyPathElement> arg1Path = Sentence.getDependencyPath(
                    nodes, nodes[i], arg1Head);
                List<DependencyPathElement> arg2Path = Sentence.getDependencyPath(
                    nodes, nodes[i], arg2Head);

                // Both orders are tried because the parse does not tell which mention fills the
                // relation's first argument. The lexicon set absorbs any repeats.
                initializeVerb(verbSpanWords, arg1Path, arg2Path,
                    instance.getRelationName(), true, lexicon);
                initializeVerb(verbSpanWords, arg2Path, arg1Path, 
                    instance.getRelationName(), false, lexicon);
              }
            }
          }
        }
      }
    }
    
    return lexicon;
  }

  /**
   * Generates a verb lexical entry to express {@code positiveRelationName} with 
   * {@code arg1} or {@code arg2} as the subject, depending on the value of 
   * {@code arg1IsSubject}.
   * <p>
   * This method prints several types of lexical entry. If the depparse path from 
   * the subject to the verb is {@code [SBJ]}, then it prints a subject-verb-object
   * lexical entry. If the path from the subject to the verb is {@code [NMOD]},
   * then it prints a verb (object) prep subject SVO entry (e.g., "x is the brother 
   * of y"). These are general heuristics.
   * <p>
   * If the path from the object to the verb passes through an {@code ADV} preposition,
   * then it prints a subject verb preposition object entry.
   */
  private static void initializeVerb(List<String> verbSpan, List<DependencyPathElement> sbjPath,
      List<DependencyPathElement> objPath, String positiveRelationName, boolean arg1IsSubject, 
      Set<String> lexicon) {
    // Construct arguments for the verb based on which order we think
    // the subject and object are.
    List<String> depStrings = Lists.newArrayList();
    // The last number selects the syntactic slot, NP{1} for the subject and NP{2} for the object.
    // With arg1IsSubject false, relation argument 1 goes to the object.
    if (arg1IsSubject) {
      depStrings.add(positiveRelationName + " 1 1");
      depStrings.add(positiveRelationName + " 2 2");
    } else {
      depStrings.add(positiveRelationName + " 1 2");
      depStrings.add(positiveRelationName + " 2 1");
    }

    // Lexical entries generated when the direct path from the subject to the object
    // is short.
    if (sbjPath.size() == 2 && sbjPath.get(1).getParseNode().getLabelType().equals("SBJ")) {
      // The last path element is the object head, so an OBJ label means a plain transitive verb.
      if (objPath.get(objPath.size() - 1).getParseNode().getLabelType().equals("OBJ")) {
        printLexiconEntry(verbSpan, "((S{0}\\NP{1}){0}/NP{2}){0}",
            "0 " + positiveRelationName, depStrings, lexicon);
      } else if (objPath.size() >= 3 && objPath.get(objPath.size() - 2).getParseNode()
          .getLabelType().equals("ADV")) {
        // The element before the object head is the word the object hangs from, which here is an
        // ADV-labelled preposition.
        DependencyParse prepNode = objPath.get(objPath.size() - 2).getParseNode();

        // only accept preposition modifiers on verbs.
        if (!prepNode.getParent().getPOS().startsWith("VB")
            || !PREP_FORMS.contains(prepNode.getPOS())) {
          // This return also skips the NMOD block below, so no entry of any kind is printed for
          // this call.
          return;
        }
        String prepWord = prepNode.getWord().toLowerCase();
        // The preposition's head is itself and it passes its NP argument through, so the relation
        // lives only in the verb entry.
        printLexiconEntry(prepWord, "(PP{1}/NP{1}){0}", "0 " + prepWord, lexicon);
        printLexiconEntry(verbSpan, "((S{0}\\NP{1}){0}/PP{2}){0}", 
            "0 " + positiveRelationName, depStrings, lexicon);
      }
    }

    // Lexical entries for when the direct path from the subject to the object to a
    // noun modifying the subject.
    if (sbjPath.size() == 2 && sbjPath.get(0).getParseNode().getLabelType()
        .equals("NMOD") && objPath.size() == 3) {
      // A three-element path here is verb, preposition, object head.
      if (PREP_FORMS.contains(objPath.get(1).getPos())) {
        String prepWord = objPath.get(1).getWord().toLowerCase();
        printLexiconEntry(prepWord, "(PP{1}/NP{1}){0}", "0 " + prepWord, lexicon);
        printLexiconEntry(verbSpan, "((S{0}\\NP{1}){0}/PP{2}){0}", 
            "0 " + positiveRelationName, depStrings, lexicon);
      }
    }
  }

  /**
   * Adds all children of {@code verbNode} that represent parts of 
   * a verb phrase into the returned list.
   */
  private static List<DependencyParse> getVerbSpan(DependencyParse verbNode) {
    // The verb is always first. Only VC children to its right are added, and only one level deep.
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

  /**
   * Explicitly initialize lexical entries for "is", "was", "are", etc. with the 
   * special:equals relation.
   */
  public static Set<String> initializeToBe() {
    Set<String> lexicon = Sets.newHashSet();
    for (String beForm : BE_FORMS) {
      List<String> deps = Arrays.asList(SPECIAL_EQUALS + " 1 1",
          SPECIAL_EQUALS + " 2 2");
      printLexiconEntry(beForm, "((S{0}\\NP{1}){0}/NP{2}){0}", 
          "0 " + SPECIAL_EQUALS, deps, lexicon);
    }
    return lexicon;
  }

  /**
   * Initialize binary rules for appositive constructions of the form: 
   * N N.
   */
  public static Set<String> initializeAppositiveRules() {
    Set<String> rules = Sets.newHashSet();
    // Ties relation argument 1 to word 0 and argument 2 to word 1. Both head choices are emitted
    // below.
    List<String> deps  = Arrays.asList(SPECIAL_EQUALS + " 1 0", SPECIAL_EQUALS + " 2 1");
    printBinaryRule("N{0} N{1} N{1}", deps, rules);
    printBinaryRule("N{0} N{1} N{0}", deps, rules);
    return rules;
  }

  /**
   * Initialize nouns that appear next to concept mentions as arguments
   * of a form of "to be". E.g., given "Franklin Roosevelt is the president",
   * this method maps "president" to each category of the mentioned concept.
   * This rule is implemented as a general noun rule, so it may
   * produce unwanted bindings.
   */
  public static Set<String> initializeNouns(GenlexExample example) {
    Set<String> lexicon = Sets.newHashSet();

    for (Sentence sentence: example.getSentences()) {
      for (DependencyParse parse : sentence.getDependencyParse().getDescendants(true)) {
        // This match is case-sensitive, unlike initializeVerbs, so a capitalized "Is" is not
        // handled.
        if (BE_FORMS.contains(parse.getWord())) {
          initializeNounFromToBe(example, sentence, parse, lexicon);
        }
      }
    }
    return lexicon;
  }

  private static void initializeNounFromToBe(GenlexExample example, Sentence sentence,
      DependencyParse parse, Set<String> lexicon) {
    List<DependencyParse> childNodes = Lists.newArrayList(parse.getLeftChildren());
    childNodes.addAll(Arrays.asList(parse.getRightChildren()));

    // Get any nouns modifying "is" that are not part of a 
    // verb phrase.
    Set<DependencyParse> nounChildren = Sets.newHashSet();
    for (DependencyParse childNode : childNodes) {
      // Any verb child marks this "be" as an auxiliary, and the whole node is dropped, including
      // nouns already collected.
      if (childNode.getPOS().startsWith("VB")) {
        // This verb is an auxillary.
        return;
      }

      if (childNode.getPOS().startsWith("NN")) {
        nounChildren.add(childNode);
      }
    }

    // For each concept mention which contains a noun, generate
    // lexical entries for non-NE words that are not part of the mention.
    for (DependencyParse nounChild : nounChildren) {
      for (Mention mention : sentence.getArguments()) {
        // Every noun child that lies inside a mention triggers entries for the other noun children
        // outside that mention.
        if (mention.containsIndex(nounChild.getIndex())) {
          initializeNounFromConcept(example, sentence, mention, nounChildren, lexicon);
        }
      }
    }
  }

  private static void initializeNounFromConcept(GenlexExample example,
      Sentence sentence, Mention mention, Set<DependencyParse> otherNouns, Set<String> lexicon) {

    for (String generalization : example.getConceptCategories(mention.getConcept())) {
      for (DependencyParse otherNoun : otherNouns) {
        // Exclude (potentially proper noun) words that are also part of the mention.
        // We exclude these nodes because any lexical anlayses with these nodes as
        // nouns are picked up as proper noun analyses.
        if (!mention.containsIndex(otherNoun.getIndex()) && 
            !otherNoun.getPOS().startsWith("NNP")) {
          printLexiconEntry(otherNoun.getWord(), "N{0}", "0 " + generalization, lexicon);
        }
      }
    }

  }

  /**
   * Initialize noun-noun compound binary rules, e.g., "agent smith -> 
   * film.character".
   */
  public static Set<String> initializeNounCompoundRules(GenlexExample example) {
    Set<String> lexicon = Sets.newHashSet();
    for (Sentence sentence: example.getSentences()) {
      // Get the dependency path between the two concept mentions in the sentence.
      List<DependencyPathElement> path = sentence.getDependencyPathBetweenArguments(
          sentence.getArgumentsInSentenceOrder().get(0), 
          sentence.getArgumentsInSentenceOrder().get(1));
      // A two-element path means the two mention heads are directly linked.
      if (path.size() == 2) {
        // The mentions may (and likely will) have modified each other in either order.
        int[] argOrder = new int[]{1, 0};
        // The element tested for NMOD is index 1, unless the second step goes UP, in which case it
        // is index 0.
        if (path.get(1).getDirection() == DependencyPathElement.Direction.UP) {
          argOrder = new int[]{0, 1};          
        }
        String conceptName = sentence.getArgumentsInSentenceOrder().get(0).getConcept();

        if (path.get(argOrder[0]).getParseNode().getLabelType().equals("NMOD")) {
          for (RelationInstance instance : example.getRelationInstances()) {
            String positiveRelationName = instance.getRelationName();
            // Figure out the order of the arguments for this relation that conforms with
            // our parse.
            List<String> deps = Lists.newArrayList();
            // If the first mention in the sentence fills the relation's first argument, argument 1
            // binds word 0. Otherwise it binds word 1.
            if (conceptName.equals(instance.getArguments().get(0))) {
              deps.add(positiveRelationName + " 1 0");
              deps.add(positiveRelationName + " 2 1");
            } else {
              deps.add(positiveRelationName + " 1 1");
              deps.add(positiveRelationName + " 2 0");
            }

            // Print the rule in both head orders.
            printBinaryRule("N{0} N{1} N{1}", deps, lexicon);
            printBinaryRule("N{0} N{1} N{0}", deps, lexicon);
          }
        }
      }
    }
    return lexicon;
  }

  /**
   * Initialize prepositional phrase modifiers that refer to two
   * entities, e.g.:
   * 
   * <code>
   * A capital letter inside of the limits of Brazil</code>
   */
  public static Set<String> initializePrepositions(GenlexExample example) {
    Set<String> lexicon = Sets.newHashSet();
    for (Sentence sentence: example.getSentences()) {
      // Simple prepositions. "inside of", "captial of", etc.
      List<DependencyPathElement> path = sentence.getDependencyPathBetweenArguments(
          sentence.getArgumentsInSentenceOrder().get(0), 
          sentence.getArgumentsInSentenceOrder().get(1));
      // A three-element path is mention head, preposition, mention head.
      if (path.size() == 3) {
        // The middle element of the path is the preposition.
        DependencyPathElement prepElement = path.get(1); 
        printPrepositionEntry(example, sentence, prepElement, lexicon);
      } else if (path.size() == 5 && 
          BE_FORMS.contains(path.get(1).getWord().toLowerCase()) &&
          path.get(2).getPos().startsWith("NN") &&
          PREP_FORMS.contains(path.get(3).getPos())){
        // Constructions of the form [X is a/the NN YY] form a prepositional
        // phrase. The NN usually defines a semantic category, e.g.
        // [Mexico is a country in North America]. These phrases are
        // matched with copula and prepositional phrase lexical entries
        // normally, but this complicates them quite a bit. We treat these
        // cases separately: pick the preposition and return it as a 
        // prepositional lexical entry (excluding all the obscuring context
        // of "is", "a", and the NN.)
        DependencyPathElement prepElement = path.get(3);
        printPrepositionEntry(example, sentence, prepElement, lexicon);
      } else if (path.size() == 4 && path.get(1).getPos().equals("VBN") &&
          path.get(1).getParseNode().getLabelType().equals("NMOD") &&
          PREP_FORMS.contains(path.get(2).getPos())) {
        // Construction of the form [[the] United States-born president XX], where
        // XX is a prepositional phrase. We create a lexical entry for XX.
        DependencyPathElement prepElement = path.get(2);
        printPrepositionEntry(example, sentence, prepElement, lexicon);
      }
    }
    return lexicon;
  }

  private static void printPrepositionEntry(GenlexExample example, Sentence sentence,
      DependencyPathElement prepElement, Set<String> lexicon) {
    
    // Don't make prepositional lexical entries for forms of "is", "are", etc.
    if (BE_FORMS.contains(prepElement.getWord())) {
      return;
    }
    for (RelationInstance instance : example.getRelationInstances()) {
      // Check to see if our arguments match the order of the arguments for the
      // binary relation instance.
      boolean sameOrder = instance.getArguments().get(0).equals(
          sentence.getArgumentsInSentenceOrder().get(0).getConcept());

      String positiveRelationName = instance.getRelationName();
      List<String> deps = Lists.newArrayList();
      if (sameOrder) {
        // Add string for the deps for this relation.
        deps.add(positiveRelationName + " 1 1");
        deps.add(positiveRelationName + " 2 2");
      } else {
        deps.add(positiveRelationName + " 1 2");
        deps.add(positiveRelationName + " 2 1");
      }

      // Two entries are printed so that the preposition can modify either a full NP or a bare N.
      printLexiconEntry(prepElement.getWord(), "((NP{1}\\NP{1}){0}/NP{2}){0}", 
          "0 " + positiveRelationName, deps, lexicon);
      printLexiconEntry(prepElement.getWord(), "((N{1}\\N{1}){0}/N{2}){0}", 
          "0 " + positiveRelationName, deps, lexicon);
    }
  }

  /**
   * Adds into the caller's sets. To-be and appositive entries are not included here; main writes
   * them once.
   */
  public static void initializeAll(GenlexExample example, Set<String> lexicon, Set<String> rules) {
    lexicon.addAll(initializeArguments(example));
    lexicon.addAll(initializeVerbs(example));
    lexicon.addAll(initializeNouns(example));
    lexicon.addAll(initializePrepositions(example));
    
    rules.addAll(initializeNounCompoundRules(example));
  }

  public static void main(String[] args) throws IOException {
    OptionParser parser = new OptionParser();
    OptionSpec<String> dataFilename = parser.accepts("data").withRequiredArg()
        .ofType(String.class).required();
    OptionSpec<String> lexiconFilename = parser.accepts("lexiconOut").withRequiredArg()
        .ofType(String.class).required();
    OptionSpec<String> rulesFilename = parser.accepts("rulesOut").withRequiredArg()
        .ofType(String.class).required();
    
    OptionSet options = parser.parse(args);
    
    Writer lexiconWriter = new BufferedWriter(new FileWriter(options.valueOf(lexiconFilename)));
    try {
    Writer rulesWriter = new BufferedWriter(new FileWriter(options.valueOf(rulesFilename)));
    try {
    FileLineIterable iterable = FileLineIterable.fromFilename(options.valueOf(dataFilename));
    
    Set<String> lexicon = Sets.newHashSet();
    Set<String> rules = Sets.newHashSet();
    
    for (String line : iterable) {
      GenlexExample example = GenlexExample.parseFrom(line);
      // Sets are cleared per example, so duplicates are removed only within one line. The same
      // entry from two lines is written twice.
      lexicon.clear();
      rules.clear();
      initializeAll(example, lexicon, rules);
      for (String entry : lexicon) {
        lexiconWriter.write(entry);
        lexiconWriter.write("\n");
      }
      for (String entry : rules) {
        rulesWriter.write(entry);
        rulesWriter.write("\n");
      }
    }
    
    // These entries do not depend on the data, so they are written once after all examples.
    Set<String> toBeEntries = initializeToBe();
    for (String toBe : toBeEntries) {
      lexiconWriter.write(toBe);
      lexiconWriter.write("\n");
    }

    Set<String> appositiveRules = initializeAppositiveRules();
    for (String appositiveRule : appositiveRules) {
      rulesWriter.write(appositiveRule);
      rulesWriter.write("\n");
    }
    
    } finally {
      rulesWriter.close();
    }
    } finally {
      lexiconWriter.close();
    }
  }
}
