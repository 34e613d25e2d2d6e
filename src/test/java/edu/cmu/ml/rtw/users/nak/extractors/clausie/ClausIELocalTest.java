/*
 * Runs ClausIELocal over single sentences and compares the propositions it yields, each rendered
 * as a tab-separated subject, relation and argument triple.
 */
package edu.cmu.ml.rtw.users.nak.extractors.clausie;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ClausIELocalTest {

    /**
     * The three stages are called in this order on the same object, each working on what the one
     * before left in it. getPropositions then reads the result.
     */
    static List<String> triples(ClausIELocal clausIE, String sentence) {
        clausIE.parse(sentence);
        clausIE.detectClauses();
        clausIE.generatePropositions();
        List<String> result = new ArrayList<String>();
        for (Proposition p : clausIE.getPropositions())
            result.add(p.toStringTriple());
        return result;
    }

    /** One proposition per object or prepositional adverbial; a copula's complement is the object. */
    @Test
    public void propositionsOfClauses() {
        ClausIELocal clausIE = new ClausIELocal();
        // initParser is called before any sentence is parsed, and the same instance is then reused
        // for every sentence in the test.
        clausIE.initParser();
        assertEquals("[Bell\tmakes\telectronic products in Pittsburgh]",
                triples(clausIE, "Bell makes electronic products in Pittsburgh .").toString());
        // Two prepositional adverbials give two propositions that share subject and relation, one
        // per adverbial.
        assertEquals("[Einstein\twas born\tin Ulm, Einstein\twas born\tin 1879]",
                triples(clausIE, "Einstein was born in Ulm in 1879 .").toString());
        assertEquals("[Pittsburgh\tis\ta city in Pennsylvania]", triples(clausIE, "Pittsburgh is a city in Pennsylvania .").toString());
        // With no object or adverbial, the triple has only a subject and a relation.
        assertEquals("[The river\thas not flooded]", triples(clausIE, "The river has not flooded .").toString());
    }

    /** A preposition folded into a dependency goes back in front of its whole phrase, determiner included. */
    @Test
    public void prepositionPrecedesItsDeterminer() {
        ClausIELocal clausIE = new ClausIELocal();
        clausIE.initParser();
        assertEquals("[Pittsburgh\tis\ta city in the state]", triples(clausIE, "Pittsburgh is a city in the state .").toString());
    }
}
