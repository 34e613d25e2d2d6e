/*
 * Plain holder that pairs a left and a right named-entity string with a relation context string.
 * It has no logic beyond getters and setters, and it does no checking of the values it stores.
 */
package edu.cmu.ml.rtw.mapred.pt.CommonClasses;

public class ObjectToColectSringsToRelation {

    private String namedEntity_left;
    private String namedEntity_right;
    private String RelationContext;

    /**
     * Leaves all three fields null until the setters fill them.
     */
    public ObjectToColectSringsToRelation() {
    }

    /**
     * Keeps the given references as they are; null or empty strings are accepted.
     */
    public ObjectToColectSringsToRelation(String namedEntity_left, String namedEntity_right, String RelationContext) {
        this.namedEntity_left = namedEntity_left;
        this.namedEntity_right = namedEntity_right;
        this.RelationContext = RelationContext;
    }

    public String getNamedEntity_left() {
        return namedEntity_left;
    }

    public String getNamedEntity_right() {
        return namedEntity_right;
    }

    public String getRelationContext() {
        return RelationContext;
    }

    public void setNamedEntity_left(String namedEntity_left) {
        this.namedEntity_left = namedEntity_left;
    }

    public void setNamedEntity_right(String namedEntity_right) {
        this.namedEntity_right = namedEntity_right;
    }

    public void setRelationContext(String RelationContext) {
        this.RelationContext = RelationContext;
    }
}
