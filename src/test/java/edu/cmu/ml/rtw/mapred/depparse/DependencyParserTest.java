package edu.cmu.ml.rtw.mapred.depparse;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.mapred.LocalJob;

/**
 * Runs the job as README does, in a folder of its own (the mapper copies the model into its
 * working folder): a model trained there on two sentences, the shipped settings with hdfsLibDir
 * and javaCmd added, Hadoop's local mode.
 */
public class DependencyParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    int java(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true)
                .redirectOutput(new File(tmp.getRoot(), "run.log")).start();
        return p.waitFor(120, TimeUnit.SECONDS) ? p.exitValue() : -1;
    }

    static String jarOf(Class<?> c) throws Exception {
        return c.getProtectionDomain().getCodeSource().getLocation().toString();
    }

    @Test
    public void parsesTaggedSentencesLocally() throws Exception {
        // The cache copies each file of hdfsLibDir alone, so malt-new.jar names its classes by full path.
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "org.maltparser.Malt");
        mf.getMainAttributes().put(Attributes.Name.CLASS_PATH, jarOf(org.maltparser.Malt.class) + " "
                + jarOf(de.bwaldvogel.liblinear.Linear.class) + " " + jarOf(libsvm.svm.class) + " " + jarOf(org.apache.log4j.Logger.class));
        File lib = tmp.newFolder("maltlib");
        new JarOutputStream(new FileOutputStream(new File(lib, "malt-new.jar")), mf).close();
        Files.copy(Paths.get(getClass().getResource("/edu/cmu/ml/rtw/users/ppt/brain/tiny-treebank.conll").toURI()),
                new File(tmp.getRoot(), "train.conll").toPath());
        assertEquals(0, java("-jar", "maltlib/malt-new.jar", "-c", "engmalt", "-i", "train.conll", "-m", "learn"));
        Files.copy(new File(tmp.getRoot(), "engmalt.mco").toPath(), new File(lib, "engmalt.mco").toPath());

        File props = new File(tmp.getRoot(), "DependencyParser.properties");
        Files.copy(Paths.get(getClass().getResource("DependencyParser.properties").toURI()), props.toPath());
        Files.write(props.toPath(), ("\nhdfsLibDir=" + lib + "\njavaCmd=" + System.getProperty("java.home") + "/bin/java\n")
                .getBytes(), StandardOpenOption.APPEND);
        LocalJob.write(new File(tmp.getRoot(), "sents.txt"),
                "The/DT city/NN is/VBZ big/JJ ./.\nPittsburgh/NNP has/VBZ many/JJ bridges/NNS ./.\n");
        assertEquals(0, java("-cp", System.getProperty("java.class.path"), DependencyParser.class.getName(),
                "-D", "fs.default.name=file:///", "-D", "mapred.job.tracker=local", "-D", "hadoop.tmp.dir=" + tmp.getRoot() + "/hadoop-tmp",
                "sents.txt", "out", props.getName()));
        assertEquals("The/DT/2/det city/NN/3/nsubj is/VBZ/0/root big/JJ/3/acomp ././3/punct\n"
                + "Pittsburgh/NNP/2/nsubj has/VBZ/0/root many/JJ/4/amod bridges/NNS/2/dobj ././2/punct\n",
                LocalJob.output(new File(tmp.getRoot(), "out")));
    }
}
