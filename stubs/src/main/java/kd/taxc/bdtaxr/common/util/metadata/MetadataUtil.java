// Stand-in for the tax base module (kd.taxc.bdtaxr): entity metadata. With no metadata in the
// store, an entity's fields are the properties its stored records carry. Not the real library.
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MetadataUtil {

    // "id" and every head field (entries left out) of the entity's records, comma separated.
    public static String getAllSubFieldString(String entity) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (DynamicObject record : BusinessDataServiceHelper.load(entity, "id", new QFilter[]{QFilter.of("1 = 1")})) {
            for (Map.Entry<String, Object> e : record.getValues().entrySet()) {
                if (!(e.getValue() instanceof DynamicObjectCollection)) {
                    fields.add(e.getKey());
                }
            }
        }
        return String.join(",", fields);
    }
}
