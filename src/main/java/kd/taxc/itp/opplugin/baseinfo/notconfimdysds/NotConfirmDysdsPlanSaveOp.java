/*
 * Validates plans before they are saved. The start date must be the first day of a month, and the
 * end date must be empty or the last day of a month after the start. Each plan needs at least one
 * org row and one item row, and no validity overlap with stored plans of the same taxation system
 * and org. Stored plans are fetched once for every taxation system in the batch, keyed
 * "taxationsysId_orgId" with plan id to start and end dates. Each entity's own entry is skipped,
 * and entities in the same save are not added to the map, so they are compared only through what
 * the query returned. Messages are collected per plan id and raised as fatal errors after all
 * entities are checked.
 */
package kd.taxc.itp.opplugin.baseinfo.notconfimdysds;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.business.baseinfo.NotConfirmDysdsPlanBussiness;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class NotConfirmDysdsPlanSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // 4. 获取并编辑表单数据
                Set<Long> taxationsysIdList = new HashSet<>(2);
                // 获取错误提示
                Map<String, String> errorMsgMap = new HashMap<>(12);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // Taken from the submitted entities directly, so the dates and org rows
                    // checked below are the values being saved.
                    taxationsysIdList.add(dataEntity.getDataEntity().getLong("taxationsys.id"));
                }
                //查询所有方案 Map<String, ImmutablePair<Date, Date>>  String 为 id
                Map<String, Map<String, ImmutablePair<Date, Date>>> planMap
                        = NotConfirmDysdsPlanBussiness .
                        queryNotConfirmDysdsPlanOrderByTaxationsys(new ArrayList<Long>(taxationsysIdList));
                // 核心校验逻辑
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    String id = dynamicObject.getString("id");
                    long taxationsysId = dynamicObject.getLong("taxationsys.id");
                    Date startdate = dynamicObject.getDate("startdate");
                    Date enddate = dynamicObject.getDate("enddate");
                    //1.1 起始日期必须是月份第一天，截止日期必须是月份最后一天，且起始日期<截止日期
                    if(startdate == null ||
                            !DateUtils.format(DateUtils.getFirstDateOfMonth(startdate)).equalsIgnoreCase(
                                    DateUtils.format(startdate))
                    ){
                       errorMsgMap.put(dynamicObject.getString("id"),
                               ResManager.loadKDString("起始日期必须为月份第一天。",
                                       "NotConfirmDysdsPlanSaveOp_0",
                                       "taxc-itp",
                                       new Object[0] ));
                       // Each date failure skips the remaining checks for this entity, so it
                       // receives only the first date message.
                       continue;
                    }

                    // An empty end date means an open-ended plan and passes.
                    if(enddate != null &&
                            !DateUtils.format(DateUtils.getLastDateOfMonth(enddate)).equalsIgnoreCase(
                            DateUtils.format(enddate))
                    ){
                        errorMsgMap.put(dynamicObject.getString("id"),
                                ResManager.loadKDString("截止日期必须为月份最后一天。",
                                        "NotConfirmDysdsPlanSaveOp_1",
                                        "taxc-itp",
                                        new Object[0] ));
                        continue;
                    }

                    // Equal start and end also fail; a single-month plan passes because its first
                    // day is before its last.
                    if(enddate != null && startdate.getTime() >= enddate.getTime() ){
                        errorMsgMap.put(dynamicObject.getString("id"),
                                ResManager.loadKDString("起始日期不能大于截止日期。",
                                        "NotConfirmDysdsPlanSaveOp_5",
                                        "taxc-itp",
                                        new Object[0] ));
                        continue;
                    }

                    // 1.3、适用组织不能为空，取数项目不能为空
                    DynamicObjectCollection entryentity_org = dynamicObject.getDynamicObjectCollection("entryentity_org");
                    // A missing or empty org entry raises its own message below and skips the item
                    // check.
                    if(ObjectUtils.isNotEmpty( entryentity_org) ){
                        for (DynamicObject orgRow : entryentity_org) {
                            String orgId = orgRow.getString("org.id");
                            String mapkey = taxationsysId+"_"+orgId;
                            // 判断是否和已存在的方案有效期重叠
                            if(planMap.containsKey(mapkey)){
                                Map<String, ImmutablePair<Date, Date>> map = planMap.get(mapkey);
                                if(ObjectUtils.isNotEmpty( map)){
                                    for (Map.Entry<String, ImmutablePair<Date, Date>> next : map.entrySet()) {
                                        String nextKey = next.getKey();
                                        // 编辑时，不需要和自己进行比较
                                        if(nextKey.equalsIgnoreCase(id)){
                                            // Skips the stored entry of the entity being edited;
                                            // for a new entity no stored id matches, so every
                                            // entry is compared.
                                            continue;
                                        }
                                        ImmutablePair<Date, Date> nextValue = next.getValue();
                                        Date left = nextValue.left;
                                        Date right = nextValue.right;
                                        // 1、两者截止日期都为空，不允许添加
                                        boolean noOverlap  = true;
                                        // Two plans without an end date always conflict,
                                        // regardless of where they start.
                                        if(ObjectUtils.isEmpty(enddate)  &&  ObjectUtils.isEmpty(right)  ){
                                            noOverlap = false;
                                        }else if(ObjectUtils.isEmpty(enddate)){
                                            // 2、待保存的只有起始日期, 已存在的有起止日期
                                            if(left.getTime() >= startdate.getTime() || right.getTime() >= startdate.getTime() ){
                                                noOverlap = false;
                                            }
                                        }else if(ObjectUtils.isEmpty(right)){
                                            // 2、待保存的有起止日期, 已存在的只有起始日期
                                            if(startdate.getTime() >= left.getTime() || enddate.getTime() >= left.getTime() ){
                                                noOverlap = false;
                                            }
                                        }else {
                                            // 3、待保存的日期和已存在的日期都有起止日期
                                            // 3.1 待保存的日期范围有交集，校验不通过
                                            if( (( ( enddate.getTime() >= left.getTime() && enddate.getTime() <= right.getTime() ) || (right.getTime() >= startdate.getTime() && right.getTime() <= enddate.getTime())  )) &&
                                                    (startdate.getTime() >= left.getTime()
                                                            ||
                                                            enddate.getTime() >= left.getTime())){
                                                noOverlap = false;
                                            }
                                        }
                                        if(!noOverlap){
                                            errorMsgMap.put(dynamicObject.getString("id"),
                                                    ResManager.loadKDString("在相同有效期内，同一个税务组织不能设置多个方案。",
                                                    "NotConfirmDysdsPlanSaveOp_2", "taxc-itp", new Object[0] ));
                                            // Stops comparing this org after the first conflict.
                                            // The loop then moves to the next org row, which may
                                            // write the same message again.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }else{
                        errorMsgMap.put(dynamicObject.getString("id"),
                                ResManager.loadKDString("请填写适用组织。",
                                        "NotConfirmDysdsPlanSaveOp_3", "taxc-itp", new Object[0] ));
                        continue;
                    }

                    // Reached only when the dates and org rows passed their checks; an overlap
                    // found above does not stop this check.
                    DynamicObjectCollection entryentity_item = dynamicObject.getDynamicObjectCollection("entryentity_item");
                    if(ObjectUtils.isEmpty( entryentity_item)){
                        errorMsgMap.put(dynamicObject.getString("id"),
                                ResManager.loadKDString("请填写取数项目。",
                                        "NotConfirmDysdsPlanSaveOp_4", "taxc-itp", new Object[0] ));
                        continue;
                    }
                }
                // 6、对错误提示信息进行编辑
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // Entities without a collected message pass this validator.
                    String id = dataEntity.getDataEntity().getString("id");
                    if(errorMsgMap.containsKey(id)){
                        addFatalErrorMessage(dataEntity, errorMsgMap.get(id));
                    }
                }
            }
        });
    }
}
