/*
 * Holds one level of entry rows together with the row currently visited; AstDot reads a property
 * from the visited row while it is set.
 */
package de.odysseus.el.pojo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The rows of one entry level and the row that is being visited.
 */
public class EntryContextPojo {

    private final List<DynamicObject> entry;

    /**
     * Null until setEntryItem is called; while it is null, AstDot takes no row of this level.
     */
    private DynamicObject entryItem;

    public EntryContextPojo(List<DynamicObject> entry) {
        this.entry = entry;
    }

    public List<DynamicObject> getEntry() {
        return entry;
    }

    public DynamicObject getEntryItem() {
        return entryItem;
    }

    public void setEntryItem(DynamicObject entryItem) {
        this.entryItem = entryItem;
    }

    @Override
    public String toString() {
        return "entryItem=" + entryItem;
    }
}
