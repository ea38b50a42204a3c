// Stand-in for the host platform (kd.bos): a column of a list's filter container, with its default values. Not the real library.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn {
    private String fieldName;
    private final List<Object> defaultValues = new ArrayList<>();
    private String defaultValue;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object... values) {
        defaultValues.clear();
        if (values != null) {
            defaultValues.addAll(Arrays.asList(values));
        }
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + fieldName + "]";
    }
}
