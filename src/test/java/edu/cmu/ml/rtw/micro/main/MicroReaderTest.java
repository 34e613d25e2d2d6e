package edu.cmu.ml.rtw.micro.main;

import static org.junit.Assert.assertEquals;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.util.Properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The reader with its shipped settings (pre-processor, beliefs writer), except for the
 * recognizer: the pattern-based one needs models from the training chain, so a recognizer that
 * calls every NNP token a "person" takes its place here.
 */
public class MicroReaderTest {

    public static class NnpRecognizer implements InstanceRecognizer {
        public void init(Properties p) {
        }

        public List<MicroReaderResult> read(List<Document> docs) {
            List<MicroReaderResult> res = new ArrayList<MicroReaderResult>();
            for (Document d : docs) {
                MicroReaderResult mrr = new MicroReaderResult();
                mrr.doc = d;
                for (Sentence s : d.getSentences()) {
                    for (int i = 0; i < s.size(); i++) {
                        if (s.getPos(i).equals("NNP")) {
                            Span sp = new Span(d.getDocID(), s.getId(), i, i, s.getWord(i));
                            mrr.categoryBeliefs.put(sp, Arrays.asList(new Belief("person", sp, 0.9, s, "")));
                        }
                    }
                }
                res.add(mrr);
            }
            return res;
        }
    }

    @Test
    public void eachLineBecomesTheDocumentAndItsBeliefs() {
        Properties p = PropertiesLoader.loadProps(MicroReader.class.getClassLoader()
                .getResource(MicroReader.class.getName() + ".properties").getPath());
        p.setProperty("micro-reader.instanceRecognizerClassName", NnpRecognizer.class.getName());
        MicroReader mr = new MicroReader();
        mr.init(p);
        String doc = "d1\tJohn/NNP/2/nsubj slept/VBD/0/root\tIt/PRP/2/nsubj rained/VBD/0/root";
        List<String> out = mr.readDocumentStringsToStrings(Arrays.asList(doc, "d2\tnothing/NN/0/root"));
        assertEquals(2, out.size());
        String[] lines = out.get(0).split("\n");
        assertEquals(doc, lines[0]);
        assertEquals(2, lines.length);
        assertEquals("person", lines[1].split("\t")[0]);
        assertEquals("d2\tnothing/NN/0/root\n", out.get(1));
    }
}
