package edu.cmu.ml.rtw.mapred.pt;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import edu.cmu.ml.rtw.mapred.pt.CommonClasses.ObjectToColectSringsToRelation;
import edu.cmu.ml.rtw.mapred.pt.CommonClasses.ObjectToColectStringsToCategory;
import edu.cmu.ml.rtw.mapred.pt.ParserTreatment.LXParserConverter;
import edu.cmu.ml.rtw.mapred.pt.ToCategory.Context;
import edu.cmu.ml.rtw.mapred.pt.ToCategory.ContextInTaggedSentence;
import edu.cmu.ml.rtw.mapred.pt.ToSemanticRelation.RelationContext;
import edu.cmu.ml.rtw.mapred.pt.ToSemanticRelation.RelationContextInTaggedSentence;

/**
 * The matching the two pattern-mining jobs map with (their mains start a job and exit the JVM):
 * context seeds against LX-Parser-tagged Portuguese sentences.
 */
public class ContextMatchingTest {

    private static List<String> category(String rawContext, String taggedSentence) {
        ContextInTaggedSentence cits = new ContextInTaggedSentence(new Context(rawContext), taggedSentence);
        List<String> found = new ArrayList<String>();
        for (ObjectToColectStringsToCategory o : cits.getNamedEntity())
            found.add(o.getNamedEntity() + "\t" + cits.showStringThatMatchesContext(o.getContext(), o.getEntityOrientation()));
        return found;
    }

    @Test
    public void findsTheNameOnTheSideOfTheSeed() {
        String s = "Lisboa/PNM \u00e9/V capital/CN de/PREP Portugal/PNM .*//PNT";
        assertEquals("[Lisboa\t_ \u00e9 capital]", category("L,\u00e9/V capital/CN", s).toString());
        assertEquals("[Portugal\tcapital de _]", category("R,capital/CN de/PREP", s).toString());
        // A seed that is not in the sentence finds nothing.
        assertEquals("[]", category("R,cidade/CN em/PREP", s).toString());
    }

    @Test
    public void splitsTheListAfterSuchAs() {
        String s = "Visitou/V cidades/CN tais/LCJ1 como/LCJ2 Lisboa/PNM ,*//PNT Porto/PNM e/CJ Faro/PNM .*//PNT Depois/ADV";
        // An empty word in a seed token matches any word with that tag.
        assertEquals("[Lisboa\ttais como _, Porto\ttais como _, Faro\ttais como _]",
                category("R,/LCJ1 /LCJ2", s).toString());
    }

    @Test
    public void pairsTheNamesAroundARelationSeed() {
        String s = "Ontem/ADV ,*//PNT Lisboa/PNM e/CJ Brasília/PNM s\u00e3o/V capital/CN de/PREP Portugal/PNM e/CJ Brasil/PNM .*//PNT";
        RelationContextInTaggedSentence r = new RelationContextInTaggedSentence(new RelationContext("s\u00e3o/V capital/CN de/PREP"), s);
        List<String> found = new ArrayList<String>();
        for (ObjectToColectSringsToRelation o : r.getNamedEntity())
            found.add(o.getNamedEntity_left() + " || " + o.getNamedEntity_right() + "\t" + o.getRelationContext());
        // Of the names joined by "e", the ones next to the seed are kept.
        assertEquals("[Brasília || Portugal\tsão capital de]", found.toString());
    }

    /** A decimal comma stays in the number when the tags are stripped. */
    @Test
    public void keepsTheCommaOfADecimalNumber() {
        assertEquals("custa 1,5 euros", LXParserConverter.GetOriginalSentence("custa/V 1,5/DGT euros/CN"));
    }
}
