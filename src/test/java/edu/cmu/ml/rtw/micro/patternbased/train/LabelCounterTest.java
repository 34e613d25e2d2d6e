/*
 * Runs LabelCounter through ToolRunner on Hadoop's local job runner and local file system, with
 * its properties saved in a temporary folder. It checks that, with filterWithContexts on, only the
 * example whose pattern appears in the contexts file is counted. The examples and the contexts are
 * written under the hdfs base folder, in the folders that ExperimentDescriptions names for the
 * LABEL and FACTZOR_FIL phases. The count is read back from the examples.cnts folder of the LABEL
 * phase.
 */
package edu.cmu.ml.rtw.micro.patternbased.train;

import static org.junit.Assert.assertEquals;

import edu.cmu.ml.rtw.micro.util.ExperimentDescriptions;
import edu.cmu.ml.rtw.micro.util.Experiments.Phase;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** LabelCounter run locally, its task reading the shipped zip in a folder of its own. */
public class LabelCounterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates any missing parent folders first, since the example and context paths are nested
     * several levels deep.
     */
    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    @Test
    public void filteringWithContextsShipsTheContextsFile() throws Exception {
        File d = tmp.getRoot();
        Properties p = PropertiesLoader.loadProps(getClass().getResource("/edu/cmu/ml/rtw/micro/train/cat.conf.properties").getPath());
        p.setProperty("training.localBaseDir", d.getPath());
        p.setProperty("training.hdfsBaseDir", d + "/hdfs");
        p.setProperty("training.nellDir", "nell-current");
        p.setProperty("training.models.filterWithContexts", "true");
        p.setProperty("training.label-counter.requiredFiles", "onto/ontology.txt");
        PropertiesLoader.saveProps(p, d + "/cat.conf.properties");
        String h = d + "/hdfs/nell-current/cat-";
        // One city example and one company example; the expected result "city\t1" shows that the
        // company example is dropped, because its pattern is not in the contexts file.
        write(new File(h + "examples/" + ExperimentDescriptions.getDesc(Phase.LABEL, p) + "/part-00000"),
            "city^^_ is a city^^0.5\tNP=Pittsburgh\n" + "company^^_ is a company^^0.5\tNP=Google\n");
        write(new File(h + "contexts/" + ExperimentDescriptions.getDesc(Phase.FACTZOR_FIL, p) + "/part-00000"),
            "city\t_ is a city\t0.5\n");
        new File(d, "nell-current").mkdirs();
        // the task unpacks the zip into a folder of its own, as the distributed cache does
        new File(d, "task").mkdirs();
        // This test never writes the link target, nell-current.zip in the base folder, so the task
        // reads through the link whatever zip the run puts there.
        Files.createSymbolicLink(new File(d, "task/nell-current.zip").toPath(), new File(d, "nell-current.zip").toPath());

        Configuration conf = new Configuration();
        conf.set("fs.default.name", "file:///");
        conf.set("mapred.job.tracker", "local");
        conf.set("hadoop.tmp.dir", tmp.newFolder().getPath());
        conf.set("microNell.workingDirZip", d + "/task/nell-current.zip");
        // ToolRunner returns the tool's exit code; 0 means the run reported success.
        assertEquals(0, ToolRunner.run(conf, new LabelCounter(), new String[] { d + "/cat.conf.properties" }));
        assertEquals(Arrays.asList("city\t1"), FileUtility.readFileIntoList(h + "examples.cnts/"
            + ExperimentDescriptions.getDesc(Phase.LABEL, p) + "/part-r-00000"));
    }
}
