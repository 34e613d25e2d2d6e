/*
 * Writes one gzipped Gigaword-style file into a temporary folder, indexes that folder with
 * GigawordIndexer, then queries the Lucene index directly for single words. The text puts "Ford"
 * at the end of a line and "visited" at the start of the next. The two one-hit searches therefore
 * show that the newline separates words and that terms are stored lowercased.
 */
package edu.cmu.ml.rtw.time.ngram;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GigawordIndexerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void wordsAtLineEndsAreIndexedApart() throws Exception {
        File in = tmp.newFolder("in");
        Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(new File(in, "nyt_eng_199411.gz"))));
        w.write("<DOC id=\"NYT_ENG_19941101.0001\" type=\"story\">\n<TEXT>\n<P>\nPresident Ford\nvisited Pittsburgh.\n</P>\n</TEXT>\n</DOC>\n");
        w.close();
        String idx = new File(tmp.getRoot(), "idx").getPath();
        // The ".*\\.gz" pattern selects the input file by name, and the index is written to a
        // sibling folder "idx".
        new GigawordIndexer().BuildIndex(in.getPath(), ".*\\.gz", idx);

        IndexSearcher searcher = new IndexSearcher(FSDirectory.open(new File(idx)), true);
        assertEquals(1, searcher.search(new TermQuery(new Term("ngram", "ford")), 10).totalHits);
        assertEquals(1, searcher.search(new TermQuery(new Term("ngram", "visited")), 10).totalHits);
        searcher.close();
    }
}
