package kd.taxc.itp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

// Records for the store and readings of what a picker would list, shared by the form and list tests.
public final class Fixture {
    private Fixture() {
    }

    public static DynamicObject rec(String entity, Object... keyValues) {
        DynamicObject record = new DynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        return record;
    }

    // Adds one entry row per value, the value set on the field.
    public static DynamicObject rows(DynamicObject record, String entry, String field, Object... values) {
        for (Object value : values) {
            record.getDynamicObjectCollection(entry).addNew().set(field, value);
        }
        return record;
    }

    public static Long save(DynamicObject record) {
        return (Long) SaveServiceHelper.save(new DynamicObject[]{record})[0].getPkValue();
    }

    public static Long save(String entity, Object... keyValues) {
        return save(rec(entity, keyValues));
    }

    public static Set<Long> ids(Long... ids) {
        return new TreeSet<>(Set.of(ids));
    }

    // The ids the picker would list from the store: its list filters, which its tree filters repeat.
    public static Set<Long> picked(BeforeF7SelectEvent evt, String entity) {
        ListShowParameter picker = (ListShowParameter) evt.getFormShowParameter();
        assertEquals(picker.getListFilterParameter().getQFilters(), picker.getTreeFilterParameter().getQFilters());
        Set<Long> ids = new TreeSet<>();
        QueryServiceHelper.query(entity, "id", picker.getListFilterParameter().getQFilters().toArray(new QFilter[0]))
                .forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }
}
