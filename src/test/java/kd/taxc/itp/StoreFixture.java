package kd.taxc.itp;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Puts records in the in-memory store and runs operations as the host does.
 */
public final class StoreFixture {

    private StoreFixture() {
    }

    public static void reset() {
        Store.clear();
        RequestContext.set(1L, 1L);
    }

    /** A new record of the entity with the given property/value pairs, not saved. */
    public static DynamicObject record(String entity, Object... pairs) {
        DynamicObject rec = new DynamicObject(entity);
        fill(rec, pairs);
        return rec;
    }

    /** A new record of the entity with the given property/value pairs, saved. */
    public static DynamicObject saved(String entity, Object... pairs) {
        DynamicObject rec = record(entity, pairs);
        SaveServiceHelper.save(new DynamicObject[]{rec});
        return rec;
    }

    /** A new row of the record's entry with the given property/value pairs. */
    public static DynamicObject row(DynamicObject rec, String entry, Object... pairs) {
        DynamicObject row = rec.getDynamicObjectCollection(entry).addNew();
        fill(row, pairs);
        return row;
    }

    public static OperationResult run(String operation, String entity, DynamicObject... records) {
        return OperationServiceHelper.executeOperate(operation, entity, records, OperateOption.create());
    }

    private static void fill(DynamicObject rec, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            rec.set((String) pairs[i], pairs[i + 1]);
        }
    }
}
