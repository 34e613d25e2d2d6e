/*
 * Builds a two-document synonym index by hand with Lucene 3.6's StandardAnalyzer and an empty
 * stop-word set, so no word is dropped. It then checks that RunQuery returns only the stored
 * tab-separated synset that holds the query as a whole name.
 */
package edu.cmu.ml.rtw.kbp2013.document;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LuceneEntitySynonymIndexLookupTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A synonym set is found only by a name it holds whole, in any case; the query is tokenized by the served OpenNLP model. */
    @Test
    public void findsTheSetsHoldingTheName() throws Exception {
        IndexWriter w = new IndexWriter(FSDirectory.open(tmp.getRoot()),
                new IndexWriterConfig(Version.LUCENE_36, new StandardAnalyzer(Version.LUCENE_36, new HashSet<String>())));
        // The second synset contains both query words, but only inside longer names, so it must
        // not match.
        for (String synset : new String[] { "IBM\tInternational Business Machines\tBig Blue", "Big Blue River\tBlue River" }) {
            Document d = new Document();
            // The entity field is analyzed for search but not stored; synset is stored unindexed
            // so the raw line can be returned.
            d.add(new Field("entity", synset, Field.Store.NO, Field.Index.ANALYZED));
            d.add(new Field("synset", synset, Field.Store.YES, Field.Index.NO));
            w.addDocument(d);
        }
        w.close();
        assertEquals(Arrays.asList("IBM\tInternational Business Machines\tBig Blue"),
                LuceneEntitySynonymIndexLookup.RunQuery(tmp.getRoot().getPath(), "big blue"));
    }
}
