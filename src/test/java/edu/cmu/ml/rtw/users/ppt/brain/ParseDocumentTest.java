/*
 * Trains a MaltParser model in a temporary folder, then runs ParseDocument there in its own JVM.
 * It checks the CoNLL output and the list of nouns.
 */
package edu.cmu.ml.rtw.users.ppt.brain;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.users.UsersJobs;

/**
 * ParseDocument runs the MaltParser as "lib/malt-new.jar" with the model "engmalt.mco" from its
 * working directory. The test makes both there, as README says: lib linked to the build's
 * target/lib, and a model trained on a two-sentence treebank.
 */
public class ParseDocumentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void parsesEachLineAndListsItsNouns() throws Exception {
        // ParseDocument finds the parser by a path relative to its working directory, so lib there
        // points to the build's target/lib.
        Files.createSymbolicLink(new File(tmp.getRoot(), "lib").toPath(), Paths.get("target/lib").toAbsolutePath());
        Files.copy(Paths.get(getClass().getResource("tiny-treebank.conll").toURI()), new File(tmp.getRoot(), "train.conll").toPath());
        // Learn mode with configuration name engmalt writes engmalt.mco into the folder, which is
        // where ParseDocument looks for the model.
        UsersJobs.runInJvm(tmp.getRoot(), 0, Collections.<String>emptyList(), org.maltparser.Malt.class,
                "-c", "engmalt", "-i", "train.conll", "-m", "learn");

        BrainJob.write(tmp.getRoot(), "doc.txt", "The city is big.\nPittsburgh has many bridges.\n");
        // Runs with the temporary folder as working directory, and doc.txt is named relative to
        // it.
        UsersJobs.runInJvm(tmp.getRoot(), 0, Collections.<String>emptyList(), ParseDocument.class, "doc.txt");
        List<String> parsed = Files.readAllLines(new File(tmp.getRoot(), "doc.txt_parsed").toPath(), StandardCharsets.UTF_8);
        // Each sentence has five tokens, counting the final period, and is followed by a blank
        // line, so 6 + 6 = 12 lines.
        assertEquals(12, parsed.size());
        // The ten CoNLL columns are id, word, lemma, coarse tag, tag, features, head, relation and
        // two unused fields. Here city depends on token 3 as nsubj.
        assertEquals("2\tcity\t_\tNN\t_\t_\t3\tnsubj\t_\t_", parsed.get(1));
        assertEquals("", parsed.get(5));
        // The nouns file has one noun per line: city, Pittsburgh and bridges.
        assertEquals(new HashSet<String>(Arrays.asList("city", "Pittsburgh", "bridges")),
                new HashSet<String>(Files.readAllLines(new File(tmp.getRoot(), "doc.txt_nouns").toPath())));
    }
}
