package edu.cmu.ml.rtw.users.ppt.brain;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ParseDocument runs the MaltParser as "lib/malt-new.jar" with the model "engmalt.mco" from its
 * working directory. The test makes both there: a jar that starts the MaltParser of the class
 * path, and a model trained on a two-sentence treebank.
 */
public class ParseDocumentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String jarOf(Class<?> c) throws Exception {
        return c.getProtectionDomain().getCodeSource().getLocation().toString();
    }

    int java(String... args) throws Exception {
        List<String> cmd = new java.util.ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true)
                .redirectOutput(new File(tmp.getRoot(), "run.log")).start();
        return p.waitFor(120, TimeUnit.SECONDS) ? p.exitValue() : -1;
    }

    @Test
    public void parsesEachLineAndListsItsNouns() throws Exception {
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "org.maltparser.Malt");
        mf.getMainAttributes().put(Attributes.Name.CLASS_PATH, jarOf(org.maltparser.Malt.class) + " "
                + jarOf(de.bwaldvogel.liblinear.Linear.class) + " " + jarOf(libsvm.svm.class) + " " + jarOf(org.apache.log4j.Logger.class));
        new File(tmp.getRoot(), "lib").mkdirs();
        new JarOutputStream(new FileOutputStream(new File(tmp.getRoot(), "lib/malt-new.jar")), mf).close();
        Files.copy(Paths.get(getClass().getResource("tiny-treebank.conll").toURI()), new File(tmp.getRoot(), "train.conll").toPath());
        assertEquals(0, java("-jar", "lib/malt-new.jar", "-c", "engmalt", "-i", "train.conll", "-m", "learn"));

        BrainJob.write(tmp.getRoot(), "doc.txt", "The city is big.\nPittsburgh has many bridges.\n");
        assertEquals(0, java("-cp", System.getProperty("java.class.path"), ParseDocument.class.getName(), "doc.txt"));
        List<String> parsed = Files.readAllLines(new File(tmp.getRoot(), "doc.txt_parsed").toPath(), StandardCharsets.UTF_8);
        assertEquals(12, parsed.size());
        assertEquals("2\tcity\t_\tNN\t_\t_\t3\tnsubj\t_\t_", parsed.get(1));
        assertEquals("", parsed.get(5));
        assertEquals(new HashSet<String>(Arrays.asList("city", "Pittsburgh", "bridges")),
                new HashSet<String>(Files.readAllLines(new File(tmp.getRoot(), "doc.txt_nouns").toPath())));
    }
}
