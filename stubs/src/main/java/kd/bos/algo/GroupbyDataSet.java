// Stand-in for the host platform (kd.bos): a data set grouped by fields, with a row count per group.
// Not the real library.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final List<Map<String, Object>> rows;
    private final String[] fields;
    private String countAlias;

    GroupbyDataSet(List<Map<String, Object>> rows, String[] fields) {
        this.rows = rows;
        this.fields = fields;
    }

    public GroupbyDataSet count(String alias) {
        this.countAlias = alias;
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            List<Object> key = new ArrayList<>();
            for (String f : fields) {
                key.add(row.get(f) == null ? null : String.valueOf(row.get(f)));
            }
            Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                Map<String, Object> g = new LinkedHashMap<>();
                for (String f : fields) {
                    g.put(f, row.get(f));
                }
                g.put(countAlias, 0);
                return g;
            });
            group.put(countAlias, (Integer) group.get(countAlias) + 1);
        }
        return new DataSet(new ArrayList<>(groups.values()));
    }
}
