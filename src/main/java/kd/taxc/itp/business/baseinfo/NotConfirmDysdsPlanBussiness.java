package kd.taxc.itp.business.baseinfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Not-confirmed deferred-tax plans (itp_notconfirm_dysds_plan): a taxation system, a validity
 * period (startdate, enddate; an empty end means open-ended), org rows (entryentity_org.org) and
 * fetch-item rows (entryentity_item.fetchitem).
 */
public class NotConfirmDysdsPlanBussiness {

    private static final String ENTITY = "itp_notconfirm_dysds_plan";

    private static final String QUERY_FIELD = "id,billno,taxationsys,startdate,enddate,enable,"
            + "entryentity_org,entryentity_org.org,entryentity_item,entryentity_item.fetchitem";

    /**
     * The plans with those ids.
     */
    public static DynamicObject[] queryNotConfirmDysdsPlanById(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ENTITY, QUERY_FIELD, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * The enabled plans of those taxation systems as "taxationsysId_orgId" -> (plan id ->
     * (startdate, enddate)), the inner maps in start-date order. All maps may be changed by the
     * caller.
     */
    public static Map<String, Map<String, ImmutablePair<Date, Date>>> queryNotConfirmDysdsPlanOrderByTaxationsys(List<Long> taxationsysIds) {
        Map<String, Map<String, ImmutablePair<Date, Date>>> result = new HashMap<>(16);
        if (taxationsysIds == null || taxationsysIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("enable", "=", "1").and("taxationsys", "in", taxationsysIds);
        DynamicObject[] plans = BusinessDataServiceHelper.load(ENTITY, QUERY_FIELD, new QFilter[]{filter}, "startdate asc");
        for (DynamicObject plan : plans) {
            String planId = plan.getString("id");
            long taxationsysId = plan.getLong("taxationsys.id");
            ImmutablePair<Date, Date> period = ImmutablePair.of(plan.getDate("startdate"), plan.getDate("enddate"));
            for (DynamicObject orgRow : plan.getDynamicObjectCollection("entryentity_org")) {
                String key = taxationsysId + "_" + orgRow.getLong("org.id");
                result.computeIfAbsent(key, k -> new LinkedHashMap<>(4)).put(planId, period);
            }
        }
        return result;
    }

    /**
     * Fetch item ids of the org's enabled plans of that taxation system that are in force over the
     * whole period (start on or before its start, no end or an end on or after its end).
     */
    public static List<Long> queryNotConfirmDysdsPlanItemsByOrgAndPeriod(Long orgId, Long taxationsysId, Date start, Date end) {
        List<Long> items = new ArrayList<>(12);
        if (orgId == null || taxationsysId == null || start == null || end == null) {
            return items;
        }
        for (DynamicObject plan : loadEnabledPlansOfOrg(orgId, taxationsysId)) {
            Date planStart = plan.getDate("startdate");
            Date planEnd = plan.getDate("enddate");
            boolean inForce = planStart != null && planStart.compareTo(start) <= 0
                    && (planEnd == null || planEnd.compareTo(end) >= 0);
            if (!inForce) {
                continue;
            }
            for (DynamicObject itemRow : plan.getDynamicObjectCollection("entryentity_item")) {
                long itemId = itemRow.getLong("fetchitem.id");
                if (itemId != 0L && !items.contains(itemId)) {
                    items.add(itemId);
                }
            }
        }
        return items;
    }

    /**
     * The org's enabled plans of that taxation system in force at some time from yearStart to
     * end, in start-date order, each as a map that calculateFetchitemsPlan reads: "id",
     * "startdate", "enddate" (null when open-ended) and "items" (fetch item ids).
     */
    public static List<Map<String, Object>> queryNotConfirmDysdsPlanOrderByOrgAndTaxationsys(Long orgId, Long taxationsysId,
                                                                                          Date yearStart, Date start, Date end) {
        List<Map<String, Object>> result = new ArrayList<>(4);
        if (orgId == null || taxationsysId == null || yearStart == null || end == null) {
            return result;
        }
        for (DynamicObject plan : loadEnabledPlansOfOrg(orgId, taxationsysId)) {
            Date planStart = plan.getDate("startdate");
            Date planEnd = plan.getDate("enddate");
            if (planStart == null || planStart.after(end) || planEnd != null && planEnd.before(yearStart)) {
                continue;
            }
            List<Long> items = new ArrayList<>(8);
            for (DynamicObject itemRow : plan.getDynamicObjectCollection("entryentity_item")) {
                long itemId = itemRow.getLong("fetchitem.id");
                if (itemId != 0L && !items.contains(itemId)) {
                    items.add(itemId);
                }
            }
            Map<String, Object> planMap = new HashMap<>(8);
            planMap.put("id", plan.getLong("id"));
            planMap.put("startdate", planStart);
            planMap.put("enddate", planEnd);
            planMap.put("items", items);
            result.add(planMap);
        }
        return result;
    }

    /**
     * For the items: "currentPlan" -> {"wqrList": items under a plan in force over start..end,
     * "qrList": the others}; "wqrToQr" / "qrToWqr" -> item id (String) -> the previous period of
     * the same length (start, end) for items whose state changed since it. A first period has no
     * previous one, so both change maps stay empty.
     */
    public static Map<String, Map<String, Object>> calculateFetchitemsPlan(List<Map<String, Object>> plans, List<Long> itemIds,
                                                                         Date start, Date end, boolean isFirstPeriod) {
        List<Long> wqrList = new ArrayList<>(8);
        List<Long> qrList = new ArrayList<>(8);
        Map<String, Object> wqrToQr = new HashMap<>(8);
        Map<String, Object> qrToWqr = new HashMap<>(8);
        if (itemIds != null && start != null && end != null) {
            int months = DateUtils.getMonthDiff(start, end);
            Date preStart = DateUtils.addMonth(start, -months);
            Date preEnd = DateUtils.getLastDateOfMonth(DateUtils.addMonth(end, -months));
            ImmutablePair<Date, Date> prePeriod = ImmutablePair.of(preStart, preEnd);
            for (Long itemId : new LinkedHashSet<>(itemIds)) {
                if (itemId == null) {
                    continue;
                }
                boolean wqrNow = isUnderPlan(plans, itemId, start, end);
                (wqrNow ? wqrList : qrList).add(itemId);
                if (!isFirstPeriod && wqrNow != isUnderPlan(plans, itemId, preStart, preEnd)) {
                    (wqrNow ? qrToWqr : wqrToQr).put(String.valueOf(itemId), prePeriod);
                }
            }
        }
        Map<String, Object> currentPlan = new HashMap<>(4);
        currentPlan.put("wqrList", wqrList);
        currentPlan.put("qrList", qrList);
        Map<String, Map<String, Object>> result = new HashMap<>(4);
        result.put("currentPlan", currentPlan);
        result.put("wqrToQr", wqrToQr);
        result.put("qrToWqr", qrToWqr);
        return result;
    }

    /**
     * Whether a plan listing the item is in force over the whole period.
     */
    @SuppressWarnings("unchecked")
    private static boolean isUnderPlan(List<Map<String, Object>> plans, Long itemId, Date start, Date end) {
        if (plans == null) {
            return false;
        }
        for (Map<String, Object> plan : plans) {
            Date planStart = (Date) plan.get("startdate");
            Date planEnd = (Date) plan.get("enddate");
            List<Long> items = (List<Long>) plan.get("items");
            if (planStart != null && !planStart.after(start) && (planEnd == null || !planEnd.before(end))
                    && items != null && items.contains(itemId)) {
                return true;
            }
        }
        return false;
    }

    private static DynamicObject[] loadEnabledPlansOfOrg(Long orgId, Long taxationsysId) {
        QFilter filter = new QFilter("enable", "=", "1").and("taxationsys", "=", taxationsysId)
                .and("entryentity_org.org", "=", orgId);
        return BusinessDataServiceHelper.load(ENTITY, QUERY_FIELD, new QFilter[]{filter}, "startdate asc");
    }
}
