package edu.cmu.ml.rtw.cbs;

import static org.junit.Assert.*;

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

        TinkerToyServices.runTinkerToy(new CoupledBayesianSets(), new String[]{
            "-DallPairsDir=" + dir, "-DxMatrixFilename=" + matrix, "1", "", "CBS", "cbstest",
            new File(tmp.getRoot(), "cbs.tcf").getPath()});

        // A first run builds the binary matrix and the context means (XM.ser): a score counts when
        // above twice its row's mean, so Denver's 7 in the second row (mean 10/3) does. It then adds
        // the raw counts of every context but the first.
        assertTrue(new File("XM.ser").exists());
        TCHStoreMap x = new TCHStoreMap();
        x.open(matrix, true);
        assertEquals("[0, 0.0, 1, 1.0, 1, 7.0]", x.get("denver").toString());
        assertEquals(2, x.get(CoupledBayesianSets.ALPHABET_KEY).size());
        x.close();
    }
}
