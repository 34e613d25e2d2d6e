/*
 * Runs TSFAggregator and then TSFProvFixer on one query with a BEGINNING prediction and one query
 * with none. Both tools read their file names from a per-file settings override, which is
 * installed before the run and cleared afterwards. Only final.tsv is checked: start and end bounds
 * for the predicted query and a NIL line for the other.
 */
package edu.cmu.ml.rtw.kbp2013.tsf;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kbp2013.document.LuceneDocIndexerTest;
import edu.cmu.ml.rtw.util.Properties;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** TSFAggregator then TSFProvFixer, with the settings they read under TSFJClassifier's name. */
public class TSFAggregatorTest {
    /**
     * The override is keyed by TSFJClassifier's properties file name, not by either tool's own
     * name.
     */
    static final String SETTINGS = TSFJClassifier.class.getName() + ".properties";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** run() installs a handler that stops the JVM on any uncaught exception; the test puts the old one back. */
    final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        // A null override removes the settings, so later tests do not see these file paths.
        Properties.setPerFileOverride(SETTINGS, null);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void aggregatesTemporalPredictionsIntoSlotsWithFixedProvenance() throws Exception {
        File dir = tmp.getRoot();
        // TSF_003 has no row in micro.tsv below, which is why it comes out as NIL.
        Files.write(new File(dir, "q.tsv").toPath(), Arrays.asList(
                "TSF_002\torg:top_members_employees\tApple\tXIN_ENG_20100419.0431\tTim Cook\tx\t135-139\tx\tE2",
                "TSF_003\tper:spouse\tTim Cook\tXIN_ENG_20100419.0431\tNobody\tx\t1-2\tx\tE3"));
        // The first line is the header. The single data row predicts BEGINNING for TSF_002, dated
        // 1998 with score 0.7.
        Files.write(new File(dir, "micro.tsv").toPath(), Arrays.asList(
                "query_id\tslot_name\tfiller_id\ttype_constraint\tdocid\tfill_offsets\tentity_offsets\tjust_offsets\tnorm_date\t"
                + "temporal_offsets\tCMUMLarg1\tCMUMLarg2\tCMUMLdate\tCMUMLprov\tCMUMLtprov\tCMUMLsentence\tCMUMLscore",
                "TSF_002\torg:top_members_employees\tr\tBEGINNING\tXIN_ENG_20100419.0431\t-1--1\t-1--1\t-1--1\t1998\t\tApple\t"
                + "Tim Cook\t1998\tApple hired Tim Cook in 1998\t1998\tApple hired Tim Cook in 1998.\t0.7"));
        Properties settings = new Properties();
        settings.put("queriesFilename", new File(dir, "q.tsv").getPath());
        settings.put("outputMicroAnnotationsFilename", new File(dir, "micro.tsv").getPath());
        settings.put("outputAnnotationsFilename", new File(dir, "agg.tsv").getPath());
        settings.put("finalOutputAnnotationsFilename", new File(dir, "final.tsv").getPath());
        // rawIndex builds an index of the raw documents in the temporary folder.
        settings.put("rawIndexDir", LuceneDocIndexerTest.rawIndex(tmp));
        Properties.setPerFileOverride(SETTINGS, settings);

        // The aggregator runs first, then the provenance fixer; only final.tsv is read afterwards.
        new TSFAggregator().run(new String[0]);
        new TSFProvFixer().run(new String[0]);
        List<String> lines = Files.readAllLines(new File(dir, "final.tsv").toPath());
        // BEGINNING in 1998: the start lies within 1998 (T1 and T2); a query without predictions gets NIL
        assertEquals(3, lines.size());
        // Fields 5 to 7 are character offsets of the form start-end, not the -1--1 placeholders in
        // micro.tsv.
        assertEquals(Arrays.asList("TSF_002", "org:top_members_employees", "CMUML1", "T1", "XIN_ENG_20100419.0431",
                "154-161", "142-146", "142-169", "1998-01-01"), Arrays.asList(lines.get(0).split("\t")).subList(0, 9));
        assertTrue(lines.get(1).startsWith("TSF_002\torg:top_members_employees\tCMUML1\tT2\t"));
        assertTrue(lines.get(1).contains("\t1998-12-31\t"));
        // trim drops any trailing whitespace after NIL.
        assertEquals("TSF_003\tper:spouse\tCMUML1\tNIL", lines.get(2).trim());
    }
}
