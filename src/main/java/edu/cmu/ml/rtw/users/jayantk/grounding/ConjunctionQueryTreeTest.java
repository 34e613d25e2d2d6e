/*
 * Exercises query-tree inference over a ten-value grounding domain with binary truth values. It
 * compares local decoding, dual decomposition, exact and relaxed integer-program inference, and
 * query-map evaluation on the same small trees. setUp builds dense predicate weight tables whose
 * preferred truth value depends on the grounding index, wraps them in predicate trees, and
 * combines them into a conjunction, an existential tree and two determiner trees. Tests either
 * check an unconditioned result against the weight tables' preferences, or first force the root
 * output with 0/negative-infinity weights and then check that the children were driven into a
 * consistent assignment. JUnit runs setUp before each test, so conditioning done in one test does
 * not carry into another.
 */
package edu.cmu.ml.rtw.users.jayantk.grounding;

import com.google.common.primitives.Ints;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.tensor.DenseTensor;
import com.jayantkrish.jklol.tensor.DenseTensorBuilder;
import com.jayantkrish.jklol.tensor.SparseTensorBuilder;
import com.jayantkrish.jklol.tensor.Tensor;

import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

public class ConjunctionQueryTreeTest extends TestCase {
  /**
   * Domain shared by grounding variables g1 and g2; it has numVars values, indices 0 through 9.
   */
  DiscreteVariable variableType;
  /**
   * Binary truth domain: the assertions read index 0 as false and index 1 as true.
   */
  DiscreteVariable valueType;
  VariableNumMap variableVars;
  VariableNumMap valueVars;
  /**
   * Dimension numbers: grounding variables use 1 and 2, and truth variables use 3, 4 and 5. Every
   * tensor below is keyed by these numbers.
   */
  int[] variableNums;
  int[] valueNums;
  /**
   * truthTable scores triples of truth values, and outputOutcomes gives weight 1.0 to every
   * grounding pair.
   */
  ParallelFactors truthTable, outputOutcomes;
  /**
   * Predicate weight tables: first and second feed the conjunction, and third feeds the
   * existential and determiner trees.
   */
  ParallelFactors first, second, third, output;

  QueryTree firstTree, secondTree, thirdTree, outputTree, existTree, theTree, aTree;

  /**
   * Size of the grounding domain. The loop bounds and the expected inner product of 100 in the
   * determiner test derive from it.
   */
  int numVars = 10;

  public void setUp() {
    variableType = DiscreteVariable.sequence("grounding type", numVars);
    valueType = DiscreteVariable.sequence("truth type", 2);

    variableNums = new int[] {1, 2};
    int[] variableSizes = new int[] {numVars, numVars};
    variableVars = new VariableNumMap(Ints.asList(variableNums),
        Arrays.asList("g1", "g2"), 
        Arrays.<DiscreteVariable>asList(variableType, variableType));

    valueNums = new int[] {3, 4, 5};
    int[] valueSizes = new int[] {2, 2, 2};
    valueVars = new VariableNumMap(Ints.asList(valueNums),
        Arrays.asList("v1", "v2", "v3"),
        Arrays.<DiscreteVariable>asList(valueType, valueType, valueType));

    // The nonzero rows are exactly those where v3 equals v1 AND v2: (1,1)->1, (0,1)->0, (1,0)->0
    // and (0,0)->0. Every other combination stays at zero weight.
    SparseTensorBuilder truthTableBuilder = new SparseTensorBuilder(valueNums, valueSizes);
    truthTableBuilder.put(new int[] {1, 1, 1}, 1.0);
    truthTableBuilder.put(new int[] {0, 1, 0}, 1.0);
    truthTableBuilder.put(new int[] {1, 0, 0}, 1.0);
    truthTableBuilder.put(new int[] {0, 0, 0}, 1.0);
    // Built with no grounding variables and all three truth variables, so its tensor has only
    // dimensions 3, 4 and 5.
    truthTable = new ParallelFactors(truthTableBuilder.build(), VariableNumMap.EMPTY, valueVars);
    
    // Weight 1.0 on every (g1, g2) pair, with no truth dimension.
    SparseTensorBuilder outputOutcomesBuilder = new SparseTensorBuilder(variableNums, variableSizes);
    for (int i = 0; i < numVars; i++) {
      for (int j  =0 ; j < numVars; j++) {
        outputOutcomesBuilder.put(new int[] {i, j}, 1.0);
      }
    }
    outputOutcomes = new ParallelFactors(outputOutcomesBuilder.build(), variableVars, VariableNumMap.EMPTY);

    // first depends only on g1: false scores i-5 and true scores 5-i. True wins for i<5 (i=2 gives
    // 3 against -3), false wins for i>5, and i=5 ties at 0.
    DenseTensorBuilder firstBuilder = new DenseTensorBuilder(new int[] {1, 2, 3}, new int[] {numVars, numVars, 2});
    for (int i = 0; i < numVars; i++) {
      for (int j = 0; j < numVars; j++) {
        firstBuilder.put(new int[] {i, j, 0}, i - 5);
        firstBuilder.put(new int[] {i, j, 1}, 5 - i);
      }
    }
    first = new ParallelFactors(firstBuilder.build(), variableVars.intersection(new int[] {1, 2}),
        valueVars.intersection(new int[] {3}));
    firstTree = new PredicateQueryTree(null, first, false);

    // second repeats the same scores over g2 alone, so true wins for j<5, false wins for j>5, and
    // j=5 ties.
    DenseTensorBuilder secondBuilder = new DenseTensorBuilder(new int[] {2, 3}, new int[] {numVars, 2});
    for (int i = 0; i < numVars; i++) {
      secondBuilder.put(new int[] {i, 0}, i - 5);
      secondBuilder.put(new int[] {i, 1}, 5 - i);
    }
    second = new ParallelFactors(secondBuilder.build(), variableVars.intersection(new int[] {2}),
        valueVars.intersection(new int[] {3}));
    secondTree = new PredicateQueryTree(null, second, false);

    // third scores i+j for false and 5-(i+j) for true, so true wins only when i+j<=2; for example
    // (1,1) gives 3 against 2. Since 2(i+j)=5 has no integer solution, there are no ties.
    DenseTensorBuilder thirdBuilder = new DenseTensorBuilder(new int[] {1, 2, 3}, new int[] {numVars, numVars, 2});
    for (int i = 0; i < numVars; i++) {
      for (int j = 0; j < numVars; j++) {
        thirdBuilder.put(new int[] {i, j, 0}, i + j);
        thirdBuilder.put(new int[] {i, j, 1}, 5 - (i + j));
      }
    }
    third = new ParallelFactors(thirdBuilder.build(), variableVars.intersection(Ints.asList(new int[] {1, 2})),
        valueVars.intersection(Ints.asList(new int[] {3})));
    thirdTree = new PredicateQueryTree(null, third, false);

    // Same dimensions as first, built from a builder that is never filled.
    DenseTensorBuilder outputBuilder = new DenseTensorBuilder(new int[] {1, 2, 3}, new int[] {numVars, numVars, 2});
    output = new ParallelFactors(outputBuilder.build(), variableVars.intersection(Ints.asList(new int[] {1, 2})),
        valueVars.intersection(Ints.asList(new int[] {3})));
    
    // Conjunction over truthTable with first and second as its children. Child 0 of each result is
    // first's assignment and child 1 is second's.
    outputTree = ConjunctionQueryTree.createConjunction(truthTable, firstTree, secondTree, 1);
    // Existential tree over third whose output has second's dimensions, g2 and truth.
    // Unconditioned, j is true exactly when some i gives i+j<=2, that is, j in 0..2.
    existTree = new ExistentialQueryTree(second.emptyCopy(), thirdTree);
    // Two determiner trees over third that differ only in the boolean flag; the tests expect
    // different child assignments from them.
    theTree = new DeterminerQueryTree(thirdTree, true);
    aTree = new DeterminerQueryTree(thirdTree, false);
  }

  public void testLocallyDecodeVariables() {
    // Child 0 of the local decoding is first's one-hot assignment, so it should follow first's
    // per-index preference directly.
    Tensor bestFirst = outputTree.locallyDecodeVariables().getChildValues().get(0);
    
    for (int j = 0; j < numVars; j++) {
      for (int i = 0; i < 5; i++) {
        // Entries below index 5 must be "true".
        assertEquals(1.0, bestFirst.getByDimKey(new int[] {i, j, 1}));
      }
      // Index 5 is a tie, so its true and false entries together must sum to 1.
      assertEquals(1.0, (bestFirst.getByDimKey(new int[] {5, j, 0}) + bestFirst.getByDimKey(new int[] {5, j, 1})));

      for (int i = 6; i < numVars; i++) {
        // Entries above index 5 must be "false".
        assertEquals(1.0, bestFirst.getByDimKey(new int[] {i, j, 0}));
      }
    }
    
    // The root output is checked only for holding one value per pair, not for which value it
    // takes.
    Tensor bestOutput = outputTree.locallyDecodeVariables().getValue();
    for (int i = 0; i < numVars; i++) {
      for (int j = 0; j < numVars; j++) {
        assertEquals(1.0, bestOutput.getByDimKey(new int[] {i, j, 0}) + bestOutput.getByDimKey(new int[] {i, j, 1}));
      }
    }
  }
  
  public void testLocallyDecodeFactor() {
    // Decoded factor tensor for the conjunction's truth table, keyed by dimensions 1 and 2 plus
    // the three truth dimensions.
    Tensor bestFactor = outputTree.locallyDecodeFactors().getValue().get(0);
    // Summing out 3, 4 and 5 leaves the total weight per grounding pair. A value of 1.0 means one
    // truth-table row was picked for each pair.
    Tensor result = bestFactor.sumOutDimensions(Ints.asList(valueNums));
    
    for (int i = 0; i < numVars; i++) {
      for (int j = 0; j < numVars; j++) {
        assertEquals(1.0, result.getByDimKey(i, j));
      }
    }
  }
  
  public void testLocallyDecodeExistFactor() {
    Tensor bestFactor = existTree.locallyDecodeFactors().getValue().get(0);
    // There is no assertion: the test passes as long as decoding the existential factor does not
    // throw.
    System.out.println(bestFactor);
  }
  
  /**
   * Predicate tests check the behavior of the lowest level
   * query trees that represent predicates.
   */
  public void testPredicateIlp() {
	// The first argument is false here and true in the matching Lp test. Both results must pass
	// the same preference check.
	predicateIlpTest(firstTree.ilpInference(false, true).getValue());  
  }
  
  public void testPredicateLp() {
	  predicateIlpTest(firstTree.ilpInference(true, true).getValue());
  }
  
  private void predicateIlpTest(Tensor assignment) {
	  // Ties, as at i=5, fall through both branches and are left unchecked.
	  Tensor firstTensor = first.getTensor();
	  assertEquals(Ints.asList(firstTensor.getDimensionNumbers()), 
	      Ints.asList(assignment.getDimensionNumbers()));
	  for (int i = 0; i < numVars; i++) {
		  for (int j = 0; j < numVars; j++) {
			  // Whichever truth value scores higher must be chosen with weight 1.0. For example,
			  // i=7 scores -2 for true and 2 for false, so (7, j, 0) must be 1.0.
			  if (firstTensor.getByDimKey(new int[] {i, j, 1}) > firstTensor.getByDimKey(new int[] {i, j, 0})) {
				  assertEquals(1.0, assignment.getByDimKey(new int[] {i, j, 1}));
			  } else if (firstTensor.getByDimKey(new int[] {i, j, 1}) < firstTensor.getByDimKey(new int[] {i, j, 0})) {
				  assertEquals(1.0, assignment.getByDimKey(new int[] {i, j, 0}));
			  }
		  }
	  }
  }

  public void testPredicateIlp2() {
	  predicateIlpTest2(secondTree.ilpInference(false, true).getValue());
  }
  
  public void testPredicateLp2() {
	  predicateIlpTest2(secondTree.ilpInference(true,  true).getValue());
  }
  
  private void predicateIlpTest2(Tensor assignment) {
	  Tensor secondTensor = second.getTensor();
	  assertEquals(Ints.asList(secondTensor.getDimensionNumbers()), 
	      Ints.asList(assignment.getDimensionNumbers()));
	  // Unlike predicateIlpTest, the tie at j=5 is checked too: either value may be chosen, but
	  // exactly one.
	  for (int i = 0; i < numVars; i++) {
		  if (secondTensor.getByDimKey(new int[] {i, 1}) > secondTensor.getByDimKey(new int[] {i, 0})) {
		      // true
			  assertEquals(1.0, assignment.getByDimKey(new int[] {i, 1}));
		  } else if (secondTensor.getByDimKey(new int[] {i, 1}) < secondTensor.getByDimKey(new int[] {i, 0})) {
			  // false
			  assertEquals(1.0, assignment.getByDimKey(new int[] {i, 0}));
		  } else {
			  // true or false
			  assertEquals(1.0, (assignment.getByDimKey(new int[] {i, 0}) + assignment.getByDimKey(new int[] {i, 1})));
		  }
	  }
  }
  
  public void testPredicateEvaluateQueryMap1() {
    // Query-map evaluation of a single predicate must agree with the inference results under the
    // same checks.
    predicateIlpTest(firstTree.evaluateQueryMap().getValue());
  }
  
  public void testPredicateEvaluateQueryMap2() {
    predicateIlpTest2(secondTree.evaluateQueryMap().getValue());
  }
  
  /**
   * Conjunction tests check the behavior of a simple "one and two" query tree.
   */
  public void testConjunctionDualDecomposition() {
    // Runs dual decomposition with argument 1000 before decoding. The decoded root output is then
    // checked against the conjunction of the children's preferences.
    outputTree.dualDecomposition(1000);
    MultiTree<Tensor> outputPredictions = outputTree.locallyDecodeVariables();
    System.out.println(outputTree.getOutputLocalWeights().getTensor());
    System.out.println(outputPredictions.getValue());
    System.out.println(outputPredictions.getChildren().get(0).getValue());
    System.out.println(outputPredictions.getChildren().get(1).getValue());

    assertConjunctionTest(outputPredictions.getValue());
  }
  
  public void testConjunctionIlp() {
    // Exact integer-program inference. The printed tensors are diagnostics; the check is the same
    // as for dual decomposition.
    MultiTree<Tensor> outputPredictions = outputTree.ilpInference(false, true);
    System.out.println(outputTree.getOutputLocalWeights().getTensor());
    System.out.println(outputPredictions.getValue());
    System.out.println(outputPredictions.getChildren().get(0).getValue());
    System.out.println(outputPredictions.getChildren().get(1).getValue());
    assertConjunctionTest(outputPredictions.getValue());
  }
  
  public void testConjunctionLp() {
	  assertConjunctionTest(outputTree.ilpInference(true, true).getValue());
  }
  
  public void testConjunctionEvaluateQueryMap() {
    assertConjunctionTest(outputTree.evaluateQueryMap().getValue());
  }
  
  private void assertConjunctionTest(Tensor outputPredictions) {
    // Recall that output = first and truthtable(second)
    Tensor firstTensor = first.getTensor();
    Tensor secondTensor = second.getTensor();
    // The conjunction output must carry first's dimensions 1, 2 and 3.
    assertEquals(Ints.asList(firstTensor.getDimensionNumbers()), 
        Ints.asList(outputPredictions.getDimensionNumbers()));
    for (int i = 0; i < numVars; i++) {
      for (int j = 0; j < numVars; j++) {
        // True requires i<5 and j<5, as at (2,3). False follows from i>5 or j>5, as at (2,7).
        // Pairs with i=5 or j=5 and neither index above 5, such as (5,2), land in the tie branch.
        if (firstTensor.getByDimKey(new int[] {i, j, 1}) > firstTensor.getByDimKey(new int[] {i, j, 0}) &&
            secondTensor.getByDimKey(new int[] {j, 1}) > secondTensor.getByDimKey(new int[] {j, 0})) {
          // Both true
          System.out.println(i + "," + j + "," + 1 + ": " + 1.0);
          assertEquals(1.0, outputPredictions.getByDimKey(new int[] {i, j, 1}));
        } else if (firstTensor.getByDimKey(new int[] {i, j, 0}) > firstTensor.getByDimKey(new int[] {i, j, 1}) ||
            secondTensor.getByDimKey(new int[] {j, 0}) > secondTensor.getByDimKey(new int[] {j, 1})) {
          // At least one is false
          System.out.println(i + "," + j + "," + 0 + ": " + 1.0);
          assertEquals(1.0, outputPredictions.getByDimKey(new int[] {i, j, 0}));
        } else {
          // None is false and at least one is a tie, so either value is allowed
          assertEquals(1.0, (outputPredictions.getByDimKey(new int[] {i, j, 0}) + outputPredictions.getByDimKey(new int[] {i, j, 1})));
          // Only prints which value was picked; the assertion above already required exactly one.
          if (outputPredictions.getByDimKey(new int[] {i, j, 0}) > 0.0) {
            System.out.println(i + "," + j + "," + 0 + ": " + 1.0);
          } else if (outputPredictions.getByDimKey(new int[] {i, j, 1}) > 0.0) {
            System.out.println(i + "," + j + "," + 1 + ": " + 1.0);
          }
        }
      }
    }
  }
  
  public void testConjunctionDualDecompositionConditionOutput() {
    Tensor assignment = buildConjunctionAssignment();
    // The forced output weights must be installed before inference runs, so that dual
    // decomposition works with them in place.
    outputTree.updateOutputLocalWeights(assignment);
    outputTree.dualDecomposition(1000);
    
    MultiTree<Tensor> outputPredictions = outputTree.locallyDecodeVariables();
    testConjunctionConditionedOutput(outputPredictions, assignment);
  }

  public void testConjunctionIlpConditionOutput() {
    Tensor assignment = buildConjunctionAssignment();
    outputTree.updateOutputLocalWeights(assignment);

    MultiTree<Tensor> outputPredictions = outputTree.ilpInference(false, true);
    testConjunctionConditionedOutput(outputPredictions, assignment);
  }

  public void testConjunctionLpConditionOutput() {
	    Tensor assignment = buildConjunctionAssignment();
	    outputTree.updateOutputLocalWeights(assignment);

	    MultiTree<Tensor> outputPredictions = outputTree.ilpInference(true, true);
	    testConjunctionConditionedOutput(outputPredictions, assignment);
  }
  
  private Tensor buildConjunctionAssignment() {
    // Log-space output weights: 0 allows a value and negative infinity forbids it. This forces
    // false when i+j is even and true when it is odd, for example (0,0) false and (0,1) true.
    DenseTensorBuilder assignmentBuilder = new DenseTensorBuilder(new int[] {1, 2, 3}, new int[] {numVars, numVars, 2});
    for (int i = 0; i < numVars; i++) {
      for (int j = 0; j < numVars; j++) {
        if ((i + j) % 2 == 0) {
          assignmentBuilder.put(new int[] {i, j, 0}, 0.0);
          assignmentBuilder.put(new int[] {i, j, 1}, Double.NEGATIVE_INFINITY);
        } else {
          assignmentBuilder.put(new int[] {i, j, 0}, Double.NEGATIVE_INFINITY);
          assignmentBuilder.put(new int[] {i, j, 1}, 0.0);
        }
      }
    }
    // Wrapped with first's variables to reuse its dimension layout; only the raw tensor is
    // returned.
    ParallelFactors assignment = new ParallelFactors(assignmentBuilder.build(), variableVars.intersection(new int[] {1, 2}),
        valueVars.intersection(new int[] {3}));
    return assignment.getTensor();
  }
  
  private void testConjunctionConditionedOutput(MultiTree<Tensor> predicted, Tensor assignment) {
    List<Tensor> childPredictions = predicted.getChildValues();
    Tensor firstPredictions = childPredictions.get(0);
    Tensor secondPredictions = childPredictions.get(1);
    Tensor outputPredictions = predicted.getValue();


    System.out.println(firstPredictions);
    System.out.println(outputPredictions);
    System.out.println(secondPredictions);

    // Every j has some i with i+j odd, so an AND output forced true there needs second true at
    // every j. This overrides second's own preference for false at j>5, for example j=7. With
    // second true, an output forced false at even i+j can only come from first being false.
    for (int i = 0; i < numVars; i++) {
      for (int j = 0; j < numVars; j++) {
        assertEquals(1.0, secondPredictions.getByDimKey(new int[] {j, 1}));
        if ((i + j) % 2 == 0) {
          assertEquals(1.0, firstPredictions.getByDimKey(new int[] {i, j, 0}));
          assertEquals(1.0, secondPredictions.getByDimKey(new int[] {j, 1}));
        } else {
          // An odd i+j forces a true output, which under AND needs first true even where first
          // prefers false, as at (7,0).
          assertEquals(1.0, firstPredictions.getByDimKey(new int[] {i, j, 1}));
        }
      }
    }
  }
  
  /**
   * Exists tests check the behavior of a simple "exists two" query tree,
   * which is more complicated than a conjunction.
   */
  public void testExistsDualDecomposition() {
    // Uses argument 10, far less than the 10000 passed in the conditioned existential test.
    existTree.dualDecomposition(10);
    runExistTreeTest(existTree.locallyDecodeVariables());
  }
  
  public void testExistsIlp() {
    runExistTreeTest(existTree.ilpInference(false, true));
  }
  
  public void testExistsLp() {
	  runExistTreeTest(existTree.ilpInference(true, true));
  }
  
  public void testExistsEvaluateQueryMap() {
    runExistTreeTest(existTree.evaluateQueryMap());    
  }
  
  private void runExistTreeTest(MultiTree<Tensor> prediction) {
    // Exists two
    Tensor outputPredictions = prediction.getValue();
    System.out.println(outputPredictions);
    System.out.println(existTree.getOutputLocalWeights().getTensorAssignmentString(outputPredictions));
    // Diagnostic only: child predictions are printed from a fresh local decoding, whichever
    // inference produced prediction.
    Tensor childPredictions = existTree.locallyDecodeVariables().getChildValues().get(0);
    System.out.println(existTree.getOutputLocalWeights().getTensorAssignmentString(childPredictions));

    // From third's preferences, some i gives i+j<=2 only for j in 0..2, for example j=2 with i=0.
    // For j=3, every i has i+j>=3.
    for (int i = 0; i < 3; i++) {
      // 0, 1, 2 exist in the array
      assertEquals(1.0, outputPredictions.getByDimKey(new int[] {i, 1}));
    }
    for (int i = 3; i < numVars; i++) {
      assertEquals(1.0, outputPredictions.getByDimKey(new int[] {i, 0}));
    }
  }
  
  private ParallelFactors buildExistAssignment() {
    // Forced g2 outputs: j=0 false, j=1 and 2 true, j=3..8 false, and j=9 true. This flips the
    // unconditioned answer at j=0 and at j=9.
    DenseTensorBuilder assignmentBuilder = new DenseTensorBuilder(new int[] {2, 3}, new int[] {numVars, 2});
    assignmentBuilder.put(new int[] {0, 0}, 0.0);
    assignmentBuilder.put(new int[] {0, 1}, Double.NEGATIVE_INFINITY);
    for (int i = 1; i < 3; i++) {
      assignmentBuilder.put(new int[] {i, 0}, Double.NEGATIVE_INFINITY);
      assignmentBuilder.put(new int[] {i, 1}, 0.0);
    }
    for (int i = 3; i < numVars - 1; i++) {
      assignmentBuilder.put(new int[] {i, 0}, 0.0);
      assignmentBuilder.put(new int[] {i, 1}, Double.NEGATIVE_INFINITY);
    }
    assignmentBuilder.put(new int[] {numVars - 1, 0}, Double.NEGATIVE_INFINITY);
    assignmentBuilder.put(new int[] {numVars - 1, 1}, 0.0);

    // Exists two
    return new ParallelFactors(assignmentBuilder.build(), variableVars.intersection(new int[] {2}),
        valueVars.intersection(new int[] {3}));
  }
    
  private void assertExistOutput(MultiTree<Tensor> prediction, Tensor assignment) {
    Tensor outputPredictions = prediction.getValue();
    // Exponentiating the 0/negative-infinity weights gives 1.0/0.0, so the root output must equal
    // the forced assignment exactly. The copy makes both sides dense before comparing.
    assertEquals(assignment.elementwiseExp(), DenseTensor.copyOf(outputPredictions));
    Tensor childPredictions = prediction.getChildValues().get(0);

    // A value required to exist must have at least one true child entry;
    // a value required not to exist must have none.
    for (int j = 0; j < numVars; j++) {
      // An infinite true weight marks j as forced false, so every i at that j must be false.
      // Otherwise j is forced true.
      if (Double.isInfinite(assignment.getByDimKey(new int[] {j, 1}))) {
        for (int i = 0; i < numVars; i++) {
          assertEquals(1.0, childPredictions.getByDimKey(new int[] {i, j, 0}));
          assertEquals(0.0, childPredictions.getByDimKey(new int[] {i, j, 1}));
        }
      } else {
        int oneCount = 0;
        for (int i = 0; i < numVars; i++) {
          System.out.println("(" + i + " " +  j + ")");
          // Child entries are 0.0 or 1.0, so the int cast counts true children. At j=9, where
          // third prefers false for every i, at least one child must still flip to true.
          oneCount += (int) childPredictions.getByDimKey(new int[] {i, j, 1});
        }
        System.out.println(oneCount);
        assertTrue(oneCount > 0);
      }
    }    
  }
  
  public void testExistDualDecompositionConditionOutput() {
    ParallelFactors assignment = buildExistAssignment();
    // Here the constraint is given as the existential tree's output factor rather than through
    // updateOutputLocalWeights.
    QueryTree tree = new ExistentialQueryTree(assignment, thirdTree);
    tree.dualDecomposition(10000);
    assertExistOutput(tree.locallyDecodeVariables(), assignment.getTensor());
  }
  
  public void testExistIlpConditionOutput() {
    ParallelFactors assignment = buildExistAssignment();
    QueryTree tree = new ExistentialQueryTree(assignment, thirdTree);
    assertExistOutput(tree.ilpInference(false, true), assignment.getTensor());
  }
  
  public void testExistLpConditionOutput() {
	  ParallelFactors assignment = buildExistAssignment();
	  QueryTree tree = new ExistentialQueryTree(assignment, thirdTree);
	  assertExistOutput(tree.ilpInference(true, true), assignment.getTensor());
  }
  
  /**
   * Determiner tests check the behavior of simple determiner query trees.
   */
  public void testDeterminerIlp() {
    // For the flag-true determiner, both the root and its single child must match the determiner
    // pattern.
    MultiTree<Tensor> result = theTree.ilpInference(false, true);
    assertDeterminerTensor(result.getValue());
    assertDeterminerTensor(result.getChildren().get(0).getValue());
  }
  
  public void testDeterminerIlp2() {
    MultiTree<Tensor> result = aTree.ilpInference(false, true);
    assertDeterminerTensor(result.getValue());
    
    // For the flag-false determiner, the child is instead compared with third's own query-map
    // answer.
    Tensor expectedChild = ((QueryTree) aTree.getSubtrees().get(0)).evaluateQueryMap().getValue();
    // Both tensors are one-hot over 100 grounding pairs, so an inner product of exactly
    // numVars*numVars means they pick the same value at every pair. The empty key reads the scalar
    // result.
    assertEquals(Double.valueOf(numVars * numVars),
        expectedChild.innerProduct(result.getChildren().get(0).getValue()).getByDimKey(new int[] {}));
  }
  
  private void assertDeterminerTensor(Tensor predicted) {
    // (0,0), the pair third scores most strongly true (5 against 0), must come out true.
    assertEquals(1.0, predicted.getByDimKey(new int[] {0, 0, 1}));
    assertEquals(0.0, predicted.getByDimKey(new int[] {0, 0, 0}));

    for (int i = 0; i < numVars; i++) {
      for (int j = 0; j < numVars; j++) {
        if (i == 0 || j == 0) {
          // skip entries in row 0 or column 0.
          continue;
        }
        
        // Every pair with both indices at least 1 must be false, including (1,1), where third
        // alone prefers true.
        assertEquals(0.0, predicted.getByDimKey(new int[] {i, j, 1}));
        assertEquals(1.0, predicted.getByDimKey(new int[] {i, j, 0}));
      }
    }
  }
}
