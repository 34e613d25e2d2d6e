/*
 * Builds yearly n-gram Lucene indexes with MultiLuceneIndexer from tab-separated gram files, each
 * line holding a gram, its year and three counts. It writes a query file of relation and term
 * pairs, runs LuceneNGramLookup over it, and checks the per-year files left in the out folder.
 */
package edu.cmu.ml.rtw.time.ngram;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LuceneNGramLookupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void normalizeReadsTheCountsOfEachQueriedYear() throws Exception {
        File dir = tmp.getRoot();
        String out = tmp.newFolder("out").getPath() + "/";
        tmp.newFolder("grams");
        Files.write(new File(dir, "grams/2007.txt").toPath(), Arrays.asList(
                "barack obama was elected president\t2007\t12\t10\t8",
                "pittsburgh is a city\t2007\t4\t2\t2"));
        Files.write(new File(dir, "grams/2008.txt").toPath(), Arrays.asList(
                "the senator barack obama said\t2008\t6\t4\t3"));
        // The file pattern "200[78].txt" picks both yearly gram files, and the last two arguments
        // span 2007 to 2008.
        MultiLuceneIndexer.main(new String[] { dir + "/idx", dir + "/grams", "200[78].txt", "2007", "2008" });
        Files.write(new File(dir, "rel").toPath(), Arrays.asList("rel\tobama", "rel\tpittsburgh"));
        // Worked numbers for obama in 2007: it has 1 of 2 hits, 12 of 16 matches, 10 of 12 pages
        // and 8 of 10 volumes, which gives 0.5, 0.75, 0.8333 and 0.8. Across both years its totals
        // are 2, 18, 14 and 11, which gives 0.5, 12/18, 10/14 and 8/11. Pittsburgh has grams only
        // in 2007, so all four of its query ratios are 1.0.
        LuceneNGramLookup.main(new String[] { dir + "/idx/", "2007", "2008", "true", dir + "/rel", out, "true", "2007", "2008" });
        // raw hit, match, page and volume counts, then divided by the year's totals, then by the query's
        assertEquals(Arrays.asList(
                "count\trel\t2007\tobama\t1\t12\t10\t8\t0.5\t0.75\t0.8333333333333334\t0.8\t0.5\t0.6666666666666666\t0.7142857142857143\t0.7272727272727273",
                "count\trel\t2007\tpittsburgh\t1\t4\t2\t2\t0.5\t0.25\t0.16666666666666666\t0.2\t1.0\t1.0\t1.0\t1.0"),
                Files.readAllLines(new File(out, "rel_2007_count_normalized").toPath()));
    }

    @Test
    public void aSecondLookupReplacesTheGramsOfEachYear() throws Exception {
        File dir = tmp.getRoot();
        String out = tmp.newFolder("out").getPath() + "/";
        tmp.newFolder("grams");
        Files.write(new File(dir, "grams/2008.txt").toPath(), Arrays.asList(
                "the senator barack obama said\t2008\t6\t4\t3"));
        MultiLuceneIndexer.main(new String[] { dir + "/idx", dir + "/grams", "2008.txt", "2008", "2008" });
        // the first query has no grams in 2008
        Files.write(new File(dir, "rel").toPath(), Arrays.asList("rel\tpittsburgh", "rel\tobama"));
        String[] args = { dir + "/idx/", "2008", "2008", "true", dir + "/rel", out, "true", "2008", "2008" };
        // Running the same lookup twice must still leave one line per gram in rel_2008_5gram, so
        // the second run replaces the year's output instead of appending to it.
        LuceneNGramLookup.main(args);
        LuceneNGramLookup.main(args);
        assertEquals(Arrays.asList("5-gram\trel\t2008\trel\tobama\tthe senator barack obama said\t2008\t6\t4\t3"),
                Files.readAllLines(new File(out, "rel_2008_5gram").toPath()));
    }
}
