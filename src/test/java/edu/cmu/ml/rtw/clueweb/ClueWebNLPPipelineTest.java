package edu.cmu.ml.rtw.clueweb;

import static edu.cmu.ml.rtw.clueweb.ClueWebSpamFilterTest.*;
import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The pages of a WARC that pass the stop-word, adult-word and verb checks are written out as text. */
public class ClueWebNLPPipelineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keptPagesAreWritten() throws Exception {
        // CoreNLP 3.5.2 loads only its own POS model, not the 1.3.4 one of the same name
        assumeTrue(String.valueOf(getClass().getResource(
                "/edu/stanford/nlp/models/pos-tagger/english-left3words/english-left3words-distsim.tagger")).contains("3.5.2"));
        File dir = tmp.newFolder("en0000"), list = new File(tmp.getRoot(), "dirs.txt"), out = new File(tmp.getRoot(), "out");
        gzip(new File(dir, "00.warc.gz"), "WARC/0.18\nWARC-Type: warcinfo\nContent-Length: 4\n\ninfo\n\n"
                + response("clueweb09-en0000-00-00001", "http://a.example/", "<p>Visit the city of Pittsburgh on the river.</p>")
                + response("clueweb09-en0000-00-00002", "http://b.example/", "<p>Pittsburgh Boston Chicago Denver Paris Lyon</p>"));
        FileUtility.writeListToFile(Arrays.asList(dir.getPath()), list);

        ClueWebNLPPipeline.main(new String[] {list.getPath(), out.getPath()});

        // the list of cities has no stop word, so it is dropped
        assertEquals("clueweb09-en0000-00-00001\tVisit the city of Pittsburgh on the river.\n",
                gunzip(new File(out, "en0000/00.warc.gz")));
    }
}
