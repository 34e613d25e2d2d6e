package edu.cmu.ml.rtw.kbp2013.lnmodel;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.kbp2013.document.LuceneDocIndexerTest;
import edu.cmu.ml.rtw.kbp2013.document.StanfordCoreNLPLoader;
import edu.stanford.nlp.pipeline.Annotation;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StanfordCorefTest {

    /** The coreference of a parsed document maps each mention to its chain's representative, by sentence. */
    @Test
    public void mentionsMapToTheirRepresentativeBySentence() throws Exception {
        String line = Files.readAllLines(LuceneDocIndexerTest.resource("docs.stanford.txt").toPath()).get(0);
        Annotation doc = StanfordCoreNLPLoader.parseFromString(line.split("\t", 2)[1], false).get(0);
        Map<Integer, HashMap<String, String>> corefs = StanfordCoref.getCorefsInSentences(doc);
        assertEquals("Barack Obama", corefs.get(0).get("Barack Obama"));
        assertEquals("Barack Obama", corefs.get(1).get("He"));
        assertEquals(2, corefs.size());
        assertEquals(2, SVOExtractorBase.getSentencesFromStanfordXMLDoc(doc).size());
    }
}
