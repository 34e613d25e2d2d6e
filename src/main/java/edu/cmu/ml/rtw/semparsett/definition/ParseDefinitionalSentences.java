/*
 * Command-line tool that reads mention-annotated sentences as JSON, one per line, parses each with
 * a supertagging CCG parser and prints the resulting logical forms. For every line within the
 * length limit, it tags mentions with TestCcg, builds a sentence with unobserved supertags, parses
 * it and adds logical forms from a template file. For each parse it prints the sentence, the
 * syntactic parse and each maximal spanned logical form. When there is at least one form, it also
 * prints the first one simplified and the relation instances it entails.
 */
package edu.cmu.ml.rtw.semparsett.definition;

import com.google.common.primitives.Doubles;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.lambda.Expression;
import com.jayantkrish.jklol.ccg.supertag.ListSupertaggedSentence;
import com.jayantkrish.jklol.ccg.supertag.SupertaggedSentence;
import com.jayantkrish.jklol.ccg.supertag.Supertagger;
import com.jayantkrish.jklol.cli.AbstractCli;
import com.jayantkrish.jklol.cvsm.ccg.CcgParseAugmenter;
import com.jayantkrish.jklol.cvsm.ccg.TemplateCcgParseAugmenter;
import com.jayantkrish.jklol.util.IoUtils;

import edu.cmu.ml.rtw.us.preprocess.MentionAnnotatedWarcSentence;
import edu.cmu.ml.rtw.us.preprocess.ParseToLf;
import edu.cmu.ml.rtw.users.jayantk.ccg.CcgParseUtils;
import edu.cmu.ml.rtw.users.jayantk.ccg.MentionCcgParser;
import edu.cmu.ml.rtw.users.jayantk.ccg.MentionTaggedSentence;
import edu.cmu.ml.rtw.users.jayantk.ccg.SupertaggingMentionCcgParser;
import edu.cmu.ml.rtw.users.jayantk.ccg.TestCcg;
import edu.cmu.ml.rtw.users.jayantk.ccg.TypedMention;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

/**
 * Parses mention-annotated definitional sentences and prints their logical forms.
 */
public class ParseDefinitionalSentences extends AbstractCli {

    private OptionSpec<String> parser;
    private OptionSpec<String> supertagger;
    /**
     * Takes several values, separated by commas in a single argument, which are passed to the
     * supertagger as an array.
     */
    private OptionSpec<Double> multitagThresholds;
    private OptionSpec<String> lfTemplates;

    /**
     * The defaults -1 and Integer.MAX_VALUE are passed unchanged to the parser constructor.
     */
    private OptionSpec<Long> maxParseTimeMillis;
    private OptionSpec<Integer> maxChartSize;

    private OptionSpec<String> inputFile;

    /**
     * Sentences with more tokens than this are skipped; the default lets every sentence through.
     */
    private OptionSpec<Integer> maxSentenceLength;

    public ParseDefinitionalSentences() {
        super();
    }

    public void initializeOptions(OptionParser optionParser) {
        parser = optionParser.accepts("parser", "File containing serialized CCG parser.")
                .withRequiredArg().ofType(String.class).required();
        supertagger = optionParser.accepts("supertagger").withRequiredArg()
                .ofType(String.class).required();
        multitagThresholds = optionParser.accepts("multitagThreshold").withRequiredArg()
                .ofType(Double.class).withValuesSeparatedBy(',').required();
        lfTemplates = optionParser.accepts("lfTemplates").withRequiredArg().
                ofType(String.class).required();
        inputFile = optionParser.accepts("inputFile", "File containing mention-annotated "
                + "sentences, in JSON format.")
                .withRequiredArg().ofType(String.class).required();

        maxParseTimeMillis = optionParser.accepts("maxParseTimeMillis").withRequiredArg()
                .ofType(Long.class).defaultsTo(-1L);
        maxChartSize = optionParser.accepts("maxChartSize").withRequiredArg()
                .ofType(Integer.class).defaultsTo(Integer.MAX_VALUE);

        maxSentenceLength = optionParser.accepts("maxSentenceLength").withRequiredArg()
                .ofType(Integer.class).defaultsTo(Integer.MAX_VALUE);
    }

    @Override
    public void run(OptionSet options) {
        System.out.println("Reading models...");
        Supertagger supertaggerModel = IoUtils.readSerializedObject(options.valueOf(supertagger),
                Supertagger.class);
        double[] supertaggerThresholds = Doubles.toArray(options.valuesOf(multitagThresholds));

        MentionCcgParser semanticParser = IoUtils.readSerializedObject(
                options.valueOf(this.parser), MentionCcgParser.class);

        // Wraps the semantic parser with the supertagger and its thresholds, with the same
        // constructor arguments as SemparseTinkerToy apart from the option values.
        SupertaggingMentionCcgParser parser = new SupertaggingMentionCcgParser(
                semanticParser, -1,
                options.valueOf(maxParseTimeMillis), options.valueOf(maxChartSize), false, null,
                supertaggerModel, supertaggerThresholds);

        // Templates are read one per line from the lfTemplates file; the augmenter attaches
        // logical forms to each parse before they are printed.
        CcgParseAugmenter augmenter = TemplateCcgParseAugmenter.parseFrom(
                IoUtils.readLines(options.valueOf(lfTemplates)), false);

        System.out.println("Parsing...");
        // The reader is closed when reading ends, whether or not an exception is thrown.
        try (BufferedReader reader = new BufferedReader(new FileReader(options.valueOf(inputFile)))) {
            Gson gson = ParseToLf.getGson();
            String line;

            while ((line = reader.readLine()) != null) {
                try {
                    // A line that is not valid JSON throws JsonSyntaxException, which is caught
                    // per line so that line is skipped; any other exception ends the whole run at
                    // the outer catch.
                    MentionAnnotatedWarcSentence sentence = gson.fromJson(line,
                            MentionAnnotatedWarcSentence.class);
                    List<String> tokens = Arrays.asList(sentence.getTokens());
                    // The normalized POS tags are used both for mention tagging and for the parser
                    // input.
                    List<String> posTags = Arrays.asList(sentence.getPosTagsNormalized());

                    // The length test runs before mention tagging and parsing, so long sentences
                    // cost nothing beyond JSON decoding.
                    if (tokens.size() > options.valueOf(maxSentenceLength)) {
                        continue;
                    }

                    List<TypedMention> typedMentions = TestCcg.tagMentionsInSentenceUsingKod(tokens,
                            posTags, false);

                    SupertaggedSentence taggedSentence = ListSupertaggedSentence
                            .createWithUnobservedSupertags(tokens, posTags);

                    MentionTaggedSentence mentionSentence = new MentionTaggedSentence(
                            taggedSentence, null, typedMentions);

                    // A null parse prints nothing for this sentence, not even the blank separator
                    // line.
                    CcgParse parse = parser.parse(mentionSentence, null);
                    if (parse != null) {
                        parse = augmenter.addLogicalForms(parse);
                        System.out.println(sentence.getSentence());
                        System.out.println(parse.getSyntacticParse());
                        // Only the maximal spans are listed, so a form nested inside a larger
                        // printed span is not printed again.
                        List<CcgParse.SpannedExpression> expressions = parse.getMaximalSpannedLogicalForms(false);
                        for (CcgParse.SpannedExpression expr : expressions) {
                            System.out.println(expr);
                        }
                        if (expressions.size() > 0) {
                            // Only the first listed expression is simplified; its entailed
                            // relation instances are printed just below it.
                            Expression leftmostExpression = expressions.get(0).getExpression().simplify();
                            sentence.addLogicalForm(leftmostExpression);
                            System.out.println(leftmostExpression);
                            System.out.println(
                                    CcgParseUtils.getEntailedRelationInstances(leftmostExpression));
                        }
                        // A blank line ends the output of each parsed sentence.
                        System.out.println();
                    }
                } catch (JsonSyntaxException e) {
                    // Ignore lines that are not JSON.
                }
            }
        } catch (Exception e) {
            // Errors reading a model file or the input file, and any error while parsing, end the
            // program with an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) {
        (new ParseDefinitionalSentences()).run(args);
    }
}
