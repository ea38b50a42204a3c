// Stand-in for the host platform (kd.bos): deletes records from the in-memory store. Not the real library.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Records;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return Store.delete(entity, Records.select(entity, filters, null));
    }

    public static int delete(String entity, Object[] ids) {
        List<DynamicObject> victims = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject r = Store.find(entity, id);
            if (r != null) {
                victims.add(r);
            }
        }
        return Store.delete(entity, victims);
    }
}
