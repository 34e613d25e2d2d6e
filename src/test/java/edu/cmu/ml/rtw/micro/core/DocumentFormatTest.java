package edu.cmu.ml.rtw.micro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.cmu.ml.rtw.util.Pair;

import java.io.IOException;

import org.junit.Test;

public class DocumentFormatTest {

    static final String line = "doc1\tThe/DT/2/det man/NN/3/nsubj ate/VBD/0/root ././3/punct\t"
            + "He/PRP/2/nsubj left/VBD/0/root";

    @Test
    public void oneLineFormReadsBackTheSame() {
        Document d = Document.fromString(line, Document.PreProcessingLevel.PARSED, "\t", true);
        assertEquals("doc1", d.getDocID());
        assertEquals(2, d.getSentences().size());
        Sentence s = d.getSentence(0);
        assertEquals(0, s.getId());
        assertEquals(d, s.getDoc());
        assertEquals(3, s.getHead(1));
        assertEquals("nsubj", s.getDepRel(1));
        assertEquals(".", s.getWord(3));
        assertEquals(Document.PreProcessingLevel.PARSED, s.preProcessedLevel);
        assertEquals(line, d.toString());
        assertEquals(line, Document.fromString(d.toString(), Document.PreProcessingLevel.PARSED, "\t", true).toString());
    }

    @Test
    public void segmentedLevelKeepsSlashesInWords() {
        Document d = Document.fromString("a/b c\t\td", Document.PreProcessingLevel.SEGMENTED, "\t", false);
        assertEquals(2, d.getSentences().size());
        assertEquals("a/b", d.getSentence(0).getWord(0));
        assertEquals("d", d.getSentence(1).getWord(0));
    }

    @Test
    public void nerAndCorefSurviveTheOneLineForm() {
        Document d = Document.fromString("John/NNP/PERSON/2/nsubj/0 ran/VBD/O/0/root", Document.PreProcessingLevel.COREF,
                "\t", false);
        Token t = d.getSentence(0).getToken(0);
        assertEquals("PERSON", t.getNer());
        assertEquals(0, t.getCoRefID());
        assertEquals(d.toString(), Document.fromString(d.toString(), Document.PreProcessingLevel.COREF, "\t", false).toString());
        assertTrue(d.toFullString().startsWith("<-1,-1>:John/NNP/PERSON/2/nsubj/0 "));
    }

    static final String xml = "<?xml version=\"1.0\"?><root><document><sentences><sentence id=\"1\"><tokens>"
                + "<token id=\"1\"><word>The</word><lemma>the</lemma><CharacterOffsetBegin>0</CharacterOffsetBegin>"
                + "<CharacterOffsetEnd>3</CharacterOffsetEnd><POS>DT</POS><NER>O</NER></token>"
                + "<token id=\"2\"><word>man</word><lemma>man</lemma><CharacterOffsetBegin>4</CharacterOffsetBegin>"
                + "<CharacterOffsetEnd>7</CharacterOffsetEnd><POS>NN</POS><NER>O</NER></token>"
                + "<token id=\"3\"><word>slept</word><lemma>sleep</lemma><CharacterOffsetBegin>8</CharacterOffsetBegin>"
                + "<CharacterOffsetEnd>13</CharacterOffsetEnd><POS>VBD</POS><NER>O</NER></token></tokens>"
                + "<basic-dependencies><dep type=\"det\"><governor idx=\"2\">man</governor><dependent idx=\"1\">The</dependent></dep>"
                + "<dep type=\"nsubj\"><governor idx=\"3\">slept</governor><dependent idx=\"2\">man</dependent></dep>"
                + "</basic-dependencies></sentence></sentences>"
                + "<coreference><coreference><mention representative=\"true\"><sentence>1</sentence><start>1</start>"
                + "<end>3</end><head>2</head></mention></coreference></coreference></document></root>";

    @Test
    public void readsStanfordXml() throws Exception {
        Document d = Document.fromStanfordXMLString("d7\t" + xml, "\t", true);
        assertEquals("d7", d.getDocID());
        Sentence s = d.getSentence(0);
        assertEquals(3, s.size());
        assertEquals("sleep", s.getToken(2).getLemma());
        assertEquals(4, s.getToken(1).getStartChar());
        assertEquals(3, s.getHead(1));
        assertEquals("det", s.getDepRel(0));
        assertEquals(-1, s.getHead(2));
        assertEquals(0, s.getCoRefID(0));
        assertEquals(-1, s.getCoRefID(2));
        assertEquals(13, s.getEndChar());
    }

    @Test
    public void readsTheTypedDependenciesLayoutToo() throws Exception {
        String typed = xml.replace("<basic-dependencies>", "<dependencies type=\"basic-dependencies\">")
                .replace("</basic-dependencies>", "</dependencies>");
        Sentence a = Document.fromStanfordXMLString(xml, "\t", false).getSentence(0);
        Sentence b = Document.fromStanfordXMLString(typed, "\t", false).getSentence(0);
        for (int i = 0; i < 3; i++) {
            assertEquals(a.getHead(i), b.getHead(i));
            assertEquals(a.getDepRel(i), b.getDepRel(i));
        }
        assertEquals(3, b.getHead(1));
    }

    @Test
    public void anUnattachedTokenReadsBackFromItsString() throws Exception {
        Sentence s = Sentence.fromString(Document.fromStanfordXMLString(xml, "\t", false).getSentence(0).toString());
        assertEquals("O", s.getNer(2));
        assertEquals(3, s.getHead(1));
    }

    @Test(expected = IOException.class)
    public void malformedXmlIsAnIOException() throws Exception {
        Document.fromStanfordXMLString("<root><sentences>", "\t", false);
    }

    @Test
    public void xmlPatternGivesContentOffsets() {
        String text = "<DOC><DATELINE>x</DATELINE><DATE a=\"1\">20080511</DATE></DOC>";
        Document.XMLPattern.Matcher m = new Document.XMLPattern("DATE").matcher(text);
        assertTrue(m.find());
        Pair<Integer, Integer> off = m.getContentOffsets();
        assertEquals("20080511", text.substring(off.getLeft(), off.getRight()));
        assertFalse(m.find());
    }
}
