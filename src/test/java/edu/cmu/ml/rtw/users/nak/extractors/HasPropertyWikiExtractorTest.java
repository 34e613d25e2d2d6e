package edu.cmu.ml.rtw.users.nak.extractors;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.users.nak.NakJobs;

public class HasPropertyWikiExtractorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Each page lists its subject-verb-object properties once, with the page's place in the dump. */
    @Test
    public void listsThePropertiesOfEachPage() throws Exception {
        String pages = NakJobs.pages(tmp.getRoot());
        String out = NakJobs.runJob(new HasPropertyWikiExtractor(), tmp.getRoot(), pages);
        // a page's record key is the offset of its <page> tag
        String xml = new String(java.nio.file.Files.readAllBytes(new java.io.File(pages).toPath()), "UTF-8");
        String doc1 = "file:" + pages + ":" + xml.indexOf("<page>"), doc2 = "file:" + pages + ":" + xml.lastIndexOf("<page>");
        assertEquals(true, out.contains("john smith|is|chef\t" + doc1 + "\t1\n"));
        assertEquals(true, out.contains("chef|cooked|fish\t" + doc1 + "\t1\n"));
        assertEquals(true, out.contains("company|makes|steel\t" + doc1 + "\t1\n"));
        assertEquals(true, out.contains("mary|bought|car\t" + doc2 + "\t1\n"));
        assertEquals(true, out.contains("cat|sleeps on|mat\t" + doc2 + "\t1\n"));
    }

    /** A verb must stand between the nouns, and only a determiner, number or adjectives before the object. */
    @Test
    public void propertiesNeedAVerbBetweenTheNouns() {
        WordSequence ws = new WordSequence();
        String[][] tagged = { { "Bell", "NNP" }, { "makes", "VBZ" }, { "electronic", "JJ" }, { "products", "NNS" },
                { "steel", "NN" }, { "prices", "NNS" }, { "in", "IN" }, { "March", "NNP" } };
        for (String[] t : tagged) {
            ws.appendWord(t[0]);
            ws.appendTag(t[1]);
        }
        assertEquals("[bell|makes|products steel prices]", PropertyChunker.properties(ws).toString());
    }
}
