// Stand-in for the host platform (kd.bos): the rows selected in a list. Not the real library.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    // Host use: one row per primary key.
    public static ListSelectedRowCollection of(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        if (pks != null) {
            for (Object pk : pks) {
                rows.add(new ListSelectedRow(pk));
            }
        }
        return rows;
    }

    // The distinct primary keys, in order.
    public Object[] getPrimaryKeyValues() {
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            if (row.getPrimaryKeyValue() != null) {
                pks.add(row.getPrimaryKeyValue());
            }
        }
        return pks.toArray();
    }
}
