/*
 * Wires an OR constraint into a plate model: it finds the input variables and every match of a
 * constraint template, then wraps them in one conditional factor. That factor cannot score
 * anything until each match's type variable is assigned. Conditioning on those values builds an
 * OrConstraintFactor that ties each matched boolean variable to its own type value, then
 * conditions it on the same assignment. Probabilities are computed by restricting the assignment
 * to the type variables, building that factor, and evaluating it on the full assignment.
 */
package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jayantkrish.jklol.models.AbstractConditionalFactor;
import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.OrConstraintFactor;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.dynamic.PlateFactor;
import com.jayantkrish.jklol.models.dynamic.VariablePattern;
import com.jayantkrish.jklol.util.Assignment;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A {@link PlateFactor} instantiation of {@link OrConstraintFactor}.
 */
public class OrConstraintCreator implements PlateFactor {

  private final VariablePattern inputPattern;
  private final VariablePattern constraintPattern;
  /**
   * Template variables, located within each match by inverting the match's mapping to the
   * template.
   */
  private final VariableNumMap constraintBooleanVar;
  private final VariableNumMap constraintTypeVar;
  
  public OrConstraintCreator(VariablePattern inputPattern, VariablePattern constraintPattern,
      VariableNumMap constraintBooleanVar, VariableNumMap constraintTypeVar) {
    this.inputPattern = inputPattern;
    this.constraintPattern = constraintPattern;
    this.constraintBooleanVar = constraintBooleanVar;
    this.constraintTypeVar = constraintTypeVar;
  }
  
  @Override
  public List<Factor> instantiateFactors(VariableNumMap variables) {
    // All replications go into a single factor, so the returned list always has exactly one
    // element.
    VariableNumMap input = inputPattern.getAllMatchingVariables(variables);
    List<VariablePattern.VariableMatch> constraintMatches = constraintPattern.matchVariables(variables);
    
    return Collections.<Factor>singletonList(new OrConstraintConditionalFactor(input, 
        constraintMatches, constraintBooleanVar, constraintTypeVar));
  }

  @Override
  public Factor getFactor() {
    // Only per-model instantiation is supported; there is no standalone template factor to return.
    throw new UnsupportedOperationException();
  }
  
  private static class OrConstraintConditionalFactor extends AbstractConditionalFactor {
    
    private final VariableNumMap inputVariables;
    private final VariableNumMap allConstraintTypeVars;
    private final List<VariablePattern.VariableMatch> constraintVars;
    
    private final VariableNumMap constraintBooleanVar;
    private final VariableNumMap constraintTypeVar;
    
    public OrConstraintConditionalFactor(VariableNumMap inputVariables,
        List<VariablePattern.VariableMatch> constraintVars, VariableNumMap constraintBooleanVar,
        VariableNumMap constraintTypeVar) {
      // The scope covers the input variables plus every matched variable, both boolean and type.
      super(extractVariablesFromMatches(constraintVars).union(inputVariables));
      
      this.inputVariables = inputVariables;
      this.constraintVars = constraintVars;
      this.constraintBooleanVar = constraintBooleanVar;
      this.constraintTypeVar = constraintTypeVar;
      
      List<VariableNumMap> constraintTypeVarList = Lists.newArrayList();
      for (VariablePattern.VariableMatch match : constraintVars) {
        constraintTypeVarList.add(match.getMappingToTemplate()
            .invert(constraintTypeVar));
      }
      // Precomputed so conditional can check that the type variable of every replication is
      // assigned.
      allConstraintTypeVars = VariableNumMap.unionAll(constraintTypeVarList);
    }
    
    @Override
    public Factor conditional(Assignment assignment) {
      // A partial assignment would leave the constraint-values map incomplete, so it is rejected.
      Preconditions.checkArgument(assignment.containsAll(allConstraintTypeVars.getVariableNums()));
      
      // Keyed by boolean variable name. For example, two matches give two entries, each pairing
      // one replication's boolean variable name with the value assigned to that replication's type
      // variable.
      Map<String, Object> constraintValues = Maps.newTreeMap();
      List<VariableNumMap> allOutputVariables = Lists.newArrayList();
      for (VariablePattern.VariableMatch match : constraintVars) {
        VariableNumMap matchedTypeVar = match.getMappingToTemplate().invert(constraintTypeVar);
        VariableNumMap matchedBooleanVar = match.getMappingToTemplate().invert(constraintBooleanVar);
        
        allOutputVariables.add(matchedBooleanVar);
        constraintValues.put(matchedBooleanVar.getVariableNames().get(0), 
            assignment.getValue(matchedTypeVar.getVariableNums().get(0)));
      }
      
      return OrConstraintFactor.createWithoutDistributions(inputVariables, 
          VariableNumMap.unionAll(allOutputVariables), constraintValues).conditional(assignment);
    }
    
    @Override
    public double getUnnormalizedProbability(Assignment assignment) {
      // Only the type-variable values shape the constraint; the full assignment, including inputs
      // and booleans, is then scored by the resulting factor.
      return conditional(assignment.intersection(allConstraintTypeVars)).getUnnormalizedProbability(assignment);
    }
    
    @Override
    public double getUnnormalizedLogProbability(Assignment assignment) {
      return conditional(assignment.intersection(allConstraintTypeVars)).getUnnormalizedLogProbability(assignment);
    }
    
    @Override
    public Factor relabelVariables(VariableNumMap.VariableRelabeling relabeling) {
      // Relabeling is not supported for this factor.
      throw new UnsupportedOperationException();
    }

    private static VariableNumMap extractVariablesFromMatches(List<VariablePattern.VariableMatch> matches) {
      List<VariableNumMap> varList = Lists.newArrayList();
      for (VariablePattern.VariableMatch match : matches) {
        varList.add(match.getMatchedVariables());
      }
      return VariableNumMap.unionAll(varList);
    }
  }
}
