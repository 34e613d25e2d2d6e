/*
 * Builds a two-factor probabilistic model that maps a token list to a parse tree, a grounded parse
 * and a grounding name, trains it, and wraps it as a predictor from sentences to grounded parses.
 * train(GroundingData) runs the steps in a fixed order: build the lexicon and predicate index,
 * build the factor graph, fit parameters with stochastic gradient on log-likelihood using
 * junction-tree inference, then condition the graph on an empty assignment. The factor graph pairs
 * a beam-search grammar factor with a grounding factor. The predicate index filled while building
 * the lexicon is shared with the grounding factor, which pairs the predicate at each index with a
 * log-linear factor over grounding names and features. The nested converters turn sentences,
 * groundings and parses into assignments on the named variables and back.
 */
package edu.cmu.ml.rtw.users.jayantk.cobot;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.jayantkrish.jklol.cfg.BeamSearchCfgFactor;
import com.jayantkrish.jklol.cfg.ParametricCfgFactor;
import com.jayantkrish.jklol.cfg.ParseTree;
import com.jayantkrish.jklol.evaluation.Example;
import com.jayantkrish.jklol.evaluation.FactorGraphPredictor;
import com.jayantkrish.jklol.evaluation.ForwardingPredictor;
import com.jayantkrish.jklol.evaluation.Predictor;
import com.jayantkrish.jklol.inference.JunctionTree;
import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.DiscreteFactor.Outcome;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.FactorGraph;
import com.jayantkrish.jklol.models.ObjectVariable;
import com.jayantkrish.jklol.models.TableFactorBuilder;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.dynamic.DynamicAssignment;
import com.jayantkrish.jklol.models.loglinear.DiscreteLogLinearFactor;
import com.jayantkrish.jklol.models.parametric.ParametricFactor;
import com.jayantkrish.jklol.models.parametric.ParametricFactorGraph;
import com.jayantkrish.jklol.models.parametric.ParametricFactorGraphBuilder;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.tensor.SparseTensorBuilder;
import com.jayantkrish.jklol.training.DefaultLogFunction;
import com.jayantkrish.jklol.training.LoglikelihoodOracle;
import com.jayantkrish.jklol.training.OracleAdapter;
import com.jayantkrish.jklol.training.StochasticGradientTrainer;
import com.jayantkrish.jklol.util.Assignment;
import com.jayantkrish.jklol.util.Converter;
import com.jayantkrish.jklol.util.CountAccumulator;
import com.jayantkrish.jklol.util.IndexedList;
import com.jayantkrish.jklol.util.PermutationIterator;

import edu.cmu.ml.rtw.users.jayantk.semparse.AtomicType;
import edu.cmu.ml.rtw.users.jayantk.semparse.DirectedFunctionType;
import edu.cmu.ml.rtw.users.jayantk.semparse.Lexicon;
import edu.cmu.ml.rtw.users.jayantk.semparse.Lexicon.LexicalCategory;
import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;
import edu.cmu.ml.rtw.users.jayantk.semparse.SemanticParser;
import edu.cmu.ml.rtw.users.jayantk.semparse.SemanticParser.Nonterminal;
import edu.cmu.ml.rtw.users.jayantk.semparse.SemanticPredicate;
import edu.cmu.ml.rtw.users.jayantk.semparse.TupleType;
import edu.cmu.ml.rtw.users.jayantk.semparse.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Trains a semantic parser and grounding model for locations.
 */
public class LocationParserTrainer {

  /**
   * Runs the gradient passes in train(ParametricFactorGraph, GroundingData).
   */
  private final StochasticGradientTrainer trainer;
  /**
   * Beam width handed to the grammar factor built from the semantic parser.
   */
  private final int semanticParserBeamSize;
  /**
   * Count of one-argument "cat-" predicates created by initializeClusterPredicates; zero creates
   * none.
   */
  private final int numCategoryClusters;
  /**
   * Count of two-argument "rel-" predicates created by initializeClusterPredicates; each one
   * yields one type-raising rule per argument order.
   */
  private final int numRelationClusters;
  /**
   * When true, each noun also gets its own "wordcat-" predicate and a lexical entry for it.
   */
  private final boolean enablePerWordClusters;
  /**
   * When true, each possible grounding name becomes a "gc-" predicate that every noun may take.
   */
  private final boolean enablePerGroundingClusters;
  /**
   * Every argument of every generated predicate has this type.
   */
  private final Type locationType = new AtomicType("locationType", Collections.emptyList());

  /**
   * These names are used both to create variables in constructGraphicalModel and to look them up
   * later, so a lookup only succeeds if the names match.
   */
  private static final String SENTENCE_VAR_NAME = "sentence";
  private static final String PARSE_TREE_VAR_NAME = "parseTree";
  protected static final String GROUNDED_PARSE_TREE_VAR_NAME = "groundedParseTree";
  private static final String GROUNDING_VAR_NAME = "grounding";

  /**
   * Syntactic half of every noun lexical category and of the tuple types in the relation
   * type-raising rules.
   */
  private static final Type NOUN = new AtomicType("N", Collections.emptyList());
  
  public LocationParserTrainer(StochasticGradientTrainer trainer, int semanticParserBeamSize,
      int numCategoryClusters, int numRelationClusters, boolean enablePerWordClusters) {
    // Per-grounding clusters are disabled for instances built through this constructor.
    this(trainer, semanticParserBeamSize, numCategoryClusters, numRelationClusters, enablePerWordClusters, false);
  }

  private LocationParserTrainer(StochasticGradientTrainer trainer, int semanticParserBeamSize,
      int numCategoryClusters, int numRelationClusters, boolean enablePerWordClusters,
      boolean enablePerGroundingClusters) {
    this.trainer = trainer;
    this.semanticParserBeamSize = semanticParserBeamSize;
    this.numCategoryClusters = numCategoryClusters;
    this.numRelationClusters = numRelationClusters;
    this.enablePerWordClusters = enablePerWordClusters;
    this.enablePerGroundingClusters = enablePerGroundingClusters;
  }

  public static LocationParserTrainer getTrainer(
      Iterable<?> trainingData, int trainingDataPasses, int numCategoryClusters, int numRelationClusters,
      boolean enablePerWordClusters, boolean enablePerGroundingClusters, double stepSize, double l2Regularization) {
    // The beam width is fixed here rather than taken from the caller.
    int semanticParserBeamSize = 100;

    // The trainer is built from trainingDataPasses, stepSize and l2Regularization; trainingData
    // does not reach the returned instance.
    StochasticGradientTrainer parserTrainer = StochasticGradientTrainer.createWithL2Regularization(
        trainingDataPasses, 1, stepSize, true, false, l2Regularization, new DefaultLogFunction());
    return new LocationParserTrainer(parserTrainer, semanticParserBeamSize, numCategoryClusters, numRelationClusters,
        enablePerWordClusters, enablePerGroundingClusters);
  }

  /**
   * Only the sentence and grounding variables are assigned in each example; the parse-tree and
   * grounded-parse variables stay unassigned. Lists.newArrayList converts every example once, up
   * front, instead of lazily on each pass. A grounding name outside the grounding variable's
   * values fails the converter's check.
   */
  private List<Example<Assignment, Assignment>> getTrainingDataAssignments(GroundingData trainingData,
      ParametricFactorGraph model) {
    VariableNumMap sentenceVar = model.getVariables().getFixedVariables().getVariablesByName(SENTENCE_VAR_NAME);
    VariableNumMap groundingVar = model.getVariables().getFixedVariables().getVariablesByName(GROUNDING_VAR_NAME);
    Converter<PosTaggedString, Assignment> inputConverter = new SentenceInputConverter(sentenceVar);
    Converter<Grounding, Assignment> outputConverter = new GroundingConverter(groundingVar); 
    Converter<Example<PosTaggedString, Grounding>,
    Example<Assignment, Assignment>> exampleConverter = Example.converter(
        inputConverter, outputConverter);

    return Lists.newArrayList(Iterables.transform(trainingData, exampleConverter));
  }

  protected ParametricFactorGraph toParametricFactorGraph(GroundingData trainingData) {
    // Starts empty and is filled by constructSemanticParser; constructGraphicalModel then reads
    // it, so the two calls must stay in this order.
    IndexedList<RelationType> allPredicates = new IndexedList<>();
    SemanticParser parser = constructSemanticParser(allPredicates, trainingData);
    ParametricFactorGraph groundingModel = constructGraphicalModel(parser, allPredicates, trainingData); 
    System.out.println("Done building model.");
    return groundingModel;
  }

  /**
   * The model passed in must have the sentence and grounding variables by the names used above, as
   * toParametricFactorGraph creates them.
   */
  protected SufficientStatistics train(ParametricFactorGraph groundingModel, GroundingData trainingData) {
    List<Example<Assignment, Assignment>> trainingDataAssignments = getTrainingDataAssignments(trainingData, groundingModel);

    SufficientStatistics initialParameters = groundingModel.getNewSufficientStatistics();
    // Every cat- cluster has the same lexical entries and the same factor structure, so starting
    // all parameters at identical values would leave the clusters indistinguishable; perturbing
    // them separates the clusters.
    initialParameters.perturb(1.0);

    LoglikelihoodOracle oracle = new LoglikelihoodOracle(groundingModel, new JunctionTree());
    return trainer.train(
        OracleAdapter.createAssignmentAdapter(oracle), initialParameters, trainingDataAssignments); 
  }

  /**
   * Builds the model, trains it, prints a probability table for every word, category and
   * grounding, and returns a predictor whose output is the grounded-parse variable.
   */
  public LocationParser train(GroundingData trainingData) {
    ParametricFactorGraph groundingModel = toParametricFactorGraph(trainingData);
    SufficientStatistics finalParameters = train(groundingModel, trainingData);
    
    VariableNumMap groundedParseVar = groundingModel.getVariables().getFixedVariables()
        .getVariablesByName(GROUNDED_PARSE_TREE_VAR_NAME);
    // Conditioning on the empty assignment turns the parametric graph into a plain factor graph
    // with the trained parameters.
    FactorGraph groundingFactorGraph = groundingModel.getModelFromParameters(finalParameters)
        .conditional(DynamicAssignment.EMPTY);
    
    List<CategoryOutcome> catOutcomes = getAllCategoryOutcomes(groundingFactorGraph);
    for (CategoryOutcome c : catOutcomes) {
      System.out.println(c);
    }

    Predictor<Assignment, Assignment> factorGraphPredictor =
        new FactorGraphPredictor.SimpleFactorGraphPredictor(groundingFactorGraph, groundedParseVar, new JunctionTree());
    System.out.println("Built predictor");

    Converter<GroundedSemanticParse, Assignment> parseConverter =
        new AssignmentConverter<GroundedSemanticParse>(groundedParseVar);
    
    VariableNumMap sentenceVar = groundingModel.getVariables().getFixedVariables().getVariablesByName(SENTENCE_VAR_NAME);
    Converter<PosTaggedString, Assignment> inputConverter = new SentenceInputConverter(sentenceVar);

    return new LocationParser(factorGraphPredictor, inputConverter, parseConverter);
  }
  
  /**
   * For each terminal outcome (a word paired with a category), adds P(terminal) times Z(category)
   * to that word's count, where Z is the sum of the category's unnormalized grounding weights.
   * Example: if "kitchen" has two categories with terminal probabilities 0.2 and 0.3, and Z values
   * of 4 and 2, its count is 0.8 + 0.6 = 1.4.
   */
  private CountAccumulator<String> getPartitionFunctions(GroundingFactor groundingFactor, DiscreteFactor terminalDistribution) {
    CountAccumulator<String> partitionFunctions = CountAccumulator.create();
    Iterator<Outcome> terminalIterator = terminalDistribution.outcomeIterator();
    while (terminalIterator.hasNext()) {
      Outcome outcome = terminalIterator.next();
      // Position 2 of the terminal assignment holds the word list and position 3 the nonterminal;
      // getOnlyElement throws for a terminal with more than one word.
      String word = Iterables.getOnlyElement(outcome.getAssignment().<List<String>>getValue(2));
      RelationType category = outcome.getAssignment().<Nonterminal>getValue(3).getSemanticType().getRelation();
      DiscreteFactor groundingProbs = (DiscreteFactor) groundingFactor.getParametersForRelation(category);
      // Marginalizing out all variables leaves a factor over none, whose value at the empty
      // assignment is the total weight Z.
      double partitionFunction = groundingProbs.marginalize(groundingProbs.getVars()).getUnnormalizedProbability(Assignment.EMPTY);
      partitionFunctions.increment(word, outcome.getProbability() * partitionFunction);
    }
    return partitionFunctions;
  }
  
  /**
   * Depends on the grammar factor being factor 0 and the grounding factor being factor 1, the
   * order in which constructGraphicalModel adds them.
   */
  protected List<CategoryOutcome> getAllCategoryOutcomes(FactorGraph groundingFactorGraph) {
    // get all outcomes of the semantic parsing factor
    BeamSearchCfgFactor beamFactor = (BeamSearchCfgFactor) groundingFactorGraph.getFactor(0);
    DiscreteFactor terminalDistribution = (DiscreteFactor) beamFactor.getParser().getTerminalDistribution();

    // get all outcomes of the grounding factors
    GroundingFactor groundingFactor = (GroundingFactor) groundingFactorGraph.getFactor(1);
    // Per-word normalizers are needed before the main loop, because every row divides by its
    // word's total.
    CountAccumulator<String> partitionFunctions = getPartitionFunctions(groundingFactor, terminalDistribution);

    Iterator<Outcome> terminalIterator = terminalDistribution.outcomeIterator();
    List<CategoryOutcome> categoryOutcomes = new ArrayList<>();
    while (terminalIterator.hasNext()) {
      Outcome outcome = terminalIterator.next();
      String word = Iterables.getOnlyElement(outcome.getAssignment().<List<String>>getValue(2));
      RelationType category = outcome.getAssignment().<Nonterminal>getValue(3).getSemanticType().getRelation();
      DiscreteFactor groundingProbs = (DiscreteFactor) groundingFactor.getParametersForRelation(category);
      double partitionFunction = groundingProbs.marginalize(groundingProbs.getVars()).getUnnormalizedProbability(Assignment.EMPTY);
      Iterator<Outcome> groundingIter = groundingProbs.outcomeIterator();
      while (groundingIter.hasNext()) {
        Outcome groundingOutcome = groundingIter.next();
        Object grounding = groundingOutcome.getAssignment().getOnlyValue();
        // wordProb is the share of the word's total mass that comes from this category. With the
        // example above, the category with 0.2 and Z 4 gets 0.8 / 1.4 ≈ 0.571.
        double wordProb = outcome.getProbability() * partitionFunction / partitionFunctions.getCount(word);
        // Normalizes this grounding's weight within its category; a weight of 3 with Z 4 gives
        // 0.75.
        double groundingProb = groundingOutcome.getProbability() / partitionFunction;
        // Equals wordProb times groundingProb, with Z cancelling: 0.2 × 3 / 1.4 ≈ 0.429 in the
        // example.
        double totalProbability =  outcome.getProbability() * groundingOutcome.getProbability() / partitionFunctions.getCount(word);
        categoryOutcomes.add(new CategoryOutcome(word, category, grounding, wordProb, groundingProb, totalProbability));
      }
    }
    return categoryOutcomes; 
  }
  
  /**
   * Each noun gets lexical entries for the cluster predicates, and each relation gets type-raising
   * rules. Every predicate created here is appended to allPredicates in a fixed group order.
   */
  private SemanticParser constructSemanticParser(IndexedList<RelationType> allPredicates, GroundingData trainingData) {
    Set<RelationType> categoryClusters = Sets.newHashSet();
    Set<RelationType> relationClusters = Sets.newHashSet();
    initializeClusterPredicates(categoryClusters, relationClusters);

    List<Type> argumentTypes = Arrays.asList(new Type[] { locationType });
    List<AtomicType> parentTypes = Collections.emptyList(); 

    // allow grounding clusters for co-occurence between grounding and nouns
    Set<RelationType> groundingClusters = Sets.newHashSet();
    if (enablePerGroundingClusters) {
      // Adds one "gc-" predicate per possible grounding name, each with a single location
      // argument.
      for (String groundingName : trainingData.getPossibleGroundingNames()) {
        String relationName = "gc-" + groundingName;
        RelationType groundingCluster = new RelationType(relationName,
            new AtomicType(relationName, parentTypes), argumentTypes);
        groundingClusters.add(groundingCluster);
      }
    }

    // allow lexical entries with any noun paired with the new predicates
    Lexicon<String> lexicon = new Lexicon<String>();
    Set<RelationType> perWordCategories = Sets.newHashSet();
    // Each noun gets one entry per category cluster and one per grounding cluster, plus its own
    // category when per-word clusters are on. With 10 category clusters and no grounding clusters,
    // each noun has 10 entries.
    for (String noun : trainingData.getNouns()) {
      if (enablePerWordClusters) {
        String relationName = "wordcat-" + noun;
        RelationType wordCategory = new RelationType(relationName,
            new AtomicType(relationName, parentTypes), argumentTypes);
        perWordCategories.add(wordCategory);
        LexicalCategory lexicalCategory = LexicalCategory.create(
            TupleType.create(NOUN, locationType), SemanticPredicate.createFromCategory(wordCategory));
        System.out.println(lexicalCategory);
        lexicon.addLexicalEntry(Arrays.asList(noun), lexicalCategory);
      }
      for (RelationType categoryCluster : categoryClusters) {
        LexicalCategory lexicalCategory = LexicalCategory.create(
            TupleType.create(NOUN, locationType), SemanticPredicate.createFromCategory(categoryCluster));
        lexicon.addLexicalEntry(Arrays.asList(noun), lexicalCategory);
      }
      for (RelationType groundingCluster : groundingClusters) {
        LexicalCategory lexicalCategory = LexicalCategory.create(
            TupleType.create(NOUN, locationType), SemanticPredicate.createFromCategory(groundingCluster));
        lexicon.addLexicalEntry(Arrays.asList(noun), lexicalCategory);
      }
    }

    // Add lexical entries for the relation clusters
    for (RelationType relation : relationClusters) {
      // Yields every ordering of the relation's argument positions, so a two-argument relation
      // produces two rules, for the orders [0,1] and [1,0].
      PermutationIterator iter = new PermutationIterator(relation.getArgumentTypes().size());
      while (iter.hasNext()) {
        int[] argOrder = iter.next();
        // The predicate keeps the full argument order and is given argOrder[0] as a separate
        // argument.
        SemanticPredicate relationType = new SemanticPredicate(relation, Ints.asList(argOrder), argOrder[0],
            Collections.emptyMap());

        // The input noun type uses the type of argument argOrder[1] and the output uses
        // argOrder[0]; with locationType in both slots, the two orders differ only in the
        // predicate's argument order.
        Type inputType = TupleType.create(NOUN, relation.getArgumentTypes().get(argOrder[1]));
        Type outputType = TupleType.create(NOUN, relation.getArgumentTypes().get(argOrder[0]));
        // The raised type is a function from outputType to outputType, direction EITHER, and its
        // semantics is the relation predicate.
        Lexicon.TypeRaisingRule rule = new Lexicon.TypeRaisingRule(
            inputType,
            new DirectedFunctionType(outputType, outputType, true, DirectedFunctionType.EITHER, Collections.emptyList()),
            relationType);
        System.out.println(rule);
        lexicon.addTypeRaisingRule(rule);
      }
    }

    // This order (categories, per-word categories, relations, grounding clusters) fixes each predicate's index, and
    // the index is how parameters are paired with predicates. Within each group the order is the
    // set's iteration order.
    allPredicates.addAll(categoryClusters);
    allPredicates.addAll(perWordCategories);
    allPredicates.addAll(relationClusters);
    allPredicates.addAll(groundingClusters);
    return new SemanticParser(lexicon);
  }

  private ParametricFactorGraph constructGraphicalModel(SemanticParser semanticParser,
      IndexedList<RelationType> relationTypeIndex, GroundingData trainingData) {
    // A sorted set gives the grounding variable the same value order on every run.
    Set<String> groundingNames = Sets.newTreeSet(trainingData.getPossibleGroundingNames());
    DiscreteVariable groundingVariableType = new DiscreteVariable("All variables", groundingNames);
    System.out.println(groundingVariableType);

    ObjectVariable parseTreeVariableType = new ObjectVariable(ParseTree.class);
    ObjectVariable groundedParseTreeVariableType = new ObjectVariable(GroundedSemanticParse.class);
    // The sentence variable holds the token list built by SentenceInputConverter.
    ObjectVariable inputVariableType = new ObjectVariable(List.class);

    ParametricFactorGraphBuilder builder = new ParametricFactorGraphBuilder();

    // Add a factor for the semantic parser.
    builder.addVariable(SENTENCE_VAR_NAME, inputVariableType);
    builder.addVariable(PARSE_TREE_VAR_NAME, parseTreeVariableType);
    builder.addVariable(GROUNDED_PARSE_TREE_VAR_NAME, groundedParseTreeVariableType);
    builder.addVariable(GROUNDING_VAR_NAME, groundingVariableType);
    VariableNumMap sentenceVar = builder.getVariables().getVariablesByName(SENTENCE_VAR_NAME);
    VariableNumMap parseTreeVar = builder.getVariables().getVariablesByName(PARSE_TREE_VAR_NAME);
    ParametricCfgFactor semanticParserFactor = semanticParser.toCfgFactor(sentenceVar, parseTreeVar,
        semanticParserBeamSize, Predicates.<List<String>>alwaysTrue());
    builder.addUnreplicatedFactor("semanticParser", semanticParserFactor);

    // Factors for grounding are per predicate
    System.out.println("Building predicate parameters:");
    List<ParametricFactor> relationParameters = Lists.newArrayList();
    // relationParameters is filled in index order, so position i holds the parameters for the
    // predicate at index i of relationTypeIndex.
    for (RelationType predicate : relationTypeIndex.items()) {
      relationParameters.add(getParametersForPredicate(predicate, groundingVariableType, trainingData));
    }
    System.out.println("done.");
    VariableNumMap groundedParseTreeVar = builder.getVariables().getVariablesByName(GROUNDED_PARSE_TREE_VAR_NAME);
    VariableNumMap groundingVar = builder.getVariables().getVariablesByName(GROUNDING_VAR_NAME);
    // The grounding factor links the parse tree to the grounded parse and the grounding name, and
    // receives the predicate index together with its aligned parameter list.
    ParametricGroundingFactor groundingFactor = new ParametricGroundingFactor(parseTreeVar, groundedParseTreeVar,
        groundingVar, relationTypeIndex, relationParameters);
    // Added second, after the grammar factor; getAllCategoryOutcomes depends on this order.
    builder.addUnreplicatedFactor("groundingFactor", groundingFactor);

    return builder.build();
  }

  private ParametricFactor getParametersForPredicate(RelationType predicate, DiscreteVariable groundingVariable, GroundingData data) {
    return createGroundingFactor(data, groundingVariable);
  }

  /**
   * Builds a table over (grounding, feature) whose entries are the feature values seen with that
   * grounding in the data, then uses that table as the feature set of a log-linear factor over
   * groundings. The grounding variable is number 0 and the feature variable is number 1.
   */
  public static DiscreteLogLinearFactor createGroundingFactor(GroundingData data, DiscreteVariable groundingVariable) {
    Set<String> featureNames = data.getPossibleFeatureNames();
    DiscreteVariable featureVariable = new DiscreteVariable("All features", featureNames);

    VariableNumMap featureVarMap = VariableNumMap.singleton(1, "features", featureVariable);
    VariableNumMap groundingVarMap = VariableNumMap.singleton(0, "groundings", groundingVariable);
    TableFactorBuilder featureValueBuilder = new TableFactorBuilder(
        groundingVarMap.union(featureVarMap), SparseTensorBuilder.getFactory());

    for (GroundingExample groundingEx : data) {
      Grounding grounding = groundingEx.getOutput();
      Assignment groundingAssignment = null;
      groundingAssignment = groundingVarMap.outcomeArrayToAssignment(grounding.name());
      System.out.println("gassign:" + groundingAssignment);
      for (Feature feature : grounding.features) {
        Assignment featureAssignment = featureVarMap.outcomeArrayToAssignment(feature.name());
        // setWeight sets the entry, so a (grounding, feature) pair that appears in several
        // examples keeps the value from the last one.
        featureValueBuilder.setWeight(groundingAssignment.union(featureAssignment), feature.value());
      }
    }
    return new DiscreteLogLinearFactor(groundingVarMap, featureVarMap, featureValueBuilder.build());
  }

  /**
   * Creates names cat-0 through cat-(n-1) with one location argument, and rel-0 onward with two
   * location arguments; a count of zero adds nothing.
   */
  private void initializeClusterPredicates(Collection<RelationType> categoryClusters,
      Collection<RelationType> relationClusters) {
    List<Type> argumentTypes = Arrays.asList(new Type[] { locationType });
    for (int i = 0; i < numCategoryClusters; i++) {
      String categoryName = "cat-" + i;
      categoryClusters.add(new RelationType(categoryName,
          new AtomicType(categoryName, Collections.emptyList()), argumentTypes));
    }

    argumentTypes = Arrays.asList(new Type[] { locationType, locationType });
    for (int i = 0; i < numRelationClusters; i++) {
      String categoryName = "rel-" + i;
      relationClusters.add(new RelationType(categoryName,
          new AtomicType(categoryName, Collections.emptyList()), argumentTypes));
    }
  }

  /**
   * Wraps any object as the value of a single-variable map, and reads it back on invert; a null
   * assignment inverts to null.
   */
  private static class AssignmentConverter<T> extends Converter<T, Assignment> {
    private final VariableNumMap groundingVar;

    public AssignmentConverter(VariableNumMap groundingVar) {
      this.groundingVar = groundingVar;
    }

    public Assignment apply(T grounding) {
      Assignment assignment = groundingVar.outcomeArrayToAssignment(grounding);
      // Fails with IllegalArgumentException when the object is not a valid value of the variable.
      Preconditions.checkArgument(groundingVar.isValidAssignment(assignment));
      return assignment;
    }

    @SuppressWarnings("unchecked")
    public T invert(Assignment assignment) {
      if (assignment == null) {
        return null;
      }
      return (T) assignment.getValue(groundingVar.getOnlyVariableNum());
    }
  }

  /**
   * Maps a grounding to its name on the grounding variable. invert builds a new Grounding from the
   * name alone, so the grounding's features are not restored.
   */
  private static class GroundingConverter extends Converter<Grounding, Assignment> {
    private final VariableNumMap groundingVar;

    public GroundingConverter(VariableNumMap groundingVar) {
      this.groundingVar = groundingVar;
    }

    public Assignment apply(Grounding grounding) {
      Assignment assignment = groundingVar.outcomeArrayToAssignment(grounding.name());
      Preconditions.checkArgument(groundingVar.isValidAssignment(assignment));
      return assignment;
    }
    
    public Grounding invert(Assignment assignment) {
      if (assignment == null) {
        return null;
      }
      return new Grounding((String) assignment.getValue(groundingVar.getOnlyVariableNum()));
    }
  }

  /**
   * Uses only the sentence tokens, so the part-of-speech tags do not reach the model. The
   * conversion is one-way: invert always throws.
   */
  private static class SentenceInputConverter extends Converter<PosTaggedString, Assignment> {
    private final VariableNumMap sentenceVar;

    public SentenceInputConverter(VariableNumMap sentenceVar) {
      this.sentenceVar = sentenceVar;
    }

    public Assignment apply(PosTaggedString sentence) {
      Assignment assignment = sentenceVar.outcomeArrayToAssignment(sentence.getTokens());
      Preconditions.checkArgument(sentenceVar.isValidAssignment(assignment));
      return assignment;
    }

    @Override
    public PosTaggedString invert(Assignment output) {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Converts each sentence to an assignment, runs the wrapped predictor, and converts the
   * predicted assignment back to a grounded parse.
   */
  public static class LocationParser extends ForwardingPredictor<PosTaggedString, GroundedSemanticParse,
    Assignment, Assignment> {
      
      public LocationParser(Predictor<Assignment, Assignment> predictor, Function<PosTaggedString, Assignment> inputConverter,
          Converter<GroundedSemanticParse, Assignment> outputConverter) {
          super(predictor, inputConverter, outputConverter);
      }
  }
}
