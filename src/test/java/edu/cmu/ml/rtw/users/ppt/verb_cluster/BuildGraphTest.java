/*
 * Runs BuildGraph.main on tiny relation-verb, noun-phrase-verb and VerbOcean files. It checks the
 * distance printed from the query relation to each vertex reached, with standard output captured
 * and then restored.
 */
package edu.cmu.ml.rtw.users.ppt.verb_cluster;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuildGraphTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * BFS from a relation reaches its verbs, the noun-phrase pairs of verb spans seen more than
     * once, and verbs that VerbOcean orders after them.
     */
    @Test
    public void ranksVerticesByDistanceFromTheQueryRelation() throws Exception {
        // A line starting with # is a header. The two rows tie the relation acquired to the verbs
        // buy and purchase, both found at distance 1.
        File relNp = write("rel-verb.tsv", "# relation, verb, score\nacquired\tbuy\t2\nacquired\tpurchase\t1\n");
        // The two pairs seen with buy become vertices at distance 2, joined by -##- and lowercased
        // under ignore_case. likes is not tied to the relation, so Bob and Alice never appear.
        File npVerb = write("np-verb.tsv", "Google\tbuy\tYouTube\t3\nFacebook\tbuy\tInstagram\t1\nBob\tlikes\tAlice\t1\n");
        // The happens-before edge from purchase puts own one step further, at distance 2.
        File ocean = write("verbocean.tsv", "purchase\thappens-before\town\t2.0\n");
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            BuildGraph.main(new String[] {"relation_np_file=" + relNp, "np_verb_file=" + npVerb, "verbocean_file=" + ocean,
                    "verbocean_score_scaling_factor=0.5", "use_stemming=false", "ignore_case=true", "query_node=acquired"});
        } finally {
            System.setOut(old);
        }
        List<String> ranked = new ArrayList<String>();
        for (String l : bytes.toString("UTF-8").split("\n")) if (l.startsWith("acquired\t")) ranked.add(l);
        Collections.sort(ranked);
        assertEquals(Arrays.asList("acquired\tbuy\t1.0\tfalse", "acquired\tfacebook-##-instagram\t2.0\tfalse",
                "acquired\tgoogle-##-youtube\t2.0\tfalse", "acquired\town\t2.0\tfalse", "acquired\tpurchase\t1.0\tfalse"), ranked);
    }
}
