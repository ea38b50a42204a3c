// Stand-in for the host platform (kd.bos): the values a list is filtered by, per field key (e.g. "org.id"). Not the real library.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    // The values for the field, or null when the list is not filtered by it.
    public List<Object> getFilter(String fieldKey) {
        return filters.get(fieldKey);
    }

    public void setFilter(String fieldKey, List<Object> values) {
        if (values == null) {
            filters.remove(fieldKey);
        } else {
            filters.put(fieldKey, new ArrayList<>(values));
        }
    }

    public void setFilter(String fieldKey, Object... values) {
        setFilter(fieldKey, values == null ? null : Arrays.asList(values));
    }
}
