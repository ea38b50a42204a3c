// Stand-in for the host platform (kd.bos): a data set of query rows, iterated once, with group-by count and close.
// Not the real library.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet {
    final List<Map<String, Object>> rows;
    private final Iterator<Map<String, Object>> cursor;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
        this.cursor = rows.iterator();
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rows, fields);
    }

    public boolean hasNext() {
        return cursor.hasNext();
    }

    public Row next() {
        return new Row(cursor.next());
    }

    // The rows are held in memory, so there is no cursor to release.
    public void close() {
    }
}
