package edu.cmu.ml.rtw.kb;

import java.util.Collection;
import java.util.Set;

/**
 * One entity with the categories it is a positive and a negative example of; the gold sets are
 * those resting on human-given (GOLD) facts and known negatives.
 */
public class CategoryTrainingExample {
    protected final RTWValue entity;
    protected final Collection<RTWValue> positiveCategories;
    protected final Collection<RTWValue> negativeCategories;
    protected final Collection<RTWValue> goldPositives;
    protected final Collection<RTWValue> goldNegatives;

    public CategoryTrainingExample(RTWValue entity, Collection<RTWValue> positiveCategories,
            Collection<RTWValue> negativeCategories, Collection<RTWValue> goldPositives,
            Collection<RTWValue> goldNegatives) {
        this.entity = entity;
        this.positiveCategories = positiveCategories;
        this.negativeCategories = negativeCategories;
        this.goldPositives = goldPositives;
        this.goldNegatives = goldNegatives;
    }

    public RTWValue getEntity() { return entity; }
    public Collection<RTWValue> getPositiveCategories() { return positiveCategories; }
    public Collection<RTWValue> getNegativeCategories() { return negativeCategories; }
    public Collection<RTWValue> getGoldPositives() { return goldPositives; }
    public Collection<RTWValue> getGoldNegatives() { return goldNegatives; }

    /** The literal strings of the entity, read from the KB. */
    public Set<String> getLiterals() {
        return KbUtility.getLiteralStrings(entity, null);
    }

    public String toString() {
        return entity + " +" + positiveCategories + " -" + negativeCategories + " gold+" + goldPositives
            + " gold-" + goldNegatives;
    }
}
