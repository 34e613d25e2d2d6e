/*
 * Runs one iteration of bootstrapped learning of text patterns and instances against the knowledge
 * base, using large tab-separated co-occurrence files. tinkerToyRun first recreates a local
 * working directory. learnPatterns then scores candidate patterns for each category and relation
 * from KB training examples, and writes the top-ranked ones both to the KB command stream and to
 * per-predicate learned_patterns files. learnInstances reads those files back, scans the
 * noun-phrase-indexed data for lines the learned patterns match, and writes per-predicate
 * extracted_instances files. The nested CPLGenerator reads these files to feed scored instances to
 * the inherited ShantyToy run, and the directory can be archived at the end.
 */
package edu.cmu.ml.rtw.cpl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.EntityIterator;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationTrainingExample;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.kb.TheoCommandOutputStream;
import edu.cmu.ml.rtw.shantytoy.Instance;
import edu.cmu.ml.rtw.shantytoy.PredicateGenerator;
import edu.cmu.ml.rtw.shantytoy.ShantyToy;
import edu.cmu.ml.rtw.shantytoy.SimpleInstance;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.AsyncInputStream;
import edu.cmu.ml.rtw.util.KeyValueRanking;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.StringUtility;
import edu.cmu.ml.rtw.util.Timer;
import edu.cmu.ml.rtw.util.files.BufferedFileReader;
import edu.cmu.ml.rtw.util.files.FileUtility;
import edu.cmu.ml.rtw.util.processexec.QuickProcessExecutor;

import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectIntIterator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;
import org.speedblue.util.Trie;

/**
 * Coupled Pattern Learner {@link TinkerToy}. It requires KB access.
 **/
public class CoupledPatternLearner extends ShantyToy implements TinkerToy {

    // #######################################################################
    // ##############################-Members-#####################################
    // #######################################################################
    private static Logger log = Logger.getLogger(CoupledPatternLearner.class);

    /**
     * Run configuration taken from the services at the start of tinkerToyRun.
     * setGeneratorScorerConsumer also returns it, so it holds null until tinkerToyRun assigns it.
     */
    private Properties properties;
    /**
     * Directory that holds the *_pairs_*-idx.txt inputs. tinkerToyRun appends a trailing slash so
     * file names can be joined directly: a property value of data/pairs becomes data/pairs/ and
     * yields data/pairs/cat_pairs_np-idx.txt.
     */
    String pathToAllPairsData = null;
    /**
     * minPatternCooccurrence is the smallest summed positive count a line needs before it is
     * emitted. minPositiveRatio is the multiple of the negative sum that the positive sum must
     * reach. numToSelect is read from configuration with a default of 1000.
     */
    int minPatternCooccurrence, minPositiveRatio, numToSelect;
    /**
     * When true, an instance that fails the positive-ratio test is written with score -1.0 instead
     * of being dropped, but only if this agent already holds a belief for it.
     */
    boolean retractUnscoredInstances;
    boolean revisedScoresFree;
    String scoringFunction;
    boolean filterDerogatoryScores;
    /**
     * Switches for the category and relation halves of both the pattern phase and the instance
     * phase. Each defaults to true.
     */
    boolean doCategories;
    boolean doRelations;
    /**
     * Relative directory under the process working directory that holds every per-predicate
     * intermediate file. It is deleted and recreated at the start of each run.
     */
    static final String workingDir = "cplWorkingDir";

    /**
     * Iteration number and date string from the services. They are stamped on every KB command
     * this class writes and are also used in the checkpoint name.
     */
    int iteration;
    String dateString;

    /**
     * KB access wrapper. tinkerToyRun initializes it and wires it to the services, then
     * deinitializes it in a finally block so a failed iteration still releases it.
     */
    TheoKB theoKB = new TheoKB();
    TinkerToyServices tts;

    /**
     * Generate instances for specified predicate.
     **/
    protected class CPLGenerator implements PredicateGenerator {

        /**
         * One parsed line of an extracted_instances file: the one or two literals as written, the
         * score, and the matched pattern/count pairs rejoined with tabs. lit2 stays null for
         * categories.
         */
        protected class InstanceEntry {
            public String lit1;
            public String lit2;
            public Double score;
            public String compoundSource;
        }

        /**
         * Loads the whole extracted_instances file for one predicate into memory at construction
         * and deduplicates it. It then hands out entries one by one in HashMap order, so the
         * output order is not the file order.
         */
        protected class OurIterator implements Iterator<Instance> {

            /**
             * Keyed by the normalized literal, or by 'normalized lit1 || normalized lit2' for
             * relations, so spellings that normalize alike collapse into one entry.
             */
            protected Map<String, InstanceEntry> instanceEntries;
            protected Iterator<InstanceEntry> entryIterator;
            protected RTWValue predicate;
            protected boolean isCategory;
            protected RTWValue arg1Category;
            protected RTWValue arg2Category;

            /**
             * Clears the iterator first, so a missing file leaves hasNext false instead of reusing
             * old entries. Each line has the form 'key TAB score TAB source...'. Any read or parse
             * error is rethrown unchecked with the method name as its message.
             */
            protected void loadInstanceEntries() {
                try {
                    this.entryIterator = null;
                    File rf = new File(getExtractedInstanceFilename(predicate
                            .asString()));
                    if (!rf.exists()) {
                        return;
                    }
                    BufferedFileReader bfr = new BufferedFileReader(
                            getExtractedInstanceFilename(predicate.asString()));
                    this.instanceEntries = new HashMap<>();
                    while (true) {
                        String line = bfr.readLine();
                        if (line == null)
                            break;
                        InstanceEntry instanceEntry = new InstanceEntry();
                        String[] tokens = line.split("\t");

                        final String instanceKey;
                        if (isCategory) {
                            instanceEntry.lit1 = tokens[0];
                            instanceKey = KbUtility
                                    .normalizeEntityName(instanceEntry.lit1);
                        } else {
                            // Relation keys are split at the first ' || '. For 'paris || france'
                            // the index is 5, giving lit1 'paris'; skipping the four separator
                            // characters gives lit2 'france'.
                            final int index = tokens[0].indexOf(" || ");
                            instanceEntry.lit1 = tokens[0]
                                    .substring(0, index);
                            instanceEntry.lit2 = tokens[0]
                                    .substring(index + 4);
                            instanceKey = KbUtility
                                    .normalizeEntityName(instanceEntry.lit1)
                                    + " || "
                                    + KbUtility
                                            .normalizeEntityName(instanceEntry.lit2);
                        }

                        // Scores come from performExtractionFromFile. A score is either 1 - 0.5^n,
                        // such as 0.875 for three distinct patterns, or -1.0 for a retraction.
                        instanceEntry.score = Double.parseDouble(tokens[1]);

                        // Only positive scores are type-checked. Retraction lines scored -1.0 pass
                        // through even when the literal no longer fits the category, or the
                        // relation's domain or range.
                        if (instanceEntry.score > 0) {
                            if (isCategory) {
                                if (!KbUtility.satisfiesInstanceType(
                                        instanceEntry.lit1, arg1Category))
                                    continue;
                            } else {
                                if (!KbUtility.satisfiesInstanceType(
                                        instanceEntry.lit1, arg1Category)
                                        || !KbUtility.satisfiesInstanceType(
                                                instanceEntry.lit2,
                                                arg2Category))
                                    continue;
                            }
                        }

                        StringBuilder sourceInstances = new StringBuilder();
                        // Columns from index 2 onward are 'pattern TAB count' pairs. They are
                        // rejoined with tabs, so the provenance keeps the same layout as the file.
                        for (int i = 2; i < tokens.length; i++) {
                            if (i > 2)
                                sourceInstances.append("\t");
                            sourceInstances.append(tokens[i]);
                        }
                        instanceEntry.compoundSource = sourceInstances
                                .toString().trim();
                        InstanceEntry preexisting = this.instanceEntries
                                .get(instanceKey);
                        // When normalized keys collide, the higher score wins. On equal scores the
                        // earlier line is kept, because the comparison is strict.
                        if (preexisting == null
                                || instanceEntry.score > preexisting.score) {
                            this.instanceEntries.put(instanceKey,
                                    instanceEntry);
                        }

                    }
                    bfr.close();
                    // Assigned only after the whole file is read without error, so a partly read
                    // file yields no entries.
                    this.entryIterator = this.instanceEntries.values()
                            .iterator();
                } catch (Exception e) {
                    throw new RuntimeException("loadInstanceEntries()", e);
                }
            }

            /**
             * False both when the file was absent and when every loaded entry has been handed out.
             */
            public boolean hasNext() {
                return (this.entryIterator != null && this.entryIterator
                        .hasNext());
            }

            /**
             * Builds a fresh SimpleInstance on each call; for categories only arg1 is set. Every
             * failure reaches the caller wrapped in a RuntimeException, including the
             * NoSuchElementException for an exhausted iterator, because that throw sits inside the
             * try.
             */
            public Instance next() throws NoSuchElementException {
                try {
                    if (!this.hasNext()) {
                        throw new NoSuchElementException();
                    }
                    InstanceEntry instanceEntity = this.entryIterator.next();
                    SimpleInstance instance = new SimpleInstance();

                    instance.setPredicate(this.predicate);
                    if (this.isCategory) {
                        instance.setArg1(instanceEntity.lit1);
                    } else {
                        instance.setArg1(instanceEntity.lit1);
                        instance.setArg2(instanceEntity.lit2);
                    }
                    instance.setScore(instanceEntity.score);
                    instance.setCompoundProvenance(instanceEntity.compoundSource);

                    return instance;
                } catch (Exception e) {
                    throw new RuntimeException("next()", e);
                }
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }

            /**
             * The predicate decides the type tests. A category checks arg1 against itself. A
             * relation fetches its domain and range once here, through needScalar, so
             * loadInstanceEntries does not query the KB for each line.
             */
            OurIterator(RTWValue predicate) {
                try {
                    this.predicate = predicate;
                    this.isCategory = KbUtility.isCategory(predicate);
                    if (this.isCategory) {
                        this.arg1Category = predicate;
                    } else {
                        // Prefetch the domain and range information for
                        // relation predicates.
                        this.arg1Category = KbManipulation.getValue("domain",
                                predicate).needScalar();
                        this.arg2Category = KbManipulation.getValue("range",
                                predicate).needScalar();
                    }
                    this.loadInstanceEntries();
                } catch (Exception e) {
                    throw new RuntimeException("OurIterator(" + predicate + ")",
                            e);
                }
            }
        }

        /**
         * Builds a new OurIterator on every iterator() call, so each pass rereads the file as it
         * is at that moment and holds its own in-memory copy.
         */
        class OurIterable implements Iterable<Instance> {
            protected RTWValue predicate;

            public Iterator<Instance> iterator() {
                return new OurIterator(this.predicate);
            }

            OurIterable(RTWValue predicate) {
                this.predicate = predicate;
            }
        }

        /**
         * Requests a collection before the JVM totals are logged. The figures are in megabytes,
         * bytes divided by 1048576.
         */
        public void initializeGenerator() {
            System.gc();
            final long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
            final long usedMemory = (totalMemory - (Runtime.getRuntime().freeMemory() / 1048576L));
            log.info("Ranking and selecting category and relation instances. (JVM Total:"
                    + totalMemory + "MB, Used:" + usedMemory + "MB)");
        }

        /**
         * Returns a lazy iterable: no file is read until iterator() is called on it.
         */
        public Iterable<Instance> generateInstances(RTWValue pred) {
            return new OurIterable(pred);
        }
    }

    // #######################################################################
    // ###################-Implemented (abstract) methods-######################
    // #######################################################################

    @Override
    protected Iterable<RTWValue> getPredicates() {
        return getPredicates(false, true, true);
    }

    @Override
    protected Properties setGeneratorScorerConsumer(TinkerToyServices tts) {

        // Installs the file-backed generator and returns whatever properties tinkerToyRun last
        // stored.
        this.generator = new CPLGenerator();
        return this.properties;
    }

    // #######################################################################
    // #################-CoupledPatternLearner methods-######################
    // #######################################################################

    protected void saveWorkingDir() {

        // Archives the working directory in three steps: rename it to an iteration-specific name,
        // tar that directory, and rename it back, so the archive entries carry the run and
        // iteration. With iteration 7 the name is NELL.<runID>.007.cplWorkingDir and the archive
        // is that name plus .tgz. A failed first rename or tar halts the run. The rename back runs
        // in finally and only logs a failure.
        final Timer ct = new Timer();
        ct.start();

        final String checkpointFilename = String.format(
                "NELL.%s.%03d.%s", this.tts.getRunID(), this.iteration,
                CoupledPatternLearner.workingDir);
        final String srcCheckpointFilename = checkpointFilename;
        final String dstCheckpointFilename = checkpointFilename + ".tgz";
        log.info(this.iteration + ": Checkpointing "
                + CoupledPatternLearner.workingDir + " to "
                + dstCheckpointFilename);
        // Moving rather than copying means no directory named cplWorkingDir exists until the
        // finally block moves it back.
        List<String> command = Arrays.asList("mv",
                CoupledPatternLearner.workingDir, srcCheckpointFilename);
        int status = QuickProcessExecutor.exec(command, log);
        if (status != 0) {
            throw new RuntimeException("Halting because '" + command
                    + " exited abnormally with a return value of " + status);
        }
        // The try makes the directory return to its plain name even when tar fails.
        try {
            command = Arrays.asList("tar", "czf", dstCheckpointFilename,
                    srcCheckpointFilename);
            status = QuickProcessExecutor.exec(command, log);
            if (status != 0) {
                throw new RuntimeException("Halting because '" + command
                        + " exited abnormally with a return value of " + status);
            }
        } finally {
            command = Arrays.asList("mv", srcCheckpointFilename,
                    CoupledPatternLearner.workingDir);
            status = QuickProcessExecutor.exec(command, log);
            if (status != 0) {
                log.error("\"" + command + "\" returned status " + status);
            }
        }

        log.info("Checkpointing took " + ct.getElapsedTimeFracHr());
    }

    /**
     * One iteration runs in a fixed order: read configuration, wipe the working directory, open
     * Theo, learn patterns, learn instances, run the inherited step, close Theo, then optionally
     * archive the directory.
     */
    @Override
    public void tinkerToyRun(TinkerToyServices tts) throws Exception {

        // Per-iteration state is copied from the services first, because every KB command and the
        // checkpoint name use it.
        this.iteration = tts.getIteration();
        this.dateString = tts.getDateString();
        this.tts = tts;

        log.info("");
        log.info("---------------- ITERATION # " + this.iteration
                + " ----------------");
        log.info("");

        this.properties = tts.getProperties();

        // The trailing slash lets each extract method append a bare file name. The run halts here
        // if the directory is absent, before the working directory is touched.
        this.pathToAllPairsData = this.properties.getProperty(
                "pathToAllPairsData")
                + "/";
        File f = new File(this.pathToAllPairsData);
        if (!f.exists() || !f.isDirectory()) {
            throw new RuntimeException(
                    "Directory for 'all pairs' data does not exist: "
                            + this.pathToAllPairsData);
        }

        // Defaults apply when a property is absent. A pattern line with a positive sum below 2 is
        // dropped. With ratio 10, a negative sum of 1 needs a positive sum of at least 10.
        this.minPatternCooccurrence = this.properties
                .getPropertyIntegerValue("minPatternCooccurrence", 2);
        this.minPositiveRatio = this.properties.getPropertyIntegerValue(
                "minPositiveRatio", 10); // ratio=10 means we'll be happy if
                                         // #positives >= 10*#negatives
        this.numToSelect = this.properties.getPropertyIntegerValue(
                "numToSelect", 1000);
        this.retractUnscoredInstances = this.properties
                .getPropertyBooleanValue("retractUnscoredInstances", false);
        this.revisedScoresFree = this.properties.getPropertyBooleanValue(
                "revisedScoresFree", false);
        this.scoringFunction = this.properties.getProperty("scoringFunction",
                "original");
        this.filterDerogatoryScores = this.properties.getPropertyBooleanValue(
                "filterDerogatoryScores", true);
        boolean saveWorkingDir = this.properties.getPropertyBooleanValue(
                "saveWorkingDir", true);
        this.doCategories = this.properties.getPropertyBooleanValue(
                "doCategories", true);
        this.doRelations = this.properties.getPropertyBooleanValue(
                "doRelations", true);

        {
            log.info("Initializing Working Directory");
            // Starting from an empty directory matters because every output file is written with
            // appendLine; stale lines from an earlier iteration would otherwise be read and ranked
            // again.
            initializeWorkingDirectory();
            long start = (new Date()).getTime();

            // Everything that touches the KB runs between initializeTheo and the finally block
            // that deinitializes it.
            theoKB.initializeTheo();
            try {

            theoKB.useTinkerToyServices(tts);

            TheoCommandOutputStream out = tts.getTheoCommandOutputStream();

            log.info("Creating allLearnedPatterns slot if it doesn't exist");
            // Written to the same command stream ahead of the pattern commands that later add
            // allLearnedPatterns values.
            createAllLearnedPatternsSlot(out);

            log.info("Learning patterns");
            // The order matters. learnPatterns leaves learned_patterns files that learnInstances
            // reads through readPatterns, and learnInstances writes the extracted_instances files
            // that CPLGenerator reads.
            learnPatterns(this.pathToAllPairsData, out);
            log.info("DONE: Learning patterns");
            {
                final long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
                final long usedMemory = (totalMemory - (Runtime.getRuntime().freeMemory() / 1048576L));
                log.info("Done learning patterns (JVM Total:"+totalMemory+"MB, Used:"+usedMemory+"MB)");
            }

            log.info("Learning instances");
            learnInstances(this.pathToAllPairsData, out);
            {
                final long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
                final long usedMemory = (totalMemory - (Runtime.getRuntime().freeMemory() / 1048576L));
                log.info("Done learning instances (JVM Total:"+totalMemory+"MB, Used:"+usedMemory+"MB)");
            }

            // The inherited run comes last, once the extracted_instances files that CPLGenerator
            // reads are complete.
            super.tinkerToyRun(tts);

            } finally {
            theoKB.deinitializeTheo();
            }

            // The archive is made after Theo is released, and is skipped when saveWorkingDir is
            // false.
            if (saveWorkingDir) {
                saveWorkingDir();
            }

            {
                final long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
                final long usedMemory = (totalMemory - (Runtime.getRuntime().freeMemory() / 1048576L));

                // Elapsed seconds count from just before directory initialization, so they cover
                // both learning phases, the inherited run and checkpointing.
                long elapsedTime = ((new Date()).getTime() - start) / 1000;

                log.info("Run '" + tts.getRunID() + "' iteration "
                        + this.iteration + " complete.");
                log.info("(JVM Total:" + totalMemory + "MB, Used:" + usedMemory
                        + "MB)");
                log.info("Elapsed time: " + elapsedTime + " sec");
            }
        }
    }

    private void createAllLearnedPatternsSlot(TheoCommandOutputStream out) {

        // Guarded so the definition is written only while the slot is absent; otherwise the method
        // only logs.
        if (!KbManipulation.doesContentExist("alllearnedpatterns")) {
            log.info("slot does not already exist, so writing theo commands to create it");

            // One command object is reused. Each setSlot/setValue pair before a write defines one
            // property of the alllearnedpatterns slot: it is static, takes any number of values,
            // has domain slot and range string.
            RTWPutValueCommand cmd = new RTWPutValueCommand(null, KbManipulation.getLoc("alllearnedpatterns"), null);
            cmd.setEntityIsLiteral(false);
            cmd.setValueIsLiteral(false);
            cmd.setSlot("nellstatic");
            cmd.setValue(new RTWStringValue("true"));
            out.write(cmd);

            cmd.setSlot("comment");
            cmd.setValue(new RTWStringValue("used by CPL to store all text patterns learned over time"));
            out.write(cmd);

            cmd.setSlot("nrofvalues");
            cmd.setValue(new RTWStringValue("any"));
            out.write(cmd);

            cmd.setSlot("domain");
            cmd.setValue(KbManipulation.gpe("slot"));
            out.write(cmd);

            cmd.setSlot("range");
            cmd.setValue(new RTWStringValue("string"));
            out.write(cmd);

            cmd.setSlot("generalizations");
            cmd.setValue(KbManipulation.gpe("slot"));

            // Source name, date, iteration, comment, probability and the NELL definition flag are
            // set just before the final write, which carries the generalizations value.
            cmd.setSourceName("CPL");
            cmd.setSourceDate(dateString);
            cmd.setIteration(iteration);
            cmd.setComment("createAllLearnedPatternsSlot");
            cmd.setProbability(1.0);

            cmd.setNELLDefinition(true);

            out.write(cmd);

        } else {
            log.info("slot already exists");
        }
    }

    private void initializeWorkingDirectory() {
        // (Re)create an empty working directory.
        File f = new File(CoupledPatternLearner.workingDir);
        // Either branch ends with an empty directory; an existing one is deleted whole and then
        // recreated.
        if (!f.exists()) {
            f.mkdirs();
        } else {
            FileUtility.deleteDirectory(f);
            f.mkdirs();
        }
    }

    private void learnInstances(String pathToAllPairsData,
            TheoCommandOutputStream out) throws FileNotFoundException,
            IOException {

        // Runs relations before categories, each guarded by its switch. Each step requests a
        // collection first so the logged megabyte figures reflect live data.
        if (this.doRelations) {

            System.gc();
            final long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
            final long usedMemory = (totalMemory - (Runtime.getRuntime().freeMemory() / 1048576L));

            log.info("Extracting candidate relation instances. (JVM Total:" + totalMemory +
                     "MB, Used:" + usedMemory + "MB)");

            extractRelationInstanceCandidates(pathToAllPairsData);
        }

        if (this.doCategories) {

            System.gc();
            final long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
            final long usedMemory = (totalMemory - (Runtime.getRuntime().freeMemory() / 1048576L));

            log.info("Extracting candidate relation instances. (JVM Total:" + totalMemory +
                     "MB, Used:" + usedMemory + "MB)");

            extractCategoryInstanceCandidates(pathToAllPairsData);
        }
    }

    private void learnPatterns(String pathToAllPairsData,
            TheoCommandOutputStream out) throws FileNotFoundException,
            IOException {

        // Both extraction steps only write extracted_patterns files; rankAndSelectPatterns then
        // turns those files into KB commands and learned_patterns files. Ranking runs even when
        // both switches are off. In that case only first-run seeding from stored
        // allLearnedPatterns can produce output.
        if (this.doRelations) {

            System.gc();
            final long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
            final long usedMemory = (totalMemory - (Runtime.getRuntime().freeMemory() / 1048576L));

            log.info("Extracting candidate relation patterns. (JVM Total:" +
                     totalMemory + "MB, Used:" + usedMemory + "MB)");

            extractRelationPatternCandidates(pathToAllPairsData);
        }

        if (this.doCategories) {

            System.gc();
            final long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
            final long usedMemory = (totalMemory - (Runtime.getRuntime().freeMemory() / 1048576L));

            log.info("Extracting candidate category patterns. (JVM Total:" +
                     totalMemory + "MB, Used:" + usedMemory + "MB)");

            extractCategoryPatternCandidates(pathToAllPairsData);
        }

        {

            System.gc();
            final long totalMemory = Runtime.getRuntime().totalMemory() / 1048576L;
            final long usedMemory = (totalMemory - (Runtime.getRuntime().freeMemory() / 1048576L));

            log.info("Ranking and selecting category and relation patterns. (JVM Total:"
                    + totalMemory + "MB, Used:" + usedMemory + "MB)");

            rankAndSelectPatterns(out);
        }
    }

    private void extractCategoryInstanceCandidates(String pathToAllPairsData)
            throws FileNotFoundException, IOException {

        // Here the query keys are patterns. readPatterns maps each learned pattern to the
        // categories it supports and to the categories it counts against. When both maps are empty
        // there is nothing to look up, so the large file is not scanned.
        Map<String, List<RTWValue>> positiveCategoryPatterns = Maps
                .newHashMap();
        Map<String, List<RTWValue>> negativeCategoryPatterns = Maps
                .newHashMap();

        readPatterns(positiveCategoryPatterns, negativeCategoryPatterns, true);

        if (positiveCategoryPatterns.size() == 0
                && negativeCategoryPatterns.size() == 0) {
            log.info("No category patterns extracted.  Skipping the rest of extractCategoryInstanceCandidates");
            return;
        }

        // Uses the gzip copy when one exists beside the plain name, so cat_pairs_np-idx.txt.gz
        // takes precedence over cat_pairs_np-idx.txt.
        String catNpIndexedFileName = pathToAllPairsData
                + "cat_pairs_np-idx.txt";
        File catGzip = new File(catNpIndexedFileName + ".gz");
        if (catGzip.exists()) {
            catNpIndexedFileName = catNpIndexedFileName + ".gz";
        }

        // A null reduction map makes each matched pattern count as itself. The arguments false,
        // false select category instance mode.
        performExtractionFromFile(positiveCategoryPatterns,
                negativeCategoryPatterns, null, catNpIndexedFileName, false,
                false, CoupledPatternLearner.workingDir);
    }

    private void extractRelationInstanceCandidates(String pathToAllPairsData)
            throws FileNotFoundException, IOException {

        // Same as the category version, but relation pattern keys contain arg1/arg2 placeholders,
        // so performExtractionFromFile also matches their flipped forms.
        Map<String, List<RTWValue>> positiveRelationPatterns = Maps
                .newHashMap();
        Map<String, List<RTWValue>> negativeRelationPatterns = Maps
                .newHashMap();

        readPatterns(positiveRelationPatterns, negativeRelationPatterns, false);

        if (positiveRelationPatterns.size() == 0
                && negativeRelationPatterns.size() == 0) {
            log.info("No relation patterns extracted.  Skipping the rest of extractRelationInstanceCandidates");
            return;
        }

        String relNpIndexedFileName = pathToAllPairsData
                + "rel_pairs_np-idx.txt";
        File f = new File(relNpIndexedFileName + ".gz");
        if (f.exists()) {
            relNpIndexedFileName = relNpIndexedFileName + ".gz";
        }

        // The arguments true, false select relation instance mode: line keys are literal pairs,
        // and each one can be emitted both as read and flipped.
        performExtractionFromFile(positiveRelationPatterns,
                negativeRelationPatterns, null, relNpIndexedFileName, true,
                false, CoupledPatternLearner.workingDir);
    }

    private void extractRelationPatternCandidates(String pathToAllPairsData) {

        // Skipped when the KB offers no relations to populate, so the large pair file is not read
        // at all.
        if (KbUtility.getTokenRelations(true).size() == 0) {
            log.info("No populatable relations.  Skipping extractRelationPatternCandidates");
            return;
        }

        log.info("Reading relation instances from the KB");
        Map<String, List<RTWValue>> positiveRelationInstances = Maps
                .newHashMap();
        Map<String, List<RTWValue>> negativeRelationInstances = Maps
                .newHashMap();
        // Maps each literal pair 'a || b' to the entity pairs it names, so positive matches are
        // counted once per entity pair rather than once per spelling.
        Map<String, Set<String>> literal2Entity = Maps.newHashMap();
        getRelationInstances(positiveRelationInstances,
                negativeRelationInstances, literal2Entity);
        log.info("DONE: Reading relation instances from the KB");

        String relContextIndexedFileName = pathToAllPairsData
                + "rel_pairs_cont-idx.txt";
        File relGzip = new File(relContextIndexedFileName + ".gz");
        if (relGzip.exists()) {
            relContextIndexedFileName = relContextIndexedFileName + ".gz";
        }

        log.info("Extracting relation patterns");
        // The arguments true, true select relation pattern mode: line keys are patterns and
        // records are literal pairs.
        performExtractionFromFile(positiveRelationInstances,
                negativeRelationInstances, literal2Entity,
                relContextIndexedFileName, true, true,
                CoupledPatternLearner.workingDir);
    }

    private void extractCategoryPatternCandidates(String pathToAllPairsData) {
        // Skipped when the KB offers no categories to populate, so the context-indexed file is not
        // scanned.
        if (KbUtility.getTokenCategories(true).size() == 0) {
            log.info("No populatable categories.  Skipping extractCategoryPatternCandidates");
            return;
        }

        log.info("Reading category instances from the KB");

        Map<String, List<RTWValue>> positiveCategoryInstances = Maps
                .newHashMap();
        Map<String, List<RTWValue>> negativeCategoryInstances = Maps
                .newHashMap();
        // literal2Entity lets several spellings of one entity count once per pattern when distinct
        // positive matches are tallied.
        Map<String, Set<String>> literal2Entity = Maps.newHashMap();

        getCategoryInstances(positiveCategoryInstances,
                negativeCategoryInstances, literal2Entity);

        String catContextIndexedFileName = pathToAllPairsData
                + "cat_pairs_cont-idx.txt";
        File catGzip = new File(catContextIndexedFileName + ".gz");
        if (catGzip.exists()) {
            catContextIndexedFileName = catContextIndexedFileName + ".gz";
        }

        log.info("Extracting category patterns");
        performExtractionFromFile(positiveCategoryInstances,
                negativeCategoryInstances, literal2Entity,
                catContextIndexedFileName, false, true,
                CoupledPatternLearner.workingDir);
    }

    /**
     * Builds the query maps for instance extraction from this run's learned_patterns files. Every
     * pattern listed for a predicate becomes positive evidence for that predicate. For each mutex
     * predicate of a predicate, every value its iterator yields that has cached patterns
     * contributes those patterns as negative evidence. A predicate with no file adds no positives.
     * The category and relation branches differ only in which iterator they use.
     */
    private void readPatterns(Map<String, List<RTWValue>> positivePatterns,
            Map<String, List<RTWValue>> negativePatterns,
            boolean processingCategories) throws FileNotFoundException,
            IOException {

        // Holds each predicate's own patterns, so the negative pass does not reread any file.
        Map<RTWValue, Set<String>> patternCache = Maps.newHashMap();

        Set<RTWValue> predicates;
        if (processingCategories) {
            predicates = KbUtility.getTokenCategories(true);
        } else {
            predicates = KbUtility.getTokenRelations(true);
        }

        for (RTWValue pred : predicates) {
            log.info("reading patterns for predicate: " + pred);

            File rf = new File(getLearnedPatternsFilename(pred));
            if (!rf.exists()) {
                continue;
            }
            BufferedFileReader bfr = new BufferedFileReader(
                    getLearnedPatternsFilename(pred));
            String line;
            // Only column 0, the pattern, is used. The precision column that rankAndSelectPatterns
            // writes is ignored here.
            while ((line = bfr.readLine()) != null) {
                String[] tokens = line.split("\t");

                if (!patternCache.containsKey(pred)) {
                    patternCache.put(pred, new HashSet<String>());
                }
                patternCache.get(pred).add(tokens[0]);

                if (processingCategories) {
                    if (!positivePatterns.containsKey(tokens[0])) {
                        positivePatterns.put(tokens[0], new ArrayList<RTWValue>());
                    }
                    positivePatterns.get(tokens[0]).add(pred);
                } else {
                    if (!positivePatterns.containsKey(tokens[0])) {
                        positivePatterns.put(tokens[0], new ArrayList<RTWValue>());
                    }
                    positivePatterns.get(tokens[0]).add(pred);
                }
            }
            bfr.close();
        }
        // This pass must follow the first loop, because it reads patternCache entries for
        // predicates other than the one being processed.
        for (RTWValue pred : predicates) {
            log.info("reading negative patterns for: " + pred);

            for (RTWValue mpred : KbManipulation.getValue("mutexpredicates",
                    pred).iter()) {

                EntityIterator it;
                if (processingCategories) {
                    it = KbUtility.getCategoryIterator(mpred);
                } else {
                    it = KbUtility.getRelationIterator(mpred);
                }
                while (it.hasNext()) {

                    RTWValue negPred = it.next();

                    // If predicate A has a mutex predicate whose iterator yields a value with
                    // cached pattern p, then negativePatterns maps p to a list containing A.
                    if (patternCache.containsKey(negPred)) {
                        for (String p : patternCache.get(negPred)) {
                            if (processingCategories) {
                                if (!negativePatterns.containsKey(p)) {
                                    negativePatterns.put(p, new ArrayList<RTWValue>());
                                }
                                negativePatterns.get(p).add(pred);
                            } else {
                                if (!negativePatterns.containsKey(p)) {
                                    negativePatterns.put(p, new ArrayList<RTWValue>());
                                }
                                negativePatterns.get(p).add(pred);
                            }
                        }
                    }
                }
            }
        }
    }

    private String getLearnedInstanceFilename(String pred) {
        return (CoupledPatternLearner.workingDir + "/" + pred + ".learned_instances.txt");
    }

    /**
     * Used by OurIterator to read files. It must build the same path that
     * getExtractedInstancesFilename builds for writing,
     * cplWorkingDir/<pred>.extracted_instances.txt.
     */
    private String getExtractedInstanceFilename(String pred) {
        return (CoupledPatternLearner.workingDir + "/" + pred + ".extracted_instances.txt");
    }

    private void rankAndSelectPatterns(TheoCommandOutputStream out)
            throws FileNotFoundException, IOException {

        // For each category and relation, chooses the patterns that go into the extractionPatterns
        // slot and appends them, with their precision, to the learned_patterns file that
        // readPatterns reads later. On a predicate's first run it seeds from stored
        // allLearnedPatterns instead of ranking. Later runs rank the extracted_patterns lines by
        // clamped precision, keep the top ones, and also rewrite previously learned patterns found
        // in the file.
        Set<RTWValue> relations = KbUtility.getTokenRelations(true);
        Set<RTWValue> categories = KbUtility.getTokenCategories(true);

        // A set, so a predicate returned as both a relation and a category is processed once.
        Set<RTWValue> predicates = Sets.newHashSet();
        predicates.addAll(relations);
        predicates.addAll(categories);

        for (RTWValue pred : predicates) {

            boolean firstRun = false;
            // A missing 'true' flag marks a first run. The flag is written immediately, so the
            // next iteration treats this predicate as past its first run.
            if (!KbManipulation.getValue("cplPastFirstRun", pred).intoScalar()
                    .equals("true")) {
                firstRun = true;
                RTWPutValueCommand command = new RTWPutValueCommand(
                        "cplPastFirstRun", KbManipulation.getLoc(pred),
                        new RTWStringValue("true"), 1.0, "CPL",
                        SourceProb.AgentType.LEARNER, dateString, iteration, "first-run");
                command.setEntityIsLiteral(false);
                command.setValueIsLiteral(false);
                out.write(command);
            }

            Set<String> previouslyLearnedPatterns = Sets.newHashSet();
            for (RTWStringValue v : KbManipulation.getValue("allLearnedPatterns",
                    pred).stringIter()) {
                previouslyLearnedPatterns.add(v.asString());
            }

            // Shared by both branches, so only the first extractionPatterns write for a predicate
            // carries setDeleteFirst(true); later writes for that predicate do not.
            boolean wroteFirstPattern = false;

            // Categories always take the seeding path on their first run, even with nothing to
            // seed. Relations take it only when they have stored patterns; otherwise they fall
            // through to ranking in the same run.
            if (firstRun
                    && (categories.contains(pred) || !previouslyLearnedPatterns
                            .isEmpty())) {

                // this is the first time pred is being run through CPL, and
                // it is a category or we have previouslyLearnedPatterns for it.

                if (previouslyLearnedPatterns.isEmpty()) {
                    log.warn("No previouslyLearnedPatterns for "
                            + pred
                            + ".  Did you forget to add seed patterns?  New patterns won't be learned until next run of CPL.");
                }
                if (relations.contains(pred)) {
                    log.info(pred
                            + " has seed patterns.  Using seed patterns instead of learned patterns for the first iteration of CPL on this redicate");
                }

                // Seed patterns are written with probability 1.0 and appended with precision 1.0,
                // so the instance phase of this same iteration can use them.
                for (String pattern : previouslyLearnedPatterns) {
                    RTWPutValueCommand command = new RTWPutValueCommand(
                            "extractionPatterns", KbManipulation.getLoc(pred),
                            new RTWStringValue(pattern), 1.0, "CPL",
                            SourceProb.AgentType.LEARNER, dateString, iteration,
                            "allLearnedPatterns-from-first-run");
                    command.setEntityIsLiteral(false);
                    command.setValueIsLiteral(false);
                    if (!wroteFirstPattern) {
                        command.setDeleteFirst(true);
                        wroteFirstPattern = true;
                    }
                    out.write(command);

                    // record the pattern in the learned patterns file
                    FileUtility.appendLine(pattern + "\t1.0",
                            getLearnedPatternsFilename(pred));
                }

                // Ranking is skipped for this predicate in its seeding run.
                continue;
            }

            log.info("ranking patterns for predicate: " + pred);

            // A missing file means pattern extraction emitted nothing for this predicate, so no
            // extractionPatterns commands are written for it in this run.
            File rf = new File(getExtractedPatternsFilename(pred));
            if (!rf.exists()) {
                continue;
            }

            // Column 2 is the line total, the summed record counts from the data file. This first
            // pass only collects those totals to find the lower-quartile floor.
            List<Integer> hitCounts = Lists.newArrayList();
            int min = -1;
            BufferedFileReader bfr = new BufferedFileReader(
                    getExtractedPatternsFilename(pred));
            String line;
            while ((line = bfr.readLine()) != null) {
                String[] tokens = line.split("\t");
                int hitCount = Integer.parseInt(tokens[2]);
                hitCounts.add(hitCount);
            }
            bfr.close();
            Collections.sort(hitCounts);
            // Takes index size/4 of the sorted list: for totals [2,5,8,40] it picks 5. A line
            // whose total is below this floor is scored as if it had the floor, so rare patterns
            // cannot win with tiny denominators.
            min = hitCounts.get(hitCounts.size() / 4);

            // Built with first argument 5 and descending order. The second pass inserts each
            // candidate with its precision as the key.
            KeyValueRanking<Double, String> kvr = new KeyValueRanking<Double, String>(
                    5, KeyValueRanking.Ordering.DESCENDING);

            // rank the patterns
            bfr = new BufferedFileReader(getExtractedPatternsFilename(pred));
            while ((line = bfr.readLine()) != null) {
                String[] tokens = line.split("\t");
                // Previously learned patterns do not compete for new selections.
                if (previouslyLearnedPatterns.contains(tokens[0])) {
                    continue;
                }
                int hitCount = Integer.parseInt(tokens[2]);
                if (hitCount < min) {
                    hitCount = min;
                }
                // Precision is the positive count divided by the clamped total. With floor 5, a
                // line 'p TAB 3 TAB 2' scores 3/5 = 0.6, while 'q TAB 30 TAB 40' scores 0.75.
                double prec = (double) (Integer.parseInt(tokens[1])) / hitCount;
                kvr.insertItem(prec, tokens[0]);
            }
            bfr.close();

            Set<String> selectedPatterns = Sets.newHashSet();
            // Collects the values the ranking retained; these are this iteration's newly selected
            // patterns.
            for (int i = 0; i < kvr.size(); i++) {
                selectedPatterns.add(kvr.getValues().get(i));
            }

            // for each line in the extracted patterns file
            bfr = new BufferedFileReader(getExtractedPatternsFilename(pred));
            while ((line = bfr.readLine()) != null) {
                String[] tokens = line.split("\t");
                String thePattern = tokens[0];

                // if the top ranked patterns contain the pattern or the
                // previouslyLearnedPatterns do
                if (selectedPatterns.contains(thePattern)
                        || previouslyLearnedPatterns.contains(thePattern)) {

                    StringBuilder sourceInstances = new StringBuilder();
                    // Columns from 3 on alternate between a matched record key and its count. Each
                    // column is quoted and joined with spaces into the command's provenance text.
                    for (int i = 3; i < tokens.length; i++) {
                        sourceInstances.append("\"" + tokens[i] + "\" ");
                    }

                    int hitCount = Integer.parseInt(tokens[2]);
                    if (hitCount < min) {
                        hitCount = min;
                    }

                    double prec = (double) (Integer.parseInt(tokens[1]))
                            / hitCount;

                    // for emitting the proper theo command
                    RTWPutValueCommand command = new RTWPutValueCommand(
                            "extractionPatterns", KbManipulation.getLoc(pred),
                            new RTWStringValue(thePattern), prec, "CPL",
                            SourceProb.AgentType.LEARNER, dateString, iteration,
                            "instances: " + sourceInstances.toString().trim());
                    command.setValueIsLiteral(false);
                    command.setEntityIsLiteral(false);
                    if (!wroteFirstPattern) {
                        command.setDeleteFirst(true);
                        wroteFirstPattern = true;
                    }
                    out.write(command);

                    // record the pattern in the learned patterns file
                    FileUtility.appendLine(thePattern + "\t" + prec,
                            getLearnedPatternsFilename(pred));
                }
            }
            bfr.close();

            // Only newly selected patterns are added to allLearnedPatterns. That slot therefore
            // accumulates every pattern chosen for the predicate, and both the first-run branch
            // and the ranking exclusion read it.
            for (String p : selectedPatterns) {
                RTWPutValueCommand command = new RTWPutValueCommand(
                        "allLearnedPatterns", KbManipulation.getLoc(pred),
                        new RTWStringValue(p), 1.0, "CPL",
                        SourceProb.AgentType.LEARNER, dateString, iteration, "");
                command.setValueIsLiteral(false);
                command.setEntityIsLiteral(false);
                out.write(command);
            }
        }
    }

    /**
     * Per-predicate paths inside the working directory. The three suffixes keep ranked output, raw
     * pattern candidates and raw instance candidates in separate files.
     */
    private String getLearnedPatternsFilename(RTWValue pred) {
        return (CoupledPatternLearner.workingDir + "/"
                + pred.asString() + ".learned_patterns.txt");
    }

    private String getExtractedPatternsFilename(RTWValue pred) {
        return (CoupledPatternLearner.workingDir + "/"
                + pred.asString() + ".extracted_patterns.txt");
    }

    private String getExtractedInstancesFilename(RTWValue pred) {
        return (CoupledPatternLearner.workingDir + "/"
                + pred.asString() + ".extracted_instances.txt");
    }

    private void getCategoryInstances(
            Map<String, List<RTWValue>> positiveCategoryInstances,
            Map<String, List<RTWValue>> negativeCategoryInstances,
            Map<String, Set<String>> literal2Entity) {

        // Fills the query maps for category pattern extraction. Each literal of a training example
        // that has any positive or negative categories maps to those category lists and to the
        // entity it spells. put replaces, so a literal found in several examples keeps the lists
        // of the last one seen, while literal2Entity collects every entity.
        Set<RTWValue> categories = KbUtility.getTokenCategories(true);

        Iterator<CategoryTrainingExample> trainingDataIterator = KbUtility
                .getCategoryTrainingDataIterator(categories, true, null);

        while (trainingDataIterator.hasNext()) {
            CategoryTrainingExample trainingInst = trainingDataIterator.next();

            Collection<RTWValue> posCats = trainingInst
                    .getPositiveCategories();
            Collection<RTWValue> negCats = trainingInst
                    .getNegativeCategories();

            if ((posCats.size() + negCats.size()) > 0) {

                for (String literal : trainingInst.getLiterals()) {

                    if (!literal2Entity.containsKey(literal)) {
                        literal2Entity.put(literal, new HashSet<String>());
                    }
                    literal2Entity.get(literal).add(
                            trainingInst.getEntity().asString());

                    if (posCats.size() > 0) {
                        positiveCategoryInstances
                                .put(literal, new ArrayList<RTWValue>(posCats));
                    }

                    if (negCats.size() > 0) {
                        negativeCategoryInstances
                                .put(literal, new ArrayList<RTWValue>(negCats));

                    }
                }
            }
        }
    }

    private void getRelationInstances(
            Map<String, List<RTWValue>> positiveRelationInstances,
            Map<String, List<RTWValue>> negativeRelationInstances,
            Map<String, Set<String>> literal2Entity) {

        Set<RTWValue> relations = KbUtility.getTokenRelations(true);

        log.info("Intializing iterator");

        Iterator<RelationTrainingExample> trainingExampleIterator = KbUtility
                .getRelationTrainingDataIterator(relations, true, null);

        while (trainingExampleIterator.hasNext()) {

            RelationTrainingExample t = trainingExampleIterator.next();
            if (t.getPositiveRelations().isEmpty()) {
                continue;
            }

            // Entity pair string used as the reduction target, so different spellings of the same
            // pair count once.
            String entity = t.getArg1() + " || " + t.getArg2();

            for (Pair<String, String> literalPair : t.getLiterals()) {
                String instance = literalPair.getLeft() + " || "
                        + literalPair.getRight();

                if (!positiveRelationInstances.containsKey(instance)) {
                    positiveRelationInstances.put(instance,
                            new ArrayList<RTWValue>());
                }
                // Positives accumulate across examples that share the literal pair, including
                // repeats of the same relation. Examples with no positives were skipped above, so
                // their negatives never enter the maps.
                for (RTWValue relation : t.getPositiveRelations()) {
                    positiveRelationInstances.get(instance).add(relation);
                }

                // Negatives are intersected: the first example sets the list, and later ones keep
                // only the relations they also list as negative. Lists {A,B} then {B,C} leave {B}.
                if (!negativeRelationInstances.containsKey(instance)) {
                    negativeRelationInstances.put(instance,
                            new ArrayList<RTWValue>(t.getNegativeRelations()));
                }
                negativeRelationInstances.get(instance).retainAll(
                        t.getNegativeRelations());

                if (!literal2Entity.containsKey(instance)) {
                    literal2Entity.put(instance, new HashSet<String>());
                }
                literal2Entity.get(instance).add(entity);
            }
        }
    }

    /**
     * This function will enumerate over the input context-feature file or the
     * input np-feature file.
     * 
     * @param positiveValues
     * @param negativeValues
     * @param recordReductionMap
     *            - A mapping from one input key to one or more keys in the
     *            following case: - The coocurrence key = the wider context,
     *            rather than the NP pair. - We want to reduce the IO bottleneck
     *            (we share IO for all predicates)
     * @param filename
     * @param processingRelations
     * @param processingPatterns
     * @param workingDir 
     */
    private void performExtractionFromFile(
            Map<String, List<RTWValue>> positiveValues,
            Map<String, List<RTWValue>> negativeValues,
            Map<String, Set<String>> recordReductionMap, String filename,
            boolean processingRelations, boolean processingPatterns, String workingDir) {

        // Works in one of four modes set by processingRelations and processingPatterns. Each input
        // line has the form 'lineKey TAB record TAB record ... NEWLINE', and each record the form
        // 'key -#- count'. For every line the method sums all record counts and tallies, per
        // predicate, the records whose key is a query. It appends one output line per predicate
        // that had a positive match and passes the count and ratio tests.
        log.info("Performing extraction from file: " + filename);

        // Declared outside the try so the error message can report how far the scan got.
        int lineCount = 0;
        try {

            {
                // 1. Load the relevant positive/negatives values into a Trie
                // 2. Scan the extraction file
                // 2a. As you scan, look for keys in the trie
                // 2b. If the key is in the Trie, hang on to it.  Otherwise throw it away and continue

                System.gc();
                long totalMemory = Runtime.getRuntime().totalMemory()
                        / 1048576L;
                long usedMemory = (totalMemory - (Runtime.getRuntime()
                        .freeMemory() / 1048576L));
                log.info("Building the query trie from "
                        + positiveValues.size() + " positives and "
                        + negativeValues.size() + " negatives. (JVM Total:"
                        + totalMemory + "MB, Used:" + usedMemory + "MB)");

                // Load queries into a Trie
                Trie queryTrie = new Trie(100);

                // Add positives to the Trie.
                for (String s : positiveValues.keySet()) {
                    // The trie only answers membership: -1 is treated as absent, and every key is
                    // stored with entry 1.
                    if (queryTrie.getEntry(s) == -1) {
                        queryTrie.addEntry(s, 1);
                    }
                    // For relations, also add each query in its flipped form
                    // so that the file is traversed only once for both
                    // argument orders.
                    if (processingRelations) {
                        if (processingPatterns) {
                            // In pattern mode the keys are literal pairs, flipped by swapping the
                            // two sides of ' || '. The flipped pair inherits the entity set of the
                            // original, so reduction also works for matches in reverse order.
                            String flipped = flipRelationInstance(s);
                            if (queryTrie.getEntry(flipped) == -1) {
                                queryTrie.addEntry(flipped, 1);
                                if (!recordReductionMap.containsKey(flipped)) {
                                    recordReductionMap.put(flipped,
                                            new HashSet<String>());
                                }
                                recordReductionMap.get(flipped).addAll(
                                        recordReductionMap.get(s));
                            }
                        } else {
                            // In instance mode the keys are patterns, flipped by swapping arg1 and
                            // arg2: 'arg1 is mayor of arg2' becomes 'arg2 is mayor of arg1'.
                            String flipped = flipRelationPattern(s);
                            if (queryTrie.getEntry(flipped) == -1) {
                                queryTrie.addEntry(flipped, 1);
                            }
                        }
                    }
                }

                // Add negatives to the Trie.
                for (String s : negativeValues.keySet()) {
                    if (queryTrie.getEntry(s) == -1) {
                        queryTrie.addEntry(s, 1);
                    }
                    // For relations, also add each query in its flipped form
                    // so that the file is traversed only once for both
                    // argument orders.
                    if (processingRelations) {
                        if (processingPatterns) {
                            String flipped = flipRelationInstance(s);
                            if (queryTrie.getEntry(flipped) == -1) {
                                queryTrie.addEntry(flipped, 1);
                                if (!recordReductionMap.containsKey(flipped)) {
                                    recordReductionMap.put(flipped,
                                            new HashSet<String>());
                                }
                                recordReductionMap.get(flipped).addAll(
                                        recordReductionMap.get(s));
                            }
                        } else {
                            String flipped = flipRelationPattern(s);
                            if (queryTrie.getEntry(flipped) == -1) {
                                queryTrie.addEntry(flipped, 1);
                            }
                        }
                    }
                }
                System.gc();
                totalMemory = Runtime.getRuntime().totalMemory()
                        / 1048576L;
                usedMemory = (totalMemory - (Runtime.getRuntime().freeMemory() / 1048576L));
                log.info("Done building the query trie. (JVM Total:"
                        + totalMemory + "MB, Used:" + usedMemory + "MB)");

                File file = new File(filename);

                // Gzipped input is decoded through an AsyncInputStream and plain input goes
                // through a buffer. Either way the stream is closed in the finally below.
                FileInputStream fis = new FileInputStream(file);
                InputStream bis;
                if (filename.endsWith(".gz")) {
                    bis = new AsyncInputStream(new GZIPInputStream(fis));
                } else {
                    bis = new BufferedInputStream(fis);
                }
                try {

                // Bytes are handled raw rather than as decoded lines, so only matched keys and
                // line keys ever become Strings.
                byte[] buf = new byte[4096];
                int bytesRead = 0;

                // Holds the current record or line key. It doubles when full, so a record of any
                // length fits.
                int recordBufferSize = 4096;
                byte[] recordBuffer = new byte[recordBufferSize];
                int recordBufferPosition = 0;
                // True until the first tab of a line; the bytes before that tab form the line key.
                boolean insideLineKey = true;
                String lineKeyString = null;

                // Now process each key-value. Store the results in these data
                // structures:

                // For each key, each predicate gets the set of matching
                // records having positive values
                HashMap<RTWValue, HashSet<String>> predicatePositiveMatchCounts = new HashMap<RTWValue, HashSet<String>>();
                // For each key, each predicate gets the set of matching
                // records having negative values
                HashMap<RTWValue, HashSet<String>> predicateNegativeMatchCounts = new HashMap<RTWValue, HashSet<String>>();
                // For each key, each predicate gets the sum of the values of
                // matching records having positive values
                TObjectIntHashMap<RTWValue> predicatePositiveMatchCountSum = new TObjectIntHashMap<RTWValue>();
                // For each key, each predicate gets the sum of the values of
                // matching records having negative values
                TObjectIntHashMap<RTWValue> predicateNegativeMatchCountSum = new TObjectIntHashMap<RTWValue>();
                // Same as above, for the flipped (reversed) relation keys
                HashMap<RTWValue, HashSet<String>> predicateReversePositiveMatchCounts = null;
                HashMap<RTWValue, HashSet<String>> predicateReverseNegativeMatchCounts = null;
                TObjectIntHashMap<RTWValue> predicateReversePositiveMatchCountSum = null;
                TObjectIntHashMap<RTWValue> predicateReverseNegativeMatchCountSum = null;

                // Per predicate, the tab-joined 'key TAB count' pairs of this line's positive
                // matches. This text becomes the provenance column of the output line.
                Map<RTWValue, StringBuilder> matches = Maps.newHashMap();
                Map<RTWValue, StringBuilder> reverseMatches = Maps.newHashMap();

                // The reverse structures exist only for relations; they stay null otherwise, and
                // every use is guarded by processingRelations.
                if (processingRelations) {
                    predicateReversePositiveMatchCounts = new HashMap<RTWValue, HashSet<String>>();
                    predicateReverseNegativeMatchCounts = new HashMap<RTWValue, HashSet<String>>();
                    predicateReversePositiveMatchCountSum = new TObjectIntHashMap<RTWValue>();
                    predicateReverseNegativeMatchCountSum = new TObjectIntHashMap<RTWValue>();
                }

                // Sum of the counts of every record on the line, matched or not. In pattern mode
                // it becomes the total that rankAndSelectPatterns divides by.
                int lineValueSum = 0;

                while ((bytesRead = bis.read(buf)) >= 0) {

                    // Stops after 500000000 lines. The check runs once per read buffer, so a few
                    // lines past the limit may still be processed.
                    if (lineCount >= 500000000) {
                        break;
                    }

                    // For each byte in the read buffer
                    for (int i = 0; i < bytesRead; i++) {

                        // Sloppy finite state machine
                        // When inside line key and read tab, remember line key
                        if (insideLineKey && buf[i] == '\t') {
                            // The first tab of a line closes the line key, which is kept as a
                            // String for output; the buffer then starts collecting the first
                            // record.
                            insideLineKey = false;
                            lineKeyString = new String(recordBuffer, 0, recordBufferPosition);
                            recordBufferPosition = 0;
                        }
                        // On a tab or newline, process the finished record
                        else if (buf[i] == '\t' || buf[i] == '\n') {
                            // Empty records, such as those between doubled tabs, are skipped.
                            if (recordBufferPosition > 0) {

                                // Split record into key and value
                                int sepIndex = recordBufferPosition - 1;
                                // Scans back from the end for the last ' -#- '. A record without
                                // that separator runs off the front of the buffer and the scan
                                // ends with an exception. For 'paris -#- 12' the separator starts
                                // at index 5, the key is the five bytes before it, and the count
                                // 12 is parsed from index 10.
                                while (recordBuffer[sepIndex] != ' ' || 
                                        recordBuffer[sepIndex + 1] != '-' || 
                                        recordBuffer[sepIndex + 2] != '#' || 
                                        recordBuffer[sepIndex + 3] != '-' || 
                                        recordBuffer[sepIndex + 4] != ' ') {
                                    --sepIndex;
                                }

                                int value = StringUtility.parseInt(
                                        recordBuffer, sepIndex + 5,
                                        recordBufferPosition - sepIndex - 5);
                                lineValueSum += value;

                                // Determine if the key matches any query key
                                if (queryTrie.getEntry(recordBuffer, sepIndex) > -1) {
                                    // If yes, create a key from it (Map keys are
                                    // untouchably immutable, and recordBuffer
                                    // only has space for one record).
                                    String recordKey = new String(recordBuffer,
                                            0, sepIndex);

                                    // Figure out what reduction of the original
                                    // key the recordKey is (When computing
                                    // coocurrence counts, the recordKey is
                                    // broader than from which it came).
                                    Collection<String> reducedRecords;
                                    // With a reduction map, a matched key stands for its entity
                                    // set, so two spellings of one entity pair count once in the
                                    // distinct sets. A key missing from the map aborts the scan.
                                    // Without a map, the key stands for itself.
                                    if (recordReductionMap != null) {
                                        reducedRecords = recordReductionMap.get(recordKey);
                                        if (reducedRecords == null) {
                                            throw new RuntimeException(
                                                    "recordReductionMap does not have key \""
                                                            + recordKey + "\"");
                                        }
                                    } else {
                                        reducedRecords = new ArrayList<String>();
                                        reducedRecords.add(recordKey);
                                    }

                                    // Get the corresponding positive and
                                    // negative values from the record key
                                    if (positiveValues.containsKey(recordKey)) {
                                        // For each positive predicate: add the reduced records to
                                        // its distinct set, add the count to its positive sum, and
                                        // append 'key TAB count' to its match text. The sum counts
                                        // every spelling; the set does not.
                                        List<RTWValue> positivePredicates = positiveValues.get(recordKey);
                                        for (RTWValue pred : positivePredicates) {
                                            if (!predicatePositiveMatchCounts.containsKey(pred)) {
                                                predicatePositiveMatchCounts.put(pred,
                                                        new HashSet<String>());
                                            }
                                            HashSet<String> posCounts = predicatePositiveMatchCounts
                                                    .get(pred);
                                            for (String r : reducedRecords) {
                                                posCounts.add(r);
                                            }
                                            predicatePositiveMatchCountSum
                                                    .adjustOrPutValue(pred, value, value);

                                            StringBuilder sb = matches
                                                    .get(pred);
                                            if (sb == null) {
                                                sb = new StringBuilder();
                                                matches.put(pred, sb);
                                            } else {
                                                sb.append("\t");
                                            }
                                            sb.append(recordKey
                                                    + "\t"
                                                    + new String(recordBuffer,
                                                            sepIndex + 5,
                                                            recordBufferPosition
                                                                    - sepIndex
                                                                    - 5));
                                        }
                                    }
                                    // Negatives only add to the negative sum. They never produce
                                    // an output line on their own, because emission iterates the
                                    // positive sums.
                                    if (negativeValues.containsKey(recordKey)) {
                                        List<RTWValue> negativePredicates = negativeValues.get(recordKey);
                                        for (RTWValue pred : negativePredicates) {
                                            predicateNegativeMatchCountSum
                                                    .adjustOrPutValue(pred, value, value);
                                        }
                                    }

                                    // Relations also test the flipped key: a record 'france ||
                                    // paris' counts as a reverse match for queries on 'paris ||
                                    // france'. Reverse tallies are kept separately and are emitted
                                    // under the flipped line key.
                                    if (processingRelations) {
                                        String flippedRecordKey;
                                        if (processingPatterns) {
                                            flippedRecordKey = flipRelationInstance(recordKey);
                                        } else {
                                            flippedRecordKey = flipRelationPattern(recordKey);
                                        }

                                        if (positiveValues.containsKey(flippedRecordKey)) {
                                            List<RTWValue> positivePredicates = positiveValues
                                                    .get(flippedRecordKey);
                                            for (RTWValue pred : positivePredicates) {
                                                if (!predicateReversePositiveMatchCounts
                                                        .containsKey(pred)) {
                                                    predicateReversePositiveMatchCounts
                                                            .put(pred,
                                                                    new HashSet<String>());
                                                }
                                                HashSet<String> posCounts = predicateReversePositiveMatchCounts
                                                        .get(pred);
                                                for (String r : reducedRecords) {
                                                    posCounts.add(r);
                                                }
                                                predicateReversePositiveMatchCountSum
                                                        .adjustOrPutValue(pred,
                                                                value, value);

                                                StringBuilder sb = reverseMatches
                                                        .get(pred);
                                                if (sb == null) {
                                                    sb = new StringBuilder();
                                                    reverseMatches.put(pred, sb);
                                                } else {
                                                    sb.append("\t");
                                                }
                                                sb.append(flippedRecordKey
                                                        + "\t"
                                                        + new String(
                                                                recordBuffer,
                                                                sepIndex + 5,
                                                                recordBufferPosition
                                                                        - sepIndex
                                                                        - 5));
                                            }
                                        }
                                        if (negativeValues
                                                .containsKey(flippedRecordKey)) {
                                            List<RTWValue> negativePredicates = negativeValues
                                                    .get(flippedRecordKey);
                                            for (RTWValue pred : negativePredicates) {
                                                predicateReverseNegativeMatchCountSum
                                                        .adjustOrPutValue(pred,
                                                                value, value);
                                            }
                                        }
                                    }
                                }
                            }

                            // Only a newline closes the line. A tab ends a record but keeps the
                            // per-line tallies.
                            if (buf[i] == '\n') {

                                // Emit the results for each predicate matched
                                // on this line
                                TObjectIntIterator<RTWValue> it = predicatePositiveMatchCountSum
                                        .iterator();
                                while (it.hasNext()) {

                                    it.advance();

                                    RTWValue pred = it.key();
                                    Double prec = null;
                                    // In pattern mode a line needs a positive sum of at least
                                    // minPatternCooccurrence. Instance mode skips this test in the
                                    // forward direction.
                                    if (processingPatterns
                                            && it.value() < this.minPatternCooccurrence) {
                                        continue;
                                    }

                                    // make sure this pattern has a minimum
                                    // positive to negative ratio
                                    int posSum = predicatePositiveMatchCountSum
                                            .get(pred);
                                    int negSum = predicateNegativeMatchCountSum
                                            .get(pred);
                                    // Ratio test: with ratio 10, posSum 9 and negSum 1 give 10 >
                                    // 9, so the line fails; posSum 10 passes. A failing line is
                                    // dropped unless this is instance mode with retraction
                                    // enabled.
                                    if ((this.minPositiveRatio * negSum) > posSum) {
                                        // Retraction is disabled by default
                                        if (processingPatterns || !this.retractUnscoredInstances) {
                                            continue;
                                        }

                                        if (processingRelations) {
                                            // Splits 'a || b' at the first '|'. For 'paris ||
                                            // france' pos is 6, so the left literal is
                                            // substring(0,5), 'paris', and the right is
                                            // substring(9), 'france'. The first literal must
                                            // resolve to an entity; the second falls back to a
                                            // plain string value.
                                            int pos = lineKeyString
                                                    .indexOf("|");
                                            RTWValue e1 = KbUtility
                                                    .getEntityHavingLiteral(lineKeyString
                                                            .substring(0,
                                                                    pos - 1));
                                            if (e1 == null) {
                                                continue;
                                            }
                                            String tmp = lineKeyString
                                                    .substring(pos + 3);
                                            RTWValue e2 = KbUtility
                                                    .getEntityHavingLiteral(tmp);
                                            if (e2 == null) {
                                                e2 = new RTWStringValue(tmp);
                                            }
                                            // A -1.0 line is written only when this agent already
                                            // holds a source probability for the belief, so
                                            // retraction touches only beliefs this agent has
                                            // asserted.
                                            if (KbManipulation
                                                    .getAgentSourceProb(
                                                            KbManipulation
                                                                    .getLoc(
                                                                            e1,
                                                                            pred),
                                                            e2, this.tts.getTTName()) == null) {
                                                continue;
                                            }
                                            prec = -1.0;
                                        } else {
                                            // For categories the line key is a single literal.
                                            // Retraction needs an entity for it and an existing
                                            // generalizations belief from this agent for the
                                            // predicate.
                                            RTWValue entity = KbUtility
                                                    .getEntityHavingLiteral(lineKeyString);
                                            if (entity == null
                                                    || KbManipulation
                                                            .getAgentSourceProb(
                                                                    KbManipulation
                                                                            .getLoc(
                                                                                    entity,
                                                                                    "generalizations"),
                                                                    pred,
                                                                    this.tts.getTTName()) == null) {
                                                continue;
                                            }
                                            prec = -1.0;
                                        }
                                    }

                                    // Emit the results (ambidextrous between
                                    // patterns & instances)
                                    if (processingPatterns) {
                                        // Pattern output: line key, positive sum, line total, then
                                        // the tab-joined matches. rankAndSelectPatterns reads
                                        // these as column 0, column 1, column 2 and columns 3
                                        // onward.
                                        FileUtility.appendLine(lineKeyString
                                                + "\t" + posSum + "\t"
                                                + lineValueSum
                                                + "\t"
                                                + matches.get(pred),
                                                getExtractedPatternsFilename(pred));
                                    } else {
                                        if (prec == null) {
                                            // The instance score is 1 - 0.5^n for n distinct
                                            // matched patterns: one gives 0.5, three give 0.875,
                                            // and the score approaches 1 as n grows.
                                            prec = (1 - Math.pow(0.5,
                                                    predicatePositiveMatchCounts
                                                            .get(pred).size()));
                                        }
                                        FileUtility.appendLine(lineKeyString
                                                + "\t" + prec + "\t"
                                                + matches.get(pred),
                                                getExtractedInstancesFilename(pred));
                                    }
                                }

                                // Reverse tallies are emitted under the flipped line key, so a
                                // line for 'arg1 born in arg2' matched in reverse is credited to
                                // 'arg2 born in arg1'. Here minPatternCooccurrence applies in both
                                // modes.
                                if (processingRelations) {

                                    it = predicateReversePositiveMatchCountSum
                                            .iterator();
                                    while (it.hasNext()) {

                                        it.advance();

                                        RTWValue pred = it.key();
                                        String reversedLineKeyString = null;
                                        Double prec = null;

                                        if (it.value() < this.minPatternCooccurrence) {
                                            continue;
                                        }

                                        // make sure this pattern has a minimum
                                        // positive ratio
                                        int posSum = predicateReversePositiveMatchCountSum
                                                .get(pred);
                                        int negSum = predicateReverseNegativeMatchCountSum
                                                .get(pred);
                                        if ((this.minPositiveRatio * negSum) > posSum) {
                                            // Retraction is disabled by default
                                            if (processingPatterns || !this.retractUnscoredInstances) {
                                                continue;
                                            }

                                            // Retraction looks up the flipped pair, because
                                            // reverse matches describe the instance with its sides
                                            // swapped.
                                            reversedLineKeyString = flipRelationInstance(lineKeyString);
                                            int pos = reversedLineKeyString
                                                    .indexOf("|");
                                            RTWValue e1 = KbUtility
                                                    .getEntityHavingLiteral(reversedLineKeyString
                                                            .substring(0,
                                                                    pos - 1));
                                            if (e1 == null) {
                                                continue;
                                            }
                                            String tmp = reversedLineKeyString
                                                    .substring(pos + 3);
                                            RTWValue e2 = KbUtility
                                                    .getEntityHavingLiteral(tmp);
                                            if (e2 == null) {
                                                e2 = new RTWStringValue(tmp);
                                            }
                                            if (KbManipulation
                                                    .getAgentSourceProb(
                                                            KbManipulation
                                                                    .getLoc(
                                                                            e1,
                                                                            pred),
                                                            e2, this.tts.getTTName()) == null) {
                                                continue;
                                            }
                                            prec = -1.0;
                                        }

                                        if (processingPatterns) {
                                            if (reversedLineKeyString == null) {
                                                // Pattern line keys are flipped by swapping arg1 and
                                                // arg2; instance line keys below are flipped by
                                                // swapping the sides of ' || '.
                                                reversedLineKeyString = flipRelationPattern(lineKeyString);
                                            }
                                            FileUtility
                                                    .appendLine(
                                                            reversedLineKeyString
                                                                    + "\t"
                                                                    + posSum
                                                                    + "\t"
                                                                    + lineValueSum
                                                                    + "\t"
                                                                    + reverseMatches
                                                                            .get(pred),
                                                            getExtractedPatternsFilename(pred));
                                        } else {
                                            if (reversedLineKeyString == null) {
                                                reversedLineKeyString = flipRelationInstance(lineKeyString);
                                            }
                                            if (prec == null) {
                                                prec = (1 - Math
                                                        .pow(0.5,
                                                                predicateReversePositiveMatchCounts.get(pred)
                                                                        .size()));
                                            }
                                            FileUtility
                                                    .appendLine(
                                                            reversedLineKeyString
                                                                    + "\t"
                                                                    + prec
                                                                    + "\t"
                                                                    + reverseMatches
                                                                            .get(pred),
                                                            getExtractedInstancesFilename(pred));
                                        }
                                    }
                                }

                                // Clear for the next record
                                insideLineKey = true;
                                // All per-line state is reset here so the next line's tallies
                                // start from zero.
                                lineValueSum = 0;
                                matches.clear();
                                predicatePositiveMatchCounts.clear();
                                predicateNegativeMatchCounts.clear();
                                predicatePositiveMatchCountSum.clear();
                                predicateNegativeMatchCountSum.clear();

                                if (processingRelations) {
                                    reverseMatches.clear();
                                    predicateReversePositiveMatchCounts.clear();
                                    predicateReverseNegativeMatchCounts.clear();
                                    predicateReversePositiveMatchCountSum
                                            .clear();
                                    predicateReverseNegativeMatchCountSum
                                            .clear();
                                }

                                // Progress is logged every millionth line, starting with the first
                                // line, whose count is 0.
                                if (lineCount % 1000000 == 0) {
                                    totalMemory = Runtime.getRuntime()
                                            .totalMemory()
                                            / 1048576L;
                                    usedMemory = (totalMemory - (Runtime
                                            .getRuntime().freeMemory() / 1048576L));

                                    log.info("Extracting... At Line Number: "
                                            + lineCount + "\tFile: " + filename
                                            + " (JVM Total:" + totalMemory
                                            + "MB, Used:" + usedMemory + "MB)");
                                }
                                ++lineCount;
                            }

                            recordBufferPosition = 0;
                        }
                        // Otherwise append the byte to the record buffer
                        else {
                            // Doubling: a record longer than 4096 bytes grows the buffer to 8192,
                            // then 16384, copying what is held so far.
                            recordBuffer[recordBufferPosition++] = buf[i];
                            if (recordBufferPosition >= recordBufferSize) {
                                // expand record buffer
                                recordBufferSize *= 2;
                                log.info("Increasing recordBuffer size to "
                                        + recordBufferSize);
                                byte[] newrb = new byte[recordBufferSize];
                                System.arraycopy(recordBuffer, 0, newrb, 0,
                                        recordBuffer.length);
                                recordBuffer = newrb;
                            }
                        }
                    }
                }

                } finally {
                    bis.close();
                }
            }

        } catch (Exception e) {
            String msg = "performExtractionFromFile";
            // The message names the file and the line reached whenever a file name was given.
            if (!filename.equals("")) {
                msg += ": " + filename + " line " + lineCount;
            }
            throw new RuntimeException(msg, e);
        }
    }

    private String flipRelationPattern(String recordKey) {
        // Swaps only the first arg1 and the first arg2, through a temporary arg3. 'arg1 is mayor
        // of arg2' becomes 'arg3 is mayor of arg2', then 'arg3 is mayor of arg1', then 'arg2 is
        // mayor of arg1'. Applying it twice restores a key that has one of each.
        return recordKey.replaceFirst("arg1", "arg3")
                .replaceFirst("arg2", "arg1").replaceFirst("arg3", "arg2");
    }

    private String flipRelationInstance(String recordKey) {
        // Swaps the two sides of the first ' || '. For 'paris || france' the index is 5, so it
        // returns 'france || paris'. The key must contain the separator.
        int ind = recordKey.indexOf(" || ");
        return recordKey.substring(ind + 4) + " || "
                + recordKey.substring(0, ind);
    }

    public static void main(String[] args) throws Exception {
        // Hands argument parsing and the run to the services. System.exit(0) then ends the JVM
        // even if non-daemon threads remain.
        TinkerToyServices.runTinkerToy(new CoupledPatternLearner(), args);
        System.exit(0);
    }
}
