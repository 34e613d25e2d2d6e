package edu.cmu.ml.rtw.cbs;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kb.TCHStoreMap;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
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

        // A first run builds the context means (XM.ser) it reads: a score counts when above twice
        // its row's mean, so Pittsburgh's 5 in the first row (mean 7/3) and Denver's 7 in the second
        // (mean 10/3) do, each one of the six scores. It then replaces each vector by the raw counts
        // of every context but the first.
        ObjectInputStream in = new ObjectInputStream(new FileInputStream("XM.ser"));
        Map<Integer, Double> means = (Map<Integer, Double>) in.readObject();
        in.close();
        assertEquals(1.0 / 6, means.get(0), 1e-9);
        assertEquals(1.0 / 6, means.get(1), 1e-9);
        TCHStoreMap x = new TCHStoreMap();
        x.open(matrix, true);
        assertEquals("[1, 7.0]", x.get("denver").toString());
        assertEquals(2, x.get(CoupledBayesianSets.ALPHABET_KEY).size());
        x.close();
    }
}
