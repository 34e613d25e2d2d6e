/*
 * Reads a batch of sentences from a configured file, finds noun-phrase mentions whose text the
 * knowledge base knows, parses each sentence with a supertagging CCG parser, and turns the
 * relation instances the parse entails into category or relation candidates. tinkerToyRun drives
 * the steps: it opens Theo, reads properties, loads the next batch, extracts from each sentence,
 * writes candidates and then saves the read position. The position lives in a working directory as
 * "filename<TAB>nextSentenceNumber", so the next run on the same file resumes where this one
 * stopped. ExtractedAssertions groups each distinct instance with every sentence that produced it,
 * and those sentences become the candidate's comment.
 */
package edu.cmu.ml.rtw.semparsett;

import com.google.api.client.repackaged.com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.supertag.ListSupertaggedSentence;
import com.jayantkrish.jklol.ccg.supertag.SupertaggedSentence;
import com.jayantkrish.jklol.ccg.supertag.Supertagger;
import com.jayantkrish.jklol.util.IoUtils;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.course.TinkerToyStub;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.mapred.sentences.SentenceUtil;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.users.jayantk.DependencyParseConceptFilter;
import edu.cmu.ml.rtw.users.jayantk.Mention;
import edu.cmu.ml.rtw.users.jayantk.ccg.CcgParseUtils;
import edu.cmu.ml.rtw.users.jayantk.ccg.CcgParseUtils.MentionRelationInstance;
import edu.cmu.ml.rtw.users.jayantk.ccg.MentionCcgParser;
import edu.cmu.ml.rtw.users.jayantk.ccg.MentionTaggedSentence;
import edu.cmu.ml.rtw.users.jayantk.ccg.SupertaggingMentionCcgParser;
import edu.cmu.ml.rtw.users.jayantk.ccg.TypedMention;
import edu.cmu.ml.rtw.util.FileLineIterable;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * SemparseTinkerToy uses semantic parsing techniques to create candidate relations and
 * categories based on sentences read from a file.
 *
 */
public class SemparseTinkerToy implements TinkerToy {
    /**
     * main lowers this logger to WARN, so the debug dumps of sentences, parses and extractions
     * appear only when the level is set lower elsewhere.
     */
    private static Logger log = Logger.getLogger(TinkerToyStub.class);

    /**
     * Must be initialized in tinkerToyRun before tagMentionsUsingKb looks up concepts and
     * generalizations.
     */
    protected TheoKB theoKB = new TheoKB();

    /**
     * Built once per run in initializeFromProperties from two serialized models;
     * extractFromSentence needs it.
     */
    private SupertaggingMentionCcgParser parser;
    /**
     * Set by getNextSentences and written back, with nextSentenceNumber, as the resume position at
     * the end of tinkerToyRun.
     */
    private String sentenceFilename;
    /**
     * After getNextSentences this is the index of the first sentence not yet read, which is what
     * the next run starts from.
     */
    private int nextSentenceNumber;
    private int maxSentenceLength;

    private SentenceUtil sentenceUtil;
    private String workingDir;

    /**
     * Tags for quotes and round brackets; tagSentence rewrites each of them to "," before tagging
     * mentions and parsing.
     */
    private final Set<String> unknownPosTags = Sets.newHashSet("``", "''", "-LRB-", "-RRB-");

    @Override
    public void tinkerToyRun(TinkerToyServices tts) throws Exception {
        Properties properties = tts.getProperties();

        // Theo is opened before any knowledge-base lookup and closed after all candidates are
        // added.
        theoKB.initializeTheo();
        theoKB.useTinkerToyServices(tts);

        // Must run before getNextSentences, since it sets workingDir, which that method reads the
        // saved position from.
        initializeFromProperties(properties);

        List<String> sentences = getNextSentences(properties);

        ExtractedAssertions extractions = new ExtractedAssertions();
        extractFromSentences(sentences, extractions);

        // Write extractions
        log.debug("extractions:");
        // The key set holds each distinct instance once, even when several sentences yielded it.
        for (MentionRelationInstance instance : extractions.getExtractedAssertions()) {
            log.debug(instance);
            List<String> arguments = instance.getMentionArguments();
            // Strip off the namespace information.
            String predicate = instance.getRelationName();
            // For "concept:athleteplayssport" lastIndexOf finds the colon and leaves
            // "athleteplayssport"; with no colon it returns -1 and the whole name is kept.
            predicate = predicate.substring(predicate.lastIndexOf(":") + 1);

            // The source sentences become the candidate's comment.
            List<String> sources = Lists.newArrayList();
            for (ExtractedAssertionSource source : extractions.getExtractionSources(instance)) {
                // Words of one source sentence are joined with spaces, and several source
                // sentences are joined with tabs.
                sources.add(Joiner.on(" ").join(source.getSentence().getWords()));
            }
            String comment = Joiner.on("\t").join(sources);
            // One argument becomes a category candidate and two a relation candidate, both with a
            // fixed score of 0.75; instances with any other number of arguments are dropped.
            if (arguments.size() == 1) {
                theoKB.addCategoryCandidate(arguments.get(0), predicate, 0.75, comment);
            } else if (arguments.size() == 2) {
                theoKB.addRelationCandidate(predicate, arguments.get(0), arguments.get(1), 0.75, comment);
            }
        }

        theoKB.deinitializeTheo();

        // The position is saved only after every candidate is written, so a run that throws
        // earlier leaves the old position and the same batch is read again next time.
        FileUtility.writeStringToFile(sentenceFilename + "\t" + nextSentenceNumber, workingDir + "/nextPosition.txt");
    }

    private void initializeFromProperties(Properties properties) {
        String parserFilename = properties.getProperty("parserModel");
        String supertaggerFilename = properties.getProperty("supertaggerModel");
        double[] multitagThresholds = properties.getPropertyDoubleValueArray(
                "supertaggerMultitagThresholds");
        // The defaults -1 and Integer.MAX_VALUE are passed unchanged to the parser constructor.
        long maxParseTimeMillis = properties.getPropertyLongValue("maxParseTimeMillis", -1);
        int maxChartSize = properties.getPropertyIntegerValue("maxChartSize", Integer.MAX_VALUE);

        maxSentenceLength = properties.getPropertyIntegerValue("maxSentenceLength", Integer.MAX_VALUE);

        // A relative path, resolved against the process's current directory and created with any
        // missing parents.
        workingDir = "semparseWorkingDir";
        File f = new File(workingDir);
        if (!f.exists()) {
            f.mkdirs();
        }

        log.debug("reading models...");
        Supertagger supertagger = IoUtils.readSerializedObject(supertaggerFilename, Supertagger.class);
        MentionCcgParser semanticParser = IoUtils.readSerializedObject(parserFilename, MentionCcgParser.class);

        sentenceUtil = new SentenceUtil();

        parser = new SupertaggingMentionCcgParser(semanticParser, -1, maxParseTimeMillis, maxChartSize, false, null, supertagger, multitagThresholds);
    }

    /**
     * Gets sentences from the file specified in properties and starting from
     * the previous place we were last.
     */
    protected List<String> getNextSentences(Properties properties) {
        try {
            // Also stored in a field so tinkerToyRun can save it with the new position.
            sentenceFilename = properties.getProperty("sentenceFilename");
            Integer sentenceBatchSize = properties.getPropertyIntegerValue("sentenceBatchSize", Integer.MAX_VALUE);

            String prevFilename = null;
            nextSentenceNumber = 0;

            // read the starting position for this sentence file from the working directory.
            try {
                // Any failure here, such as a missing file, an empty file or a line without a tab,
                // is swallowed and leaves prevFilename null and the position 0.
                String line = FileUtility.readFileIntoList(workingDir + "/nextPosition.txt").get(0);
                String[] parts = line.split("\t");
                prevFilename = parts[0];
                nextSentenceNumber = Integer.valueOf(parts[1]);
            } catch (Exception e) {}

            // If the sentence file changed, start from its beginning.
            if (!sentenceFilename.equals(prevFilename)) {
                nextSentenceNumber = 0;
            }

            List<String> sentenceList = new ArrayList<String>(); 

            // load sentences, starting with sent #nextSentenceNumber.
            int numSentences = 0;

            FileLineIterable fli = new FileLineIterable(sentenceFilename);
            for (String sentence : fli) {
                if (sentenceList.size() >= sentenceBatchSize) {
                    break;
                }
                // numSentences counts every line read, skipped or not, so it tracks the absolute
                // line index.
                if (numSentences++ < nextSentenceNumber) {
                    continue;
                }
                sentenceList.add(sentence);
            }
            fli.close();

            log.info("Using " + sentenceList.size() + " sentences from " + sentenceFilename +
                    " starting at sentence " + nextSentenceNumber + " (desired batch size is " + sentenceBatchSize);

            if (sentenceList.size() == 0) {
                log.error("Ran out of sentences.  Expect empty output!");
            }
            // Advances past the lines just taken; when the file is used up nothing is added and
            // the position stays put, so later runs also get empty batches.
            nextSentenceNumber += sentenceList.size();

            return sentenceList;
        } catch (Exception e) {
            // Every failure, including a missing sentence file, ends the run.
            throw new RuntimeException("getNextSentences()", e);
        }
    }

    private final void extractFromSentences(List<String> sentences, ExtractedAssertions extractions) {
        for (String sentence : sentences) {
            // A sentence that yields nothing still gives a source, but it adds no entries because
            // its instance set is empty.
            ExtractedAssertionSource source = extractFromSentence(sentence);
            extractions.addExtractedAssertions(source);
        }
    }

    /**
     * Uses knowledge base to identify mentions in sent and tag them with their possible types.
     */
    private final List<TypedMention> tagMentionsUsingKb(List<String> tokens, List<String> posTags) {
        // Base noun phrases come from the tokens and their POS tags.
        Set<Mention> nps = DependencyParseConceptFilter.getBaseNps(tokens, posTags, false);
        List<TypedMention> mentions = Lists.newArrayList();
        for (Mention np : nps) {
            // We only generate candidate mentions from noun phrases.
            if (!posTags.get(np.getEnd() - 1).startsWith("NN")) {
                continue;
            }

            String mentionString = np.getArgumentString();
            // The mention's categories are the union of the generalizations of every concept the
            // literal can refer to.
            Collection<String> concepts = theoKB.literalToConcepts(mentionString);
            Set<String> categories = Sets.newHashSet();
            for (String concept : concepts) {
                for (RTWValue value : theoKB.getValues(concept, "generalizations")) {
                    categories.add(value.asString());
                }
            }
            // This catch-all category is removed, so a mention known only under it gets no
            // categories.
            categories.remove("concept:everycandidatething");
            // Mentions without a remaining category are left out, so the parser only sees phrases
            // the knowledge base can type.
            if (categories.size() > 0) {
                mentions.add(new TypedMention(mentionString, categories, np.getStart(), np.getEnd()));
            }
        }

        return mentions;
    }

    private final MentionTaggedSentence tagSentence(String sentence) {
        // Tokenize sent.
        String[] tokenizedSentence = sentenceUtil.tokenizeSentence(sentence);
        String[] posTagsArray = sentenceUtil.posTagTokenizedSentenceArray(tokenizedSentence);

        for (int i = 0; i < posTagsArray.length; i++) {
            // Manually replace these POS tags with ",".
            if (unknownPosTags.contains(posTagsArray[i])) {
                posTagsArray[i] = ",";
            }
        }

        List<String> tokens = Arrays.asList(tokenizedSentence);
        List<String> posTags = Arrays.asList(posTagsArray);

        List<TypedMention> typedMentions = tagMentionsUsingKb(tokens, posTags);
        // The supertags are left unobserved; the supertagging parser fills them in with its own
        // model.
        SupertaggedSentence taggedSentence = ListSupertaggedSentence.createWithUnobservedSupertags(tokens, posTags);
        return new MentionTaggedSentence(taggedSentence, null, typedMentions);
    }

    /**
     * Tags mentions in the sentence using the knowledge base, then parses it
     * to extract relation instances.
     */
    private final ExtractedAssertionSource extractFromSentence(String sentence) {
        MentionTaggedSentence taggedSentence = tagSentence(sentence);
        // Relations need two mentions, so sentences with fewer skip the parser and give an empty
        // source.
        if (taggedSentence.getMentions().size() < 2) {
            // We don't have enough mentions to extract any relations from this sentence.
            return new ExtractedAssertionSource(taggedSentence, Collections.<MentionRelationInstance>emptySet());
        }

        CcgParse parse = null;
        try {
            // A thrown parse failure is only logged, leaving parse null, so this sentence yields
            // no instances while the others still run.
            parse = parser.parse(taggedSentence, null);
        } catch (Exception e) {
            // We ignore failures generated by the parser.
            log.warn("Parser failure", e);
        }

        Set<MentionRelationInstance> instances = Collections.emptySet();
        if (parse != null) {
            // The relation instances are read from what the parse's logical forms entail.
            instances = CcgParseUtils.getEntailedRelationInstancesFromParse(parse).getExtractedMentionRelations();
            log.debug(sentence);
            log.debug(taggedSentence.getMentions());
            log.debug(parse.getSyntacticParse());
            log.debug(parse.getSpannedLogicalForms(true));
            log.debug(instances);
        }

        return new ExtractedAssertionSource(taggedSentence, instances);
    }

    public static void main(String[] args) throws Exception {
        log.setLevel((Level) Priority.WARN);
        TinkerToyServices.runTinkerToy(new SemparseTinkerToy(), args);
        // Ends the JVM explicitly once the run returns.
        System.exit(0);
    }

    /**
     * Pairs one tagged sentence with the relation instances extracted from it; both must be
     * non-null, and an empty set is used for sentences that yield nothing.
     */
    private class ExtractedAssertionSource {
        private final MentionTaggedSentence sentence;
        private final Set<MentionRelationInstance> extractedInstances;

        public ExtractedAssertionSource(MentionTaggedSentence sentence, 
                Set<MentionRelationInstance> extractedInstances) {
            this.sentence = Preconditions.checkNotNull(sentence);
            this.extractedInstances = Preconditions.checkNotNull(extractedInstances);
        }

        public MentionTaggedSentence getSentence() {
            return sentence;
        }

        public Set<MentionRelationInstance> getExtractedInstances() {
            return extractedInstances;
        }
    }

    /**
     * Maps each relation instance to every source that produced it, in the order the sources were
     * added.
     */
    private class ExtractedAssertions {
        private ListMultimap<MentionRelationInstance, ExtractedAssertionSource> extractedInstances;

        public ExtractedAssertions() {
            extractedInstances = ArrayListMultimap.create();
        }

        public void addExtractedAssertions(ExtractedAssertionSource source) {
            for (MentionRelationInstance instance : source.getExtractedInstances()) {
                // Each source holds a set, so one source is listed at most once per instance.
                extractedInstances.put(instance, source);
            }
        }

        public Set<MentionRelationInstance> getExtractedAssertions() {
            return extractedInstances.keySet();
        }

        public List<ExtractedAssertionSource> getExtractionSources(MentionRelationInstance instance) {
            // An instance never added gives an empty list.
            if (extractedInstances.containsKey(instance)) {
                return extractedInstances.get(instance);
            } else {
                return Collections.emptyList();
            }
        }
    }
}
