package edu.cmu.ml.rtw.mapred.depparse;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.mapred.LocalJob;

public class StanfordXmlSvoExtractorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** CoreNLP XML of one sentence; deps are "type governor dependent" (1-based, 0 = root). */
    private static String doc(String[] words, String[] tags, String... deps) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><document><sentences><sentence id=\"1\"><tokens>");
        for (int i = 0; i < words.length; i++)
            sb.append("<token id=\"" + (i + 1) + "\"><word>" + words[i] + "</word><POS>" + tags[i] + "</POS></token>");
        sb.append("</tokens><basic-dependencies>");
        for (String d : deps) {
            String[] p = d.split(" ");
            sb.append("<dep type=\"" + p[0] + "\"><governor idx=\"" + p[1] + "\">g</governor><dependent idx=\"" + p[2] + "\">d</dependent></dep>");
        }
        return sb.append("</basic-dependencies></sentence></sentences></document></root>").toString();
    }

    /** Lines of "docID<TAB>XML" go in; each subject-verb-object triple comes out with its count. */
    @Test
    public void countsTriplesOfXmlDocuments() throws Exception {
        String john = doc(new String[] {"John", "ate", "red", "apples"}, new String[] {"NNP", "VBD", "JJ", "NNS"},
                "nsubj 2 1", "amod 4 3", "dobj 2 4");
        String mary = doc(new String[] {"Mary", "saw", "John"}, new String[] {"NNP", "VBD", "NNP"}, "nsubj 2 1", "dobj 2 3");
        File root = tmp.getRoot();
        LocalJob.write(new File(root, "in/docs.txt"), "d1\t" + john + "\nd2\t" + mary + "\nd3\t" + john + "\n");
        LocalJob.run(LocalJob.conf(tmp.newFolder("lib"), "semafor-semantic-parser.jar", "stanford-corenlp-1.3.4.jar"),
                new StanfordXmlSvoExtractor(), "input_path=" + root + "/in", "output_path=" + root + "/out", "num_mappers=1",
                "num_reducers=1", "extract_head_only=false", "stem_verbs=false", "ignore_case=true");
        assertEquals("john\tate\tred apples\t2\nmary\tsaw\tjohn\t1\n", LocalJob.output(new File(root, "out")));
    }
}
