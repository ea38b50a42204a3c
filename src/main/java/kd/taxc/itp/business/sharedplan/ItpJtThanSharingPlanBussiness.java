package kd.taxc.itp.business.sharedplan;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries over the audited/settlement sharing plans (itp_jtthan_shardingplan).
 */
public class ItpJtThanSharingPlanBussiness {

    /**
     * Rows orgentity.org.id of the other plans of that taxation system that hold one of the orgs,
     * one row per matching org row. An empty org list gives no rows.
     */
    public static DynamicObjectCollection queryItpJtThanSharePlanByIdsAndOrgsAndTaxationsys(List<Long> excludedPlanIds,
                                                                                          List<Long> orgIds, Long taxationsysId) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new DynamicObjectCollection();
        }
        QFilter filter = new QFilter("orgentity.org", "in", orgIds).and("taxationsys", "=", taxationsysId);
        if (excludedPlanIds != null && !excludedPlanIds.isEmpty()) {
            filter.and("id", "not in", excludedPlanIds);
        }
        // The filter is read per org row, so only the rows of the asked orgs come back.
        return QueryServiceHelper.query("itp_jtthan_shardingplan", "orgentity.org.id", new QFilter[]{filter});
    }
}
