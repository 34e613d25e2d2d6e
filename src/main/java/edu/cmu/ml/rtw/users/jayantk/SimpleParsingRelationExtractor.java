/*
 * Trains a relation extractor that reads the sentences about a set of concept arguments and
 * predicts which assertion they express. train builds a semantic parser from the lexicon entries
 * that each initializer produces over the training data. It then gathers every assertion seen in
 * training, plus NO_RELATION, as the label space. Next it builds a parametric factor graph that
 * ties each sentence's words, parse tree, extracted relation, tree-agreement flag and dependency
 * parse to the concept arguments. It converts the examples into plate assignments, fits parameters
 * by stochastic gradient with SubgradientOrSvmOracle and wraps the fitted graph as a predictor.
 * The variable-name constants are used both when building the model and when filling assignments,
 * so both must name the same variables.
 */
package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.jayantkrish.jklol.cfg.ParametricCfgFactor;
import com.jayantkrish.jklol.cfg.ParseTree;
import com.jayantkrish.jklol.evaluation.Example;
import com.jayantkrish.jklol.inference.JunctionTree;
import com.jayantkrish.jklol.models.BooleanVariable;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.FactorGraph;
import com.jayantkrish.jklol.models.ObjectVariable;
import com.jayantkrish.jklol.models.Variable;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.dynamic.DynamicAssignment;
import com.jayantkrish.jklol.models.dynamic.ReplicatedFactor;
import com.jayantkrish.jklol.models.dynamic.WrapperVariablePattern;
import com.jayantkrish.jklol.models.parametric.ParametricFactorGraph;
import com.jayantkrish.jklol.models.parametric.ParametricFactorGraphBuilder;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.training.DefaultLogFunction;
import com.jayantkrish.jklol.training.MaxMarginOracle;
import com.jayantkrish.jklol.training.StochasticGradientTrainer;
import com.jayantkrish.jklol.util.Assignment;

import edu.cmu.ml.rtw.users.jayantk.kb.FastKb;
import edu.cmu.ml.rtw.users.jayantk.semparse.DirectedFunctionType;
import edu.cmu.ml.rtw.users.jayantk.semparse.Lexicon;
import edu.cmu.ml.rtw.users.jayantk.semparse.LexiconInitializer;
import edu.cmu.ml.rtw.users.jayantk.semparse.SemanticParse;
import edu.cmu.ml.rtw.users.jayantk.semparse.SemanticParser;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Holds the lexicon initializers, the parser beam size and the knowledge base handed to the
 * tree-to-assertion factor. Each call to train builds a new parser and model from the data it is
 * given.
 */
public class SimpleParsingRelationExtractor {
  private final ImmutableList<LexiconInitializer> lexiconInitializers;
  private final int semanticParserBeamSize;
  private final FastKb kb;
  
  private static final String CONCEPT_VAR_NAME = "conceptArgs";
  /**
   * The per-sentence variables below share one plate-path prefix, while the concept variable has
   * none.
   */
  private static final String SENTENCE_VAR_NAME = "sentencePlate/?(0)/sentence";
  private static final String PARSE_TREE_VAR_NAME = "sentencePlate/?(0)/parseTree";
  private static final String EXTRACTION_VAR_NAME = "sentencePlate/?(0)/extractedRelation";
  private static final String TREE_AGREEMENT_VAR_NAME = "sentencePlate/?(0)/treeAgreement";
  private static final String DEPENDENCY_PARSE_VAR_NAME = "sentencePlate/?(0)/depParse";
  
  public SimpleParsingRelationExtractor(List<LexiconInitializer> lexiconInitializers,
      int semanticParserBeamSize, FastKb kb) {
    // The initializers are copied into an immutable list, so later changes to the caller's list do
    // not reach this extractor.
    this.lexiconInitializers = ImmutableList.copyOf(lexiconInitializers);
    this.semanticParserBeamSize = semanticParserBeamSize;
    this.kb = kb;
  }
  
  /**
   * The order of steps matters: the parser needs the data for its lexicon, the model needs both
   * the parser and the assertion list, and the training data needs the built model to find its
   * variables.
   */
  public ParsingRelationExtractor.ParsingRelationPredictor train(Iterable<Example<SentenceSet, AssertionSet>> inputData) {    
    SemanticParser parser = constructSemanticParser(inputData);
    
    // Collect all training data assertions.
    Set<Assertion> allAssertions = Sets.newHashSet();
    for (AssertionSet assertionSet : Iterables.transform(inputData, Example.<SentenceSet, AssertionSet>outputGetter())) {
      allAssertions.addAll(assertionSet.getAssertions());
    }
    // NO_RELATION is added so the label domain always contains it, even when no example asserts
    // it; the set also removes assertions repeated across examples.
    allAssertions.add(Assertion.NO_RELATION);
    // The iteration order of the hash set fixes the order of outcomes in the assertion variable
    // built from this list.
    List<Assertion> assertionList = Lists.newArrayList(allAssertions);
        
    ParametricFactorGraph model = constructGraphicalModel(parser, assertionList);
    
    List<Example<DynamicAssignment, DynamicAssignment>> trainingData =
        generateTrainingData(model, inputData);
        
    SubgradientOrSvmOracle oracle = new SubgradientOrSvmOracle(model, 
        new MaxMarginOracle.ZeroCost(), new JunctionTree());
    StochasticGradientTrainer trainer = StochasticGradientTrainer.createWithL2Regularization(
        trainingData.size(), 1, 1.0, true, false, 0.001,
        new DefaultLogFunction());
    
    SufficientStatistics initialParameters = oracle.initializeGradient();
    SufficientStatistics finalParameters = trainer.train(oracle, initialParameters, trainingData);
    // Conditioning on the empty dynamic assignment turns the parametric model into a plain
    // FactorGraph, the same step the oracle's instantiateModel performs.
    FactorGraph finalFactorGraph = model.getModelFromParameters(finalParameters)
        .conditional(DynamicAssignment.EMPTY);
    
    return ParsingRelationExtractor.ParsingRelationPredictor.fromFactorGraph(finalFactorGraph, 2);
  }
  
  /**
   * Each input example yields one training example per positive assertion, all sharing the same
   * input plate and the same false-output plate, so an example with no positive assertions
   * contributes nothing. For example, 3 sentences with 2 positive and 1 negative assertion give
   * two examples, each with 3 input assignments, one true output and a false-output plate of 1
   * assignment.
   */
  private List<Example<DynamicAssignment, DynamicAssignment>> generateTrainingData(
      ParametricFactorGraph model, Iterable<Example<SentenceSet, AssertionSet>> inputData) {
    // The variables are looked up by their template names among the fixed variables, so these
    // names must match those registered in constructGraphicalModel.
    VariableNumMap conceptVariable = model.getVariables().getFixedVariables().getVariablesByName(
        CONCEPT_VAR_NAME);
    VariableNumMap sentenceVariable = model.getVariables().getFixedVariables().getVariablesByName(
        SENTENCE_VAR_NAME);
    VariableNumMap extractionVariable = model.getVariables().getFixedVariables().getVariablesByName(
        EXTRACTION_VAR_NAME);
    VariableNumMap agreementVariable = model.getVariables().getFixedVariables().getVariablesByName(
        TREE_AGREEMENT_VAR_NAME);
    VariableNumMap dependencyParseVariable = model.getVariables().getFixedVariables().getVariablesByName(
        DEPENDENCY_PARSE_VAR_NAME);
    
    List<Example<DynamicAssignment, DynamicAssignment>> trainingData = Lists.newArrayList();
    for (Example<SentenceSet, AssertionSet> example : inputData) {
      // Generate the network input
      List<Assignment> inputs = Lists.newArrayListWithCapacity(
          example.getInput().getSentences().size());
      
      // The concept assignment is built once per example and unioned into every sentence's input,
      // so each per-sentence input also fixes the concept arguments.
      Assignment conceptAssignment = conceptVariable.outcomeArrayToAssignment(example.getInput().getArgs());
      for (Sentence sentence : example.getInput().getSentences()) {
        Assignment sentenceAssignment = sentenceVariable.outcomeArrayToAssignment(
            Arrays.asList(sentence.getWords()));
        // The whole Sentence object serves as the value of the dependency-parse variable.
        Assignment parseAssignment = dependencyParseVariable.outcomeArrayToAssignment(sentence);
        inputs.add(Assignment.unionAll(sentenceAssignment, parseAssignment, conceptAssignment));
      }
      
      // Generate the negative observed outputs
      List<Assertion> negativeAssertions = example.getOutput().getNegativeAssertions();
      List<Assignment> negativeAssignments = Lists.newArrayListWithCapacity(
          negativeAssertions.size());
      for (Assertion negativeAssertion : negativeAssertions) {
        negativeAssignments.add(extractionVariable.outcomeArrayToAssignment(negativeAssertion));
      }
      DynamicAssignment negativeOutput = DynamicAssignment.createPlateAssignment(
          SubgradientOrSvmOracle.FALSE_OUTPUT_PLATE_NAME, negativeAssignments);

      // Generate a single tree agreement assignment.
      Assignment agreementAssignment = agreementVariable.outcomeArrayToAssignment(true);
      
      // Construct an example for each positive relation assertion. 
      List<Assertion> assertions = example.getOutput().getPositiveAssertions();
      for (Assertion assertion : assertions) {
        Assignment extractionAssignment = extractionVariable.outcomeArrayToAssignment(assertion);
        Assignment output = agreementAssignment.union(extractionAssignment);
        DynamicAssignment dynamicOutput = DynamicAssignment.createPlateAssignment(
            SubgradientOrSvmOracle.TRUE_OUTPUT_PLATE_NAME, Arrays.asList(output))
            .union(negativeOutput);
        
        // The same inputs list is reused by every example produced from one input example.
        trainingData.add(Example.create(DynamicAssignment.createPlateAssignment(
            SubgradientOrSvmOracle.INPUT_PLATE_NAME, inputs), dynamicOutput));
      }
    }
    return trainingData;
  }
  
  /**
   * Lexicons from the initializers are merged in list order, and each one is printed to standard
   * output before it is added.
   */
  private SemanticParser constructSemanticParser(Iterable<Example<SentenceSet, AssertionSet>> trainingData) {
    Lexicon<String> finalLexicon = new Lexicon<String>();
    for (LexiconInitializer initializer : lexiconInitializers) {
      Lexicon<String> lexicon = initializer.generateLexicalEntries(trainingData);
      System.out.println(lexicon);
      finalLexicon.addAll(lexicon);
    }

    return new SemanticParser(finalLexicon);
  }
  
  private ParametricFactorGraph constructGraphicalModel(SemanticParser semanticParser,
      List<Assertion> assertions) {
    // The relation variable's domain is exactly the assertion list passed in from train.
    DiscreteVariable relationVariableType = new DiscreteVariable("assertion", assertions);
    
    ObjectVariable conceptVariable = new ObjectVariable(List.class);
    ObjectVariable parseTreeVariableType = new ObjectVariable(ParseTree.class);
    ObjectVariable inputVariableType = new ObjectVariable(List.class);
    BooleanVariable treeAgreementVariableType = new BooleanVariable();
    ObjectVariable dependencyParseType = new ObjectVariable(Sentence.class);
    
    // Construct the variables:
    // concept
    // for each sentence (plate):
    //  sentence input
    //  parse tree
    ParametricFactorGraphBuilder builder = new ParametricFactorGraphBuilder();
    // These six calls register the variables in a fixed order. The hand-written numbers 2 and 3
    // used for the tree-to-assertion map below must stay consistent with the numbers the builder
    // gives the parse-tree and extraction variables, so reordering these calls can break that
    // link.
    builder.addVariable(CONCEPT_VAR_NAME, conceptVariable);
    builder.addVariable(SENTENCE_VAR_NAME, inputVariableType);
    builder.addVariable(PARSE_TREE_VAR_NAME, parseTreeVariableType);
    builder.addVariable(EXTRACTION_VAR_NAME, relationVariableType);
    builder.addVariable(TREE_AGREEMENT_VAR_NAME, treeAgreementVariableType);
    builder.addVariable(DEPENDENCY_PARSE_VAR_NAME, dependencyParseType);

    VariableNumMap conceptVar = builder.getVariables().getVariablesByName(CONCEPT_VAR_NAME);
    // Get variables associated with just the parse trees and inputs
    VariableNumMap parseTreeFactorVariables = builder.getVariables().getVariablesByName(
        SENTENCE_VAR_NAME, PARSE_TREE_VAR_NAME);
    VariableNumMap sentenceVar = parseTreeFactorVariables.getVariablesByName(SENTENCE_VAR_NAME);
    VariableNumMap parseTreeVar = parseTreeFactorVariables.getVariablesByName(PARSE_TREE_VAR_NAME);

    // Add factors for the parse trees:
    // - A semantic parser, which evaluates p(tree | sentence, lexicon)
    ParametricCfgFactor semanticParserFactor = semanticParser.toCfgFactor(sentenceVar, 
        parseTreeVar, semanticParserBeamSize, new TreeValidityPredicate());
    builder.addFactor("semanticParser", semanticParserFactor, 
        new WrapperVariablePattern(parseTreeFactorVariables));
    
    // - Factors relating each tree to its resulting assertion.
    VariableNumMap treeToAssertionVariables = new VariableNumMap(Ints.asList(2, 3),
        Arrays.asList(PARSE_TREE_VAR_NAME, EXTRACTION_VAR_NAME), 
        Arrays.<Variable>asList(parseTreeVariableType, relationVariableType));
    // parseTreeVar is reassigned to the copy from the hand-built map, and this copy is also the
    // one passed to the agreement factor below.
    parseTreeVar = treeToAssertionVariables.getVariablesByName(PARSE_TREE_VAR_NAME);
    VariableNumMap extractionVar = treeToAssertionVariables.getVariablesByName(EXTRACTION_VAR_NAME);
    
    // Added as a constant factor, so it contributes no trainable parameters; it uses the knowledge
    // base to link a tree and the concept arguments to an assertion.
    builder.addConstantFactor("treeToAssertion", new ParseTreeToAssertionFactor(
        conceptVar, parseTreeVar, extractionVar, kb, true));

    // Add a factor relating each parse tree to the sentence's dependency parse
    // and its tree agreement variable.
    VariableNumMap agreementVariables = builder.getVariables().getVariablesByName(
        PARSE_TREE_VAR_NAME, TREE_AGREEMENT_VAR_NAME, DEPENDENCY_PARSE_VAR_NAME);
    VariableNumMap treeAgreementVar = agreementVariables.getVariablesByName(TREE_AGREEMENT_VAR_NAME);
    VariableNumMap dependencyParseVar = agreementVariables.getVariablesByName(DEPENDENCY_PARSE_VAR_NAME);
    SentenceStructureFactor sentenceAgreementFactor =
        new SentenceStructureFactor(dependencyParseVar, treeAgreementVar, parseTreeVar);
    // Wrapped in a ReplicatedFactor over the agreement variables' pattern, so one copy applies to
    // each sentence's tree, flag and dependency parse.
    builder.addConstantFactor("sentenceAgreement", new ReplicatedFactor(sentenceAgreementFactor,
        new WrapperVariablePattern(agreementVariables)));

    return builder.build();
  }
  
  /**
   * Accepts a tree when its semantic parse is empty or has a non-function syntactic type, and
   * rejects a parse whose type is a DirectedFunctionType.
   */
  private static class TreeValidityPredicate implements Predicate<ParseTree> {
    public boolean apply(ParseTree treeObject) {
      SemanticParse semanticParse = SemanticParser.convertParseTreeToSemanticParse(treeObject);
      // The parse is valid if it is empty or its syntactic type is not a function type.
      return semanticParse == SemanticParse.EMPTY ||
          !(semanticParse.getSyntacticType() instanceof DirectedFunctionType);
    }
  }
}
