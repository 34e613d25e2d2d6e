/*
 * Builds a miniature training tree under a temp folder: KB files in nell-current, corpus and test
 * mentions as part-00000 files, and the category and relation configs. It runs the cat and then
 * the rel training chain of Experiments, each in a separate JVM. It then loads the reader's
 * shipped properties, points them at nell-current, and reads two parsed documents. The Pittsburgh
 * document must yield the city and citylocatedinstate beliefs and no company belief; the Chicago
 * document must yield none.
 */
package edu.cmu.ml.rtw.micro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.cmu.ml.rtw.micro.core.Ontology;
import edu.cmu.ml.rtw.micro.util.Experiments;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.users.UsersJobs;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The reader with its shipped settings and the pattern-based recognizer, after README's two
 * training steps (the category, then the relation chain of micro.util.Experiments, each in its
 * own JVM as invoke.pl runs it) on a corpus parsed by CoreNLP (micro/main/corpus.txt: "Pittsburgh
 * is a city in Pennsylvania. Google is a company in California." and the like of Boston and
 * Microsoft) and the micro/train KB.
 */
public class MicroReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Ontology is reset through a static call, which clears what the reader's init left behind
        // so later tests in this JVM start from scratch.
        Ontology.reset();
    }

    @Test
    public void readsTheCategoriesAndRelationsTheChainsTrain() throws Exception {
        File train = new File(getClass().getResource("/edu/cmu/ml/rtw/micro/train/cat-labels.txt").getPath()).getParentFile();
        File d = tmp.getRoot();
        for (String f : new String[] { "cat-instances.txt", "cat-labels.txt", "rel-instances.txt", "rel-labels.txt", "onto/ontology.txt" }) {
            // The directories are created per file, because onto/ontology.txt needs its own
            // subfolder.
            new File(d, "nell-current/" + f).getParentFile().mkdirs();
            FileUtility.copyFile(new File(train, f), new File(d, "nell-current/" + f));
        }
        // Naming each file part-00000 makes these directories look like job output.
        copy(getClass().getResource("corpus.txt").getPath(), new File(d, "corpus/part-00000"));
        copy(new File(train, "cat-eval-mentions.txt").getPath(), new File(d, "testmentions/part-00000"));
        copy(new File(train, "rel-eval-mentions.txt").getPath(), new File(d, "reltestmentions/part-00000"));
        for (String c : new String[] { "cat", "rel" }) {
            copy(getClass().getResource("/edu/cmu/ml/rtw/micro/train/" + c + ".conf.properties").getPath(), new File(d, c + ".conf.properties"));
        }
        // the lines README's echo and seds write
        String base = "training.localBaseDir=" + d + " _,_ training.hdfsBaseDir=" + d + "/hdfs _,_ training.nellDir=nell-current"
                + " _,_ training.hdfsCorpusDir=corpus _,_ evaluator.hdfsTestMentionsDir=";
        write(new File(d, "cat.configsToRun"), "cat.conf.properties _,_ " + base + "testmentions\n");
        // The path ../../cat.conf.properties climbs from config/tmp back to the temp root.
        write(new File(d, "config/tmp/cat.local.properties"), "training.basePropsFile=../../cat.conf.properties\n"
                + (base + "testmentions").replace(" _,_ ", "\n") + "\n");
        // The rel config differs from cat only in its test-mention directory and in naming
        // cat.local.properties as micro-reader.catConfig.
        write(new File(d, "rel.configsToRun"), "rel.conf.properties _,_ " + base + "reltestmentions _,_ micro-reader.catConfig=cat.local.properties\n");
        for (String c : new String[] { "cat", "rel" }) {
            // The loop runs cat before rel; each run gets a fresh JVM with the temp root as its
            // working directory, so "./cat.configsToRun" resolves there. The -D pairs select local
            // Hadoop and set the zip path.
            UsersJobs.runInJvm(d, 0, Collections.<String>emptyList(), Experiments.class, "-D", "fs.default.name=file:///",
                    "-D", "mapred.job.tracker=local", "-D", "hadoop.tmp.dir=" + d + "/hadoop-tmp",
                    "-D", "microNell.workingDirZip=" + d + "/nell-current.zip", "./" + c + ".configsToRun");
        }

        Properties p = PropertiesLoader.loadProps(MicroReader.class.getClassLoader()
                .getResource(MicroReader.class.getName() + ".properties").getPath());
        // Only the working directory is overridden; all other settings stay as shipped.
        p.setProperty("micro-reader.workingDir", d + "/nell-current");
        MicroReader mr = new MicroReader();
        mr.init(p);
        // Each token is word/POS/head/dependency; Pittsburgh is token 0 and Pennsylvania is token
        // 5, which the expected spans (0,0) and (5,5) reflect.
        String doc = "d1\tPittsburgh/NNP/4/nsubj is/VBZ/4/cop a/DT/4/det city/NN/0/root in/IN/4/prep Pennsylvania/NNP/5/pobj ././4/punct";
        String none = "d2\tChicago/NNP/4/nsubj is/VBZ/4/cop a/DT/4/det city/NN/0/root in/IN/4/prep Illinois/NNP/5/pobj ././4/punct";
        List<String> out = mr.readDocumentStringsToStrings(Arrays.asList(doc, none));
        assertEquals(2, out.size());
        // The first line echoes the input document, and each later line is a predicate and a span
        // description separated by a tab.
        String[] lines = out.get(0).split("\n");
        assertEquals(doc, lines[0]);
        boolean pittsburghIsACity = false, pittsburghInPennsylvania = false;
        for (int i = 1; i < lines.length; i++) {
            String[] f = lines[i].split("\t");
            pittsburghIsACity |= f[0].equals("city") && f[1].equals("arg1: Pittsburgh (0,0) <-1,-1>");
            pittsburghInPennsylvania |= f[0].equals("citylocatedinstate")
                    && f[1].equals("arg1: Pittsburgh (0,0) <-1,-1> :: arg2: Pennsylvania (5,5) <-1,-1>");
            assertTrue(lines[i], !f[0].startsWith("company"));
        }
        assertTrue(out.get(0), pittsburghIsACity);
        assertTrue(out.get(0), pittsburghInPennsylvania);
        // With no beliefs, the output is just the echoed document plus a newline.
        assertEquals(none + "\n", out.get(1));
    }

    static void copy(String from, File to) throws Exception {
        // Parent directories are created first, because the targets sit in folders that do not
        // exist yet.
        to.getParentFile().mkdirs();
        FileUtility.copyFile(from, to.getPath());
    }

    static void write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }
}
