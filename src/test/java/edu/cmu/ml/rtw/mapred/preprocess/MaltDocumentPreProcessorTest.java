package edu.cmu.ml.rtw.mapred.preprocess;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.mapred.LocalJob;
import edu.cmu.ml.rtw.users.UsersJobs;

/** Each run is in a folder of its own: the mapper copies the model into its working folder. */
public class MaltDocumentPreProcessorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String settings(File lib) {
        return "preprocessor.hdfsLibDir=" + lib + "\npreprocessor.includesID=false\npreprocessor.inputPreprocessingLevel=POS_TAGGED\n"
                + "preprocessor.outputPreprocessingLevel=PARSED\npreprocessor.javaCmd=" + System.getProperty("java.home") + "/bin/java\n";
    }

    /** The parser is given the model of preprocessor.hdfsLibDir, copied into the working folder. */
    @Test
    public void setupCopiesTheModelOfTheLibDir() throws Exception {
        File root = tmp.getRoot(), lib = tmp.newFolder("maltlib");
        for (String jar : new String[] {"mallet.jar", "trove-2.0.4.jar", "malt-new.jar"}) new File(lib, jar).createNewFile();
        LocalJob.write(new File(lib, "engmalt.mco"), "model");
        LocalJob.write(new File(root, "docs/d.txt"), "");
        LocalJob.write(new File(root, "malt.properties"), settings(lib));
        UsersJobs.runInJvm(root, 0, Collections.<String>emptyList(), MaltDocumentPreProcessor.class,
                "-D", "fs.default.name=file:///", "-D", "mapred.job.tracker=local", "-D", "hadoop.tmp.dir=" + root + "/hadoop-tmp",
                "docs", "out", "malt.properties");
        assertEquals("model", new String(Files.readAllBytes(new File(root, "engmalt.mco").toPath()), StandardCharsets.UTF_8));
    }

    /** test-map reads ./conf.properties and sets up without a task context. */
    @Test
    public void testMapSetsUpWithoutAContext() throws Exception {
        File root = tmp.getRoot();
        LocalJob.write(new File(root, "conf.properties"), settings(root));
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                MaltDocumentPreProcessor.class.getName(), "test-map").directory(root).redirectErrorStream(true)
                .redirectInput(tmp.newFile("empty")).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
    }
}
