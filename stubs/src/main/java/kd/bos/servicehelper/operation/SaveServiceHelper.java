// Stand-in for the host platform (kd.bos): saves records into the in-memory store, giving records and entry
// rows an id when they have none. Not the real library.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] data) {
        for (DynamicObject rec : data) {
            Store.save(rec);
        }
        return data;
    }
}
