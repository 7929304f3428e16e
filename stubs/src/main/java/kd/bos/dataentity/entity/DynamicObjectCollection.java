// Stand-in for the platform's DynamicObjectCollection: the rows of an entry or a query result.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType rowType;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    /** Adds a new row of the collection's type, numbered after the last one. */
    public DynamicObject addNew() {
        DynamicObject row = (DynamicObject) rowType.createInstance();
        if (rowType.entity().field("seq") != null) {
            row.set("seq", size() + 1);
        }
        add(row);
        return row;
    }
}
