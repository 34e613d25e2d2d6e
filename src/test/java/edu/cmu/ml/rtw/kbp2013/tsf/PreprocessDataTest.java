/*
 * Runs PreprocessData on a one-line TSV and checks that CoreNLP output with the requested
 * annotators is appended to that line.
 */
package edu.cmu.ml.rtw.kbp2013.tsf;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PreprocessDataTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The fourth field of each line gets its CoreNLP XML appended; ner loads SUTime, which needs JAXB on Java 17. */
    @Test
    public void appendsTheAnnotatedFourthField() throws Exception {
        File in = tmp.newFile("q.tsv");
        // There are four tab-separated fields, and the last one is the text to annotate.
        Files.write(in.toPath(), "q1\tJohn\tper:title\tJohn Smith was born in Denver.\n".getBytes(StandardCharsets.UTF_8));
        PreprocessData.main(new String[] { "file_name=" + in, "annotators=tokenize, ssplit, pos, lemma, ner" });
        // The output goes next to the input, with ".stnf" added to its name.
        String out = new String(Files.readAllBytes(new File(in + ".stnf").toPath()), StandardCharsets.UTF_8);
        // Without DOTALL, ".*" never crosses a newline. The whole XML must therefore stay on the
        // input's line, and one newline ends it.
        assertTrue(out, out.matches("q1\tJohn\tper:title\tJohn Smith was born in Denver.\t<\\?xml[^\n]*"
                + "<word>Smith</word>.*?<POS>NNP</POS><NER>PERSON</NER>.*<word>Denver</word>.*?<NER>LOCATION</NER>.*\n"));
    }
}
