// Stand-in for the tax base module (kd.taxc.bdtaxr): app parameters, read from the store entity
// bos_app_param with fields app (app id, e.g. "itp"), org (org id; 0 or absent = default for
// every org), key (parameter key) and value (kept as text). The org's own row wins over the
// default row; no row gives null. Not the real library.
package kd.taxc.bdtaxr.common.util.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamUtil {

    public static final String ENTITY = "bos_app_param";

    public static Object getAppParameter(String appId, String key, Long orgId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "app,org,key,value",
                new QFilter[]{new QFilter("app", "=", appId), new QFilter("key", "=", key)});
        DynamicObject fallback = null;
        for (DynamicObject row : rows) {
            long org = row.getLong("org");
            if (orgId != null && org == orgId) {
                return row.getString("value");
            }
            if (org == 0L && fallback == null) {
                fallback = row;
            }
        }
        return fallback == null ? null : fallback.getString("value");
    }
}
