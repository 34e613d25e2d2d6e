/*
 * Builds the parametric factors a CCG parser uses to score lexicon entries, syntactic rules and
 * predicate-argument dependencies, with optional type checks taken from a knowledge-base schema.
 * getSemanticPredicateVar orders predicates into word, semantic and entity blocks and stores each
 * block's index range in fields. The backoff branches of getDependencyFeatures and
 * getDistanceFeatures later read those ranges as they were last set, and all are zero before any
 * call. Three tensors (a semantic-to-syntactic backoff map and word and entity indicators) are
 * built lazily together, cached, and tied to the first predicate variable they were built for.
 * Dependency features join a constant factor, built from a kb-predicate table and a type-check
 * table, with learned indicator features.
 */
package edu.cmu.ml.rtw.users.jayantk.ccg;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.jayantkrish.jklol.ccg.CcgFeatureFactory;
import com.jayantkrish.jklol.ccg.lexicon.ParametricTableLexicon;
import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.TableFactor;
import com.jayantkrish.jklol.models.TableFactorBuilder;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.loglinear.DenseIndicatorLogLinearFactor;
import com.jayantkrish.jklol.models.loglinear.IndicatorLogLinearFactor;
import com.jayantkrish.jklol.models.parametric.CombiningParametricFactor;
import com.jayantkrish.jklol.models.parametric.ConstantParametricFactor;
import com.jayantkrish.jklol.models.parametric.ParametricFactor;
import com.jayantkrish.jklol.tensor.AppendOnlySparseTensorBuilder;
import com.jayantkrish.jklol.tensor.SparseTensorBuilder;
import com.jayantkrish.jklol.tensor.Tensor;
import com.jayantkrish.jklol.tensor.TensorBuilder;

import edu.cmu.ml.rtw.users.jayantk.kb.KbSchema;
import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;
import edu.cmu.ml.rtw.users.jayantk.semparse.Type;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Instances carry mutable state (cached tensors and predicate index ranges), so one instance is
 * meant to serve a single predicate variable.
 */
public class CcgSemanticFeatureFactory implements CcgFeatureFactory {
  /**
   * May be null; getDependencyFeatures then leaves the type-check table empty instead of
   * consulting the schema.
   */
  private final KbSchema schema;
  
  // Backoff tensor and variable.
  private DiscreteVariable semanticBackoffVariable;
  /**
   * Null means the three cached tensors are not built yet; both indicator getters test this field,
   * not their own, before building.
   */
  private Tensor semanticBackoffTensor;
  /**
   * Weight 1.0 at the index of each value classified as a plain word predicate by
   * getSemanticBackoffTensor.
   */
  private Tensor wordPredicateIndicatorTensor;
  /**
   * Weight 1.0 at the index of each semantic dependency that is also an entity dependency.
   */
  private Tensor entityIndicatorTensor;
  /**
   * Half-open ranges [start, end) into the variable built by getSemanticPredicateVar, overwritten
   * on each call to it.
   */
  private int wordPredicateStartInd, wordPredicateEndInd;
  private int semanticPredicateStartInd, semanticPredicateEndInd;
  private int entityPredicateStartInd, entityPredicateEndInd;

  // Use backoff arguments in dependency argument features.
  private final boolean useBackoffFeatures;
  
  /**
   * Leaves every cache null so the backoff tensors are built on first use from whatever predicate
   * variable is passed then.
   */
  public CcgSemanticFeatureFactory(KbSchema schema, boolean useBackoffFeatures) {
    this.schema = schema;
    semanticBackoffTensor = null;
    wordPredicateIndicatorTensor = null;
    entityIndicatorTensor = null;
    semanticBackoffVariable = null;
    this.useBackoffFeatures = useBackoffFeatures;
  }
  
  /**
   * Initializes the values of {@code semanticBackoffTensor} and 
   * {@code semanticBackoffVariable} so that both of them correspond to the
   * provided predicate variable.
   */
  private Tensor getSemanticBackoffTensor(DiscreteVariable semanticHeadVar) {
    // The build runs once; a later call with a different variable fails
    // Preconditions.checkArgument with an IllegalArgumentException instead of silently reusing
    // tensors sized for another variable.
    if (semanticBackoffTensor == null) {
      System.out.println("Building semantic backoff tensor...");
      int dimSize = semanticHeadVar.numValues();
      // Two-dimensional table of size dimSize x dimSize over (predicate, predicate); entry (p, q)
      // is 1.0 when q is the syntactic backoff of semantic predicate p.
      TensorBuilder builder = new SparseTensorBuilder(new int[] {0, 1}, new int[] {dimSize, dimSize});
      TensorBuilder wordIndicatorBuilder = new SparseTensorBuilder(new int[] {0}, new int[] {dimSize});
      TensorBuilder entityIndicatorBuilder = new SparseTensorBuilder(new int[] {0}, new int[] {dimSize});
      // Semantic entity predicates go to the entity indicator, other semantic predicates to the
      // backoff table, and all remaining values to the word indicator.
      for (String predicate : semanticHeadVar.getValuesWithCast(String.class)) {
        int predicateIndex = semanticHeadVar.getValueIndex(predicate);
        if (CcgParseUtils.isSemanticDependency(predicate)) {
          if (CcgParseUtils.isEntityDependency(predicate)) {
            entityIndicatorBuilder.put(new int[] {predicateIndex}, 1.0);
          } else {
            String syntacticDependency = CcgParseUtils.getSyntacticDependency(predicate);
            // The syntactic form needs its own index in the variable; when it is not a value, that
            // predicate gets no backoff entry and is only logged.
            if (semanticHeadVar.canTakeValue(syntacticDependency)) {
              System.out.println(predicate + " -b> " + syntacticDependency);
              builder.put(new int[] {predicateIndex, semanticHeadVar.getValueIndex(syntacticDependency)}, 1.0);
            } else {
              System.out.println("Cannot backoff: " + predicate + " to " + syntacticDependency);
            }
          }
        } else {
          wordIndicatorBuilder.put(new int[] {predicateIndex}, 1.0);
          System.out.println("word: " + predicate);
        }
      }
      semanticBackoffTensor = builder.build();
      wordPredicateIndicatorTensor = wordIndicatorBuilder.build();
      entityIndicatorTensor = entityIndicatorBuilder.build();
      // Remembered so later calls can be checked against the variable these tensors were sized
      // for.
      semanticBackoffVariable = semanticHeadVar;
      System.out.println(semanticBackoffTensor.size() + " keys in semantic backoff tensor.");
    } else {
      Preconditions.checkArgument(semanticHeadVar.equals(semanticBackoffVariable));
    }
    return semanticBackoffTensor;
  }
  
  /**
   * Builds all three tensors as a side effect when none exist yet, then returns the field that the
   * build filled in.
   */
  private Tensor getWordPredicateIndicatorTensor(DiscreteVariable semanticHeadVar) {
    if (semanticBackoffTensor == null) {
      getSemanticBackoffTensor(semanticHeadVar);
    }
    return wordPredicateIndicatorTensor;
  }
  
  /**
   * Same lazy path as the word indicator getter; after the first build the argument is ignored
   * here and only checked by getSemanticBackoffTensor.
   */
  private Tensor getEntityIndicatorTensor(DiscreteVariable semanticHeadVar) {
    if (semanticBackoffTensor == null) {
      getSemanticBackoffTensor(semanticHeadVar);
    }
    return entityIndicatorTensor;
  }
  
  // /////////////////////////////////////////////////////////////////////////////
  // Variable Construction
  // /////////////////////////////////////////////////////////////////////////////
  
  public DiscreteVariable getSemanticPredicateVar(List<String> predicates) {
    // Entity dependency is tested before semantic dependency, so a predicate that is both lands in
    // the entity block.
    List<String> wordPredicates = Lists.newArrayList();
    List<String> entityPredicates = Lists.newArrayList();
    List<String> semanticPredicates = Lists.newArrayList();
    for (String predicate : predicates) {
      if (CcgParseUtils.isEntityDependency(predicate)) {
        entityPredicates.add(predicate);
      } else if (CcgParseUtils.isSemanticDependency(predicate)) {
        semanticPredicates.add(predicate);
      } else {
        wordPredicates.add(predicate);
      }
    }

    // Create a list of predicates with the word predicates first, then the
    // semantic predicates, then the entity predicates.
    List<String> orderedPredicates = Lists.newArrayList();
    orderedPredicates.addAll(wordPredicates);
    // Example: two word predicates, one semantic and one entity give word [0, 2), semantic [2, 3)
    // and entity [3, 4).
    wordPredicateStartInd = 0;
    wordPredicateEndInd = orderedPredicates.size(); 

    semanticPredicateStartInd = orderedPredicates.size();
    orderedPredicates.addAll(semanticPredicates);
    semanticPredicateEndInd = orderedPredicates.size();

    entityPredicateStartInd = orderedPredicates.size();
    orderedPredicates.addAll(entityPredicates);
    entityPredicateEndInd = orderedPredicates.size();
    
    // A new variable is returned on every call while the index fields are overwritten, so the
    // ranges match only the most recently built variable.
    return new DiscreteVariable("semanticPredicates", orderedPredicates);
  }

  // /////////////////////////////////////////////////////////////////////////////
  // Feature Construction
  // /////////////////////////////////////////////////////////////////////////////

  @Override
  public ParametricFactor getDependencyFeatures(VariableNumMap dependencyHeadVar, VariableNumMap headSyntaxVar,
      VariableNumMap dependencyArgNumVar, VariableNumMap dependencyArgVar, VariableNumMap dependencyHeadPosVar,
      VariableNumMap dependencyArgPosVar) {
    // Find kb predicates in the argument and head variables.
    Set<String> kbPredicates = Sets.newHashSet();
    // Weight 1.0 for each head value that is a kb predicate or starts with special:equals; all
    // other heads get no entry.
    TableFactorBuilder predicateBuilder = new TableFactorBuilder(dependencyHeadVar, SparseTensorBuilder.getFactory());
    Set<String> barePredicates = Sets.newHashSet();
    // Reads only the first discrete variable of the head map.
    for (String predicate : dependencyHeadVar.getDiscreteVariables().get(0).getValuesWithCast(String.class)) {
      if (CcgParseUtils.isKbPredicate(predicate) || predicate.startsWith("special:equals")) {
        predicateBuilder.setWeight(1.0, predicate);
        kbPredicates.add(predicate);
        // The bare name is the text before the first "@", e.g. "p@x" gives "p"; special:equals is
        // kept out of the set used to query specializations.
        String barePredicate = predicate.split("@")[0];
        if (!barePredicate.equals("special:equals")) {
          barePredicates.add(CcgParseUtils.getNormalizedPredicateName(barePredicate));
        }
      }
    }
    TableFactor predicateFactor = predicateBuilder.build();
    System.out.println(predicateFactor.getParameterDescription());

    Set<String> kbArguments = Sets.newHashSet();
    // Same filter as for heads, applied to argument values; later loops test only these arguments
    // for type compatibility.
    for (String argument : dependencyArgVar.getDiscreteVariables().get(0).getValuesWithCast(String.class)) {
      if (CcgParseUtils.isKbPredicate(argument) || argument.startsWith("special:equals")) {
        kbArguments.add(argument);
      }
    }

    // The head, argument number and argument variables.
    VariableNumMap predicateVars = VariableNumMap.unionAll(dependencyHeadVar, dependencyArgNumVar, dependencyArgVar);

    // Construct a fixed factor which determines whether two dependency predicates can be linked. 
    System.out.println("Building type-check factor...");
    // Empty default, used as is when there is no schema.
    DiscreteFactor typeCheckFactor = new TableFactorBuilder(predicateVars, AppendOnlySparseTensorBuilder.getFactory()).build();
    if (schema != null) {
      // Maps a relation type to the relation types allowed to fill it, restricted to the bare
      // predicates found above.
      Multimap<RelationType, RelationType> specializationMap = schema.getSpecializationMap(barePredicates);
      TableFactorBuilder typeCheckBuilder = new TableFactorBuilder(predicateVars, AppendOnlySparseTensorBuilder.getFactory());
      for (String predicate : kbPredicates) {
        String barePredicateName = predicate.split("@")[0];
        if (barePredicateName.equals("special:equals")) {
          // special:equals accepts any kb argument whose normalized name is a one-argument
          // relation in the schema.
          Set<String> allowedTypes = Sets.newHashSet();
          for (RelationType spec : schema.getPredicates()){
            if (spec.getNumArguments() == 1) {
              allowedTypes.add(spec.getName());
            }
          }
          // Loop bounds give argument numbers 1 and 2 only.
          for (int i = 1; i < 3; i++) {
            for (String argument : kbArguments) {
              String argumentPredicateName = CcgParseUtils.getNormalizedPredicateName(argument.split("@")[0]);
              if (!argumentPredicateName.equals("special:equals") && allowedTypes.contains(argumentPredicateName)) {
                typeCheckBuilder.setWeight(1.0, predicate, i, argument);
              }
            }
          }
        } else {
          // For an inverse predicate the argument numbering is reversed: with two argument types,
          // i = 0 maps to dependency argument 2 and i = 1 to 1; otherwise i = 0 maps to 1.
          boolean isInverse = CcgParseUtils.isInversePredicate(barePredicateName);
          String predicateName = CcgParseUtils.getNormalizedPredicateName(barePredicateName);
          RelationType predicateAsRelation = schema.getPredicateByName(predicateName);
          List<Type> argumentTypes = predicateAsRelation.getArgumentTypes();

          for (int i = 0; i < argumentTypes.size(); i++) {
            int argNum = i + 1;
            int depArgNum = isInverse ? argumentTypes.size() - i : argNum;
            Type argumentType = argumentTypes.get(i);
            Set<String> allowedTypes = Sets.newHashSet();
            // Allowed argument names are the specializations of the relation type for the declared
            // argument type at position i.
            for (RelationType spec : specializationMap.get(schema.mapTypeToRelationType(argumentType))) {
              allowedTypes.add(spec.getName());
            }
            for (String argument : kbArguments) {
              String argumentPredicateName = CcgParseUtils.getNormalizedPredicateName(argument.split("@")[0]);
              // An argument is accepted only when its normalized bare name is among those allowed
              // names; special:equals is never accepted as an argument here.
              if (!argumentPredicateName.equals("special:equals") && allowedTypes.contains(argumentPredicateName)) {
                typeCheckBuilder.setWeight(1.0, predicate, depArgNum, argument);
              }
            }
          }
        }
      }
      typeCheckFactor = typeCheckBuilder.build();
    }
    
    // Combine the two into a single indicator factor.
    DependencyFactoredTensor illegalAssignmentIndicator = new DependencyFactoredTensor(predicateVars.getVariableNumsArray(), predicateVars.getVariableSizes(),
        predicateFactor.getWeights(), typeCheckFactor.getWeights(), dependencyHeadVar.getOnlyVariableNum(), dependencyArgVar.getOnlyVariableNum());
    System.out.println("Size of semantic-incompatibility tensor: " + illegalAssignmentIndicator.size());
    DiscreteFactor illegalAssignmentFactor = new TableFactor(predicateVars, illegalAssignmentIndicator);
    // Wrapped as a constant factor, so this part has no trainable parameters.
    ParametricFactor constantFactor = new ConstantParametricFactor(predicateVars, illegalAssignmentFactor);

    // Indicator features over dependency words and part-of-speech tags.
    ParametricFactor featureFactor = null;
    // Union of all six variable maps; both the feature factor and the returned factor are defined
    // over it.
    VariableNumMap allVars = VariableNumMap.unionAll(dependencyHeadVar, headSyntaxVar, dependencyArgNumVar,
        dependencyArgVar, dependencyHeadPosVar, dependencyArgPosVar);
    if (useBackoffFeatures) {
      // Build the backoff tensors.
      Tensor semanticBackoffTensor = getSemanticBackoffTensor(dependencyHeadVar.getDiscreteVariables().get(0));
      Tensor wordPredicateIndicatorTensor = getWordPredicateIndicatorTensor(dependencyHeadVar.getDiscreteVariables().get(0));
      Tensor entityIndicatorTensor = getEntityIndicatorTensor(dependencyHeadVar.getDiscreteVariables().get(0));

      // The factor for backing off from all of the arguments.
      VariableNumMap vars = VariableNumMap.unionAll(
          dependencyHeadVar, headSyntaxVar, dependencyArgNumVar, dependencyArgVar);
      // Positions 0 and 3 of this variable-number array serve as the head and argument dimensions
      // in the tables below.
      int[] originalDimensions = vars.getVariableNumsArray();
      // Each row is one backoff scheme; column k of the dimension, tensor, start and end arrays
      // all describe the same dimension.
      int[][] backoffDims = new int[][]{
          {originalDimensions[0], originalDimensions[3]},
          {originalDimensions[3], originalDimensions[0]},
          {originalDimensions[0], originalDimensions[3]}};
      // Row 1 backs off both head and argument semantically; row 2 pairs the argument's semantic
      // backoff with the word indicator on the head; row 3 pairs the head's semantic backoff with
      // the entity indicator on the argument.
      Tensor[][] backoffTensors = new Tensor[][]{
          {semanticBackoffTensor, semanticBackoffTensor},
          {semanticBackoffTensor, wordPredicateIndicatorTensor},
          {semanticBackoffTensor, entityIndicatorTensor}};
      // Each tensor is limited to the predicate block it applies to, so these ranges must come
      // from the variable that the tensors were built for.
      int[][] backoffStartInds = new int[][]{
          {semanticPredicateStartInd, semanticPredicateStartInd},
          {semanticPredicateStartInd, wordPredicateStartInd},
          {semanticPredicateStartInd, entityPredicateStartInd}};

      int[][] backoffEndInds = new int[][]{
          {semanticPredicateEndInd, semanticPredicateEndInd},
          {semanticPredicateEndInd, wordPredicateEndInd},
          {semanticPredicateEndInd, entityPredicateEndInd}};
      // Built over the same four variables as vars, so the dimensions chosen above belong to this
      // factor.
      ParametricFactor wordWordFactor = new DependencyArgumentBackoffFactor(VariableNumMap.unionAll(
          dependencyHeadVar, headSyntaxVar, dependencyArgNumVar,
          dependencyArgVar), backoffDims, backoffTensors, backoffStartInds, backoffEndInds);

      // The factor for backing off from just the argument.
      VariableNumMap wordPosVars = VariableNumMap.unionAll(
          dependencyHeadVar, headSyntaxVar, dependencyArgNumVar,
          dependencyArgPosVar);
      // The argument is replaced by its part-of-speech tag here, so only the head dimension is
      // backed off.
      int[][] wordPosBackoffDims = new int[][]{{originalDimensions[0]}};
      Tensor[][] wordPosBackoffTensors = new Tensor[][]{{semanticBackoffTensor}};
      int[][] wordPosBackoffStartInds = new int[][]{{semanticPredicateStartInd}};
      int[][] wordPosBackoffEndInds = new int[][]{{semanticPredicateEndInd}};
      ParametricFactor wordPosFactor = new DependencyArgumentBackoffFactor(wordPosVars, wordPosBackoffDims, 
          wordPosBackoffTensors, wordPosBackoffStartInds, wordPosBackoffEndInds);

      // The factor for backing off from just the head.
      VariableNumMap posWordVars = VariableNumMap.unionAll(
          headSyntaxVar, dependencyArgNumVar, dependencyArgVar, dependencyHeadPosVar);
      // This variable set has no head variable, so position 3 is taken as the argument dimension
      // and only the argument backs off.
      int[][] posWordBackoffDims = new int[][]{{originalDimensions[3]}};
      Tensor[][] posWordBackoffTensors = new Tensor[][]{{semanticBackoffTensor}};
      int[][] posWordBackoffStartInds = new int[][]{{semanticPredicateStartInd}};
      int[][] posWordBackoffEndInds = new int[][]{{semanticPredicateEndInd}};
      ParametricFactor posWordFactor = new DependencyArgumentBackoffFactor(posWordVars, posWordBackoffDims, 
          posWordBackoffTensors, posWordBackoffStartInds, posWordBackoffEndInds);

      // The factor for the pos-tag features.
      ParametricFactor posPosFactor = new DenseIndicatorLogLinearFactor(VariableNumMap.unionAll(
          headSyntaxVar, dependencyArgNumVar, dependencyHeadPosVar, dependencyArgPosVar), true);

      // Combine all of the factors into a single factor.
      featureFactor = new CombiningParametricFactor(allVars, Arrays.asList("word-word", "word-pos",
          "pos-word", "pos-pos"), Arrays.asList(wordWordFactor, wordPosFactor, posWordFactor, posPosFactor), true);
    } else {
      // Combine all dependency features into a single vector.
      ParametricFactor wordWordFactor = new DenseIndicatorLogLinearFactor(
          VariableNumMap.unionAll(dependencyHeadVar, headSyntaxVar, dependencyArgNumVar,
              dependencyArgVar), true);
      ParametricFactor wordPosFactor = new DenseIndicatorLogLinearFactor(
          VariableNumMap.unionAll(dependencyHeadVar, headSyntaxVar, dependencyArgNumVar,
              dependencyArgPosVar), true);
      ParametricFactor posWordFactor = new DenseIndicatorLogLinearFactor(
          VariableNumMap.unionAll(headSyntaxVar, dependencyArgNumVar, dependencyArgVar,
              dependencyHeadPosVar), true);
      ParametricFactor posPosFactor = new DenseIndicatorLogLinearFactor(
          VariableNumMap.unionAll(headSyntaxVar, dependencyArgNumVar, dependencyHeadPosVar,
              dependencyArgPosVar), true);
      featureFactor = new CombiningParametricFactor(allVars, Arrays.asList("word-word", "word-pos",
          "pos-word", "pos-pos"), Arrays.asList(wordWordFactor, wordPosFactor, posWordFactor, posPosFactor), true);
    }

    System.out.println("predicate-argument # of outcomes: " + Arrays.toString(predicateVars.getVariableSizes()));
    // The constant type-check part and the learned indicators are summed under the names
    // "constant" and "indicators".
    return new CombiningParametricFactor(allVars, Arrays.asList("constant", "indicators"),
        Arrays.asList(constantFactor, featureFactor), true);
  }

  /**
   * Shared by the word, punctuation and verb distance features; only the distance variable passed
   * in differs.
   */
  private ParametricFactor getDistanceFeatures(VariableNumMap dependencyHeadVar, VariableNumMap headSyntaxVar,
      VariableNumMap dependencyArgNumVar, VariableNumMap dependencyHeadPosVar, VariableNumMap distanceVar) {
    // Distance features.
    ParametricFactor wordDistanceFactor = null;
    if (useBackoffFeatures) {
      // The word-distance features backoff to the backoff-distance features.
      Tensor semanticBackoffTensor = getSemanticBackoffTensor(dependencyHeadVar.getDiscreteVariables().get(0));
      VariableNumMap vars = VariableNumMap.unionAll(
          dependencyHeadVar, headSyntaxVar, dependencyArgNumVar, distanceVar);
      int[] originalDimensions = vars.getVariableNumsArray();
      // Position 0 of the variable-number array is taken as the head dimension; it backs off over
      // the semantic predicate block.
      int[][] backoffDims = new int[][]{{originalDimensions[0]}};
      Tensor[][] backoffTensors = new Tensor[][]{{semanticBackoffTensor}};
      int[][] backoffStartInds = new int[][]{{semanticPredicateStartInd}};
      int[][] backoffEndInds = new int[][]{{semanticPredicateEndInd}};
      wordDistanceFactor = new DependencyArgumentBackoffFactor(vars, backoffDims, backoffTensors, 
          backoffStartInds, backoffEndInds);
    } else {
      // Without backoff, one dense indicator over head, syntax, argument number and distance.
      wordDistanceFactor = new DenseIndicatorLogLinearFactor(VariableNumMap.unionAll(
          dependencyHeadVar, headSyntaxVar, dependencyArgNumVar, distanceVar), true);
    }
    // The part-of-speech distance factor is dense in both modes.
    ParametricFactor posDistanceFactor = new DenseIndicatorLogLinearFactor(VariableNumMap.unionAll(
        headSyntaxVar, dependencyArgNumVar, dependencyHeadPosVar, distanceVar), true);

    // Combine the word and part-of-speech distance features.
    VariableNumMap allVars = VariableNumMap.unionAll(dependencyHeadVar, headSyntaxVar,
        dependencyArgNumVar, dependencyHeadPosVar, distanceVar);
    // Word-level and part-of-speech distance features combined under the names "distance" and
    // "pos-backoff-distance".
    return new CombiningParametricFactor(allVars, Arrays.asList("distance", "pos-backoff-distance"),
        Arrays.asList(wordDistanceFactor, posDistanceFactor), true);
  }

  /**
   * Passes the word distance variable as the distance variable of the shared template.
   */
  @Override
  public ParametricFactor getDependencyWordDistanceFeatures(VariableNumMap dependencyHeadVar, VariableNumMap headSyntaxVar,
      VariableNumMap dependencyArgNumVar, VariableNumMap dependencyHeadPosVar, VariableNumMap wordDistanceVar) {
    return getDistanceFeatures(dependencyHeadVar, headSyntaxVar, dependencyArgNumVar, dependencyHeadPosVar,
        wordDistanceVar);
  }

  /**
   * Punctuation distance uses the same shared template.
   */
  @Override
  public ParametricFactor getDependencyPuncDistanceFeatures(VariableNumMap dependencyHeadVar, VariableNumMap headSyntaxVar,
      VariableNumMap dependencyArgNumVar, VariableNumMap dependencyHeadPosVar, VariableNumMap puncDistanceVar) {
    return getDistanceFeatures(dependencyHeadVar, headSyntaxVar, dependencyArgNumVar, dependencyHeadPosVar,
        puncDistanceVar);
  }

  /**
   * Verb distance uses the same shared template.
   */
  @Override
  public ParametricFactor getDependencyVerbDistanceFeatures(VariableNumMap dependencyHeadVar, VariableNumMap headSyntaxVar,
      VariableNumMap dependencyArgNumVar, VariableNumMap dependencyHeadPosVar, VariableNumMap verbDistanceVar) {
    return getDistanceFeatures(dependencyHeadVar, headSyntaxVar, dependencyArgNumVar, dependencyHeadPosVar,
        verbDistanceVar);
  }

  /**
   * The given lexicon indicator stays fixed over word and category, while word-syntax and
   * POS-syntax indicators are learned.
   */
  @Override
  public ParametricTableLexicon getLexiconFeatures(VariableNumMap terminalWordVar, VariableNumMap ccgCategoryVar, 
      VariableNumMap terminalPosVar, VariableNumMap terminalSyntaxVar, DiscreteFactor lexiconIndicatorFactor) {
    // Constant lexicon features. 
    ParametricFactor terminalParametricFactor = new ConstantParametricFactor(terminalWordVar.union(ccgCategoryVar),
        lexiconIndicatorFactor);

    // Lexicon word/syntactic category features.
    VariableNumMap vars = terminalWordVar.union(terminalSyntaxVar);
    // Dense indicator over each (word, syntactic category) pair.
    ParametricFactor terminalSyntaxFactor = new DenseIndicatorLogLinearFactor(vars, true);

    // Lexicon part of speech factor.
    VariableNumMap terminalPosVars = VariableNumMap.unionAll(terminalPosVar, terminalSyntaxVar);
    // Dense indicator over each (part-of-speech, syntactic category) pair.
    ParametricFactor terminalPosParametricFactor = new DenseIndicatorLogLinearFactor(terminalPosVars, true);

    return new ParametricTableLexicon(terminalWordVar, ccgCategoryVar, terminalParametricFactor, terminalPosVar,
        terminalSyntaxVar, terminalPosParametricFactor, terminalSyntaxFactor);
  }

  @Override
  public ParametricFactor getBinaryRuleFeatures(VariableNumMap leftSyntaxVar, VariableNumMap rightSyntaxVar,
      VariableNumMap parentSyntaxVar, DiscreteFactor binaryRuleDistribution) {
    // One indicator feature per binary rule.
    VariableNumMap allVars = VariableNumMap.unionAll(leftSyntaxVar, rightSyntaxVar, parentSyntaxVar);
    // One dense indicator feature for each (left, right, parent) syntactic combination.
    return new DenseIndicatorLogLinearFactor(allVars, true);
  }

  @Override
  public ParametricFactor getUnaryRuleFeatures(VariableNumMap unaryRuleSyntaxVar, VariableNumMap unaryRuleVar, 
      DiscreteFactor unaryRuleDistribution) {
    VariableNumMap allVars = VariableNumMap.unionAll(unaryRuleSyntaxVar, unaryRuleVar);
    // Indicator features are indexed by the entries of unaryRuleDistribution rather than by a
    // dense table over all assignments.
    return new IndicatorLogLinearFactor(allVars, unaryRuleDistribution);
  }

  @Override
  public ParametricFactor getHeadedBinaryRuleFeatures(VariableNumMap leftSyntaxVar, VariableNumMap rightSyntaxVar,
      VariableNumMap parentSyntaxVar, VariableNumMap headedBinaryRulePredicateVar, VariableNumMap headedBinaryRulePosVar) {
    VariableNumMap vars = VariableNumMap.unionAll(leftSyntaxVar, rightSyntaxVar, parentSyntaxVar,
        headedBinaryRulePredicateVar, headedBinaryRulePosVar);
    // Constant factor of weight one for every assignment, so headed binary rules add no learned
    // score.
    return new ConstantParametricFactor(vars, TableFactor.logUnity(vars));
  }

  @Override
  public ParametricFactor getHeadedRootFeatures(VariableNumMap rootSyntaxVar, VariableNumMap rootPredicateVar,
      VariableNumMap rootPosVar) {
    VariableNumMap vars = VariableNumMap.unionAll(rootSyntaxVar, rootPredicateVar, rootPosVar);
    // Same constant weight-one factor, so the root adds no learned score either.
    return new ConstantParametricFactor(vars, TableFactor.logUnity(vars));
  }
}
