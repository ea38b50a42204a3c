package kd.taxc.itp.business.taxationsys;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries over the taxation systems (bd_taxationsys).
 */
public class ItpTaxationsysCommonBusiness {

    private static final String ENTITY_TAXATIONSYS = "bd_taxationsys";

    /**
     * Ids of the enabled taxation systems, in a new list that the caller may change.
     */
    public static List<Long> queryValidTaxationsys() {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_TAXATIONSYS, "id",
                new QFilter[]{new QFilter("enable", "=", "1")});
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * The taxation system with that number (id, number, name), or null when there is none.
     */
    public static DynamicObject querySingleTaxAtionsysByNum(String number) {
        if (number == null) {
            return null;
        }
        return QueryServiceHelper.queryOne(ENTITY_TAXATIONSYS, "id,number,name",
                new QFilter[]{new QFilter("number", "=", number)});
    }
}
