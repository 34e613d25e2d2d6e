/*
 * Checks the Stanford2JSON converter end to end. The test turns a CoreNLP XML resource into a
 * JSON-lines file, then reads back the line count, the first token annotation and the first
 * sentence annotation.
 */
package edu.cmu.ml.rtw.kbp2013.tools;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kbp2013.document.LuceneDocIndexerTest;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Stanford2JSONTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Each token gives word, lemma, pos and ner annotations, each sentence one spanning its tokens. */
    @Test
    public void writesOneJsonAnnotationPerLine() throws Exception {
        File out = new File(tmp.getRoot(), "out.json");
        // The arguments are the input XML path followed by the output path. The output file does
        // not exist yet; main is expected to create it.
        Stanford2JSON.main(new String[] {LuceneDocIndexerTest.resource("docs.stanford.xml").getPath(), out.getPath()});
        List<String> lines = Files.readAllLines(out.toPath());
        // 29 tokens of 4 annotations each, and 4 sentences
        assertEquals(29 * 4 + 4, lines.size());
        JSONObject first = new JSONObject(lines.get(0));
        assertEquals("word", first.getString("slot"));
        assertEquals("Barack", first.getString("stringValue"));
        assertEquals("AFP_ENG_20070101.0001", first.getString("documentId"));
        // The first sentence has 8 tokens, so 8 × 4 = 32 token lines come before it. Index 32 is
        // therefore the sentence record, which follows its own tokens.
        JSONObject sentence = new JSONObject(lines.get(8 * 4));
        assertEquals("sentence", sentence.getString("slot"));
        assertEquals("Barack Obama married Michelle Robinson in 1992 .", sentence.getString("stringValue"));
        // The span 0 to 48 matches the 48 characters of the sentence string, counting its spaces
        // and the final period.
        assertEquals(0, sentence.getInt("spanStart"));
        assertEquals(48, sentence.getInt("spanEnd"));
    }
}
