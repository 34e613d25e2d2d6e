/*
 * End-to-end tests of the active-learning code, each writing only inside a JUnit temporary folder.
 * One test loads a small city KB, runs NELLQuerier through TinkerToyServices and compares the
 * exact TSV it writes. The other writes tiny train and test tables, points
 * LearnDeletesFromHumanEdits2's static fields at them and checks the scored lines it produces.
 */
package edu.cmu.ml.rtw.active;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.KBfromTextFile;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.io.PrintWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ActiveTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeKb()
    {
        // This runs after a test even when it fails, so no test leaves a KB open for the next one.
        KbManipulation.closeDBs();
    }

    /** The uncertain candidates of the city KB (springfield's) are the ones worth asking about. */
    @Test
    public void nellQuerierWritesTheUncertainBeliefs() throws Exception
    {
        String kb = new File(tmp.getRoot(), "kb.tch").getPath();
        KbManipulation.setDbFilePath(kb, false);
        KBfromTextFile.kbFromRTWPutValueTheoCommands(
            new File(getClass().getResource("/edu/cmu/ml/rtw/clustering/city_kb.tcf").toURI()).getPath());
        // The KB is closed between loading it and the run, which is given only its file path.
        KbManipulation.closeDBs();
        String out = new File(tmp.getRoot(), "query.tsv").getPath();
        // The -D option names the file the querier writes its TSV to, and that file is read back
        // whole below.
        TinkerToyServices.runTinkerToy(new NELLQuerier(), new String[]{"-DoutputFile=" + out, "2", kb, "NELLQuerier", "t",
                new File(tmp.getRoot(), "nq.tcf").getPath()});
        // p = 0.5 gives -0.5 log 0.5 - 0.5 log 0.5 = log 2; the promoted beliefs (CPL, 0.95) are not asked
        assertEquals("springfield\tgeneralizations\tstateorprovince\t0.693147\n"
                + "springfield\tgeneralizations\tcity\t0.673012\n"
                + "springfield\tcitylocatedinstate\tillinois\t0.673012\n", FileUtility.readFileIntoString(out));
    }

    /** A classifier trained on one iteration's human edits scores the next one's. */
    @Test
    public void learnsDeletesFromHumanEdits() throws Exception
    {
        String header = "Entity\tRelation\tValue\tAction\tSource\tIteration of Promotion\tProbability\n";
        // In the test rows, g carries "-" in Action and h an empty one, and the expected output
        // labels them 1 and 0. Among the training rows, a and b carry "-".
        String[] train = {"a\tgeneralizations\tcity\t-\tMBL(CPL)\t10\t0.6", "b\tgeneralizations\tcity\t-\tMBL(CPL)\t12\t0.55",
                "c\tgeneralizations\tcity\t\tMBL(CMC,SEAL)\t11\t0.9", "d\tgeneralizations\tperson\t\tMBL(SEAL)\t15\t0.95",
                "e\tgeneralizations\tcity\tx\tMBL(CPL)\t15\t0.95", "f\tcitylocatedinstate\tohio\t-\tMBL(CPL)\t15\t0.5"};
        String[] test = {"g\tgeneralizations\tcity\t-\tMBL(CPL)\t20\t0.6", "h\tgeneralizations\tperson\t\tMBL(SEAL)\t21\t0.9"};
        write("train.csv", header, train);
        write("test.csv", header, test);
        LearnDeletesFromHumanEdits2.trainFile = new File(tmp.getRoot(), "train.csv").getPath();
        LearnDeletesFromHumanEdits2.testFile = new File(tmp.getRoot(), "test.csv").getPath();
        // The trailing slash matters because the result file is expected directly under the
        // temporary root.
        LearnDeletesFromHumanEdits2.OUTDIR = tmp.getRoot().getPath() + "/";
        LearnDeletesFromHumanEdits2.main(new String[0]);
        // Each expected line holds a score of the form 0.dddd, the 0/1 label, and "# entity
        // (value)".
        String[] lines = FileUtility.readFileIntoString(new File(tmp.getRoot(), "120-130.NaiveBayesTrainer.txt").getPath()).split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].matches("0\\.\\d{4}\t1\t# g \\(city\\)"));
        assertTrue(lines[1], lines[1].matches("0\\.\\d{4}\t0\t# h \\(person\\)"));
        // g, like the deleted a and b, is more likely deleted than h
        assertTrue(Double.parseDouble(lines[0].split("\t")[0]) > Double.parseDouble(lines[1].split("\t")[0]));
    }

    /**
     * The header is printed as given, since it already ends in '\n'. Each row is followed by
     * println's platform line separator.
     */
    void write(String name, String header, String[] rows) throws Exception
    {
        PrintWriter w = new PrintWriter(new File(tmp.getRoot(), name));
        w.print(header);
        for (String r : rows)
            w.println(r);
        w.close();
    }
}
