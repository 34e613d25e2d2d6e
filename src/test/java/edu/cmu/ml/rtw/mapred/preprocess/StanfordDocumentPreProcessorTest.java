package edu.cmu.ml.rtw.mapred.preprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.mapred.LocalJob;

public class StanfordDocumentPreProcessorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Each line, a document in XML, becomes one line of CoreNLP XML, POS-tagged. */
    @Test
    public void tagsEachDocumentLocally() throws Exception {
        File root = tmp.getRoot(), lib = new File(root, "lib");
        LocalJob.write(new File(root, "docs/d.txt"), "<DOC><TEXT>John lives in Denver. He works.</TEXT></DOC>\n"
                + "<DOC><TEXT>Mary sings.</TEXT></DOC>\n");
        LocalJob.write(new File(root, "my.conf.properties"), "input=" + root + "/docs\noutput=" + root + "/out\n"
                + "preprocessor.hdfsLibDir=" + lib + "\npreprocessor.includesID=false\npreprocessor.docsInXML=true\n"
                + "preprocessor.inputPreprocessingLevel=NONE\npreprocessor.outputPreprocessingLevel=POS_TAGGED\n");
        Configuration conf = LocalJob.conf(lib, "mallet.jar", "trove-2.0.4.jar", "jgraph.jar", "jgrapht.jar", "joda-time-2.1.jar",
                "jollyday-0.4.7.jar", "xom.jar", "stanford-corenlp-1.3.4.jar", "stanford-corenlp-1.3.4-models.jar");
        conf.set("hadoop.tmp.dir", root + "/hadoop-tmp");
        LocalJob.run(conf, new StanfordDocumentPreProcessor(), root + "/my.conf.properties");
        String[] docs = LocalJob.output(new File(root, "out")).split("\n");
        assertEquals(2, docs.length);
        assertTrue(docs[0], docs[0].matches(".*<sentence id=\"2\">.*<word>works</word><lemma>work</lemma>.*?<POS>VBZ</POS>.*"));
        assertTrue(docs[1], docs[1].matches(".*<word>Mary</word>.*?<POS>NNP</POS>.*") && !docs[1].contains("<sentence id=\"2\">"));
    }

    /** A document line of the micro corpus format: its ID, then sentSep (a tab, as the settings file escapes it), then the text. */
    @Test
    public void tabSeparatorSplitsTheDocumentIDOff() throws Exception {
        File root = tmp.getRoot(), lib = new File(root, "lib");
        LocalJob.write(new File(root, "docs/d.txt"), "d7\tMary sings.\n");
        LocalJob.write(new File(root, "my.conf.properties"), "input=" + root + "/docs\noutput=" + root + "/out\n"
                + "preprocessor.hdfsLibDir=" + lib + "\npreprocessor.includesID=true\npreprocessor.sentSep=\\t\n"
                + "preprocessor.inputPreprocessingLevel=NONE\npreprocessor.outputPreprocessingLevel=SEGMENTED\n");
        Configuration conf = LocalJob.conf(lib, "mallet.jar", "trove-2.0.4.jar", "jgraph.jar", "jgrapht.jar", "joda-time-2.1.jar",
                "jollyday-0.4.7.jar", "xom.jar", "stanford-corenlp-1.3.4.jar", "stanford-corenlp-1.3.4-models.jar");
        conf.set("hadoop.tmp.dir", root + "/hadoop-tmp");
        LocalJob.run(conf, new StanfordDocumentPreProcessor(), root + "/my.conf.properties");
        String doc = LocalJob.output(new File(root, "out"));
        assertTrue(doc, doc.matches("(?s).*<tokens><token id=\"1\"><word>Mary</word>.*") && !doc.contains("d7"));
    }

    /** A document over preprocessor.maxTokens is left out of the output and written to the skip log. */
    @Test
    public void writesSkippedDocumentsToTheSkipLog() throws Exception {
        File root = tmp.getRoot(), lib = new File(root, "lib");
        LocalJob.write(new File(root, "docs/d.txt"), "Mary sings.\nJohn lives in Denver now.\n");
        LocalJob.write(new File(root, "my.conf.properties"), "input=" + root + "/docs\noutput=" + root + "/out\n"
                + "preprocessor.hdfsLibDir=" + lib + "\npreprocessor.includesID=false\npreprocessor.maxTokens=4\n"
                + "preprocessor.inputPreprocessingLevel=NONE\npreprocessor.outputPreprocessingLevel=SEGMENTED\n");
        Configuration conf = LocalJob.conf(lib, "mallet.jar", "trove-2.0.4.jar", "jgraph.jar", "jgrapht.jar", "joda-time-2.1.jar",
                "jollyday-0.4.7.jar", "xom.jar", "stanford-corenlp-1.3.4.jar", "stanford-corenlp-1.3.4-models.jar");
        conf.set("hadoop.tmp.dir", root + "/hadoop-tmp");
        LocalJob.run(conf, new StanfordDocumentPreProcessor(), root + "/my.conf.properties");
        File[] skips = new File(root, "out").listFiles((d, n) -> n.startsWith("skips-"));
        assertEquals(1, skips.length);
        assertEquals("John lives in Denver now.\n", new String(Files.readAllBytes(skips[0].toPath()), StandardCharsets.UTF_8));
    }
}
