/*
 * Builds and trains MentionCcgParser models from five parameter blocks: a base CCG parser family,
 * a base lexicon family, indicator log-linear factors over entity and semantic lexicon entries,
 * and a log-linear factor over entity types. parseFromLexicons reads lexicon entries, rules and
 * type-category bindings and builds each part; the CCG family gets a fixed lexicon, so lexicon
 * scores are carried by the separate blocks. getNewSufficientStatistics creates a named list of
 * the five blocks, and getModelFromParameters and the increment methods look each block up by the
 * same name constants. During training, incrementSufficientStatistics updates the CCG block from a
 * parse, then sends each spanned lexicon entry to the base, entity or semantic block, or to the
 * entity-type block when no lexicon holds it.
 */
package edu.cmu.ml.rtw.users.jayantk.ccg;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.jayantkrish.jklol.ccg.CcgBinaryRule;
import com.jayantkrish.jklol.ccg.CcgCategory;
import com.jayantkrish.jklol.ccg.CcgFeatureFactory;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.CcgParser;
import com.jayantkrish.jklol.ccg.CcgRuleSchema;
import com.jayantkrish.jklol.ccg.CcgUnaryRule;
import com.jayantkrish.jklol.ccg.LexiconEntry;
import com.jayantkrish.jklol.ccg.ParametricCcgParser;
import com.jayantkrish.jklol.ccg.lexicon.ParametricTableLexicon;
import com.jayantkrish.jklol.ccg.lexicon.TableLexicon;
import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.TableFactor;
import com.jayantkrish.jklol.models.TableFactorBuilder;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.models.loglinear.DiscreteLogLinearFactor;
import com.jayantkrish.jklol.models.loglinear.IndicatorLogLinearFactor;
import com.jayantkrish.jklol.models.parametric.ConstantParametricFactor;
import com.jayantkrish.jklol.models.parametric.ListSufficientStatistics;
import com.jayantkrish.jklol.models.parametric.ParametricFactor;
import com.jayantkrish.jklol.models.parametric.ParametricFamily;
import com.jayantkrish.jklol.models.parametric.SufficientStatistics;
import com.jayantkrish.jklol.tensor.SparseTensorBuilder;
import com.jayantkrish.jklol.util.Assignment;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParametricMentionCcgParser implements ParametricFamily<MentionCcgParser> {
  private static final long serialVersionUID = 1L;

  // The core CCG parser definition being augmented.
  private final ParametricCcgParser ccgFamily;
  /**
   * Trainable lexicon built by the feature factory from the base lexicon factor; it holds the POS
   * and word-syntax statistics that every lexicon entry updates, plus per-entry statistics for
   * base entries.
   */
  private final ParametricTableLexicon baseLexiconFamily;

  // Extra factors encoding the parameters of factorized syntactic
  // categories and terminals.
  private final ParametricFactor entityTerminalFamily;
  /**
   * Indicator log-linear factor with one parameter per semantic lexicon entry, over the same word
   * and category variables as the lexicon factors.
   */
  private final ParametricFactor semanticTerminalFamily;
  /**
   * Taken from entityTypeFamily in the constructor, and used to turn a type string into an
   * assignment for that family.
   */
  private final VariableNumMap entityTypeVar;
  private final ParametricFactor entityTypeFamily;

  // Lexicons read from training data, specifying which elements
  // should be associated with each semantic lexicon.
  private final DiscreteFactor baseLexiconFactor;
  /**
   * Each lexicon factor gives weight 1.0 to its entries' (words, category) pairs, so a positive
   * probability tests whether an entry belongs to that lexicon.
   */
  private final DiscreteFactor entityLexiconFactor;
  private final DiscreteFactor semanticLexiconFactor;

  /**
   * Maps a mention's word list to the categories it has in the entity lexicon, keyed by entity
   * type; passed unchanged to every model built by getModelFromParameters.
   */
  private final Map<List<String>, Map<String, CcgCategory>> mentionCategoryMap;
  /**
   * Type-to-category bindings, limited to types that the CCG family's predicate variable can take.
   */
  private final Map<String, CcgCategory> typeCategoryMap;
  private final Multimap<String, String> generalizationMap;
  private final Multimap<String, String> argTypeMap;

  /**
   * Names of the five blocks in the parameter list; getNewSufficientStatistics,
   * getModelFromParameters, getParameterDescription and the increment methods must all use these
   * same keys.
   */
  public static final String BASE_CCG_PARAMETERS = "baseCcg";
  public static final String BASE_LEXICON_PARAMETERS = "baseLexicon";
  public static final String ENTITY_TERMINAL_PARAMETERS = "entityTerminals";
  public static final String SEMANTIC_TERMINAL_PARAMETERS = "semanticTerminals";
  public static final String ENTITY_TYPE_PARAMETERS = "entityTypes";

  public ParametricMentionCcgParser(ParametricCcgParser ccgFamily,
      ParametricTableLexicon baseLexiconFamily,
      ParametricFactor entityTerminalFamily,
      ParametricFactor semanticTerminalFamily,
      ParametricFactor entityTypeFamily, DiscreteFactor baseLexiconFactor,
      DiscreteFactor entityLexiconFactor,
      DiscreteFactor semanticLexiconFactor,
      Map<List<String>, Map<String, CcgCategory>> mentionCategoryMap,
      Map<String, CcgCategory> typeCategoryMap, Multimap<String, String> generalizationMap,
      Multimap<String, String> argTypeMap) {
    this.ccgFamily = ccgFamily;
    this.baseLexiconFamily = baseLexiconFamily;
    // The variable set is read from the type family itself, so assignments built from it always
    // match that family's variables.
    this.entityTypeVar = entityTypeFamily.getVars();
    this.entityTypeFamily = entityTypeFamily;
    this.entityTerminalFamily = entityTerminalFamily;
    this.semanticTerminalFamily = semanticTerminalFamily;

    this.baseLexiconFactor = baseLexiconFactor;
    this.entityLexiconFactor = entityLexiconFactor;
    this.semanticLexiconFactor = semanticLexiconFactor;

    this.mentionCategoryMap = mentionCategoryMap;
    this.typeCategoryMap = typeCategoryMap;
    this.generalizationMap = generalizationMap;
    this.argTypeMap = argTypeMap;
  }

  /**
   * Parses lexicon and rule text, then delegates to the list-based overload. Each type-category
   * line must contain a comma: the text before the first comma, with double quotes removed, is the
   * type, and the rest is parsed as the category. A line without a comma makes indexOf return -1,
   * and substring then throws.
   */
  public static ParametricMentionCcgParser parseFromLexicons(Iterable<String> baseLexiconLines,
      Iterable<String> entityLexiconLines, Iterable<String> semanticLexiconLines,
      Iterable<String> typeCategoryLines, Iterable<String> unfilteredRuleLines,
      CcgFeatureFactory featureFactory, Set<String> posTagSet, boolean allowComposition,
      Iterable<CcgRuleSchema> allowedCombinationRules, boolean allowWordSkipping,
      boolean normalFormOnly, Multimap<String, String> generalizationMap,
      Multimap<String, String> argTypeMap) {
    List<LexiconEntry> baseLexicon = LexiconEntry.parseLexiconEntries(baseLexiconLines);
    List<LexiconEntry> entityLexicon = LexiconEntry.parseLexiconEntries(entityLexiconLines);
    List<LexiconEntry> semanticLexicon = LexiconEntry.parseLexiconEntries(semanticLexiconLines);

    // Parse the unfiltered rule list.
    List<CcgBinaryRule> binaryRules = Lists.newArrayList();
    List<CcgUnaryRule> unaryRules = Lists.newArrayList();
    // Fills both lists from the single rule source, splitting binary and unary rules.
    CcgBinaryRule.parseBinaryAndUnaryRules(unfilteredRuleLines, binaryRules, unaryRules);

    // Parse the type-category bindings.
    Map<String, CcgCategory> typeCategoryMap = Maps.newHashMap();
    for (String line : typeCategoryLines) {
      int commaInd = line.indexOf(",");
      String type = line.substring(0, commaInd).replaceAll("\"", "");
      CcgCategory category = CcgCategory.parseFrom(line.substring(commaInd + 1));
      // A later line with the same type replaces the earlier binding.
      typeCategoryMap.put(type, category);
    }

    return parseFromLexicons(baseLexicon, entityLexicon, semanticLexicon, typeCategoryMap,
        binaryRules, unaryRules, featureFactory, posTagSet, allowComposition,
        allowedCombinationRules, allowWordSkipping, normalFormOnly, generalizationMap,
        argTypeMap);
  }

  /**
   * Builds the full parametric model; the CCG family is first created from all three lexicons
   * together, so its syntactic categories and words cover every entry, and its lexicon is then
   * replaced by a constant one.
   */
  public static ParametricMentionCcgParser parseFromLexicons(List<LexiconEntry> baseLexiconList,
      List<LexiconEntry> entityLexiconList, List<LexiconEntry> semanticLexiconList,
      Map<String, CcgCategory> unfilteredTypeCategoryMap, List<CcgBinaryRule> binaryRules, 
      List<CcgUnaryRule> unaryRules, CcgFeatureFactory featureFactory,
      Set<String> posTagSet, boolean allowComposition,
      Iterable<CcgRuleSchema> allowedCombinationRules, boolean allowWordSkipping,
      boolean normalFormOnly, Multimap<String, String> generalizationMap,
      Multimap<String, String> argTypeMap) {
    // Combine all lexicons into a single full lexicon.
    List<LexiconEntry> fullLexicon = Lists.newArrayList();
    fullLexicon.addAll(baseLexiconList);
    fullLexicon.addAll(entityLexiconList);
    fullLexicon.addAll(semanticLexiconList);

    // Create the base CCG parser. This parser defines the general space of syntactic categories
    // and their combination rules. 
    ParametricCcgParser ccgFamily = ParametricCcgParser.parseFromLexicon(fullLexicon, binaryRules,
        unaryRules, featureFactory, posTagSet,
        allowComposition, allowedCombinationRules, allowWordSkipping, normalFormOnly);

    // Read factorized versions of the new lexicons.
    ParametricTableLexicon originalLexicon = ccgFamily.getLexicon();
    VariableNumMap terminalVar = originalLexicon.getTerminalVar();
    VariableNumMap terminalPosVar = originalLexicon.getTerminalPosVar();
    VariableNumMap terminalSyntaxVar = originalLexicon.getTerminalSyntaxVar();
    // Prints the number of distinct syntactic categories found in the combined lexicon.
    System.out.println("# of syntactic categories: " + ((DiscreteVariable) terminalSyntaxVar.getOnlyVariable()).numValues());

    VariableNumMap ccgCategoryVar = originalLexicon.getCcgCategoryVar();
    // Three variable pairings: words with full categories (for lexicon entries), POS tags with
    // syntax, and words with syntax.
    VariableNumMap terminalVars = terminalVar.union(ccgCategoryVar);
    VariableNumMap terminalPosVars = terminalPosVar.union(terminalSyntaxVar);
    VariableNumMap terminalSyntaxVars = terminalVar.union(terminalSyntaxVar);

    // Each lexicon is read over the same word-category variables, so one assignment can be tested
    // against all three factors.
    DiscreteFactor baseLexicon = readLexicon(terminalVars, baseLexiconList);
    DiscreteFactor entityLexicon = readLexicon(terminalVars, entityLexiconList);
    DiscreteFactor semanticLexicon = readLexicon(terminalVars, semanticLexiconList);

    // Only the base lexicon gets trainable features from the feature factory; the entity and
    // semantic lexicons get indicator features below.
    ParametricTableLexicon baseLexiconFamily = featureFactory
        .getLexiconFeatures(terminalVar, ccgCategoryVar, terminalPosVar,
            terminalSyntaxVar, baseLexicon);

    ParametricFactor entityLexiconFamily = new IndicatorLogLinearFactor(terminalVars, entityLexicon);
    ParametricFactor semanticLexiconFamily = new IndicatorLogLinearFactor(terminalVars,
        semanticLexicon);

    // Constant lexicon made of the base lexicon factor and log-unity POS-syntax and word-syntax
    // factors; because it has no trainable parameters, the CCG family's block no longer scores
    // lexicon entries, which are scored by the other blocks instead.
    ParametricTableLexicon constantLexicon = new ParametricTableLexicon(terminalVar,
        ccgCategoryVar, new ConstantParametricFactor(terminalVars, baseLexicon),
        terminalPosVar, terminalSyntaxVar,
        new ConstantParametricFactor(terminalPosVars,
            TableFactor.logUnity(terminalPosVars)),
        new ConstantParametricFactor(terminalSyntaxVars,
            TableFactor.logUnity(terminalSyntaxVars)));
    ccgFamily = ccgFamily.replaceLexicon(constantLexicon);

    // Read the set of entity types from the labeled entries in the lexicon.
    Set<String> typeSet = Sets.newHashSet();
    Map<List<String>, Map<String, CcgCategory>> mentionCategoryMap = Maps.newHashMap();
    // Collects entity types from the entity lexicon: value 0 of each outcome is the word list and
    // value 1 the category, whose assignment must hold exactly one slot with exactly one value, or
    // getOnlyElement throws. For example, words [new, york] with a category whose only assigned
    // value is city add city to typeSet and store that category under mentionCategoryMap[[new,
    // york]][city].
    Iterator<DiscreteFactor.Outcome> iter = entityLexicon.outcomeIterator();
    while (iter.hasNext()) {
      Assignment assignment = iter.next().getAssignment();
      CcgCategory category = (CcgCategory) assignment.getValues().get(1);
      List<String> mentionWords = (List<String>) assignment.getValues().get(0);
      String type = Iterables.getOnlyElement(Iterables.getOnlyElement(category.getAssignment()));
      typeSet.add(type);

      // Creates the inner map the first time a word list is seen; a second entry with the same
      // words and type replaces the first category.
      if (!mentionCategoryMap.containsKey(mentionWords)) {
        mentionCategoryMap.put(mentionWords, Maps.newHashMap());
      }
      mentionCategoryMap.get(mentionWords).put(type, category);
    }
    DiscreteVariable semanticPredicateVar = ccgFamily.getPredicateVar();
    Map<String, CcgCategory> typeCategoryMap = Maps.newHashMap();
    // Drops bindings whose type is not a value of the parser's predicate variable, so
    // typeCategoryMap only holds types the parser can use.
    for (String type : unfilteredTypeCategoryMap.keySet()) {
      if (semanticPredicateVar.canTakeValue(type)) {
        typeCategoryMap.put(type, unfilteredTypeCategoryMap.get(type));
      }
    }
    // The type vocabulary is the union of types from entity entries and from the kept bindings.
    typeSet.addAll(typeCategoryMap.keySet());
    System.out.println(typeCategoryMap);

    // Variable whose values are the entity types; incrementUnknownEntityTypeStatistics can only
    // take a type from this set.
    DiscreteVariable entityTypeType = new DiscreteVariable("typeFeatures",
        Lists.newArrayList(typeSet));
    VariableNumMap entityTypeVar = VariableNumMap.singleton(0, "entityType", entityTypeType);

    // Feature names are the types plus a bias name, so featureVarType has one more value than the
    // type variable.
    List<String> features = Lists.newArrayList(typeSet);
    String biasFeature = "bias";
    features.add(biasFeature);
    DiscreteVariable featureVarType = new DiscreteVariable("typeFeatures", features);
    VariableNumMap entityTypeFeatures = VariableNumMap.singleton(1, "entityTypeFeatures",
        featureVarType);
    VariableNumMap vars = entityTypeFeatures.union(entityTypeVar);

    // Sets weight 1.0 where the feature equals the type, giving each type its own indicator
    // feature; since both values in the array are the same string, the order of the two variables
    // does not matter here.
    TableFactorBuilder builder = new TableFactorBuilder(vars, SparseTensorBuilder.getFactory());
    for (String type : typeSet) {
      builder.setWeight(1.0, new Object[] { type, type });
    }

    DiscreteLogLinearFactor typeFamily = new DiscreteLogLinearFactor(entityTypeVar,
        entityTypeFeatures, builder.build());

    // Build the parametric model.
    return new ParametricMentionCcgParser(ccgFamily, baseLexiconFamily, entityLexiconFamily,
        semanticLexiconFamily, typeFamily, baseLexicon, entityLexicon, semanticLexicon,
        mentionCategoryMap, typeCategoryMap, generalizationMap, argTypeMap);
  }

  /**
   * Builds a sparse 0/1 factor over words and category, one weight of 1.0 per entry; an empty
   * entry list gives a factor with no positive outcomes. Every word must already be lowercase, or
   * checkArgument throws IllegalArgumentException naming the entry.
   */
  private static DiscreteFactor readLexicon(VariableNumMap terminalVars,
      Iterable<LexiconEntry> lexiconEntries) {
    TableFactorBuilder terminalBuilder = new TableFactorBuilder(terminalVars,
        SparseTensorBuilder.getFactory());
    for (LexiconEntry lexiconEntry : lexiconEntries) {
      List<String> lexiconWords = lexiconEntry.getWords();
      for (String word : lexiconWords) {
        Preconditions.checkArgument(word.toLowerCase().equals(word),
            "Lexicon entry is not lowercased: " + lexiconEntry);
      }
      terminalBuilder.setWeight(
          terminalVars.outcomeArrayToAssignment(lexiconEntry.getWords(), lexiconEntry.getCategory()),
          1.0);
    }
    return terminalBuilder.build();
  }

  /**
   * Gets the underlying CCG family of this model.
   */
  public ParametricCcgParser getBaseFamily() {
    return ccgFamily;
  }

  public ParametricTableLexicon getBaseLexicon() {
    return baseLexiconFamily;
  }

  @Override
  public SufficientStatistics getNewSufficientStatistics() {
    // Creates a fresh block for each of the five families; the name list and the statistics list
    // must stay in the same order, since ListSufficientStatistics pairs them by position.
    SufficientStatistics ccgParameters = ccgFamily.getNewSufficientStatistics();
    SufficientStatistics baseLexiconParameters = baseLexiconFamily.getNewSufficientStatistics();
    SufficientStatistics entityTerminalParameters = entityTerminalFamily.getNewSufficientStatistics();
    SufficientStatistics semanticTerminalParameters = semanticTerminalFamily.getNewSufficientStatistics();
    SufficientStatistics typeTerminalParameters = entityTypeFamily.getNewSufficientStatistics();
    return new ListSufficientStatistics(Arrays.asList(BASE_CCG_PARAMETERS, BASE_LEXICON_PARAMETERS,
        ENTITY_TERMINAL_PARAMETERS, SEMANTIC_TERMINAL_PARAMETERS, ENTITY_TYPE_PARAMETERS),
        Arrays.asList(ccgParameters, baseLexiconParameters, entityTerminalParameters,
            semanticTerminalParameters, typeTerminalParameters));
  }

  @Override
  public MentionCcgParser getModelFromParameters(SufficientStatistics parameters) {
    // Builds each part from its named block, turning the three factor families into discrete
    // factors, and passes them, together with the fixed maps, to a new MentionCcgParser.
    ListSufficientStatistics parameterList = parameters.coerceToList();
    CcgParser parser = ccgFamily.getModelFromParameters(parameterList.getStatisticByName(BASE_CCG_PARAMETERS));
    TableLexicon baseLexicon = baseLexiconFamily.getModelFromParameters(parameterList.getStatisticByName(BASE_LEXICON_PARAMETERS));
    DiscreteFactor entityTerminalFactor = entityTerminalFamily.getModelFromParameters(parameterList.getStatisticByName(ENTITY_TERMINAL_PARAMETERS)).coerceToDiscrete();
    DiscreteFactor semanticTerminalFactor = semanticTerminalFamily.getModelFromParameters(parameterList.getStatisticByName(SEMANTIC_TERMINAL_PARAMETERS)).coerceToDiscrete();
    DiscreteFactor entityTypeFactor = entityTypeFamily.getModelFromParameters(parameterList.getStatisticByName(ENTITY_TYPE_PARAMETERS)).coerceToDiscrete();

    return new MentionCcgParser(parser, baseLexicon, entityTerminalFactor, semanticTerminalFactor,
        entityTypeVar, entityTypeFactor, mentionCategoryMap, typeCategoryMap, generalizationMap,
        argTypeMap);
  }

  /**
   * Adds count times the parse's features to the gradient: dependency, syntax and root-syntax
   * statistics go into the CCG block, and the spanned lexicon entries, paired with their POS tags,
   * go to the lexicon blocks.
   */
  public void incrementSufficientStatistics(SufficientStatistics gradient,
      SufficientStatistics currentParameters, CcgParse parse, double count) {
    ListSufficientStatistics gradientList = gradient.coerceToList();
    SufficientStatistics parserGradient = gradientList
        .getStatisticByName(BASE_CCG_PARAMETERS);

    ListSufficientStatistics parameterList = currentParameters.coerceToList();
    SufficientStatistics parserParameters = parameterList
        .getStatisticByName(BASE_CCG_PARAMETERS);

    List<String> posTags = parse.getSentencePosTags();
    ccgFamily.incrementDependencySufficientStatistics(parserGradient,
        parserParameters, posTags, parse.getAllDependencies(), count);
    ccgFamily.incrementSyntaxSufficientStatistics(parserGradient,
        parserParameters, parse, posTags, count);
    ccgFamily.incrementRootSyntaxSufficientStatistics(parserGradient,
        parserParameters, parse.getHeadedSyntacticCategory(),
        parse.getSemanticHeads(), posTags, count);

    // Update the statistics of the factorized entity/semantic/type lexicons using
    // the lexicon entries under the parse which are linked to these lexicon.
    incrementLexiconSufficientStatistics(gradientList, parameterList,
        parse.getSpannedLexiconEntries(), parse.getSpannedPosTagsByLexiconEntry(), count);
  }

  /**
   * Entries and POS tags are paired by index, so both lists must have equal length, or
   * checkArgument throws. Each entry updates POS-syntax statistics; an entry whose words and
   * category are valid values also updates word-syntax statistics and then exactly one of the
   * base, entity, semantic or entity-type blocks.
   */
  public void incrementLexiconSufficientStatistics(ListSufficientStatistics gradientList,
      ListSufficientStatistics parameterList, List<LexiconEntry> lexiconEntries,
      List<String> posTags, double count) {
    Preconditions.checkArgument(lexiconEntries.size() == posTags.size());

    SufficientStatistics baseLexiconGradient = gradientList.getStatisticByName(BASE_LEXICON_PARAMETERS);
    SufficientStatistics entityTerminalGradient = gradientList.getStatisticByName(ENTITY_TERMINAL_PARAMETERS);
    SufficientStatistics semanticTerminalGradient = gradientList.getStatisticByName(SEMANTIC_TERMINAL_PARAMETERS);

    SufficientStatistics baseLexiconParameters = parameterList.getStatisticByName(BASE_LEXICON_PARAMETERS);
    SufficientStatistics entityTerminalParameters = parameterList.getStatisticByName(ENTITY_TERMINAL_PARAMETERS);
    SufficientStatistics semanticTerminalParameters = parameterList.getStatisticByName(SEMANTIC_TERMINAL_PARAMETERS);

    // Same word and category variables that readLexicon used, so these assignments match the three
    // lexicon factors.
    VariableNumMap terminalVars = baseLexiconFamily.getTerminalVar().union(baseLexiconFamily.getCcgCategoryVar());
    int numEntries = lexiconEntries.size();
    for (int i = 0; i < numEntries; i++) {
      LexiconEntry lexiconEntry = lexiconEntries.get(i);

      // POS statistics are updated for every entry, including entries whose assignment is rejected
      // below.
      baseLexiconFamily.incrementPosSufficientStatistics(baseLexiconGradient, baseLexiconParameters,
          posTags.get(i), lexiconEntry.getCategory().getSyntax(), count);

      Assignment assignment = terminalVars.outcomeArrayToAssignment(lexiconEntry.getWords(), lexiconEntry.getCategory());

      // Check if this lexicon entry is explicitly part of any of the modeled 
      // lexicons. If it is part of none of them, we use a backoff which
      // creates a sufficient statistic for this entity's type.
      if (terminalVars.isValidAssignment(assignment)) {
        // Always increment the lexicon-syntax variables, because they are 
        // shared among all lexicons.
        baseLexiconFamily.incrementLexiconSyntaxSufficientStatistics(
            baseLexiconGradient, baseLexiconParameters, lexiconEntry.getWords(), 
            lexiconEntry.getCategory().getSyntax(), count);
        // Membership is checked in a fixed order, base, then entity, then semantic, so an entry
        // found in several lexicons only updates the first of these.
        if (baseLexiconFactor.getUnnormalizedProbability(assignment) > 0.0) {
          baseLexiconFamily.incrementLexiconEntrySufficientStatistics(baseLexiconGradient,
              baseLexiconParameters, lexiconEntry, count);
        } else if (entityLexiconFactor.getUnnormalizedProbability(assignment) > 0.0) {
          entityTerminalFamily.incrementSufficientStatisticsFromAssignment(entityTerminalGradient,
              entityTerminalParameters, assignment, count);
        } else if (semanticLexiconFactor.getUnnormalizedProbability(assignment) > 0.0) {
          semanticTerminalFamily.incrementSufficientStatisticsFromAssignment(
              semanticTerminalGradient, semanticTerminalParameters, assignment, count);
        } else {
          // Backoff for entries in no lexicon: the type is the only value in the category's first
          // assignment slot, and getOnlyElement throws if that slot does not hold exactly one
          // value.
          String type = Iterables.getOnlyElement(
              lexiconEntry.getCategory().getAssignment().get(0));
          incrementUnknownEntityTypeStatistics(gradientList, parameterList, type, count);
        }
      }
    }
  }

  /**
   * Adds count to the entity-type family's statistics for the given type; the type must be one of
   * the values of entityTypeVar, built from typeSet.
   */
  public void incrementUnknownEntityTypeStatistics(ListSufficientStatistics gradientList,
      ListSufficientStatistics parameterList, String type, double count) {
    SufficientStatistics entityTypeGradient = gradientList.getStatisticByName(ENTITY_TYPE_PARAMETERS);
    SufficientStatistics entityTypeParameters = parameterList.getStatisticByName(ENTITY_TYPE_PARAMETERS);

    entityTypeFamily.incrementSufficientStatisticsFromAssignment(entityTypeGradient,
        entityTypeParameters, entityTypeVar.outcomeArrayToAssignment(type), count);
  }

  @Override
  public String getParameterDescription(SufficientStatistics parameters) {
    // Passes -1 as the feature count to the two-argument overload.
    return getParameterDescription(parameters, -1);
  }

  @Override
  public String getParameterDescription(SufficientStatistics parameters, int numFeatures) {
    // Joins the five blocks' descriptions in the fixed block order, with no separator between
    // them.
    ListSufficientStatistics parameterList = parameters.coerceToList();
    StringBuilder sb = new StringBuilder();
    sb.append(ccgFamily.getParameterDescription(parameterList.getStatisticByName(BASE_CCG_PARAMETERS), numFeatures));
    sb.append(baseLexiconFamily.getParameterDescription(parameterList.getStatisticByName(BASE_LEXICON_PARAMETERS), numFeatures));
    sb.append(entityTerminalFamily.getParameterDescription(parameterList.getStatisticByName(ENTITY_TERMINAL_PARAMETERS), numFeatures));
    sb.append(semanticTerminalFamily.getParameterDescription(parameterList.getStatisticByName(SEMANTIC_TERMINAL_PARAMETERS), numFeatures));
    sb.append(entityTypeFamily.getParameterDescription(parameterList.getStatisticByName(ENTITY_TYPE_PARAMETERS), numFeatures));
    return sb.toString();
  }
}
