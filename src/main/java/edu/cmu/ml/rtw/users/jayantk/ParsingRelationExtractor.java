/*
 * Trains a relation extractor that scores semantic parse trees of sentences together with the
 * relation assertions they imply, then wraps the learned parser in a sentence-level predictor.
 * train first merges lexicons into a SemanticParser and collects every assertion seen in the
 * outputs, plus NO_RELATION, into one assertion domain. It then builds a plate-based factor graph:
 * a sentence plate holds the sentence, parse tree, extracted assertion, tree agreement and
 * dependency parse, and a relation plate holds a type and truth value per relation. Training
 * examples are converted to dynamic assignments and fitted with a max-margin oracle. Only the
 * parser's parameter block is then moved into a smaller, plate-free sentence model, which
 * ParsingRelationPredictor queries for parse trees and turns into assertions.
 */
package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Ints;
import com.jayantkrish.jklol.cfg.BeamSearchCfgFactor;
import com.jayantkrish.jklol.cfg.CfgParser;
import com.jayantkrish.jklol.cfg.ParametricCfgFactor;
import com.jayantkrish.jklol.cfg.ParseTree;
import com.jayantkrish.jklol.evaluation.AbstractPredictor;
import com.jayantkrish.jklol.evaluation.Example;
import com.jayantkrish.jklol.evaluation.FactorGraphPredictor;
import com.jayantkrish.jklol.evaluation.Predictor;
import com.jayantkrish.jklol.inference.JunctionTree;
import com.jayantkrish.jklol.models.BooleanVariable;
import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.FactorGraph;
import com.jayantkrish.jklol.models.ObjectVariable;
import com.jayantkrish.jklol.models.Variable;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.dynamic.DynamicAssignment;
import com.jayantkrish.jklol.models.dynamic.PlateFactor;
import com.jayantkrish.jklol.models.dynamic.ReplicatedFactor;
import com.jayantkrish.jklol.models.dynamic.VariableNamePattern;
import com.jayantkrish.jklol.models.dynamic.VariablePattern;
import com.jayantkrish.jklol.models.dynamic.WrapperVariablePattern;
import com.jayantkrish.jklol.models.parametric.ListSufficientStatistics;
import com.jayantkrish.jklol.models.parametric.ParametricFactorGraph;
import com.jayantkrish.jklol.models.parametric.ParametricFactorGraphBuilder;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.training.MaxMarginOracle;
import com.jayantkrish.jklol.training.StochasticGradientTrainer;
import com.jayantkrish.jklol.util.Assignment;
import com.jayantkrish.jklol.util.Converter;

import edu.cmu.ml.rtw.users.jayantk.kb.FastKb;
import edu.cmu.ml.rtw.users.jayantk.semparse.DirectedFunctionType;
import edu.cmu.ml.rtw.users.jayantk.semparse.Lexicon;
import edu.cmu.ml.rtw.users.jayantk.semparse.LexiconInitializer;
import edu.cmu.ml.rtw.users.jayantk.semparse.SemanticParse;
import edu.cmu.ml.rtw.users.jayantk.semparse.SemanticParser;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Train a relation extraction system which makes use of a semantic
 * parser in addition to other features. Parsing is performed jointly with
 * relation extraction.
 */
public class ParsingRelationExtractor {

  /**
   * Each initializer adds entries to one merged lexicon in constructSemanticParser, in list order;
   * the constructor copies the caller's list into this immutable one.
   */
  private final ImmutableList<LexiconInitializer> lexiconInitializers;
  private final StochasticGradientTrainer trainer;
  /**
   * Beam width handed to toCfgFactor when building both the training model and the sentence model.
   */
  private final int semanticParserBeamSize;
  /**
   * Knowledge base used only by the ParseTreeToAssertionFactor of the training model; the
   * predictor's assertion function gets null in its place.
   */
  private final FastKb kb;

  /**
   * Upper bound on replications given to both the sentence plate and the relation plate.
   */
  private static final int MAX_PLATE_REPLICATIONS = 100000;

  /**
   * Name of the single non-plate variable holding a sentence's argument concepts; the training
   * input converter and the predictor both fill it.
   */
  public static final String CONCEPT_VAR_NAME = "conceptArgs";

  // Parse tree variable / factor constants.
  private static final String NUM_PATTERN = "/?(0)/";
  /**
   * Each pattern below is the plate name, NUM_PATTERN and a variable name joined, so
   * SENTENCE_PATTERN is "sentencePlate/?(0)/sentence".
   */
  private static final String SENTENCE_PLATE = "sentencePlate";
  private static final String SENTENCE_VAR_NAME = "sentence";
  /**
   * The training model declares SENTENCE_PLATE with bare variable names, while the sentence model
   * adds variables under these full pattern strings; the predictor looks them up by these strings.
   */
  public static final String SENTENCE_PATTERN = SENTENCE_PLATE
       + NUM_PATTERN + SENTENCE_VAR_NAME;

  // The parse tree instantiated from a semantic parser. 
  private static final String PARSE_TREE_VAR_NAME = "parseTree";
  public static final String PARSE_TREE_PATTERN = SENTENCE_PLATE
      + NUM_PATTERN + PARSE_TREE_VAR_NAME;

  // An assertion extracted from the parse tree.
  private static final String EXTRACTION_VAR_NAME = "extractedRelation";
  public static final String EXTRACTION_PATTERN = SENTENCE_PLATE
      + NUM_PATTERN + EXTRACTION_VAR_NAME;

  // Denotes that a dependency parse tree agrees with a semantic parse tree,
  // which is a target prediction during training.
  private static final String TREE_AGREEMENT_VAR_NAME = "treeAgreement";
  public static final String TREE_AGREEMENT_PATTERN = SENTENCE_PLATE
      + NUM_PATTERN + TREE_AGREEMENT_VAR_NAME;

  // Dependency parser tree variable, which is an additional input to the model.
  private static final String DEPENDENCY_PARSE_VAR_NAME = "depParse";
  public static final String DEPENDENCY_PARSE_PATTERN = SENTENCE_PLATE
      + NUM_PATTERN + DEPENDENCY_PARSE_VAR_NAME;

  // Relation extraction variable / factor constants.
  private static final String RELATION_PLATE = "relationPlate";
  /**
   * Relation plate variable names: RELATION_BOOLEAN holds whether the relation holds,
   * RELATION_TYPE holds an assertion from the shared domain.
   */
  private static final String RELATION_BOOLEAN = "trueFalse";
  private static final String RELATION_TYPE = "type";
  private static final String RELATION_BOOLEAN_PATTERN = RELATION_PLATE
      + NUM_PATTERN + RELATION_BOOLEAN;
  private static final String RELATION_TYPE_PATTERN = RELATION_PLATE
      + NUM_PATTERN + RELATION_TYPE;

  /**
   * Stores the settings used by train; nothing is built until train is called.
   */
  public ParsingRelationExtractor(List<LexiconInitializer> lexiconInitializers,
      StochasticGradientTrainer trainer, int semanticParserBeamSize, FastKb kb) {
    this.lexiconInitializers = ImmutableList.copyOf(lexiconInitializers);
    this.trainer = trainer;
    this.semanticParserBeamSize = semanticParserBeamSize;
    this.kb = kb;
  }

  /**
   * The steps run in a fixed order: the parser must exist before either model, and the assertion
   * list must be complete before it fixes the domain of the assertion variable.
   */
  public ParsingRelationPredictor train(Iterable<Example<SentenceSet, AssertionSet>> trainingData) {
    SemanticParser parser = constructSemanticParser(trainingData);
    // Determine all possible assertions in the training data.
    Set<Assertion> allAssertions = Sets.newHashSet();
    // Only outputs are read here; the Set drops assertions repeated across examples.
    for (AssertionSet assertionSet : Iterables.transform(trainingData, Example.<SentenceSet, AssertionSet>outputGetter())) {
      allAssertions.addAll(assertionSet.getAssertions());
    }
    // NO_RELATION is added even when no example lists it, because the predictor fixes the
    // extraction variable to it and uses it as the fallback assertion.
    allAssertions.add(Assertion.NO_RELATION);
    // Order of this list comes from the HashSet and sets the value order of the assertion
    // variable; both models are built from this same list, so their assertion domains match.
    List<Assertion> assertionList = Lists.newArrayList(allAssertions);

    ParametricFactorGraph model = constructGraphicalModel(parser, assertionList);

    // Transform datasets into something the model understands.
    VariableNumMap sentencePlate = model.getVariables().getPlate(SENTENCE_PLATE).getFixedVariables();
    VariableNumMap relationPlate = model.getVariables().getPlate(RELATION_PLATE).getFixedVariables();

    // The input converter receives the sentence converter, the sentence variable and plate, the
    // relation-type variable and plate, and the concept variable.
    Converter<SentenceSet, DynamicAssignment> inputConverter = new LinearRelationExtractor.AssignmentInputConverter(new SentenceConverter(),
        sentencePlate.getVariablesByName(SENTENCE_VAR_NAME),
        SENTENCE_PLATE,
        relationPlate.getVariablesByName(RELATION_TYPE),
        RELATION_PLATE,
        model.getVariables().getFixedVariables().getVariablesByName(CONCEPT_VAR_NAME));
    // The output converter receives only the relation plate's truth and type variables, so the
    // gold AssertionSet constrains the relation plate alone.
    Converter<AssertionSet, DynamicAssignment> outputConverter = new LinearRelationExtractor.AssignmentOutputConverter(relationPlate.getVariablesByName(RELATION_BOOLEAN),
        relationPlate.getVariablesByName(RELATION_TYPE),
        RELATION_PLATE);

    List<Example<DynamicAssignment, DynamicAssignment>> trainingDataAssignments = Lists.newArrayList();
    // Both variables are selected from the sentence plate template by their bare names.
    VariableNumMap treeAgreementVar = sentencePlate.getVariablesByName(TREE_AGREEMENT_VAR_NAME);
    VariableNumMap dependencyParseVar = sentencePlate.getVariablesByName(DEPENDENCY_PARSE_VAR_NAME);
    // Each training example yields one input/output pair of dynamic assignments, so the training
    // list keeps the size and order of trainingData.
    for (Example<SentenceSet, AssertionSet> example : trainingData) {
      DynamicAssignment input = inputConverter.apply(example.getInput());
      DynamicAssignment output = outputConverter.apply(example.getOutput());

      // Add assignments of the dependency parse import, which is observed
      // at training time.
      List<Assignment> dependencyParseAssignments = Lists.newArrayList();
      List<Assignment> sentenceAgreementAssignments = Lists.newArrayList();
      // Both lists grow in sentence order, one entry per sentence, so the i-th entries of each
      // list belong to the same sentence.
      for (Sentence sentence : example.getInput().getSentences()) {
        // The dependency parse variable is an ObjectVariable of Sentence, so the Sentence object
        // itself is its value.
        dependencyParseAssignments.add(dependencyParseVar.outcomeArrayToAssignment(sentence));
        // TODO: does this need to be set externally?
        sentenceAgreementAssignments.add(treeAgreementVar.outcomeArrayToAssignment(true));
      }
      // Tree agreement is a training target, so it is merged into the output.
      DynamicAssignment sentenceAgreementAssignment = DynamicAssignment.createPlateAssignment(SENTENCE_PLATE,
          sentenceAgreementAssignments);
      // Every sentence gets a true agreement target, so training favors parse trees that the
      // agreement factor scores as agreeing with the dependency parse.
      output = output.union(sentenceAgreementAssignment);
      DynamicAssignment dependencyParseAssignment = DynamicAssignment.createPlateAssignment(SENTENCE_PLATE,
          dependencyParseAssignments);
      // The dependency parse goes into the input because it is observed, not predicted.
      input = input.union(dependencyParseAssignment);

      // Example.create pairs the merged input and output for the trainer.
      trainingDataAssignments.add(Example.create(input, output));
    }

    // ZeroCost and JunctionTree set the oracle's cost and inference method for the whole model.
    MaxMarginOracle oracle = new MaxMarginOracle(model, new MaxMarginOracle.ZeroCost(), new JunctionTree());

    // Starting parameters come from the oracle so their layout matches the model's parametric
    // factors.
    SufficientStatistics initialParameters = oracle.initializeGradient();
    // Training returns parameters with the same layout as the initial ones.
    SufficientStatistics finalParameters = trainer.train(oracle, initialParameters,
        trainingDataAssignments);
    
    // The sentence model is rebuilt from the same parser and assertion list so its parser factor
    // takes parameters of the same shape.
    ParametricFactorGraph sentenceModel = constructSentenceModel(parser, assertionList);
    // The only parametric factor in either model is "semanticParser"; every other factor is added
    // as a constant. subList(0, 1) therefore takes the trained parser block alone, and
    // conditioning on DynamicAssignment.EMPTY turns the parametric graph into a plain FactorGraph.
    FactorGraph sentenceFactorGraph = sentenceModel.getModelFromParameters(new ListSufficientStatistics(
        Arrays.asList("", ""), finalParameters.coerceToList().getStatistics().subList(0, 1)))
        .conditional(DynamicAssignment.EMPTY);

    // Index 1 is the factor the predictor casts to BeamSearchCfgFactor to reach the trained CFG
    // parser.
    return ParsingRelationPredictor.fromFactorGraph(sentenceFactorGraph, 1);
  }

  /**
   * Construct the initial semantic parser that will be used as part of this relation extractor.
   */
  private SemanticParser constructSemanticParser(Iterable<Example<SentenceSet, AssertionSet>>  trainingData) {
    // TODO: consider using cross validation here to provide a different lexicon
    // for each training example. This should help prevent overfitting by forcing
    // less generalization, but that's not what we should rank them on...
     Lexicon<String> finalLexicon = new Lexicon<String>();
     // Lexicons are merged with addAll in initializer order; each one and the merged result are
     // printed to standard output.
     for (LexiconInitializer initializer : lexiconInitializers) {
       Lexicon<String> lexicon = initializer.generateLexicalEntries(trainingData);
       System.out.println(lexicon);
       finalLexicon.addAll(lexicon);
     }
     System.out.println("FINAL LEXICON:");
     System.out.println(finalLexicon);
     // The parser is built from the merged lexicon and later turned into a CFG factor by each
     // model builder.
     return new SemanticParser(finalLexicon);
  }

  /**
   * Construct a model that maps from a sentence directly to an assertion. This is
   * used as a Predictor to query the model.
   */
  private ParametricFactorGraph constructSentenceModel(SemanticParser semanticParser,
      List<Assertion> assertions) {
    // No plates are declared here, so each variable exists once under its full pattern name and
    // the graph describes exactly one sentence.
    DiscreteVariable relationVariableType = new DiscreteVariable("assertion", assertions);
    ObjectVariable conceptVariable = new ObjectVariable(List.class);
    ObjectVariable parseTreeVariableType = new ObjectVariable(ParseTree.class);
    ObjectVariable inputVariableType = new ObjectVariable(List.class);
    BooleanVariable treeAgreementVariableType = new BooleanVariable();
    ObjectVariable dependencyParseType = new ObjectVariable(Sentence.class);

    ParametricFactorGraphBuilder builder = new ParametricFactorGraphBuilder();
    // Concept variables, which are required when instantiating an assertion.
    builder.addVariable(CONCEPT_VAR_NAME, conceptVariable);

    // Sentence variables.
    builder.addVariable(SENTENCE_PATTERN, inputVariableType);
    // The parse tree and extraction variables use the same value types as in the training model.
    builder.addVariable(PARSE_TREE_PATTERN, parseTreeVariableType);
    builder.addVariable(EXTRACTION_PATTERN, relationVariableType);
    builder.addVariable(TREE_AGREEMENT_PATTERN, treeAgreementVariableType);
    // No relation plate, or-constraint or tree-to-assertion factor is added; assertions are
    // computed outside the graph by the predictor.
    builder.addVariable(DEPENDENCY_PARSE_PATTERN, dependencyParseType);

    // Part of the semantic parser that maps sentences to parse trees.
    VariableNumMap parseTreeFactorVariables = builder.getVariables().getVariablesByName(
        SENTENCE_PATTERN, PARSE_TREE_PATTERN);
    // Sentence and parse tree variables are picked out of the two-variable map so the CFG factor
    // knows which is input and which is output.
    VariableNumMap sentenceVar = parseTreeFactorVariables.getVariablesByName(SENTENCE_PATTERN);
    VariableNumMap parseTreeVar = parseTreeFactorVariables.getVariablesByName(PARSE_TREE_PATTERN);
    // TreeValidityPredicate is passed to the CFG factor together with the beam size, the same as
    // in the training model.
    ParametricCfgFactor semanticParserFactor = semanticParser.toCfgFactor(sentenceVar, parseTreeVar,
        semanticParserBeamSize, new TreeValidityPredicate());
    // WrapperVariablePattern applies the factor to exactly these variables, with no plate
    // replication.
    builder.addFactor("semanticParser", semanticParserFactor, 
        new WrapperVariablePattern(parseTreeFactorVariables));

    // Part of model that ties the dependency parse to the semantic parse,
    // predicting tree agreement.
    VariableNumMap agreementVariables = builder.getVariables().getVariablesByName(
        PARSE_TREE_PATTERN, TREE_AGREEMENT_PATTERN, DEPENDENCY_PARSE_PATTERN);
    VariableNumMap treeAgreementVar = agreementVariables.getVariablesByName(TREE_AGREEMENT_PATTERN);
    VariableNumMap dependencyParseVar = agreementVariables.getVariablesByName(DEPENDENCY_PARSE_PATTERN);
    SentenceStructureFactor sentenceAgreementFactor = new SentenceStructureFactor(dependencyParseVar,
        treeAgreementVar, parseTreeVar);
    // The agreement factor has no trained parameters, so it is constant; it links the parse tree,
    // agreement flag and dependency parse.
    builder.addConstantFactor("sentenceAgreement", 
        new ReplicatedFactor(sentenceAgreementFactor, new WrapperVariablePattern(agreementVariables)));

    return builder.build();
  }

  /**
   * Constructs a model where a FactorGraphPredictor can be called to 
   * predict relation types.
   */
  private ParametricFactorGraph constructGraphicalModel(SemanticParser semanticParser,
      List<Assertion> allAssertions) {
    // All sentence-level variables are declared inside SENTENCE_PLATE, so one graph can hold any
    // number of sentences up to MAX_PLATE_REPLICATIONS.
    DiscreteVariable relationVariableType = new DiscreteVariable("assertion", allAssertions);
    ObjectVariable conceptVariableType = new ObjectVariable(List.class);
    ObjectVariable parseTreeVariableType = new ObjectVariable(ParseTree.class);
    ObjectVariable inputVariableType = new ObjectVariable(List.class);
    ObjectVariable dependencyParseType = new ObjectVariable(Sentence.class);
    BooleanVariable treeAgreementVariableType = new BooleanVariable();
    // This variable is created but never used in the model.
    @SuppressWarnings("unused") BooleanVariable sentenceAgreementVariableType = new BooleanVariable();

    ParametricFactorGraphBuilder builder = new ParametricFactorGraphBuilder();

    // Concept variables, which are required when instantiating an assertion.
    builder.addVariable(CONCEPT_VAR_NAME, conceptVariableType);
    // Concept is the only variable added so far, so this map holds just it; it is later the fixed
    // argument of the tree-to-assertion pattern and factor.
    VariableNumMap conceptVariable = builder.getVariables();

    // Add variables for touching a single sentence.
    builder.addPlate(SENTENCE_PLATE,
        new VariableNumMap(Ints.asList(3, 4, 5, 6, 7), Arrays.asList(
            SENTENCE_VAR_NAME, PARSE_TREE_VAR_NAME, EXTRACTION_VAR_NAME,
            TREE_AGREEMENT_VAR_NAME, DEPENDENCY_PARSE_VAR_NAME),
            Arrays.<Variable>asList(inputVariableType, parseTreeVariableType, 
            relationVariableType, treeAgreementVariableType, dependencyParseType)),
        MAX_PLATE_REPLICATIONS);

    // Part of the semantic parser that maps sentences to parse trees.
    VariableNumMap parseTreeFactorVariables = new VariableNumMap(Ints.asList(3, 4),
        Arrays.asList(SENTENCE_PATTERN, PARSE_TREE_PATTERN),
        Arrays.asList(inputVariableType, parseTreeVariableType));
    // Template indices 3 and 4 here repeat those given to the sentence and parse tree names in the
    // plate declaration, so the patterns line up with plate variables.
    VariableNumMap sentenceVar = parseTreeFactorVariables.getVariablesByName(SENTENCE_PATTERN);
    VariableNumMap parseTreeVar = parseTreeFactorVariables.getVariablesByName(PARSE_TREE_PATTERN);
    ParametricCfgFactor semanticParserFactor = semanticParser.toCfgFactor(sentenceVar, parseTreeVar,
        semanticParserBeamSize, new TreeValidityPredicate());
    // Template variables with no fixed variables make the parser factor apply to each sentence
    // replication separately.
    builder.addFactor("semanticParser", semanticParserFactor, 
        VariableNamePattern.fromTemplateVariables(parseTreeFactorVariables, VariableNumMap.EMPTY));

    // Parse tree -> assertion factor, which handles generating an assertion
    // from a parse tree using the constants in the assertion variable.
    // TODO: parse tree pattern not necessary?
    VariableNumMap treeToAssertionVariables = new VariableNumMap(Ints.asList(4, 5), Arrays.asList(
        PARSE_TREE_PATTERN, EXTRACTION_PATTERN), Arrays.<Serializable>asList(parseTreeVariableType, relationVariableType));
    // parseTreeVar is reassigned to the template from this map (index 4), and the agreement factor
    // below also uses it.
    parseTreeVar = treeToAssertionVariables.getVariablesByName(PARSE_TREE_PATTERN);
    VariableNumMap extractionVar = treeToAssertionVariables.getVariablesByName(EXTRACTION_PATTERN);
    // The trailing true differs from the predictor, which builds the assertion function with false
    // and a null knowledge base.
    ParseTreeToAssertionFactor treeToAssertionFactor = new ParseTreeToAssertionFactor(conceptVariable,
        parseTreeVar, extractionVar, kb, true);

    // Part of model that ties the dependency parse to the semantic parse,
    // predicting tree agreement.
    VariableNumMap agreementVariables = new VariableNumMap(Ints.asList(4, 6, 7), Arrays.asList(
        PARSE_TREE_PATTERN, TREE_AGREEMENT_PATTERN, DEPENDENCY_PARSE_PATTERN),
        Arrays.<Variable>asList(parseTreeVariableType, treeAgreementVariableType, dependencyParseType));
    // Indices 4, 6 and 7 again repeat the parse tree, agreement and dependency parse positions in
    // the sentence plate.
    VariableNumMap treeAgreementVar = agreementVariables.getVariablesByName(TREE_AGREEMENT_PATTERN);
    VariableNumMap dependencyParseVar = agreementVariables.getVariablesByName(DEPENDENCY_PARSE_PATTERN);

    // The same agreement factor is added here as a replicated constant factor, once per sentence.
    SentenceStructureFactor sentenceAgreementFactor = new SentenceStructureFactor(dependencyParseVar,
        treeAgreementVar, parseTreeVar);

    // Plate of relation variables, each holding a relation type and whether it is true.
    BooleanVariable relationTruthVariable = new BooleanVariable();
    // Indices 0 and 1 come before the concept and sentence plate variables, and the constraint
    // templates below repeat them.
    builder.addPlate(RELATION_PLATE,
        new VariableNumMap(Ints.asList(0, 1), Arrays.asList(RELATION_BOOLEAN,
            RELATION_TYPE), Arrays.<Variable>asList(relationTruthVariable, relationVariableType)),
            MAX_PLATE_REPLICATIONS);

    // This pattern matches the extraction variable in every sentence replication, which the
    // or-constraint reads as its inputs.
    VariablePattern sentenceExtractionPattern = VariableNamePattern.fromTemplateVariables(extractionVar, 
        VariableNumMap.EMPTY);

    // Needs to take in input patterns for the sentence-level variables. Also needs to be able to
    // figure out how many plate replications will be needed ahead of time.
    VariableNumMap constraintTemplateVariables = new VariableNumMap(Ints.asList(0, 1), Arrays.asList(
        RELATION_BOOLEAN_PATTERN, RELATION_TYPE_PATTERN), Arrays.<Variable>asList(relationTruthVariable,
            relationVariableType));
    VariableNumMap constraintBooleanVar = constraintTemplateVariables.getVariablesByName(RELATION_BOOLEAN_PATTERN);
    VariableNumMap constraintTypeVar = constraintTemplateVariables.getVariablesByName(RELATION_TYPE_PATTERN);
    VariablePattern constraintPattern = VariableNamePattern.fromTemplateVariables(constraintTemplateVariables, 
        VariableNumMap.EMPTY);

    // This constraint ensures that there is a mention of each relation type if 
    // at least one sentence contains it.
    PlateFactor orConstraint = new OrConstraintCreator(sentenceExtractionPattern,
        constraintPattern, constraintBooleanVar, constraintTypeVar);
    // All three remaining factors are constants, so only the parser factor is learned.
    builder.addConstantFactor("orConstraint", orConstraint);

    // The concept variable is given as fixed, so every sentence's tree-to-assertion factor shares
    // the same concept list.
    builder.addConstantFactor("treeToAssertion", new ReplicatedFactor(treeToAssertionFactor,
        VariableNamePattern.fromTemplateVariables(treeToAssertionVariables, conceptVariable)));

    builder.addConstantFactor("sentenceAgreement",
        new ReplicatedFactor(sentenceAgreementFactor,
            VariableNamePattern.fromTemplateVariables(agreementVariables, VariableNumMap.EMPTY)));

    return builder.build();
  }

  /**
   * Returns a pattern over the sentence, parse tree and extraction names with no fixed variables;
   * only the names are meant to be matched.
   */
  public static VariablePattern getSentencePattern() {
    VariableNumMap treeToAssertionVariables = new VariableNumMap(Ints.asList(4, 5, 6), Arrays.asList(
        SENTENCE_PATTERN, PARSE_TREE_PATTERN, EXTRACTION_PATTERN), Arrays.asList(
            new DiscreteVariable("foo", Collections.emptyList()),
            new DiscreteVariable("foo", Collections.emptyList()),
            new DiscreteVariable("foo", Collections.emptyList())));
    return VariableNamePattern.fromTemplateVariables(treeToAssertionVariables, VariableNumMap.EMPTY);
  }

  /**
   * Splits on single spaces, so "Pittsburgh is a city" becomes [pittsburgh, is, a, city]; two
   * spaces in a row give an empty token.
   */
  private static class SentenceConverter implements Function<Sentence, Object> {
    public Object apply(Sentence sentence) {
      // The sentence variable is typed as List. The words are lowercased, as the lexicon
      // initializers and getParseForQuery have them.
      return Arrays.asList(sentence.getString().toLowerCase().split(" "));
    }
  }

  /**
   * Predicts for one sentence at a time using the plate-free sentence model.
   */
  public static class ParsingRelationPredictor extends AbstractPredictor<Sentence, TrainRelationExtractor.SentencePrediction> {
    private final FactorGraph factorGraph;
    /**
     * Infers only the parse tree variable; every other variable is either fixed in the input or
     * read from the returned assignment.
     */
    private final FactorGraphPredictor.SimpleFactorGraphPredictor predictor;
    /**
     * Separate parser copy used by getParseForQuery, outside factor graph inference.
     */
    private final CfgParser queryParser;
    private final Function<Sentence, Object> sentenceConverter;
    /**
     * Position of the BeamSearchCfgFactor in factorGraph, used by the constructor and
     * printModelSummary.
     */
    private final int factorNum;

    // Variables to query from the factor graph.
    private final VariableNumMap conceptVar;
    private final VariableNumMap sentenceVar;
    private final VariableNumMap parseTreeVar;
    private final VariableNumMap assertionVar;
    private final VariableNumMap agreementVar;
    private final VariableNumMap dependencyParseVar;

    private ParsingRelationPredictor(FactorGraph factorGraph, Function<Sentence, Object> sentenceConverter,
        int factorNum) {
      this.factorGraph = factorGraph;
      this.predictor = new FactorGraphPredictor.SimpleFactorGraphPredictor(factorGraph,
          factorGraph.getVariables().getVariablesByName(PARSE_TREE_PATTERN), new JunctionTree());
      this.sentenceConverter = sentenceConverter;
      this.factorNum = factorNum;

      // Variables are found by full pattern name, which works only for a graph built like
      // constructSentenceModel, with no plates.
      VariableNumMap sentenceVars = factorGraph.getVariables();
      conceptVar = sentenceVars.getVariablesByName(CONCEPT_VAR_NAME);
      sentenceVar = sentenceVars.getVariablesByName(SENTENCE_PATTERN);
      parseTreeVar = sentenceVars.getVariablesByName(PARSE_TREE_PATTERN);
      assertionVar = sentenceVars.getVariablesByName(EXTRACTION_PATTERN);
      agreementVar = sentenceVars.getVariablesByName(TREE_AGREEMENT_PATTERN);
      dependencyParseVar = sentenceVars.getVariablesByName(DEPENDENCY_PARSE_PATTERN);

      // Fails with ClassCastException if the factor at factorNum is not a BeamSearchCfgFactor.
      BeamSearchCfgFactor cfgFactor = (BeamSearchCfgFactor) factorGraph.getFactor(factorNum);
      // Parser used to answer queries, with the same beam size as the trained parser.
      queryParser = cfgFactor.getParser().setParameters(cfgFactor.getParser().getBeamSize(), false);
    }

    /**
     * Always uses SentenceConverter, so query words are tokenized like the training sentences.
     */
    public static ParsingRelationPredictor fromFactorGraph(FactorGraph sentenceFactorGraph,
        int factorNum) {
      return new ParsingRelationPredictor(sentenceFactorGraph, new SentenceConverter(), factorNum);
    }

    public static ParsingRelationPredictor fromProto(Object proto, int factorNum) {
      FactorGraph sentenceFactorGraph = null;
      return fromFactorGraph(sentenceFactorGraph, factorNum);
    }

    /**
     * Gets the best semantic parse for a query.
     */
    public SemanticParse getParseForQuery(String query) {
      // Lowercases and splits on single spaces, then drops only tokens that are exactly ","; "a ,
      // b" yields [a, b], but "a, b" keeps "a,".
      List<String> tokens = Arrays.asList(query.toLowerCase().split(" "));
      List<String> newTokens = Lists.newArrayList();
      for (String token : tokens) {
        if (!token.equals(",")) {
          newTokens.add(token);
        }
      }
      System.out.println(newTokens);
      // Trees are checked in the order beamSearch returns them, and the first valid one is
      // converted and returned.
      List<ParseTree> trees = queryParser.beamSearch(newTokens);
      TreeValidityPredicate validityPredicate = new TreeValidityPredicate();
      for (ParseTree tree : trees) {
        System.out.println(tree);
        if (validityPredicate.apply(tree)) {
          return SemanticParser.convertParseTreeToSemanticParse(tree);
        }
      }
      // Returned when the beam is empty or every tree fails the validity check.
      return SemanticParse.EMPTY;
    }

    @Override
    public Predictor.Prediction<Sentence, TrainRelationExtractor.SentencePrediction> getBestPredictions(Sentence sentence,
        TrainRelationExtractor.SentencePrediction output, int numPredictions) {
      // This predictor only produces predictions, so callers must not pass a gold output.
      Preconditions.checkArgument(output == null);

      List<String> concepts = sentence.getArgumentConcepts();
      // The extraction variable has no factor in the sentence model, so it is fixed to
      // NO_RELATION; the real assertion is computed from each returned parse tree below.
      Assignment inputAssignment = Assignment.unionAll(
          conceptVar.outcomeArrayToAssignment(concepts),
          sentenceVar.outcomeArrayToAssignment(sentenceConverter.apply(sentence)),
          assertionVar.outcomeArrayToAssignment(Assertion.NO_RELATION),
          dependencyParseVar.outcomeArrayToAssignment(sentence));
      // Asks for up to numPredictions assignments, each carrying the parse tree and its score.
      Predictor.Prediction<Assignment, Assignment> prediction = predictor.getBestPredictions(
          inputAssignment, null, numPredictions);

      List<TrainRelationExtractor.SentencePrediction> sentencePredictions = Lists.newArrayList();
      List<Double> scores = Lists.newArrayList();
      for (int i = 0; i < prediction.getPredictions().size(); i++) {
        Assignment outputAssignment = prediction.getPredictions().get(i);
        double score = prediction.getScores()[i];

        // The parse tree variable is a single variable, so getOnlyVariableNum gives its index in
        // the output assignment.
        Object parseTree = outputAssignment.getValue(parseTreeVar.getOnlyVariableNum());
        SemanticParse semanticParse = SemanticParser.convertParseTreeToSemanticParse((ParseTree) parseTree);
        String semanticParseString = semanticParse.toString();

        // The function is built with this sentence's concepts, a null knowledge base and false,
        // unlike the training factor.
        ParseTreeToAssertionFactor.ParseTreeToAssertionFunction func = new ParseTreeToAssertionFactor.ParseTreeToAssertionFunction(
            concepts, assertionVar, null, false);
        Assertion predictedAssertion = (Assertion) func.apply(parseTree);

        // Each prediction keeps the parse's string form, the sentence, the derived assertion and
        // the inference score, in the order inference returned them.
        sentencePredictions.add(new TrainRelationExtractor.SentencePrediction(semanticParseString, sentence,
            predictedAssertion, score));
        scores.add(score);
      }

      // When inference returns nothing, one "NO_PARSE" prediction with NO_RELATION and score 0.0
      // is added, so the list is never empty.
      if (sentencePredictions.size() == 0) {
        // Prevent clients from needing to worry about this case.
        sentencePredictions.add(new TrainRelationExtractor.SentencePrediction("NO_PARSE", sentence,
            Assertion.NO_RELATION, 0.0));
        scores.add(0.0);
      }

      // The scores array and prediction list have equal length; the output stays null, as the
      // precondition requires.
      return new Predictor.Prediction<>(sentence, output, 0.0, Doubles.toArray(scores), sentencePredictions);
    }

    /**
     * Reads the parser from the same factor index as the constructor and prints the top entries of
     * its binary and terminal distributions.
     */
    public void printModelSummary(int numAssignments) {
      // Print the most likely assignments from each conditional distribution.
      BeamSearchCfgFactor cfgParserFactor = (BeamSearchCfgFactor) factorGraph.getFactors().get(factorNum);
      CfgParser parser = cfgParserFactor.getParser();

      DiscreteFactor binaryDistribution = (DiscreteFactor) parser.getBinaryDistribution();
      System.out.println("Binary distributions:");
      // Each line shows the unnormalized log probability followed by the assignment.
      List<Assignment> mostLikely =  binaryDistribution.getMostLikelyAssignments(numAssignments);
      for (Assignment likely : mostLikely) {
        System.out.println(binaryDistribution.getUnnormalizedLogProbability(likely) + " " + likely);
      }

      DiscreteFactor terminalDistribution = (DiscreteFactor) parser.getTerminalDistribution();
      System.out.println("Terminal distributions:");
      mostLikely =  terminalDistribution.getMostLikelyAssignments(numAssignments);
      for (Assignment likely : mostLikely) {
        System.out.println(terminalDistribution.getUnnormalizedLogProbability(likely) + " " + likely);
      }
    }
  }

  /**
   * Accepts an empty semantic parse or any parse whose syntactic type is not a
   * DirectedFunctionType; both models and getParseForQuery use it to drop trees whose root type is
   * a function type.
   */
  private static class TreeValidityPredicate implements Predicate<ParseTree> {
    public boolean apply(ParseTree treeObject) {
      SemanticParse semanticParse = SemanticParser.convertParseTreeToSemanticParse(treeObject);
      return (semanticParse == SemanticParse.EMPTY || !(semanticParse.getSyntacticType() instanceof DirectedFunctionType));
    }
  }
}
