/*
 * Turns CCG parses of sentences or queries into logical forms and prints them as text. Every mode
 * reads a file of JSON parses and rewrites each tree with the one pattern from the syntax
 * transformation file. It then adds logical forms from the template file and gives the words of
 * entity mention spans a mention predicate in place of their usual meaning. A set of word indexes
 * is built up by the mention annotators and grown by the is-a and appositive rules. Later steps
 * read that set to decide which subtrees have every argument bound, and so the annotators must run
 * before those steps.
 */
package edu.cmu.ml.rtw.us.preprocess;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.jayantkrish.jklol.ccg.CcgCategory;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.Combinator;
import com.jayantkrish.jklol.ccg.DependencyStructure;
import com.jayantkrish.jklol.ccg.HeadedSyntacticCategory;
import com.jayantkrish.jklol.ccg.IndexedPredicate;
import com.jayantkrish.jklol.ccg.LexiconEntry;
import com.jayantkrish.jklol.ccg.lambda.ApplicationExpression;
import com.jayantkrish.jklol.ccg.lambda.ConstantExpression;
import com.jayantkrish.jklol.ccg.lambda.Expression;
import com.jayantkrish.jklol.ccg.lambda.ExpressionParser;
import com.jayantkrish.jklol.ccg.lambda.LambdaExpression;
import com.jayantkrish.jklol.ccg.lambda.QuantifierExpression;
import com.jayantkrish.jklol.ccg.pattern.CcgPattern;
import com.jayantkrish.jklol.ccg.pattern.CcgPatternUtils;
import com.jayantkrish.jklol.cli.AbstractCli;
import com.jayantkrish.jklol.cvsm.ccg.CcgParseAugmenter;
import com.jayantkrish.jklol.cvsm.ccg.TemplateCcgParseAugmenter;
import com.jayantkrish.jklol.util.IoUtils;

import edu.cmu.ml.rtw.us.UniversalSchemaParseUtils;
import edu.cmu.ml.rtw.users.jayantk.ccg.CcgParseUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

/**
 * A command-line tool whose mode is picked by which input option is present. The mode methods and
 * helpers are all static and pass the parse tree and the mention index set as arguments, so the
 * instance holds only the option specs.
 */
public class ParseToLf extends AbstractCli {

  /**
   * These four input options are alternatives; run uses only the first one present, checked in
   * this order.
   */
  private OptionSpec<String> parseJson;
  private OptionSpec<String> queryJson;
  private OptionSpec<String> trainingJson;
  private OptionSpec<String> testJson;

  /**
   * The template and transformation files are needed by every mode, while the extraction pattern
   * file is read only in the testJson mode.
   */
  private OptionSpec<String> lfTemplates;
  private OptionSpec<String> syntaxTransformations;
  private OptionSpec<String> testExtractionPatterns;

    public ParseToLf() {
      super();	
    }

    @Override
    public void initializeOptions(OptionParser optionParser) {
      // Only lfTemplates and syntaxTransformations are marked required, so joptsimple rejects a
      // command line missing either of them, while missing input options are not rejected here.
      parseJson = optionParser.accepts("parseJson", "File containing CCG parsed and mention annotated sentences, in JSON format")
                                    .withRequiredArg().ofType(String.class);																		
      queryJson = optionParser.accepts("queryJson", "File containing CCG parsed queries against Freebase, in JSON format")
                                    .withRequiredArg().ofType(String.class);																		
      trainingJson = optionParser.accepts("trainingJson", "File containing CCG parsed and mention annotated sentences, in JSON format")
                                    .withRequiredArg().ofType(String.class);	
      testJson = optionParser.accepts("testJson", "File containing CCG parsed and mention annotated sentences, in JSON format")
                                    .withRequiredArg().ofType(String.class);	
      lfTemplates = optionParser.accepts("lfTemplates")
                                  .withRequiredArg().ofType(String.class).required();
      syntaxTransformations = optionParser.accepts("syntaxTransformations")
                                  .withRequiredArg().ofType(String.class).required();
      testExtractionPatterns = optionParser.accepts("testExtractionPatterns")
                                  .withRequiredArg().ofType(String.class);                                    
    }
    
    @Override
    public void run(OptionSet options) {   
      // The augmenter is built once and shared by every sentence or query the chosen mode
      // processes.
      CcgParseAugmenter augmenter = TemplateCcgParseAugmenter.parseFrom(
                                         IoUtils.readLines(options.valueOf(lfTemplates)), true);
      // The transformation file must hold exactly one pattern: Iterables.getOnlyElement throws if
      // it holds none or more than one.
      CcgPattern transformation = Iterables.getOnlyElement(readSyntaxPatterns(options.valueOf(syntaxTransformations)));
      
      // If none of the four input options is given, no branch runs and the tool prints nothing.
      if (options.has(parseJson)) {
    	  runSentenceExtraction(options.valueOf(parseJson), augmenter, transformation);
      } else if (options.has(queryJson)) {
        runQueryExtraction(options.valueOf(queryJson), augmenter, transformation);
      } else if (options.has(trainingJson)) {
        runTrainingExtraction(options.valueOf(trainingJson), augmenter, transformation);
      } else if (options.has(testJson)) {
        // The extraction patterns are read only in this branch, after the shared setup.
        List<CcgPattern> extractionPatterns = readSyntaxPatterns(options.valueOf(testExtractionPatterns));
        runTestExtraction(options.valueOf(testJson), augmenter, transformation, extractionPatterns);        
      }
    }
  
    /**
     * Reads a gzip file with one JSON sentence per line, decoded with the platform default
     * charset. For each sentence it takes the first transformation match, adds logical forms and
     * annotates the mentions. It then grows the mention index set, builds a simplified copy of the
     * tree and prints bound logical forms from both trees.
     */
    private static void runSentenceExtraction(String parseJsonFilename, CcgParseAugmenter augmenter,
                                   CcgPattern transformation) {
      // The three streams are closed together by try-with-resources whether the loop ends normally
      // or throws.
      try (InputStream fileInputStream = new FileInputStream(parseJsonFilename);
           InputStream gzipStream = new GZIPInputStream(fileInputStream);
           BufferedReader reader = new BufferedReader(new InputStreamReader(gzipStream, Charset.defaultCharset().name()))) {
        Gson gson = ParseToLf.getGson();

        String line;
        // Malformed JSON lines and sentences whose parse has no match are skipped. Any other
        // exception ends the run through the outer catch.
        while ((line = reader.readLine()) != null) {
          try {
            MentionAnnotatedWarcSentence sentence = gson.fromJson(line, MentionAnnotatedWarcSentence.class);
                
            // Only the first match of the transformation is used. A sentence whose parse has no
            // match is skipped, and the run goes on with the next line.
            CcgParse parse = Iterables.getFirst(transformation.match(sentence.getParse()), null);
            if (parse == null) {
              continue;
            }
            CcgParse augmentedParse = augmenter.addLogicalForms(parse);
            
            // The four mention arrays are parallel and indexed by mention. End indexes are
            // exclusive, so a mention over words 3 and 4 has start 3 and end 5 and is passed as
            // the inclusive span 3..4.
            String[] mentions = sentence.getMentions();
            String[] mentionIds = sentence.getMentionsIds();
            int[] mentionStarts = sentence.getMentionStartIndexes();
            int[] mentionEnds = sentence.getMentionEndIndexes();
          
          	// add logical forms for each mention in the sentence
            Set<Integer> mentionIndexAccumulator = Sets.newHashSet();
            // Noun annotation runs before adjective annotation for the same mention. Both write
            // into the same index set, and each returns a rebuilt tree that the next call takes as
            // input.
            for (int i = 0; i < mentions.length; i++) {
              augmentedParse = annotateNounMentionsInParse(augmentedParse, mentionStarts[i], mentionEnds[i] - 1, mentionIds[i], mentionIndexAccumulator);
              augmentedParse = annotateAdjectiveMentionsInParse(augmentedParse, mentionStarts[i], mentionEnds[i] - 1, mentionIds[i], mentionIndexAccumulator);
            }
          	// Find which other words need logical forms
            findAdditionalMentionIndexes(parse, mentionIndexAccumulator);
            // The augmented tree is passed as both the node and the whole parse, so dependency
            // lookups while simplifying always use the full tree.
            CcgParse simplifiedParse = simplifyParse(augmentedParse, augmentedParse, mentionIndexAccumulator);            

          	// extract the output logical forms
          	Set<Expression> extractedLfsFromParse = Sets.newHashSet();
          	// The same result set is given to both calls, so a logical form found in the augmented
          	// tree is not printed again when the simplified tree yields an equal one.
          	findAllBoundArguments(augmentedParse, mentionIndexAccumulator, extractedLfsFromParse, mentionIds, mentions);
          	findAllBoundArguments(simplifiedParse, mentionIndexAccumulator, extractedLfsFromParse, mentionIds, mentions);
          } catch (JsonSyntaxException syntaxException) {
            // just eat errors
          }
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    
    /**
     * A diagnostic mode that prints each sentence, its original and augmented syntactic parse, its
     * mentions and every lexicon entry of the augmented tree. Any exception for a line, including
     * a parse with no match, skips that line silently.
     */
    private static void runTrainingExtraction(String parseJsonFilename, CcgParseAugmenter augmenter,
                                       CcgPattern transformation) {
      try (InputStream fileInputStream = new FileInputStream(parseJsonFilename);
           InputStream gzipStream = new GZIPInputStream(fileInputStream);
           BufferedReader reader = new BufferedReader(new InputStreamReader(gzipStream, Charset.defaultCharset().name()))) {
        Gson gson = ParseToLf.getGson();

        String line;
        while ((line = reader.readLine()) != null) {
          try {
            MentionAnnotatedWarcSentence sentence = gson.fromJson(line, MentionAnnotatedWarcSentence.class);
                
            CcgParse parse = sentence.getParse();
            
            String[] mentions = sentence.getMentions();
            String[] mentionIds = sentence.getMentionsIds();
            int[] mentionStarts = sentence.getMentionStartIndexes();
            int[] mentionEnds = sentence.getMentionEndIndexes();            

            Set<Integer> mentionIndexAccumulator = Sets.newHashSet();
            for (int i = 0; i < mentions.length; i++) {
              // This first annotation pass runs on the raw parse, so the transformation pattern
              // below is matched against the tree with mentions already rewritten.
              parse = annotateNounMentionsInParse(parse, mentionStarts[i], mentionEnds[i] - 1, mentionIds[i], mentionIndexAccumulator);
              parse = annotateAdjectiveMentionsInParse(parse, mentionStarts[i], mentionEnds[i] - 1, mentionIds[i], mentionIndexAccumulator);
            }

            // If the pattern does not match, get(0) throws and the catch below drops the sentence.
            parse = transformation.match(parse).get(0);        
	        CcgParse augmentedParse = augmenter.addLogicalForms(parse);
                
            // A fresh set is used for the second pass because the indexes collected in the first
            // pass are not read anywhere.
            mentionIndexAccumulator = Sets.newHashSet();
            for (int i = 0; i < mentions.length; i++) {
              augmentedParse = annotateNounMentionsInParse(augmentedParse, mentionStarts[i], mentionEnds[i] - 1, mentionIds[i], mentionIndexAccumulator);
              augmentedParse = annotateAdjectiveMentionsInParse(augmentedParse, mentionStarts[i], mentionEnds[i] - 1, mentionIds[i], mentionIndexAccumulator);
            }

            System.out.println("Sentence: " + sentence.getSentence());
            System.out.println("Original Parse: " + sentence.getParse().getSyntacticParse());
            System.out.println("Parse: " + augmentedParse.getSyntacticParse());
            System.out.println("Mentions: " + Arrays.toString(sentence.getMentions()));
            for (LexiconEntry entry : augmentedParse.getSpannedLexiconEntries()) {
              System.out.println("   " + entry);
            }

          } catch (Exception e) {
            // just eat errors
          }
        }
      } catch (IOException e2) {
        System.err.println(e2);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }


    /**
     * Like the sentence mode up to mention annotation, but instead of searching for bound
     * arguments it prints the logical form of every subtree matched by any extraction pattern,
     * with no query filter and no leading column.
     */
    private static void runTestExtraction(String parseJsonFilename, CcgParseAugmenter augmenter,
                                       CcgPattern transformation, List<CcgPattern> extractionPatterns) {
      try (InputStream fileInputStream = new FileInputStream(parseJsonFilename);
           InputStream gzipStream = new GZIPInputStream(fileInputStream);
           BufferedReader reader = new BufferedReader(new InputStreamReader(gzipStream, Charset.defaultCharset().name()))) {
        Gson gson = ParseToLf.getGson();

        String line;
        while ((line = reader.readLine()) != null) {
          try {
            MentionAnnotatedWarcSentence sentence = gson.fromJson(line, MentionAnnotatedWarcSentence.class);
                
            CcgParse parse = Iterables.getFirst(transformation.match(sentence.getParse()), null);
            if (parse == null) {
              continue;
            }
            CcgParse augmentedParse = augmenter.addLogicalForms(parse);
            
            String[] mentions = sentence.getMentions();
            String[] mentionIds = sentence.getMentionsIds();
            int[] mentionStarts = sentence.getMentionStartIndexes();
            int[] mentionEnds = sentence.getMentionEndIndexes();
          
          	// add logical forms for each mention in the sentence
            Set<Integer> mentionIndexAccumulator = Sets.newHashSet();
            for (int i = 0; i < mentions.length; i++) {
              augmentedParse = annotateNounMentionsInParse(augmentedParse, mentionStarts[i], mentionEnds[i] - 1, mentionIds[i], mentionIndexAccumulator);
              augmentedParse = annotateAdjectiveMentionsInParse(augmentedParse, mentionStarts[i], mentionEnds[i] - 1, mentionIds[i], mentionIndexAccumulator);
            }
          	// print the logical forms of all subtrees matching an extraction pattern
          	for (CcgPattern extractionPattern : extractionPatterns) {
          	  // A match whose logical form cannot be built is skipped by the empty catch, and the
          	  // remaining matches are still tried.
          	  for (CcgParse match : extractionPattern.match(augmentedParse)) {
          	    try {
                  Expression lf = match.getLogicalForm(false);
                  if (lf != null) {
                    printLf(lf, mentionIds, mentions, false, "");
                  }
          	    } catch (Exception e) {
          	    }
          	  }
          	}
          } catch (JsonSyntaxException syntaxException) {
            // just eat errors
          }
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Unlike the other modes, the query file is plain text holding a single JSON array, so all its
     * lines are joined back together before decoding.
     */
    private static void runQueryExtraction(String queryJsonFilename, CcgParseAugmenter augmenter,
                                         CcgPattern transformation) {
      String inputString = Joiner.on("\n").join(IoUtils.readLines(queryJsonFilename));
      Gson gson = ParseToLf.getGson();
      List<QueryJson> queries = gson.fromJson(inputString, new TypeToken<List<QueryJson>>(){}.getType());

      for (QueryJson query : queries) {
        if (query.getParse() != null) {
          // Here a query whose parse has no match makes get(0) throw, and nothing in this method
          // catches it.
          CcgParse parse = transformation.match(query.getParse()).get(0);
          CcgParse augmentedParse = augmenter.addLogicalForms(parse);

          System.out.println(query.getUtterance());
          System.out.println(parse.getSyntacticParse());

          // A full logical form is printed simplified. If there is none, each partial logical form
          // is printed with its span start and end so the pieces that failed to combine can be
          // seen.
          Expression lf = augmentedParse.getLogicalForm(false);
          if (lf != null) {
            System.out.println(lf.simplify());
          } else {
            System.out.println("NO LF: ");
            for (CcgParse.SpannedExpression partialLf : augmentedParse.getSpannedLogicalForms(false)) {
              System.out.println("  " + partialLf.getSpanStart() + " " + partialLf.getSpanEnd() + " " 
                  + partialLf.getExpression().simplify());
            }
          }
        } else {
          System.out.println("no ccg parse");
        }
      }
    }
    
    /**
     * ADJECTIVE is put into canonical form because the annotators compare it with terminal
     * categories by equals. The other categories are parsed as written and are compared by equals
     * or isUnifiableWith.
     */
    private static final HeadedSyntacticCategory ADJECTIVE = HeadedSyntacticCategory.parseFrom("(N{0}/N{0}){1}").getCanonicalForm();
    private static final HeadedSyntacticCategory DET = HeadedSyntacticCategory.parseFrom("(NP{0}/N{0}){1}");
    private static final HeadedSyntacticCategory PREP = HeadedSyntacticCategory.parseFrom("(PP{0}/NP{1}){0}");
    private static final HeadedSyntacticCategory TRANS_VERB = HeadedSyntacticCategory.parseFrom("((S[0]{0}\\NP{1}){0}/NP{2}){0}");
    private static final HeadedSyntacticCategory NMOD = HeadedSyntacticCategory.parseFrom("(NP{0}\\NP{0}){1}");
    private static final HeadedSyntacticCategory COMMA = HeadedSyntacticCategory.parseFrom(",{0}");
    private static final HeadedSyntacticCategory NOUN = HeadedSyntacticCategory.parseFrom("N{0}");
    private static final HeadedSyntacticCategory NP = HeadedSyntacticCategory.parseFrom("NP{0}");    
    /**
     * Each entry is a one-word list compared with a lexicon entry's whole word list, so multi-word
     * entries never count as is-a verbs.
     */
    private static final Set<List<String>> IS_A_VERBS = Sets.newHashSet(Arrays.asList("is"), Arrays.asList("was"), Arrays.asList("are"));

    /**
     * Turns each entailed relation instance into an application of the relation name to the quoted
     * argument ids, so relation r with arguments a and b becomes (r "a" "b"), and prints it
     * unfiltered. Any exception stops the loop and prints nothing more.
     */
    private static void runTrainingExtraction(CcgParse augmentedParse, String[] mentionIds, String[] mentions) {
      try {
        CcgParseUtils.ExtractionAugmentedCcgParse parse = UniversalSchemaParseUtils.getEntailedRelationInstancesFromParse(augmentedParse);
        for (CcgParseUtils.MentionRelationInstance instance : parse.getExtractedMentionRelations()) {
          List<String> quotedIds = Lists.newArrayList();
          for (String id : instance.getMentionArguments()) {
            quotedIds.add("\"" + id + "\"");
          }
          Expression lf = ExpressionParser.lambdaCalculus().parseSingleExpression(
              "(" + instance.getRelationName() + " " + Joiner.on(" ").join(quotedIds) + ")");
          printLf(lf, instance.getMentionArguments(), mentionIds, mentions, false, "");
        }              
      } catch (Exception e) {
      }            
    }
    

    /**
     * Finds the node whose span is exactly spanStart..spanEnd and replaces it with a terminal that
     * keeps its words, tags, heads and dependencies. An atomic node gets a mention logical form
     * and its indexes are recorded. A non-atomic node is still collapsed but gets no logical form,
     * and no indexes are added.
     */
    private static CcgParse annotateNounMentionsInParse(CcgParse parse, int spanStart, int spanEnd, String mentionId,
                                  Set<Integer> mentionIndexAccumulator) {
      if ((parse.getSpanStart() == spanStart) && (parse.getSpanEnd() == spanEnd)) {
        HeadedSyntacticCategory cat = parse.getHeadedSyntacticCategory();

        Expression logicalForm = null;
        if (cat.isAtomic()) {
          logicalForm = ExpressionParser
            .lambdaCalculus().parseSingleExpression("(lambda x ((mention \"" + mentionId + "\") x))");
        }
        if (logicalForm != null) {
        	for (int i = spanStart; i <= spanEnd; i++) {
        		mentionIndexAccumulator.add(i);
        	}
        }
        // The category gets one empty assignment entry for each unique variable of the syntactic
        // category.
        int numAssignments = cat.getUniqueVariables().length;

        CcgCategory lexiconEntry = new CcgCategory(cat, logicalForm, Collections.emptyList(),
            Collections.emptyList(), Collections.emptyList(), Collections.nCopies(numAssignments, Sets.newHashSet()));
        return CcgParse.forTerminal(cat, lexiconEntry, parse.getSpannedLexiconTriggerWords(),
                parse.getSpannedPosTags(), parse.getSemanticHeads(), parse.getNodeDependencies(),
                parse.getSpannedWords(), parse.getNodeProbability(), parse.getUnaryRule(), parse.getSpanStart(),
                parse.getSpanEnd());
      } else if (parse.isTerminal()) {
        // A terminal that does not match the span exactly is returned unchanged.
        return parse;
      } else {
        // Determine which child of this node is the ancestor of the target span.
        CcgParse left = parse.getLeft();
        CcgParse right = parse.getRight();
        // Descends only into a child that holds the whole span. If the span crosses the split
        // between the children, for example children 0..2 and 3..5 with a mention 2..3, neither
        // branch runs and the node is rebuilt unchanged.
        if (left.getSpanStart() <= spanStart && left.getSpanEnd() >= spanEnd) {
          left = annotateNounMentionsInParse(left, spanStart, spanEnd, mentionId, mentionIndexAccumulator);
        } else if (right.getSpanStart() <= spanStart && right.getSpanEnd() >= spanEnd) {
          right = annotateNounMentionsInParse(right, spanStart, spanEnd, mentionId, mentionIndexAccumulator);
        }

        // The node is rebuilt rather than edited, keeping its category, heads, dependencies and
        // combinator around the possibly replaced child.
        return CcgParse.forNonterminal(parse.getHeadedSyntacticCategory(), parse.getSemanticHeads(),
            parse.getNodeDependencies(), parse.getNodeProbability(), left, right, parse.getCombinator(),
            parse.getUnaryRule(), parse.getSpanStart(), parse.getSpanEnd());
      }
    }
    
    /**
     * Handles a mention made only of adjectives. Every word in the span must be a terminal in the
     * canonical N/N category, and all of them must have the same set of modified words. Otherwise
     * the parse comes back unchanged.
     */
    private static CcgParse annotateAdjectiveMentionsInParse(CcgParse parse, int spanStart, int spanEnd, String mentionId,
                                                           Set<Integer> mentionIndexAccumulator) {
      // The words in the span might modify different words in the sentence.
      // We can disambiguate which nouns we should bind in this case so long as the innermost
      // term that the adjectives modify is a noun and included in this logical form
      Set<Integer> modifiedWordIndexes = null;
      // For example, words 2 and 3 that both modify only word 4 give the set {4}. If word 2
      // modified {3, 4} while word 3 modified {4}, the sets differ and the loop returns early.
      for (int i = spanStart; i <= spanEnd; i++) {
        HeadedSyntacticCategory cat = parse.getParseForSpan(i, i).getHeadedSyntacticCategory();
        boolean success = false;
        if (cat.equals(ADJECTIVE)) {
          Set<Integer> curModifiedWords = Sets.newHashSet();
          for (DependencyStructure dep : parse.getDependenciesWithHeadWord(i)) {
            curModifiedWords.add(dep.getObjectWordIndex());
          }
          if (modifiedWordIndexes == null) {
            modifiedWordIndexes = curModifiedWords;
            success = true;
          } else if (curModifiedWords.equals(modifiedWordIndexes)) {
            success = true;
          }
        }
        if (!success) {
          return parse;
        }
      }
      if (modifiedWordIndexes.size() == 0) {
        return parse;
      }
      // The last word will be the noun
      int maxModifiedWordInd = Collections.max(modifiedWordIndexes);
      // With the set {4}, lastModifiedWord is 4, the highest modified index.
      return reannotateAdjective(parse, spanStart, spanEnd, maxModifiedWordInd, mentionId, mentionIndexAccumulator);
    }

    /**
     * Walks down to the smallest node covering both spanStart and lastModifiedWord. There it
     * splits off the modifier span as a single new N/N terminal carrying a mention logical form
     * that links the mention to the modified variable through a word relation.
     */
    private static CcgParse reannotateAdjective(CcgParse parse, int spanStart, int spanEnd, int lastModifiedWord,
                                          String mentionId, Set<Integer> mentionIndexAccumulator) {
      if (parse.isTerminal()) {
        HeadedSyntacticCategory cat = parse.getHeadedSyntacticCategory();
        // A terminal reached here is rewritten only if it is itself an N/N word; any other
        // terminal is returned unchanged.
        if (cat.equals(ADJECTIVE)) {
          Expression logicalForm = ExpressionParser.lambdaCalculus()
            .parseSingleExpression("(lambda f (lambda x (and (f x) (exists y (and ((mention \"" + mentionId + "\") y) ((word-rel \"special:N/N\") y x))))))");
          int numAssignments = cat.getUniqueVariables().length;
          
          CcgCategory lexiconEntry = new CcgCategory(cat, logicalForm, Collections.emptyList(),
            Collections.emptyList(), Collections.emptyList(), Collections.nCopies(numAssignments, Sets.newHashSet()));
          for (int i = spanStart; i <= spanEnd; i++) {
            mentionIndexAccumulator.add(i);
          }
          return CcgParse.forTerminal(cat, lexiconEntry, parse.getSpannedLexiconTriggerWords(),
            parse.getSpannedPosTags(), parse.getSemanticHeads(), parse.getNodeDependencies(),
            parse.getSpannedWords(), parse.getNodeProbability(), parse.getUnaryRule(), parse.getSpanStart(),
            parse.getSpanEnd());          
        } else {
          return parse;
        }
      } else {
        CcgParse left = parse.getLeft();
        CcgParse right = parse.getRight();

        boolean inSubtree = false;
        // A child is chosen only if it covers spanStart through lastModifiedWord, so the descent
        // stops at the lowest node holding both the modifiers and the noun.
        if (left.getSpanStart() <= spanStart && left.getSpanEnd() >= lastModifiedWord) {
          inSubtree = true;
          left = reannotateAdjective(left, spanStart, spanEnd, lastModifiedWord, mentionId, mentionIndexAccumulator);
        } else if (right.getSpanStart() <= spanStart && right.getSpanEnd() >= lastModifiedWord) {
          inSubtree = true;
          right = reannotateAdjective(right, spanStart, spanEnd, lastModifiedWord, mentionId, mentionIndexAccumulator);
        }

        if (inSubtree) {
          return CcgParse.forNonterminal(parse.getHeadedSyntacticCategory(), parse.getSemanticHeads(),
            parse.getNodeDependencies(), parse.getNodeProbability(), left, right, parse.getCombinator(),
            parse.getUnaryRule(), parse.getSpanStart(), parse.getSpanEnd());
        } else {
          // The part of this node after the modifiers, up to the modified word
          CcgParse parseWithoutModifiers = parse.getParseForSpan(spanEnd + 1, lastModifiedWord);
          // Rewriting needs this node to start exactly at the mention and the remainder to end at
          // the modified word. Otherwise the node is returned unchanged.
          if (parse.getSpanStart() == spanStart && parseWithoutModifiers.getSpanEnd() == lastModifiedWord) {
            // At this point, we know the last modifier can be rebuilt with our adj category.
            int startInd = spanStart - parse.getSpanStart();
            // The offsets are relative to this node's start. For a node starting at word 2 and
            // modifiers 2..3, startInd is 0 and endInd is 2, which selects the two modifier words.
            int endInd = (spanEnd + 1) - parse.getSpanStart();

            List<String> lexiconTriggerWords = parse.getSpannedLexiconTriggerWords().subList(startInd, endInd);
            List<String> posTags = parse.getSpannedPosTags().subList(startInd, endInd);
            List<String> words = parse.getSpannedWords().subList(startInd, endInd);

            Expression logicalForm = ExpressionParser.lambdaCalculus()
                .parseSingleExpression("(lambda f (lambda x (and (f x) (exists y (and ((mention \"" + mentionId + "\") y) ((word-rel \"special:N/N\") y x))))))");
            int numAssignments = ADJECTIVE.getUniqueVariables().length;
        
            CcgCategory lexiconEntry = new CcgCategory(ADJECTIVE, logicalForm, Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), Collections.nCopies(numAssignments, Sets.newHashSet()));

            // The joined modifier words form one head predicate placed at the last modifier's
            // index, so "New York" over words 2..3 becomes the predicate "New York" at index 3.
            String headPredicate = Joiner.on(" ").join(words);
            Set<IndexedPredicate> semanticHeads = Sets.newHashSet(new IndexedPredicate(headPredicate, spanEnd));
            CcgParse mentionAdjective = CcgParse.forTerminal(ADJECTIVE, lexiconEntry, lexiconTriggerWords,
                posTags, semanticHeads, Collections.emptyList(), words, 1.0, null, spanStart, spanEnd);

            // These dependencies replace the node's own. Each links the new adjective head to one
            // semantic head of the remainder, as argument 1.
            List<DependencyStructure> deps = Lists.newArrayList();
            for (IndexedPredicate rightHead : parseWithoutModifiers.getSemanticHeads()) {
              deps.add(new DependencyStructure(headPredicate, spanEnd, ADJECTIVE, rightHead.getHead(), rightHead.getHeadIndex(), 1));
            }

            
            for (int i = spanStart; i <= spanEnd; i++) {
              mentionIndexAccumulator.add(i);
            }
            // The parent keeps its category, semantic heads, combinator and probability, but its
            // children become the new adjective terminal and the remainder subtree.
            return CcgParse.forNonterminal(parse.getHeadedSyntacticCategory(), parse.getSemanticHeads(), deps,
              parse.getNodeProbability(), mentionAdjective, parseWithoutModifiers, parse.getCombinator(),
              parse.getUnaryRule(), parse.getSpanStart(), parse.getSpanEnd());
          } else {
            return parse;
          }
        }
      }
    }

    /**
     * Adds indexes implied by is-a sentences and appositives, then calls itself again while the
     * set keeps growing. Indexes come only from the parse's own words, so the recursion stops once
     * a round adds nothing.
     */
    private static void findAdditionalMentionIndexes(CcgParse parse, Set<Integer> mentionIndexes) {
    	int numMentions = mentionIndexes.size();

    	// The word index list and the lexicon entry list are read in parallel, so entry i is
    	// assumed to be at word index lexiconEntryIndexes.get(i).
    	List<Integer> lexiconEntryIndexes = parse.getWordIndexesWithLexiconEntries();
    	List<LexiconEntry> lexiconEntries = parse.getSpannedLexiconEntries(); 
    	for (int i = 0; i < lexiconEntries.size(); i++) {
    		LexiconEntry lexiconEntry = lexiconEntries.get(i);

    		// Only single-word is, was or are entries whose syntax unifies with the transitive
    		// verb category take part.
    		if (IS_A_VERBS.contains(lexiconEntry.getWords()) && TRANS_VERB.isUnifiableWith(lexiconEntry.getCategory().getSyntax())) {
    			// Argument numbers 1 (subject) and 2 (object) map to slots 0 and 1. Each slot
    			// counts its dependencies and how many of them point at mention words.
    			int[] numArgs = {0, 0};
    			int[] numBoundArgs = {0, 0};
    			for (DependencyStructure dep : parse.getDependenciesWithHeadWord(lexiconEntryIndexes.get(i))) {
    			  int argIndex = dep.getArgIndex();
    			  numArgs[argIndex - 1]++;
    			  if (mentionIndexes.contains(dep.getObjectWordIndex())) {
    			    numBoundArgs[argIndex - 1]++;
    			  }
                }
    			for (int j = 0; j < 2; j++) {
    			  // When every dependency in one slot is bound, the objects in the other slot are
    			  // added. In "X is a city" with X a mention, the head of "city" joins the set. A
    			  // slot with no dependencies counts as fully bound, because 0 equals 0.
    			  if (numArgs[j] == numBoundArgs[j]) {
    				for (DependencyStructure dep : parse.getDependenciesWithHeadWord(lexiconEntryIndexes.get(i))) {
    				  if (dep.getArgIndex() != j + 1) {
    					mentionIndexes.add(dep.getObjectWordIndex());
    				  }
                    }
    			  }
    			}
    		}
    	}
    	
      // The appositive pass runs after the is-a pass in every round, so indexes added by one pass
      // are seen by the other in the next round.
      recursivelyIdentifyAppositives(parse, mentionIndexes);

    	// Repeat while we are still adding new mentions
    	if (mentionIndexes.size() > numMentions) {
    	  // The size is compared with the count taken on entry, so any growth triggers another
    	  // full round.
    	  findAdditionalMentionIndexes(parse, mentionIndexes);
    	}
    }
    
    /**
     * Visits children before parents and looks for the pattern NP over an NP or N, followed by an
     * NP\NP made of a comma and an NP or N, as in "X , the capital".
     */
    private static void recursivelyIdentifyAppositives(CcgParse parse, Set<Integer> mentionIndexes) {
      if (!parse.isTerminal()) {
        recursivelyIdentifyAppositives(parse.getLeft(), mentionIndexes);
        recursivelyIdentifyAppositives(parse.getRight(), mentionIndexes);
        
        if (parse.getHeadedSyntacticCategory().equals(NP) && 
            (parse.getLeft().getHeadedSyntacticCategory().equals(NP) ||
                parse.getLeft().getHeadedSyntacticCategory().equals(NOUN)) &&
         parse.getRight().getHeadedSyntacticCategory().equals(NMOD) &&
         !parse.getRight().isTerminal() && 
         parse.getRight().getLeft().getHeadedSyntacticCategory().equals(COMMA) &&
         (parse.getRight().getRight().getHeadedSyntacticCategory().equals(NP) ||
             parse.getRight().getRight().getHeadedSyntacticCategory().equals(NOUN))) {
        
           // If any of these are the mentions, the others must also be the mentions
          if (mentionIndexes.containsAll(parse.getRight().getRight().getHeadWordIndexes())) {
            // If the appositive's heads are all mentions, the heads of the left phrase are added.
            // The second check runs after this one, so it already sees those additions.
            mentionIndexes.addAll(parse.getLeft().getHeadWordIndexes());
          }
          if (mentionIndexes.containsAll(parse.getLeft().getHeadWordIndexes())) {
            mentionIndexes.addAll(parse.getRight().getRight().getHeadWordIndexes());
          }   
        }
      }
    }
    
    private static void generateTrainingDataFromDependencies(CcgParse parse, Set<Integer> mentionIndexes, Set<Integer> nounMentionIndexes) {
    }

    /**
     * Visits every node parent-first and prints the logical form of each node that passes four
     * tests. The node and all its descendants must have bound arguments, and some dependency must
     * come from a word that is neither a mention nor a determiner or preposition. The node's
     * category must also be atomic.
     */
    private static void findAllBoundArguments(CcgParse parse, Set<Integer> mentionIndexes, 
    		Set<Expression> logicalForms, String[] mentionIds, String[] mentionNames) {
      
      boolean allBound = allArgumentsBound(parse, parse, mentionIndexes);
      boolean allChildrenBound = allChildArgumentsBound(parse, parse, mentionIndexes);
      boolean containsDeps = false;
      List<HeadedSyntacticCategory> ignoreCats = Lists.newArrayList(DET, PREP);
      // The loop stops at the first dependency that counts. A bare mention phrase, or one with
      // only a determiner or preposition besides the mention, never sets containsDeps.
      for (DependencyStructure dep : parse.getAllDependencies()) {
        int headWordInd = dep.getHeadWordIndex();
        if (mentionIndexes.contains(headWordInd)) {
          continue;
        }
        boolean ignoreThisDep = false;
        for (HeadedSyntacticCategory ignoreCat : ignoreCats) {
          if (ignoreCat.isUnifiableWith(dep.getHeadSyntacticCategory())) {
            ignoreThisDep = true;
          }
        }        
        if (!ignoreThisDep) {
          containsDeps = true;
          break;
        }
      }
      boolean isAtomic = parse.getSyntacticCategory().isAtomic();
      Expression lf = null;
      
      if (allBound && allChildrenBound && containsDeps && isAtomic) {
        try {
          // Failure to build a logical form is treated like a null form, and the node is skipped.
          lf = parse.getLogicalForm(false);
        } catch (Exception e) {
        }
        if (lf != null) {
          Expression simplifiedLf = lf.simplify();
          boolean newLf = true;
          // Duplicates are judged by functionallyEquals against every stored form, not by set
          // membership, so each check scans all forms extracted so far.
          for (Expression alreadyExtractedLf : logicalForms) {
            if (alreadyExtractedLf.functionallyEquals(simplifiedLf)) {
              newLf = false;
              break;
            }
          }
          if (newLf) {
            logicalForms.add(simplifiedLf); 
            
            // The node's words are joined as the first output column and the query filter is on,
            // so only forms with enough mentions, categories and relations are printed.
            String queryStr = Joiner.on(" ").join(parse.getSpannedWords());
            printLf(simplifiedLf, mentionIds, mentionNames, true, queryStr);
          }
        }
      }     
      // Children are searched even after the parent printed, so nested constituents can each
      // produce a line.
      if (!parse.isTerminal()) {
        findAllBoundArguments(parse.getLeft(), mentionIndexes, logicalForms, mentionIds, mentionNames);
        findAllBoundArguments(parse.getRight(), mentionIndexes, logicalForms, mentionIds, mentionNames);
      }
    }

    /**
     * Builds a copy of the tree with unbound noun modifiers and determiners removed. Subtrees that
     * are terminal or fully bound are kept as they are, and children are simplified before their
     * parent is examined.
     */
    private static CcgParse simplifyParse(CcgParse parse, CcgParse wholeParse, Set<Integer> mentionIndexes) {
      if (parse.isTerminal()) {
        return parse;
      } else if (allChildArgumentsBound(parse, wholeParse, mentionIndexes)) {
        return parse;
      } else {
        CcgParse simplifiedLeft = simplifyParse(parse.getLeft(), wholeParse, mentionIndexes);
        CcgParse simplifiedRight = simplifyParse(parse.getRight(), wholeParse, mentionIndexes);
        
        if (parse.getSyntacticCategory().isAtomic()) {          
          // At an atomic node, an NP\NP right child with an unbound argument is dropped, and the
          // left child takes the parent's place.
          if (simplifiedRight.getHeadedSyntacticCategory().equals(NMOD) &&
              !allChildArgumentsBound(simplifiedRight, wholeParse, mentionIndexes)) {
            // Remove the nmod
            return simplifiedLeft;
          } else if (simplifiedLeft.getHeadedSyntacticCategory().equals(DET) &&
              !allChildArgumentsBound(simplifiedLeft, wholeParse, mentionIndexes)) {
            // remove the determiner
            return simplifiedRight;
          }
        }
        if (parse.getCombinator().getType() == Combinator.Type.FORWARD_APPLICATION) {
          if (simplifiedRight.getHeadedSyntacticCategory().isAtomic() &&
              !allChildArgumentsBound(simplifiedRight, wholeParse, mentionIndexes)) {
          }
        } else if (parse.getCombinator().getType() == Combinator.Type.BACKWARD_APPLICATION) {
        }
        
        // The node is rebuilt with its own category, heads and dependencies around the simplified
        // children.
        return CcgParse.forNonterminal(parse.getHeadedSyntacticCategory(), parse.getSemanticHeads(),
            parse.getNodeDependencies(), parse.getNodeProbability(), simplifiedLeft, simplifiedRight, parse.getCombinator(),
            parse.getUnaryRule(), parse.getSpanStart(), parse.getSpanEnd());
      }
    } 
    
    /**
     * True only if this node and every node below it pass allArgumentsBound; checking stops at the
     * first failure, and dependencies are looked up in wholeParse.
     */
    private static boolean allChildArgumentsBound(CcgParse parse, CcgParse wholeParse, 
        Set<Integer> mentionIndexes) {
      boolean allBound = allArgumentsBound(parse, wholeParse, mentionIndexes);
      if (!allBound) {
        return false;
      }
      if (!parse.isTerminal()) {
        return allChildArgumentsBound(parse.getLeft(), wholeParse, mentionIndexes) &&
            allChildArgumentsBound(parse.getRight(), wholeParse, mentionIndexes);
      }
      return true;
    }

    /**
     * Fails only when one of the node's head words has a dependency in the whole parse whose
     * object is outside boundHeads and whose single-word category is atomic. Arguments filled by
     * words with slash categories are ignored, and a node with no heads or dependencies passes.
     */
    private static boolean allArgumentsBound(CcgParse parse, CcgParse wholeParse, Set<Integer> boundHeads) {
      for (int headWord : parse.getHeadWordIndexes()) {
        for (DependencyStructure dep : wholeParse.getDependenciesWithHeadWord(headWord)) {
          int objWordInd = dep.getObjectWordIndex();
          if (!boundHeads.contains(objWordInd)) {
            if (wholeParse.getParseForSpan(objWordInd, objWordInd).getSyntacticCategory()
                .isAtomic()) {
              return false;
            }
          }
        }
      }

      return true;
    }
    
    /**
     * Collects the mention ids in the logical form by scanning its text, in order of appearance
     * and with repeats. A form whose text holds mention "m1" twice gives [m1, m1].
     */
    private static boolean printLf(Expression lf, String[] mentionIds, String[] mentions, boolean queryFilter,
        String initialFields) {
      List<String> foundMentionIds = Lists.newArrayList();
    	// Convert the logical form to a string to detect the mentions in the logical form
    	String resultString = lf.toString();
      Matcher matcher = Pattern.compile("mention \"([^\"]*)\"").matcher(resultString);
      while (matcher.find()) {
        foundMentionIds.add(matcher.group(1));
      }
      return printLf(lf, foundMentionIds, mentionIds, mentions, queryFilter, initialFields);
      
    }
    
    /**
     * Prints one tab-separated line for a logical form and returns whether it printed. Every
     * contained id must appear in mentionIds, because an id that is missing makes indexOf return
     * -1 and the array access throw.
     */
    private static boolean printLf(Expression lf, List<String> containedMentionIds, String[] mentionIds, 
                                 String[] mentions, boolean queryFilter, String initialFields) {

      Expression result = lf;
      // A lambda is applied to fresh variables, one per argument, and wrapped in an exists
      // quantifier, so the printed form is a closed statement.
      if (lf instanceof LambdaExpression) {
      	LambdaExpression lambdaExp = (LambdaExpression) lf;
      	List<ConstantExpression> arguments = ConstantExpression.generateUniqueVariables(lambdaExp.getArguments().size());
      	result = new QuantifierExpression("exists", arguments, new ApplicationExpression(lambdaExp, arguments));
      	result = result.simplify();
      }        
    	
      List<String> foundMentionIds = Lists.newArrayList();
      List<String> foundMentionNames = Lists.newArrayList();
      	for (int i = 0; i < containedMentionIds.size(); i++) {
      	  int index = Arrays.asList(mentionIds).indexOf(containedMentionIds.get(i));
      	  foundMentionIds.add(mentionIds[index]);
      	  foundMentionNames.add("\"" + mentions[index] + "\"");
      	}
    	
          String resultString = result.toString();
          List<String> catWords = Lists.newArrayList();
      // The quoted arguments of word-cat and word-rel terms are collected from the text of the
      // closed form, in order and with repeats.
      Matcher matcher = Pattern.compile("word-cat \"([^\"]*)\"").matcher(resultString);
          while (matcher.find()) {
    	    catWords.add(matcher.group(1));
          }
          List<String> relWords = Lists.newArrayList();
      matcher = Pattern.compile("word-rel \"([^\"]*)\"").matcher(resultString);
          while (matcher.find()) {
            relWords.add(matcher.group(1));
          }  
          // This only changes the printed text, putting each lambda variable in parentheses, so
          // "lambda x " becomes "lambda (x) ".
          resultString = Pattern.compile("lambda ([^ ]*) ").matcher(resultString).replaceAll("lambda ($1) ");

    	// Only print queries which could be mentions
          if (queryFilter && !((foundMentionIds.size() >= 2) && (catWords.size() > 0) && (relWords.size() > 0))) {
    		// With the filter on, a form is dropped unless it has at least two mention ids,
    		// counting repeats, and at least one word-cat term and one word-rel term.
    		return false;
    	}
    	// The columns are the optional leading field, the mention ids, the quoted mention names,
    	// the category words, the relation words and the form text. Values within a column are
    	// separated by spaces, and the leading column and its tab are left out when initialFields
    	// is empty.
    	StringBuilder sb = new StringBuilder();
    	if (initialFields.length() > 0) {
    	  sb.append(initialFields);
    	  sb.append("\t");
    	}
        sb.append(Joiner.on(" ").join(foundMentionIds));
        sb.append("\t");
        sb.append(Joiner.on(" ").join(foundMentionNames));
        sb.append("\t");
        sb.append(Joiner.on(" ").join(catWords));
        sb.append("\t");
        sb.append(Joiner.on(" ").join(relWords));
        sb.append("\t");
        sb.append(resultString);
        System.out.println(sb.toString());
        return true;
    }    
    
    /**
     * Builds the Gson used to decode both sentence lines and query arrays. HTML escaping is off,
     * and the Expression serializer and deserializer from ExtractLogicalForms are registered.
     */
    public static Gson getGson() {
      GsonBuilder builder = new GsonBuilder();
      builder.disableHtmlEscaping();
      builder.registerTypeAdapter(Expression.class, new ExtractLogicalForms.ExpressionSerializer());
      builder.registerTypeAdapter(Expression.class, new ExtractLogicalForms.ExpressionDeserializer());
      return builder.create();
    }
    
    /**
     * Reads a pattern file, dropping blank lines and lines whose trimmed text starts with '#'. A
     * '#' later in a line is kept.
     */
    private static List<CcgPattern> readSyntaxPatterns(String syntaxPatternFilename) {
      // Read in the CCG pattern
      StringBuilder patternStringBuilder = new StringBuilder();
      for (String line : IoUtils.readLines(syntaxPatternFilename)) {
        String trimmedLine = line.trim();
        if (!trimmedLine.startsWith("#") && trimmedLine.length() != 0) {
          patternStringBuilder.append(trimmedLine);
          patternStringBuilder.append("\n");
        }
      }
      // All remaining lines are parsed together, so the result can hold any number of patterns,
      // and callers check the count they need.
      return CcgPatternUtils.parseFrom(patternStringBuilder.toString());      
    }

    /**
     * The raw arguments go to AbstractCli.run, which reaches this class through initializeOptions
     * and run(OptionSet).
     */
    public static void main(String[] args) {
        new ParseToLf().run(args);
    }
}
