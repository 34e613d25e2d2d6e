/*
 * Trains a sentence-level relation classifier from examples that pair a set of sentences with
 * truth values for candidate relation assertions. train collects the assertion vocabulary and
 * builds a factor graph with two plates: sentence feature/extraction pairs and relation truth/type
 * pairs, tied together by an OR constraint. It converts examples into dynamic assignments through
 * the two converter classes and fits the weights with a max-margin oracle. The learned
 * sentence-factor weights are then copied into a smaller graph holding only one sentence, which
 * LinearRelationPredictor wraps to label a single sentence. Both graphs must give the
 * relation-type variable the same assertion list and the same sentence variable names, because
 * weights move between them without remapping.
 */
package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.jayantkrish.jklol.evaluation.AbstractPredictor;
import com.jayantkrish.jklol.evaluation.Example;
import com.jayantkrish.jklol.evaluation.FactorGraphPredictor;
import com.jayantkrish.jklol.evaluation.Predictor;
import com.jayantkrish.jklol.inference.JunctionTree;
import com.jayantkrish.jklol.models.BooleanVariable;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.FactorGraph;
import com.jayantkrish.jklol.models.LinearClassifierFactor;
import com.jayantkrish.jklol.models.ObjectVariable;
import com.jayantkrish.jklol.models.Variable;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.dynamic.DynamicAssignment;
import com.jayantkrish.jklol.models.dynamic.PlateFactor;
import com.jayantkrish.jklol.models.dynamic.VariableNamePattern;
import com.jayantkrish.jklol.models.dynamic.VariablePattern;
import com.jayantkrish.jklol.models.dynamic.WrapperVariablePattern;
import com.jayantkrish.jklol.models.loglinear.ConditionalLogLinearFactor;
import com.jayantkrish.jklol.models.parametric.ListSufficientStatistics;
import com.jayantkrish.jklol.models.parametric.ParametricFactorGraph;
import com.jayantkrish.jklol.models.parametric.ParametricFactorGraphBuilder;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.preprocessing.DictionaryFeatureVectorGenerator;
import com.jayantkrish.jklol.preprocessing.FeatureVectorGenerator;
import com.jayantkrish.jklol.tensor.Tensor;
import com.jayantkrish.jklol.training.MaxMarginOracle;
import com.jayantkrish.jklol.training.StochasticGradientTrainer;
import com.jayantkrish.jklol.util.AllAssignmentIterator;
import com.jayantkrish.jklol.util.Assignment;
import com.jayantkrish.jklol.util.Converter;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LinearRelationExtractor {
  /**
   * Turns a sentence into its feature tensor; train casts it to DictionaryFeatureVectorGenerator
   * to obtain the feature dictionary that sizes the weights, so any other type fails there with a
   * ClassCastException.
   */
  private final FeatureVectorGenerator<Sentence> featureVectorGenerator;
  /**
   * Run once per call to train, over the fully converted example list.
   */
  private final StochasticGradientTrainer trainer;

  /**
   * Placed between a plate name and a variable name to form template names;
   * constructLinearPredictorModel and fromFactorGraph spell the same text literally, so a change
   * here must be repeated there.
   */
  private static final String NUM_PATTERN = "/?(0)/";
  /**
   * Upper bound on replications passed to each of the two plates.
   */
  private static final int MAX_PLATE_REPLICATIONS = 10000;

  /**
   * Fixed, non-plate variable holding a sentence set's arguments; AssignmentInputConverter fills
   * it with the value of getArgs.
   */
  private static final String CONCEPT_VAR_NAME = "conceptArgs";

  private static final String SENTENCE_PLATE = "sentencePlate";
  private static final String SENTENCE_INPUT = "sentence";
  private static final String SENTENCE_OUTPUT = "sentenceExtraction";
  /**
   * Concatenation gives the template name for any sentence replication's features, e.g.
   * sentencePlate/?(0)/sentence.
   */
  private static final String SENTENCE_INPUT_PATTERN = SENTENCE_PLATE + NUM_PATTERN + SENTENCE_INPUT;
  private static final String SENTENCE_OUTPUT_PATTERN = SENTENCE_PLATE + NUM_PATTERN + SENTENCE_OUTPUT;

  private static final String RELATION_PLATE = "relationPlate";
  private static final String RELATION_BOOLEAN = "trueFalse";
  private static final String RELATION_TYPE = "type";
  private static final String RELATION_BOOLEAN_PATTERN = RELATION_PLATE + NUM_PATTERN + RELATION_BOOLEAN;
  private static final String RELATION_TYPE_PATTERN = RELATION_PLATE + NUM_PATTERN + RELATION_TYPE;

  public LinearRelationExtractor(FeatureVectorGenerator<Sentence> featureVectorGenerator,
      StochasticGradientTrainer trainer) {
    this.featureVectorGenerator = featureVectorGenerator;
    this.trainer = trainer;
  }

  /**
   * The Iterable is traversed twice, once to gather assertion types and once to convert examples,
   * so it must support repeated iteration.
   */
  public LinearRelationPredictor train(Iterable<Example<SentenceSet, AssertionSet>> trainingData) {
    Set<Assertion> allAssertions = Sets.newHashSet();
    for (AssertionSet assertions : Iterables.transform(trainingData, Example.<SentenceSet, AssertionSet>outputGetter())) {
      allAssertions.addAll(assertions.getAssertions());
    }
    // NO_RELATION is always added so a sentence can be labeled as extracting nothing, even if no
    // example lists it; the set merges assertions repeated across examples.
    allAssertions.add(Assertion.NO_RELATION);
    // This list fixes the class order once; both models are built from it, so their relation
    // variables index the same classes, which the later weight transfer depends on.
    List<Assertion> assertionList = Lists.newArrayList(allAssertions);

    System.out.println(allAssertions.size() + " assertion types in data");
    DictionaryFeatureVectorGenerator dictFeatures = (DictionaryFeatureVectorGenerator) featureVectorGenerator;
    DiscreteVariable featureVariable = new DiscreteVariable("feature_vars", dictFeatures.getFeatures());

    ParametricFactorGraph model = constructGraphicalModel(featureVariable, Lists.newArrayList(assertionList));
    // A plate's fixed variables are its per-replication template, looked up below by the short
    // names the plate was declared with.
    VariableNumMap sentencePlate = model.getVariables().getPlate(SENTENCE_PLATE).getFixedVariables();
    VariableNumMap relationPlate = model.getVariables().getPlate(RELATION_PLATE).getFixedVariables();
    // Inputs carry sentence features, relation types and concept arguments; outputs carry only
    // relation truth values.
    Converter<SentenceSet, DynamicAssignment> inputConverter = new AssignmentInputConverter(featureVectorGenerator,
        sentencePlate.getVariablesByName(SENTENCE_INPUT), SENTENCE_PLATE,
        relationPlate.getVariablesByName(RELATION_TYPE), RELATION_PLATE,
        model.getVariables().getFixedVariables().getVariablesByName(CONCEPT_VAR_NAME));

    Converter<AssertionSet, DynamicAssignment> outputConverter = new AssignmentOutputConverter(
        relationPlate.getVariablesByName(RELATION_BOOLEAN), relationPlate.getVariablesByName(RELATION_TYPE),
        RELATION_PLATE);

    Converter<Example<SentenceSet, AssertionSet>, Example<DynamicAssignment, DynamicAssignment>> exampleConverter =
        Example.converter(inputConverter, outputConverter);

    // Converted eagerly so the trainer gets a list and the first ten examples can be printed for
    // inspection.
    List<Example<DynamicAssignment, DynamicAssignment>> trainingDataAssignments = Lists.newArrayList(
        Iterables.transform(trainingData, exampleConverter));
    for (int i = 0; i < Math.min(10, trainingDataAssignments.size()); i++) {
      System.out.println(trainingDataAssignments.get(i));
    }

    // Max-margin oracle over the joint model, using MaxMarginOracle.ZeroCost as its cost and
    // junction-tree inference; initializeGradient supplies starting parameters shaped for this
    // model.
    MaxMarginOracle oracle = new MaxMarginOracle(model, new MaxMarginOracle.ZeroCost(), new JunctionTree());
    SufficientStatistics initialParameters = oracle.initializeGradient();
    SufficientStatistics finalParameters = trainer.train(oracle, initialParameters, trainingDataAssignments);

    System.out.println(finalParameters);

    ParametricFactorGraph parametricSentenceModel = constructLinearPredictorModel(featureVariable, assertionList);

    // The trained parameters are read as a list; the joint model has one parametric factor,
    // sentenceFactor, since orConstraint is added as a constant factor.
    List<SufficientStatistics> parameters = finalParameters.coerceToList().getStatistics();
    List<String> parameterNames = Lists.newArrayList(finalParameters.coerceToList().getStatisticNames().items());
    System.out.println("# of parameters in list: " + parameters.size());

    // Only the first statistic and its name are handed to the one-factor predictor model;
    // conditioning on the empty assignment yields a plain FactorGraph with nothing observed.
    FactorGraph sentenceModel = parametricSentenceModel
        .getModelFromParameters(new ListSufficientStatistics(parameterNames.subList(0, 1), parameters.subList(0, 1)))
        .conditional(DynamicAssignment.EMPTY);

    return LinearRelationPredictor.fromFactorGraph(sentenceModel, featureVectorGenerator);
  }

  /**
   * Builds a single-sentence graph: a feature-tensor variable and a relation-type variable joined
   * by a log-linear factor, with no plates. Names and factor type match the sentence template of
   * constructGraphicalModel so its trained parameters fit here.
   */
  private ParametricFactorGraph constructLinearPredictorModel(DiscreteVariable featureVar, List<Assertion> relations) {
    DiscreteVariable relationVariable = new DiscreteVariable("relationType", relations);
    ObjectVariable sentenceFeatureVariable = new ObjectVariable(Tensor.class);

    ParametricFactorGraphBuilder builder = new ParametricFactorGraphBuilder();
    builder.addVariable("sentencePlate" + "/?(0)/" + "sentence", sentenceFeatureVariable);
    builder.addVariable("sentencePlate" + "/?(0)/" + "sentenceExtraction", relationVariable);

    VariableNumMap sentenceInput = builder.getVariables().getVariablesByName("sentencePlate" + "/?(0)/" + "sentence");
    VariableNumMap sentenceOutput = builder.getVariables().getVariablesByName("sentencePlate" + "/?(0)/" + "sentenceExtraction");

    ConditionalLogLinearFactor factor = new ConditionalLogLinearFactor(sentenceInput, sentenceOutput,
        VariableNumMap.EMPTY, featureVar);

    // WrapperVariablePattern attaches the factor directly to the builder's variables instead of
    // replicating it over plate entries.
    builder.addFactor("sentenceFactor", factor, new WrapperVariablePattern(builder.getVariables()));
    return builder.build();
  }

  /**
   * Rebuilds the sentence template pattern, using nums 1 and 2 and the full pattern names as in
   * constructGraphicalModel; the two variables carry empty value lists and serve only as the
   * template's entries.
   */
  public static VariablePattern getSentencePattern() {
    VariableNumMap vars = new VariableNumMap(Ints.asList(1, 2),
        Arrays.asList(SENTENCE_INPUT_PATTERN, SENTENCE_OUTPUT_PATTERN),
        Arrays.<Variable>asList(new DiscreteVariable("foo", Collections.emptyList()),
            new DiscreteVariable("foo", Collections.emptyList())));
    return VariableNamePattern.fromTemplateVariables(vars, VariableNumMap.EMPTY);
  }

  /**
   * Joint model: a concept-argument variable, a sentence plate scored by one shared log-linear
   * factor, a relation plate of truth/type pairs, and a constant OR constraint linking the
   * sentence extractions to the relation plate.
   */
  private ParametricFactorGraph constructGraphicalModel(DiscreteVariable featureVariable, List<Assertion> relations) {
    ParametricFactorGraphBuilder builder = new ParametricFactorGraphBuilder();

    // Accepts any List object as the sentence set's arguments.
    ObjectVariable conceptVariable = new ObjectVariable(List.class);
    builder.addVariable(CONCEPT_VAR_NAME, conceptVariable);

    DiscreteVariable relationVariable = new DiscreteVariable("relationType", relations);
    ObjectVariable sentenceFeatureVariable = new ObjectVariable(Tensor.class);
    // Each sentence replication holds a feature tensor and a relation type chosen from the given
    // relations.
    builder.addPlate(SENTENCE_PLATE, new VariableNumMap(Ints.asList(0, 1),
        Arrays.asList(SENTENCE_INPUT, SENTENCE_OUTPUT),
        Arrays.<Variable>asList(sentenceFeatureVariable, relationVariable)), MAX_PLATE_REPLICATIONS);

    // Template copy of the plate using full pattern names, so patterns built from it match the
    // input and output of every sentence replication.
    VariableNumMap sentencePlateVariables = new VariableNumMap(Ints.asList(1, 2),
        Arrays.asList(SENTENCE_INPUT_PATTERN, SENTENCE_OUTPUT_PATTERN),
        Arrays.<Variable>asList(sentenceFeatureVariable, relationVariable));
    VariableNumMap sentenceInput = sentencePlateVariables.getVariablesByName(SENTENCE_INPUT_PATTERN);
    VariableNumMap sentenceOutput = sentencePlateVariables.getVariablesByName(SENTENCE_OUTPUT_PATTERN);

    // Factor between sentences and their extractions.
    ConditionalLogLinearFactor factor = new ConditionalLogLinearFactor(sentenceInput, sentenceOutput,
        VariableNumMap.EMPTY, featureVariable);

    // Attached through a name pattern, the one factor and its single weight set are applied to
    // every matched sentence replication.
    builder.addFactor("sentenceFactor", factor,
        VariableNamePattern.fromTemplateVariables(sentencePlateVariables, VariableNumMap.EMPTY));

    BooleanVariable relationTruthVariable = new BooleanVariable();
    // Each relation replication pairs a truth value with a relation type from the same relation
    // variable as the sentences.
    builder.addPlate(RELATION_PLATE, new VariableNumMap(Ints.asList(0, 1),
        Arrays.asList(RELATION_BOOLEAN, RELATION_TYPE),
        Arrays.<Variable>asList(relationTruthVariable, relationVariable)), MAX_PLATE_REPLICATIONS);

    // Constant factor which includes a constraint at each sentence plate
    // variable, guaranteeing that the sentence plate variables are
    // consistent with the relation plate variables
    VariablePattern sentenceExtractionPattern = VariableNamePattern.fromTemplateVariables(sentenceOutput,
        VariableNumMap.EMPTY);

    // Template for one relation replication, used to find each boolean/type pair the OR constraint
    // covers.
    VariableNumMap constraintTemplateVariables = new VariableNumMap(Ints.asList(0, 1),
        Arrays.asList(RELATION_BOOLEAN_PATTERN, RELATION_TYPE_PATTERN), Arrays.<Variable>asList(relationTruthVariable, relationVariable));
    VariableNumMap constraintBooleanVar = constraintTemplateVariables.getVariablesByName(RELATION_BOOLEAN_PATTERN);
    VariableNumMap constraintTypeVar = constraintTemplateVariables.getVariablesByName(RELATION_TYPE_PATTERN);

    VariablePattern constraintPattern = VariableNamePattern.fromTemplateVariables(constraintTemplateVariables,
        VariableNumMap.EMPTY);

    PlateFactor orConstraint = new OrConstraintCreator(sentenceExtractionPattern, constraintPattern,
        constraintBooleanVar, constraintTypeVar);
    // Added as a constant factor, so it has no trainable parameters and adds nothing to the
    // parameter list train reads.
    builder.addConstantFactor("orConstraint", orConstraint);

    return builder.build();
  }

  /**
   * Converts a sentence set into the observed part of a training example: one sentence replication
   * per sentence, one relation replication per assertion, and the concept arguments.
   */
  public static class AssignmentInputConverter extends Converter<SentenceSet, DynamicAssignment> {
    private final Function<Sentence, ? extends Object> featureGenerator;

    private final VariableNumMap sentenceInputVar;
    private final String sentencePlateName;
    private final VariableNumMap relationTypeVar;
    private final String relationPlateName;
    private final VariableNumMap conceptArgVar;

    public AssignmentInputConverter(Function<Sentence, ? extends Object> featureGenerator,
        VariableNumMap sentenceInputVar, String sentencePlateName, VariableNumMap relationTypeVar,
        String relationPlateName, VariableNumMap conceptArgVar) {
      this.featureGenerator = featureGenerator;

      this.sentenceInputVar = sentenceInputVar;
      this.sentencePlateName = sentencePlateName;
      this.relationTypeVar = relationTypeVar;
      this.relationPlateName = relationPlateName;
      this.conceptArgVar = conceptArgVar;
    }

    @Override
    public DynamicAssignment apply(SentenceSet sentences) {
      List<Assignment> tensorAssignments = Lists.newArrayListWithCapacity(sentences.getSentences().size());
      for (Sentence sentence: sentences.getSentences()) {
        Object sentenceFeatures = featureGenerator.apply(sentence);
        // Sentences keep their list order, so the i-th sentence fills the i-th sentence
        // replication.
        tensorAssignments.add(sentenceInputVar.outcomeArrayToAssignment(sentenceFeatures));
      }
      DynamicAssignment sentenceInputs = DynamicAssignment.createPlateAssignment(sentencePlateName, tensorAssignments);

      List<Assertion> assertions = sentences.getAssertions();
      List<Assignment> assertionAssignments = Lists.newArrayListWithCapacity(assertions.size());
      for (int i = 0; i < assertions.size(); i++) {
        // The i-th assertion sets the type of the i-th relation replication;
        // AssignmentOutputConverter supplies the truth value for the same index, so both sides
        // must list assertions in the same order.
        Assignment plateAssignment = relationTypeVar.outcomeArrayToAssignment(assertions.get(i));
        assertionAssignments.add(plateAssignment);
      }
      DynamicAssignment assertionTypes = DynamicAssignment.createPlateAssignment(relationPlateName, assertionAssignments);

      DynamicAssignment conceptAssignment = DynamicAssignment.fromAssignment(
          conceptArgVar.outcomeArrayToAssignment(sentences.getArgs()));
      // The three parts cover disjoint variables, so their union gives one input assignment; an
      // empty sentence list yields an empty sentence plate.
      return sentenceInputs.union(assertionTypes).union(conceptAssignment);
    }

    @Override
    public SentenceSet invert(DynamicAssignment assignment) {
      // Only the forward direction is supported; callers must not invert.
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Converts an AssertionSet into relation-plate truth values for training, and converts a full
   * assignment back into assertions with their truth values.
   */
  public static class AssignmentOutputConverter extends Converter<AssertionSet, DynamicAssignment> {
    private final VariableNumMap relationBooleanVar;
    private final VariableNumMap relationTypeVar;
    private final String relationPlateName;
    
    public AssignmentOutputConverter(VariableNumMap relationBooleanVar,
        VariableNumMap relationTypeVar, String relationPlateName) {
      this.relationBooleanVar = relationBooleanVar;
      this.relationTypeVar = relationTypeVar;
      this.relationPlateName = relationPlateName;
    }

    @Override
    public DynamicAssignment apply(AssertionSet assertions) {
      List<Assignment> plateAssignments = Lists.newArrayListWithCapacity(assertions.size());
      for (int i = 0; i < assertions.size(); i++) {
        // Only the boolean is set here; the matching relation type comes from the input side at
        // the same index.
        Assignment plateAssignment = relationBooleanVar.outcomeArrayToAssignment(assertions.getTruthValue(i));
        plateAssignments.add(plateAssignment);
      }

      return DynamicAssignment.createPlateAssignment(relationPlateName, plateAssignments);
    }

    @Override
    public AssertionSet invert(DynamicAssignment assignment) {
      // A null assignment maps to null rather than failing.
      if (assignment == null) {
        return null;
      }
      List<DynamicAssignment> relationPlateValue = assignment.getPlateValue(relationPlateName);
      List<Assertion> assertions = Lists.newArrayListWithCapacity(relationPlateValue.size());
      boolean[] truthValues = new boolean[relationPlateValue.size()];
      for (int i = 0; i < relationPlateValue.size(); i++) {
        // Each replication must assign both the type and the boolean variables, since both are
        // read by their first variable num.
        Assignment curAssignment = relationPlateValue.get(i).getFixedAssignment();
        assertions.add((Assertion) curAssignment
            .getValue(relationTypeVar.getVariableNums().get(0)));
        truthValues[i] = (Boolean) curAssignment
            .getValue(relationBooleanVar.getVariableNums().get(0));
      }
      return new AssertionSet(assertions, truthValues);
    }
  }

  /**
   * Maps one sentence to an assignment of the feature-tensor variable, the only input the
   * single-sentence graph needs.
   */
  public static class SentenceToFeatureConverter extends Converter<Sentence, Assignment> {
    private final Function<Sentence, ? extends Object> featureGenerator;
    private final VariableNumMap sentenceInputVar;

    public SentenceToFeatureConverter(Function<Sentence, ? extends Object> featureGenerator,
        VariableNumMap sentenceInputVar) {
      this.featureGenerator = featureGenerator;
      this.sentenceInputVar = sentenceInputVar;
    }

    @Override
    public Assignment apply(Sentence sentence) {
      return sentenceInputVar.outcomeArrayToAssignment(featureGenerator.apply(sentence));
    }

    @Override
    public Sentence invert(Assignment assignment) {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Labels one sentence with the most probable relation type using the single-sentence graph built
   * by train.
   */
  public static class LinearRelationPredictor extends AbstractPredictor<Sentence, TrainRelationExtractor.SentencePrediction> {
    private final FactorGraph factorGraph;
    private final FactorGraphPredictor.SimpleFactorGraphPredictor predictor;

    private final Function<Sentence, Assignment> inputConverter;
    private final FeatureVectorGenerator<Sentence> featureVectorGenerator;
    private final VariableNumMap sentenceOutputVar;

    private LinearRelationPredictor(FactorGraph factorGraph, FeatureVectorGenerator<Sentence> featureVectorGenerator,
        VariableNumMap inputVar, VariableNumMap outputVar) {
      this.factorGraph = factorGraph;
      this.featureVectorGenerator = featureVectorGenerator;
      this.sentenceOutputVar = outputVar;
      this.inputConverter = new SentenceToFeatureConverter(featureVectorGenerator, inputVar);
      // Junction-tree inference over the graph, predicting only the extraction variable.
      predictor = new FactorGraphPredictor.SimpleFactorGraphPredictor(factorGraph, sentenceOutputVar, new JunctionTree());
    }

    public static LinearRelationPredictor fromProto(Object sentencePredictorProto) {
      FactorGraph sentenceModel = null;
      FeatureVectorGenerator<Sentence> featureVectorGenerator = null;
      return fromFactorGraph(sentenceModel, featureVectorGenerator);
    }

    /**
     * Finds input and output variables by literal template names, so the graph must contain
     * variables with exactly these names, as constructLinearPredictorModel produces.
     */
    public static LinearRelationPredictor fromFactorGraph(FactorGraph sentenceModel,
        FeatureVectorGenerator<Sentence> featureVectorGenerator) {
      VariableNumMap sentenceVars = sentenceModel.getVariables();
      VariableNumMap sentenceInputVar = sentenceVars.getVariablesByName("sentencePlate" + "/?(0)/" + "sentence");
      VariableNumMap sentenceOutputVar = sentenceVars.getVariablesByName("sentencePlate" + "/?(0)/" + "sentenceExtraction");
      System.out.println(sentenceVars + " " + sentenceInputVar + " " + sentenceOutputVar);

      return new LinearRelationPredictor(sentenceModel, featureVectorGenerator, sentenceInputVar,
          sentenceOutputVar);
    }

    /**
     * count is ignored: exactly one prediction is always returned, holding the best assertion and
     * its score.
     */
    @Override
    public Predictor.Prediction<Sentence, TrainRelationExtractor.SentencePrediction> getBestPredictions(Sentence sentence,
        TrainRelationExtractor.SentencePrediction output, int count) {
      Assignment inputAssignment = inputConverter.apply(sentence);
      // Passing null as the output means no true label is supplied for comparison.
      Predictor.Prediction<Assignment, Assignment> prediction = predictor.getBestPrediction(inputAssignment, null);

      // If inference returns no prediction, the result falls back to NO_RELATION with score 0.0.
      Assertion predictedAssertion = Assertion.NO_RELATION;
      double score = 0.0;
      if (prediction.getPredictions().size() > 0) {
        predictedAssertion = (Assertion) prediction.getPredictions().get(0)
            .getValue(sentenceOutputVar.getOnlyVariableNum());
        score = prediction.getScores()[0];
      }

      TrainRelationExtractor.SentencePrediction sentencePrediction = new TrainRelationExtractor.SentencePrediction(null,
          sentence, predictedAssertion, score);
      return Predictor.Prediction.create(sentence, output, 0.0, new double[] { score },
          Arrays.asList(sentencePrediction));
    }

    /**
     * Prints the numFeatures largest weights for every output class; with 5 classes and
     * numFeatures 3 that is 5 headers and 15 weight lines. The graph's first factor must be a
     * LinearClassifierFactor with one discrete output variable, else the cast or checkState fails.
     */
    public void printModelSummary(int numFeatures) {
      LinearClassifierFactor factor = (LinearClassifierFactor) factorGraph.getFactors().get(0);
      VariableNumMap outputVariable = factor.getOutputVariables();
      Preconditions.checkState(outputVariable.size() == 1 && outputVariable.getDiscreteVariables().size() == 1);

      Iterator<Assignment> iterator = new AllAssignmentIterator(outputVariable);
      while (iterator.hasNext()) {
        Assignment outputClass = iterator.next();
        Tensor classWeights = factor.getFeatureWeightsForClass(outputClass);

        long[] largestKeys = classWeights.getLargestValues(numFeatures);
        // Dictionary generators let indices be shown as feature names; other generators print the
        // raw tensor keys.
        if (featureVectorGenerator instanceof DictionaryFeatureVectorGenerator) {
          DictionaryFeatureVectorGenerator<?, ?> generator = (DictionaryFeatureVectorGenerator<?, ?>) featureVectorGenerator;
          System.out.println("Top features for class: " + outputClass.getValues());
          for (int i = 0; i < largestKeys.length; i++) {
            System.out.println(classWeights.get(largestKeys[i]) + " " + generator.getFeatureName((int) largestKeys[i]));
          }
        } else {
          System.out.println("Top features for class: " + outputClass.getValues());
          for (int i = 0; i < largestKeys.length; i++) {
            System.out.println(classWeights.get(largestKeys[i]) + " " + largestKeys[i]);
          }
        }
      }
    }
  }
}
