package edu.cmu.ml.rtw.kbp2013.document;

import static org.junit.Assert.*;

import edu.stanford.nlp.dcoref.CorefChain;
import edu.stanford.nlp.dcoref.CorefCoreAnnotations;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.ling.IndexedWord;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.semgraph.SemanticGraph;
import edu.stanford.nlp.semgraph.SemanticGraphCoreAnnotations;
import edu.stanford.nlp.util.CoreMap;

import java.io.StringWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class StanfordCoreNLPLoaderTest {

    /** The tokens and sentences CoreNLP itself writes (tokenize and ssplit need no model) come back. */
    @Test
    public void readsBackWhatCoreNLPWrites() throws Exception {
        Properties props = new Properties();
        props.put("annotators", "tokenize, ssplit");
        StanfordCoreNLP pipeline = new StanfordCoreNLP(props);
        Annotation written = new Annotation("Apple hired Tim Cook in 1998. He became CEO.");
        pipeline.annotate(written);
        StringWriter xml = new StringWriter();
        pipeline.xmlPrint(written, xml);

        List<Annotation> docs = StanfordCoreNLPLoader.parseFromString(xml.toString(), false);
        assertEquals(1, docs.size());
        List<CoreMap> sentences = docs.get(0).get(CoreAnnotations.SentencesAnnotation.class);
        assertEquals(2, sentences.size());
        List<CoreLabel> expected = written.get(CoreAnnotations.TokensAnnotation.class);
        List<CoreLabel> read = docs.get(0).get(CoreAnnotations.TokensAnnotation.class);
        assertEquals(expected.size(), read.size());
        for (int i = 0; i < read.size(); i++) {
            assertEquals(expected.get(i).word(), read.get(i).word());
            assertEquals(expected.get(i).beginPosition(), read.get(i).beginPosition());
            assertEquals(expected.get(i).endPosition(), read.get(i).endPosition());
        }
        CoreLabel he = sentences.get(1).get(CoreAnnotations.TokensAnnotation.class).get(0);
        assertEquals("He", he.word());
        assertEquals(1, he.index());
        assertEquals(1, he.sentIndex());
    }

    /** 1.3.4 layout: dependency elements by kind, no "root" relation, coreference without mention text. */
    @Test
    public void readsDependenciesAndCoreferenceOfTheOldLayout() throws Exception {
        String line = Files.readAllLines(LuceneDocIndexerTest.resource("docs.stanford.txt").toPath()).get(0);
        Annotation doc = StanfordCoreNLPLoader.parseFromString(line.substring(line.indexOf('\t') + 1)).get(0);
        CoreMap first = doc.get(CoreAnnotations.SentencesAnnotation.class).get(0);
        SemanticGraph basic = first.get(SemanticGraphCoreAnnotations.BasicDependenciesAnnotation.class);
        IndexedWord married = basic.getFirstRoot();
        assertEquals("married", married.word());
        assertEquals("Obama", basic.getChildWithReln(married, edu.stanford.nlp.trees.GrammaticalRelation.valueOf("nsubj")).word());
        SemanticGraph collapsed = first.get(SemanticGraphCoreAnnotations.CollapsedDependenciesAnnotation.class);
        assertEquals("1992", collapsed.getChildWithReln(married, edu.stanford.nlp.trees.GrammaticalRelation.valueOf("prep_in")).word());

        CorefChain chain = doc.get(CorefCoreAnnotations.CorefChainAnnotation.class).get(1);
        assertEquals("Barack Obama", chain.getRepresentativeMention().mentionSpan);
        assertEquals(2, chain.getMentionsInTextualOrder().size());
        CorefChain.CorefMention he = chain.getMentionsInTextualOrder().get(1);
        assertEquals("He", he.mentionSpan);
        assertEquals(2, he.sentNum);
    }

    /** Several outputs, each with its own XML declaration, give one Annotation each, with its docId. */
    @Test
    public void concatenatedOutputsGiveOneDocumentEach() throws Exception {
        String both = new String(Files.readAllBytes(LuceneDocIndexerTest.resource("docs.stanford.xml").toPath()), "UTF-8");
        List<Annotation> docs = StanfordCoreNLPLoader.parseFromString(both, false);
        assertEquals(2, docs.size());
        assertEquals("XIN_ENG_20100419.0431", docs.get(1).get(CoreAnnotations.DocIDAnnotation.class));
        SemanticGraph basic = docs.get(1).get(CoreAnnotations.SentencesAnnotation.class).get(0)
                .get(SemanticGraphCoreAnnotations.BasicDependenciesAnnotation.class);
        assertEquals("hired", basic.getFirstRoot().word());
        assertEquals("Apple hired Tim Cook in 1998 .\nCook became CEO of Apple in 2011 .\n",
                StanfordCoreNLPUtils.getDocumentsAsString(docs.subList(1, 2)));
    }

    @Test(expected = RuntimeException.class)
    public void malformedXmlIsAnError() {
        StanfordCoreNLPLoader.parseFromString("<root><document><sentences></document></root>", false);
    }
}
