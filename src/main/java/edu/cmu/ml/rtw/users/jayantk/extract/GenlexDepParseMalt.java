/*
 * Generates candidate CCG lexicon entries and binary rules by matching dependency-parse patterns
 * between two argument mentions against the knowledge-base relations known to hold between their
 * concepts. main loads a CCGbank lexicon, a category decision list, a KB schema and an example
 * file. For each example line it clears three shared sets, lets initializeAll fill them, then
 * writes and flushes each set to its own output file. initializeAll always produces entity
 * entries, but runs the verb, noun, preposition, possessive and noun-compound patterns only when
 * the example has relation instances. Every generator formats its output through
 * formatLexiconEntry or printBinaryRule as quoted, comma-separated strings collected in sets, so
 * identical entries within one example collapse. After the last example, fixed copula entries and
 * the appositive rule set are appended.
 */
package edu.cmu.ml.rtw.users.jayantk.extract;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.jayantkrish.jklol.ccg.HeadedSyntacticCategory;
import com.jayantkrish.jklol.ccg.LexiconEntry;
import com.jayantkrish.jklol.util.IndexedList;
import com.jayantkrish.jklol.util.IoUtils;

import edu.cmu.cs.lti.ark.util.nlp.parse.DependencyParse;
import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.cmu.ml.rtw.users.jayantk.Mention;
import edu.cmu.ml.rtw.users.jayantk.Sentence;
import edu.cmu.ml.rtw.users.jayantk.Sentence.DependencyPathElement;
import edu.cmu.ml.rtw.users.jayantk.kb.KbSchema;
import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;
import edu.cmu.ml.rtw.users.jayantk.semparse.Type;
import edu.cmu.ml.rtw.util.FileLineIterable;
import edu.stanford.nlp.io.IOUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

public class GenlexDepParseMalt {

  private static final Set<String> POSSESIVE_FORMS = Sets.newHashSet("POS");
  /**
   * Part-of-speech tags that mark a path node as a preposition; they are compared with getPos() or
   * getPOS() of parse nodes and path elements.
   */
  private static final Set<String> PREP_FORMS = Sets.newHashSet("TO", "IN");
  /**
   * Surface forms of "to be". initializeVerb compares them with the lowercased joined verb span,
   * while other methods compare them with the raw word, which is case-sensitive. They also drive
   * the fixed copula entries built in initializeToBe.
   */
  private static final Set<String> BE_FORMS = Sets.newHashSet("is", "was", "are", "were", "be",
      "been");

  public static final String SPECIAL = "special:";
  /**
   * Name of the equality predicate; it prefixes the heads of copula entries and the noun-noun
   * dependencies.
   */
  public static final String SPECIAL_EQUALS = SPECIAL + "equals";

  /**
   * Used in place of a word in dependency predicate names for the noun-compound binary rule, e.g.
   * "r@rule:noun_noun".
   */
  public static final String RULE_NOUN_NOUN = "rule:noun_noun";

  /**
   * Appended to a relation name when the syntactic argument order is the reverse of the relation's
   * argument order, e.g. "r" becomes "r-inv".
   */
  public static final String INVERSE_SUFFIX = "-inv";
  /**
   * Joins a relation or type name to a word in head and dependency names; for example "r" + "-inv"
   * + "@" + "in" gives "r-inv@in".
   */
  public static final String SEPARATOR = "@";

  /**
   * Only static members exist, so no instance is ever created.
   */
  private GenlexDepParseMalt() {}

  // //////////////////////////////////////////////////////////////////////////////
  // UTILITIES
  // //////////////////////////////////////////////////////////////////////////////

  public static void printLexiconEntry(List<String> words, String syntax, String lf,
      String heads, List<String> deps, Set<String> lexicon) {
    // The target is a set, so an entry whose formatted string matches an earlier one is stored
    // once.
    lexicon.add(formatLexiconEntry(words, syntax, lf, heads, deps));
  }

  /**
   * Lowercases only the joined words; syntax, logical form, heads and dependencies are copied
   * unchanged and are not escaped. Example: words ["New","York"], syntax "N{0}", lf "x", heads "0
   * h", deps ["h 1 1"] yields "new york","N{0}","x","0 h","h 1 1", with every field in double
   * quotes and separated by commas.
   */
  public static String formatLexiconEntry(List<String> words, String syntax,
      String lf, String heads, List<String> deps) {
    String wordString = Joiner.on(" ").join(words).toLowerCase();
    return "\"" + Joiner.on("\",\"").join(Iterables.concat(
        Arrays.asList(wordString, syntax, lf, heads), deps)) + "\"";
  }

  public static void printLexiconEntry(String word, String syntax, String lf, String heads,
      List<String> deps, Set<String> lexicon) {
    // Wraps a single word as a one-element word list, so the lowercasing in formatLexiconEntry
    // still applies.
    printLexiconEntry(Arrays.asList(word), syntax, lf, heads, deps, lexicon);
  }

  public static void printLexiconEntry(String word, String syntax, String lf, String heads,
      Set<String> lexicon) {
    // Convenience form for entries that have no dependency strings; only the four fixed fields are
    // emitted.
    printLexiconEntry(word, syntax, lf, heads, Collections.<String>emptyList(), lexicon);
  }

  public static void printBinaryRule(String rule, String logicalForm, List<String> deps,
      Set<String> ruleLexicon) {
    // Field order is rule, logical form, the literal OTHER, then each dependency string, every
    // field quoted. For deps ["d 1 0","d 2 1"] the line ends ,"OTHER","d 1 0","d 2 1". With an
    // empty deps list the joiner yields "", so the line ends with ,"".
    String ruleString = "\"" + rule + "\"," + "\"" + logicalForm + "\",\"" + "OTHER" + "\"" 
        + ",\"" + Joiner.on("\",\"").join(Iterables.concat(
        Arrays.asList(deps))) + "\"";
    ruleLexicon.add(ruleString);
  }

  
  /**
   * Replaces each generalization with its position in the decision list, or with the list size
   * when it is absent, and returns the entry at the smallest position. Example: list [person,
   * agent, thing] and generalizations {thing, city} give indexes [2, 3], min 2, result "thing". An
   * empty collection, or one with no listed member, returns null.
   */
  public static String getBestType(
      Collection<String> conceptGeneralizations, IndexedList<String> equivalenceClassDecisionList) {
    // Decide which equivalence class to map to - choose the most specific category in the input,
    // based on ordering in equivalence class list.
    int[] indexes = new int[conceptGeneralizations.size()];
    // A Collection has no positional access, so a separate counter fills the index array.
    int i = 0;
    for (String generalization : conceptGeneralizations) {
      if (equivalenceClassDecisionList.contains(generalization)) {
        indexes[i] = equivalenceClassDecisionList.getIndex(generalization);
      } else {
        // The list size is never a valid index, so absent generalizations can only win when
        // nothing is listed, which the check below turns into null.
        indexes[i] = equivalenceClassDecisionList.size();
      }
      i++;
    }

    String eqClass = null;
    if (indexes.length > 0) {
      int minIndex = Ints.min(indexes);
      if (minIndex < equivalenceClassDecisionList.size()) {
        eqClass = equivalenceClassDecisionList.get(minIndex);
      }
    }

    return eqClass;
  }

  /**
   * Copies the generalizations into a new sorted set, keeps only those in the usable list, then
   * drops any that is a proper ancestor in the schema of another kept type. Example: {city,
   * location}, where location is an ancestor of city, becomes {city}. Names the schema does not
   * know are kept but remove nothing.
   */
  public static SortedSet<String> pruneIncludedTypes(Collection<String> conceptGeneralizations,
      IndexedList<String> useableGeneralizations, KbSchema schema) {
    SortedSet<String> validGeneralizations = Sets.newTreeSet(conceptGeneralizations);
    validGeneralizations.retainAll(useableGeneralizations.items());

    Set<String> includedTypes = Sets.newHashSet();
    for (String generalization : validGeneralizations) {
      RelationType relation = schema.getPredicateByName(generalization);
      if (relation != null) {
        for (RelationType ancestor : schema.getAncestors(relation)) {
          // Skips the type itself so that a type never removes itself from the result.
          if (!ancestor.equals(relation)) {
            includedTypes.add(ancestor.getName());
          }
        }
      }
    }
    // Removal is done after the loop because removing from the TreeSet while iterating over it
    // would throw ConcurrentModificationException.
    validGeneralizations.removeAll(includedTypes);
    return validGeneralizations;
  }

  public static String mapConceptToEquivalenceClass(String conceptName,
      Collection<String> conceptGeneralizations, IndexedList<String> useableGeneralizations,
      KbSchema schema) {
    // Pruning first leaves only the most specific usable types; the decision-list order then
    // breaks ties among them.
    SortedSet<String> validGeneralizations = pruneIncludedTypes(conceptGeneralizations,
        useableGeneralizations, schema);
    return getBestType(validGeneralizations, useableGeneralizations);
  }

  // //////////////////////////////////////////////////////////////////////////////
  // Feature initialization methods
  // //////////////////////////////////////////////////////////////////////////////

  public static Set<String> initializeArguments(GenlexExample example,
      IndexedList<String> useableGeneralizations, KbSchema schema) {
    // Emits one N{0} entry per combination of concept, usable category and mention name. Example:
    // mention "paris" with category city gives the logical form (lambda x (mention x ~"paris~"
    // city)) and the head "0 city". Categories missing from the usable list produce nothing.
    Set<String> lexicon = Sets.newHashSet();
    for (String concept : example.getConcepts()) {
      for (String generalization : example.getConceptCategories(concept)) {
        if (useableGeneralizations.contains(generalization)) {
          for (String mention : example.getConceptNames(concept)) {
            printLexiconEntry(mention, "N{0}", "(lambda x (mention x ~\""
                + mention + "~\" " + generalization + "))", "0 " + generalization, lexicon);
          }
        }
      }
    }
    return lexicon;
  }

  /**
   * For each sentence, the loop scans every non-chain verb node, extends it with its chain
   * children into a span, and for each binary relation instance and each subcategorization feature
   * calls initializeVerb twice. The first call treats argument 1 as subject and the second treats
   * argument 2 as subject, which yields the "-inv" variants.
   */
  public static Set<String> initializeVerbs(
      GenlexExample example, Multimap<List<String>, LexiconEntry> ccgbankLexicon, KbSchema schema) {
    Set<String> lexicon = Sets.newHashSet();
    List<RelationInstance> exampleRelationInstances = example.getRelationInstances();
    if (exampleRelationInstances.size() == 0) {
      return lexicon;
    }

    for (Sentence sentence : example.getSentences()) {
      // Nodes are sorted by index so the array can be searched for mention heads and for the
      // dependency paths below.
      DependencyParse[] nodes = DependencyParse.getIndexSortedListOfNodes(
          sentence.getDependencyParse());

      // Find the head node of each argument mention.
      DependencyParse arg1Head = Sentence.getMentionHead(nodes, sentence.getArguments().get(0));
      DependencyParse arg2Head = Sentence.getMentionHead(nodes, sentence.getArguments().get(1));

      for (int i = 0; i < nodes.length; i++) {
        // Collect verbs that are not auxiliary words e.g. do, be, have.
        if (!nodes[i].getPOS().startsWith("VB") || nodes[i].getLabelType().equals("VC")) {
          continue;
        }
        List<DependencyParse> verbSpan = getVerbSpan(nodes[i]);
        
        List<String> verbSpanWords = Lists.newArrayList();
        for (DependencyParse verbNode : verbSpan) {
          verbSpanWords.add(verbNode.getWord().toLowerCase());
        }
        
        for (RelationInstance instance : exampleRelationInstances) {
          // The verb templates have exactly a subject slot and an object slot, so relations of any
          // other arity are ignored.
          if (instance.getArguments().size() != 2) {
            continue;
          }

          // Paths run from the verb node to each argument head; initializeVerb reads the edge
          // labels near their ends to decide which template applies.
          List<DependencyPathElement> arg1Path = Sentence.getDependencyPath(nodes, nodes[i], arg1Head);
          List<DependencyPathElement> arg2Path = Sentence.getDependencyPath(nodes, nodes[i], arg2Head);
          for (String subcategorizationFeature : getSubcategorizations(verbSpanWords, ccgbankLexicon)) {
            // The same pair of paths is passed in swapped order with the subject flag flipped, so
            // each verb is tried with either argument as its subject.
            initializeVerb(verbSpanWords, arg1Path, arg2Path, instance.getRelationName(), true, lexicon, 
                subcategorizationFeature, schema);
            initializeVerb(verbSpanWords, arg2Path, arg1Path, instance.getRelationName(), false, lexicon, 
                subcategorizationFeature, schema);
          }
        }
      }
    }
    return lexicon;
  }

  private static void initializeVerb(List<String> verbSpan, List<DependencyPathElement> sbjPath,
      List<DependencyPathElement> objPath, String positiveRelationName,
      boolean arg1IsSubject, Set<String> lexicon, String subcategorizationFeature, KbSchema schema) {
    List<String> depStrings = Lists.newArrayList();
    List<String> prepDepStrings = Lists.newArrayList();

    // Spans that are exactly a "to be" form are left to the fixed copula entries from
    // initializeToBe.
    if (BE_FORMS.contains(Joiner.on(" ").join(verbSpan).toLowerCase())) {
      return;
    }

    // The words of the verb span, joined with underscores.
    String verbDepString = Joiner.on("_").join(verbSpan).toLowerCase();

    // NP
    String nonPrepSyntax = "((S[" + subcategorizationFeature + "]{0}\\NP{1}){0}/NP{2}){0}";
    // PP
    String prepSyntax = "((S[" + subcategorizationFeature + "]{0}\\NP{1}){0}/PP{2}){0}";
    String inverseString = arg1IsSubject ? "" : INVERSE_SUFFIX;

    String predicateString = positiveRelationName + inverseString + SEPARATOR + verbDepString;
    String prepPredicateString = positiveRelationName + inverseString + SEPARATOR + verbDepString;
    String verbHeadString = positiveRelationName + inverseString + SEPARATOR + verbDepString;

    // The head of the lexical entry is a feature associated with the verb and its dependency 
    // relation signature.
    depStrings.add(predicateString + " 1 1");
    depStrings.add(predicateString + " 2 2");
    prepDepStrings.add(prepPredicateString + " 1 1");
    prepDepStrings.add(prepPredicateString + " 2 2");

    // The relation name must be known to the schema; getPredicateByName can return null, and the
    // call on its result would then throw NullPointerException.
    List<Type> argTypes = schema.getPredicateByName(positiveRelationName).getArgumentTypes();

    // Gives the type of whichever relation argument fills the object slot; it names the head of
    // any preposition entry added below.
    String objectArgType = arg1IsSubject ?
        argTypes.get(1).getName() : argTypes.get(0).getName();
        
    String relationString = null;
    if (arg1IsSubject) {
      relationString = "(" + positiveRelationName + " x y)";
    } else {
      relationString = "(" + positiveRelationName + " y x)";
    }

    // If the subject is in the standard position, then the highest node in the dependency
    // parse is labeled. If not, the subject is possibly the object of a relative clause.
    if (sbjPath.size() == 2 && sbjPath.get(1).getParseNode().getLabelType().startsWith("nsubj")) {
      // An object path ending in a dobj edge yields the NP-object template.
      if (objPath.get(objPath.size() - 1).getParseNode().getLabelType().startsWith("dobj")) {
        // Handle the case where the object is in the standard position of a dobj.
        printLexiconEntry(verbSpan, nonPrepSyntax,
            "(lambda $2 $1 (exists x y (and ($2 y) ($1 x) " + relationString + ")))", "0 "
                + verbHeadString, depStrings, lexicon);
      } else if (objPath.size() >= 3 
          && objPath.get(objPath.size() - 2).getParseNode().getLabelType().equals("prep")) {
        // Handle the case where the object is a prep modifier.
        DependencyParse prepNode = objPath.get(objPath.size() - 2).getParseNode();
        // The preposition must hang from a verb and carry a TO or IN tag. Otherwise the method
        // returns, which also skips the prepositional check after this block.
        if (!prepNode.getParent().getPOS().startsWith("VB") || 
            !PREP_FORMS.contains(prepNode.getPOS())) {
          return;
        }

        printLexiconEntry(verbSpan, prepSyntax,
            "(lambda $2 $1 (exists x y (and ($2 y) ($1 x) " + relationString + ")))", "0 "
                + verbHeadString, prepDepStrings, lexicon);

        // Add a lexical entry for the preposition.
        String prepWord = prepNode.getWord().toLowerCase();
        String prepHead = objectArgType + SEPARATOR + prepWord;
        List<String> prepositionDepStrings = Lists.newArrayList(prepHead + " 1 1");
        // The preposition entry has an identity logical form, so the PP only passes its NP
        // through; its head ties the preposition to the object's argument type.
        printLexiconEntry(prepWord, "(PP{0}/NP{1}){0}", "(lambda $1 $1)", "0 " + prepHead,
            prepositionDepStrings, lexicon);
      }
    }

    // This case handles a preposition that occurs immediately after the verb, with 
    // the object of the preposition as the second argument.
    if (sbjPath.size() == 2 && sbjPath.get(1).getParseNode().getLabelType().startsWith("nsubj") 
        && objPath.size() == 3 && PREP_FORMS.contains(objPath.get(1).getPos())) {
      // When this and the earlier prepositional case both match, they produce identical strings,
      // which the lexicon set stores once.
      printLexiconEntry(verbSpan, prepSyntax,
          "(lambda $2 $1 (exists x y (and ($2 y) ($1 x) " + relationString + ")))", "0 "
              + verbHeadString, prepDepStrings, lexicon);

      // Add a lexical entry for the preposition.
      String prepWord = objPath.get(1).getWord().toLowerCase();
      String prepHead = objectArgType + SEPARATOR + prepWord;
      List<String> prepositionDepStrings = Lists.newArrayList(prepHead + " 1 1");
      printLexiconEntry(prepWord, "(PP{0}/NP{1}){0}", "(lambda $1 $1)", "0 " + prepHead,
          prepositionDepStrings, lexicon);
    }
  }
  
  /**
   * Starts with the verb and appends, in order, those direct right children labelled VC. Example:
   * "has" with a VC right child "won" gives [has, won]. Deeper chain nodes are not followed.
   */
  private static List<DependencyParse> getVerbSpan(DependencyParse verbNode) {
    List<DependencyParse> words = Lists.newArrayList(verbNode);
    DependencyParse[] rightChildren = verbNode.getRightChildren();
    for (int i = 0; i < rightChildren.length; i++) {
      DependencyParse child = rightChildren[i];
      if (child.getLabelType().equals("VC")) {
        // Collapse auxiliary verb spans into the same verb.
        words.add(child);
      }
    }
    return words;
  }

  /**
   * Looks up the lowercased span in the CCGbank lexicon and collects the root feature of every
   * entry whose result category, once all arguments are stripped, is S. For example S[dcl]
   * contributes "dcl". A known span with no S-rooted entries yields an empty set, so
   * initializeVerbs emits nothing for it. An unknown span defaults to the single feature "dcl".
   */
  private static Collection<String> getSubcategorizations(List<String> verbSpan, 
      Multimap<List<String>, LexiconEntry> ccgbankLexicon) {
    List<String> lowercased = Lists.newArrayList();
    for (String verb : verbSpan) {
      lowercased.add(verb.toLowerCase());
    }
    
    if (ccgbankLexicon.containsKey(lowercased)) {
    Set<String> subcategorizationFeatures = Sets.newHashSet();
      for (LexiconEntry entry : ccgbankLexicon.get(lowercased)) {
        HeadedSyntacticCategory category = entry.getCategory().getSyntax();
        // Repeatedly taking the return type strips one argument at a time until only the atomic
        // result category remains.
        while (!category.isAtomic()) {
          category = category.getReturnType();
        }

        if (category.getSyntax().getValue().equals("S")) {
          subcategorizationFeatures.add(category.getRootFeature());
        }
      }
      
      // Drops the empty feature so that no template is built with a bare "S[]" category.
      subcategorizationFeatures.remove("");
      return subcategorizationFeatures;
    } else {
      return Arrays.asList("dcl");
    }
  
  }
  
  /**
   * Produces one entry per "to be" form, six in all. Each logical form applies subject and object
   * to the same variable x, which expresses equality. Example: "was" has the head "0
   * special:equals@was" and the dependencies "special:equals@was 1 1" and "special:equals@was 2
   * 2".
   */
  public static Set<String> initializeToBe() {
    Set<String> lexicon = Sets.newHashSet();

    for (String beForm : BE_FORMS) {
      String predName = SPECIAL_EQUALS + SEPARATOR + beForm;
      List<String> deps = Arrays.asList(predName + " 1 1", predName + " 2 2");

      String headName = SPECIAL_EQUALS + SEPARATOR + beForm;
      printLexiconEntry(beForm, "((S[dcl]{0}\\NP{1}){0}/NP{2}){0}",
          "(lambda $2 $1 (exists x (and ($2 x) ($1 x))))", "0 " + headName, deps, lexicon);
    }
    return lexicon;
  }

  public static Set<String> initializeAppositiveRules() {
    Set<String> rules = Sets.newHashSet();
    List<String> deps = Arrays.asList(SPECIAL_EQUALS + SEPARATOR + RULE_NOUN_NOUN + " 1 0",
        SPECIAL_EQUALS + SEPARATOR + RULE_NOUN_NOUN + " 2 1");
    return rules;
  }

  /**
   * Every node whose word exactly matches a "to be" form is treated as a copula head and searched
   * for predicate nouns. The appositive check then runs once per sentence on the path between its
   * first two arguments.
   */
  public static Set<String> initializeNouns(GenlexExample example,
      IndexedList<String> possibleCategories) {
    Set<String> lexicon = Sets.newHashSet();
    for (Sentence sentence : example.getSentences()) {
      // Find occurrences of the "to be" form, which are then used to initialize
      // nouns.
      for (DependencyParse parse : sentence.getDependencyParse().getDescendants(true)) {
        if (BE_FORMS.contains(parse.getWord())) {
          // We have a to-be verb form. This is the syntactic head node.
          initializeNounFromToBe(example, sentence, parse, lexicon, possibleCategories);
        }
      }
      initializeNounFromAppositive(example, sentence, sentence.getDependencyParse(), lexicon, 
          possibleCategories);
    }
    return lexicon;
  }

  // Add features connecting the concepts a parse node is linked to, and 
  // any non-argument nouns in the span of the to-be verb form.
  private static void initializeNounFromToBe(GenlexExample example, Sentence sentence, 
      DependencyParse parse, Set<String> lexicon, IndexedList<String> possibleCategories) {
    // Gathers the copula's left and right children, which are the candidate subject and predicate
    // nouns.
    List<DependencyParse> childNodes = Lists.newArrayList(parse.getLeftChildren());
    childNodes.addAll(Arrays.asList(parse.getRightChildren()));

    Set<DependencyParse> nounChildren = Sets.newHashSet();
    for (DependencyParse childNode : childNodes) {
      // Any verb child abandons this copula node, so only simple copular clauses without
      // auxiliaries or verbal complements are used.
      if (childNode.getPOS().startsWith("VB")) { return; }
      if (childNode.getPOS().startsWith("NN")) {
        nounChildren.add(childNode);
      }
    }

    // Each noun child lying inside an argument mention lends that mention's concept categories to
    // the other noun children. Example: in "Paris is a city", the child "Paris" is inside a
    // mention, so its categories are paired with the noun "city". The noun that belongs to the
    // mention is filtered out later.
    for (DependencyParse nounChild : nounChildren) {
      for (Mention mention : sentence.getArguments()) {
        if (mention.containsIndex(nounChild.getIndex())) {
          initializeNounFromConcept(example, sentence, mention, nounChildren, lexicon, 
              possibleCategories);
        }
      }
    }
  }

  private static void initializeNounFromAppositive(GenlexExample example,
      Sentence sentence, DependencyParse parse, Set<String> lexicon, 
      IndexedList<String> possibleCategories) {
    // Requires at least two arguments. The path is taken between the first two arguments in
    // sentence order.
    List<Mention> mentions = sentence.getArgumentsInSentenceOrder();
    List<DependencyPathElement> path = sentence.getDependencyPathBetweenArguments(mentions.get(0),
        mentions.get(1));

    // A length above 2 guarantees that the second and last path elements are intermediate nodes
    // rather than the opposite argument.
    if (path.size() > 2) {
      // A downward appos edge at the second element marks that node as an appositive of the first
      // mention. The same test on the last element marks an appositive of the second mention.
      if (path.get(1).getParseNode().getLabelType().equals("appos") && path.get(1)
          .getDirection() == DependencyPathElement.Direction.DOWN) {
        initializeNounFromConcept(example, sentence, mentions.get(0), 
            Sets.newHashSet(path.get(1).getParseNode()), lexicon, possibleCategories);
      }

      int lastNodeInd = path.size() - 1;
      if (path.get(lastNodeInd).getParseNode().getLabelType().equals("appos") && 
          path.get(lastNodeInd).getDirection() == DependencyPathElement.Direction.DOWN) {
        initializeNounFromConcept(example, sentence, mentions.get(1), 
            Sets.newHashSet(path.get(lastNodeInd).getParseNode()), lexicon, possibleCategories);
      }
    }
  }

  /**
   * For each category of the mention's concept that is listed in possibleCategories, each other
   * noun outside the mention and not tagged NNP or NNPS gets an N{0} entry. Its logical form is
   * just the category name and its head is category@word. Example: category city and noun "city"
   * give "city","N{0}","city","0 city@city". The head keeps the word's original case, while the
   * words field is lowercased.
   */
  private static void initializeNounFromConcept(
      GenlexExample example, Sentence sentence, Mention mention, Set<DependencyParse> otherNouns,
      Set<String> lexicon, IndexedList<String> possibleCategories) {
    for (String generalization : example.getConceptCategories(mention.getConcept())) {
      if (!possibleCategories.contains(generalization)) {
        continue;
      }

      // The rule that initializes nouns from concepts which appear in dependency
      // configuration with the nouns.
      for (DependencyParse otherNoun : otherNouns) {
        if (mention.containsIndex(otherNoun.getIndex())) {
          continue;
        }

        // Only map common nouns, not proper nouns, to these predicates.
        if (otherNoun.getPOS().startsWith("NNP")) { continue; }
        String headName = generalization + SEPARATOR + otherNoun.getWord();
        printLexiconEntry(otherNoun.getWord(), "N{0}", generalization, "0 " + headName, lexicon);
      }
    }
  }

  /**
   * Considers only sentences whose two arguments are adjacent in the parse, meaning the path has
   * length 2. When the edge on the chosen element is appos, a comma-NP modifier rule is emitted
   * for every relation instance. The rule's logical form links the modified noun x to the
   * appositive y through the relation.
   */
  public static Set<String> initializeNounCompoundRules(GenlexExample example) {
    Set<String> lexicon = Sets.newHashSet();
    for (Sentence sentence : example.getSentences()) {
      List<DependencyPathElement> path = sentence.getDependencyPathBetweenArguments(
          sentence.getArgumentsInSentenceOrder().get(0),
          sentence.getArgumentsInSentenceOrder().get(1));

      // Compute the order the arguments appear in.
      if (path.size() == 2) {
        int[] argOrder = {1, 0};
        // If the second element points UP, the label of element 0 is checked; otherwise the label
        // of element 1 is.
        if (path.get(1).getDirection() == DependencyPathElement.Direction.UP) {
          argOrder = new int[] {0, 1};
        }

        String arg1 = sentence.getArgumentsInSentenceOrder().get(0).getConcept();
        // Check if the argument in the right position is attached with
        // an appositive connection.
        if (path.get(argOrder[0]).getParseNode().getLabelType().equals("appos")) {

          // Instantiate a syntax/semantics template for each argument pair and each
          // matching relation in the tuple.
          for (RelationInstance instance : example.getRelationInstances()) {
            // The rule is marked inverse when the concept of the first argument in sentence order
            // is not the relation's first argument, so the dependency becomes
            // "r-inv@rule:noun_noun" and the relation is read as (r y x).
            boolean inverse = !arg1.equals(instance.getArguments().get(0));
            String inverseString = inverse ? INVERSE_SUFFIX : "";
            String relationName = instance.getRelationName();
            String depName = relationName + inverseString + SEPARATOR + RULE_NOUN_NOUN;

            List<String> deps = Lists.newArrayList();
            deps.add(depName + " 1 0");
            deps.add(depName + " 2 1");

            String relationLf = null;
            if (inverse) {
              relationLf = "(" + relationName + " y x)";
            } else {
              relationLf = "(" + relationName + " x y)";
            }

            printBinaryRule(",{5} NP{1} (NP{0}\\NP{0}){1}",
                "(lambda $C $R (lambda $L (lambda x (exists y" + " (and ($L x) ($R y) "
                    + relationLf + ")))))",
                deps, lexicon);
          }
        }
      }
    }
    return lexicon;
  }

  /**
   * Recognises four path shapes between the two arguments; because of the else-if chain, at most
   * one fires per sentence. The shapes are: argument, TO/IN node, argument; a "to be" form, a noun
   * and a TO/IN node in the middle; a VBN partmod participle followed by TO/IN, which leads to
   * participle entries; and appos, TO/IN, pobj.
   */
  public static Set<String> initializePrepositions(GenlexExample example, KbSchema schema) {
    Set<String> lexicon = Sets.newHashSet();
    for (Sentence sentence : example.getSentences()) {
      List<DependencyPathElement> path = sentence.getDependencyPathBetweenArguments(
          sentence.getArgumentsInSentenceOrder().get(0),
          sentence.getArgumentsInSentenceOrder().get(1));
      if (path.size() == 3) {
        // Handle path with 2 arguments directly connected to a preposition.
        DependencyPathElement prepElement = path.get(1);
        if (PREP_FORMS.contains(prepElement.getPos())) {
          printPrepositionEntry(example, sentence, prepElement, lexicon);
        }
      } else if (path.size() == 5 
          && BE_FORMS.contains(path.get(1).getWord().toLowerCase())
          && path.get(2).getPos().startsWith("NN") && PREP_FORMS.contains(path.get(3).getPos())) {
        DependencyPathElement prepElement = path.get(3);
        printPrepositionEntry(example, sentence, prepElement, lexicon);
      } else if (path.size() == 4 
          && path.get(1).getPos().equals("VBN")
          && path.get(1).getParseNode().getLabelType().equals("partmod")
          && PREP_FORMS.contains(path.get(2).getPos())) {
        DependencyPathElement vbnElement = path.get(1);
        DependencyPathElement prepElement = path.get(2);
        printVbnEntry(example, sentence, vbnElement, prepElement, schema, lexicon);
      } else if (path.size() == 4 
          && path.get(1).getParseNode().getLabelType().equals("appos")
          && PREP_FORMS.contains(path.get(2).getPos()) 
          && path.get(3).getParseNode().getLabelType().startsWith("pobj")) {
        DependencyPathElement prepElement = path.get(2);
        printPrepositionEntry(example, sentence, prepElement, lexicon);
      }
    }
    return lexicon;
  }

  private static void printPrepositionEntry(GenlexExample example, Sentence sentence, 
      DependencyPathElement prepElement, Set<String> lexicon) { 
    // Compares the raw word, so only lowercase "to be" forms are excluded here.
    if (BE_FORMS.contains(prepElement.getWord())) {
      // Ignore "is" etc.
      return;
    }
    // Emits an NP-modifier entry and an N-modifier entry with the same head and logical form for
    // every relation instance. Example: relation r over (A, B) with A first in the sentence gives
    // the head "r@in" and (r x y). With B first, the head becomes "r-inv@in" and the relation (r y
    // x).
    for (RelationInstance instance : example.getRelationInstances()) {
      // Ensure that prepositions always have arguments in the right order (for English),
      // as this is a good prior.
      boolean sameOrder = instance.getArguments().get(0).equals(
          sentence.getArgumentsInSentenceOrder().get(0).getConcept());
      String inverseString = sameOrder ? "" : INVERSE_SUFFIX;

      String relationName = instance.getRelationName();
      String word = prepElement.getWord().toLowerCase();
      String npPredicateName = relationName + inverseString + SEPARATOR + word;
      String nPredicateName = relationName + inverseString + SEPARATOR + word;

      String headName = relationName + inverseString + SEPARATOR + word;
      List<String> deps = Lists.newArrayList(npPredicateName + " 1 1", npPredicateName + " 2 2");
      List<String> ndeps = Lists.newArrayList(nPredicateName + " 1 1", nPredicateName + " 2 2");

      String relationLf = null;
      if (sameOrder) {
        relationLf = "(" + relationName + " x y)";
      } else {
        relationLf = "(" + relationName + " y x)";
      }

      // In both templates $1 is the modified phrase bound to x and $2 is the prepositional object
      // bound to y.
      printLexiconEntry(word, "((NP{1}\\NP{1}){0}/NP{2}){0}", "(lambda $2 $1 "
          + "(lambda x (exists y (and ($2 y) ($1 x) " + relationLf + "))))", "0 " + headName, deps,
          lexicon);
      printLexiconEntry(word, "((N{1}\\N{1}){0}/N{2}){0}", "(lambda $2 $1"
          + " (lambda x (exists y (and ($2 y) ($1 x) " + relationLf + "))))", "0 " + headName, ndeps,
          lexicon);
    }
  }

  /**
   * Like printPrepositionEntry, but the head word is the participle and its templates take a PP
   * rather than an NP. A separate identity entry is also emitted for the preposition, headed by
   * the object's argument type. Example: "founded in" with relation r in the same order gives
   * heads "r@founded" and "T@in", where T is the type of r's second argument. The relation must
   * exist in the schema.
   */
  private static void printVbnEntry(GenlexExample example, Sentence sentence, 
      DependencyPathElement vbnElement, DependencyPathElement prepElement, KbSchema schema, 
      Set<String> lexicon) { 
    if (BE_FORMS.contains(prepElement.getWord()) || BE_FORMS.contains(vbnElement.getWord())) {
      return;
    }
    for (RelationInstance instance : example.getRelationInstances()) {
      // Ensure that prepositions always have arguments in the right order (for English),
      // as this is a good prior.
      boolean sameOrder = instance.getArguments().get(0).equals(
          sentence.getArgumentsInSentenceOrder().get(0).getConcept());
      String inverseString = sameOrder ? "" : INVERSE_SUFFIX;

      String relationName = instance.getRelationName();
      String vbnWord = vbnElement.getWord().toLowerCase();
      String predicateName = relationName + inverseString + SEPARATOR + vbnWord;
      String nPredicateName = relationName + inverseString + SEPARATOR + vbnWord;

      String headName = relationName + inverseString + SEPARATOR + vbnWord;
      List<String> deps = Lists.newArrayList(predicateName + " 1 1", predicateName + " 2 2");
      List<String> ndeps = Lists.newArrayList(nPredicateName + " 1 1", nPredicateName + " 2 2");

      List<Type> argTypes = schema.getPredicateByName(relationName).getArgumentTypes();
      // With the arguments in relation order the object is the relation's second argument;
      // otherwise it is the first.
      String objectArgType = sameOrder ? 
          argTypes.get(1).getName() : argTypes.get(0).getName();

      String relationLf = null;
      if (sameOrder) {
        relationLf = "(" + relationName + " x y)";
      } else {
        relationLf = "(" + relationName + " y x)";
      }

      printLexiconEntry(vbnWord, "((NP{1}\\NP{1}){0}/PP{2}){0}", "(lambda $2 $1 "
          + "(lambda x (exists y (and ($2 y) ($1 x) " + relationLf + "))))", "0 " + headName, deps,
          lexicon);
      printLexiconEntry(vbnWord, "((N{1}\\N{1}){0}/PP{2}){0}", "(lambda $2 $1"
          + " (lambda x (exists y (and ($2 y) ($1 x) " + relationLf + "))))", "0 " + headName, ndeps,
          lexicon);

      // Add a lexical entry for the preposition.
      String prepWord = prepElement.getWord().toLowerCase();
      String prepHead = objectArgType + SEPARATOR + prepWord;
      List<String> prepositionDepStrings = Lists.newArrayList(prepHead + " 1 1");
      printLexiconEntry(prepWord, "(PP{0}/NP{1}){0}", "(lambda $1 $1)", "0 " + prepHead,
          prepositionDepStrings, lexicon);
    }
  }

  /**
   * Two shapes trigger possessive entries. The first is a length-2 path whose first element has a
   * poss edge, where one argument directly possesses the other. The second is a length-4 path
   * through a "to be" form and a noun that ends in a poss edge. Both emit the same entries via
   * printPossessiveEntry.
   */
  public static Set<String> initializePossessives(GenlexExample example) {
    Set<String> lexicon = Sets.newHashSet();
    for (Sentence sentence : example.getSentences()) {
      List<DependencyPathElement> path = sentence.getDependencyPathBetweenArguments(
          sentence.getArgumentsInSentenceOrder().get(0),
          sentence.getArgumentsInSentenceOrder().get(1));
      if (path.size() == 2 && path.get(0).getParseNode().getLabelType().equals("poss")) {
        printPossessiveEntry(example, sentence, lexicon);
      } else if (path.size() == 4 
          && BE_FORMS.contains(path.get(1).getWord().toLowerCase())
          && path.get(2).getPos().startsWith("NN") 
          && path.get(3).getParseNode().getLabelType().equals("poss")) {
        printPossessiveEntry(example, sentence, lexicon);
      }
    }
    return lexicon;
  }

  private static void printPossessiveEntry(GenlexExample example, Sentence sentence, 
      Set<String> lexicon) {
    // Here the possessor is $2, bound to y, and it comes first in the sentence. When it is the
    // relation's first argument, the relation is therefore read as (r y x) and the "-inv" suffix
    // is added, the reverse of the preposition mapping. The word is always the literal "'s",
    // whatever token the sentence holds.
    for (RelationInstance instance : example.getRelationInstances()) {
      // Ensure that possessive always have arguments in the right order (for English),
      // as this is a good prior.
      boolean sameOrder = instance.getArguments().get(0).equals(
          sentence.getArgumentsInSentenceOrder().get(0).getConcept());

      String relationName = instance.getRelationName();
      String posWord = "'s";
      String inverseString = sameOrder ? INVERSE_SUFFIX : "";
      String predicateName = relationName + inverseString + SEPARATOR + posWord;

      String headName = relationName + inverseString + SEPARATOR + posWord;

      String relationLf = null;
      List<String> deps = Lists.newArrayList(predicateName + " 1 1", predicateName + " 2 2");
      if (sameOrder) {
        relationLf = "(" + relationName + " y x)";
      } else {
        relationLf = "(" + relationName + " x y)";
      }

      printLexiconEntry(posWord, "((NP{1}/N{1}){0}\\NP{2}){0}", 
          "(lambda $2 $1 (lambda x (exists y (and ($2 y) ($1 x) " + relationLf + "))))", 
          "0 " + headName, deps, lexicon);
    }
  }

  // Initialize all lexicon entries and rules for a given example.
  public static void initializeAll(GenlexExample example,
      Set<String> lexicon, Set<String> entityLexicon, Set<String> rules, 
      IndexedList<String> conceptEquivalenceClassDecisionList, 
      Multimap<List<String>, LexiconEntry> ccgbankLexicon, KbSchema schema) {
    // Entity entries go into their own set and are produced for every example, even one with no
    // relation instances.
    entityLexicon.addAll(initializeArguments(example, conceptEquivalenceClassDecisionList, schema));

    // Every pattern below reads relation instances, so examples without any are limited to entity
    // entries.
    if (example.getRelationInstances().size() > 0) {
      // Only compute other features if there are known relations between
      // the arguments.
      lexicon.addAll(initializeVerbs(example, ccgbankLexicon, schema));
      lexicon.addAll(initializeNouns(example, conceptEquivalenceClassDecisionList));
      lexicon.addAll(initializePrepositions(example, schema));
      lexicon.addAll(initializePossessives(example));

      rules.addAll(initializeNounCompoundRules(example));
    }
  }

  public static void main(String[] args) throws IOException {
    OptionParser parser = new OptionParser();
    // Every option is marked required, so parsing throws when any option is missing.
    OptionSpec<String> dataFilename = parser.accepts("data").withRequiredArg().ofType(
        String.class).required();
    OptionSpec<String> equivalenceFilename = parser.accepts("equivalences").withRequiredArg()
        .ofType(String.class).required();
    OptionSpec<String> ontology = parser.accepts("ontology")
        .withRequiredArg().ofType(String.class).required();

    OptionSpec<String> lexiconFilename = parser.accepts("lexiconOut").withRequiredArg()
        .ofType(String.class).required();

    OptionSpec<String> rulesFilename = parser.accepts("rulesOut").withRequiredArg()
        .ofType(String.class).required();
    OptionSpec<String> entityFilename = parser.accepts("entityOut").withRequiredArg()
        .ofType(String.class).required();

    OptionSpec<String> ccgbankLexiconOpt = parser.accepts("ccgbankLexicon")
        .withRequiredArg().ofType(String.class).required();
    
    OptionSet options = parser.parse(args);
    // Lexicon entries are keyed by their word lists; getSubcategorizations later looks spans up by
    // these keys.
    Multimap<List<String>, LexiconEntry> ccgbankLexicon = HashMultimap.create();
    for (String line : IoUtils.readLines(options.valueOf(ccgbankLexiconOpt))) {
      LexiconEntry entry = LexiconEntry.parseLexiconEntry(line);
      ccgbankLexicon.put(entry.getWords(), entry);
    }
    
    
    // Output files are created, or truncated, before any example is read.
    Writer lexiconWriter = new BufferedWriter(new FileWriter(options
        .valueOf(lexiconFilename)));
    Writer rulesWriter = new BufferedWriter(new FileWriter(options.valueOf(rulesFilename)));
    Writer entityWriter = new BufferedWriter(new FileWriter(options
        .valueOf(entityFilename)));
    try {

    // The decision list is read from the equivalences file. Its membership limits which categories
    // entity and noun entries may use, and its order is what getBestType ranks by.
    IndexedList<String> conceptEquivalenceDecisionList = 
        IndexedList.create(IoUtil.LoadFile(options.valueOf(equivalenceFilename)));

    KbSchema schema = KbSchema.fromKbDump(IOUtils.readLines(options.valueOf(ontology)));

    FileLineIterable iterable = FileLineIterable.fromFilename(options.valueOf(dataFilename));
    Set<String> lexicon = Sets.newHashSet();
    Set<String> entityLexicon = Sets.newHashSet();
    Set<String> rules = Sets.newHashSet();
    // Each input line holds one serialized example.
    for (String line : iterable) {
      GenlexExample example = GenlexExample.parseFrom(line);
      // The sets are cleared for every example, so duplicates are removed only within one example;
      // an entry produced again by a later example is written again.
      lexicon.clear();
      rules.clear();
      entityLexicon.clear();
      
      initializeAll(example, lexicon, entityLexicon, rules, 
          conceptEquivalenceDecisionList, ccgbankLexicon, schema);
      
      for (String entry : lexicon) {
        lexiconWriter.write(entry);
        lexiconWriter.write("\n");
      }
      for (String entry : entityLexicon) {
        entityWriter.write(entry);
        entityWriter.write("\n");
      }
      for (String entry : rules) {
        rulesWriter.write(entry);
        rulesWriter.write("\n");
      }

      // Flushing after each example makes output reach the files as processing goes rather than
      // only at close.
      lexiconWriter.flush();
      entityWriter.flush();
      rulesWriter.flush();
    }
    
    // Print static resources.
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
      // Runs whether or not processing succeeded, so all three writers are closed and their
      // buffers written out.
      lexiconWriter.close();
      rulesWriter.close();
      entityWriter.close();
    }
  }
}
