/*
 * Builds QFilter conditions on the plan entity itp_firstsum_dysds_plan and runs them through three
 * private helpers. Two of them load plan objects with BusinessDataServiceHelper, one returning
 * many and one a single plan, and the third returns a DynamicObjectCollection through
 * QueryServiceHelper. Every public method takes its select list from the caller. The id-based
 * methods fall back to the always-true filter "1 = 1" when no id is given. The tax type and org
 * methods always keep the enable condition and add each other condition only when its argument is
 * non-empty.
 */
package kd.taxc.itp.business.baseinfo;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 当月试算初判与引导收入总账管理方案
 *
 */
public class ItpFirstConfirmDysdsPlanDao {

    /**
     * 查询引导收入总账管理方案
     *
     * @param ids 引导收入总账管理方案id List
     * @return 引导收入总账管理方案集合
     */
    public static DynamicObject[] loadItpFirstConfirmDysdsPlanByIds(List<Long> ids, String queryField) {
        QFilter qfilter = null;
        if (ids != null && ids.size() > 0) {
            qfilter = new QFilter("id", "in", ids);
        } else {
            // An empty or null list matches every plan, not none.
            qfilter = QFilter.of("1 = 1");
        }
        return loadItpFirstConfirmDysdsPlanByQfilter(queryField, qfilter, "billno asc");
    }

    /**
     * 查询引导收入总账管理方案
     *
     * @param id 引导收入总账管理方案id
     * @return 引导收入总账管理方案
     */
    public static DynamicObject loadItpFirstConfirmDysdsPlanById(Long id, String queryField) {
        QFilter qfilter = null;
        if (ObjectUtils.isNotEmpty(id)) {
            qfilter = new QFilter("id", "=", id);
        } else {
            // With a null id the single load runs with no id condition at all.
            qfilter = QFilter.of("1 = 1");
        }
        return loadSingleItpFirstConfirmDysdsPlanByQfilter(queryField, qfilter);
    }

    /**
     * 查询引导收入总账管理方案
     *
     * @param ids 引导收入总账管理方案id List
     * @return 引导收入总账管理方案集合
     */
    public static DynamicObjectCollection queryItpFirstConfirmDysdsPlanJhByIds(List<Long> ids, String queryField) {
        QFilter qfilter = null;
        if (ids != null && ids.size() > 0) {
            qfilter = new QFilter("id", "in", ids);
        } else {
            qfilter = QFilter.of("1 = 1");
        }
        // No order is requested, unlike loadItpFirstConfirmDysdsPlanByIds, which sorts by billno.
        return queryItpFirstConfirmDysdsPlanByQfilter(queryField, qfilter, null);
    }

    /**
     * 查询引导收入总账管理方案
     *
     * @param orgId
     * @param taxationsysId
     * @return 引导收入总账管理方案集合
     */
    public static DynamicObject[] loadItpFirstConfirmDysdsPlanJhByTaxationsysAndOrg(Long orgId, Long taxationsysId, String queryField) {
        // Disabled plans are never returned by this method or the next one.
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
        if (ObjectUtils.isNotEmpty(orgId)) {
            // Matches any plan with an org entry for orgId, so a plan listing several orgs is
            // found for each of them.
            qFilter.and("entryentity_org.org", "in", Collections.singletonList(orgId));
        }
        if (ObjectUtils.isNotEmpty(taxationsysId)) {
            qFilter.and("taxationsys", "=", taxationsysId);
        }
        return loadItpFirstConfirmDysdsPlanByQfilter(queryField, qFilter, null);
    }

    /**
     * 查询引导收入总账管理方案
     *
     * @param taxationsysIds
     * @return 引导收入总账管理方案集合
     */
    public static DynamicObject[] loadItpFirstConfirmDysdsPlanByTaxationsys(List<Long> taxationsysIds,List<Long> excludeIdList, String queryField) {
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
        if (ObjectUtils.isNotEmpty(taxationsysIds)) {
            qFilter.and("taxationsys", "in", taxationsysIds);
        }
        if(ObjectUtils.isNotEmpty(excludeIdList)){
            // Plans whose id is in the list are left out whatever their tax type.
            qFilter.and("id", "not in", excludeIdList);
        }
        return loadItpFirstConfirmDysdsPlanByQfilter(queryField, qFilter, null);
    }

    /**
     * orderBy may be null, and every caller except the id-list load passes null.
     */
    private static DynamicObject[] loadItpFirstConfirmDysdsPlanByQfilter(String selectFields, QFilter qfilter, String orderBy) {
        return BusinessDataServiceHelper.load("itp_firstsum_dysds_plan", selectFields, new QFilter[]{qfilter},
                orderBy);
    }

    private static DynamicObject loadSingleItpFirstConfirmDysdsPlanByQfilter(String selectFields, QFilter qfilter) {
        return BusinessDataServiceHelper.loadSingle("itp_firstsum_dysds_plan", selectFields, new QFilter[]{qfilter});
    }

    /**
     * Takes the same single-condition filter as the load helper but reads through
     * QueryServiceHelper, giving a DynamicObjectCollection.
     */
    private static DynamicObjectCollection queryItpFirstConfirmDysdsPlanByQfilter(String selectFields, QFilter qfilter, String orderBy) {
        return QueryServiceHelper.query("itp_firstsum_dysds_plan", selectFields, new QFilter[]{qfilter},
                orderBy);
    }
}
