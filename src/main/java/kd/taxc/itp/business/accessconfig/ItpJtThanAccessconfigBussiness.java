package kd.taxc.itp.business.accessconfig;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries over the audited/settlement access rules (itp_jtthan_accessconfig).
 */
public class ItpJtThanAccessconfigBussiness {

    /**
     * Rows id, number, accessproject.id and taxationsys.id of the rules with those ids. An empty
     * id list gives no rows.
     */
    public static DynamicObjectCollection queryItpJtThanAccessconfigJhByIds(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query("itp_jtthan_accessconfig", "id,number,accessproject.id,taxationsys.id",
                new QFilter[]{new QFilter("id", "in", ids)});
    }
}
