package kd.taxc.itp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Test data: records put in the store the way the host keeps them, and operations run as the host runs them. */
public final class Fixture {
    private Fixture() {
    }

    /** An empty store, user 1 and org 1 current. */
    public static void reset() {
        Store.clear();
        RequestContext.set(1L, 1L);
    }

    public static DynamicObject rec(String entity, Object... pairs) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            r.set((String) pairs[i], pairs[i + 1]);
        }
        return r;
    }

    public static DynamicObject saved(String entity, Object... pairs) {
        return store(rec(entity, pairs));
    }

    /** Puts the record in the store as it is and gives back the stored record as a load does. */
    public static DynamicObject store(DynamicObject r) {
        SaveServiceHelper.save(new DynamicObject[]{r});
        return BusinessDataServiceHelper.loadSingle(r.getPkValue(), r.getDataEntityType().getName());
    }

    /** Adds an entry row with the given values. */
    public static DynamicObject row(DynamicObject r, String entry, Object... pairs) {
        DynamicObject row = r.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }

    /** An enabled taxation system with that id. */
    public static DynamicObject taxationsys(long id, String number) {
        return saved("bd_taxationsys", "id", id, "number", number, "name", number, "enable", "1");
    }

    /** An org that is an enabled tax org of the taxation system, in org view 10, usable by user 1. */
    public static DynamicObject taxOrg(String number, DynamicObject taxationsys) {
        DynamicObject org = saved("bos_org", "number", number, "name", number);
        saved("tctb_org_entity", "org", org.getPkValue(), "taxationsys", taxationsys.getPkValue(), "enable", "1");
        saved("tctb_tax_main", "org", org.getPkValue(), "istaxpayer", "1");
        saved("bos_org_structure", "view", "10", "org", org.getPkValue());
        saved("perm_userorg", "user", 1L, "org", org.getPkValue());
        return org;
    }

    public static Date day(String text) {
        return DateUtils.stringToDate(text);
    }

    public static OperationResult run(String op, String entity, DynamicObject... records) {
        return OperationServiceHelper.executeOperate(op, entity, records, OperateOption.create());
    }

    public static int count(String entity) {
        return Store.records(entity).size();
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
