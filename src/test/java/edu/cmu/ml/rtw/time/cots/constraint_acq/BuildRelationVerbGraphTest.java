/*
 * Builds a RelVerbGraph from key=value arguments that ConfigReader parses, all pointing at test
 * resources. The tests check relation-to-verb edge weights with and without stemming, the
 * direction of VerbOcean edges, and the ranking that main prints from the query node presidentof.
 * main's printed output is caught by swapping System.out and is restored in a finally block.
 */
package edu.cmu.ml.rtw.time.cots.constraint_acq;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.time.utils.ConfigReader;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import org.junit.Test;

public class BuildRelationVerbGraphTest {

    /**
     * The default arguments turn stemming on.
     */
    private String[] args() {
        return args("true");
    }

    private String[] args(String useStemming) {
        // relation_self_verbs joins two resource paths with a comma.
        return new String[] { "relation_verbs_file=" + res("relverbs.tsv"),
                "relation_self_verbs=" + res("rels.txt") + "," + res("selfverbs.txt"), "use_stemming=" + useStemming,
                "relation_order_file=" + res("relorder.tsv"), "verbocean_file=" + res("verbocean.tsv"),
                "verbocean_score_scaling_factor=0.1", "query_node=presidentof" };
    }

    private String res(String name) {
        return getClass().getResource(name).getPath();
    }

    @Test
    public void relationVerbWeightsAreNormalizedPerRelation() {
        RelVerbGraph g = BuildRelationVerbGraph.CompileGraph(ConfigReader.read_config(args()));
        // Vertices are looked up by their exact, here stemmed, names, so "elected" and
        // "inaugurated" appear as "elect" and "inaugur".
        Vertex pres = g._str2VertexMap.get("presidentof");
        assertTrue(pres.isRelation_);
        // elected 3.0, inaugurated 1.0 and the self verb "lead" 1.0, stemmed, out of 5.0
        assertEquals(0.6, g.findEdge(pres, g._str2VertexMap.get("elect")).weight, 1e-9);
        assertEquals(0.2, g.findEdge(pres, g._str2VertexMap.get("lead")).weight, 1e-9);
        assertEquals(RelVerbGraph.kRelVerbEdgeType, g.findEdge(pres, g._str2VertexMap.get("inaugur")).relation);
        // "happens-before" from VerbOcean is a forward edge only
        assertNotNull(g.findEdge(g._str2VertexMap.get("campaign"), g._str2VertexMap.get("elect")));
        assertNull(g.findEdge(g._str2VertexMap.get("elect"), g._str2VertexMap.get("campaign")));
    }

    @Test
    public void relationVerbFileIsReadWithoutStemming() {
        // With use_stemming=false, the same edge is found under the unstemmed name "elected", with
        // the same 0.6 weight.
        RelVerbGraph g = BuildRelationVerbGraph.CompileGraph(ConfigReader.read_config(args("false")));
        // elected 3.0, inaugurated 1.0 and the self verb "lead" 1.0, unstemmed, out of 5.0
        assertEquals(0.6, g.findEdge(g._str2VertexMap.get("presidentof"), g._str2VertexMap.get("elected")).weight, 1e-9);
    }

    @Test
    public void mainRanksVerticesByDistanceFromTheQueryNode() {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            BuildRelationVerbGraph.main(args());
        } finally {
            System.setOut(old);
        }
        String out = buf.toString();
        // Each printed line is the query node, a vertex and its distance, tab-separated; elect is
        // one step away at 1.0.
        assertTrue(out, out.contains("presidentof\telect\t1.0\tfalse"));
        // senatorof is reached back through the verb "elect"
        assertTrue(out, out.contains("presidentof\tsenatorof\t2.0\tfalse"));
        // The query node itself is not listed.
        assertFalse(out, out.contains("presidentof\tpresidentof\t"));
    }
}
