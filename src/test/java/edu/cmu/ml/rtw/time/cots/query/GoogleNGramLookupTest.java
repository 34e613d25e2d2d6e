package edu.cmu.ml.rtw.time.cots.query;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.time.ngram.GrepNGramTfidf;
import edu.cmu.ml.rtw.time.ngram.MultiLuceneIndexer;

/** A year's n-gram index, looked up for a relation's queries; GrepNGramTfidf reads what the lookup wrote. */
public class GoogleNGramLookupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void grepNGramTfidfReadsTheLookedUpGrams() throws Exception {
        File dir = tmp.getRoot();
        String out = tmp.newFolder("out").getPath() + "/";
        tmp.newFolder("grams");
        Files.write(new File(dir, "grams/2007.txt").toPath(), Arrays.asList(
                "barack obama was elected president\t2007\t12\t10\t8",
                "the senator barack obama said\t2007\t5\t4\t3",
                "pittsburgh is a city\t2007\t7\t7\t7"));
        MultiLuceneIndexer.main(new String[] { dir + "/idx", dir + "/grams", "2007.txt", "2007", "2007" });
        // a trailing empty line is no query
        Files.write(new File(dir, "q3.queries").toPath(), Arrays.asList("barack obama\tbarack obama\t\"barack obama\"", ""));
        GoogleNGramLookup.main(new String[] { dir + "/idx", "2007", "2007", "true", dir + "/q3.queries", out });
        // the entity list carries the relation name the lookup took from its query file
        Files.write(new File(dir, "q3").toPath(), Arrays.asList("barack obama"));
        GrepNGramTfidf.main(new String[] { "2007", "2007", dir + "/q3", out, "false" });
        assertEquals(Arrays.asList("2007\tbarack obama was elected president\t12\t8", "2007\tthe senator barack obama said\t5\t3"),
                Files.readAllLines(new File(out, "q3_barack_obama.grams").toPath()));
    }

    /** A row of a year outside the indexed ones is passed over; the rows after it are still indexed. */
    @Test
    public void indexesTheRowsAfterOneOfAnotherYear() throws Exception {
        File dir = tmp.getRoot();
        String out = tmp.newFolder("out").getPath() + "/";
        tmp.newFolder("grams");
        Files.write(new File(dir, "grams/2007.txt").toPath(), Arrays.asList(
                "barack obama was a senator\t2006\t3\t3\t3",
                "barack obama was elected president\t2007\t12\t10\t8"));
        MultiLuceneIndexer.main(new String[] { dir + "/idx", dir + "/grams", "2007.txt", "2007", "2007" });
        Files.write(new File(dir, "q3.queries").toPath(), Arrays.asList("barack obama\tbarack obama\t\"barack obama\""));
        GoogleNGramLookup.main(new String[] { dir + "/idx", "2007", "2007", "true", dir + "/q3.queries", out });
        assertEquals(Arrays.asList("5-gram\tq3\t2007\tbarack obama\tbarack obama was elected president\t2007\t12\t10\t8"),
                Files.readAllLines(new File(out, "q3_2007_5gram").toPath()));
    }
}
