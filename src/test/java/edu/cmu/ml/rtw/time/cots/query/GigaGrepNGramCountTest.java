/*
 * Writes a query file and the matching looked-up documents into a temporary folder. It then runs
 * GigaGrepNGramCount.main for the years 2008 to 2010 with its console output discarded, and checks
 * the count file written for each year.
 */
package edu.cmu.ml.rtw.time.cots.query;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GigaGrepNGramCountTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void countsTheSeedSequenceInLookedUpDocumentsPerYear() throws Exception {
        File dir = tmp.getRoot();
        File queries = new File(dir, "people.txt");
        // a trailing empty line is no query
        Files.write(queries.toPath(), Arrays.asList(
                "obama_usa\t(Barack Obama)\t+\"barack obama\" AND +\"united states\"", ""));
        // GigawordLookup's output for the query: doc id, year, headline, dateline, text
        Files.write(new File(dir, "people_obama_usa.ngrams").toPath(), Arrays.asList(
                "D1\t2008\tObama wins\tNULL\tBarack Obama won; barack-obama said",
                "D2\t2009\tSworn in\tNULL\tBarack  Obama became president",
                "D3\t2009\tNo match\tNULL\tthe senate met"));
        PrintStream old = System.out;
        System.setOut(new PrintStream(new java.io.ByteArrayOutputStream()));
        try {
            // The output folder is passed with a trailing "/", and the count files then appear
            // directly in it as people_<year>.count.
            GigaGrepNGramCount.main(new String[] { "2008", "2010", queries.getPath(), dir.getPath() + "/" });
        } finally {
            System.setOut(old);
        }
        // hit count (lines that match) then match count (all matches); punctuation matches too
        assertEquals(Arrays.asList("count\tpeople\t2008\tobama_usa\t1\t2\t0\t0"),
                Files.readAllLines(new File(dir, "people_2008.count").toPath()));
        // In 2009, D2 matches once despite its double space and D3 not at all, which gives 1 and
        // 1.
        assertEquals(Arrays.asList("count\tpeople\t2009\tobama_usa\t1\t1\t0\t0"),
                Files.readAllLines(new File(dir, "people_2009.count").toPath()));
        // 2010 has no documents, yet its count file is still created.
        assertTrue(new File(dir, "people_2010.count").exists());
    }
}
