/*
 * Drives MicroNell's static state through its whole cycle: init with the gzipped category KB,
 * featurize each test-corpus document, and check a round trip of the Writable encoding. It then
 * trains for five passes of loadFeatures while leaving out document 4. Finally it rebuilds Config
 * with trainMode false and expects FactorieBasedInstanceRecognizer to call that unseen document's
 * Chicago a city. init must come before featurizing, and training must come before the recognizer
 * is built.
 */
package edu.cmu.ml.rtw.micro.main;

import static org.junit.Assert.assertEquals;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.factoriebased.predict.FactorieBasedInstanceRecognizer;
import edu.cmu.ml.rtw.micro.features.FeaturizedMention;
import edu.cmu.ml.rtw.micro.features.FeaturizedMentionList;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The factorie-based engine: featurize the micro/train corpus with the category KB as labels,
 * train the model in trainMode, then read a new document through the reader plug-in.
 */
public class MicroNellTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void trainsOnKbLabelledMentionsAndReadsANewDocument() throws Exception {
        // The train directory is found through a known resource file, which works only when
        // resources sit on disk rather than inside a jar.
        File train = new File(getClass().getResource("/edu/cmu/ml/rtw/micro/train/cat-labels.txt").getPath()).getParentFile();
        // the KB is read gzipped, as the KB files of the freebase jobs are
        File kb = tmp.newFile("kb.txt.gz");
        GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(kb));
        gz.write(Files.readAllBytes(new File(train, "cat-instances.txt").toPath()));
        gz.close();
        // the label domains come from onto/cat-labels.txt, as MapredTrainMicroNell ships them
        File onto = tmp.newFolder("onto");
        FileUtility.copyFile(new File(train, "cat-labels.txt"), new File(onto, "cat-labels.txt"));
        Properties p = new Properties();
        // workingDir is the parent of onto, so onto/cat-labels.txt resolves under it.
        p.setProperty("workingDir", onto.getParent());
        p.setProperty("kbDir", kb.getParent());
        p.setProperty("loadKB", "true");
        p.setProperty("kbFile", kb.getName());
        p.setProperty("trieSize", "1000");
        p.setProperty("trainMode", "true");
        p.setProperty("relateOnlyRelKbInsts", "true");
        MicroNell.init(p);

        List<FeaturizedMentionList> lists = new ArrayList<FeaturizedMentionList>();
        for (String doc : FileUtility.readFileIntoList(new File(train, "corpus.test.txt").getPath())) {
            // Each list's position equals its line number in corpus.test.txt, which is what the
            // indices 0 and 4 below rely on.
            lists.add(MicroNell.featurizeDocumentString(doc));
        }
        FeaturizedMention pittsburgh = find(lists.get(0), "Pittsburgh");
        assertEquals("city", pittsburgh.label());
        // Chicago starts out labelled CNONE rather than city, the label the trained model has to
        // supply later.
        assertEquals("CNONE", find(lists.get(4), "Chicago").label());

        // the lists travel between Hadoop tasks as Writables
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The Pittsburgh mention's features and sentence must survive write and readFields
        // unchanged.
        lists.get(0).write(new DataOutputStream(bytes));
        FeaturizedMentionList back = new FeaturizedMentionList();
        back.readFields(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(Arrays.asList(pittsburgh.feats()), Arrays.asList(find(back, "Pittsburgh").feats()));
        assertEquals(pittsburgh.sent().toString(), find(back, "Pittsburgh").sent().toString());

        for (int epoch = 0; epoch < 5; epoch++) {
            for (int i = 0; i < lists.size(); i++) {
                // The second argument is the document's index, matching its position in lists.
                if (i != 4) MicroNell.loadFeatures(lists.get(i), i); // Chicago's document stays unseen
            }
        }
        // One more call on document 0 returns evaluation lines; the second tab field of the
        // Pittsburgh:CORR line holds the label.
        List<String> eval = MicroNell.loadFeatures(lists.get(0), 0);
        assertEquals("city", findLine(eval, "Pittsburgh:CORR").split("\t")[1]);

        p.setProperty("trainMode", "false");
        // Config is re-initialised with the same properties but with trainMode false, before the
        // recognizer is constructed.
        edu.cmu.ml.rtw.micro.util.Config.init(p);
        FactorieBasedInstanceRecognizer r = new FactorieBasedInstanceRecognizer();
        Document d = Document.fromStanfordXMLString(FileUtility.readFileIntoList(new File(train, "corpus.test.txt").getPath()).get(4), "\t", true);
        MicroReaderResult mrr = r.read(Arrays.asList(d)).get(0);
        String chicago = null;
        for (Map.Entry<Span, List<Belief>> e : mrr.categoryBeliefs.entrySet()) {
            // If several Chicago spans exist, the last one wins; if there are none, chicago stays
            // null and the assertion fails.
            if (e.getKey().getText().equals("Chicago")) chicago = e.getValue().get(0).getPredicate();
        }
        assertEquals("city", chicago);
    }

    static FeaturizedMention find(FeaturizedMentionList l, String inst) {
        // Relation mentions are skipped, so only category mentions match; a miss throws
        // AssertionError listing the whole list.
        for (FeaturizedMention fm : l) if (!fm.isRel() && fm.inst().equals(inst)) return fm;
        throw new AssertionError("no mention of " + inst + " in " + l);
    }

    static String findLine(List<String> l, String prefix) {
        for (String s : l) if (s.startsWith(prefix)) return s;
        throw new AssertionError("no " + prefix + " in " + l);
    }
}
