/*
 * Validates saving of first-time full-confirmation deferred income tax plans against the plans
 * already stored for the same taxation systems. For each organization row, a fetch item already
 * set for that taxation system and organization raises a fatal error. A plan without organization
 * rows fails if a global plan already exists for its taxation system. Fetch item names from every
 * plan in the batch are pooled to fill in the messages.
 */
package kd.taxc.itp.opplugin.baseinfo.firstFullconfimdysds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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

public class ItpFirstConfirmDysdsPlanSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // One lookup covers every taxation system in the batch; the set drops repeated
                // system ids.
                Set<Long> taxationsysIdList = new HashSet<>(2);
                List<Long> savedIdList = new ArrayList<>(dataEntities.length);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    taxationsysIdList.add(dataEntity.getDataEntity().getLong("taxationsys.id"));
                    savedIdList.add(dataEntity.getDataEntity().getLong("id"));
                }
                // The stored copies of all the plans being saved are left out; a new plan has the id 0.
                Map<String, Map<String, Object>> planMap = ItpFirstConfirmDysdsPlanBussiness.loadItpFirstConfirmDysdsPlanByTaxationsysIds(new ArrayList<>(taxationsysIdList), savedIdList);
                // Shared across the whole batch, mapping a fetch item id string to its name; it is
                // only read to name the item in an error message.
                Map<String, String> fetchitemMap = new HashMap<>(16);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    long taxationsysId = dynamicObject.getLong("taxationsys.id");
                    String taxationsysName = dynamicObject.getString("taxationsys.name");
                    DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("entryentity_item");
                    // This plan's fetch item ids as Long, compared with the stored ids for each
                    // organization.
                    List<Long> itemList = new ArrayList<>(12);
                    if (ObjectUtils.isNotEmpty(items)) {
                        items.stream().forEach(item -> {
                            itemList.add(item.getLong("fetchitem.id"));
                            fetchitemMap.put(item.getString("fetchitem.id"), item.getString("fetchitem.name"));
                        });
                    }
                    DynamicObjectCollection entryentity_org = dynamicObject.getDynamicObjectCollection("entryentity_org");
                    //个性化设置需要提示税务组织是否存在
                    if (ObjectUtils.isNotEmpty(entryentity_org)) {
                        for (DynamicObject org : entryentity_org) {
                            // Rebuilt for each organization from the stored entry's fetchitems
                            // keys; it stays empty when nothing is stored for that key.
                            List<Long> itemIdList = new ArrayList<>(12);
                            String orgId = org.getString("org.id");
                            String orgName = org.getString("org.name");
                            String plankey = taxationsysId + "_" + orgId;
                            if (planMap.containsKey(plankey)) {
                                Map<String, Object> map = planMap.get(plankey);
                                if (ObjectUtils.isNotEmpty(map)) {
                                    // Picks the "fetchitems" value from the stored entry; its keys
                                    // are id strings that must parse as longs, or Long.parseLong
                                    // throws NumberFormatException.
                                    Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
                                    while (iterator.hasNext()) {
                                        Map.Entry<String, Object> next = iterator.next();
                                        if ("fetchitems".equals(next.getKey()) && ObjectUtils.isNotEmpty(next.getValue())) {
                                            Map<String, Object> value = (Map<String, Object>) next.getValue();
                                            Set<String> itemSet = value.keySet();
                                            itemSet.stream().forEach(item -> {
                                                itemIdList.add(Long.parseLong(item.toString()));
                                            });
                                        }
                                    }
                                }
                            }
                            // The first shared item raises an error and ends this organization's
                            // check, but other organizations are still checked, so one plan can
                            // collect several messages. Example: stored "100_200" holds item 5001
                            // and the plan lists 5001 and 5002, giving one error for item 5001.
                            if (ObjectUtils.isNotEmpty(itemIdList)) {
                                for (Long item : itemList) {
                                    if (itemIdList.contains(item)) {
                                        addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("“%1$s”税务组织已设置“%2$s”项目首次全额确认期间，不能重复设置。", "ItpFirstConfirmDysdsPlanSaveOp_0", "taxc-itp", new Object[0]), orgName, fetchitemMap.get(item.toString())));
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // No organization rows means a global plan, keyed for example
                        // "100_gloable".
                        String plankey = taxationsysId + "_gloable";
                        // A null or empty planMap, or no stored global plan for this system,
                        // passes. Because the plans' own stored copies are left out of the lookup,
                        // re-saving an existing global plan does not match itself.
                        if (!ObjectUtils.isNotEmpty(planMap) || !planMap.containsKey(plankey)) {
                            continue;
                        }else {
                            addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s下已存在全局适用的首次全额确认递延所得税方案，不能重复设置。", "ItpFirstConfirmDysdsPlanSaveOp_1", "taxc-itp", new Object[0]), taxationsysName));
                        }
                    }
                }
            }
        });
    }

}
