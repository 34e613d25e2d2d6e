/*
 * Checks AllPairsReader rows, AllPairsGrep, KeyValueAllPairsAccumulator vectors and
 * MutualInformationAccumulator against one three-row file. Each line of that file is a key
 * followed by tab-separated "context -#- count" cells, rewritten before every test.
 */
package edu.cmu.ml.rtw.util;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.util.files.FileUtility;

public class AllPairsReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String file;

    @Before
    public void write() {
        file = new File(tmp.getRoot(), "cat_pairs_np-idx.txt").getPath();
        FileUtility.writeListToFile(Arrays.asList(
                "boston\tcities like _ -#- 3\t_ is a city -#- 1\t",
                "new york\tcities like _ -#- 6\tmayor of _ -#- 2",
                "apple\tcompanies like _ -#- 4\t"), file);
    }

    @Test
    public void rowsKeepKeyContextsAndCountsUnderRowSettings() {
        AllPairsReader r = new AllPairsReader(file, new HashSet<String>(Arrays.asList("new york", "boston")));
        // Under these settings boston keeps one context and new york keeps both. Each double
        // equals its count over the row's kept total, as 2/(6+2) = 0.25 for mayor of _.
        r.setRowSettings(false, true, 2);
        List<String> keys = new ArrayList<String>();
        for (AllPairsReader.Row row : r) {
            keys.add(row.getKey());
            if (row.getKey().equals("boston")) {
                assertEquals(1, row.getValues().size());
                assertEquals(1.0, row.getValues().get(0).getDouble(), 1e-9);
            } else {
                assertEquals("mayor of _", row.getValues().get(1).getString());
                assertEquals(2, row.getValues().get(1).getInt());
                assertEquals(0.25, row.getValues().get(1).getDouble(), 1e-9);
            }
        }
        // Rows come back in file order, and apple, absent from the key set, is skipped.
        assertEquals(Arrays.asList("boston", "new york"), keys);
    }

    @Test
    public void grepCopiesTheRowsWithTheGivenKeys() {
        String out = new File(tmp.getRoot(), "out.txt").getPath();
        // Only the exact key apple is copied; app matches nothing even though it is a prefix of
        // apple.
        new AllPairsGrep().performExtractionFromFiles(new HashSet<String>(Arrays.asList("apple", "app")),
                file, out);
        assertEquals(Arrays.asList("apple\tcompanies like _ -#- 4\t"), FileUtility.readFileIntoList(out));
    }

    @Test
    public void vectorsOfAllRowsWhenNoQueriesGiven() throws Exception {
        // A null query set takes every row. Each row maps a context to its Integer count, and an
        // unknown key yields an empty map rather than null.
        AllPairsVectorStore v = KeyValueAllPairsAccumulator.getVectors(null, file, true, 1);
        assertEquals(3, v.getRowKeys().size());
        assertEquals(Integer.valueOf(3), v.getRow("boston").get("cities like _"));
        assertTrue(v.getRow("nobody").isEmpty());
    }

    @Test
    public void mutualInformationPrefersTheContextThatSeparatesTheLabels() {
        Map<String, Set<String>> pos = new HashMap<String, Set<String>>(), neg = new HashMap<String, Set<String>>();
        pos.put("boston", new HashSet<String>(Arrays.asList("city")));
        pos.put("new york", new HashSet<String>(Arrays.asList("city")));
        neg.put("apple", new HashSet<String>(Arrays.asList("city")));
        MutualInformationAccumulator mi = MutualInformationAccumulator.createFromLabelMaps(pos, neg);
        for (AllPairsReader.Row row : new AllPairsReader(file)) mi.processRow(row);
        // Worked: cities like _ occurs in exactly the two city rows, so it splits the labels
        // perfectly. Its mutual information equals the entropy of a 2-to-1 split, log 3 - (2/3)
        // log 2.
        assertEquals(Math.log(3) - 2.0 / 3 * Math.log(2), mi.getMutualInformation("cities like _", "city"), 1e-9);
        assertEquals(new HashSet<String>(Arrays.asList("cities like _")), mi.getMostInformativeContexts(1, "city"));
    }
}
