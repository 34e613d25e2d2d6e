package edu.cmu.ml.rtw.kb;

import edu.cmu.ml.rtw.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One argument pair with the relations it is a positive and a negative example of; the gold sets
 * are those resting on human-given (GOLD) facts and known negatives.
 */
public class RelationTrainingExample {
    protected final RTWValue arg1;
    protected final RTWValue arg2;
    protected final Collection<RTWValue> positiveRelations;
    protected final Collection<RTWValue> negativeRelations;
    protected final Collection<RTWValue> goldPositives;
    protected final Collection<RTWValue> goldNegatives;

    public RelationTrainingExample(RTWValue arg1, RTWValue arg2, Collection<RTWValue> positiveRelations,
            Collection<RTWValue> negativeRelations, Collection<RTWValue> goldPositives,
            Collection<RTWValue> goldNegatives) {
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.positiveRelations = positiveRelations;
        this.negativeRelations = negativeRelations;
        this.goldPositives = goldPositives;
        this.goldNegatives = goldNegatives;
    }

    public RTWValue getArg1() { return arg1; }
    public RTWValue getArg2() { return arg2; }
    public Collection<RTWValue> getPositiveRelations() { return positiveRelations; }
    public Collection<RTWValue> getNegativeRelations() { return negativeRelations; }
    public Collection<RTWValue> getGoldPositives() { return goldPositives; }
    public Collection<RTWValue> getGoldNegatives() { return goldNegatives; }

    /** Every pairing of a literal string of arg1 with one of arg2, read from the KB. */
    public List<Pair<String,String>> getLiterals() {
        List<Pair<String,String>> s = new ArrayList<Pair<String,String>>();
        for (String l1 : KbUtility.getLiteralStrings(arg1, null))
            for (String l2 : KbUtility.getLiteralStrings(arg2, null))
                s.add(new Pair<String,String>(l1, l2));
        return s;
    }

    public String toString() {
        return "(" + arg1 + ", " + arg2 + ") +" + positiveRelations + " -" + negativeRelations + " gold+"
            + goldPositives + " gold-" + goldNegatives;
    }
}
