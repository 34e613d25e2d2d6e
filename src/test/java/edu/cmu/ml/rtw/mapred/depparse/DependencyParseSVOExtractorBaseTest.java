package edu.cmu.ml.rtw.mapred.depparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.users.UsersJobs;

public class DependencyParseSVOExtractorBaseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The demo tags a sentence with the served OpenNLP model and parses it with lib/malt-new.jar and
     * engmalt.mco of its run folder (lib linked to the build's target/lib, a model trained there, as README says).
     */
    @Test
    public void printsTheTriplesOfASentence() throws Exception {
        Files.createSymbolicLink(Paths.get(tmp.getRoot() + "/lib"), Paths.get("target/lib").toAbsolutePath());
        Files.copy(Paths.get(getClass().getResource("/edu/cmu/ml/rtw/users/ppt/brain/tiny-treebank.conll").toURI()),
                Paths.get(tmp.getRoot() + "/train.conll"));
        UsersJobs.runInJvm(tmp.getRoot(), 0, Collections.<String>emptyList(), org.maltparser.Malt.class,
                "-c", "engmalt", "-i", "train.conll", "-m", "learn");
        String out = UsersJobs.runInJvm(tmp.getRoot(), 0, Collections.<String>emptyList(), DependencyParseSVOExtractorBase.class,
                "The city has bridges.");
        assertTrue(out, out.contains("PARSED: The/DT/2/det city/NN/3/nsubj has/VBZ/0/root bridges/NNS/3/dobj ././3/punct\n")
                && out.contains("TRIPLE: city\thas\tbridges\n"));
    }

    /** A prepositional object stands in for a missing object; a verb ending in "are" keeps its ending. */
    @Test
    public void extractsPrepositionalObjectsAndKeepsVerbs() {
        assertEquals(Arrays.asList("Bob\tlives in\tParis"), DependencyParseSVOExtractorBase.ExtractStanfordSVOTriples(
                "Bob/NNP/2/nsubj lives/VBZ/0/root in/IN/2/prep Paris/NNP/3/pobj ././2/punct", false, false, false, true, false));
        assertEquals(Arrays.asList("Critics\tdare challenge\tBob"), DependencyParseSVOExtractorBase.ExtractStanfordSVOTriples(
                "Critics/NNS/3/nsubj dare/MD/3/aux challenge/VB/0/root Bob/NNP/3/dobj ././3/punct", false, false, false, true, false));
    }
}
