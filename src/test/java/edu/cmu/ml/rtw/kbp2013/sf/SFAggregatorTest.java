package edu.cmu.ml.rtw.kbp2013.sf;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kbp2013.document.LuceneDocIndexLookup;
import edu.cmu.ml.rtw.kbp2013.document.LuceneDocIndexerTest;
import edu.cmu.ml.rtw.util.FasterLRUCache;
import edu.cmu.ml.rtw.util.Properties;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SFAggregator then SFProvFixer, with the settings they read under SFClassifier's name. */
public class SFAggregatorTest {
    static final String SETTINGS = SFClassifier.class.getName() + ".properties";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** run() installs a handler that stops the JVM on any uncaught exception; the test puts the old one back. */
    final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Properties.setPerFileOverride(SETTINGS, null);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    File write(String name, String... lines) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), Arrays.asList(lines));
        return f;
    }

    @Test
    public void aggregatesMicroPredictionsAndFixesTheirProvenance() throws Exception {
        String hdr = "sf_id\tslot_name\tfiller_id\tprovenance\tfiller\tfiller_type\tfiller_just\tscore\tCMUMLarg1\tCMUMLprov\tCMUMLqarg1\tCMUMLSentence\tCMUMLNormArg2";
        String afp = "AFP_ENG_20070101.0001:-1--1";
        write("micro.tsv", hdr,
                "SF_001\tper:spouse\tr\t" + afp + "\tMichelle Robinson\tPER\t" + afp + "\t0.9\tBarack Obama\tnull\tBarack Obama\tBarack Obama married Michelle Robinson in 1992.\tnull",
                "SF_001\tper:spouse\tr\t" + afp + "\tmichelle robinson\tPER\t" + afp + "\t0.4\tObama\tnull\tBarack Obama\tObama married michelle robinson.\tnull");
        write("queries.xml", "<kbpslotfill>",
                "<query id=\"SF_001\"><name>Barack Obama</name><docid>AFP_ENG_20070101.0001</docid><enttype>PER</enttype><nodeid>E1</nodeid></query>",
                "<query id=\"SF_002\"><name>Apple</name><docid>XIN_ENG_20100419.0431</docid><enttype>ORG</enttype><nodeid>E2</nodeid></query>",
                "</kbpslotfill>");
        write("slots.tsv", "per:spouse\tPERSON\tPERSON\tperson\tperson\tNNP\tNNP\tfalse\tper:spouse\t1\t3");
        Properties settings = new Properties();
        for (String f : new String[] {"queriesFilename=queries.xml", "outputMicroAnnotationsFilename=micro.tsv",
                "outputAnnotationsFilename=agg.tsv", "finalOutputAnnotationsFilename=final.tsv", "predicateMetadataFilename=slots.tsv"}) {
            String[] kv = f.split("=");
            settings.put(kv[0], new File(tmp.getRoot(), kv[1]).getPath());
        }
        settings.put("rawIndexDir", LuceneDocIndexerTest.rawIndex(tmp));
        Properties.setPerFileOverride(SETTINGS, settings);

        new SFAggregator().run(new String[0]);
        List<String> agg = Files.readAllLines(new File(tmp.getRoot(), "agg.tsv").toPath());
        assertEquals(2, agg.size());
        String[] spouse = agg.get(1).split("\t");
        // the higher-scoring of the two spellings is kept, with the frequency of both: 1 - 1/(0.9*2 + 1)
        assertEquals("Michelle Robinson", spouse[4]);
        assertEquals(1 - 1 / 2.8, Double.parseDouble(spouse[7]), 1e-9);
        assertEquals("Barack Obama married Michelle Robinson", spouse[9]);

        new SFProvFixer().run(new String[0]);
        String[] fixed = Files.readAllLines(new File(tmp.getRoot(), "final.tsv").toPath()).get(1).split("\t");
        // character offsets (inclusive) in the raw document
        assertEquals("AFP_ENG_20070101.0001:143-180", fixed[3]);
        assertEquals("AFP_ENG_20070101.0001:164-180", fixed[6]);
    }

    /** A checkpoint leaves a zero score at zero, so a scored answer outranks it when the one answer of the slot is kept. */
    @Test
    public void aZeroScoredAnswerStaysBelowAScoredOne() throws Exception {
        String hdr = "sf_id\tslot_name\tfiller_id\tprovenance\tfiller\tfiller_type\tfiller_just\tscore\tCMUMLarg1\tCMUMLprov\tCMUMLqarg1\tCMUMLSentence\tCMUMLNormArg2";
        String afp = "AFP_ENG_20070101.0001:-1--1";
        write("micro.tsv", hdr,
                "SF_001\tper:spouse\tr\t" + afp + "\tMichelle Robinson\tPER\t" + afp + "\t0.9\tBarack Obama\tnull\tBarack Obama\tBarack Obama married Michelle Robinson in 1992.\tnull",
                "SF_001\tper:spouse\tr\t" + afp + "\tJane Doe\tPER\t" + afp + "\t0\tBarack Obama\tnull\tBarack Obama\tBarack Obama met Jane Doe.\tnull");
        write("queries.xml", "<kbpslotfill>",
                "<query id=\"SF_001\"><name>Barack Obama</name><docid>AFP_ENG_20070101.0001</docid><enttype>PER</enttype><nodeid>E1</nodeid></query>",
                "</kbpslotfill>");
        write("slots.tsv", "per:spouse\tPERSON\tPERSON\tperson\tperson\tNNP\tNNP\tfalse\tper:spouse\t1\t3");
        Properties settings = new Properties();
        for (String f : new String[] {"queriesFilename=queries.xml", "outputMicroAnnotationsFilename=micro.tsv",
                "outputAnnotationsFilename=agg.tsv", "predicateMetadataFilename=slots.tsv"}) {
            String[] kv = f.split("=");
            settings.put(kv[0], new File(tmp.getRoot(), kv[1]).getPath());
        }
        Properties.setPerFileOverride(SETTINGS, settings);

        new SFAggregator().run(new String[0]);
        List<String> agg = Files.readAllLines(new File(tmp.getRoot(), "agg.tsv").toPath());
        assertEquals(2, agg.size());
        assertEquals("Michelle Robinson", agg.get(1).split("\t")[4]);
    }

    /** Where arg2's first match lies inside arg1, the one after arg1 is taken, with its offsets in the whole provenance. */
    @Test
    public void anArg2InsideArg1IsTakenFromAfterIt() throws Exception {
        SFProvFixer fixer = new SFProvFixer();
        fixer.rawSearcherList = Arrays.asList(LuceneDocIndexLookup.getIndexSearcher(LuceneDocIndexerTest.rawIndex(tmp)));
        fixer.rawDocCache = new FasterLRUCache<String, String>(1);
        SFQuery query = new SFQuery();
        query.id = "SF_002";
        SFAnswer answer = new SFAnswer();
        answer.docID = "XIN_ENG_20100419.0431";
        answer.provenance = "Tim Cook in 1998. Cook became";
        answer.arg1 = "Tim Cook";
        answer.arg2 = "Cook";
        fixer.fixProv(query, answer);
        assertEquals("Cook", answer.arg2);
        assertEquals(answer.arg1End + 14, answer.arg2End);
    }

    /** A query file that holds a single query reads as that one query. */
    @Test
    public void aQueryFileWithOneQueryIsRead() throws Exception {
        File q = write("one.xml", "<kbpslotfill>",
                "<query id=\"SF_001\"><name>Barack Obama</name><docid>AFP_ENG_20070101.0001</docid><enttype>PER</enttype><nodeid>E1</nodeid></query>",
                "</kbpslotfill>");
        Properties p = new Properties();
        for (String k : new String[] {"filterQueryTypes", "synBlacklist", "allRelations", "synIndexDir"})
            p.put(k, "");
        assertEquals("Barack Obama", new SFUtils(p).readQueries(q.getPath(), null).get(0).arg1);
        assertEquals("E1", SFUtils.readQueriesStatic(q.getPath()).get(0).nodeID);
    }
}
