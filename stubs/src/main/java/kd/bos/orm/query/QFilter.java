// Stand-in for the host platform (kd.bos): a filter over store records. and/or change the filter itself and
// return it; they are read left to right, each QFilter argument as one parenthesised unit. A path through an
// entry matches when any row matches. Not the real library.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    /** Only the constant expression "1 = 1" (matches every record) is understood. */
    public static QFilter of(String expression, Object... params) {
        // Only "1=1" is accepted here and the params are never read; the platform's QFilter.of
        // parses general filter expressions whose ? placeholders are filled from params.
        if (!expression.replace(" ", "").equals("1=1")) {
            throw new IllegalArgumentException("unsupported filter expression: " + expression);
        }
        return new QFilter(null, "true", null);
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public boolean test(DynamicObject record) {
        boolean result = testSelf(record);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(record);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject record) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject record) {
        if ("true".equals(cp)) {
            return true;
        }
        List<Object> found = Store.walk(record, property);
        if ("not in".equals(cp)) {
            return found.stream().noneMatch(v -> values().stream().anyMatch(x -> Store.compare(v, x) == 0));
        }
        return found.stream().anyMatch(this::matches);
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                return v != null && value != null && Store.compare(v, value) == 0;
            case "!=":
            case "<>":
                return value == null ? v != null : v == null || Store.compare(v, value) != 0;
            case ">":
                return v != null && Store.compare(v, value) > 0;
            case ">=":
                return v != null && Store.compare(v, value) >= 0;
            case "<":
                return v != null && Store.compare(v, value) < 0;
            case "<=":
                return v != null && Store.compare(v, value) <= 0;
            case "in":
                return v != null && values().stream().anyMatch(x -> Store.compare(v, x) == 0);
            case "like":
                return v != null && like(String.valueOf(v), String.valueOf(value));
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null && !"".equals(v);
            default:
                throw new IllegalArgumentException("unsupported compare: " + cp);
        }
    }

    private List<Object> values() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') {
                regex.append(".*");
            } else if (ch == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + " " + value);
        nests.forEach(n -> sb.append(' ').append(n[0]).append(' ').append(n[1]));
        return sb.append(')').toString();
    }
}
