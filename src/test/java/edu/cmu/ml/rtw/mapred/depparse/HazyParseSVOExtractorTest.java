/*
 * Writes a ten-column parse file whose sentence blocks are split by blank lines, then runs
 * `HazyParseSVOExtractor` through `ToolRunner` in local mode with key=value arguments. One reducer
 * gives a single ordered output, which must equal the expected counted triples exactly.
 */
package edu.cmu.ml.rtw.mapred.depparse;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.mapred.LocalJob;

public class HazyParseSVOExtractorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each line holds the index, the word, its lowercase form, the POS tag twice, a "docA:0:i:0:1"
     * field, the head index, the label and two "_" columns.
     */
    private static String token(int i, String word, String pos, int head, String label) {
        return i + "\t" + word + "\t" + word.toLowerCase() + "\t" + pos + "\t" + pos + "\tdocA:0:" + i + ":0:1\t"
                + head + "\t" + label + "\t_\t_\n";
    }

    /**
     * Ten-column parse files, one sentence per blank-line-separated block (an extra blank line
     * and a bad line included), go in; counted subject-verb-object triples come out.
     */
    @Test
    public void countsTriplesOfEachParsedSentence() throws Exception {
        String johnAteApples = token(1, "John", "NNP", 2, "SBJ") + token(2, "ate", "VBD", 0, "ROOT")
                + token(3, "red", "JJ", 4, "NMOD") + token(4, "apples", "NNS", 2, "OBJ");
        String marySawJohn = token(1, "Mary", "NNP", 2, "SBJ") + token(2, "saw", "VBD", 0, "ROOT")
                + "not a token line\n" + token(3, "John", "NNP", 2, "OBJ");
        // "John ate apples" appears twice: once before a double blank line, once as the final
        // block with no trailing blank line. "Mary saw John" has a non-token line inside it. The
        // expected output counts the first triple 2 and keeps the Mary sentence.
        LocalJob.write(new File(tmp.getRoot(), "in/a.conll"), johnAteApples + "\n\n" + marySawJohn + "\n" + johnAteApples);
        // The lib folder only needs a file with this jar's name to exist; local mode already has
        // the classes.
        Configuration conf = LocalJob.conf(tmp.newFolder("lib"), "semafor-semantic-parser.jar");
        String root = tmp.getRoot().getPath();
        // With `extract_head_only=false`, the expected object is "red apples" with its modifier
        // rather than the head alone.
        LocalJob.run(conf, new HazyParseSVOExtractor(), "input_path=" + root + "/in", "output_path=" + root + "/out",
                "num_mappers=1", "num_reducers=1", "extract_head_only=false", "stem_verbs=false", "ignore_case=true");
        assertEquals("john\tate\tred apples\t2\nmary\tsaw\tjohn\t1\n", LocalJob.output(new File(root, "out")));
    }
}
