package kd.taxc.itp;

import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Test data: records put in the store the way the host keeps them, and operations run as the host runs them. */
public final class Fixture {
    private Fixture() {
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
}
