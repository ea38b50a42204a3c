/*
 * Checks, for the plans an operation acts on, that no two plans for the same taxation system and
 * org have overlapping validity periods. It reloads the plans by the ids of the submitted
 * entities. It then fetches all plans of their taxation systems as a map keyed
 * "taxationsysId_orgId", each entry holding plan id to start and end dates. A plan is compared
 * only with entries met before its own id in that inner map, and each processed org is then
 * written into the map so later plans in the batch compare against it. Errors gather per plan id
 * and are raised as fatal errors at the end.
 */
package kd.taxc.itp.opplugin.baseinfo.notconfimdysds;

import java.util.ArrayList;
import java.util.Date;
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
import kd.taxc.itp.business.baseinfo.NotConfirmDysdsPlanBussiness;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class NotConfirmDysdsPlanOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // 4. 获取并编辑表单数据
                Set<Long> taxationsysIdList = new HashSet<>(2);
                // Collected first so the plans are read in one query. The reloaded rows, not the
                // submitted entities, supply the dates and org rows checked below.
                List <Long> idList = new ArrayList<>(12);
                // 获取错误提示
                Map<String, String> errorMsgMap = new HashMap<>(12);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    idList.add(dataEntity.getDataEntity().getLong("id"));
                }
                DynamicObject[] dynamicObjects =
                        NotConfirmDysdsPlanBussiness.queryNotConfirmDysdsPlanById(idList);
                // Distinct taxation system ids, so the following query gets no repeats.
                if (ObjectUtils.isNotEmpty(dynamicObjects) ){
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        taxationsysIdList.add(dynamicObject.getLong("taxationsys.id"));
                    }
                }
                //查询所有方案
                Map<String, Map<String, ImmutablePair<Date, Date>>> planMap = NotConfirmDysdsPlanBussiness.queryNotConfirmDysdsPlanOrderByTaxationsys(new ArrayList<Long>(taxationsysIdList));
                // 核心校验逻辑
                for (DynamicObject dynamicObject : dynamicObjects) {
                    String id = dynamicObject.getString("id");
                    long taxationsysId = dynamicObject.getLong("taxationsys.id");
                    Date startdate = dynamicObject.getDate("startdate");
                    Date enddate = dynamicObject.getDate("enddate");
                    DynamicObjectCollection entryentity_org = dynamicObject.getDynamicObjectCollection("entryentity_org");
                    if(ObjectUtils.isNotEmpty( entryentity_org)){
                        for (DynamicObject orgRow : entryentity_org) {
                            String orgId = orgRow.getString("org.id");
                            // Built like the planMap keys: the long id and the org id text joined
                            // with a single underscore.
                            String mapkey = taxationsysId+"_"+orgId;
                            boolean overlapFound= false;
                            // 判断是否和已存在的方案有效期重叠
                            if(planMap.containsKey(mapkey)){
                                Map<String, ImmutablePair<Date, Date>> map = planMap.get(mapkey);
                                if(ObjectUtils.isNotEmpty( map)){
                                    for (Map.Entry<String, ImmutablePair<Date, Date>> next : map.entrySet()) {
                                        String nextKey = next.getKey();
                                        // 遇到当前方案自身时，结束比较
                                        if(nextKey.equalsIgnoreCase(id)){
                                            // Only plans iterated before the current one are
                                            // compared, so the result follows the iteration order
                                            // of the returned map. The next org rows are still
                                            // compared.
                                            break;
                                        }
                                        ImmutablePair<Date, Date> nextValue = next.getValue();
                                        Date left = nextValue.left;
                                        Date right = nextValue.right;
                                        // 1、两者截止日期都为空，不允许添加
                                        boolean noOverlap  = true;
                                        // When both periods are open-ended, they are always
                                        // treated as overlapping, whatever the start dates.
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
                                            // Keyed by plan id. Because overlapFound stops the loops, a
                                            // plan gets at most one message here.
                                            errorMsgMap.put(dynamicObject.getString("id"), ResManager.loadKDString("在相同有效期内，同一个税务组织不能设置多个方案。",
                                                    "NotConfirmDysdsPlanOp_0",
                                                    "taxc-itp",
                                                    new Object[0] ));
                                            overlapFound = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // 1.1、 将当前方案加入对应mapkey，供后续方案比较。
                            ImmutablePair<Date, Date> immutablePair = ImmutablePair.of(startdate, enddate);
                            if(planMap.containsKey(mapkey)){
                                Map<String, ImmutablePair<Date, Date>> map = planMap.get(mapkey);
                                // Keeps an entry already present for this id, such as the plan's
                                // own stored one, instead of replacing it.
                                if(!map.containsKey(id) ){
                                    map.put(id,immutablePair);
                                }
                            }else {
                                Map<String, ImmutablePair<Date, Date>> map = new HashMap<>(2);
                                map.put(id,immutablePair);
                                // Adds a key the query did not return, so a later plan in this
                                // batch for the same taxation system and org sees this one.
                                planMap.put(mapkey,map);
                            }
                            // overlapFound is set on a conflict. It stops the remaining org rows of this
                            // plan, after the current org has been recorded.
                            if(overlapFound){
                                break;
                            }
                        }
                    }
                }
                // 6、对错误提示信息进行编辑
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    String id = dataEntity.getDataEntity().getString("id");
                    if(errorMsgMap.containsKey(id)){
                        addFatalErrorMessage(dataEntity, errorMsgMap.get(id));
                    }
                }
            }
        });
    }
}
