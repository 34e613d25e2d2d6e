/*
 * Stores values exactly as passed, with no validation. The class does not restrict the int values
 * the orientation may take.
 */
package edu.cmu.ml.rtw.mapred.pt.CommonClasses;

/**
 * Holds a named entity, its orientation and the context surrounding it.
 *
 */
public class ObjectToColectStringsToCategory {

    private int entityOrientation;
    private String namedEntity;
    private String Context;

    /**
     * Arguments are kept as given; null strings are accepted.
     */
    public ObjectToColectStringsToCategory(int entityOrientation, String namedEntity, String Context) {
        this.entityOrientation = entityOrientation;
        this.namedEntity = namedEntity;
        this.Context = Context;
    }

    /**
     * Leaves the orientation at 0 and both strings null until the setters run.
     */
    public ObjectToColectStringsToCategory() {
    }

    public String getContext() {
        return Context;
    }

    public int getEntityOrientation() {
        return entityOrientation;
    }

    public String getNamedEntity() {
        return namedEntity;
    }

    public void setContext(String Context) {
        this.Context = Context;
    }

    public void setEntityOrientation(int entityOrientation) {
        this.entityOrientation = entityOrientation;
    }

    public void setNamedEntity(String namedEntity) {
        this.namedEntity = namedEntity;
    }
}
