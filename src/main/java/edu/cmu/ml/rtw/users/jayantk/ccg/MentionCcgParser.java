package edu.cmu.ml.rtw.users.jayantk.ccg;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.jayantkrish.jklol.ccg.CcgCategory;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.CcgParser;
import com.jayantkrish.jklol.ccg.CcgSearchMove;
import com.jayantkrish.jklol.ccg.Combinator;
import com.jayantkrish.jklol.ccg.HeadedSyntacticCategory;
import com.jayantkrish.jklol.ccg.LexiconEntry;
import com.jayantkrish.jklol.ccg.chart.CcgBeamSearchChart;
import com.jayantkrish.jklol.ccg.chart.CcgChart;
import com.jayantkrish.jklol.ccg.chart.CcgExactHashTableChart;
import com.jayantkrish.jklol.ccg.chart.ChartCost;
import com.jayantkrish.jklol.ccg.chart.ChartEntry;
import com.jayantkrish.jklol.ccg.lambda.ApplicationExpression;
import com.jayantkrish.jklol.ccg.lambda.ConstantExpression;
import com.jayantkrish.jklol.ccg.lambda.Expression;
import com.jayantkrish.jklol.ccg.lambda.LambdaExpression;
import com.jayantkrish.jklol.ccg.lexicon.AbstractCcgLexicon;
import com.jayantkrish.jklol.ccg.lexicon.TableLexicon;
import com.jayantkrish.jklol.models.DiscreteFactor;
import com.jayantkrish.jklol.models.DiscreteVariable;
import com.jayantkrish.jklol.models.TableFactor;
import com.jayantkrish.jklol.models.VariableNumMap;
import com.jayantkrish.jklol.tensor.AppendOnlySparseTensorBuilder;
import com.jayantkrish.jklol.tensor.Tensor;
import com.jayantkrish.jklol.tensor.TensorBuilder;
import com.jayantkrish.jklol.training.LogFunction;
import com.jayantkrish.jklol.util.Assignment;
import com.jayantkrish.jklol.util.Pair;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link CcgParser} extended to handle entity mentions.
 * 
 * In addition to standard lexicon definitions for lexical items, 
 * also assigns CCG lexical categories to phrases referring to entities
 * in the KB.
 */
public class MentionCcgParser implements Serializable, MentionCcgParserInterface {
  private static final long serialVersionUID = 1L;

  private final CcgParser parser;
  private final TableLexicon lexicon;

  private final Multimap<String, String> generalizationMap;
  private final Multimap<String, String> argTypeMap;

  private final DiscreteFactor terminalEntityDistribution;
  private final DiscreteFactor terminalSemanticDistribution;

  // Distribution over the entity type of terminals.
  private final VariableNumMap entityTypeVar;
  private final DiscreteFactor entityTypeDistribution;

  /**
   * Lookups use lowercased word lists, so keys must be lowercase to ever match.
   */
  private final Map<List<String>, Map<String, CcgCategory>> mentionCategoryMap;
  private final Map<String, CcgCategory> typeCategoryMap;

  private final DiscreteVariable syntaxVarType;
  private final Set<HeadedSyntacticCategory> syntacticCategoriesToAdd;
  
  public MentionCcgParser(CcgParser parser, TableLexicon lexicon, 
      DiscreteFactor terminalEntityDistribution, DiscreteFactor terminalSemanticDistribution, 
      VariableNumMap entityTypeVar, DiscreteFactor entityTypeDistribution,
      Map<List<String>, Map<String, CcgCategory>> mentionCategoryMap,
      Map<String, CcgCategory> typeCategoryMap, Multimap<String, String> generalizationMap, 
      Multimap<String, String> argTypeMap) {
    this.parser = parser;
    this.lexicon = lexicon;
    this.generalizationMap = generalizationMap;
    this.argTypeMap = argTypeMap;

    this.terminalEntityDistribution = terminalEntityDistribution;
    this.terminalSemanticDistribution = terminalSemanticDistribution;

    this.entityTypeVar = entityTypeVar;
    this.entityTypeDistribution = entityTypeDistribution;
    
    this.mentionCategoryMap = mentionCategoryMap;
    this.typeCategoryMap = typeCategoryMap;

    this.syntaxVarType = parser.getSyntaxVarType();
    
    // Determine which syntactic categories have semantic heads which need
    // to be added to the category description variable.
    syntacticCategoriesToAdd = Sets.newHashSet(HeadedSyntacticCategory.parseFrom("N{0}"),
        HeadedSyntacticCategory.parseFrom("NP{0}"));
  }

  public CcgParser getBaseParser() {
    return parser;
  }

  public TableLexicon getBaseLexicon() {
    return lexicon;
  }

  public MentionCcgParser replaceBaseParser(CcgParser newParser, TableLexicon newLexicon) {
    // The same map and factor instances are passed on, and the syntax variable type is re-read
    // from newParser.
    return new MentionCcgParser(newParser, newLexicon, terminalEntityDistribution, 
        terminalSemanticDistribution, entityTypeVar, entityTypeDistribution,
        mentionCategoryMap, typeCategoryMap, generalizationMap, argTypeMap);
  }

  /**
   * Gets the numeric encoding of {@code predicate} used by the base parser.
   */
  public long predicateToLong(String predicate) {
    return parser.predicateToLong(predicate);
  }

  public List<CcgParse> beamSearch(MentionTaggedSentence sentence, int beamSize,
      ChartCost beamFilter, LogFunction log) {
    // Defaults: only tagged mentions, a max parse time of -1, no chart size cap and one thread.
    return beamSearch(sentence, true, beamSize, beamFilter, log,
        -1L, Integer.MAX_VALUE, 1);
  }

  public List<CcgParse> beamSearch(MentionTaggedSentence sentence, boolean onlyTaggedMentions,
      int beamSize, ChartCost beamFilter, LogFunction log, long maxParseTime, int maxChartSize,
      int numThreads) {
    CcgBeamSearchChart chart = beamSearchChart(sentence, onlyTaggedMentions, beamSize, beamFilter, 
        log, maxParseTime, maxChartSize, numThreads); 
        
    // With word skipping the best parses may cover only part of the sentence, so decoding searches
    // subspans instead of the full span.
    if (parser.allowsWordSkipping()) {
      return CcgParser.addSentenceToParses(
          chart.decodeBestParsesForSubspan(0, chart.size() - 1, beamSize, parser), chart);
    } else {
      // Never asks for more parses than the full span actually holds.
      int numParses = Math.min(beamSize, chart.getNumChartEntriesForSpan(0, chart.size() - 1));
      return CcgParser.addSentenceToParses(
          chart.decodeBestParsesForSpan(0, chart.size() - 1, numParses, parser), chart);
    }
  }

  public CcgBeamSearchChart beamSearchChart(MentionTaggedSentence sentence, boolean onlyTaggedMentions,
      int beamSize, ChartCost beamFilter, LogFunction log, long maxParseTime, int maxChartSize,
      int numThreads) {
    CcgBeamSearchChart chart = new CcgBeamSearchChart(sentence.getSupertaggedSentence(), 
        maxChartSize, beamSize);
    parseCore(chart, sentence, beamFilter, onlyTaggedMentions, log, maxParseTime, numThreads);
    return chart;
  }

  public CcgParse parse(MentionTaggedSentence sentence, boolean onlyTaggedMentions,
      ChartCost beamFilter, LogFunction log, long maxParseTime, int maxChartSize, int numThreads) {
    CcgExactHashTableChart chart = new CcgExactHashTableChart(sentence.getSupertaggedSentence(), maxChartSize);
    parseCore(chart, sentence, beamFilter, onlyTaggedMentions, log, maxParseTime, numThreads);

    if (parser.allowsWordSkipping()) {
      return CcgParser.addSentenceToParse(
          chart.decodeBestParseForSubspan(0, chart.size() - 1, parser), chart);
    } else {
      return CcgParser.addSentenceToParse(chart.decodeBestParse(parser), chart);
    }
  }

  public void parseCore(CcgChart chart, MentionTaggedSentence sentence,
      ChartCost beamFilter, boolean onlyTaggedMentions, LogFunction log, long maxParseTime,
      int numThreads) {
    log.startTimer("ccg_parse/initialize_chart");
    // The base chart and lexicon terminals must be in place before mention and semantic entries
    // are added on top of them.
    parser.initializeChart(chart, sentence.getSupertaggedSentence(), beamFilter);
    lexicon.initializeChartTerminals(sentence.getSupertaggedSentence(), chart, parser);
    log.stopTimer("ccg_parse/initialize_chart");

    // Populate chart with entries for each mention with a possible category.
    log.startTimer("ccg_parse/initialize_chart_semantic");
    Set<String> mentionTypes = initializeChartEntities(sentence, chart, onlyTaggedMentions);

    // Add chart entries for words with semantic dependencies in the categories
    // of mentions which are possible.
    mentionTypes = initializeChartSemantic(sentence, chart, mentionTypes);
    log.stopTimer("ccg_parse/initialize_chart_semantic");

    // Prune any binary rule instances with categories which are not possible.
    pruneBinaryRulesByType(mentionTypes, chart);

    log.startTimer("ccg_parse/calculate_inside_beam");
    boolean finishedParsing = false;

    // A thread count of zero or below also takes the single-threaded path.
    if (numThreads <= 1) {
      finishedParsing = parser.calculateInsideBeamSingleThreaded(chart, log, maxParseTime);
    } else {
      finishedParsing = parser.calculateInsideBeamParallel(chart, log, maxParseTime, numThreads);
    }
    log.stopTimer("ccg_parse/calculate_inside_beam");

    // Reweight root entries once parsing has finished.
    if (finishedParsing) {
      log.startTimer("reweight_root_entries");
      parser.reweightRootEntries(chart);
      log.stopTimer("reweight_root_entries");
    }
    chart.setFinishedParsing(finishedParsing);
  }

  /**
   * Preprocesses  the words in {@code terminals} so that they have the same form
   * as the ones in the lexicon.
   */
  private static List<String> preprocessInput(List<String> terminals) {
    List<String> preprocessedTerminals = Lists.newArrayList();
    for (String terminal : terminals) {
      preprocessedTerminals.add(terminal.toLowerCase());
    }
    return preprocessedTerminals;
  }

  /**
   * Adds a chart entry to {@code chart} for each mention in {@code sentence}.
   */
  public Set<String> initializeChartEntities(MentionTaggedSentence sentence, CcgChart chart,
      boolean onlyTaggedMentions) {
    // Words are lowercased to match lexicon keys; POS tags are used as given.
    List<String> words = preprocessInput(chart.getWords());
    List<String> posTags = chart.getPosTags();

    Multimap<Pair<Integer, Integer>, String> spanCategoryMap = HashMultimap.create();
    for (TypedMention mention : sentence.getMentions()) {
      // Mention indexing is off-by-one (i.e., the first word is at index 1).
      int spanStart = mention.getStartIndex() - 1;
      int spanEnd = mention.getEndIndex() - 1;

      Pair<Integer, Integer> span = Pair.of(spanStart, spanEnd);

      spanCategoryMap.putAll(span, mention.getCategories());
    }

    // Every contiguous span is checked against the mention lexicon, which is quadratic in sentence
    // length.
    if (!onlyTaggedMentions) {
      for (int i = 0; i < words.size(); i++) {
        for (int j = i; j < words.size(); j++) {
          List<String> lowercasedMention = Lists.newArrayList();
          for (String word : words.subList(i, j + 1)) {
            lowercasedMention.add(word.toLowerCase());
          }

          if (mentionCategoryMap.containsKey(lowercasedMention)) {
            Pair<Integer, Integer> span = Pair.of(i, j);
            spanCategoryMap.putAll(span, mentionCategoryMap.get(lowercasedMention).keySet());
          }
        }
      }
    }

    // Process each mention separately
    Set<String> mentionTypes = Sets.newHashSet();
    // HashMultimap drops duplicate types, so a type both tagged and found in the lexicon is added
    // once per span.
    for (Pair<Integer, Integer> span : spanCategoryMap.keySet()) {
      int spanStart = span.getLeft();
      int spanEnd = span.getRight();
      List<String> mentionWords = words.subList(spanStart, spanEnd + 1);
      for (String mentionType : spanCategoryMap.get(span)) {
        CcgCategory category = getCcgCategoryForMention(mentionWords, mentionType);
        // A type with no known category adds no entry, but it is still added to mentionTypes
        // below.
        if (category != null) {
          ChartEntry entry = parser.ccgCategoryToChartEntry(mentionWords, category,
              spanStart, spanEnd);
          // Uses the POS tag of the span's last word.
          double probability = getLexiconProbability(mentionWords, posTags.get(spanEnd), category,
              mentionType);
          chart.addChartEntryForSpan(entry, probability, spanStart, spanEnd, syntaxVarType);
        }
      }

      // After processing mentions for this span, finish up processing the span contents.
      chart.doneAddingChartEntriesForSpan(spanStart, spanEnd);
      mentionTypes.addAll(spanCategoryMap.get(span));
    }
    
    return mentionTypes;
  }

  /**
   * Gets a CCG category for a noun phrase {@code mention} of
   * {@code type} (a KB relation name). Returns null if neither
   * {@code mention} nor {@code type} has a known category.
   */
  public CcgCategory getCcgCategoryForMention(List<String> mention, String type) {
    List<String> lowercasedMention = Lists.newArrayList();
    for (String word : mention) {
      lowercasedMention.add(word.toLowerCase());
    }

    // A phrase-specific category for this type takes precedence over the generic category for the
    // type.
    if (mentionCategoryMap.containsKey(lowercasedMention) &&
        mentionCategoryMap.get(lowercasedMention).containsKey(type)) {
      return mentionCategoryMap.get(lowercasedMention).get(type);
    } else if (typeCategoryMap.containsKey(type)) {
        CcgCategory baseCategory = typeCategoryMap.get(type);
        // Builds a one-argument function applying "mention" to x, the quoted space-joined
        // lowercased phrase and the type. For ["new", "york"] the phrase is "new york".
        Expression mentionLf = new LambdaExpression(Arrays.asList(new ConstantExpression("x")),
            new ApplicationExpression(new ConstantExpression("mention"),
                Arrays.asList(new ConstantExpression("x"), 
                    new ConstantExpression("\"" + Joiner.on(" ").join(lowercasedMention) + "\""),
                    new ConstantExpression(type))));
        // Keeps the type category's syntax and dependencies and swaps in only the logical form.
        return new CcgCategory(baseCategory.getSyntax(), mentionLf, baseCategory.getSubjects(),
            baseCategory.getArgumentNumbers(), baseCategory.getObjects(),
            baseCategory.getAssignment());
      }
    return null;
  }

  /**
   * Gets whether there is a CCG category corresponding to {@code type}. 
   */
  @Override
  public boolean hasCcgCategoryForType(String type) {
    return typeCategoryMap.containsKey(type);
  }

  /**
   * Adds chart entries to {@code chart} for all words with semantic content
   * in {@code sentence}. The types of the semantic heads of N and NP entries
   * are added to {@code possibleCategories}, which is returned.
   */
  public Set<String> initializeChartSemantic(MentionTaggedSentence sentence, CcgChart chart, 
      Set<String> possibleCategories) {
    List<String> words = sentence.getWords();
    for (int i = 0; i < words.size(); i++) {
      // Here j is an exclusive end, so every subList is non-empty. The entity loop above uses an
      // inclusive end instead.
      for (int j = i + 1; j <= words.size(); j++) {
        for (LexiconEntry entry : getSemanticLexiconEntries(words.subList(i, j))) {
          // Add any semantic dependency heads in this category 
          // to the list of possible categories.
          if (syntacticCategoriesToAdd.contains(entry.getCategory().getSyntax())) {
            for (String head : entry.getCategory().getSemanticHeads()) {
              possibleCategories.add(CcgParseUtils.getNormalizedPredicateName(
                  CcgParseUtils.getPredicateFromSemanticDependency(head)));
            }
          }
        }
      }
    }

    CcgSemanticLexicon semanticLexicon = new CcgSemanticLexicon(lexicon.getTerminalVar(),
        lexicon.getCcgCategoryVar(), terminalSemanticDistribution, lexicon.getTerminalPosVar(),
        lexicon.getTerminalSyntaxVar(), lexicon.getTerminalPosDistribution(),
        lexicon.getTerminalSyntaxDistribution(), generalizationMap, argTypeMap, possibleCategories);

    semanticLexicon.initializeChartTerminals(sentence.getSupertaggedSentence(), chart, parser);
    return possibleCategories;
  }

  /**
   * Removes the binary rules combining ",{0}" with "NP{0}" whose combinator
   * has a semantic dependency on an argument type not in
   * {@code allowedCategories}.
   */
  private void pruneBinaryRulesByType(Set<String> allowedCategories, CcgChart chart) {
    DiscreteFactor syntaxDistribution = chart.getSyntaxDistribution();
    Tensor syntaxTensor = syntaxDistribution.getWeights(); 
    VariableNumMap vars = syntaxDistribution.getVars();
    // The first two variables are the left and right syntactic categories, and the third is the
    // combinator.
    VariableNumMap syntaxVars = syntaxDistribution.getVars().getFirstVariables(2);
    DiscreteVariable combinatorVar = vars.getDiscreteVariables().get(2);

    // Keys are added in increasing order, because the loop below walks stored indices upward.
    TensorBuilder builder = new AppendOnlySparseTensorBuilder(syntaxTensor.getDimensionNumbers(),
        syntaxTensor.getDimensionSizes());

    Assignment ruleAssignment = syntaxVars.outcomeArrayToAssignment(new Object[]{
        HeadedSyntacticCategory.parseFrom(",{0}"),
        HeadedSyntacticCategory.parseFrom("NP{0}")});
    int[] tensorKeyPrefix = syntaxVars.assignmentToIntArray(ruleAssignment);
    // All rules for this category pair share this key prefix, and their combinators fill the next
    // offsets[1] key numbers.
    long tensorKeyNum = syntaxTensor.dimKeyPrefixToKeyNum(tensorKeyPrefix);

    int index = syntaxTensor.getNearestIndex(tensorKeyNum);
    long combinatorOffset = syntaxTensor.getDimensionOffsets()[1];
    // The stored entries between these two indices are those whose first two keys are (",", "NP").
    int lastIndex = syntaxTensor.getNearestIndex(tensorKeyNum + 
        syntaxTensor.getDimensionOffsets()[1]);

    while (index < lastIndex) {
      long keyNum = syntaxTensor.indexToKeyNum(index);
      // The remainder inside one (left, right) block is read as the combinator index.
      int combinatorIndex = (int) (keyNum % combinatorOffset);

      CcgSearchMove move = (CcgSearchMove) combinatorVar.getValue(combinatorIndex);
      Combinator combinator = move.getBinaryCombinator();
      if (combinator != null) {
        // Determine if all argument dependencies occur in the
        // set of allowed categories.
        String[] subjects = combinator.getSubjects();
        boolean valid = true;
        for (String subject : subjects) {
          if (CcgParseUtils.isSemanticDependency(subject)) {
            String relationName = CcgParseUtils.getNormalizedPredicateName(
                CcgParseUtils.getPredicateFromSemanticDependency(subject));
            // A relation with no argument types gives an empty collection, which containsAll
            // accepts, so such combinators are kept.
            if (!allowedCategories.containsAll(argTypeMap.get(relationName))) {
              valid = false;
              break;
            }
          }
        }

        if (!valid) {
          // Prevent this combinator from being applied.
          builder.putByKeyNum(keyNum, -1.0 * syntaxTensor.getByIndex(index));
        }
      }

      index++;
    }

    Tensor result = syntaxTensor.elementwiseAddition(builder.build());
    chart.setSyntaxDistribution(new TableFactor(vars, result));
  }

  /**
   * Builds a map from the names of KB and special predicates (without the
   * type signature, i.e., the part before "@") to the full predicate names.
   */
  public Multimap<String, String> buildPredicateDependencyMap() {
    Multimap<String, String> predicateDependencyMap = HashMultimap.create();
    for (Object valueObj : parser.getPredicateVarType().getValues()) {
      String value = (String) valueObj;

      if (CcgParseUtils.isKbPredicate(value) || CcgParseUtils.isSpecialPredicate(value)) {
        // Keeps the part before the first "@". For "foo@bar" the key is "foo", and a name without
        // "@" maps to itself.
        predicateDependencyMap.put(value.split("@")[0], value);
      }
    }
    return predicateDependencyMap;
  }
  
  public List<LexiconEntry> getBaseLexiconEntries(List<String> wordSequence) {
    return lexicon.getLexiconEntries(wordSequence);
  }
  
  public List<LexiconEntry> getSemanticLexiconEntries(List<String> wordSequence) {
    return AbstractCcgLexicon.getLexiconEntriesFromFactor(wordSequence,
        terminalSemanticDistribution, lexicon.getTerminalVar(), lexicon.getCcgCategoryVar());
  }
  
  public List<LexiconEntry> getEntityLexiconEntries(List<String> wordSequence) {
    return AbstractCcgLexicon.getLexiconEntriesFromFactor(wordSequence,
        terminalEntityDistribution, lexicon.getTerminalVar(), lexicon.getCcgCategoryVar());
  }

  /**
   * Gets the unnormalized probability of {@code mentionWords} with
   * {@code category}, taken from the entity lexicon if it has the entry and
   * from the distribution over {@code mentionType} otherwise, times the
   * POS and syntax probabilities.
   */
  private double getLexiconProbability(List<String> mentionWords, String posTag,
      CcgCategory category, String mentionType) {
    // Uses the entity lexicon's weight only when the words and category lie in its variables'
    // domains. Otherwise it falls back to the prior over mentionType, which covers categories
    // synthesized from typeCategoryMap.
    VariableNumMap vars = lexicon.getTerminalVar().union(lexicon.getCcgCategoryVar());
    Assignment assignment = vars.outcomeArrayToAssignment(mentionWords, category);

    double prob = 1.0;
    if (vars.isValidAssignment(assignment)) {
      prob = terminalEntityDistribution.getUnnormalizedProbability(assignment);
    } else {
      prob = entityTypeDistribution.getUnnormalizedProbability(
          entityTypeVar.outcomeArrayToAssignment(mentionType));
    }
    prob *= lexicon.getTerminalPosProbability(posTag, category.getSyntax());
    prob *= lexicon.getTerminalSyntaxProbability(mentionWords, category.getSyntax());
    return prob;
  }
}
