/*
 * Trains a CCG semantic parser from dependency-parsed sentences linked to a knowledge base plus
 * CCGbank data, and serializes it to the file named by the parserModel property. tinkerToyRun
 * drives everything: initializeFromProperties fills the fields, including the syntactic parser,
 * the supertagger and the rewritten CCGbank lexicon and rules. Then the KB schema and an in-memory
 * FastKb are built from the Theo KB, and sentences are grouped by the sorted pair of concepts they
 * mention. Pairs with a known relation become weakly supervised examples, from which GenlexCcg
 * induces lexicon entries and rules. Those are merged with the CCGbank material and trained by
 * stochastic gradient. The fields must be filled before any later step runs.
 */
package edu.cmu.ml.rtw.semparsett;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.jayantkrish.jklol.ccg.CcgBinaryRule;
import com.jayantkrish.jklol.ccg.CcgCategory;
import com.jayantkrish.jklol.ccg.CcgExactInference;
import com.jayantkrish.jklol.ccg.CcgFeatureFactory;
import com.jayantkrish.jklol.ccg.CcgInference;
import com.jayantkrish.jklol.ccg.CcgParser;
import com.jayantkrish.jklol.ccg.CcgSyntaxTree;
import com.jayantkrish.jklol.ccg.CcgUnaryRule;
import com.jayantkrish.jklol.ccg.HeadedSyntacticCategory;
import com.jayantkrish.jklol.ccg.LexiconEntry;
import com.jayantkrish.jklol.ccg.SupertaggingCcgParser;
import com.jayantkrish.jklol.ccg.chart.ChartCost;
import com.jayantkrish.jklol.ccg.cli.TrainCcg;
import com.jayantkrish.jklol.ccg.data.CcgExampleFormat;
import com.jayantkrish.jklol.ccg.data.CcgbankSyntaxTreeFormat;
import com.jayantkrish.jklol.ccg.lambda.Expression;
import com.jayantkrish.jklol.ccg.lambda.ExpressionParser;
import com.jayantkrish.jklol.ccg.lambda.LambdaExpression;
import com.jayantkrish.jklol.ccg.supertag.Supertagger;
import com.jayantkrish.jklol.cvsm.ccg.DavidsonianCcgParseAugmenter;
import com.jayantkrish.jklol.data.DataFormat;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.training.GradientOptimizer;
import com.jayantkrish.jklol.training.LogFunction;
import com.jayantkrish.jklol.training.LogFunctions;
import com.jayantkrish.jklol.training.StochasticGradientTrainer;
import com.jayantkrish.jklol.util.CountAccumulator;
import com.jayantkrish.jklol.util.IndexedList;
import com.jayantkrish.jklol.util.IntMultimap;
import com.jayantkrish.jklol.util.IoUtils;
import com.jayantkrish.jklol.util.Pseudorandom;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.course.TinkerToyStub;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationTrainingExample;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.users.jayantk.DependencyParseConceptFilter;
import edu.cmu.ml.rtw.users.jayantk.EntityLinkedSentence;
import edu.cmu.ml.rtw.users.jayantk.EntityLinkedWeakSupExample;
import edu.cmu.ml.rtw.users.jayantk.Mention;
import edu.cmu.ml.rtw.users.jayantk.Sentence;
import edu.cmu.ml.rtw.users.jayantk.ccg.CcgSemanticFeatureFactory;
import edu.cmu.ml.rtw.users.jayantk.ccg.EntityLinkedCcgExample;
import edu.cmu.ml.rtw.users.jayantk.ccg.EntityLinkedCcgExampleFormat;
import edu.cmu.ml.rtw.users.jayantk.ccg.MentionCcgParser;
import edu.cmu.ml.rtw.users.jayantk.ccg.ParametricMentionCcgParser;
import edu.cmu.ml.rtw.users.jayantk.extract.CcgOrConstraintOracle;
import edu.cmu.ml.rtw.users.jayantk.extract.GenlexCcg;
import edu.cmu.ml.rtw.users.jayantk.extract.GenlexDepParseMalt;
import edu.cmu.ml.rtw.users.jayantk.extract.RelationInstance;
import edu.cmu.ml.rtw.users.jayantk.extract.TrainCcgWeakSup;
import edu.cmu.ml.rtw.users.jayantk.kb.FastKb;
import edu.cmu.ml.rtw.users.jayantk.kb.KbSchema;
import edu.cmu.ml.rtw.users.jayantk.scripts.TagMentions;
import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;
import edu.cmu.ml.rtw.util.Properties;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SemparseTrainerTinkerToy implements TinkerToy {
  private static Logger log = Logger.getLogger(TinkerToyStub.class);
	/**
	 * Initialized by tinkerToyRun before any KB lookup, since the KbUtility and KbManipulation
	 * calls below read through it.
	 */
	protected TheoKB theoKB = new TheoKB();
	
	/* Properties */
	private String parsedSentenceDir;
	/**
	 * Holds one element, the parsedSentenceDir property value itself, which tagMentionsInSentences
	 * treats as a file to read.
	 */
	private List<String> parsedSentenceFilenames;
	private int maximumSubsetSize;
	private int maximumSentenceLength;
	private int maximumDependencyPathLength;
	private double trainingSubsample;
  /**
   * Shared by the syntactic parser and by trainParser, which uses it again to supertag the
   * training examples.
   */
  private Supertagger supertagger;
  /**
   * Built once from properties and handed to GenlexCcg, so lexicon induction parses with this
   * model rather than with the one being trained.
   */
  private SupertaggingCcgParser syntacticCcgParser;
  
  // Training data 
  private List<EntityLinkedWeakSupExample> ccgbankTrainingData;
  /**
   * CCGbank lexicon entries whose logical forms were regenerated from their syntactic categories;
   * they are kept apart from the induced semantic lexicon and passed to trainParser as their own
   * list.
   */
  private List<LexiconEntry> ccgbankLexicon;
  private List<CcgBinaryRule> ccgbankBinaryRules;
  private List<CcgUnaryRule> ccgbankUnaryRules;
  private double trainingSupertaggerThreshold;
  private int trainingBeamSize;
  private int trainingMaxParseTimeMillis;
  private int trainingMaxChartSize;
  private int trainingParserThreads;
  /**
   * Passed as-is to CcgOrConstraintOracle.
   */
  private boolean trainingDependencyParseConstraint;
  /**
   * Multiplied by the number of examples in trainParser to give the total count of optimizer
   * iterations.
   */
  private int trainingIterations;
  
	/**
	 * Syntax of every type category made by buildTypeCategoryMap: a noun whose head is variable 0.
	 */
	private static HeadedSyntacticCategory NOUN_CAT = HeadedSyntacticCategory.parseFrom("N{0}");
  
	@Override
  public void tinkerToyRun(TinkerToyServices tts) throws Exception {
    Properties properties = tts.getProperties();
    theoKB.initializeTheo();
    theoKB.useTinkerToyServices(tts);
    
    initializeFromProperties(properties);
    
    KbSchema schema = initializeKbSchema();
    FastKb kb = initializeKb(schema);
    System.out.println(kb.getConcepts().size() + " concepts");
    System.out.println(kb.getLiterals().size() + " literal strings");
    System.out.println(kb.getRelationInstances().size() + " relation instances");
    
    // Keys are sorted concept-name lists, so sentences mentioning the same concepts in either
    // order share one key; a HashMultimap drops a sentence equal to one already stored under that
    // key.
    Multimap<List<String>, EntityLinkedSentence> entityPairMentions = HashMultimap.create();
    tagMentionsInSentences(parsedSentenceFilenames, kb, entityPairMentions);
    
    List<EntityLinkedWeakSupExample> semanticTrainingExamples =
        buildTrainingExamples(entityPairMentions, kb);
    
    List<LexiconEntry> semanticLexiconEntries = Lists.newArrayList();
    List<CcgBinaryRule> binaryRules = Lists.newArrayList();
    List<CcgUnaryRule> unaryRules = Lists.newArrayList();
    generateLexiconCcg(semanticTrainingExamples, semanticLexiconEntries, binaryRules, unaryRules);
    
    // A fresh list, so trainParser's in-place shuffle does not reorder semanticTrainingExamples or
    // ccgbankTrainingData.
    List<EntityLinkedWeakSupExample> trainingExamples = Lists.newArrayList();
    trainingExamples.addAll(semanticTrainingExamples);
    trainingExamples.addAll(ccgbankTrainingData);

    // CCGbank rules are appended after generateLexiconCcg has filled the lists, so induction only
    // ever adds induced rules.
    binaryRules.addAll(ccgbankBinaryRules);
    unaryRules.addAll(ccgbankUnaryRules);
    
    for (LexiconEntry entry : ccgbankLexicon) {
      System.out.println(entry);
    }
    for (LexiconEntry entry : semanticLexiconEntries) {
      System.out.println(entry);
    }

    // Train the parser and write it where SemparseTinkerToy reads it.
    IoUtils.serializeObjectToFile(trainParser(trainingExamples, ccgbankLexicon, semanticLexiconEntries,
        binaryRules, unaryRules, schema), properties.getProperty("parserModel"));
  }
	
  /**
   * Reads every property with no defaults, then loads three groups: the syntactic parser, the
   * CCGbank examples, lexicon and rules (rewritten with new logical forms), and the training
   * settings.
   */
  private void initializeFromProperties(Properties properties) {
    parsedSentenceDir = properties.getProperty("parsedSentenceDir");
    parsedSentenceFilenames = Lists.newArrayList(parsedSentenceDir);
    maximumSubsetSize = properties.getPropertyIntegerValue("maximumSubsetSize");
    maximumSentenceLength = properties.getPropertyIntegerValue("maximumSentenceLength");
    maximumDependencyPathLength = properties.getPropertyIntegerValue("maximumDependencyPathLength");
    trainingSubsample = properties.getPropertyDoubleValue("trainingSubsample");
    
    // Parser for syntactic information
    String syntacticCcgParserModel = properties.getProperty("syntacticCcgParserModel");
    String syntacticCcgParserSupertagger = properties.getProperty("syntacticCcgParserSupertagger");
    double[] multitagThresholds = properties.getPropertyDoubleValueArray("supertaggerMultitagThresholds");
    int maxParseTimeMillis = properties.getPropertyIntegerValue("maxParseTimeMillis");
    int parserThreads = properties.getPropertyIntegerValue("parserThreads");

    CcgParser parser = IoUtils.readSerializedObject(syntacticCcgParserModel, CcgParser.class);
    supertagger = IoUtils.readSerializedObject(syntacticCcgParserSupertagger, Supertagger.class);
    // The parser combines the serialized CCG model, exact inference bounded by maxParseTimeMillis
    // and parserThreads, and the supertagger with its multitag thresholds.
    CcgInference inferenceAlg = new CcgExactInference(null, maxParseTimeMillis,
        1000000, parserThreads);
    syntacticCcgParser = new SupertaggingCcgParser(parser, inferenceAlg, supertagger, 
        multitagThresholds);
    
    // Training data: CCGbank
    String ccgbankSyntacticCategoryMarkup = properties.getProperty("ccgbankSyntacticCategoryMarkup");
    String ccgbankTrainingDataPath = properties.getProperty("ccgbankTrainingData");
    DataFormat<CcgSyntaxTree> syntaxTreeReader = new CcgbankSyntaxTreeFormat(TrainCcg.readSyntaxMap(ccgbankSyntacticCategoryMarkup), 
        CcgbankSyntaxTreeFormat.DEFAULT_CATEGORIES_TO_STRIP);
    EntityLinkedCcgExampleFormat format = new EntityLinkedCcgExampleFormat(false, false, 
        new CcgExampleFormat(syntaxTreeReader, true));
    List<EntityLinkedCcgExample> unfilteredFullSupExamples = format.parseFromFile(ccgbankTrainingDataPath);
    
    ccgbankTrainingData = Lists.newArrayList();
    // Each CCGbank sentence becomes a one-sentence example carrying its gold syntax tree and the
    // relation instances, concept names and categories stored on the sentence, so it trains
    // alongside the KB-linked examples.
    for (EntityLinkedCcgExample filteredExample : unfilteredFullSupExamples) {
      EntityLinkedSentence sentence = filteredExample.getEntityLinkedSentence();
      List<EntityLinkedSentence> sentences = Arrays.asList(sentence);
      List<CcgSyntaxTree> trees = Arrays.asList(filteredExample.getSyntacticParse());
      EntityLinkedWeakSupExample example = new EntityLinkedWeakSupExample(sentences, trees, false, false, 
          sentence.getRelationInstances(), sentence.getConceptNames(), sentence.getConceptCategories());
      ccgbankTrainingData.add(example);
    }
    
    // Read in the constraints on parsing.
    String ccgbankLexiconPath = properties.getProperty("ccgbankLexicon");
    String ccgbankRulesPath = properties.getProperty("ccgbankRules");

    List<LexiconEntry> originalCcgbankEntries = LexiconEntry.parseLexiconEntries(IoUtils.readLines(ccgbankLexiconPath));
    ccgbankLexicon = Lists.newArrayList();
    // Only the logical form changes: a predicate named by the words joined with underscores, so an
    // entry for the words "New" and "York" gets the predicate New_York. Syntax, subjects, argument
    // numbers, objects and assignment are carried over unchanged.
    for (LexiconEntry originalEntry : originalCcgbankEntries) {
      CcgCategory category = originalEntry.getCategory();
      String pred = Joiner.on("_").join(originalEntry.getWords());
      LambdaExpression newLf = (LambdaExpression) DavidsonianCcgParseAugmenter.logicalFormFromSyntacticCategory(
          category.getSyntax(), pred);
      CcgCategory newCategory = new CcgCategory(category.getSyntax(), newLf, category.getSubjects(),
          category.getArgumentNumbers(), category.getObjects(), category.getAssignment());
      ccgbankLexicon.add(new LexiconEntry(originalEntry.getWords(), newCategory));
    }

    // parseBinaryAndUnaryRules fills both lists from the same lines, which are then rebuilt below
    // with Davidsonian logical forms.
    List<CcgBinaryRule> originalBinaryRules = Lists.newArrayList();
    List<CcgUnaryRule> originalUnaryRules = Lists.newArrayList();
    CcgBinaryRule.parseBinaryAndUnaryRules(IoUtils.readLines(ccgbankRulesPath), originalBinaryRules, 
        originalUnaryRules);
    ccgbankBinaryRules = Lists.newArrayList();
    ccgbankUnaryRules = Lists.newArrayList();
    // Each binary rule keeps its categories, subjects, argument numbers, objects and combinator
    // type, and gains a logical form derived from the left, right and parent categories and the
    // combinator.
    for (CcgBinaryRule rule : originalBinaryRules) {
      HeadedSyntacticCategory left = rule.getLeftSyntacticType();
      HeadedSyntacticCategory right = rule.getRightSyntacticType();
      HeadedSyntacticCategory parent = rule.getParentSyntacticType();
      LambdaExpression newLf = DavidsonianCcgParseAugmenter.logicalFormFromBinaryRule(left, right,
          parent, rule.getCombinatorType());

      ccgbankBinaryRules.add(new CcgBinaryRule(left, right, parent, newLf,
          Arrays.asList(rule.getSubjects()), Arrays.asList(rule.getSubjectSyntacticCategories()),
          Ints.asList(rule.getArgumentNumbers()), Ints.asList(rule.getObjects()),
          rule.getCombinatorType()));
    }

    // Unary rules get a logical form derived from their input and result categories alone.
    for (CcgUnaryRule rule : originalUnaryRules) {
      HeadedSyntacticCategory input = rule.getInputSyntacticCategory();
      HeadedSyntacticCategory result = rule.getResultSyntacticCategory();
      LambdaExpression newLf = DavidsonianCcgParseAugmenter.logicalFormFromUnaryRule(input, result);
      ccgbankUnaryRules.add(new CcgUnaryRule(input, result, newLf));
    }

    // Parameters for training the parser.
    trainingSupertaggerThreshold = properties.getPropertyDoubleValue("trainingSupertaggerThreshold");
    trainingBeamSize = properties.getPropertyIntegerValue("trainingBeamSize");
    trainingMaxParseTimeMillis = properties.getPropertyIntegerValue("trainingMaxParseTimeMillis");
    trainingMaxChartSize = properties.getPropertyIntegerValue("trainingMaxChartSize");
    trainingParserThreads = properties.getPropertyIntegerValue("trainingParserThreads");
    trainingDependencyParseConstraint = properties.getPropertyBooleanValue("trainingDependencyParseConstraint");
    trainingIterations = properties.getPropertyIntegerValue("trainingIterations");
  }
  
  /**
   * Categories are added to predicateNames before relations, so they take the lower indices. Each
   * category's single argument type is its own name, and each relation gets two, domain then
   * range. Generalizations come from the KB's generalizations slot. The mutex multimap is passed
   * to KbSchema without entries.
   */
  private KbSchema initializeKbSchema() {
    IndexedList<String> predicateNames = IndexedList.create();
    ListMultimap<String, String> argtypes = ArrayListMultimap.create();
    Multimap<String, String> generalizations = HashMultimap.create();
    Multimap<String, String> mutex = HashMultimap.create();
    
    for (RTWValue value : KbUtility.getConceptCategories(false)) {
      String categoryName = value.asString();
      predicateNames.add(categoryName);
      argtypes.put(categoryName, categoryName);
      for (RTWStringValue generalization : KbManipulation.getValue("generalizations", value).stringIter()) {
        generalizations.put(categoryName, generalization.asString());
      }
    }
    
    for (RTWValue value : KbUtility.getConceptRelations(false)) {
      String relationName = value.asString();
      predicateNames.add(relationName);
      // intoString is applied to the domain and range values, while category and relation names
      // use asString.
      String domain = KbManipulation.getValue("domain", relationName).intoString();
      String range = KbManipulation.getValue("range", relationName).intoString();
      argtypes.putAll(relationName, Lists.newArrayList(domain, range));
      for (RTWStringValue generalization : KbManipulation.getValue("generalizations", value).stringIter()) {
        generalizations.put(relationName, generalization.asString());
      }
    }
    
    log.debug("KB schema:");
    for (String predicateName : predicateNames) {
      log.debug(predicateName);
      log.debug("  gens: " + generalizations.get(predicateName));
      log.debug("  args: " + argtypes.get(predicateName));
    }
    
    IndexedList<RelationType> relationTypes = KbSchema.buildTypes(predicateNames, generalizations, argtypes);
    return new KbSchema(relationTypes, mutex);
  }
  
  /**
   * Every promoted concept is indexed, with its lowercased literal strings and its generalization
   * predicates. Then every schema predicate is added as a concept so that relation names resolve
   * through the same concept index. Relation instances are last, keyed by the index pair (arg1,
   * arg2).
   */
  private FastKb initializeKb(KbSchema schema) {
    // Load an entire FastKb into memory.
    IndexedList<String> concepts = new IndexedList<String>();
    IndexedList<String> literalStrings = new IndexedList<String>();
    Multimap<Integer, Integer> literalConceptMap = IntMultimap.create();
    Multimap<Integer, Integer> conceptGeneralizations = IntMultimap.create();
    
    RTWValue everythingCategory = KbManipulation.getValue("conceptCategory", "everypromotedthing").needScalar();    
    Iterator<RTWValue> instanceIterator = KbUtility.getCategoryInstanceIterator(
        everythingCategory, true, false, true);
    while (instanceIterator.hasNext()) {
      RTWValue concept = instanceIterator.next();
      String conceptName = concept.asString();
      
      concepts.add(conceptName);
      // IndexedList.add does not create a second index for a name it already holds, so the index
      // is looked up rather than assumed to be size minus one.
      int conceptIndex = concepts.getIndex(conceptName);

      // Get literal strings for this concept. 
      for (String literalString : KbUtility.getLiteralStrings(concept, null)) {
        // FastKb looks literals up lowercased.
        literalString = literalString.toLowerCase();
        literalStrings.add(literalString);
        int literalIndex = literalStrings.getIndex(literalString);
        // One literal string shared by two concepts keeps one index mapped to both concept indices
        // through the multimap.
        literalConceptMap.put(literalIndex, conceptIndex);
        System.out.println(literalString + " -> " + conceptName);
      }
      
      // Get generalizations for this concept.
      for (RTWStringValue generalization : KbManipulation.getValue("generalizations", concept).stringIter()) {
        // Generalizations are stored as schema predicate indices, not concept indices, so a
        // concept's category membership is read against the schema.
        int predicateIndex = schema.getPredicateIndex(generalization.asString());
        conceptGeneralizations.put(conceptIndex, predicateIndex);
        System.out.println(conceptName + " -> " + generalization.asString());
      }
    }
    
    // Add every predicate of the schema as a concept that generalizes to itself.
    for (RelationType predicate : schema.getPredicates()) {
      String predicateName = predicate.getName();
      // Adding predicates here is required before the relation loop below, which calls
      // concepts.getIndex on each relation name.
      concepts.add(predicateName);
      int conceptIndex = concepts.getIndex(predicateName);
      int predicateIndex = schema.getPredicateIndex(predicateName);
      
      conceptGeneralizations.put(conceptIndex, predicateIndex);
    }

    // We do not have negative relations.
    int[] conceptRelationCounts = new int[concepts.size()];
    Arrays.fill(conceptRelationCounts, 0);
    
    // Get instance relations
    Map<List<Integer>, Integer> instances = Maps.newHashMap();
    Iterator<RelationTrainingExample> relationIterator = KbUtility.getRelationTrainingDataIterator(null, false, null);
    while (relationIterator.hasNext()) {
      RelationTrainingExample example = relationIterator.next();
      
      String arg1Name = example.getArg1().asString();
      String arg2Name = example.getArg2().asString();
      // Pairs with an argument outside the promoted concepts are skipped, because both must have
      // an index to form the key.
      if (concepts.contains(arg1Name) && concepts.contains(arg2Name)) {
        int arg1Index = concepts.getIndex(arg1Name);
        int arg2Index = concepts.getIndex(arg2Name);
        for (RTWValue value : example.getPositiveRelations()) {
          String relationName = value.asString();
          int relationIndex = concepts.getIndex(relationName);
          // The map holds one relation per ordered pair; when a pair has several positive
          // relations, the last one put replaces the earlier ones.
          instances.put(Ints.asList(arg1Index, arg2Index), relationIndex);
        }
      }
    }

    return new FastKb(schema, concepts, literalStrings, literalConceptMap,
        conceptGeneralizations, instances, conceptRelationCounts);
  }
  
	/**
	 * For each parsed sentence, finds all concept mentions, then the sentences whose concepts are
	 * joined by short dependency paths. Each is converted to an EntityLinkedSentence that carries
	 * every mention in the sentence, and filed under its sorted concept names. A file that throws
	 * IOException is reported on stderr and skipped, so the other files are still processed.
	 */
	private void tagMentionsInSentences(List<String> inputFilenames, 
      FastKb kb, Multimap<List<String>, EntityLinkedSentence> entityPairMentions) {
    // For each pair of related entities, we will accumulate short dependency paths 
    // between each of them.

    DependencyParseConceptFilter filter = new DependencyParseConceptFilter(kb,
        maximumSubsetSize, maximumSentenceLength, maximumDependencyPathLength, 
        trainingSubsample, "\\s+", "/");
    for (String parseFilename : inputFilenames) {
      try {
        System.err.println("Processing: " + parseFilename);
        List<String> parsedSentences = DependencyParseConceptFilter.reformatMaltToNormal(
            parseFilename);
        for (String parsedSentence : parsedSentences) {
          // Get a list of conceptMentions for this sentence.
          List<Mention> allMentions = Lists.newArrayList(filter.findConcepts(
              parsedSentence, false));

          // Filter the O(n^2) set of dependency paths between pairs of concepts.
          Set<Sentence> shortDependencyPathSentences = filter.findConceptsWithRelations(
              parsedSentence, true, true);
          // Map each shortDependencyPathConcept to a EntityLinkedSentence
          for (Sentence sentence : shortDependencyPathSentences) {
            List<String> argumentConcepts = Lists.newArrayList(sentence.getArgumentConcepts());
            // Sorting makes the key independent of mention order, so "b" before "a" and "a" before
            // "b" both file under [a, b]; the direction is recovered later through
            // getRelationInstancesAnyOrder.
            Collections.sort(argumentConcepts);
            EntityLinkedSentence elSentence = TagMentions.getEntityLinkedSentence(
                sentence.getDependencyParseString(), sentence.getArguments(), allMentions, kb);
            entityPairMentions.put(argumentConcepts, elSentence);
          }
        }
      } catch (IOException e) {
        System.err.println("Could not read file: " + parseFilename);
      }
    }
	}
	
	/**
	 * Builds one example per concept pair that has at least one relation instance in the KB, in
	 * either argument order; pairs with none are dropped. Each example carries every sentence
	 * gathered for that pair, the concepts' generalization names and their literal strings as
	 * supervision.
	 */
	private List<EntityLinkedWeakSupExample> buildTrainingExamples(
	    Multimap<List<String>, EntityLinkedSentence> entityPairMentions, FastKb kb) {
	  List<EntityLinkedWeakSupExample> trainingExamples = Lists.newArrayList();
    for (List<String> key : entityPairMentions.keySet()) {
      List<RelationInstance> relationInstances = kb.getRelationInstancesAnyOrder(key);
      if (relationInstances.size() > 0) {
        Multimap<String, String> conceptGeneralizations = HashMultimap.create();
        for (String concept : key) {
          for (RelationType generalization : kb.getAllConceptGeneralizations(concept)) {
            conceptGeneralizations.put(concept, generalization.getName());
          }
        }
        Multimap<String, String> conceptNames = HashMultimap.create();
        for (String concept : key) {
          conceptNames.putAll(concept, kb.getLiteralStringsForConcept(concept));
        }
        System.out.println(key + " " + relationInstances);
        System.out.println(conceptGeneralizations);
        System.out.println(conceptNames);
        List<EntityLinkedSentence> sentences = Lists.newArrayList(entityPairMentions.get(key)); 
        for (EntityLinkedSentence sentence : sentences) {
          System.out.println("   " + sentence.getDependencyParseString());
        }
        // These sentences have no gold syntax, so the tree list holds nulls, one per sentence,
        // keeping both lists the same length as the example expects.
        List<CcgSyntaxTree> syntacticTrees = Collections.nCopies(sentences.size(), null);
        EntityLinkedWeakSupExample example = new EntityLinkedWeakSupExample(sentences, syntacticTrees,
            true, false, relationInstances, conceptNames, conceptGeneralizations);
        trainingExamples.add(example);
      }
    }
    
    return trainingExamples;
	}

	/**
	 * Runs GenlexDepParseMalt over the examples into string sets seeded with the schema predicates
	 * as concept equivalences, and only prints the results; nothing is returned or stored on the
	 * object.
	 */
	private void generateLexicon(List<EntityLinkedWeakSupExample> trainingExamples, FastKb kb) {
	  System.out.println("generating lexicon");
    List<String> predicateNames = Lists.newArrayList();
    for (RelationType relationType : kb.getSchema().getPredicates()) {
      predicateNames.add(relationType.getName());
    }
    IndexedList<String> conceptEquivalences = IndexedList.create(predicateNames);

    Multimap<List<String>, LexiconEntry> ccgbankLexicon = HashMultimap.create();

    Set<String> lexicon = Sets.newHashSet();
    Set<String> entityLexicon = Sets.newHashSet();
    Set<String> rules = Sets.newHashSet();
    for (EntityLinkedWeakSupExample example : trainingExamples) {
      GenlexDepParseMalt.initializeAll(example, lexicon, entityLexicon, rules,
          conceptEquivalences, ccgbankLexicon, kb.getSchema());
    }
    
    for (String lexiconEntry : lexicon) {
      System.out.println(lexiconEntry);
    }
    for (String lexiconEntry : entityLexicon) {
      System.out.println(lexiconEntry);
    }
    for (String lexiconEntry : rules) {
      System.out.println(lexiconEntry);
    }
	}
	
	/**
	 * Runs GenlexCcg on every sentence of every example and adds the induced entries and rules to
	 * the three caller-owned accumulator lists. Counting goes through per-sentence sets, so one
	 * sentence adds at most one count per distinct entry or rule.
	 */
	private void generateLexiconCcg(List<EntityLinkedWeakSupExample> trainingExamples,
	    List<LexiconEntry> lexiconEntryAccumulator, 
	    List<CcgBinaryRule> binaryRuleAccumulator,
	    List<CcgUnaryRule> unaryRuleAccumulator) {
	  GenlexCcg genlexCcg = new GenlexCcg(syntacticCcgParser);

    CountAccumulator<LexiconEntry> entryCounts = CountAccumulator.create();
    CountAccumulator<CcgBinaryRule> binaryRuleCounts = CountAccumulator.create();
    CountAccumulator<CcgUnaryRule> unaryRuleCounts = CountAccumulator.create();
    Set<LexiconEntry> entries = Sets.newHashSet();
    Set<CcgBinaryRule> binaryRules = Sets.newHashSet();
    Set<CcgUnaryRule> unaryRules = Sets.newHashSet();
    for (EntityLinkedWeakSupExample example : trainingExamples) {
      for (Sentence sentence : example.getSentences()) {
        // The scratch sets are cleared before each sentence so counts from one sentence do not
        // carry into the next.
        entries.clear();
        binaryRules.clear();
        unaryRules.clear();
        genlexCcg.genlex(example, sentence, entries, binaryRules, unaryRules);
        entryCounts.incrementByOne(entries);
        binaryRuleCounts.incrementByOne(binaryRules);
        unaryRuleCounts.incrementByOne(unaryRules);
      }
    }
      
    // Threshold 0 passes every key counted at least once, so each entry or rule produced by any
    // sentence is kept, once.
    lexiconEntryAccumulator.addAll(entryCounts.getKeysAboveCountThreshold(0));
    binaryRuleAccumulator.addAll(binaryRuleCounts.getKeysAboveCountThreshold(0));
    unaryRuleAccumulator.addAll(unaryRuleCounts.getKeysAboveCountThreshold(0));
	}

	/**
	 * Builds the parametric parser from the CCGbank, entity and semantic lexicons and the rules,
	 * then supertags the shuffled examples. Training runs stochastic gradient with L2
	 * regularization against a CcgOrConstraintOracle, returning the parser for the learned
	 * parameters. The examples list passed in is shuffled in place.
	 */
	private MentionCcgParser trainParser(List<EntityLinkedWeakSupExample> examples, 
	    List<LexiconEntry> ccgbankLexicon, List<LexiconEntry> semanticLexicon, 
	    List<CcgBinaryRule> binaryRules, List<CcgUnaryRule> unaryRules, KbSchema schema) {

    List<LexiconEntry> entityLexicon = Lists.newArrayList();
    // The entity lexicon holds this entry, with category N{0}, and the type categories below.
    entityLexicon.add(LexiconEntry.parseLexiconEntry(
        "\"dummy-entity-entry\",\"N{0}\",,\"0 dummy-entity-entry\","));

    // Pull out a list of POS tags from the sentences.
    Set<String> posTagSet = Sets.newHashSet();
    for (EntityLinkedWeakSupExample example : examples) {
      for (Sentence sentence : example.getSentences()) {
        // POS tags from every sentence, root excluded, go into the feature set so the parser
        // family has parameters for each tag it will see.
        posTagSet.addAll(Arrays.asList(sentence.getPosNoRoot()));
      }
    }
    
    // Create the parameter family.
    CcgFeatureFactory featureFactory = new CcgSemanticFeatureFactory(schema, true);
    // Only one-argument predicates appear in this map, so the entity lexicon gains one N{0} entry
    // per KB category, keyed by the category name as its single word.
    Map<String, CcgCategory> typeCategoryMap = buildTypeCategoryMap(schema);
    // Their heads (the types) become parser predicates through the entity lexicon, as in
    // TrainCcgWeakSup's; parseFromLexicons keeps only the types the parser's predicates hold.
    for (Map.Entry<String, CcgCategory> type : typeCategoryMap.entrySet()) {
      entityLexicon.add(new LexiconEntry(Arrays.asList(type.getKey()), type.getValue()));
    }
    Multimap<String, String> generalizationMap = schema.getGeneralizationMap();
    Multimap<String, String> argTypeMap = schema.getArgTypeMap();
    ParametricMentionCcgParser family = ParametricMentionCcgParser.parseFromLexicons(ccgbankLexicon,
        entityLexicon, semanticLexicon, typeCategoryMap, binaryRules, unaryRules,
        featureFactory, posTagSet, true, null, false, true, generalizationMap, argTypeMap);

    // Shuffling with the shared Pseudorandom source keeps the example order reproducible when that
    // source is seeded; it also mixes CCGbank and KB-linked examples.
    Collections.shuffle(examples, Pseudorandom.get());
    
    // Supertag the example as to reduce the search space during training.
    examples = TrainCcgWeakSup.supertagExamples(examples, supertagger,
        trainingSupertaggerThreshold);
    
    // A parser built from fresh sufficient statistics is used only to derive the predicate
    // dependency map for the oracle; the trained model is built at the end.
    MentionCcgParser mentionParser = family.getModelFromParameters(family.getNewSufficientStatistics());
    Multimap<String, String> predicateDependencyMap = mentionParser.buildPredicateDependencyMap();
    ChartCost semanticChartFilter = null;
    CcgOrConstraintOracle oracle = new CcgOrConstraintOracle(family,
        trainingBeamSize, "special:equals", schema, semanticChartFilter, 
        predicateDependencyMap, trainingMaxParseTimeMillis,
        trainingMaxChartSize, trainingParserThreads, trainingDependencyParseConstraint, false);

    // With 5 passes and 400 examples this gives 2000 iterations, so trainingIterations acts as a
    // pass count when each iteration uses one example.
    int numIterations = trainingIterations * examples.size();
    LogFunction log = LogFunctions.getLogFunction();
    GradientOptimizer trainer = StochasticGradientTrainer.createWithStochasticL2Regularization(
        numIterations, 1, 0.01, false, true, 0.0, 0.0, log);

    // Training starts from the oracle's initial gradient statistics, and the returned parameters
    // replace them wholesale in the final model.
    SufficientStatistics initialParameters = oracle.initializeGradient();
    SufficientStatistics parameters = trainer.train(oracle, initialParameters, examples);

    return family.getModelFromParameters(parameters);
	}

  /**
   * For each one-argument predicate, makes a noun category whose logical form applies the
   * predicate to its argument; for a category named city the form is (lambda x (city x)). Its one
   * assignment set holds that name, and the subject, argument and object lists are empty.
   */
  private Map<String, CcgCategory> buildTypeCategoryMap(KbSchema schema) {
    Map<String, CcgCategory> typeCategoryMap = Maps.newHashMap();
    for (RelationType relation : schema.getPredicates()) {
      if (relation.getNumArguments() == 1) {
        String relationName = relation.getName();
        Expression lf = ExpressionParser.lambdaCalculus()
            .parseSingleExpression("(lambda x (" + relationName + " x))");
        List<Set<String>> assignments = Lists.newArrayList();
        assignments.add(Sets.newHashSet(relationName));
        CcgCategory category = new CcgCategory(NOUN_CAT, lf, Collections.emptyList(),
            Collections.emptyList(), Collections.emptyList(), assignments);
        typeCategoryMap.put(relationName, category);
      }
    }
    System.out.println(typeCategoryMap);
    return typeCategoryMap;
  }

  /**
   * Sets the logger to WARN before running. System.exit ends the JVM once the run returns, even if
   * non-daemon threads started by parsing or training are still alive.
   */
  public static void main(String[] args) throws Exception {
    log.setLevel(Level.WARN);
    TinkerToyServices.runTinkerToy(new SemparseTrainerTinkerToy(), args);
    System.exit(0);
  }
}
