package edu.cmu.ml.rtw.users.jayantk.extract;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.CcgParser;
import com.jayantkrish.jklol.ccg.CcgParserUtils;
import com.jayantkrish.jklol.ccg.CcgSyntaxTree;
import com.jayantkrish.jklol.ccg.chart.CcgBeamSearchChart;
import com.jayantkrish.jklol.ccg.chart.ChartCost;
import com.jayantkrish.jklol.ccg.chart.ChartEntry;
import com.jayantkrish.jklol.ccg.chart.SumChartCost;
import com.jayantkrish.jklol.ccg.chart.SyntacticChartCost;
import com.jayantkrish.jklol.ccg.supertag.SupertagChartCost;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.parallel.Mapper;
import com.jayantkrish.jklol.training.LogFunction;

import edu.cmu.ml.rtw.users.jayantk.EntityLinkedSentence;
import edu.cmu.ml.rtw.users.jayantk.ccg.CcgParseUtils;
import edu.cmu.ml.rtw.users.jayantk.ccg.MentionCcgParser;
import edu.cmu.ml.rtw.users.jayantk.ccg.MentionTaggedSentence;
import edu.cmu.ml.rtw.users.jayantk.ccg.TypedMention;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Mapper that applies an OR-constraint training procedure.
 * This mapper takes as input a triple consisting of:
 * 
 * (1) An input example containing a sentence and entities.
 * (2) A manually-specified parse for the sentence which is known to be correct.
 * (3) A relation instance to extract.
 *
 * The mapper first generates a parse for the input example, then it determines whether
 * there is an extraction path in the parse which leads to extracting relation instance (3).
 * If so, it returns both the generated parse and the constrained parse.
 */
public class CcgOrConstraintMapper extends Mapper<CcgOrConstraintMapper.CcgInput, CcgOrConstraintMapper.CcgOutput> {

  private final int beamSize;
  private final ChartCost chartFilter;
  private final String equalityPredicate;
  private final Multimap<String, String> relationDependencyMap;
  private final MentionCcgParser parser;
  private final long maxParseTimeMillis;
  private final int maxChartSize;
  private final int numThreads;
  private final LogFunction log;

  private final boolean analyzeParseFailures = true;

  private final boolean useKm2011Constraint;

  public CcgOrConstraintMapper(int beamSize, ChartCost chartFilter,
                                 String equalityPredicate,
                                 Multimap<String, String> relationDependencyMap,
                                 MentionCcgParser parser, long maxParseTimeMillis,
                                 int maxChartSize, int numThreads, boolean useKm2011Constraint,
                                 LogFunction log) {
    this.beamSize = beamSize;
    this.chartFilter = chartFilter;
    this.equalityPredicate = equalityPredicate;
    this.relationDependencyMap = relationDependencyMap;
    this.parser = parser;
    this.maxParseTimeMillis = maxParseTimeMillis;
    this.maxChartSize = maxChartSize;
    this.numThreads = numThreads;
    this.useKm2011Constraint = useKm2011Constraint;
    this.log = log;
  }
  
  @Override
  public CcgOutput map(CcgInput input) {
    EntityLinkedSentence sentence = input.getSentence();
    CcgSyntaxTree expectedSyntaxTree = input.getExpectedSyntaxTree();
    List<String> words = Arrays.asList(sentence.getWordsNoRoot());
    List<String> pos = Arrays.asList(sentence.getPosNoRoot());
    List<TypedMention> typedMentions = sentence.getAllTypedMentions();
    System.out.println("words: " + words);
    System.out.println("pos: " + pos);
    System.out.println("expected syntax: " + (expectedSyntaxTree != null ? expectedSyntaxTree : "null"));
    System.out.println("mentions:  " + typedMentions);
    System.out.println(input.getExampleRelationInstances());
    System.out.println(sentence.getRelationInstances());
    
    MentionTaggedSentence taggedSentence = new MentionTaggedSentence(sentence.getSupertaggedSentence(),
        sentence.getDependencyParse(), typedMentions);
    List<CcgParse> predictedParses = null;
    List<CcgParse> relationExtractingParses = null;
    List<CcgParse> syntaxConditionalParses = null;

    // Enforce agreement with the gold syntax tree if it is used as input;
    // otherwise restrict parsing with the sentence's supertags, if any.
    ChartCost exampleChartCost = chartFilter;
    // When the gold tree is used as input, every parse, including the unconstrained beam, must
    // agree with it. Otherwise supertags, when present, narrow the lexical choices.
    if (input.useSyntacticTreesAsInput()) {
      exampleChartCost = SumChartCost.create(exampleChartCost,
          SyntacticChartCost.createAgreementCost(expectedSyntaxTree));
    } else if (taggedSentence.getSupertags() != null) {
      exampleChartCost = SumChartCost.create(chartFilter,
          new SupertagChartCost(taggedSentence.getSupertags()));
      System.out.println("supertags: " + taggedSentence.getSupertags());
    }
    
    // Step 1: parse the sentence to generate a beam of parses, all of which should be
    // consistent with the expected syntactic structure (if given).
    if (input.getEnforceExtractionConstraint()) {
      // A full beam is produced only when the extraction constraint is enforced. Otherwise only
      // the single best parse is kept.
      predictedParses = parser.beamSearch(taggedSentence, true, beamSize, exampleChartCost,
          log, maxParseTimeMillis, maxChartSize, numThreads);
          
      // Analyze parse failures if syntax trees are used.
      if (predictedParses.size() == 0 && expectedSyntaxTree != null && input.useSyntacticTreesAsInput()) {
        CcgBeamSearchChart chart = parser.beamSearchChart(taggedSentence, true, beamSize,
            exampleChartCost, log, maxParseTimeMillis, maxChartSize, numThreads);
        CcgParserUtils.analyzeParseFailure(expectedSyntaxTree, chart,
            parser.getBaseParser().getSyntaxVarType(), "Parse failure", 0);
      }
    } else {
      CcgParse bestParse = parser.parse(taggedSentence, true, exampleChartCost, log,
          maxParseTimeMillis, maxChartSize, numThreads);
      // A failed parse becomes an empty list, so predictedParses is never null after step 1.
      if (bestParse == null) {
        predictedParses = Collections.emptyList();
      } else {
        predictedParses = Arrays.asList(bestParse);
      }
    }

    // Step 2: Filter the set of generated parses using the provided annotations.
    if (predictedParses.size() > 0) {
      ChartCost conditionalChartCost = exampleChartCost;
      // A gold tree takes precedence over the dependency-agreement constraint. When the tree was
      // also used as input, exampleChartCost already holds this agreement cost, and it is summed a
      // second time here.
      if (expectedSyntaxTree != null) {
        conditionalChartCost = SumChartCost.create(conditionalChartCost,
            SyntacticChartCost.createAgreementCost(expectedSyntaxTree));
      } else if (useKm2011Constraint) {
        conditionalChartCost = SumChartCost.create(conditionalChartCost,
            new DependencyAgreementCost(sentence.getDependencyParse()));
      }
    
      // relationExtractingParses stays null when there are no relation instances or the constraint
      // is not enforced.
      if (input.getExampleRelationInstances().size() > 0 && input.getEnforceExtractionConstraint()) {
        // Conditional CKY parsing, to obtain the set of parses which could have 
        // extracted the annotated relation instance.
        relationExtractingParses = parseSentenceConditional(parser, taggedSentence, sentence.getTypedArgumentsInSentenceOrder(),
            input.getExampleRelationInstances(), relationDependencyMap, equalityPredicate,
            conditionalChartCost, beamSize, maxParseTimeMillis, maxChartSize, numThreads, log);
      }
      
      // With no syntactic conditioning, this is the same list object as predictedParses, not a
      // copy.
      if (expectedSyntaxTree == null && !useKm2011Constraint) {
        // No / weak conditioning on syntax.
        syntaxConditionalParses = predictedParses;
      } else {
        // Strong conditioning on syntax; conditional parse to obtain viable set of parses.
        if (input.getEnforceExtractionConstraint()) {
          // This mirrors step 1: a beam when enforcing the extraction constraint, otherwise only
          // the best parse.
          syntaxConditionalParses = parser.beamSearch(taggedSentence, true, beamSize,
              conditionalChartCost, log, maxParseTimeMillis, maxChartSize, numThreads);
        } else {
          CcgParse bestParse = parser.parse(taggedSentence, true, conditionalChartCost,
              log, maxParseTimeMillis, maxChartSize, numThreads);
          if (bestParse != null) {
            syntaxConditionalParses = Arrays.asList(bestParse);
          } else {
            syntaxConditionalParses = Collections.emptyList();
          }
        }
      }
    }

    return new CcgOutput(predictedParses, relationExtractingParses, syntaxConditionalParses);
  }

  /**
   * Parse two entities in a sentence with respect to a set of relation instances. This performs
   * conditional inference to obtain a set of parses which all extract one of the given relations.
   */
  public static List<CcgParse> parseSentenceConditional(MentionCcgParser parser, MentionTaggedSentence sentence,
      List<TypedMention> mentions, List<RelationInstance> instances, Multimap<String, String> relationDependencyMap,
      String equalityPredicate, ChartCost conditionalChartCost, int beamSize, long maxParseTimeMillis, int maxChartSize, int numThreads,
      LogFunction log) {
    // Exactly two mentions are required, in sentence order. Index 0 is the left argument and index
    // 1 is the right argument. Any other count throws IllegalArgumentException.
    Preconditions.checkArgument(mentions.size() == 2);
    // For each argument, extract start/end indices from to query for in the CKY beam search.
    // Start and end indices of the arguments.
    int leftMentionStartInd = mentions.get(0).getStartIndex() - 1;
    int leftMentionEndInd = mentions.get(0).getEndIndex() - 1;
    int rightMentionStartInd = mentions.get(1).getStartIndex() - 1;
    int rightMentionEndInd = mentions.get(1).getEndIndex() - 1;
    
    // Convert the entity ids to predicate names, then predicate numbers.
    Set<Integer> leftPredicateHeads = Sets.newHashSet();
    Set<Integer> rightPredicateHeads = Sets.newHashSet();
    Set<String> leftPredicateHeadNames = Sets.newHashSet();
    Set<String> rightPredicateHeadNames = Sets.newHashSet();
    // Predicates expected to be asserted in the parse. We check to see if these appear in the parse to 
    // determine if it extracts the relation.
    List<Integer> expectedPredicates = Lists.newArrayList();

    // Identical to expectedPredicates but not containing equals predicates.
    List<Integer> expectedPredicatesNoEquals = Lists.newArrayList();
    // Both the relation name and its inverse are looked up, so the relation can be matched in
    // either argument order. Dependencies that predicateToLong maps to -1 are dropped.
    for (int i = 0; i < instances.size(); i++) {
      String[] relNames = new String[] {instances.get(i).getRelationName(),
          CcgParseUtils.getInversePredicateName(instances.get(i).getRelationName())};

      for (int j = 0; j < relNames.length; j++) {
        for (String dependency : relationDependencyMap.get(relNames[j])) {
          int predicate = (int) parser.predicateToLong(dependency);
          if (predicate != -1) {
            expectedPredicates.add(predicate);
            expectedPredicatesNoEquals.add(predicate);
          }
        }
      }
    }

    leftPredicateHeadNames.addAll(mentions.get(0).getCategories());
    rightPredicateHeadNames.addAll(mentions.get(1).getCategories());
    // This check runs before the equality dependencies are added. An instance whose only
    // dependencies are equality ones still yields an empty list, not null.
    if (expectedPredicates.size() == 0) {
      System.out.println("Could not find dependencies for: \"" + instances + "\"");
      return Collections.emptyList();
    }

    // Add dependencies with an = predicate.
    for (String equalDep : relationDependencyMap.get(equalityPredicate)) {
      expectedPredicates.add((int) parser.predicateToLong(equalDep));
    }
    
    // Mention categories become the only predicates a terminal inside each mention span may be
    // assigned.
    for (String leftName : leftPredicateHeadNames) {
      leftPredicateHeads.add((int) parser.predicateToLong(leftName));
    }
    for (String rightName : rightPredicateHeadNames) {
      rightPredicateHeads.add((int) parser.predicateToLong(rightName));
    }

    System.out.println("heads: " + leftPredicateHeads + " " + rightPredicateHeads);
    System.out.println("head names: " + leftPredicateHeadNames + " " + rightPredicateHeadNames);
    System.out.println("relations: " + expectedPredicates);

    // Parse with equal predicates allowed.
    ChartCost beamFilterWithEquals = SumChartCost.create(conditionalChartCost,
        new ConditionalChartCost(leftMentionStartInd, leftMentionEndInd, leftPredicateHeads,
        rightMentionStartInd, rightMentionEndInd, rightPredicateHeads, Ints.toArray(expectedPredicates)));

    List<CcgParse> parsesWithEquals = parser.beamSearch(sentence, true, beamSize,
        beamFilterWithEquals, log, maxParseTimeMillis, maxChartSize, numThreads);
    List<CcgParse> parsesWithoutEquals = Lists.newArrayList();

    // Combine results into a merged beam ordered by parse score.
    List<CcgParse> allParses = Lists.newArrayList();
    int i = 0;
    int j = 0;
    // The merge assumes both lists are sorted by descending subtree probability. On ties, the
    // parse with equals goes first.
    while (i < parsesWithEquals.size() && j < parsesWithoutEquals.size()) {
      CcgParse parse1 = parsesWithEquals.get(i);
      CcgParse parse2 = parsesWithoutEquals.get(j);
      if (parse1.getSubtreeProbability() >= parse2.getSubtreeProbability()) {
        allParses.add(parse1);
        i++;
      } else {
        allParses.add(parse2);
        j++;
      }
    }
    
    // At most one of these two tails is non-empty once the loop ends.
    allParses.addAll(parsesWithEquals.subList(i, parsesWithEquals.size()));
    allParses.addAll(parsesWithoutEquals.subList(j, parsesWithoutEquals.size()));
    return allParses;
  }

  /**
   * Data structure containing input to this mapper. The inputs consist of:
   * 
   * (1) An input example containing a sentence and entities.
   * (2) A manually-specified parse for the sentence which is known to be correct.
   * (3) A relation instance to extract.
   */
  public static class CcgInput {
    private final EntityLinkedSentence sentence;
    private final CcgSyntaxTree expectedSyntaxTree;
    private final List<RelationInstance> exampleRelationInstances;
    private final boolean enforceExtractionConstraint;
    private final boolean useSyntacticTreesAsInput;

    /**
     * expectedSyntaxTree may be null. The relation instance list is read for its size, so it must
     * not be null.
     */
    public CcgInput(EntityLinkedSentence sentence, CcgSyntaxTree expectedSyntaxTree,
        List<RelationInstance> exampleRelationInstances, boolean enforceExtractionConstraint, 
        boolean useSyntacticTreesAsInput) {
      this.sentence = sentence;
      this.expectedSyntaxTree = expectedSyntaxTree;
      this.exampleRelationInstances = exampleRelationInstances;
      this.enforceExtractionConstraint = enforceExtractionConstraint;
      this.useSyntacticTreesAsInput = useSyntacticTreesAsInput;
    }
    
    public EntityLinkedSentence getSentence() {
      return sentence;
    }
    
    public CcgSyntaxTree getExpectedSyntaxTree() {
      return expectedSyntaxTree;
    }
    
    public List<RelationInstance> getExampleRelationInstances() {
      return exampleRelationInstances;
    }

    public boolean getEnforceExtractionConstraint() {
      return enforceExtractionConstraint;
    }
    
    public boolean useSyntacticTreesAsInput() {
      return useSyntacticTreesAsInput;
    }
  }

  /**
   * Container for the output of this mapper, which consists of sets of generated trees with varying
   * types of conditioning.
   */
  public static class CcgOutput {
    private final List<CcgParse> predictedParses;
    private final List<CcgParse> relationExtractingParses;
    private final List<CcgParse> syntaxConditionalParses;

    public CcgOutput(List<CcgParse> predictedParses, List<CcgParse> relationExtractingParses,
        List<CcgParse> syntaxConditionalParses) {
      super();
      this.predictedParses = predictedParses;
      this.relationExtractingParses = relationExtractingParses;
      this.syntaxConditionalParses = syntaxConditionalParses;
    }
    
    /**
     * Gets a set of parses of the input sentence, optionally conditioned on some set of annotations.
     * May be empty if the input sentence cannot be parsed under the conditioning constraints.
     */
    public List<CcgParse> getPredictedParses() {
      return predictedParses;
    }
    
    /**
     * Gets a set of parses of the input sentence conditioned on the constraint that the
     * input relation instance is extracted. May be empty if input sentence can't be parsed under
     * this constraint, or null if no conditional parsing step was performed.
     */
    public List<CcgParse> getRelationExtractingParses() {
      return relationExtractingParses;
    }
    
    /**
     * Gets a set of parses of the input sentence conditioned on the syntactic parse of the
     * sentence (if specified). May be empty if input sentence can't be parsed under this
     * constraint, or null if no conditional parsing step was performed.
     */
    public List<CcgParse> getSyntaxConditionalParses() {
      return syntaxConditionalParses;
    }
  }

  /**
   * ChartCost which requires that two arguments are attached to specific predicates with
   * particular dependencies inside some span of a chart.
   */
  private static class ConditionalChartCost implements ChartCost {
    private final int leftMentionStartInd;
    private final int leftMentionEndInd;
    private final Set<Integer> leftPredicateHeads;
    private final int rightMentionStartInd;
    private final int rightMentionEndInd;
    private final Set<Integer> rightPredicateHeads;
    private final int[] expectedRelations;

    private ConditionalChartCost(int leftMentionStartInd, int leftMentionEndInd,
        Set<Integer> leftPredicateHeads, int rightMentionStartInd, int rightMentionEndInd,
        Set<Integer> rightPredicateHeads, int[] expectedRelations) {
      this.leftMentionStartInd = leftMentionStartInd;
      this.leftMentionEndInd = leftMentionEndInd;
      this.leftPredicateHeads = leftPredicateHeads;
      this.rightMentionStartInd = rightMentionStartInd;
      this.rightMentionEndInd = rightMentionEndInd;
      this.rightPredicateHeads = rightPredicateHeads;
      this.expectedRelations = expectedRelations;
    }

    @Override
    public double apply(ChartEntry entry, int spanStart, int spanEnd, DiscreteVariable terminalVar) {
      // Check if the span restricts our options.
      if (leftMentionStartInd <= spanStart && spanEnd <= leftMentionEndInd) {
        // We're in the span for the left entity; entities in this span must be 
        // assigned to valid predicates.
        if (entry.isTerminal() && leftPredicateHeads.containsAll(Ints.asList(getAssignmentPredicateNums(entry)))) {
          return 0.0;
        } else {
          return Double.NEGATIVE_INFINITY;
        }
      } else if (rightMentionStartInd <= spanStart && spanEnd <= rightMentionEndInd) {
        // We're in the span for the right entity; entities in this span must be
        // assigned to valid predicates.
        if (entry.isTerminal() && rightPredicateHeads.containsAll(Ints.asList(getAssignmentPredicateNums(entry)))) {
          return 0.0;
        } else {
          return Double.NEGATIVE_INFINITY;
        }
      } else if (entry.getLeftSpanStart() <= leftMentionStartInd && leftMentionEndInd <= entry.getLeftSpanEnd()
        && entry.getRightSpanStart() <= rightMentionStartInd && rightMentionEndInd <= entry.getRightSpanEnd()) {
        // We're in the span around the pair of entitites. Make sure a required relation appears
        // somewhere in the dependencies.
        for (long depLong : entry.getDependencies()) {
          int predicate = CcgParser.getSubjectPredicateFromDep(depLong);
          if (Ints.contains(expectedRelations, predicate)) {
            return 0.0;
          }
        }
        return Double.NEGATIVE_INFINITY;
      } else {
        // We're not in any interesting span.
        return 0.0;
      }
    }

    /**
     * Returns one predicate number per assignment, in the same order as the assignments.
     */
    private int[] getAssignmentPredicateNums(ChartEntry entry) {
      long[] assignments = entry.getAssignments();
      int[] predicateNums = new int[assignments.length];
      for (int i = 0; i < assignments.length; i++) {
        predicateNums[i] = CcgParser.getAssignmentPredicateNum(assignments[i]);
      }
      return predicateNums;
    }
  }
}
