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
        DynamicObjectCollection result = new DynamicObjectCollection();
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("orgentity.org", "in", orgIds).and("taxationsys", "=", taxationsysId);
        if (excludedPlanIds != null && !excludedPlanIds.isEmpty()) {
            filter.and("id", "not in", excludedPlanIds);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("itp_jtthan_shardingplan", "orgentity.org.id",
                new QFilter[]{filter});
        // A matching plan gives a row for each of its org rows; only the rows of the asked orgs are kept.
        rows.stream().filter(row -> orgIds.contains(row.getLong("orgentity.org.id"))).forEach(result::add);
        return result;
    }
}
