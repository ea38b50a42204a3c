// Stand-in for the host platform (kd.bos): a record of one entity type, a map of properties. Dotted paths
// read through references (records, or ids resolved from the in-memory store) and entries; a key that holds
// dots itself (a query row) is read first. Not the real library.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Registry;
import kd.bos.host.Store;

public class DynamicObject {
    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this(new MainEntityType(entityName));
    }

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The live property map (host use). */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String property) {
        return values.containsKey(property);
    }

    public Object get(String property) {
        List<Object> found = Store.walk(this, property);
        return found.isEmpty() ? null : found.get(0);
    }

    public void set(String property, Object value) {
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).nameRows(type.getName() + "." + property);
        }
        values.put(property, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String property) {
        Object v = get(property);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        return String.valueOf(v);
    }

    public long getLong(String property) {
        Object v = get(property);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public int getInt(String property) {
        return (int) getLong(property);
    }

    public boolean getBoolean(String property) {
        return toBoolean(get(property));
    }

    public Date getDate(String property) {
        return toDate(get(property));
    }

    public BigDecimal getBigDecimal(String property) {
        Object v = get(property);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public DynamicObject getDynamicObject(String property) {
        int dot = property.lastIndexOf('.');
        if (dot > 0 && !values.containsKey(property)) {
            Object parent = get(property.substring(0, dot));
            if (parent instanceof DynamicObjectCollection) {
                parent = ((DynamicObjectCollection) parent).isEmpty() ? null : ((DynamicObjectCollection) parent).get(0);
            } else if (parent != null && !(parent instanceof DynamicObject)) {
                parent = getDynamicObject(property.substring(0, dot));
            }
            return parent == null ? null : ((DynamicObject) parent).getDynamicObject(property.substring(dot + 1));
        }
        Object v = values.get(property);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        String ref = Registry.refEntity(type.getName(), property);
        return ref == null || String.valueOf(v).isEmpty() ? null : Store.loadOne(ref, v);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        Object v = get(property);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.getName() + "." + property);
        if (!property.contains(".")) {
            values.put(property, rows);
        }
        return rows;
    }

    public LocaleString getLocaleString(String property) {
        Object v = get(property);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : String.valueOf(v));
    }

    /** A deep copy: entries copied row by row, referenced records shared. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        values.forEach((k, v) -> c.values.put(k, v instanceof DynamicObjectCollection
                ? ((DynamicObjectCollection) v).copy() : v));
        return c;
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = String.valueOf(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
