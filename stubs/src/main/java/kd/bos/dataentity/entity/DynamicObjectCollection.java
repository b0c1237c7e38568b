/* Stand-in for the host platform's DynamicObjectCollection: the entry rows of a bill. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.db.DB;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final String rowType;

    public DynamicObjectCollection() {
        this("entry");
    }

    public DynamicObjectCollection(String rowType) {
        this.rowType = rowType;
    }

    /**
     * The row gets an id at once, while the platform's addNew leaves it unset.
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        row.set("id", DB.genLongId(rowType));
        add(row);
        return row;
    }

    public String getRowType() {
        return rowType;
    }
}
