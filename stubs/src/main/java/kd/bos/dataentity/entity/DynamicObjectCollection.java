// Stand-in for the host platform (kd.bos): the rows of an entry, a List of DynamicObject. Not the real library.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private String rowEntityName;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(String rowEntityName) {
        this.rowEntityName = rowEntityName;
    }

    public String getRowEntityName() {
        return rowEntityName;
    }

    void nameRows(String name) {
        if (rowEntityName == null) {
            rowEntityName = name;
        }
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowEntityName == null ? "entry" : rowEntityName);
        add(row);
        return row;
    }

    public DynamicObjectCollection copy() {
        DynamicObjectCollection c = new DynamicObjectCollection(rowEntityName);
        forEach(row -> c.add(row.copy()));
        return c;
    }
}
