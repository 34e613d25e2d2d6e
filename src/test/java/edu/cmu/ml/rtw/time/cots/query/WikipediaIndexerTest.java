/*
 * Builds a run folder in a temporary directory with a symbolic link to the served OpenNLP models
 * and a two-page Wikipedia dump. It runs WikipediaIndexer on them through UsersJobs.runInJvm, then
 * queries the index for the title "Honolulu". The result shows that markup is stripped, the page's
 * line break becomes a space, and each token is written as word/stem/tag.
 */
package edu.cmu.ml.rtw.time.cots.query;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.users.UsersJobs;

public class WikipediaIndexerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The indexer runs in a run folder whose data/nlp/opennlp.models links to the served models, as
     * README says; a title query finds the page's tagged text, whose lines are words apart.
     */
    @Test
    public void indexesPagesAndLooksUpTitles() throws Exception {
        File root = tmp.getRoot();
        new File(root, "data/nlp").mkdirs();
        // Files.createSymbolicLink throws if the file system does not support symbolic links.
        Files.createSymbolicLink(Paths.get(root + "/data/nlp/opennlp.models"), Paths.get(getClass().getResource("/data/nlp/opennlp.models").toURI()));
        new File(root, "dump").mkdir();
        Files.write(Paths.get(root + "/dump/enwiki-1.xml"), ("<mediawiki>\n"
                + "<page>\n<title>Barack Obama</title>\n<id>5</id>\n<revision>\n<text>'''Barack Obama''' was born in [[Honolulu]].</text>\n</revision>\n</page>\n"
                + "<page>\n<title>Honolulu</title>\n<id>7</id>\n<revision>\n<text>'''Honolulu''' is the capital\nof [[Hawaii]].</text>\n</revision>\n</page>\n"
                + "</mediawiki>\n").getBytes(StandardCharsets.UTF_8));
        // The indexer's arguments are given relative to the run folder: the index folder, the dump
        // folder and a regex that selects enwiki-1.xml.
        UsersJobs.runInJvm(root, 0, Collections.<String>emptyList(), WikipediaIndexer.class, "idx", "dump", "enwiki.*\\.xml", "NONE");
        // Only Honolulu's own page is returned, not the Obama page that links to it, and stems
        // such as capit show that stemming was applied.
        assertEquals(Arrays.asList("Honolulu/Honolulu/NNP is/is/VBZ the/the/DT capital/capit/NN of/of/IN Hawaii/Hawaii/NNP ././.\t//"),
                WikipediaIndexLookup.RunQuery(root + "/idx", new ArrayList<String>(Arrays.asList("Honolulu"))));
    }
}
