/*
 * Checks that GigawordFileSentsReader and a StanfordPreProcessor configured through Properties
 * both split the same two-sentence text into Document sentences with zero-based word positions.
 */
package edu.cmu.ml.rtw.micro.io;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.util.Properties;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class PreProcessorsTest {

    @Test
    public void gigawordReaderSplitsTheNamedFile() throws Exception {
        File f = File.createTempFile("giga", ".sgm");
        f.deleteOnExit();
        // A single DOC with one paragraph holding two sentences. Word 2 of "It has rivers ." is
        // "rivers", counting from zero.
        Files.write(f.toPath(), ("<DOC id=\"APW_1\" type=\"story\">\n<TEXT>\n<P>\n"
                + "Pittsburgh is a city. It has rivers.\n</P>\n</TEXT>\n</DOC>\n").getBytes());
        Document d = new GigawordFileSentsReader().preProcess(f.getPath());
        assertEquals(2, d.getSentences().size());
        assertEquals("rivers", d.getSentence(1).getWord(2));
    }

    @Test
    public void stanfordPreProcessorReadsWhatTheRunnerWrites() {
        Properties p = new Properties();
        // Raw text without an ID goes in, and segmented output comes out. Word 3 of "Pittsburgh is
        // a city" is "city".
        p.setProperty("preprocessor.includesID", "false");
        p.setProperty("preprocessor.inputPreprocessingLevel", "NONE");
        p.setProperty("preprocessor.outputPreprocessingLevel", "SEGMENTED");
        StanfordPreProcessor spp = new StanfordPreProcessor();
        spp.init(p);
        Document d = spp.preProcess("Pittsburgh is a city. It has rivers.");
        assertEquals(2, d.getSentences().size());
        assertEquals("city", d.getSentence(0).getWord(3));
    }
}
