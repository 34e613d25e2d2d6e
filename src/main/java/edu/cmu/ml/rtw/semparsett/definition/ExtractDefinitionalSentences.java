/*
 * Command-line tool that reads WARC documents together with a TSV file of mention annotations and
 * prints sentences that look like definitions. A sentence qualifies when it begins with an
 * optional determiner, a noun phrase, the verb "is", "are" or "was", optional adverbs and then a
 * determiner; the allSentences flag prints every sentence instead. Sentences are printed as JSON
 * by default, or as plain sentence text with the plaintext flag.
 */
package edu.cmu.ml.rtw.semparsett.definition;

import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.jayantkrish.jklol.cli.AbstractCli;

import edu.cmu.ml.rtw.us.preprocess.MentionAnnotatedWarc;
import edu.cmu.ml.rtw.us.preprocess.MentionAnnotatedWarcIterator;
import edu.cmu.ml.rtw.us.preprocess.MentionAnnotatedWarcSentence;
import edu.cmu.ml.rtw.us.preprocess.ParseToLf;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

public class ExtractDefinitionalSentences extends AbstractCli {

    private OptionSpec<String> warcFilename;
    private OptionSpec<String> mentionTsvFilename;
    private OptionSpec<Void> allSentences;
    private OptionSpec<Void> plaintext;

    /**
     * Only these three lower-cased verb forms count as the copula of a definition.
     */
    private final Set<String> beForms = Sets.newHashSet(Arrays.asList("is", "are", "was"));

    public ExtractDefinitionalSentences() {
        super();
    }

    public void initializeOptions(OptionParser parser) {
        warcFilename = parser.accepts("warcFile").withRequiredArg()
                .ofType(String.class).required();
        mentionTsvFilename = parser.accepts("mentionTsvFile").withRequiredArg()
                .ofType(String.class).required();
        allSentences = parser.accepts("allSentences");
        plaintext = parser.accepts("plaintext");
    }

    @Override
    public void run(OptionSet options) {
        try {
            Gson gson = ParseToLf.getGson();

            MentionAnnotatedWarcIterator iter = MentionAnnotatedWarcIterator
                    .fromFilenames(options.valueOf(warcFilename), options.valueOf(mentionTsvFilename));
            while(iter.hasNext()) {
                MentionAnnotatedWarc warc = iter.next();
                // Documents returned as null are skipped instead of ending the loop.
                if (warc == null) { continue; }

                for (MentionAnnotatedWarcSentence sent : warc.getMentionAnnotatedSentences()) {
                    if (options.has(allSentences) || isDefinitionalSentence(sent)) {
                        if (options.has(plaintext)) {
                            System.out.println(sent.getSentence());
                        } else {
                            System.out.println(gson.toJson(sent));
                        }
                    }

                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Matches on POS tags: "The cat is a mammal" tagged DT NN VBZ DT gives a noun phrase at index
     * 1, "is" at 2 and DT at 3, so it returns true; "Cats sleep" fails because "sleep" is not a
     * listed be-form.
     */
    private boolean isDefinitionalSentence(MentionAnnotatedWarcSentence sent) {
        String[] tokens = sent.getTokens();
        String[] posTags = sent.getPosTags();

        int npStartInd = 0;
        // The length check keeps posTags[0] from being read on an empty sentence.
        if (tokens.length > 0 && posTags[0].equals("DT")) {
            npStartInd = 1;
        }

        int npEndInd = npStartInd;
        // The noun phrase is the longest run of noun, adjective or coordinating-conjunction tags.
        while (npEndInd < tokens.length
                && (posTags[npEndInd].startsWith("NN") ||
                posTags[npEndInd].startsWith("JJ") ||
                posTags[npEndInd].startsWith("CC"))) {
            npEndInd++;
        }

        // Requires the run to be non-empty, so a sentence starting with the verb does not match.
        if (npEndInd < tokens.length && posTags[npEndInd].startsWith("VB")
                && npEndInd - npStartInd > 0) {
            String lowerToken = tokens[npEndInd].toLowerCase();
            if (beForms.contains(lowerToken)) {
                int nextInd = npEndInd + 1;
                // Adverbs between the verb and the determiner are skipped, as in "is usually a".
                while (nextInd < tokens.length && posTags[nextInd].startsWith("RB")) {
                    nextInd++;
                }
                if (nextInd < tokens.length && posTags[nextInd].equals("DT")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void main(String[] args) {
        (new ExtractDefinitionalSentences()).run(args);
    }
}
