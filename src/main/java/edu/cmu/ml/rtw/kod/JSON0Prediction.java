/*
 * Holds one JSON0 assertion or query: the predicate, each argument as either a literal string or a
 * KB entity in separate fields, and a list of justifications. Each public constructor sets one
 * field for arg1 and at most one for arg2. The protected constructor lets JSON0RMIQuerier fill all
 * five fields from a service reply. Justifications are added afterwards through the list that
 * getSourceProbs returns.
 */
package edu.cmu.ml.rtw.kod;

import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;

import java.util.ArrayList;
import java.util.List;

/**
 * One JSON0 assertion: arg1 (a literal string or a KB entity), a predicate and, for a relation, arg2
 * (likewise), with the sources (per-agent justifications) given for it. As a query, a missing arg2
 * asks for the values of the predicate.
 */
public class JSON0Prediction {
    protected String lit1;
    protected RTWValue ent1;
    protected RTWValue predicate;
    protected String lit2;
    protected RTWValue ent2;
    /**
     * This list is mutable and is handed out as it is; getJSON0Result fills it after construction.
     */
    protected List<SourceProb> sourceProbs = new ArrayList<SourceProb>();

    protected JSON0Prediction(String lit1, RTWValue ent1, RTWValue predicate, String lit2, RTWValue ent2) {
        this.lit1 = lit1;
        this.ent1 = ent1;
        this.predicate = predicate;
        this.lit2 = lit2;
        this.ent2 = ent2;
    }

    public JSON0Prediction(String lit1, RTWValue predicate) {
        this(lit1, null, predicate, null, null);
    }

    public JSON0Prediction(RTWValue ent1, RTWValue predicate) {
        this(null, ent1, predicate, null, null);
    }

    public JSON0Prediction(String lit1, RTWValue predicate, String lit2) {
        this(lit1, null, predicate, lit2, null);
    }

    public JSON0Prediction(String lit1, RTWValue predicate, RTWValue ent2) {
        this(lit1, null, predicate, null, ent2);
    }

    public JSON0Prediction(RTWValue ent1, RTWValue predicate, String lit2) {
        this(null, ent1, predicate, lit2, null);
    }

    public JSON0Prediction(RTWValue ent1, RTWValue predicate, RTWValue ent2) {
        this(null, ent1, predicate, null, ent2);
    }

    public boolean isArg1Literal() {
        // Only lit1 is tested, so a prediction with neither arg1 field also reads as not literal.
        return lit1 != null;
    }


    public String getLit1() {
        return lit1;
    }

    public RTWValue getEnt1() {
        return ent1;
    }

    public RTWValue getPredicate() {
        return predicate;
    }

    public String getLit2() {
        return lit2;
    }

    public RTWValue getEnt2() {
        return ent2;
    }

    public List<SourceProb> getSourceProbs() {
        return sourceProbs;
    }

    public String toString() {
        // Literals print quoted, entities through their own toString, and a missing arg2 as null,
        // followed by the justification list, e.g. ("Paris" p null)[].
        return "(" + (lit1 != null ? "\"" + lit1 + "\"" : ent1) + " " + predicate + " "
            + (lit2 != null ? "\"" + lit2 + "\"" : ent2) + ")" + sourceProbs;
    }
}
