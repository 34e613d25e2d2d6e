/*
 * Runs OpenNLPProcessor in tag and chunk modes on small temporary files and checks the .tag and
 * .chunk files written beside the input. It then indexes tab-separated subject, verb, object and
 * count lines with LuceneSVOIndexer. Finally it queries that index with LuceneSVOIndexLookup,
 * capturing what the lookup prints.
 */
package edu.cmu.ml.rtw.nlp;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The tagger, on the OpenNLP models the build serves (classpath data/nlp/opennlp.models), and the SVO index. */
public class OpenNLPToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tagsEachSentenceOfTheFile() throws Exception {
        File in = new File(tmp.getRoot(), "sents.txt");
        FileUtility.writeListToFile(Arrays.asList("The city is big.", "Pittsburgh has many bridges."), in);
        OpenNLPProcessor.main(new String[] {"tag", in.getPath()});
        // Each token is written as word/tag, separated by spaces, one sentence per line; the final
        // period is a token of its own.
        assertEquals("The/DT city/NN is/VBZ big/JJ ./.\nPittsburgh/NNP has/VBZ many/JJ bridges/NNS ./.\n",
                FileUtility.readFileIntoString(in.getPath() + ".tag"));
    }

    @Test
    public void chunksEachSentenceOfTheFile() throws Exception {
        File in = new File(tmp.getRoot(), "sents.txt");
        FileUtility.writeListToFile(Arrays.asList("The city is big.", "Pittsburgh has many bridges."), in);
        OpenNLPProcessor.main(new String[] {"chunk", in.getPath()});
        String[] lines = FileUtility.readFileIntoString(in.getPath() + ".chunk").split("\n");
        assertEquals(2, lines.length);
        // Chunking adds an IOB chunk label as a third slash field; only the opening tokens are
        // fixed exactly.
        assertTrue(lines[0], lines[0].startsWith("The/DT/B-NP city/NN/I-NP is/VBZ/B-VP "));
        // Every later token must be word/tag/chunk, where chunk is O or a B- or I- prefix followed
        // by a label.
        assertTrue(lines[1], lines[1].matches("Pittsburgh/NNP/B-NP( \\S+/\\S+/(O|[BI]-\\w+))+"));
    }

    @Test
    public void chunkingKeepsAnEmptyLineOfTheFile() throws Exception {
        File in = new File(tmp.getRoot(), "sents.txt");
        FileUtility.writeListToFile(Arrays.asList("The city is big.", "", "Pittsburgh has many bridges."), in);
        OpenNLPProcessor.main(new String[] {"chunk", in.getPath()});
        String[] lines = FileUtility.readFileIntoString(in.getPath() + ".chunk").split("\n");
        // The empty input line comes out as an empty output line instead of being skipped, which
        // keeps output lines aligned with input lines.
        assertEquals(3, lines.length);
        assertEquals("", lines[1]);
    }

    @Test
    public void indexedTriplesAreFoundByField() throws Exception {
        File svo = tmp.newFolder("svo"), idx = new File(tmp.getRoot(), "idx");
        FileUtility.writeListToFile(Arrays.asList("pittsburgh\thas\tbridges\t12", "boston\thas\tharbor\t3",
                "steelers\tplay in\tpittsburgh\t7"), new File(svo, "part-00000"));
        FileUtility.writeListToFile(Arrays.asList("ignored\tnot\tmatched"), new File(svo, "other.txt"));
        // The arguments are the index folder, the input folder and a file-name regex; other.txt
        // does not match the regex, so the index holds 3 entries, as the lookup output reports.
        LuceneSVOIndexer.main(new String[] {idx.getPath(), svo.getPath() + "/", "part-00[0-9][0-9][0-9]"});

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is swapped for a UTF-8 capture stream and restored in the finally block.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            // A FIELD:value argument restricts the match to that field, so OBJ:pittsburgh finds
            // only the steelers triple and not the one where pittsburgh is the subject. With
            // several arguments all of them must match, so SBJ:boston plus VERB:has gives one hit.
            LuceneSVOIndexLookup.main(new String[] {idx.getPath(), "OBJ:pittsburgh"});
            LuceneSVOIndexLookup.main(new String[] {idx.getPath(), "SBJ:boston", "VERB:has"});
        } finally {
            System.setOut(stdout);
        }
        assertEquals("Found 1 hits in an index of 3\nsteelers\tplay in\tpittsburgh\t7\n"
                + "Found 1 hits in an index of 3\nboston\thas\tharbor\t3\n", out.toString("UTF-8"));
    }
}
