/*
 * Runs StanfordRunner.processDoc on single id-tab-XML documents and parses its output back with
 * Document.fromStanfordXMLString. The tests check sentence splitting, the dropping of long or
 * Chinese documents, and NER tags. Each runner is built from config(), which fixes the input
 * format and a 12-token limit.
 */
package edu.cmu.ml.rtw.nlp;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.core.Document.PreProcessingLevel;
import edu.cmu.ml.rtw.util.Properties;

import org.junit.Test;

public class StanfordRunnerTest {

    /**
     * Input lines carry an id before a tab and raw text wrapped in XML, and they are output as
     * segmented sentences; the XML periods and the Chinese filter are switched on.
     */
    static StanfordRunner.Config config() {
        StanfordRunner.Config c = new StanfordRunner.Config();
        c.includesID = true;
        c.sentSep = "\t";
        c.inputLevel = PreProcessingLevel.NONE;
        c.outputLevel = PreProcessingLevel.SEGMENTED;
        c.docsInXML = true;
        c.addXMLPeriods = true;
        c.maxTokens = 12;
        c.filterChinese = true;
        c.stanfordProperties = new Properties();
        return c;
    }

    @Test
    public void marksUpTextIsSplitIntoSentences() throws Exception {
        StanfordRunner r = new StanfordRunner(config());
        // The headline ends without a period, yet it comes out as its own sentence, the first of
        // two.
        String out = r.processDoc("d1\t<DOC><HEADLINE>Steel city</HEADLINE><TEXT>Pittsburgh has bridges.</TEXT></DOC>");
        Document d = Document.fromStanfordXMLString(out, "\t", false);
        assertEquals(2, d.getSentences().size());
        assertEquals("Steel", d.getSentence(0).getWord(0));
        assertEquals("bridges", d.getSentence(1).getWord(2));
    }

    @Test
    public void longAndChineseDocumentsAreDropped() {
        StanfordRunner r = new StanfordRunner(config());
        // Thirteen words exceed maxTokens of 12, so the result is null; the next document, which
        // contains Chinese characters, is dropped as well.
        assertNull(r.processDoc("d2\t<TEXT>one two three four five six seven eight nine ten eleven twelve thirteen</TEXT>"));
        assertNull(r.processDoc("d3\t<TEXT>匹兹堡 is a city.</TEXT>"));
    }

    @Test
    public void nerLevelMarksDates() throws Exception {
        StanfordRunner.Config c = config();
        c.outputLevel = PreProcessingLevel.NER;
        String out = new StanfordRunner(c).processDoc("d4\t<TEXT>He came on Monday.</TEXT>");
        // Token 3, counting from 0, is "Monday".
        assertEquals("DATE", Document.fromStanfordXMLString(out, "\t", false).getSentence(0).getNer(3));
    }
}
