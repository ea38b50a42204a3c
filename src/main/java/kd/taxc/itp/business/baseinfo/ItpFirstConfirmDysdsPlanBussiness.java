/*
 * Works out, for one declaring org, tax type and period start, which fetch items a plan switches
 * on, and groups enabled plans of several tax types by tax type and org. The first public method
 * seeds a map with a fixed set of ids and the tax type's own fetch items, all set to "0". It then
 * reads enabled plans: org-specific plans first, and global plans (those without org entries) only
 * when none is found. Each item whose period's natural year holds the period start is set to "1".
 * The second public method folds plans into nested maps, and the rest pass the shared field list
 * QueryField to ItpFirstConfirmDysdsPlanDao.
 */
package kd.taxc.itp.business.baseinfo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.business.fetchitem.FetchItemsBussiness;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 当月试算初判与引导收入总账管理方案
 *
 */
public class ItpFirstConfirmDysdsPlanBussiness {

    /**
     * Shared select list for every loader below; any field read from a loaded plan (id, billno,
     * taxationsys.id, the org entry and the item's fetchitem and period) must be listed here for
     * the loaded objects to carry it.
     */
    private static final String QueryField = "id,billno,name,taxationsys,taxationsys.id,entryentity_org,entryentity_org.org,entryentity_item,entryentity_item.fetchitem,entryentity_item.period";

    /**
     * 查询引导收入总账管理方案
     * 
     * @param orgId        申报主体id
     * @param taxationsysId 税种
     * @param skssqq       所属期起
     * @param skssqz       所属期止
     */
    public static Map<String, String> loadItpFirstConfirmDysdsPlanByOrgAndTaxationsysId(Long orgId,Long taxationsysId,Date skssqq, Date skssqz) {
        // Keys are a fetch item id plus "_fdy" and values are "1" or "0"; every seeded key is
        // returned even when no plan matches.
        Map<String, String> resultMap = new HashMap<>(16);
        //默认把这些申报项目都设置成不参与引导收入试算
        resultMap.put("1544973714876405763_fdy","0");
        resultMap.put("1544973716989985792_fdy","0");
        resultMap.put("1544973714876405761_fdy","0");
        resultMap.put("1544973714876056577_fdy","0");
        resultMap.put("1544973714876405762_fdy","0");
        resultMap.put("1544973714876056578_fdy","0");
        resultMap.put("1544973718390883330_fdy","0");
        resultMap.put("1544973716101142528_fdy","0");
        resultMap.put("1544973716981946369_fdy","0");
        resultMap.put("1777705564327943168_fdy","0");

        //获取该税种下配置的所有申报项目，默认不参与引导收入试算
        List<Long> fetchItems = FetchItemsBussiness.getFetchItems(taxationsysId);
        // These defaults are written first so that a plan entry covering the start overwrites
        // them with "1". Items named by no such entry stay "0".
        if(ObjectUtils.isNotEmpty(fetchItems)) {
            for (Long fid : fetchItems) {
                resultMap.put(fid + "_fdy", "0");
            }
        }
        //按引导收入总账管理方案确定申报项目是否参与
        if(!ObjectUtils.isEmpty(orgId) && !ObjectUtils.isEmpty(skssqq) && !ObjectUtils.isEmpty(skssqz)) {
            //所属期起等于所属期止时，所属期起取该月第一天
            if(skssqq.getTime() == skssqz.getTime()){
                // A start and end both on the 15th of a month move the start to the 1st of that
                // month, so the window test below checks the month's first day; skssqz is not read
                // after this.
                skssqq = DateUtils.getFirstDateOfMonth(skssqq);
            }
            //首先查询当前申报主体和税种下已启用的引导收入总账管理方案
            DynamicObject[] dynamicObjects = loadItpFirstConfirmDysdsPlanJhByTaxationsysAndOrg(orgId,taxationsysId);
            if (ObjectUtils.isNotEmpty(dynamicObjects)) {
                // When several entries name the same fetch item, any one covering the start makes
                // it "1"; a "0" never replaces a "1", so the unordered query does not matter.
                for (DynamicObject dynamicObject : dynamicObjects) {
                    DynamicObjectCollection entryentityItem = dynamicObject.getDynamicObjectCollection("entryentity_item");
                    if(ObjectUtils.isNotEmpty(entryentityItem)){
                        for (DynamicObject entryentity : entryentityItem) {
                            String fetchitemId = entryentity.getString("fetchitem.id");
                            Date period = entryentity.getDate("period");
                            //这里需判断所属期起是否在period的自然年之内
                            if (ObjectUtils.isNotEmpty(period)&&skssqq.getTime() >= period.getTime() && skssqq.getTime() < DateUtils.getFirstDateOfYear(DateUtils.addYear(period, 1)).getTime()) {
                                // The window runs from period up to, but not including, the first
                                // day of the year after period's year. With a period in March of
                                // year Y, a start in July of Y gives "1", while a start in
                                // February of Y+1 or in February of Y does not.
                                resultMap.put(fetchitemId + "_fdy", "1");
                            } else {
                                // Adds a "0" key only for items this plan lists that were not
                                // seeded above.
                                resultMap.putIfAbsent(fetchitemId + "_fdy", "0");
                            }
                        }
                    }
                }
            } else {
                //不存在查询当前申报对应的所有引导收入总账管理方案
                DynamicObject[] plans = loadItpFirstConfirmDysdsPlanJhByTaxationsysAndOrg(null,taxationsysId);
                if (ObjectUtils.isNotEmpty(plans)) {
                    for (DynamicObject dynamicObject : plans) {
                        //只取没有entryentity_org分录的方案
                        DynamicObjectCollection entryentityOrg = dynamicObject.getDynamicObjectCollection("entryentity_org");
                        if(ObjectUtils.isEmpty(entryentityOrg)){
                            DynamicObjectCollection entryentityItem = dynamicObject.getDynamicObjectCollection("entryentity_item");
                            if(ObjectUtils.isNotEmpty(entryentityItem)){
                                for (DynamicObject entryentity : entryentityItem) {
                                    String fetchitemId = entryentity.getString("fetchitem.id");
                                    Date period = entryentity.getDate("period");
                                    //这里需判断所属期起是否在period的自然年之内
                                    if (ObjectUtils.isNotEmpty(period)&&skssqq.getTime() >= period.getTime() && skssqq.getTime() < DateUtils.getFirstDateOfYear(DateUtils.addYear(period, 1)).getTime()) {
                                        resultMap.put(fetchitemId + "_fdy", "1");
                                    } else {
                                        resultMap.putIfAbsent(fetchitemId + "_fdy", "0");
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return resultMap;
        }else{
            // With orgId, skssqq or skssqz empty, only the seeded "0" values come back.
            return resultMap;
        }
    }

    /**
     * 查询引导收入总账管理方案
     */
    public static Map<String, Map<String,Object>> loadItpFirstConfirmDysdsPlanByTaxationsysIds(List<Long> taxationsysIds,List<Long> excludeIdList) {
        // Keys are the taxationsys id plus "_" plus the org id for org plans, or plus "_gloable"
        // for plans without orgs. Each value holds number (billno), planid and fetchitems, which
        // maps a fetch item id string to its period Date.
        Map<String, Map<String,Object>> resultMap = new HashMap<>(12);
        // A null or empty taxationsysIds drops the tax filter, and plans with ids in excludeIdList
        // are left out.
        DynamicObject[] dynamicObjects = loadItpFirstConfirmDysdsPlanByTaxationsys(taxationsysIds,excludeIdList);
        if (ObjectUtils.isNotEmpty(dynamicObjects)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String taxationsysId = dynamicObject.getString("taxationsys.id");
                DynamicObjectCollection entryentity_org = dynamicObject.getDynamicObjectCollection("entryentity_org");
                DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("entryentity_item");
                if(ObjectUtils.isNotEmpty(entryentity_org)){
                    for (DynamicObject org : entryentity_org) {
                        String mapkey = taxationsysId+"_"+org.getString("org.id");
                        // For the same tax type and org, a later plan overwrites the number and
                        // planid of an earlier one; fetchitems keeps the items of every plan.
                        if(!resultMap.containsKey(mapkey)){
                            resultMap.put(mapkey,new HashMap<>());
                        }
                        // A fresh map is built from the earlier fetchitems plus this plan's items
                        // and then stored in place of the old one.
                        Map<String,Object> map = new HashMap<>(16);
                        if (resultMap.get(mapkey).containsKey("fetchitems")) {
                            map.putAll((Map<String, Object>) resultMap.get(mapkey).get("fetchitems"));
                        }
                        for (DynamicObject item : items) {
                            // The same fetch item from a later entry or a later plan replaces the
                            // earlier period.
                            map.put(item.getString("fetchitem.id") , item.getDate("period"));
                        }
                        resultMap.get(mapkey).put("number",dynamicObject.getString("billno"));
                        resultMap.get(mapkey).put("fetchitems",map);
                        resultMap.get(mapkey).put("planid",dynamicObject.getString("id"));
                    }
                }else{
                    String mapkey = taxationsysId+"_gloable";
                    // Only the first global plan loaded per tax type is kept and later ones are
                    // skipped whole; the load passes no sort order.
                    if(!resultMap.containsKey(mapkey)){
                        resultMap.put(mapkey,new HashMap<>());
                        Map<String,Object> map = new HashMap<>(16);
                        for (DynamicObject item : items) {
                            map.put(item.getString("fetchitem.id") , item.getDate("period"));
                        }
                        resultMap.get(mapkey).put("fetchitems",map);
                        resultMap.get(mapkey).put("number",dynamicObject.getString("billno"));
                        resultMap.get(mapkey).put("planid",dynamicObject.getString("id"));
                    }
                }
            }
        }
        return resultMap;
    }

    /**
     * 查询引导收入总账管理方案
     */
    public static DynamicObjectCollection queryItpFirstConfirmDysdsPlanJhByIds(List<Long> ids) {
        // Returns a DynamicObjectCollection from the query service rather than an array of loaded
        // plans.
        return ItpFirstConfirmDysdsPlanDao.queryItpFirstConfirmDysdsPlanJhByIds(ids, QueryField);
    }

    /**
     * 查询引导收入总账管理方案
     */
    public static DynamicObject loadItpFirstConfirmDysdsPlanById(Long id) {
        // A null id makes the DAO load with no id condition.
        return ItpFirstConfirmDysdsPlanDao.loadItpFirstConfirmDysdsPlanById(id, QueryField);
    }

    /**
     * 查询引导收入总账管理方案
     *
     * @param ids 引导收入总账管理方案id List
     * @return 引导收入总账管理方案集合
     */
    public static DynamicObject[] loadItpFirstConfirmDysdsPlanByIds(List<Long> ids) {
        // A null or empty list loads every plan, sorted by billno.
        return ItpFirstConfirmDysdsPlanDao.loadItpFirstConfirmDysdsPlanByIds(ids, QueryField);
    }

    /**
     * 查询引导收入总账管理方案
     */
    public static DynamicObject[] loadItpFirstConfirmDysdsPlanByTaxationsys(List<Long> taxationsysIds,List<Long> excludeIdList) {
        return ItpFirstConfirmDysdsPlanDao.loadItpFirstConfirmDysdsPlanByTaxationsys(taxationsysIds,excludeIdList ,QueryField);
    }

    /**
     * 查询引导收入总账管理方案
     *
     * @param orgId
     * @param taxationsysId
     * @return 引导收入总账管理方案集合
     */
    public static DynamicObject[] loadItpFirstConfirmDysdsPlanJhByTaxationsysAndOrg(Long orgId,Long taxationsysId) {
        // Either argument may be null to drop its condition; only enabled plans come back.
        return ItpFirstConfirmDysdsPlanDao.loadItpFirstConfirmDysdsPlanJhByTaxationsysAndOrg(orgId,taxationsysId,QueryField);
    }
}
