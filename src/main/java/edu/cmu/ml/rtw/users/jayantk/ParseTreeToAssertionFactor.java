/*
 * Turns a parse tree into the relation assertion it makes about a fixed, observed list of
 * concepts, as a deterministic factor. conditional reads the concept list from its assignment and
 * wraps a ParseTreeToAssertionFunction in a FunctionFactor from the parse variable to the
 * assertion variable. The function converts the tree to a semantic parse and evaluates it with
 * RelationValuesCombinator, which builds KbValue constraints (concept sets, relation values, and
 * the ANYTHING and NOTHING sentinels) from each node's fixed arguments and child outputs. It then
 * walks the evaluated parse, gathering grounded two-argument relation instances, and picks the one
 * whose values equal the concept list. With validity checking on, any other instance absent from
 * the KB makes the answer INCORRECT.
 */
package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.jayantkrish.jklol.cfg.ParseTree;
import com.jayantkrish.jklol.models.AbstractConditionalFactor;
import com.jayantkrish.jklol.models.Factor;
import com.jayantkrish.jklol.models.FunctionFactor;
import com.jayantkrish.jklol.models.Variable;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.util.Assignment;

import edu.cmu.ml.rtw.users.jayantk.kb.FastKb;
import edu.cmu.ml.rtw.users.jayantk.semparse.EvaluatedSemanticParse;
import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;
import edu.cmu.ml.rtw.users.jayantk.semparse.SemanticParse;
import edu.cmu.ml.rtw.users.jayantk.semparse.SemanticParser;
import edu.cmu.ml.rtw.users.jayantk.semparse.SemanticPredicate;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A factor that implements the following conditional distribution:
 * 
 * P(assertion truth | input-parse tree, input-concepts) ~ 
 *  1 if edges(parse) = assertion, else 0
 *  
 * where edges(parse) is the assertion made by edges in the parse tree.
 */
public class ParseTreeToAssertionFactor extends AbstractConditionalFactor {
  
  /**
   * Holds one variable whose value is the List<String> of concepts the assertion is about;
   * conditional reads it with getOnlyVariableNum and casts it.
   */
  private final VariableNumMap conceptArgListVar;
  private final VariableNumMap inputVar;
  private final VariableNumMap outputVar;
  
  /**
   * Consulted only when checkParseValidity is set, to confirm relation instances that do not match
   * the concept list.
   */
  private final FastKb kb;

  /**
   * When true, a parse that asserts any relation the KB lacks for its own arguments maps to
   * Assertion.INCORRECT rather than to a relation.
   */
  private final boolean checkParseValidity;

  public ParseTreeToAssertionFactor(VariableNumMap conceptArgListVar,
      VariableNumMap inputVar, VariableNumMap outputVar, FastKb kb, boolean checkParseValidity) {
    // The factor's scope is the union of all three maps, so every probability query may carry the
    // concept, parse and assertion variables together.
    super(VariableNumMap.unionAll(new VariableNumMap[] {conceptArgListVar, inputVar, outputVar}));
    this.conceptArgListVar = conceptArgListVar;
    this.inputVar = inputVar;
    this.outputVar = outputVar;
    this.kb = kb;
    this.checkParseValidity = checkParseValidity;
  }
  
  /**
   * The concept variable must be in the assignment or checkArgument throws; each call builds a new
   * function holding a copy of the concept list.
   */
  @Override
  public Factor conditional(Assignment assignment) {
    // Populate the factor with the observed arguments.
    Preconditions.checkArgument(assignment.containsAll(conceptArgListVar.getVariableNums()));
    List<String> concepts = (List<String>) assignment.getValue(conceptArgListVar.getOnlyVariableNum());
    return new FunctionFactor(inputVar, outputVar, new ParseTreeToAssertionFunction(
        concepts, outputVar, kb, checkParseValidity), null, null);
  }
  
  @Override
  public double getUnnormalizedProbability(Assignment assignment) {
    // Restricts the assignment to the concept variable, builds a fresh conditional from it, then
    // scores the full assignment with that conditional, so each query rebuilds the function.
    return conditional(assignment.intersection(conceptArgListVar))
        .getUnnormalizedProbability(assignment);
  }

  @Override
  public double getUnnormalizedLogProbability(Assignment assignment) {
    return conditional(assignment.intersection(conceptArgListVar))
        .getUnnormalizedLogProbability(assignment);
  }
  
  @Override
  public Factor relabelVariables(VariableNumMap.VariableRelabeling relabeling) {
    // All three variable maps are relabelled; the kb and the validity flag carry over unchanged.
    VariableNumMap newConceptArg = relabeling.apply(conceptArgListVar);
    VariableNumMap newInputVar = relabeling.apply(inputVar);
    VariableNumMap newOutputVar = relabeling.apply(outputVar);
    return new ParseTreeToAssertionFactor(newConceptArg, newInputVar, newOutputVar, kb,
        checkParseValidity);
  }
  
  /**
   * Maps a ParseTree to an Assertion about conceptArgs; non-ParseTree input is rejected by
   * checkArgument.
   */
  public static class ParseTreeToAssertionFunction implements Function<Object, Object> {
    private final List<String> conceptArgs;
    private final RelationValuesCombinator combinator;

    private final VariableNumMap outputVar;
    
    private final FastKb kb;

    private final boolean checkParseValidity;
    
    public ParseTreeToAssertionFunction(List<String> conceptArgs,
        VariableNumMap outputVar, FastKb kb, boolean checkParseValidity) {
      // The concepts are copied into an ImmutableList, which keeps the exact-order comparison in
      // apply stable.
      this.conceptArgs = ImmutableList.copyOf(conceptArgs);
      // The combinator holds no state, so one instance serves every parse this function evaluates.
      this.combinator = new RelationValuesCombinator();
      
      this.outputVar = outputVar;
      
      this.kb = kb;
      
      this.checkParseValidity = checkParseValidity;
    }

    @Override
    public Object apply(Object input) {
      Preconditions.checkArgument(input instanceof ParseTree);
      SemanticParse semanticParse = SemanticParser.convertParseTreeToSemanticParse(
          (ParseTree) input);
      // Compared by identity with SemanticParse.EMPTY; an empty parse asserts nothing.
      if (semanticParse == SemanticParse.EMPTY) {
        return Assertion.NO_RELATION;
      }
      
      Assertion assertion = Assertion.NO_RELATION;
      
      EvaluatedSemanticParse<ParseValue> evaluatedParse =
          EvaluatedSemanticParse.fromSemanticType(semanticParse.getSemanticPredicate(), combinator);
      boolean isValidParse = true;

      // Relation names are compared by identity with the static name constants below, and the
      // relation's arity must equal the number of concepts.
      List<RelationInstance> instances = extractAssertionsFromParse(evaluatedParse);
      for (RelationInstance instance : instances) {
        String relationName = instance.getRelation().getName();
        if (relationName != DISJUNCTION_NAME && relationName != ISA_NAME &&
            relationName != UNKNOWN && instance.getRelation().getArgumentTypes().size() ==
            conceptArgs.size()) {          
          // Order matters: concepts [a, b] match values [a, b] but not [b, a]. If several
          // instances match, the last one in traversal order sets the assertion.
          if (instance.getValues().equals(conceptArgs)) {
            assertion = Assertion.create(instance.getRelation());
          } else if (checkParseValidity && !kb.getRelationAssertions(instance.getValues())
              .contains(Assertion.create(instance.getRelation()))) {
            // The parse is incorrect if it produces a relation that
            // is not in the KB.
            isValidParse = false;
          }
        }
      }
      
      // An invalid instance outranks a match, so a parse that asserts the right relation alongside
      // one the KB lacks still yields INCORRECT.
      if (!isValidParse) {
        return Assertion.INCORRECT;
      }
      
      // The assertion is returned only if the first output variable's domain allows it; otherwise
      // the parse counts as asserting no relation.
      if (outputVar.getVariables().get(0).canTakeValue(assertion)) {
        return assertion;
      }
      return Assertion.NO_RELATION;
    }
    
    /**
     * Collects instances in pre-order: a node's own instances come before those of its argument
     * subtrees.
     */
    public List<RelationInstance> extractAssertionsFromParse(
        EvaluatedSemanticParse<ParseValue> parse) {
      List<RelationInstance> instances = Lists.newArrayList();
      extractAssertionsFromParseHelper(parse, instances);
      return instances;
    }
    
    /**
     * A node yields instances only when its value has exactly two arguments and both are concrete
     * concept sets. It emits their cross product without "**unk_concept**"; for example {a, b} ×
     * {c} gives (a, c) and (b, c).
     */
    private void extractAssertionsFromParseHelper(EvaluatedSemanticParse<ParseValue> parse,
        List<RelationInstance> appendTo) {
      boolean hasAssertion = true;
      List<Set<String>> assertionValues = Lists.newArrayList();
      List<KbValue> argVals = parse.getData().getNodeValue().getArguments();
      if (argVals != null) {
        for (KbValue argumentValue : argVals) {
          // An ANYTHING or NOTHING argument, or one not reducible to concepts, means the node's
          // relation is not grounded, so it contributes nothing.
          if (!argumentValue.isSomething() || !argumentValue.isConcept()) {
            hasAssertion = false;
            break;
          }
          assertionValues.add(argumentValue.getConcepts());
        }
 
        if (hasAssertion && assertionValues.size() == 2) {
          Set<String> arg1s = assertionValues.get(0);
          Set<String> arg2s = assertionValues.get(1);
          for (String arg1 : arg1s) {
            for (String arg2 : arg2s) {
              if (!arg1.equals("**unk_concept**") && !arg2.equals("**unk_concept**")) {
                appendTo.add(new RelationInstance(parse.getSemanticType().getRelation(),
                    Arrays.asList(arg1, arg2)));
              }
            }
          }
        }
      }

      // Children are visited whether or not this node produced instances, so grounded relations
      // deeper in the parse are still found.
      for (Map.Entry<Integer, EvaluatedSemanticParse<ParseValue>> argumentParse :
          parse.getArguments().entrySet()) {
        extractAssertionsFromParseHelper(argumentParse.getValue(), appendTo);
      }
    }
  }

  /**
   * Names of special relations, matched by reference against RelationType names in apply and
   * initializeNodeData.
   */
  public static String DISJUNCTION_NAME = "**disjunction**";
  public static String ISA_NAME = "**isa**";
  public static String UNKNOWN = "**unknown**";

  /**
   * RelationValuesCombinator is a SemanticParseNodeCombinator which maintains
   * a set of potential concept arguments for a semantic parse argument.
   */
  public static class RelationValuesCombinator implements EvaluatedSemanticParse.SemanticParseNodeCombinator<ParseValue> {
    /**
     * Each argument starts as ANYTHING, then single-valued fixed arguments and child outputs are
     * unified into it. For example, a fixed argument 0 of {graz} and a child at argument 1 whose
     * output is {austria} give [{graz}, {austria}]; two different concrete values at one position
     * give NOTHING.
     */
    @Override
    public ParseValue initializeNodeData(SemanticPredicate semanticType,
        Map<Integer, ParseValue> childData) {
      // Constrain the values of the sentential argument according to the known
      // arguments of the relation type. 
      // The sentential arguments of a leaf are initially all possible concepts;
      // constraints are added incrementally each time a function is applied during parsing.      
      int numArguments = semanticType.getRelation().getArgumentTypes().size();
      List<KbValue> relationValues = Lists.newArrayList(Collections.nCopies(
          numArguments, KbValue.ANYTHING));
      Map<Integer, Object> fixedArguments = semanticType.getFixedArguments();
      for (Map.Entry<Integer, Object> fixedArgument : fixedArguments.entrySet()) {
      	// Fixed argument values are cast to Set<String>; only sets of exactly one concept
      	// constrain the argument, while other sizes leave it ANYTHING.
      	Set<String> fixedValues = (Set<String>) fixedArgument.getValue();
        int argNum = fixedArgument.getKey();
      	if (fixedValues.size() == 1) {
          KbValue value = new KbValue(Collections.singleton(Iterables.getOnlyElement(fixedValues)));
          relationValues.set(argNum, relationValues.get(argNum).unify(value));
      	}
      }

      // Update all argument sets with evidence from the children.
      // This implicitly handles the case when there are no children.
      List<KbValue> childValueConstraints = Lists.newArrayList(
          Collections.nCopies(semanticType.getRelation().getArgumentTypes().size(), KbValue.ANYTHING));
      for (Map.Entry<Integer, SemanticPredicate> childParse : 
        semanticType.getArguments().entrySet()) {
        // childData must hold an entry for every argument key of the predicate, and each key must
        // be a valid argument index.
        KbValue childArgumentValue = childData.get(childParse.getKey()).getOutputValue();
      	childValueConstraints.set(childParse.getKey(), childValueConstraints.get(
      	    childParse.getKey()).unify(childArgumentValue));
      }
      
      // Child constraints are unified after the fixed arguments, so a fixed value that conflicts
      // with a child's output becomes NOTHING.
      for (int i = 0; i < childValueConstraints.size(); i++) {
        relationValues.set(i, relationValues.get(i).unify(childValueConstraints.get(i)));
      }
      
      // Handle special relations.
      RelationType currentSemanticRelation = semanticType.getRelation();
      KbValue myValue = null;
      KbValue outputValue = null;
      // A disjunction outputs the union of its argument concept sets. An argument that is still
      // ANYTHING is not a concept, so the output is NOTHING: [{a}, {b}] gives {a, b}, and [{a},
      // ANYTHING] gives NOTHING.
      if (currentSemanticRelation.getName() == DISJUNCTION_NAME) {
        myValue = new KbValue(semanticType.getRelation(), relationValues);
        // If all arguments are concepts, then the relation can take on a list of the concepts
        // itself as a value.
        boolean isConcept = true;
        Set<String> concepts = Sets.newHashSet();
        for (KbValue childValue : relationValues) {
          if (!childValue.isConcept()) {
            isConcept = false;
            break;
          }
          concepts.addAll(childValue.getConcepts());
        }
        if (isConcept) {
          outputValue = new KbValue(concepts);
        } else {
          outputValue = KbValue.NOTHING;
        }
      } else if (currentSemanticRelation.getName() == ISA_NAME) {
        // isa forces both arguments to the same unified value, and the node passes its whole
        // relation value upward.
        KbValue newValue = relationValues.get(1).unify(relationValues.get(0));
        relationValues.set(0, newValue);
        relationValues.set(1, newValue);
        myValue = new KbValue(semanticType.getRelation(), relationValues);
        outputValue = myValue;
      } else {
        // Common case: "normal" relation predicate.
        myValue = new KbValue(semanticType.getRelation(), relationValues);
        // A non-negative output argument passes only that argument's value to the parent; a
        // negative one passes the whole relation value.
        if (semanticType.getOutputArgument() >= 0) {
          // A non-trivial output value of the node, so our output value may be
          // more specific than the all of the node's possible values.
          outputValue = relationValues.get(semanticType.getOutputArgument());
        } else {
          // No output value, so just output the node's assertion.
          outputValue = myValue;  
        }
      }
      
      return new ParseValue(myValue, outputValue, childValueConstraints);
    }
    
    /**
     * Pushes a parent's constraint down: the parent's argument at parentArgumentValue is unified
     * into this node's output argument. The node value must be in relation form, and the
     * predicate's output argument must be a valid index.
     */
    @Override
    public ParseValue constrainNodeData(SemanticPredicate semanticType, 
        ParseValue nodeToConstrain, ParseValue parentData, int parentArgumentValue) {
    	// If the parent of this node wants us to support any other output value,
    	// then reduce the set of our possible output values.
      KbValue parentValue = parentData.getNodeValue().getArgumentValue(parentArgumentValue);
    	Preconditions.checkState(nodeToConstrain.getNodeValue().getArguments() != null);
    	// The argument list is copied before it is changed, leaving the node's existing ParseValue
    	// unchanged.
    	List<KbValue> argumentValues = Lists.newArrayList(nodeToConstrain.getNodeValue().getArguments());
    	int outputArgument = semanticType.getOutputArgument();
      argumentValues.set(outputArgument, argumentValues.get(outputArgument).unify(parentValue));

      KbValue newValue = new KbValue(semanticType.getRelation(), argumentValues);
      return new ParseValue(newValue, argumentValues.get(outputArgument),
          nodeToConstrain.getChildValues());
    }
  }
  
  /**
   * Per-node evaluation result: the node's relation value, the value it exposes to its parent,
   * and, per argument index, the unified outputs of its children.
   */
  private static class ParseValue {
    private final KbValue nodeValue;
    private final KbValue outputValue;
    private final List<KbValue> childValueConstraints;

    public ParseValue(KbValue nodeValue, KbValue outputValue, List<KbValue> childValueConstraints) {
      this.nodeValue = nodeValue;
      this.outputValue = outputValue;
      this.childValueConstraints = childValueConstraints;
    }

    public KbValue getNodeValue() {
      return nodeValue;
    }

    public KbValue getOutputValue() {
      return outputValue;
    }
    
    public List<KbValue> getChildValues() {
      return childValueConstraints;
    }

    @Override
    public String toString() {
      return nodeValue.toString() + " / " + childValueConstraints.toString();
    }
  }
  
  /**
   * a KbValue is a candidate value for a node in a parse. It contains
   * either (1) a set of possible concept values for the node, in the
   * case that the node is a leaf, or (2) a set of partially grounded
   * relation assertions which tell what values the node is allowed to take.
   * 
   * E.g., (law : graz) indicates that graz is specifically the
   * value for the node.
   * (pc rel:capitalOf) indicates that the node may have any value for
   * the first argument of rel:capitalOf.
   */
  private static class KbValue {
    /**
     * The set of possible values this phrase can be resolved to.
     * non-null if this node is a leaf.
     */
    private final Set<String> concepts;
    
    private final RelationType relation;
    private final List<KbValue> arguments;
    
    /**
     * Sentinels recognised by identity: ANYTHING is the neutral element of unify, and unifying
     * NOTHING with anything but ANYTHING gives NOTHING.
     */
    private static final KbValue ANYTHING = new KbValue(Collections.singleton("***ANYTHING***"));
    private static final KbValue NOTHING = new KbValue(Collections.singleton("***NOTHING***"));

    /**
     * Concept form: relation and arguments stay null, so getArgumentValue and getArguments do not
     * apply to it.
     */
    public KbValue(Set<String> concepts) {
      this.concepts = Preconditions.checkNotNull(concepts);
      this.relation = null;
      this.arguments = null;
    }

    /**
     * Relation form: concepts stays null; getConcepts can still answer through a single concept
     * argument.
     */
    public KbValue(RelationType relation, List<KbValue> arguments) {
      this.relation = Preconditions.checkNotNull(relation);
      this.arguments = Preconditions.checkNotNull(arguments);
      this.concepts = null;
    }

    public KbValue getArgumentValue(int index) {
      return arguments.get(index);
    }

    /**
     * Checks identity, not equality, so only the two shared sentinel instances count as
     * unconstrained or contradictory.
     */
    public boolean isSomething() {
    	return this != ANYTHING && this != NOTHING;
    }

    public List<KbValue> getArguments() {
      return arguments;
    }
    
    /**
     * A value is a concept if it holds a concept set, or if it is a relation with exactly one
     * argument that is itself a concept, checked recursively.
     */
    public boolean isConcept() {
      return isSomething() && (concepts != null || (arguments.size() == 1 && arguments.get(0).isConcept()));
    }

    /**
     * Returns null when the value is not a concept, so callers check isConcept first, as the
     * extraction helper and the disjunction case do.
     */
    public Set<String> getConcepts() {
      if (concepts != null) {
        return concepts;
      }

      if (arguments.size() == 1 && arguments.get(0).isConcept()) {
        return arguments.get(0).getConcepts();
      } else {
        return null;
      }
    }
    
    /**
     * ANYTHING yields the other side, equal values yield this one, and any mismatch yields
     * NOTHING. For example, {graz} with {graz} gives {graz}, while {graz} with {vienna} gives
     * NOTHING.
     */
    public KbValue unify(KbValue other) {
      if (other == ANYTHING) {
        return this;
      } else if (this == ANYTHING) {
        return other;
      }
    	
      // TODO: Need to unify two partially grounded assertions.
      if (this.equals(other)) {
        return this;
      } else {
        return NOTHING;
      }
    }
    
    @Override
    public String toString() {
      if (concepts != null) {
        return "KbValue." + concepts;
      }
      
      return "KbValue." + relation.toString() + "." + arguments.toString();
    }

    @Override
    public int hashCode() {
      // Hashes all three fields, consistent with equals; relation-form values hash through their
      // argument lists recursively.
      final int prime = 31;
      int result = 1;
      result = prime * result + ((arguments == null) ? 0 : arguments.hashCode());
      result = prime * result + ((concepts == null) ? 0 : concepts.hashCode());
      result = prime * result + ((relation == null) ? 0 : relation.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      KbValue other = (KbValue) obj;
      if (arguments == null) {
        if (other.arguments != null)
          return false;
      } else if (!arguments.equals(other.arguments))
        return false;
      if (concepts == null) {
        if (other.concepts != null)
          return false;
      } else if (!concepts.equals(other.concepts))
        return false;
      if (relation == null) {
        if (other.relation != null)
          return false;
      } else if (!relation.equals(other.relation))
        return false;
      return true;
    }
  }
  
  /**
   * A grounded relation with concrete argument values in order; the values are copied into an
   * ImmutableList.
   */
  public static class RelationInstance {
    private final RelationType relation;
    private final ImmutableList<String> values;
    
    public RelationInstance(RelationType relation, List<String> values) {
      this.relation = relation;
      this.values = ImmutableList.copyOf(values);
    }
    
    public RelationType getRelation() {
      return relation;
    }
    
    public List<String> getValues() {
      return values;
    }
    
    public String toString() {
      return relation.toString() + values.toString();
    }
  }
}
