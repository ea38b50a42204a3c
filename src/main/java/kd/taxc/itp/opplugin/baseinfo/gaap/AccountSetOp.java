/*
 * Rejects an account conversion plan whose org rows break one of three rules: the org is not in
 * the permitted org list, the org already belongs to another enabled plan, or the same org appears
 * twice in the plan. The permitted org ids and all enabled plans are loaded once in
 * onAddValidators, before the validator is added. The anonymous validator then reuses both for
 * every entity it checks. Each entity gets at most one error, because every failed rule breaks out
 * of the row loop.
 */
package kd.taxc.itp.opplugin.baseinfo.gaap;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

/**
 * @description：科目转换方案校验
 */
public class AccountSetOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //查询参与核算组织
        List<Long> validOrgIds = ItpTaxOrgCommonBusiness.queryOrgIdByViewWithPerm("10");
		// 2、除本身方案以外所有启用的科目转换方案
        DynamicObject[] enableplans =  BusinessDataServiceHelper.load("itp_gaap_accountset",
                "id,groupaccount,localaccount,entryentity.org",
                new QFilter[]{new QFilter("enable","=", Boolean.TRUE)});
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // Each submitted entity is checked on its own, with maps built anew for it.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject curObj = dataEntity.getDataEntity();
                    String groupaccount = curObj.getString("groupaccount");
                    String localaccount = curObj.getString("localaccount");
                    DynamicObjectCollection colls = (DynamicObjectCollection) curObj.get("entryentity");
                    // 其他组织
                    Map<String, String> isExistByenableIdsMap = new HashMap<>(12);
                    // Maps each org id, as text, to its org number across all other enabled plans.
                    // When two plans hold the same org, the later plan's number wins, which only
                    // changes the message text.
                    for (DynamicObject enableplan : enableplans) {
                       // Ids are compared as strings, so a plan whose id matches none of the
                       // loaded ones is compared with every enabled plan.
                       if(enableplan.getString("id").equalsIgnoreCase(curObj.getString("id"))){
                           continue;
                       }
                       DynamicObjectCollection orgColls = (DynamicObjectCollection) enableplan.get("entryentity");
                        for (DynamicObject orgColl : orgColls) {
                            isExistByenableIdsMap.put(orgColl.getString("org.id"), orgColl.getString("org.number"));
                        }
                    }
                    Map<String, Integer> enableplansMap = new HashMap<>(12);
                    for (DynamicObject enableplan : enableplans) {
                        if(enableplan.getString("id").equalsIgnoreCase(curObj.getString("id"))){
                            continue;
                        }
                        StringBuilder accountPair = new StringBuilder(enableplan.getString("groupaccount")).append("_").append(enableplan.getString("localaccount"));
                        if(enableplansMap.containsKey(accountPair.toString())){
                            enableplansMap.put(accountPair.toString(),enableplansMap.get(accountPair.toString())+1);
                        }else{
                            enableplansMap.put(accountPair.toString(),1);
                        }
                    }
                    Set<Long> orgids = new HashSet<>(12);
                    // Rules run in this order per row: permission, held by another plan, repeated
                    // in this plan. The first failure ends the loop, so later rows are not
                    // checked.
                    for (DynamicObject coll : colls) {
                        long orgId = coll.getLong("org.id");
                        // Same as orgId == 0; rows whose org id reads as 0 are passed over and
                        // never added to orgids.
                        if("0".equalsIgnoreCase(String.valueOf(orgId))){
                            continue;
                        }
                        // 3.3 当前系统正常启用且登录用户有权限的核算组织
                        if(!validOrgIds.contains(orgId)){
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("组织%s不可用或无权限。",
                                    "AccountSetOp_0", "taxc-itp" , new Object[0] ),
                                    coll.getString("org.number")));
                            break;
                        }
                        // 3.1 其他启用的科目转换方案已存在该组织
                        if(isExistByenableIdsMap.containsKey(String.valueOf(orgId))){
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("核算组织%s已存在一个可用的方案。",
                                    "AccountSetOp_1", "taxc-itp" , new Object[0] ),
                                    isExistByenableIdsMap.get(String.valueOf(orgId))));
                            break;
                        }
                        // Example: rows for orgs 5, 7, 5. The third row finds 5 already recorded
                        // and fails, naming the org number from that row.
                        if(orgids.contains(orgId)){
                            addErrorMessage(dataEntity, String.format( ResManager.loadKDString("重复导入核算组织%s。", "AccountSetOp_3",
                                    "taxc-itp" , new Object[0] ),coll.getString("org.number")));
                            break;
                        }
                        // Added only after the row passes both earlier rules.
                        orgids.add(orgId);
                    }
                }
            }
        });
    }
}
