/*
 * Trains a model that maps a command's tokens to counts of the semantic predicates in its parse.
 * train builds a lexicon from the knowledge base and wraps the resulting semantic parser as a
 * grammar factor linking a sentence variable to a parse-tree variable. A constant function factor
 * then turns each parse tree into predicate counts. Examples fix only the sentence and the counts,
 * so the parse tree stays hidden while the stochastic gradient trainer fits the weights with a
 * max-margin oracle. train stores the model, parameters and parser in fields, and
 * getSemanticParsePredictor reuses them, so it works only after train.
 */
package edu.cmu.ml.rtw.users.jayantk.cobot;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.jayantkrish.jklol.cfg.ParametricCfgFactor;
import com.jayantkrish.jklol.cfg.ParseTree;
import com.jayantkrish.jklol.evaluation.Example;
import com.jayantkrish.jklol.evaluation.FactorGraphPredictor;
import com.jayantkrish.jklol.evaluation.ForwardingPredictor;
import com.jayantkrish.jklol.evaluation.Predictor;
import com.jayantkrish.jklol.evaluation.PredictorTrainer;
import com.jayantkrish.jklol.inference.JunctionTree;
import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.FunctionFactor;
import com.jayantkrish.jklol.models.ObjectVariable;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.dynamic.DynamicAssignment;
import com.jayantkrish.jklol.models.dynamic.VariableNamePattern;
import com.jayantkrish.jklol.models.dynamic.VariablePattern;
import com.jayantkrish.jklol.models.parametric.ParametricFactorGraph;
import com.jayantkrish.jklol.models.parametric.ParametricFactorGraphBuilder;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.training.GradientOracle;
import com.jayantkrish.jklol.training.MaxMarginOracle;
import com.jayantkrish.jklol.training.StochasticGradientTrainer;
import com.jayantkrish.jklol.util.Converter;

import edu.cmu.ml.rtw.users.jayantk.kb.FastKb;
import edu.cmu.ml.rtw.users.jayantk.semparse.AtomicType;
import edu.cmu.ml.rtw.users.jayantk.semparse.DirectedFunctionType;
import edu.cmu.ml.rtw.users.jayantk.semparse.Lexicon;
import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;
import edu.cmu.ml.rtw.users.jayantk.semparse.SemanticParse;
import edu.cmu.ml.rtw.users.jayantk.semparse.SemanticParser;
import edu.cmu.ml.rtw.users.jayantk.semparse.SemanticPredicate;
import edu.cmu.ml.rtw.users.jayantk.semparse.TupleType;
import edu.cmu.ml.rtw.users.jayantk.semparse.Type;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CommandParserTrainer implements PredictorTrainer<CommandString, ParseFeatures> {

  private final StochasticGradientTrainer trainer;
  private final FastKb kb;
  /**
   * Beam width handed to the grammar factor in constructGraphicalModel; it bounds how many partial
   * parses the parser keeps.
   */
  private final int semanticParserBeamSize;

  /**
   * These three fields stay null until train sets them; getSemanticParsePredictor checks
   * finalParameters to enforce that order.
   */
  private ParametricFactorGraph finalModel;
  private SufficientStatistics finalParameters;
  private SemanticParser finalParser;

  /**
   * Every converter and predictor finds its variable by these names, so they must match the names
   * registered in constructGraphicalModel.
   */
  private static final String SENTENCE_VAR_NAME = "sentence";
  private static final String PARSE_TREE_VAR_NAME = "parseTree";
  private static final String PARSE_FEATURE_VAR_NAME = "parseFeature";

  public CommandParserTrainer(StochasticGradientTrainer trainer, FastKb kb, int semanticParserBeamSize) {
    this.trainer = trainer;
    this.kb = kb;
    this.semanticParserBeamSize = semanticParserBeamSize;

    this.finalParameters = null;
    this.finalModel = null;
    this.finalParser = null;
  }

  /**
   * Returns a predictor from CommandString to ParseFeatures, and as a side effect records the
   * trained model, parameters and parser for getSemanticParsePredictor.
   */
  @Override
  public Predictor<CommandString, ParseFeatures> train(
      Iterable<Example<CommandString, ParseFeatures>> trainingData) {
    // Construct the semantic parser and factor graph model.
    SemanticParser semanticParser = constructSemanticParser(trainingData, kb);
    ParametricFactorGraph model = constructGraphicalModel(semanticParser);
    System.out.println(model.toString());

    // Inputs fill the sentence variable and labels fill the parse-feature variable; the parse-tree
    // variable is left out of each assignment.
    Converter<CommandString, DynamicAssignment> inputConverter = getInputConverter(model);
    Converter<ParseFeatures, DynamicAssignment> outputConverter = getOutputConverter(model);
    Converter<Example<CommandString, ParseFeatures>, Example<DynamicAssignment, DynamicAssignment>> exampleConverter =
        Example.converter(inputConverter, outputConverter);
    // Copying into a list runs the conversion once for every example, instead of again on each
    // pass the trainer makes.
    List<Example<DynamicAssignment, DynamicAssignment>> trainingDataAssignments =
        Lists.newArrayList(Iterables.transform(trainingData, exampleConverter));

    SufficientStatistics initialParameters = model.getNewSufficientStatistics();
    System.out.println(initialParameters);
    // The gradient oracle scores the training assignments with junction-tree inference over the
    // model.
    MaxMarginOracle oracle = new MaxMarginOracle(model, new MaxMarginOracle.ZeroCost(),
        new JunctionTree());
    finalParameters = trainer.train((GradientOracle) oracle, initialParameters, trainingDataAssignments);
    // Kept so that getSemanticParsePredictor can build a second predictor over the same trained
    // model.
    finalModel = model;
    finalParser = semanticParser;

    // Queries only the parse-feature variable; the forwarding predictor inverts the output
    // converter, so callers get ParseFeatures back.
    Predictor<DynamicAssignment, DynamicAssignment> assignmentPredictor =
        new FactorGraphPredictor(model.getModelFromParameters(finalParameters),
            getOutputVariables(model), new JunctionTree());
    return ForwardingPredictor.create(assignmentPredictor, inputConverter, outputConverter);
  }

  /**
   * Uses the same trained model but asks for the parse-tree variable, decoding the best tree into
   * a SemanticParse; throws IllegalStateException before train.
   */
  public Predictor<CommandString, SemanticParse> getSemanticParsePredictor() {
    Preconditions.checkState(finalParameters != null);

    VariablePattern outputPattern = VariableNamePattern.fromTemplateVariables(VariableNumMap.EMPTY,
        finalModel.getVariables().getFixedVariables().getVariablesByName(PARSE_TREE_VAR_NAME));

    FactorGraphPredictor predictor = new FactorGraphPredictor(
        finalModel.getModelFromParameters(finalParameters),
        outputPattern, new JunctionTree());

    // The parse-tree converter can only decode; its apply throws, so this predictor cannot take
    // SemanticParse values as input.
    return ForwardingPredictor.create(predictor,
        getInputConverter(finalModel), getParseTreeConverter(finalModel, finalParser));
  }

  /**
   * All three variables hold Java objects: the token list, a parse tree, and the predicate counts
   * derived from that tree.
   */
  private ParametricFactorGraph constructGraphicalModel(SemanticParser semanticParser) {
    ObjectVariable parseFeatureVariableType = new ObjectVariable(ParseFeatures.class);
    ObjectVariable parseTreeVariableType = new ObjectVariable(ParseTree.class);
    // Typed as List because getInputConverter puts the command's token list into this variable.
    ObjectVariable inputVariableType = new ObjectVariable(List.class);

    ParametricFactorGraphBuilder builder = new ParametricFactorGraphBuilder();
    builder.addVariable(SENTENCE_VAR_NAME, inputVariableType);
    builder.addVariable(PARSE_TREE_VAR_NAME, parseTreeVariableType);
    builder.addVariable(PARSE_FEATURE_VAR_NAME, parseFeatureVariableType);

    VariableNumMap sentenceVar = builder.getVariables().getVariablesByName(SENTENCE_VAR_NAME);
    VariableNumMap parseTreeVar = builder.getVariables().getVariablesByName(PARSE_TREE_VAR_NAME);

    // Add the semantic parsing factor
    ParametricCfgFactor semanticParserFactor = semanticParser.toCfgFactor(sentenceVar,
        parseTreeVar, semanticParserBeamSize, Predicates.<ParseTree.LexiconEntry>alwaysTrue());
    builder.addUnreplicatedFactor("semanticParser", semanticParserFactor);

    // Add a factor which transforms the parse trees into parse features
    VariableNumMap parseFeatureVar = builder.getVariables().getVariablesByName(PARSE_FEATURE_VAR_NAME);
    // Deterministic link from each parse tree to its ParseFeatures, computed by
    // ParseTreeToFeatures; adding it as a constant factor gives it no trainable weights.
    Factor functionFactor = new FunctionFactor(parseTreeVar, parseFeatureVar, new ParseTreeToFeatures(semanticParser),
        null, null);
    builder.addConstantFactor("labelFactor", functionFactor);

    return builder.build();
  }

  /**
   * For each concept, each of its literal strings and each of its generalizations, one lexicon
   * entry is added. The entry's syntax pairs N with the generalization's first argument type, its
   * meaning comes from the generalization, and the concept itself is fixed as hidden argument 0. A
   * concept with two literals and three generalizations thus yields six entries.
   */
  private SemanticParser constructSemanticParser(Iterable<Example<CommandString, ParseFeatures>> trainingData, FastKb kb) {
    Lexicon<String> lexicon = new Lexicon<String>();

    // Add a lexical entry for each entry of the KB.
    Type noun = new AtomicType("N", Collections.<String>emptyList());
    Type s = new AtomicType("S", Collections.<String>emptyList());
    for (String concept : kb.getConcepts()) {

      for (String literal : kb.getLiteralStringsForConcept(concept)) {
        // Lowercased and split on single spaces, for example "Coffee Machine" becomes [coffee,
        // machine]; CommandString.fromCollection also lowercases tokens, so the two can match.
        List<String> conceptTokens = Arrays.asList(literal.toLowerCase().split(" "));

        for (RelationType generalization : kb.getConceptGeneralizations(concept)) {
          Type conceptType =
              TupleType.create(noun, generalization.getArgumentTypes().get(0));
          Map<Integer, Object> conceptHiddenArgument = Maps.newHashMap();
          conceptHiddenArgument.put(0, concept);
          lexicon.addLexicalEntry(conceptTokens, Lexicon.LexicalCategory.createWithHiddenArguments(
              conceptType, SemanticPredicate.createFromCategory(generalization), conceptHiddenArgument));
        }
      }
    }

    System.out.println(lexicon);
    return new SemanticParser(lexicon); 
  }
  
  private void recursivelyConstructFunctionCategories(List<Integer> remainingArgumentIndexes,
      List<Type> arguments, List<Type> argumentSyntax,
      List<Lexicon.LexicalCategory> lexicalCategories, Type returnType, SemanticPredicate semanticType) {
    if (remainingArgumentIndexes.size() == 0) {
      lexicalCategories.add(Lexicon.LexicalCategory.create(returnType, semanticType));
      return;
    }

    for (Integer remainingArgumentIndex : remainingArgumentIndexes) {
      List<Integer> otherArguments = Lists.newArrayList(remainingArgumentIndexes);
      otherArguments.remove(remainingArgumentIndex);
      DirectedFunctionType newReturnType = new DirectedFunctionType(
          TupleType.create(argumentSyntax.get(remainingArgumentIndex), arguments.get(remainingArgumentIndex)),
          returnType, true, DirectedFunctionType.EITHER, Collections.<AtomicType>emptyList());

      recursivelyConstructFunctionCategories(otherArguments, arguments, argumentSyntax,
          lexicalCategories, newReturnType, semanticType.curryArgument(remainingArgumentIndex));
    }
  }

  /**
   * Puts the command's token list into the sentence variable; invert throws, since inputs are only
   * ever converted forward.
   */
  private Converter<CommandString, DynamicAssignment> getInputConverter(ParametricFactorGraph model) {
    final VariableNumMap inputVariable = model.getVariables().getFixedVariables()
        .getVariablesByName(SENTENCE_VAR_NAME);
    return new Converter<CommandString, DynamicAssignment>() {
      public DynamicAssignment apply(CommandString features) {
        return DynamicAssignment.fromAssignment(inputVariable.outcomeArrayToAssignment(
            features.getTokens()));
      }

      public CommandString invert(DynamicAssignment assignment) {
        throw new UnsupportedOperationException();
      }
    };
  }

  /**
   * Converts in both directions: labels become assignments for training, and predicted assignments
   * are read back into ParseFeatures.
   */
  private Converter<ParseFeatures, DynamicAssignment> getOutputConverter(ParametricFactorGraph model) {
    final VariableNumMap outputVariable = model.getVariables().getFixedVariables()
        .getVariablesByName(PARSE_FEATURE_VAR_NAME);
    return new Converter<ParseFeatures, DynamicAssignment>() {
      public DynamicAssignment apply(ParseFeatures features) {
        return DynamicAssignment.fromAssignment(outputVariable.outcomeArrayToAssignment(
            features));
      }

      public ParseFeatures invert(DynamicAssignment assignment) {
        return (ParseFeatures) assignment.getFixedAssignment().getValue(outputVariable.getOnlyVariableNum());
      }
    };
  }

  /**
   * Decode-only converter: it reads the parse tree from the assignment and turns it into a
   * SemanticParse.
   */
  private Converter<SemanticParse, DynamicAssignment> getParseTreeConverter(ParametricFactorGraph model,
      final SemanticParser semanticParser) {
    final VariableNumMap outputVariable = model.getVariables().getFixedVariables()
        .getVariablesByName(PARSE_TREE_VAR_NAME);
    return new Converter<SemanticParse, DynamicAssignment>() {

      @Override
      public DynamicAssignment apply(SemanticParse parse) {
        throw new UnsupportedOperationException();
      }

      @Override
      public SemanticParse invert(DynamicAssignment assignment) {
        SemanticParser parser = semanticParser;
        ParseTree parseTree = (ParseTree) assignment.getFixedAssignment().getValue(
            outputVariable.getOnlyVariableNum());
        return SemanticParser.convertParseTreeToSemanticParse(parseTree);
      }
    };
  }

  /**
   * No template variables, just the fixed parse-feature variable, so the predictor returns only
   * predicate counts.
   */
  private VariablePattern getOutputVariables(ParametricFactorGraph model) {
    return VariableNamePattern.fromTemplateVariables(VariableNumMap.EMPTY,
        model.getVariables().getFixedVariables().getVariablesByName(PARSE_FEATURE_VAR_NAME));
  }

  /**
   * Converts a parse tree to a ParseFeatures object representing
   * aggregate statistics about the parse.
   */
  private static class ParseTreeToFeatures implements Function<Object, Object> {

    private final SemanticParser semanticParser;
    public ParseTreeToFeatures(SemanticParser semanticParser) {
      this.semanticParser = semanticParser;
    }

    /**
     * Throws IllegalArgumentException for any non-ParseTree value, then counts the relations in
     * the decoded parse and prints the counts on every call.
     */
    @Override
    public ParseFeatures apply(Object treeObject) {
      Preconditions.checkArgument(treeObject instanceof ParseTree);
      SemanticParser semanticParser = this.semanticParser;
      SemanticParse semanticParse = SemanticParser.convertParseTreeToSemanticParse((ParseTree) treeObject);
      Multiset<Type> predicateCounts = HashMultiset.create();
      countPredicatesInSemanticParse(semanticParse.getSemanticPredicate(), predicateCounts);
      System.out.println(predicateCounts + " : " + semanticParse);
      return new ParseFeatures(predicateCounts);
    }

    /**
     * Pre-order walk that adds the node's relation and then recurses into each argument. A
     * predicate with two leaf arguments adds three counts, and a relation appearing twice gets
     * count 2.
     */
    private void countPredicatesInSemanticParse(SemanticPredicate parse, Multiset<Type> predicateCounts) {
      predicateCounts.add(parse.getRelation());
      for (SemanticPredicate type : parse.getArguments().values()) {
        countPredicatesInSemanticParse(type, predicateCounts);
      }
    }
  }
}
