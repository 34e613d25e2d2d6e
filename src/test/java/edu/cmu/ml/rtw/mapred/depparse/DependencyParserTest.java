/*
 * Runs `DependencyParser` in a separate JVM under Hadoop's local mode. Setup builds a jar that
 * holds only a manifest, whose Main-Class is `org.maltparser.Malt` and whose Class-Path lists the
 * locations of Malt, liblinear, libsvm and log4j. It trains an `engmalt` model from a small
 * treebank with Malt in its own JVM and copies the model beside that jar. It copies the shipped
 * properties and appends `hdfsLibDir` and `javaCmd`. The parsed output must match two expected
 * lines exactly.
 */
package edu.cmu.ml.rtw.mapred.depparse;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.mapred.LocalJob;
import edu.cmu.ml.rtw.users.UsersJobs;

/**
 * Runs the job as README does, in a folder of its own (the mapper copies the model into its
 * working folder): a model trained there on two sentences, the shipped settings with hdfsLibDir
 * and javaCmd added, Hadoop's local mode.
 */
public class DependencyParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String jarOf(Class<?> c) throws Exception {
        // This gives the URL of the jar or directory the class was loaded from, a form the
        // manifest Class-Path accepts.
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
        // The jar gets no entries; closing the stream writes the manifest and finishes the file.
        new JarOutputStream(new FileOutputStream(new File(lib, "malt-new.jar")), mf).close();
        Files.copy(Paths.get(getClass().getResource("/edu/cmu/ml/rtw/users/ppt/brain/tiny-treebank.conll").toURI()),
                new File(tmp.getRoot(), "train.conll").toPath());
        // Malt's `learn` mode trains configuration `engmalt` on `train.conll`, leaving
        // `engmalt.mco` in the temporary folder for the next step to copy.
        UsersJobs.runInJvm(tmp.getRoot(), 0, Collections.<String>emptyList(), org.maltparser.Malt.class,
                "-c", "engmalt", "-i", "train.conll", "-m", "learn");
        Files.copy(new File(tmp.getRoot(), "engmalt.mco").toPath(), new File(lib, "engmalt.mco").toPath());

        File props = new File(tmp.getRoot(), "DependencyParser.properties");
        Files.copy(Paths.get(getClass().getResource("DependencyParser.properties").toURI()), props.toPath());
        // The leading newline keeps `hdfsLibDir` from joining the copied file's last line if that
        // line lacks a line break.
        Files.write(props.toPath(), ("\nhdfsLibDir=" + lib + "\njavaCmd=" + System.getProperty("java.home") + "/bin/java\n")
                .getBytes(), StandardOpenOption.APPEND);
        LocalJob.write(new File(tmp.getRoot(), "sents.txt"),
                "The/DT city/NN is/VBZ big/JJ ./.\nPittsburgh/NNP has/VBZ many/JJ bridges/NNS ./.\n");
        // The `-D` options put Hadoop in local mode with a temporary directory inside the test
        // folder; "sents.txt" and "out" are relative names that resolve under that folder.
        UsersJobs.runInJvm(tmp.getRoot(), 0, Collections.<String>emptyList(), DependencyParser.class,
                "-D", "fs.default.name=file:///", "-D", "mapred.job.tracker=local", "-D", "hadoop.tmp.dir=" + tmp.getRoot() + "/hadoop-tmp",
                "sents.txt", "out", props.getName());
        // Each token is expected as word/POS/head/label, with head 0 marking the root.
        assertEquals("The/DT/2/det city/NN/3/nsubj is/VBZ/0/root big/JJ/3/acomp ././3/punct\n"
                + "Pittsburgh/NNP/2/nsubj has/VBZ/0/root many/JJ/4/amod bridges/NNS/2/dobj ././2/punct\n",
                LocalJob.output(new File(tmp.getRoot(), "out")));
    }
}
