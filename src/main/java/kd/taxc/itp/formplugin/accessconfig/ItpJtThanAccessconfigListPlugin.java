/*
 * Drives a list of access configuration rules: it sets the default taxation-system filter, passes
 * an org id and rule type to bill forms opened from the share, private and copy buttons, checks
 * selections before the enable and shared-plan actions, and adds chosen rules to shared plans.
 * beforeItemClick caches the clicked button key in the page cache, and beforeShowBill reads that
 * key to pick the org id and rule type, then clears it. The shared-plan action runs in three
 * steps: beforeItemClick checks the selected rows, afterDoOperation opens a plan list for the
 * rows' one taxation system, and closedCallBack writes the rules into the returned plans and saves
 * them.
 */
package kd.taxc.itp.formplugin.accessconfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ItpJtThanAccessconfigListPlugin extends AbstractListPlugin {


    /**
     * Toolbar key of the shared-rule button; a bill opened from it gets rule type "public".
     */
    private static final String TBL_SHARE="tblshare";

    /**
     * Toolbar key of the private-rule button; a bill opened from it gets an org id but no rule
     * type.
     */
    private static final String TBL_PRIUSE="tblpriuse";

    /**
     * Toolbar key of the copy button, and also the page-cache key that holds the org id of the row
     * being copied.
     */
    private static final String TBL_COPY="tblcopy";

    /**
     * Toolbar item key checked in beforeItemClick, and also the action id of the plan list's close
     * callback.
     */
    private static final String SPECIFIEDSHARING="specifiedsharing";

    private static final String TBLENABLE = "tblenable";

    /**
     * Operation key checked in afterDoOperation; it differs from the toolbar item key above only
     * by the underscore.
     */
    private static final String SPECIFIED_SHARING = "specified_sharing";

    private static final String PUBLIC = "public";

    private static final String NEW_TYPE="newtype";

    /**
     * Serves both as the enabled value of a row's enable field and as the flag written to the page
     * cache.
     */
    private static final String ONE="1";


    /**
     * Only the common filter on "taxationsys.name" is touched; it defaults to the id of the
     * taxation system looked up by the CHN mapping number.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        for (FilterColumn column : filterColumnList) {
            if ("taxationsys.name".equals(column.getFieldName())) {
                DynamicObject dynamicObject = ItpTaxationsysCommonBusiness.querySingleTaxAtionsysByNum(TaxationsysMappingEnum.CHN.getNumber());
                //删除后，不赋默认值。
                if (!ObjectUtils.isEmpty(dynamicObject) && StringUtils.isNotEmpty(dynamicObject.getString("name"))) {
                    // The default is the system's id, not its name, even though the column is a
                    // name field.
                    column.setDefaultValues(new Object[]{dynamicObject.getString("id")});
                }
            }
        }
    }


    /**
     * Reads the button key cached by beforeItemClick to choose which org id the new bill receives,
     * then sets the rule type from that key or from the focused row.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        String newtype = this.getPageCache().get(NEW_TYPE);
        String oid = null;
        if(newtype != null) {
            if(TBL_SHARE.equalsIgnoreCase(newtype) || TBL_PRIUSE.equalsIgnoreCase(newtype) ) {
                // Marks in the page cache, under the button key itself, that this button opened a
                // bill.
                this.getPageCache().put(newtype, ONE);
                // Example: a list filtered to org [123] yields "123"; a filter on two orgs, or
                // none, leaves oid null.
                List<Object> orgid = this.getControlFilters().getFilter("org.id");
                //多组织时 id 可能为空,否则取单组织
                oid = (orgid != null && orgid.size() == 1 && !"".equalsIgnoreCase(orgid.get(0).toString())) ? String.valueOf(orgid.get(0)) : null;
            }
            else if(TBL_COPY.equalsIgnoreCase(newtype) ) {
                //缓存复制的组织id
                oid = this.getPageCache().get(TBL_COPY);
            }
            //如果新增的组织，不在当前用户组织范围内,组织id置空
            if (oid != null) {
                // The org is kept only if it is one of the tax orgs the current user has
                // permission on; otherwise the bill gets a null org and a "setnull" flag.
                List<Long> taxOrgList = ItpTaxOrgCommonBusiness.queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
                if (!taxOrgList.contains(Long.parseLong(oid))) {
                    oid = null;
                    e.getParameter().setCustomParam("setnull", true);
                }
            }
            // Always passed once a button key was cached, even when it is null.
            e.getParameter().setCustomParam("orgid", oid);
            // Writes null over the cached key, so a bill opened later without one of these buttons
            // takes the branch that reads the focused row.
            this.getPageCache().put(NEW_TYPE, null);
        }
        if (newtype != null) {
            // The private button sets no rule type here; share sets "public", and copy or any
            // other bill open takes the type from the focused row.
            if (newtype.equalsIgnoreCase(TBL_SHARE)) {
                e.getParameter().getCustomParams().put("ruletype", PUBLIC);
            } else if (newtype.equalsIgnoreCase(TBL_COPY)) {
                //复制自用时，需要判断被复制行的ruletype
                setRuleType(e);
            }
        } else {
            //复制时，需要判断被复制行的ruletype
            setRuleType(e);
        }

    }

    /**
     * Passes on the rule type of the selected row whose id matches the focused row; if the focused
     * row is not selected, no rule type is set.
     */
    private void setRuleType(BeforeShowBillFormEvent e) {
        DynamicObject[] selectRowsDetails = this.getSelectRowsDetail();
        if (!ObjectUtils.isEmpty(selectRowsDetails)) {
            // The cast requires the list's primary key to be a Long.
            Long focusRowPkId = (Long) getFocusRowPkId();
            for (DynamicObject selectRowsDetail : selectRowsDetails) {
                // The Long is unboxed here, so the ids are compared by value.
                if (selectRowsDetail.getLong("id") == focusRowPkId) {
                    String ruletype = selectRowsDetail.getString("ruletype");
                    e.getParameter().getCustomParams().put("ruletype", ruletype);
                }
            }
        }
    }


    /**
     * Guards toolbar clicks: it caches the button key for beforeShowBill, and for the shared-plan
     * and enable buttons it cancels the click when the selection breaks a rule.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // 共享方案、自用方案与复制按钮
        if (StringUtils.equalsIgnoreCase(itemKey, TBL_SHARE) || StringUtils.equalsIgnoreCase(itemKey, TBL_PRIUSE) || StringUtils.equalsIgnoreCase(itemKey, TBL_COPY)) {
            //缓存 newtype的值,用于beforeShowBill事件赋值
            this.getPageCache().put(NEW_TYPE, itemKey);

            // 当执行复制时
            if (StringUtils.equalsIgnoreCase(itemKey, TBL_COPY) && this.getSelectRowsDetail() != null && this.getSelectRowsDetail().length == 1) {
                // 则缓存起始的组织id
                this.getPageCache().put(TBL_COPY, String.valueOf(this.getSelectRowsDetail()[0].get("org.id")));
            } else if (StringUtils.equalsIgnoreCase(itemKey, TBL_COPY)) {
                // Otherwise an earlier copy's org is dropped.
                this.getPageCache().put(TBL_COPY, null);
            }

        } else if (StringUtils.equalsIgnoreCase(itemKey, SPECIFIEDSHARING)) {
            // With nothing selected, the click is cancelled before any row is loaded.
            if (this.getSelectedRows().isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ItpJtThanAccessconfigListPlugin_0", "taxc-itp", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject[] dynamicObjects = getSelectRowsDetail();
            // Each row is checked; a row that is not enabled shows the first tip and skips the
            // rule-type check for that row, but the loop still goes on to the other rows.
            Arrays.stream(dynamicObjects).forEach(row -> {
                //启用的才能指定共享方案
                if (!StringUtils.equalsIgnoreCase(row.getString("enable"), ONE)) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有可用的数据才能指定共享方案，请重新选择。", "ItpJtThanAccessconfigListPlugin_1", "taxc-itp", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                //只有可分配才能指定共享方案
                if (!StringUtils.equalsIgnoreCase(row.getString("ruletype"), PUBLIC)) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有可分配规则才能指定共享方案，请重新选择。", "ItpJtThanAccessconfigListPlugin_2", "taxc-itp", new Object[0]));
                    evt.setCancel(true);
                }
            });
        } else if (StringUtil.equalsIgnoreCase(itemKey, TBLENABLE)) {
            // Enabling is checked only when at least one selected row has the "private" rule type;
            // a selection of public rules alone passes.
            DynamicObject[] selectedRows = this.getSelectRowsDetail();
            //自用规则选中的id
            Set<Long> privateSet = new HashSet<>();
            for (DynamicObject o:selectedRows){
                if (StringUtil.equalsIgnoreCase(o.getString("ruletype"),"private")){
                    privateSet.add(o.getLong("id"));
                }
            }
            if (!privateSet.isEmpty()){
                // All selected rows widen the id set. This excludes every selected row from the
                // "other rows" check below. The private ruletype filter keeps public rows out of
                // both queries.
                Arrays.stream(selectedRows).forEach(o -> {
                    privateSet.add(o.getLong("id"));
                });
                // The status, rule-type and not-in filters are shared by every exists query below.
                QFilter status = new QFilter("enable", QCP.equals, Boolean.TRUE);
                QFilter ruletype = new QFilter("ruletype", QCP.equals, "private");
                QFilter noInid=new QFilter("id",QCP.not_in,privateSet.toArray());
                QFilter inIdQ= new QFilter("id",QCP.in,privateSet.toArray());
                DataSet dataSet = QueryServiceHelper.queryDataSet("accessconfigList", "itp_jtthan_accessconfig",
                        "org.id org,accessproject.id accessproject", new QFilter[]{inIdQ, ruletype}, null);
                // Counts selected private rows per (org, project) pair. Example: two selected
                // private rows both with org 10 and project 20 give a total of 2, so the click is
                // cancelled.
                DataSet smartGroupByDataSet = dataSet.groupBy(new String[]{"org", "accessproject"}).count("total").finish();
                while (smartGroupByDataSet.hasNext()) {
                    Row row = smartGroupByDataSet.next();
                    if (row.getInteger("total") > 1) {
                        this.getView().showErrorNotification(ResManager.loadKDString("创建组织和取数项目相同时，自用规则不允许同时启用多条，请重新选择。", "ItpJtThanAccessconfigListPlugin_3", "taxc-itp", new Object[0]));
                        evt.setCancel(true);
                        // Both data sets are closed before the early return, as they are on the
                        // normal path.
                        dataSet.close();
                        smartGroupByDataSet.close();
                        return;
                    }
                }
                dataSet.close();
                smartGroupByDataSet.close();
                // Enabled private rows outside the selection that share both the org and the project
                // of one selected row block the enable.
                boolean exists = Arrays.stream(selectedRows).anyMatch(o -> QueryServiceHelper.exists("itp_jtthan_accessconfig", new QFilter[]{status, ruletype, noInid,
                        new QFilter("org", QCP.equals, o.getLong("org.id")), new QFilter("accessproject", QCP.equals, o.getLong("accessproject.id"))}));
                if (exists){
                    this.getView().showErrorNotification(ResManager.loadKDString("创建组织和取数项目相同时，自用规则不允许同时启用多条，请重新选择。", "ItpJtThanAccessconfigListPlugin_3", "taxc-itp", new Object[0]));
                    evt.setCancel(true);
                }

            }

        }
    }

    /**
     * Runs only after a successful shared-plan operation, and opens the shared-plan list as a
     * lookup.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        if (SPECIFIED_SHARING.equalsIgnoreCase(evt.getOperateKey()) && evt.getOperationResult().isSuccess()) {
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("itp_jtthan_shardingplan", true);
            ListSelectedRowCollection accessConfigRows = this.getSelectedRows();
            List<Long> ids = new ArrayList<>();
            for (ListSelectedRow accessConfigRow : accessConfigRows) {
                ids.add((Long) accessConfigRow.getPrimaryKeyValue());
            }

            // Reloads the selected rows only for their taxation system, since the plan list is
            // filtered by it.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("itp_jtthan_accessconfig", "id,taxationsys.id", new QFilter[]{new QFilter("id", QCP.in, ids)});

            Set<Long> taxationsysIds = dynamicObjects.stream().map(m -> m.getLong("taxationsys.id")).collect(Collectors.toSet());
            // Exactly one distinct system is allowed. Example: rows under systems A and B give a
            // set of size 2, an error shows, and no list opens.
            if (taxationsysIds.size() != 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("税收制度只能选择一个。", "ItpJtThanAccessconfigListPlugin_4", "taxc-itp", new Object[0]));
                return;
            }
            // Any row's system serves here, since all of them are the same after the check above.
            QFilter filter = new QFilter("taxationsys", QCP.equals, dynamicObjects.get(0).getLong("taxationsys.id"));
            listShowParameter.getListFilterParameter().setFilter(filter);
            //close call back
            listShowParameter.setCloseCallBack(new CloseCallBack(this, SPECIFIEDSHARING));
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * Handles the plans picked in the shared-plan list: each plan gains the selected rules it
     * lacks, unless a rule in it already has the same project name.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), SPECIFIEDSHARING)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Any other return data, such as a null when the list closes without a pick, leaves
            // the plans unchanged.
            if (returnData instanceof ListSelectedRowCollection) {
                //返回消息
                StringBuilder message = new StringBuilder();

                ListSelectedRowCollection returnDataRows = (ListSelectedRowCollection) returnData;
                // The list selection is read again here, so it must still hold the rules chosen
                // before the plan list opened.
                ListSelectedRowCollection accessConfigRows = this.getSelectedRows();

                DynamicObject[] objects = BusinessDataServiceHelper.load(
                        returnDataRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(),
                        EntityMetadataCache.getDataEntityType("itp_jtthan_shardingplan"));
                Arrays.stream(objects)
                        .forEach(planObject -> {
                            DynamicObjectCollection ruleCollection = planObject.getDynamicObjectCollection("ruleentity");
                            // Rule ids are captured before any rows are added in this plan's pass;
                            // the project names also take those of the rules added.
                            List<Long> rules = ruleCollection.stream().map(o -> o.getLong("rule.id")).collect(Collectors.toList());
                            List<String> projectNames = ruleCollection.stream().map(o -> o.getString("rule.accessproject.name")).collect(Collectors.toList());


                            // The selected rules and their project names are loaded again for
                            // every plan.
                            List<Long> seletRules = accessConfigRows.stream().map(o -> (Long) o.getPrimaryKeyValue()).collect(Collectors.toList());
                            // Rules the plan held before this pass; they are reported below by
                            // number.
                            List<Long> existsRules = (List<Long>) CollectionUtils.intersection(rules, seletRules);

                            DynamicObject[] selRules = BusinessDataServiceHelper.load(seletRules.toArray(),
                                    EntityMetadataCache.getDataEntityType("itp_jtthan_accessconfig"));

                            //缓存一下，取数项目名称
                            Map<Long, String> projectNameByRuleId = new HashMap<>(8);
                            Arrays.stream(selRules).forEach(o -> {
                                projectNameByRuleId.put(o.getLong("id"), o.getString("accessproject.name"));
                            });
                            accessConfigRows.forEach(o -> {
                                Long id = (Long) o.getPrimaryKeyValue();

                                // A rule is added only if the plan does not already hold it and no
                                // rule in the plan, existing or just added, has the same project name.
                                if (!rules.contains(id) && !projectNames.contains(projectNameByRuleId.get(id))) {
                                    ruleCollection.addNew().set("rule", o.getPrimaryKeyValue());
                                }

                                // A name clash with a rule in the plan is reported and the rule is
                                // left out of this plan.
                                if (!rules.contains(id) && projectNames.contains(projectNameByRuleId.get(id))) {
                                    message.append(String.format(ResManager.loadKDString("共享方案:“%1$s”,存在相同的取数项目:%2$s。", "ItpJtThanAccessconfigListPlugin_5", "taxc-itp", new Object[0]), planObject.getString("name"), projectNameByRuleId.get(id)));
                                    message.append("\r\n");
                                }
                                // Whether held, added or refused, the rule's project is in the plan now.
                                projectNames.add(projectNameByRuleId.get(id));
                            });
                            // The loop runs over the updated entries, but rules added in this pass
                            // are not in existsRules, so only rules already held are listed.
                            if (!existsRules.isEmpty()) {
                                List<String> messages = new ArrayList<>();
                                ruleCollection.forEach(o -> {
                                    if (existsRules.contains(o.getLong("rule.id"))) {
                                        messages.add(o.getString("rule.number"));
                                    }
                                });
                                message.append(String.format(ResManager.loadKDString("共享方案:“%1$s”,已配置规则:%2$s。", "ItpJtThanAccessconfigListPlugin_6", "taxc-itp", new Object[0]), planObject.getString("name"), String.join(", ", messages)));
                                message.append("\r\n");
                            }
                        });
                // Every returned plan is saved, including those left unchanged.
                SaveServiceHelper.save(objects);
                // Any clash or already-configured message turns the result into a tip listing them
                // all; otherwise success is shown.
                if (StringUtils.isNotBlank(message)) {
                    this.getView().showTipNotification(message.toString());
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("指定共享方案成功。", "ItpJtThanAccessconfigListPlugin_8", "taxc-itp", new Object[0]));
                }
            }
        }
    }


    /**
     * Loads the full access configuration rows for the list's current selection, in one load call
     * per use.
     */
    private DynamicObject[] getSelectRowsDetail() {
        return BusinessDataServiceHelper.load(
                this.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(),
                EntityMetadataCache.getDataEntityType("itp_jtthan_accessconfig"));
    }
}
