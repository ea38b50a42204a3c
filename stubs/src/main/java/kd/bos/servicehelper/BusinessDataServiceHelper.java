// Stand-in for the host platform (kd.bos): loads records from the in-memory store as copies with references
// resolved. The field list is ignored. Not the real library.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Records;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Records.loadAll(Records.select(entity, filters, orderBy));
    }

    public static DynamicObject[] load(Object[] pkValues, MainEntityType type) {
        List<DynamicObject> raw = new ArrayList<>();
        for (Object pk : pkValues) {
            DynamicObject r = Store.find(type.getName(), pk);
            if (r != null) {
                raw.add(r);
            }
        }
        return Records.loadAll(raw);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectFields, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.loadOne(entity, pk);
    }
}
