/*
 * Validates enabling of first-time full-confirmation deferred income tax plans. It reloads the
 * selected plans by id and loads the settings already recorded for their taxation systems. A plan
 * fails if one of its organization rows reuses a fetch item already set for that taxation system
 * and organization. A plan with no organization rows fails if another plan already applies
 * globally to the same taxation system. Each plan's entries are merged into the shared planMap as
 * it is checked, so later plans in the batch are also checked against earlier ones. Messages are
 * collected per plan id and attached to the entities at the end.
 */
package kd.taxc.itp.opplugin.baseinfo.firstFullconfimdysds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.itp.business.baseinfo.ItpFirstConfirmDysdsPlanBussiness;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @description:启用首次全额确认递延所得方案op*/
public class ItpFirstConfirmDysdsPlanEnableOp extends AbstractOperationServicePlugIn {


    /**
     * Registers an anonymous validator whose validate() reads the inherited dataEntities and
     * reports failures through addFatalErrorMessage.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                Set<Long> taxationsysIdList = new HashSet<>(2);
                List<Long> idList = new ArrayList<>(12);
                Map<String, String> errorMsgMap = new HashMap<>(12);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // Only ids come from the operation's entities; the plan content checked below
                    // comes from the reload by id.
                    idList.add(dataEntity.getDataEntity().getLong("id"));
                }
                DynamicObject[] dynamicObjects = ItpFirstConfirmDysdsPlanBussiness.loadItpFirstConfirmDysdsPlanByIds(idList);
                if (ObjectUtils.isNotEmpty(dynamicObjects)) {
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        // Distinct taxation system ids, so a system shared by several plans is
                        // queried once.
                        taxationsysIdList.add(dynamicObject.getLong("taxationsys.id"));
                    }
                }
                // Keys are "taxationsysId_orgId" for per-organization settings and
                // "taxationsysId_gloable" for global ones, each value holding planid, number and a
                // fetchitems map, as the entries built below show. No id list is passed, so an
                // entry found may be the plan being enabled; the planid comparisons below allow
                // for that.
                Map<String, Map<String, Object>> planMap = ItpFirstConfirmDysdsPlanBussiness.loadItpFirstConfirmDysdsPlanByTaxationsysIds(new ArrayList<>(taxationsysIdList), null);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    String id = dynamicObject.getString("id");
                    long taxationsysId = dynamicObject.getLong("taxationsys.id");
                    String taxationsysName = dynamicObject.getString("taxationsys.name");
                    DynamicObjectCollection entryentity_org = dynamicObject.getDynamicObjectCollection("entryentity_org");
                    DynamicObjectCollection entryentity_item = dynamicObject.getDynamicObjectCollection("entryentity_item");
                    // Maps each of this plan's fetch item ids to its period; it becomes the
                    // fetchitems of any entry this plan adds, or is merged into an existing one.
                    Map<String, Object> planItemMap = new HashMap<>(16);
                    if (ObjectUtils.isNotEmpty(entryentity_item)) {
                        for (DynamicObject item : entryentity_item) {
                            planItemMap.put(item.getString("fetchitem.id"), item.getDate("period"));
                        }
                    }
                    if (ObjectUtils.isNotEmpty(entryentity_org)) {
                        for (DynamicObject orgRow : entryentity_org) {
                            String orgId = orgRow.getString("org.id");
                            String orgName = orgRow.getString("org.name");
                            // For example, taxation system 100 and organization 200 give the key
                            // "100_200".
                            String plankey = taxationsysId + "_" + orgId;
                            if (planMap.containsKey(plankey)) {
                                Map<String, Object> map = planMap.get(plankey);
                                if (ObjectUtils.isNotEmpty(map)) {
                                    //当前启用方案定位到已启用方案本身，不提示
                                    if (map.containsKey("planid") && map.get("planid").equals(id)) {
                                        // This leaves the whole organization loop, so the plan's
                                        // remaining organizations are neither checked nor merged.
                                        break;
                                    }
                                    if (map.containsKey("fetchitems") && ObjectUtils.isNotEmpty(map.get("fetchitems"))) {
                                        Map<String, Object> value = (Map<String, Object>) map.get("fetchitems");
                                        // The stored entry's fetch item ids; the plan's own items
                                        // are tested against them in order.
                                        List<String> itemList = new ArrayList<>(value.keySet());
                                        if (ObjectUtils.isNotEmpty(entryentity_item)) {
                                            for (DynamicObject eitem : entryentity_item) {
                                                if (itemList.contains(eitem.getString("fetchitem.id"))) {
                                                    // Example: stored "100_200" has fetchitems {5001}
                                                    // and the plan lists 5001 and 5002, giving a message
                                                    // with organization 200's name and item 5001's name.
                                                    // A later conflict for the same plan replaces this
                                                    // message.
                                                    errorMsgMap.put(id, String.format(ResManager.loadKDString("“%1$s”税务组织已设置“%2$s”项目首次全额确认期间，启用失败。", "ItpFirstConfirmDysdsPlanEnableOp_0", "taxc-itp", new Object[0]), orgName, eitem.getString("fetchitem.name")));
                                                    break;
                                                }
                                            }
                                        }
                                        // This plan's items are merged into the existing entry
                                        // even when a conflict was just recorded, so later plans
                                        // in the batch see them.
                                        if (planMap.containsKey(plankey)) {
                                            ((Map<String, Object>) planMap.get(plankey).get("fetchitems")).putAll(planItemMap);
                                        } else {
                                            Map<String, Object> resultmap = new HashMap<>(16);
                                            resultmap.put("planid", dynamicObject.getString("id"));
                                            resultmap.put("number", dynamicObject.getString("billno"));
                                            resultmap.put("fetchitems", planItemMap);
                                            planMap.put(plankey, resultmap);
                                        }
                                    }
                                }
                            } else {

                                // The organization has no entry yet, so a new one for this plan is
                                // stored under the key; a later plan in the batch that lists this
                                // organization is checked against these items.
                                if (planMap.containsKey(plankey)) {
                                    ((Map<String, Object>) planMap.get(plankey).get("fetchitems")).putAll(planItemMap);
                                } else {
                                    Map<String, Object> resultmap = new HashMap<>(16);
                                    resultmap.put("planid", dynamicObject.getString("id"));
                                    resultmap.put("number", dynamicObject.getString("billno"));
                                    resultmap.put("fetchitems", planItemMap);
                                    planMap.put(plankey, resultmap);
                                }
                            }
                        }
                    } else {
                        // A plan without organization rows is treated as global for its taxation
                        // system, e.g. key "100_gloable".
                        String plankey = taxationsysId + "_gloable";
                        //当启用方案为空的方案，需提示
                        if (planMap.containsKey(plankey) && ObjectUtils.isNotEmpty(planMap.get(plankey).get("planid")) && !planMap.get(plankey).get("planid").equals(id)) {
                            errorMsgMap.put(id, String.format(ResManager.loadKDString("%1$s下已存在全局适用的首次全额确认递延所得税方案，启用失败。", "ItpFirstConfirmDysdsPlanEnableOp_1", "taxc-itp", new Object[0]), taxationsysName));
                            continue;
                        }else {
                            Map<String, Object> resultmap = new HashMap<>(16);
                            resultmap.put("planid", dynamicObject.getString("id"));
                            resultmap.put("number", dynamicObject.getString("billno"));
                            resultmap.put("fetchitems", planItemMap);
                            planMap.put(plankey, resultmap);
                        }
                    }
                }
                // Messages are matched back by id string, so each entity gets at most one fatal
                // error: the last one recorded for its plan.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    String id = dataEntity.getDataEntity().getString("id");
                    if (errorMsgMap.containsKey(id)) {
                        addFatalErrorMessage(dataEntity, errorMsgMap.get(id));
                    }
                }
            }
        });
    }
}
