package edu.cmu.ml.rtw.micro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.cmu.ml.rtw.micro.core.Ontology;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The reader with its shipped settings and the pattern-based recognizer, over a work dir holding
 * what the category training chain wrote for the micro/train fixtures (models, screened
 * features, thresholds, contexts, KB instances, ontology).
 */
public class MicroReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        Ontology.reset();
    }

    @Test
    public void eachLineBecomesTheDocumentAndItsBeliefs() throws Exception {
        File train = new File(getClass().getResource("/edu/cmu/ml/rtw/micro/train/cat-labels.txt").getPath()).getParentFile();
        File work = tmp.newFolder("nell-current");
        for (String f : new String[] { "cat-models.txt", "cat-screened-feats.txt", "cat-thresholds.txt",
                "cat-contexts.txt", "cat-instances.txt", "cat-labels.txt", "onto/ontology.txt" }) {
            new File(work, f).getParentFile().mkdirs();
            FileUtility.copyFile(new File(train, f), new File(work, f));
        }
        FileUtility.copyFile(getClass().getResource("/edu/cmu/ml/rtw/micro/train/cat.conf.properties").getPath(), work + "/conf.properties");

        Properties p = PropertiesLoader.loadProps(MicroReader.class.getClassLoader()
                .getResource(MicroReader.class.getName() + ".properties").getPath());
        p.setProperty("micro-reader.workingDir", work.getPath());
        MicroReader mr = new MicroReader();
        mr.init(p);
        String doc = "d1\tChicago/NNP/2/nsubj is/VBZ/0/root a/DT/4/det city/NN/2/dobj in/IN/4/prep Illinois/NNP/5/pobj ././2/punct";
        List<String> out = mr.readDocumentStringsToStrings(Arrays.asList(doc, "d2\tnothing/NN/0/root"));
        assertEquals(2, out.size());
        String[] lines = out.get(0).split("\n");
        assertEquals(doc, lines[0]);
        boolean chicagoIsACity = false;
        for (int i = 1; i < lines.length; i++) {
            String[] f = lines[i].split("\t");
            chicagoIsACity |= f[0].equals("city") && f[1].contains("Chicago");
            assertTrue(lines[i], !(f[0].equals("company") && f[1].contains("Chicago")));
        }
        assertTrue(out.get(0), chicagoIsACity);
        assertEquals("d2\tnothing/NN/0/root\n", out.get(1));
    }
}
