package edu.cmu.ml.rtw.mapred.depparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DependencyParseSVOExtractorBaseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    int java(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true)
                .redirectOutput(new File(tmp.getRoot(), "run.log")).start();
        return p.waitFor(120, TimeUnit.SECONDS) ? p.exitValue() : -1;
    }

    /**
     * The demo tags a sentence with the served OpenNLP model and parses it with lib/malt-new.jar and
     * engmalt.mco of its run folder (lib linked to the build's target/lib, a model trained there, as README says).
     */
    @Test
    public void printsTheTriplesOfASentence() throws Exception {
        Files.createSymbolicLink(Paths.get(tmp.getRoot() + "/lib"), Paths.get("target/lib").toAbsolutePath());
        Files.copy(Paths.get(getClass().getResource("/edu/cmu/ml/rtw/users/ppt/brain/tiny-treebank.conll").toURI()),
                Paths.get(tmp.getRoot() + "/train.conll"));
        assertEquals(0, java("-jar", "lib/malt-new.jar", "-c", "engmalt", "-i", "train.conll", "-m", "learn"));
        assertEquals(0, java("-cp", System.getProperty("java.class.path"), DependencyParseSVOExtractorBase.class.getName(), "The city has bridges."));
        String out = new String(Files.readAllBytes(Paths.get(tmp.getRoot() + "/run.log")), StandardCharsets.UTF_8);
        assertTrue(out, out.contains("PARSED: The/DT/2/det city/NN/3/nsubj has/VBZ/0/root bridges/NNS/3/dobj ././3/punct\n")
                && out.contains("TRIPLE: city\thas\tbridges\n"));
    }
}
