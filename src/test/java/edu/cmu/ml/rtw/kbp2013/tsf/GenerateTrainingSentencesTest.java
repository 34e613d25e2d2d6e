/*
 * Tests the temporal slot-filling training path. GenerateTrainingSentences joins queries, training
 * lines and a Lucene index of parsed documents into sentence rows. SFJClassifier finds argument
 * spans, and TSFTrainingInstance rejects unknown queries. TSFFeatureGenerator turns labelled rows
 * into dependency-path features and merges dependency and coreference graphs. TSFJFeatures relates
 * a timex to the document date. Every test but the query check reads the shared docs.stanford.txt
 * resource.
 */
package edu.cmu.ml.rtw.kbp2013.tsf;

import static org.junit.Assert.*;

import cc.mallet.types.Alphabet;

import edu.cmu.ml.rtw.kbp2013.document.LuceneDocIndexerTest;
import edu.cmu.ml.rtw.kbp2013.document.StanfordCoreNLPLoader;
import edu.cmu.ml.rtw.kbp2013.sf.SFJClassifier;
import edu.cmu.ml.rtw.kbp2013.sf.SFQuery;
import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.util.Pair;
import edu.stanford.nlp.dcoref.CorefCoreAnnotations;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.semgraph.SemanticGraph;
import edu.stanford.nlp.semgraph.SemanticGraphCoreAnnotations;
import edu.stanford.nlp.util.CoreMap;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerateTrainingSentencesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each line holds a document ID, a tab, then that document's CoreNLP XML. Index 0 is the Obama
     * document and index 1 is the Apple document.
     */
    static List<String> docLines() throws Exception {
        return Files.readAllLines(LuceneDocIndexerTest.resource("docs.stanford.txt").toPath());
    }

    /** Only sentences holding arg1, arg2 and the time expression of a training line are written. */
    @Test
    public void writesTheSentencesThatHoldBothArgumentsAndTheTime() throws Exception {
        File queries = tmp.newFile("queries.xml"), train = tmp.newFile("train.tsv"), out = new File(tmp.getRoot(), "out.tsv");
        Files.write(queries.toPath(), Arrays.asList("<kbpslotfill>",
                "<query id=\"SF_001\"><name>Barack Obama</name><docid>AFP_ENG_20070101.0001</docid><enttype>PER</enttype><nodeid>E1</nodeid></query>",
                "<query id=\"SF_002\"><name>Apple</name><docid>XIN_ENG_20100419.0431</docid><enttype>ORG</enttype><nodeid>E2</nodeid></query>",
                "</kbpslotfill>"));
        // The fields are query ID, slot, an unused field, document ID, filler, an unused field,
        // the time slot label and the time expression. Each query ID must appear in queries.xml.
        Files.write(train.toPath(), Arrays.asList(
                "SF_001\tper:spouse\tr\tAFP_ENG_20070101.0001\tMichelle Robinson\tx\tT1\t1992",
                "SF_002\torg:top_members_employees\tr\tXIN_ENG_20100419.0431\tTim Cook\tx\tT1\t2011"));
        // parsedIndex builds a Lucene index of the parsed documents inside the temporary folder.
        // The documents named in the training lines are looked up there.
        GenerateTrainingSentences.main(new String[] {"--tsfDataPath", train.getPath(), "--tsfQueryPath", queries.getPath(),
                "--luceneIndexDir", LuceneDocIndexerTest.parsedIndex(tmp), "--output", out.getPath()});

        List<String> lines = Files.readAllLines(out.toPath());
        // Tim Cook and 2011 are in different sentences of the Apple document
        assertEquals(1, lines.size());
        // The output is tab-separated. Field 7 is not checked, and field 8 carries the time slot
        // label from the training line.
        String[] f = lines.get(0).split("\t");
        assertEquals(Arrays.asList("AFP_ENG_20070101.0001", "1", "Barack Obama", "per:spouse", "Michelle Robinson", "1992",
                "Barack Obama married Michelle Robinson in 1992 ."), Arrays.asList(f).subList(0, 7));
        assertEquals("T1", f[8]);
    }

    @Test
    public void argumentMatchesAreTokenSpansAndMayIgnoreCase() throws Exception {
        String line = docLines().get(1);
        Document doc = Document.fromStanfordXMLString(line, "\t", true);
        SFJClassifier sfjc = new SFJClassifier();
        // "Apple" is token 0 of the first sentence; in the second it is token 4
        assertEquals(Arrays.asList(new Pair<Integer, Integer>(4, 1)),
                sfjc.findArg1MatchesInSentence(doc, 1, "apple", new String[] {"apple"}, true));
        assertEquals(Collections.emptyList(), sfjc.findArg1MatchesInSentence(doc, 1, "apple", new String[] {"apple"}, false));
        // With a null list of alternate names, only the name string itself is searched for, here
        // in sentence 0.
        assertEquals(Arrays.asList(new Pair<Integer, Integer>(2, 2)),
                sfjc.findArg1MatchesInSentence(doc, 0, "Tim Cook", null, false));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aTrainingLineOfAnUnknownQueryIsAnError() {
        // The query map is empty, so no query ID can be resolved and parsing must throw.
        TSFTrainingInstance.parseFrom("SF_009\tper:spouse\tr\tD\tX\tx\tT1\t1992", Collections.<String, SFQuery>emptyMap());
    }

    /** TSFFeatureGenerator reads the sentence's parse with StanfordCoreNLPLoader and writes dependency-path features. */
    @Test
    public void featureGeneratorWritesDependencyPathsOfTheParse() throws Exception {
        // The split is limited to 2, so any tabs inside the XML stay part of it.
        String xml = docLines().get(0).split("\t", 2)[1];
        File in = tmp.newFile("instances.tsv");
        // The two rows differ in filler, time field ("1992@DATE" versus "1992") and label
        // (BEGINNING versus NONE). Only the BEGINNING row shows up in the output.
        Files.write(in.toPath(), Arrays.asList(
                String.join("\t", "Barack Obama", "per:spouse", "Michelle Robinson", "x", "x", "1992@DATE", "x", "x", "BEGINNING", xml),
                String.join("\t", "Barack Obama", "per:spouse", "Laura Bush", "x", "x", "1992", "x", "x", "NONE", xml)));
        String feats = new File(tmp.getRoot(), "feats").getPath();
        TSFFeatureGenerator.main(new String[] {"file_name=" + in.getPath(), "feat_file=" + feats, "use_multi_anal_feat=false"});
        // The feature file name gets "_multi_anal_false" appended, taken from the
        // use_multi_anal_feat flag.
        List<String> lines = Files.readAllLines(new File(feats + "_multi_anal_false").toPath());
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).startsWith("BEGINNING\t"));
        // The path runs from Obama (E1) up to "married" through nsubj, then down to 1992 (TE)
        // through the collapsed prep_in edge. It is counted once.
        assertTrue(lines.get(0).contains("E1_TE_DEP_PATH=[married/VBD->Obama/NNP(nsubj),married/VBD->1992/CD(prep_in)]:1"));
    }

    /** Only the first sentence is parsed, so a coreference mention in the second ("He") adds no edge to it. */
    @Test
    public void corefEdgesJoinOnlyMentionsOfTheFirstSentence() throws Exception {
        // parseFromString returns a list of annotated documents. The XML holds one document, so
        // index 0 is taken.
        Annotation doc = StanfordCoreNLPLoader.parseFromString(docLines().get(0).split("\t", 2)[1]).get(0);
        CoreMap sentence = TSFFeatureGenerator.getFirstSentenceFromDoc(doc);
        SemanticGraph collapsed = sentence.get(SemanticGraphCoreAnnotations.CollapsedDependenciesAnnotation.class);
        SemanticGraph combined = TSFFeatureGenerator.combineSemanticGraphs(
                sentence.get(SemanticGraphCoreAnnotations.BasicDependenciesAnnotation.class), collapsed,
                doc.get(CorefCoreAnnotations.CorefChainAnnotation.class));
        // If the edge counts are equal, the merged graph added no edge beyond the collapsed
        // dependencies.
        assertEquals(collapsed.edgeCount(), combined.edgeCount());
    }

    /** TSFJFeatures compares a time expression of a whole year with the document date. */
    @Test
    public void timexOfAYearIsComparedWithTheDocumentDate() throws Exception {
        // Barack Obama married Michelle Robinson in 1992 .
        Document doc = Document.fromStanfordXMLString(docLines().get(0).replaceFirst("<NER>DATE</NER></token>",
                "<NER>DATE</NER><Timex type=\"DATE\">1992</Timex></token>"), "\t", true);
        // The subtrees are loaded before the instance is built from sentence 0.
        doc.getSentence(0).loadSubtrees();
        TSFJInstance sfi = new TSFJInstance("SF_001", doc.getDocID(), "Barack Obama", "Michelle Robinson", "per:spouse", null, null,
                doc, 0, doc.getSentence(0), 0, 0, 2, 3, 2, new int[] {6}, new int[] {1}, 7, new Alphabet(), false, false);
        // With a document date of 2007-01-01, the 1992 timex falls before it, so the BEFORE
        // feature fires.
        TSFJFeatures.addFeatures(sfi, "2007-01-01");
        assertEquals(1.0, sfi.instance.get(0).getFeatureValue("TIMEX_TO_DCT=BEFORE"), 0);
    }
}
