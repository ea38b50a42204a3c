// Stand-in for the host platform (kd.bos): a row selected in a list. Not the real library.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    @Override
    public String toString() {
        return "ListSelectedRow[" + primaryKeyValue + "]";
    }
}
