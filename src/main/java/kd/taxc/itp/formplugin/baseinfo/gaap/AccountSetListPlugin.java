/*
 * Checks a batch enable of itp_gaap_accountset plans and cancels it on any conflict. First it
 * indexes every enabled plan by org id and by its group/local account pair. Then it walks the
 * selected plans that are still disabled. Each one is checked against the enabled plans and
 * against the selected plans before it. All failure texts are collected into one builder. If
 * anything was collected, the operation is cancelled and the messages are shown.
 */
package kd.taxc.itp.formplugin.baseinfo.gaap;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.itp.common.constant.GaapConstant;
import kd.taxc.itp.common.util.DealMessageUtils;

/**
 * 集团账簿设置
 *
 */
public class AccountSetListPlugin extends AbstractListPlugin {
    /**
     * 其中一个启用判断: 1，查询已启用的方案。 2，循环查询未启用的方案
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only status-convert operations with the "enable" key are checked.
        if (args.getSource() instanceof StatusConvert) {
            if ("enable".equalsIgnoreCase(((StatusConvert) args.getSource()).getOperateKey())) {
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
                // Loads all enabled plans, not only the selected ones.
                DynamicObject[] enableplans = BusinessDataServiceHelper.load("itp_gaap_accountset",
                        "id,groupaccount,localaccount,entryentity.org",
                        new QFilter[] { new QFilter("enable", "=", Boolean.TRUE) });
                Map<String,String> isExistByenableIdsMap = new HashMap<>(12);
                for(DynamicObject enableplan : enableplans){
                    DynamicObjectCollection orgColls = enableplan.getDynamicObjectCollection("entryentity");
                    for(DynamicObject orgColl : orgColls){
                        // Maps org id to org number so messages can name the org; a repeated org
                        // id simply overwrites.
                        isExistByenableIdsMap.put(orgColl.getString("org.id"), orgColl.getString("org.number"));
                    }
                }
                Map<String,String> enableplansMap = new HashMap<>(12);
                for(DynamicObject enableplan : enableplans){
                    // The key joins the two account values with "_", for example "10_20".
                    StringBuilder accountPair = new StringBuilder(enableplan.getString("groupaccount")).append("_")
                            .append(enableplan.getString("localaccount"));
                    enableplansMap.put(accountPair.toString(), accountPair.toString());
                }
                DynamicObject[] unenableplans = BusinessDataServiceHelper.load("itp_gaap_accountset",
                        "id,number,groupaccount,localaccount,entryentity.org",
                        new QFilter[] { new QFilter("id", "in", primaryKeyValues).and("enable", "=", Boolean.FALSE) });
                StringBuilder failMessage = new StringBuilder();
                Map<String,String> unableplansMap = new HashMap<>(12);
                Map<String,String> unableplansOrgIdMap = new HashMap<>(12);
                for(DynamicObject unenableplan : unenableplans){
                    StringBuilder accountPair = new StringBuilder(unenableplan.getString("groupaccount")).append("_")
                            .append(unenableplan.getString("localaccount"));
                    // A later selected plan with a pair already taken fails here. Its orgs are
                    // then not registered at all, so later plans are never checked against them.
                    if(unableplansMap.containsKey(accountPair.toString())){
                        failMessage.append(String.format(ResManager.loadKDString("编号%1$s启用失败,集团账簿、本地账簿的组合只能存在一个可用的方案。",
                                "AccountSetListPlugin_2",
                                "taxc-itp", new Object[0]),unenableplan.getString("number"))).append(GaapConstant.SEPARATOR);
                    }else {
                        unableplansMap.put(accountPair.toString(), accountPair.toString());
                        DynamicObjectCollection orgColls = unenableplan.getDynamicObjectCollection("entryentity");
                        for(DynamicObject orgColl : orgColls){
                            String orgKey = orgColl.getString("org.id");
                            // The map also holds this plan's own earlier rows, so one plan listing
                            // the same org twice fails too. The continue skips the enabled-plan
                            // check for that org.
                            if(unableplansOrgIdMap.containsKey(orgKey)){
                                failMessage.append(String.format(ResManager.loadKDString("编号%1$s启用失败,核算组织%2$s已存在一个可用的方案。",
                                        "AccountSetListPlugin_3",
                                        "taxc-itp", new Object[0]),unenableplan.getString("number"),unableplansOrgIdMap.get(orgKey))).append(GaapConstant.SEPARATOR);
                                continue;
                            }else{
                                unableplansOrgIdMap.put(orgKey, orgColl.getString("org.number"));
                            }
                            // The message names the org number recorded from the enabled plan.
                            if(isExistByenableIdsMap.containsKey(orgKey)){
                                failMessage.append(String.format(ResManager.loadKDString("编号%1$s启用失败,核算组织%2$s已存在一个可用的方案。",
                                        "AccountSetListPlugin_3",
                                        "taxc-itp", new Object[0]),unenableplan.getString("number"),isExistByenableIdsMap.get(orgKey))).append(GaapConstant.SEPARATOR);
                            }
                        }
                        // Fails when an already enabled plan uses the same account pair. For
                        // example, enabled C holds "1_2", so selected A with "1_2" fails even if
                        // its orgs are free.
                        if(enableplansMap.containsKey(accountPair.toString())){
                            failMessage.append(String.format(ResManager.loadKDString("编号%1$s启用失败,集团账簿、本地账簿的组合只能存在一个可用的方案。",
                                    "AccountSetListPlugin_2",
                                    "taxc-itp", new Object[0]),unenableplan.getString("number"))).append(GaapConstant.SEPARATOR);
                        }
                    }
                }
                // A single failure cancels the whole batch, including selections that had no
                // conflict. Messages are separated by GaapConstant.SEPARATOR.
                if(failMessage.length()>0){
                    args.setCancel(true);
                    DealMessageUtils.dealMessage(getView(), failMessage);
                }
            }
        }
    }
}
