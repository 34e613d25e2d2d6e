package edu.cmu.ml.rtw.kb;

/**
 * The lowest layer of a Theo KB: named primitive entities and slots, with queries and beliefs
 * built from them (see Entity).  The store starts with "everything", "slot", "generalizations",
 * "specializations", "inverse" and "maintaininverse".
 */
public interface Theo0 {
    void open(String location, boolean openInReadOnlyMode);
    boolean isOpen();
    boolean isReadOnly();
    void setReadOnly(boolean makeReadOnly);
    String getFilename();
    void flush(boolean sync);
    void logStats();
    void close();

    /** Makes a primitive entity (or returns the existing one) under the given generalization. */
    PrimitiveEntity createPrimitiveEntity(String name, Entity generalization);

    /** The named primitive entity; throws if there is none. */
    Entity getPrimitiveEntity(String name);

    /** Makes a slot under the given generalization (null for "slot"), optionally with a named inverse. */
    Slot createSlot(String master, Slot generalization, String inverseSlave);

    Entity get(RTWLocation location);
    PrimitiveEntity get(String name);
    Slot getSlot(String slotName);

    boolean deleteEntity(Entity entity);

    /** Writes a graphviz dot file of the KB, or of the part around startEntity. */
    void writeDot(String fileName, String title, Entity startEntity);
}
