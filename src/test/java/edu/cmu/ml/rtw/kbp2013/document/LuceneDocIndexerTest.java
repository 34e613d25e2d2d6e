/*
 * Helpers build each index from input copied into a new temp folder by running
 * LuceneDocIndexer.main with key=value arguments, and return the index path. They are public and
 * static so other tests can reuse them. The tests then query the results through
 * LuceneDocIndexLookup: by whole document id, by required tokens, and by a count of stored
 * documents.
 */
package edu.cmu.ml.rtw.kbp2013.document;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** LuceneDocIndexer's main builds the raw and the Stanford-parsed indexes that LuceneDocIndexLookup searches. */
public class LuceneDocIndexerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static File resource(String name) throws Exception {
        // new File(URI) accepts only file: URIs, so the resources must be on the file system
        // rather than inside a jar.
        return new File(LuceneDocIndexerTest.class.getResource("/edu/cmu/ml/rtw/kbp2013/" + name).toURI());
    }

    /** Indexes the two raw KBP documents of docs.raw.txt (mode raw_kbp) into a new folder. */
    public static String rawIndex(TemporaryFolder tmp) throws Exception {
        File in = tmp.newFolder();
        Files.copy(resource("docs.raw.txt").toPath(), new File(in, "docs.raw.txt").toPath());
        // The output name includes the generated input folder name, so several indexes in one test
        // do not collide.
        String out = new File(tmp.getRoot(), "raw-index-" + in.getName()).getPath();
        LuceneDocIndexer.main(new String[] {"input_dir=" + in, "file_pattern=recursive", "output_dir=" + out, "mode=raw_kbp"});
        return out;
    }

    /** Indexes docs.stanford.txt, gzipped, with its tokens (mode stanford_parsed). */
    public static String parsedIndex(TemporaryFolder tmp) throws Exception {
        File in = tmp.newFolder();
        // The input is gzipped because the file pattern below matches only .gz files. Closing the
        // stream writes the gzip trailer before indexing starts.
        try (InputStream is = new FileInputStream(resource("docs.stanford.txt"));
                OutputStream os = new GZIPOutputStream(new FileOutputStream(new File(in, "docs.gz")))) {
            is.transferTo(os);
        }
        String out = new File(tmp.getRoot(), "parsed-index-" + in.getName()).getPath();
        // Here file_pattern is a regular expression, unlike the "recursive" used for raw input;
        // index_tokens adds the tokens to the index.
        LuceneDocIndexer.main(new String[] {"input_dir=" + in, "file_pattern=.*\\.gz", "output_dir=" + out, "index_tokens=true"});
        return out;
    }

    @Test
    public void indexedDocumentsAreFoundByIdAndByTheirTokens() throws Exception {
        String raw = rawIndex(tmp);
        LuceneDocIndexLookup.DocIterable hits = LuceneDocIndexLookup.runDocIDQuery(raw, "XIN_ENG_20100419.0431");
        assertEquals(1, hits.size());
        // Binary content is stored compressed; decompress gives back the document's text.
        String doc = LuceneDocIndexer.decompress(hits.iterator().next().getBinaryContent());
        assertTrue(doc.startsWith("<DOC id=\"XIN_ENG_20100419.0431\""));
        assertTrue(doc.trim().endsWith("</DOC>"));
        // The stored text is just this document, from its DOC tag to its closing tag; a word the
        // test expects only elsewhere in the input is absent.
        assertFalse(doc.contains("Obama"));
        // A prefix of the id finds nothing, so id queries match whole ids only.
        assertEquals(0, LuceneDocIndexLookup.runDocIDQuery(raw, "XIN_ENG").size());

        String parsed = parsedIndex(tmp);
        // "+" makes both terms required. The lowercase terms match a capitalized word in the
        // content, so token matching ignores case.
        LuceneDocIndexLookup.DocIterable tokenHits = LuceneDocIndexLookup.runTermQuery(parsed, "+tim +cook", false);
        assertEquals(1, tokenHits.size());
        LuceneDocIndexLookup.Doc d = tokenHits.iterator().next();
        assertEquals("XIN_ENG_20100419.0431", d.getID());
        // Content is decompressed only when needed, since it may or may not be stored compressed.
        assertTrue(LuceneDocIndexer.decompressIfNecessary(d.getContent()).contains("<word>Cook</word>"));
        // A common token hits both parsed documents, showing both were indexed.
        assertEquals(2, LuceneDocIndexLookup.runTermQuery(parsed, "in", false).size());
    }

    /** A document without an id is skipped; one after a "<DOC    id=" document on the next line is still found. */
    @Test
    public void rawDocumentsWithoutIdAreSkippedAndFourSpaceIdsAllIndexed() throws Exception {
        File in = tmp.newFolder();
        // The first DOC has no id attribute; the other two put four spaces between DOC and id.
        Files.write(new File(in, "docs.txt").toPath(), Arrays.asList("<DOC>", "<TEXT>no id</TEXT>", "</DOC>",
                "<DOC    id=\"A_1\">", "first", "</DOC>", "<DOC    id=\"B_2\">", "second", "</DOC>"));
        String out = new File(tmp.getRoot(), "four-space-index").getPath();
        LuceneDocIndexer.main(new String[] {"input_dir=" + in, "file_pattern=recursive", "output_dir=" + out, "mode=raw_kbp"});
        // maxDoc 2 means the id-less document produced no index entry.
        assertEquals(2, LuceneDocIndexLookup.getIndexSearcher(out).maxDoc());
        assertEquals(1, LuceneDocIndexLookup.runDocIDQuery(out, "A_1").size());
        assertEquals(1, LuceneDocIndexLookup.runDocIDQuery(out, "B_2").size());
    }
}
