// Stand-in for the host platform (kd.bos): the in-memory store behind the service helpers. Records are kept
// per entity with references as ids; loads hand back copies with references resolved. Not the real library.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public final class Store {
    static final int DEPTH = 3;
    private static final Map<String, List<DynamicObject>> DATA = new LinkedHashMap<>();
    private static final Map<String, String> LEARNED_REFS = new HashMap<>();
    private static long counter = 100000L;

    private Store() {
    }

    public static synchronized void clear() {
        DATA.clear();
        LEARNED_REFS.clear();
    }

    /** The live stored records of the entity. */
    public static synchronized List<DynamicObject> records(String entity) {
        return DATA.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public static DynamicObject find(String entity, Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        for (DynamicObject r : records(entity)) {
            if (sameId(r.getPkValue(), id)) {
                return r;
            }
        }
        return null;
    }

    /** A resolved copy of the stored record, or null. */
    public static DynamicObject loadOne(String entity, Object id) {
        DynamicObject raw = find(entity, id);
        return raw == null ? null : loadCopy(raw, DEPTH);
    }

    static String learnedRef(String entity, String path) {
        return LEARNED_REFS.get(entity + "." + path);
    }

    public static boolean sameId(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    public static synchronized long nextId() {
        return ++counter;
    }

    /** Gives ids to the record and its entry rows, then keeps a copy with references as ids. */
    public static synchronized DynamicObject save(DynamicObject rec) {
        assignIds(rec);
        String entity = rec.getDataEntityType().getName();
        DynamicObject stored = normalize(rec);
        List<DynamicObject> list = records(entity);
        for (int i = 0; i < list.size(); i++) {
            if (sameId(list.get(i).getPkValue(), rec.getPkValue())) {
                list.set(i, stored);
                return rec;
            }
        }
        list.add(stored);
        return rec;
    }

    public static synchronized int delete(String entity, List<DynamicObject> victims) {
        List<DynamicObject> list = records(entity);
        int before = list.size();
        list.removeIf(victims::contains);
        return before - list.size();
    }

    private static void assignIds(DynamicObject rec) {
        Object id = rec.getPkValue();
        if (id == null || "".equals(id) || Long.valueOf(0L).equals(id)) {
            rec.set("id", nextId());
        }
        for (Object v : rec.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::assignIds);
            }
        }
    }

    private static DynamicObject normalize(DynamicObject rec) {
        String entity = rec.getDataEntityType().getName();
        DynamicObject n = new DynamicObject(rec.getDataEntityType());
        rec.getValues().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                String rowName = src.getRowEntityName() != null ? src.getRowEntityName() : entity + "." + k;
                DynamicObjectCollection rows = new DynamicObjectCollection(rowName);
                src.forEach(row -> rows.add(normalize(row)));
                n.getValues().put(k, rows);
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                LEARNED_REFS.put(entity + "." + k, ref.getDataEntityType().getName());
                n.getValues().put(k, ref.getPkValue());
            } else if (v instanceof LocaleString) {
                n.getValues().put(k, v.toString());
            } else {
                n.getValues().put(k, v);
            }
        });
        return n;
    }

    /** A copy of a stored record with references resolved from the store, depth levels deep. */
    public static DynamicObject loadCopy(DynamicObject raw, int depth) {
        String entity = raw.getDataEntityType().getName();
        DynamicObject c = new DynamicObject(raw.getDataEntityType());
        raw.getValues().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(
                        ((DynamicObjectCollection) v).getRowEntityName());
                ((DynamicObjectCollection) v).forEach(row -> rows.add(loadCopy(row, depth)));
                c.getValues().put(k, rows);
                return;
            }
            String ref = v == null || "".equals(v) || v instanceof DynamicObject ? null : Registry.refEntity(entity, k);
            if (ref == null) {
                c.getValues().put(k, v);
                return;
            }
            DynamicObject target = find(ref, v);
            if (target != null && depth > 0) {
                c.getValues().put(k, loadCopy(target, depth - 1));
            } else {
                DynamicObject idOnly = new DynamicObject(ref);
                idOnly.getValues().put("id", target != null ? target.getPkValue() : v);
                c.getValues().put(k, idOnly);
            }
        });
        return c;
    }

    /** Every value a path reaches: through records, ids of references (from the store) and entry rows. */
    public static List<Object> walk(DynamicObject rec, String path) {
        List<Object> out = new ArrayList<>();
        walk(rec, path, out);
        return out;
    }

    private static void walk(DynamicObject rec, String path, List<Object> out) {
        Map<String, Object> values = rec.getValues();
        int dot = path.indexOf('.');
        if (values.containsKey(path) || dot < 0) {
            out.add(values.get(path));
            return;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object v = values.get(head);
        if (v instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) v) {
                walk(row, rest, out);
            }
        } else if (v instanceof DynamicObject) {
            walk((DynamicObject) v, rest, out);
        } else if (v == null || "".equals(v)) {
            out.add(null);
        } else if ("id".equals(rest)) {
            out.add(v);
        } else {
            String ref = Registry.refEntity(rec.getDataEntityType().getName(), head);
            DynamicObject target = ref == null ? null : find(ref, v);
            if (target == null) {
                out.add(null);
            } else {
                walk(target, rest, out);
            }
        }
    }

    /** Compares two values as the store does: ids of records, numbers as numbers, booleans, dates by time. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(DynamicObject.toBoolean(a), DynamicObject.toBoolean(b));
        }
        if (a instanceof java.util.Date || b instanceof java.util.Date) {
            return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof LocaleString ? v.toString() : v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
