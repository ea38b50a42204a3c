// Stand-in for the host platform (kd.bos): flat query rows from the in-memory store, keyed by the selected
// names ("x as y" and "x y" give an alias); a reference selected bare gives its id; a field inside an entry
// gives one row per entry row, the filters then being read per row; an empty reference gives 0.
// Not the real library.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Records;
import kd.bos.host.Registry;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
                                                String orderBy) {
        List<String[]> fields = parse(selectFields);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject rec : new ArrayList<>(Store.records(entity))) {
            String entry = entryOf(rec, fields);
            if (entry == null) {
                if (QFilter.testAll(filters, rec)) {
                    rows.add(flatRow(entity, rec, fields));
                }
                continue;
            }
            DynamicObjectCollection entryRows = (DynamicObjectCollection) rec.getValues().get(entry);
            List<DynamicObject> joined = new ArrayList<>();
            if (entryRows.isEmpty()) {
                joined.add(rec);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject view = new DynamicObject(rec.getDataEntityType());
                view.getValues().putAll(rec.getValues());
                DynamicObjectCollection one = new DynamicObjectCollection(entryRows.getRowEntityName());
                one.add(entryRow);
                view.getValues().put(entry, one);
                joined.add(view);
            }
            for (DynamicObject view : joined) {
                if (QFilter.testAll(filters, view)) {
                    rows.add(flatRow(entity, view, fields));
                }
            }
        }
        Records.sort(rows, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(entity);
        result.addAll(rows);
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Records.select(entity, filters, null).isEmpty();
    }

    /**
     * The algoKey argument is ignored in this stub, while the platform uses it to identify the
     * query behind the DataSet.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy) {
        List<String[]> fields = parse(selectFields);
        List<java.util.Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : query(entity, selectFields, filters, orderBy)) {
            java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
            fields.forEach(f -> map.put(f[1], row.getValues().get(f[1])));
            rows.add(map);
        }
        return new DataSet(rows);
    }

    /** [path, key] pairs; an empty or "*" list selects every stored property. */
    private static List<String[]> parse(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            return fields;
        }
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String key = words.length >= 3 && "as".equalsIgnoreCase(words[1]) ? words[2]
                    : words.length == 2 ? words[1] : words[0];
            fields.add(new String[]{words[0], key});
        }
        return fields;
    }

    private static String entryOf(DynamicObject rec, List<String[]> fields) {
        for (String[] f : fields) {
            int dot = f[0].indexOf('.');
            if (dot > 0 && rec.getValues().get(f[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                return f[0].substring(0, dot);
            }
        }
        return null;
    }

    private static DynamicObject flatRow(String entity, DynamicObject rec, List<String[]> fields) {
        DynamicObject row = new DynamicObject(entity);
        if (fields.isEmpty()) {
            rec.getValues().forEach((k, v) -> {
                if (!(v instanceof DynamicObjectCollection)) {
                    row.getValues().put(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
            });
            return row;
        }
        for (String[] f : fields) {
            List<Object> found = Store.walk(rec, f[0]);
            Object v = found.isEmpty() ? null : found.get(0);
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            if (v == null && (f[0].endsWith(".id") || Registry.refEntity(entity, f[0]) != null)) {
                v = 0L;
            }
            row.getValues().put(f[1], v instanceof DynamicObjectCollection ? null : v);
        }
        return row;
    }
}
