/*
 * Passes each Theo0 operation unchanged to the store it wraps, adding no state, checks or
 * conversion of its own. The entities it returns are the store's own objects, so their behaviour
 * is the store's.
 */
package edu.cmu.ml.rtw.kb;

/**
 * The Theo layer the applications use.  It sits on a Theo0 store and hands its entities out
 * as they are.
 */
public class Theo1 implements Theo0 {
    /**
     * The store that every call is forwarded to.
     */
    protected final Theo0 theo0;

    public Theo1(Theo0 theo0) {
        // The store is used as given and is not opened here; a null store fails with
        // NullPointerException on the first call.
        this.theo0 = theo0;
    }

    public void open(String location, boolean openInReadOnlyMode) { theo0.open(location, openInReadOnlyMode); }
    public boolean isOpen() { return theo0.isOpen(); }
    public boolean isReadOnly() { return theo0.isReadOnly(); }
    public void setReadOnly(boolean makeReadOnly) { theo0.setReadOnly(makeReadOnly); }
    public String getFilename() { return theo0.getFilename(); }
    public void flush(boolean sync) { theo0.flush(sync); }
    public void logStats() { theo0.logStats(); }
    public void close() { theo0.close(); }

    public PrimitiveEntity createPrimitiveEntity(String name, Entity generalization) {
        return theo0.createPrimitiveEntity(name, generalization);
    }

    public Entity getPrimitiveEntity(String name) { return theo0.getPrimitiveEntity(name); }

    public Slot createSlot(String master, Slot generalization, String inverseSlave) {
        return theo0.createSlot(master, generalization, inverseSlave);
    }

    public Entity get(RTWLocation location) { return theo0.get(location); }
    public PrimitiveEntity get(String name) { return theo0.get(name); }
    public Slot getSlot(String slotName) { return theo0.getSlot(slotName); }
    public boolean deleteEntity(Entity entity) { return theo0.deleteEntity(entity); }

    public void writeDot(String fileName, String title, Entity startEntity) {
        theo0.writeDot(fileName, title, startEntity);
    }
}
