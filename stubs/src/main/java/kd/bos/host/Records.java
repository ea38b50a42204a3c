// Stand-in for the host platform (kd.bos): selecting and ordering store records for the service helpers.
// Not the real library.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class Records {
    private Records() {
    }

    /** The stored (raw) records of the entity that pass every filter, in the order given. */
    public static List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject r : new ArrayList<>(Store.records(entity))) {
            if (QFilter.testAll(filters, r)) {
                out.add(r);
            }
        }
        sort(out, orderBy);
        return out;
    }

    /** Orders by "field [asc|desc], ..." as the store compares values. */
    public static void sort(List<DynamicObject> list, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> Store.compare(a.get(words[0]), b.get(words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        list.sort(cmp);
    }

    public static DynamicObject[] loadAll(List<DynamicObject> raw) {
        return raw.stream().map(r -> Store.loadCopy(r, Store.DEPTH)).toArray(DynamicObject[]::new);
    }
}
