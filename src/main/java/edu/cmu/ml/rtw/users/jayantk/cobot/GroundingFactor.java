package edu.cmu.ml.rtw.users.jayantk.cobot;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.jayantkrish.jklol.cfg.ParseTree;
import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.DiscreteObjectFactor;
import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.WeightedRelationFactor;
import com.jayantkrish.jklol.util.Assignment;
import com.jayantkrish.jklol.util.IndexedList;

import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;
import edu.cmu.ml.rtw.users.jayantk.semparse.SemanticParse;
import edu.cmu.ml.rtw.users.jayantk.semparse.SemanticParser;
import edu.cmu.ml.rtw.users.jayantk.semparse.SemanticPredicate;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** 
 * One of the key components of the location grounding model. This factor
 * implements the semantic model, which maps semantic parses to corresponding
 * denotations.
 *
 */
public class GroundingFactor extends WeightedRelationFactor {
  private final VariableNumMap parseTreeVar;
  // Variable containing the parse after relation splitting. 
  private final VariableNumMap groundedTreeVar;
  private final VariableNumMap groundingVar;
  
  // Holds the parameters which specify how relations are parsed.
  private final IndexedList<RelationType> relationParameterIndex;
  private final List<Factor> relationParameters;

  public GroundingFactor(VariableNumMap parseTreeVar, VariableNumMap groundingVar,
      VariableNumMap groundedTreeVar, Factor domainFactor, Factor rangeFactor,
      IndexedList<RelationType> relationParameterIndex, List<Factor> relationParameters) {
    
    super(parseTreeVar, groundingVar, groundedTreeVar, domainFactor, rangeFactor);
    this.parseTreeVar = parseTreeVar;
    this.groundedTreeVar = groundedTreeVar;
    this.groundingVar = groundingVar;
    // Only the relation fields are null-checked. The variable maps are passed straight to the
    // superclass.
    this.relationParameterIndex = Preconditions.checkNotNull(relationParameterIndex);
    this.relationParameters = Preconditions.checkNotNull(relationParameters);
  }

  public IndexedList<RelationType> getRelations() {
    return relationParameterIndex;
  }
  
  public List<Factor> getRelationParameters() {
    return relationParameters;
  }

  public Factor getParametersForRelation(RelationType relation) {
    // The index and the list run in parallel: entry i of relationParameters belongs to
    // relationParameterIndex.get(i).
    return relationParameters.get(relationParameterIndex.getIndex(relation));
  }

  public void printRelationParameters() {
    Iterator<DiscreteFactor.Outcome> outcomeIter;
    for (int i = 0; i < relationParameterIndex.size(); i++) {
      RelationType relation = relationParameterIndex.get(i);
      // Prints one line per outcome, each prefixed with its relation.
      outcomeIter = relationParameters.get(i).coerceToDiscrete().outcomeIterator();
      while (outcomeIter.hasNext()) {
        System.out.println(relation + " " + outcomeIter.next()); 
      }
    }      
  }
  
  /*
   * Computes the probability that a semantic parse (stored in the groundedParseTree variable?)
   * has a certain possible denotation (stored in the grounding variable)
   * 
   * @param the state of the relavant variables (grounding and groundedParseTree)
   * 
   * @return the probability
   * 
   * @see com.jayantkrish.jklol.models.WeightedRelationFactor#getAssignmentRelationProbability(com.jayantkrish.jklol.util.Assignment)
   */
  @Override
  protected double getAssignmentRelationProbability(Assignment assignment) {
    // getOnlyVariableNum requires that each of these maps holds exactly one variable.
    Object grounding = assignment.getValue(groundingVar.getOnlyVariableNum());
    GroundedSemanticParse groundedParse = (GroundedSemanticParse) assignment.getValue(groundedTreeVar.getOnlyVariableNum());

    // When the grounding is null (because it has not been specified)
    // return the unnormalized partition function.
    if (grounding == null) {
      return groundedParse.getPartitionFunction();
    }
    
    VariableNumMap parseVars = groundedParse.getVars();
    Preconditions.checkArgument(parseVars.size() == 1);

    //TODO: construct a DiscreteFactor representing the disjunction of all of the factors in GroundedSemanticParse.getFactor()
    throw new UnsupportedOperationException();
  }

  @Override
  protected Factor replaceFactors(VariableNumMap.VariableRelabeling relabeling, Factor newDomainFactor,
      Factor newRangeFactor) {
    // The relabeled copy shares the same relation index and parameter list; they are passed by
    // reference, so the copy sees the same objects.
    return new GroundingFactor(relabeling.apply(parseTreeVar), relabeling.apply(groundingVar),
        relabeling.apply(groundedTreeVar), newDomainFactor, newRangeFactor,
        relationParameterIndex, relationParameters);
  }

  @Override
  protected DiscreteObjectFactor constructJointDistribution(Factor domainFactor, 
      Factor rangeFactor) {
    DiscreteObjectFactor domainAsObjectFactor = (DiscreteObjectFactor) domainFactor;
    Preconditions.checkArgument(rangeFactor != null);
    
    // Precompute the probability of all outcomes of the range variable, which
    // may be a conditional, that is, not normalized to 1. This may happen
    // when the grounding variable has been observed.
    DiscreteObjectFactor rangeAsDiscrete = rangeFactor.coerceToDiscreteObject();
    // The range factor must hold exactly one assignment, and the value of that assignment is a
    // DiscreteFactor over groundings.
    Preconditions.checkArgument(rangeAsDiscrete.size() == 1.0);
    Assignment rangeAssignment = Iterables.getOnlyElement(rangeAsDiscrete.assignments());
    DiscreteFactor rangeValue = (DiscreteFactor) rangeAssignment.getOnlyValue();
    // This is 1 when nothing is observed. It can differ from 1 when the grounding is observed, and
    // it scales every joint entry below.
    double rangeProb = rangeAsDiscrete.getUnnormalizedProbability(rangeAssignment);
    
    // Parse trees skipped below get no entry at all, so the joint can hold less mass than the
    // domain factor.
    Map<Assignment, Double> jointProbabilities = Maps.newHashMap();
    for (Assignment domainValue : domainAsObjectFactor.assignments()) {
      // Get the semantic parse for the current outcome of domainVariable.
      ParseTree parseTree = (ParseTree) domainValue.getOnlyValue();
      SemanticParse semanticParse = SemanticParser.convertParseTreeToSemanticParse(parseTree);

      // Do not construct any assignments when the semantic parse has null logical
      // form (e.g., when the parse tree does not correspond to a sentential
      // parse).
      if (semanticParse == SemanticParse.EMPTY) {
        continue;
      }

      // Get the grounding parameters associated with the (now split) root node of the
      // parse tree.
      GroundedSemanticParse groundedParse = getGroundingForSemanticParse(semanticParse);

      // A null here means the root relation does not take exactly one argument. Such parses
      // contribute nothing to the joint.
      if (groundedParse == null) {
        continue;
      }

      // Compute the distribution over groundings for the current parse.
      // TODO: the unnormalized probability of this distribution should match the partition function...
      GroundedSemanticParse conditionalParse = groundedParse.conditional(rangeValue);
      
      // Create a new assignment that includes this grounding and the decisions used to
      // create groundingParameters.
      Assignment completeAssignment = Assignment.unionAll(domainValue,
          groundedTreeVar.outcomeArrayToAssignment(conditionalParse),
          rangeAssignment);

      // Add the joint probabilities between each grounding and the current parse.
      // Note that when rangeAssignment is not empty, the range factor is not 
      // normalized to 1, but should be assigned probability rangeProb.
      jointProbabilities.put(completeAssignment, domainFactor.getUnnormalizedProbability(
          domainValue) * rangeProb * groundedParse.getUnnormalizedProbability(rangeValue));
    }

    // The result is defined over every variable of this factor, though each entry assigns only the
    // domain, grounded tree and range.
    return new DiscreteObjectFactor(getVars(), jointProbabilities);
  }
  
  
  /*
   * Create a GroundedSemanticParse corresponding to the root node of given SemanticParse
   */
  private GroundedSemanticParse getGroundingForSemanticParse(SemanticParse parse) {
    SemanticPredicate parseSemanticType = parse.getSemanticPredicate();
    // The root relation must be present in relationParameterIndex for its parameters to be found.
    int parameterIndex = relationParameterIndex.getIndex(parseSemanticType.getRelation());
    Factor relationParameter = relationParameters.get(parameterIndex);
    GroundedSemanticParse groundedParse;
    // Only one-argument relations are grounded. Any other arity returns null, and the caller skips
    // that parse.
    if (parseSemanticType.getRelation().getArgumentTypes().size() == 1) {
      groundedParse = new GroundedSemanticParse(parseSemanticType.getRelation(), relationParameter);
    } else {
      groundedParse = null;
    }

    return groundedParse;
  }
}
