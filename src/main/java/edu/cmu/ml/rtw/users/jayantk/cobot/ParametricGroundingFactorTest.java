/*
 * JUnit test that builds a ParametricGroundingFactor over grounding, parse tree and grounded-parse
 * variables with three single-argument relations. Each relation is backed by an indicator
 * log-linear factor. The test checks that fresh sufficient statistics can be turned into a model;
 * it makes no assertions and fails only if an exception is thrown.
 */
package edu.cmu.ml.rtw.users.jayantk.cobot;

import com.google.common.collect.Lists;
import com.jayantkrish.jklol.cfg.ParseTree;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.ObjectVariable;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.loglinear.DiscreteLogLinearFactor;
import com.jayantkrish.jklol.models.parametric.ParametricFactor;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.util.IndexedList;

import edu.cmu.ml.rtw.users.jayantk.semparse.AtomicType;
import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;
import edu.cmu.ml.rtw.users.jayantk.semparse.Type;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;

public class ParametricGroundingFactorTest extends TestCase {

  DiscreteVariable groundingVariableType;
  ObjectVariable parseTreeVariableType;
  ObjectVariable groundedParseTreeVariableType;
  
  VariableNumMap groundingVar;
  VariableNumMap parseTreeVar;
  VariableNumMap groundedParseTreeVar;
  
  IndexedList<RelationType> relations;
  
  ParametricGroundingFactor pgf;
  
  public void setUp() {
    List<String> groundingNames = Arrays.asList("1", "2", "3", "4");
    // Four grounding values, shared as the domain of both the factor's grounding variable and the
    // relation factors' variable.
    groundingVariableType = new DiscreteVariable("All variables", groundingNames);
    parseTreeVariableType = new ObjectVariable(ParseTree.class);
    groundedParseTreeVariableType = new ObjectVariable(GroundedSemanticParse.class);
    
    // Distinct variable numbers 0, 1 and 2; each map is a singleton, which satisfies the
    // constructor's size-one checks.
    groundingVar = VariableNumMap.singleton(0, "grounding", groundingVariableType);
    parseTreeVar = VariableNumMap.singleton(1, "parse tree", parseTreeVariableType);
    groundedParseTreeVar = VariableNumMap.singleton(2, "grounded parse tree", groundedParseTreeVariableType);
    
    Type argumentType = new AtomicType("argument", Collections.<Type>emptyList());
    relations = new IndexedList<RelationType>();
    relations.add(RelationType.createWithNewAtomicType("cat1", Arrays.asList(argumentType))); 
    relations.add(RelationType.createWithNewAtomicType("cat2", Arrays.asList(argumentType))); 
    relations.add(RelationType.createWithNewAtomicType("cat3", Arrays.asList(argumentType))); 

    // The relation factors use their own variable number 10, separate from the 0 used by the
    // grounding factor, but with the same four-value domain.
    VariableNumMap groundingVarNum = VariableNumMap.singleton(10, "groundings", groundingVariableType);
    List<ParametricFactor> parameterList = Lists.newArrayList();
    // Three factors for three relations, in the order cat1 to cat3, so the list-size check in
    // getRelationParameters passes.
    parameterList.add(DiscreteLogLinearFactor.createIndicatorFactor(groundingVarNum));
    parameterList.add(DiscreteLogLinearFactor.createIndicatorFactor(groundingVarNum));
    parameterList.add(DiscreteLogLinearFactor.createIndicatorFactor(groundingVarNum));
    
    pgf = new ParametricGroundingFactor(parseTreeVar, groundedParseTreeVar, groundingVar,
        relations, parameterList);
  }
  
  public void testGetFactorFromParameters() {
    SufficientStatistics stats = pgf.getNewSufficientStatistics();
    pgf.getModelFromParameters(stats);
  }
}
