package edu.cmu.ml.rtw.users.jayantk.extract;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.CcgSyntaxTree;
import com.jayantkrish.jklol.ccg.DependencyStructure;
import com.jayantkrish.jklol.ccg.chart.ChartCost;
import com.jayantkrish.jklol.inference.MarginalCalculator;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.parallel.MapReduceConfiguration;
import com.jayantkrish.jklol.parallel.MapReduceExecutor;
import com.jayantkrish.jklol.parallel.Mapper;
import com.jayantkrish.jklol.training.GradientOracle;
import com.jayantkrish.jklol.training.LogFunction;

import edu.cmu.cs.lti.ark.util.nlp.parse.DependencyParse;
import edu.cmu.ml.rtw.users.jayantk.EntityLinkedSentence;
import edu.cmu.ml.rtw.users.jayantk.EntityLinkedWeakSupExample;
import edu.cmu.ml.rtw.users.jayantk.ccg.CcgParseUtils;
import edu.cmu.ml.rtw.users.jayantk.ccg.CcgParseUtils.ExtractionAugmentedCcgParse;
import edu.cmu.ml.rtw.users.jayantk.ccg.CcgParseUtils.MentionRelationInstance;
import edu.cmu.ml.rtw.users.jayantk.ccg.MentionCcgParser;
import edu.cmu.ml.rtw.users.jayantk.ccg.ParametricMentionCcgParser;
import edu.cmu.ml.rtw.users.jayantk.extract.CcgOrConstraintMapper.CcgInput;
import edu.cmu.ml.rtw.users.jayantk.extract.CcgOrConstraintMapper.CcgOutput;
import edu.cmu.ml.rtw.users.jayantk.kb.KbSchema;
import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * An oracle for calculating the Hard EM gradient by
 * constraining CKY inference at each iteration to
 * match known relation instances.
 *
 *
 */
public class CcgOrConstraintOracle implements GradientOracle<MentionCcgParser, EntityLinkedWeakSupExample> {
  /**
   * Only the parser family, beamSize and relationDependencyMap are checked at construction; the
   * other settings are passed through to the mapper and filters as given.
   */
  private final ParametricMentionCcgParser family;
  private final int beamSize;
  private final String equalityPredicate;

  // Specialization map for semantic constraints.
  // Maps relation names to specialized relation names.
  private final Multimap<String, String> specializationMap;

  // Maps relations to a set of syntactic dependencies which are sufficient
  // to establish the relation.
  private final Multimap<String, String> relationDependencyMap;

  // Determines additional variable scores to be added to parse charts.
  private final ChartCost chartFilter;

  private final long maxParseTimeMillis;
  private final int maxChartSize;
  private final int numThreads;

  private final boolean applyDependencyParseConstraint;
  private final boolean applyKm2011Constraint;

  public CcgOrConstraintOracle(ParametricMentionCcgParser family, int beamSize, String equalityPredicate,
      KbSchema schema, ChartCost chartFilter, Multimap<String, String> relationDependencyMap,
      long maxParseTimeMillis, int maxChartSize, int numThreads, boolean applyDependencyParseConstraint,
      boolean applyKm2011Constraint) {
    // A beam of zero or fewer parses could never produce the predicted parse that
    // accumulateGradient reads at index 0.
    Preconditions.checkArgument(beamSize > 0);
    this.family = Preconditions.checkNotNull(family);
    this.beamSize = beamSize;
    this.equalityPredicate = equalityPredicate;
    this.chartFilter = chartFilter;

    // Flattens the schema's specialization map from relation types to relation names. A general
    // relation with several specializations keeps every one, and HashMultimap drops repeated
    // pairs.
    this.specializationMap = HashMultimap.create();
    Set<String> relationNames = Sets.newHashSet();
    for (RelationType relation : schema.getPredicates()) {
      relationNames.add(relation.getName());
    }
    Multimap<RelationType, RelationType> relationMap = schema.getSpecializationMap(relationNames);
    for (RelationType gen : relationMap.keySet()) {
      for (RelationType spec : relationMap.get(gen)) {
        specializationMap.put(gen.getName(), spec.getName());
      }
    }

    this.relationDependencyMap = Preconditions.checkNotNull(relationDependencyMap);
    this.maxParseTimeMillis = maxParseTimeMillis;
    this.maxChartSize = maxChartSize;
    this.numThreads = numThreads;

    this.applyDependencyParseConstraint = applyDependencyParseConstraint;
    this.applyKm2011Constraint = applyKm2011Constraint;
  }

  @Override
  public SufficientStatistics initializeGradient() {
    return family.getNewSufficientStatistics();
  }

  @Override
  public MentionCcgParser instantiateModel(SufficientStatistics parameters) {
    return family.getModelFromParameters(parameters);
  }

  /**
   * This method implements a (very rough) form of hard EM.
   * It first constrains the Or-CCG model to perform inference
   * subject to the constraint that the learned model is used
   * to extract the known relation instances. Then, it adds this
   * extraction event to the training data and calculates the gradient
   * of the Or-CCG model toward this event.
   */
  @Override
  public double accumulateGradient(SufficientStatistics gradient, SufficientStatistics parameters,
      MentionCcgParser parser, EntityLinkedWeakSupExample example, LogFunction log) {
    // Find the set of possible relation instances that can be
    // extracted from each sentence.
    List<EntityLinkedSentence> sentences = example.getSentences();
    // Syntactic trees are read by sentence position, so this list must be at least as long as the
    // sentence list.
    List<CcgSyntaxTree> syntacticTrees = example.getSyntacticTrees();
    List<CcgInput> inferenceInputs = Lists.newArrayList();
    for (int i = 0; i < sentences.size(); i++) {
      inferenceInputs.add(new CcgInput(sentences.get(i), syntacticTrees.get(i),
          example.getRelationInstances(), example.enforceExtractionConstraint(),
          example.useSyntacticTreesAsInput()));
    }

    // Run inference over the training set. For each sentence
    // (i) Obtain the best parse, (ii) obtain the best parse that
    // successfully extracts a relation instance, (iii) obtain the
    // best parse that produces the syntactic analysis with highest
    // probability regardless of extraction.
    // Store these parse trees to compute the gradient at the end.
    MapReduceExecutor executor = MapReduceConfiguration.getMapReduceExecutor();
    Mapper<CcgInput, CcgOutput> mapper = new CcgOrConstraintMapper(beamSize, chartFilter,
            equalityPredicate, relationDependencyMap, parser, maxParseTimeMillis, maxChartSize,
            numThreads, applyKm2011Constraint, log);
    // Outputs are read back by position, so output i must belong to sentence i for the parse lists
    // below to line up.
    List<CcgOutput> outputs = executor.map(inferenceInputs, mapper);

    List<List<CcgParse>> predictedParses = Lists.newArrayList();
    List<List<CcgParse>> relationExtractingParses = Lists.newArrayList();
    List<List<CcgParse>> syntaxConditionalParses = Lists.newArrayList();
    for (CcgOutput output : outputs) {
      // A null output means that sentence ran past maxParseTimeMillis. The whole example is
      // abandoned rather than trained on a partial set of sentences.
      if (output == null) {
        System.out.println("Parse timeout exceeded.");
        throw new MarginalCalculator.ZeroProbabilityError();
      }
      // This check guarantees that predictedParses.get(i).get(0) below always has an element.
      if (output.getPredictedParses().size() == 0) {
        System.out.println("No predicted parses");
        throw new MarginalCalculator.ZeroProbabilityError();
      }
      predictedParses.add(output.getPredictedParses());
      // The syntax-conditional parses, not the predicted ones, are what the maximizer treats as
      // each sentence's candidate parses.
      relationExtractingParses.add(output.getRelationExtractingParses());
      syntaxConditionalParses.add(output.getSyntaxConditionalParses());
    }

    // Choose the subset of predicted parses which maximizes
    // the product of each sentence's probability, subject
    // to the constraint that every relation instance is extracted
    // by at least one sentence.
    List<CcgParse> constraintConditionedMaximizer = getConstraintConditionedMaximizer(
        syntaxConditionalParses, sentences, relationExtractingParses, example.getRelationInstances(),
        example.enforceExtractionConstraint(), applyDependencyParseConstraint);

    // The gradient is (the conditional parses) - (the predicted parses)
    double objectiveValue = 0.0;
    // The maximizer returns one slot per sentence. A null slot adds nothing to the gradient or to
    // the objective.
    for (int i = 0; i < constraintConditionedMaximizer.size(); i++) {
      CcgParse constrainedParse = constraintConditionedMaximizer.get(i);
      CcgParse bestParse = predictedParses.get(i).get(0);

      if (constrainedParse != null) {
        List<String> words = Arrays.asList(example.getSentences().get(i).getWordsNoRoot());
        System.out.println(words);

        System.out.println("predicted: " + bestParse.getAllDependencies());
        System.out.println("predicted syntax: " + bestParse);
        System.out.println("predicted extractions: "
            + CcgParseUtils.getEntailedRelationInstancesFromParse(bestParse).getExtractedMentionRelations());

        System.out.println("constraint conditioned: " + constrainedParse.getAllDependencies());
        System.out.println("constraint conditioned syntax: " + constrainedParse);
        System.out.println("constraint conditioned extractions: "
            + CcgParseUtils.getEntailedRelationInstancesFromParse(constrainedParse)
            .getExtractedMentionRelations());

        // The gradient moves away from the best parse and toward the constrained one. When both
        // are the same parse, the two increments cancel and the log term is 0.
        family.incrementSufficientStatistics(gradient, parameters, bestParse, -1.0);
        family.incrementSufficientStatistics(gradient, parameters, constrainedParse, 1.0);

        // This is a log ratio. For example, a constrained probability of 0.02 against a best
        // probability of 0.08 adds log(0.25) ≈ -1.386.
        objectiveValue += Math.log(constrainedParse.getSubtreeProbability()) -
            Math.log(bestParse.getSubtreeProbability());
      } else {
        System.out.println("No consistent assignment of conditional parses.");
      }
    }
    return objectiveValue;
  }

  /**
   * Returns one parse per sentence, chosen so that the assignment
   * i) maximizes likelihood, and
   * ii) conditions on extracting all known facts.
   * Sentences without any predicted parse get {@code null}.
   */
  public static List<CcgParse> getConstraintConditionedMaximizer(List<List<CcgParse>> predictedParses,
      List<EntityLinkedSentence> sentences, List<List<CcgParse>> relationExtractingParses,
      Collection<RelationInstance> requiredInstances, boolean enforceExtractionConstraint,
      boolean applyDependencyParseConstraint) {
    // Null marks a sentence whose parse is not yet chosen.
    List<CcgParse> conditionalParseAssignment = Lists.newArrayList(Collections
        .nCopies(sentences.size(), (CcgParse) null));

    // With no required instances, or with the constraint disabled, every sentence falls through to
    // the fill-in loop below.
    if (requiredInstances.size() > 0 && enforceExtractionConstraint) {
      // For each required instance, search for a sentence containing that instance
      // that maximizes the probability of the assignment, resolve ties arbitrarily.
      // (Note that if there is more than once such sentence, this will cause fracturing of
      // probability mass).
      // Find this sentence by looking for one where p(extract relation) - p(best parse) is maximum.
      List<List<ExtractionAugmentedCcgParse>> sentenceParses = Lists.newArrayList();
      for (int i = 0; i < sentences.size(); i++) {
        List<ExtractionAugmentedCcgParse> filteredParses =
            filterParses(relationExtractingParses.get(i), sentences.get(i), applyDependencyParseConstraint);
        sentenceParses.add(filteredParses);
      }

      // This is a greedy assignment in the collection's iteration order. Each sentence can satisfy
      // at most one instance, so more required instances than usable sentences ends in
      // ZeroProbabilityError.
      for (RelationInstance instance : requiredInstances) {
        int bestIndex = -1;
        CcgParse bestExtractingParse = null;
        // The delta is the probability lost relative to that sentence's top candidate, and smaller
        // is better. A top of 0.5 and an extracting parse of 0.3 give 0.2.
        double bestExtractingProbDelta = Double.POSITIVE_INFINITY;

        // Find the sentence/parse that extracts this required instance with the highest probability
        for (int i = 0; i < sentenceParses.size(); i++) {
          // Skip this sentence if it already extracted another relation instance
          // or doesn't contain any extractions.
          if (conditionalParseAssignment.get(i) != null ||
              predictedParses.get(i).size() == 0) {
            continue;
          }
          double bestParseProb = predictedParses.get(i).get(0).getSubtreeProbability();

          // Iterate through the extractions, stopping
          // as soon as one of them extracts the required instance.
          for (ExtractionAugmentedCcgParse sentenceParse : sentenceParses.get(i)) {
            if (sentenceParse.mayExpressRelation(instance, sentences.get(i).getConceptNames())) {
              double extractionDelta = bestParseProb - sentenceParse.getParse().getSubtreeProbability();
              // The strict comparison means a tie keeps the earlier sentence.
              if (extractionDelta < bestExtractingProbDelta) {
                bestIndex = i;
                bestExtractingParse = sentenceParse.getParse();
                bestExtractingProbDelta = extractionDelta;
              }
              break;
            }
          }
        }

        // If no unassigned sentence can express this instance, the whole example is abandoned.
        if (bestIndex == -1) {
          System.out.println("No parse satisfies relation extraction constraint.");
          throw new MarginalCalculator.ZeroProbabilityError();
        }

        conditionalParseAssignment.set(bestIndex, bestExtractingParse);
      }
    }

    // Handle sentences for which no constraints enforced the parse choice.
    for (int i = 0; i < sentences.size(); i++) {
      // Sentences with an empty candidate list stay null. All others take the first candidate that
      // survives filtering.
      if (conditionalParseAssignment.get(i) == null && predictedParses.get(i).size() > 0) {
        List<ExtractionAugmentedCcgParse> augmentedPredictedParses = filterParses(
            predictedParses.get(i), sentences.get(i), applyDependencyParseConstraint);
        if (augmentedPredictedParses.size() == 0) {
          System.out.println("All predicted parses extract an incorrect relation");
          throw new MarginalCalculator.ZeroProbabilityError();
        }
        conditionalParseAssignment.set(i, augmentedPredictedParses.get(0).getParse());
      }
    }
    return conditionalParseAssignment;
  }

  /**
   * Filter the provided list of parses to containing only
   * parses that are consistent with extracting known relation
   * instances.
   */
  private static List<ExtractionAugmentedCcgParse> filterParses(List<CcgParse> unfilteredParses,
      EntityLinkedSentence sentence, boolean applyDependencyParseConstraint) {

    // filter the list of parses according to relation arguments
    List<ExtractionAugmentedCcgParse> filteredParses =  filterParsesExtractingIncorrectRelations(unfilteredParses, sentence);

    // filter the list of parses according to dependency parses.
    if (sentence.hasDependencyParse() && applyDependencyParseConstraint) {
      // The dependency-parse check runs only after the relation check, and only when the sentence
      // has a parse and the flag is set.
      filteredParses = filterParsesUsingDependencyParse(filteredParses, sentence);
    }
    return filteredParses;
  }

  /**
   * Keeps parses whose every two-argument extraction could express one of the sentence's possible
   * instances. One-argument extractions are always allowed, and other arities are not checked. A
   * parse with no extractions passes, and input order is kept.
   */
  private static List<ExtractionAugmentedCcgParse> filterParsesExtractingIncorrectRelations(
      List<CcgParse> unfilteredParses, EntityLinkedSentence elSentence) {
    Collection<RelationInstance> possibleInstances = elSentence.getRelationInstances();

    List<ExtractionAugmentedCcgParse> unfilteredParsesWithExtractions =
        extractRelationsFromParses(unfilteredParses);
      List<ExtractionAugmentedCcgParse> filteredParses = Lists.newArrayList();
      for (ExtractionAugmentedCcgParse parse : unfilteredParsesWithExtractions) {
        boolean valid = true;
        for (MentionRelationInstance instance : parse.getExtractedMentionRelations()) {
          if (instance.getMentionArguments().size() == 1) {
            // This is a concept:lemma predicate.
          } else if (instance.getMentionArguments().size() == 2) {
            // This is a relation.
            if (!instance.mayExpressAnyRelation(possibleInstances, elSentence.getConceptNames())) {
              // This instance is not consistent with any possible relation.
              valid = false;
              break;
            }
          }
        }
        if (valid) {
          filteredParses.add(parse);
        }
      }

    return filteredParses;
  }

  private static List<ExtractionAugmentedCcgParse> filterParsesUsingDependencyParse(
      List<ExtractionAugmentedCcgParse> unfilteredParses, EntityLinkedSentence sentence) {
    List<ExtractionAugmentedCcgParse> filteredParses = Lists.newArrayList();
    // Nodes are sorted by index so that a shifted CCG word index can address them directly.
    DependencyParse[] parseNodes = DependencyParse.getIndexSortedListOfNodes(sentence.getDependencyParse());

    for (ExtractionAugmentedCcgParse parse : unfilteredParses) {
      boolean valid = true;
      Collection<DependencyStructure> deps = parse.getParse().getAllDependencies();

      // Iterate through the dependencies, checking each one for consistency with the dependency parse.
      for (DependencyStructure dep : deps) {
        // CCG word indices are shifted by one to match parseNodes, so word 0 maps to node 1.
        int headIndex = dep.getHeadWordIndex() + 1;
        int objectIndex = dep.getObjectWordIndex() + 1;

        // Self-dependencies cannot be checked against parent links, so they are skipped.
        if (headIndex == objectIndex) {
          continue;
        }

        String head = dep.getHead();
        // Only dependencies that are both noun-compound and semantic are checked. Such a
        // dependency passes if either word is the direct parent of the other, regardless of
        // direction.
        if (CcgParseUtils.isNounCompoundDependency(dep.getHead())) {
          if (CcgParseUtils.isSemanticDependency(head)) {
            // Assert that this noun phrase dependency is in the dependency parse.
            if (parseNodes[headIndex].getParentIndex() != objectIndex &&
                parseNodes[objectIndex].getParentIndex() != headIndex) {
              valid = false;
              System.out.println("nc filtering: " + deps);
              break;
            }
          }
        }
      }

      if (valid) {
        filteredParses.add(parse);
      }
    }
    return filteredParses;
  }

  /**
   * Returns one augmented parse per input parse, in the same order, and prints each parse and its
   * extractions.
   */
  public static List<ExtractionAugmentedCcgParse> extractRelationsFromParses(List<CcgParse> parses) {
    List<ExtractionAugmentedCcgParse> correctParses = Lists.newArrayList();
    for (CcgParse parse : parses) {
      System.out.println("extracting: " + parse.getAllDependencies());
      System.out.println("syntax: " + parse.getSyntacticParse());
      ExtractionAugmentedCcgParse augmentedParse = CcgParseUtils.getEntailedRelationInstancesFromParse(parse);
      System.out.println("result: " + augmentedParse.getExtractedMentionRelations());
      correctParses.add(augmentedParse);
    }
    return correctParses;
  }
}
