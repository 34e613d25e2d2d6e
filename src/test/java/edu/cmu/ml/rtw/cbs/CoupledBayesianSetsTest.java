package edu.cmu.ml.rtw.cbs;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.TCHStoreMap;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CoupledBayesianSetsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    boolean hadMeans = new File("XM.ser").exists();

    @After
    public void cleanUp()
    {
        if (!hadMeans)
            new File("XM.ser").delete();
    }

    @Test
    public void runBuildsTheContextMatrixOfTheNounPhrases() throws Exception
    {
        File allPairs = tmp.newFolder("allpairs");
        Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(new File(allPairs, "cat_pairs_cont-idx.txt.gz"))));
        w.write("cities such as _\tPittsburgh -#- 5\tBoston -#- 1\tDenver -#- 1\n");
        w.write("mayor of _\tPittsburgh -#- 2\tDenver -#- 7\tBoston -#- 1\n");
        w.close();
        String dir = allPairs.getPath() + "/";
        String matrix = new File(tmp.getRoot(), "x.tch").getPath();

        // The context means the run starts from (XM.ser) come from buildX: a score counts when above
        // twice its row's mean, so Pittsburgh's 5 in the first row (mean 7/3) and Denver's 7 in the second
        CoupledBayesianSets means = new CoupledBayesianSets();
        means.allPairsDir = dir;
        means.xMatrixFilename = new File(tmp.getRoot(), "binary.tch").getPath();
        means.buildX();
        TCHStoreMap binary = new TCHStoreMap();
        binary.open(means.xMatrixFilename, true);
        assertEquals("[0, 1.0, 1, 0.0]", binary.get("pittsburgh").toString());
        binary.close();

        TinkerToyServices.runTinkerToy(new CoupledBayesianSets(), new String[]{
            "-DallPairsDir=" + dir, "-DxMatrixFilename=" + matrix, "1", "", "CBS", "cbstest",
            new File(tmp.getRoot(), "cbs.tcf").getPath()});

        // The run's matrix keeps the raw counts of every context but the first
        TCHStoreMap x = new TCHStoreMap();
        x.open(matrix, true);
        RTWListValue denver = x.get("denver");
        assertEquals(1, denver.get(0).asInteger());
        assertEquals(7.0, denver.get(1).asDouble(), 0);
        assertEquals(2, denver.size());
        assertEquals(2, x.get(CoupledBayesianSets.ALPHABET_KEY).size());
        x.close();
    }
}
