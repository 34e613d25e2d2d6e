package edu.cmu.ml.rtw.kb;

/**
 * Base of the Entity classes of a Theo0 store.  A layer that sits on a lower Theo layer turns
 * names into its slots (toSlot) and wraps the entities of the layer below (wrapEntity).
 */
public abstract class Entity0Base implements Entity {
    protected abstract Slot toSlot(String name);

    protected abstract Entity wrapEntity(Entity entity);

    /** An entity is written as its Theo string. */
    public String toMachineString() {
        return getTheoString();
    }
}
