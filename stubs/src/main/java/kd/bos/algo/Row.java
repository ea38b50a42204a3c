// Stand-in for the host platform (kd.bos): one row of a DataSet. Not the real library.
package kd.bos.algo;

import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Integer getInteger(String field) {
        Object v = values.get(field);
        return v == null ? null : Integer.valueOf(((Number) v).intValue());
    }
}
