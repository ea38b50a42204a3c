// Stand-in for the host platform (kd.bos): a column of a filter scheme. Not the real library.
package kd.bos.filter;

import java.util.List;

import kd.bos.form.field.ComboItem;

public class SchemeFilterColumn extends FilterColumn {
    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }

    public void setComboItems(List<ComboItem> comboItems) {
    }
}
