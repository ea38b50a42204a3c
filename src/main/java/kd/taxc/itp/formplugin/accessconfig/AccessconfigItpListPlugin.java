/*
 * List plugin for access-config ("取数配置") records that coordinates several toolbar flows through
 * the page cache and form callbacks. When a new-bill button is clicked, beforeItemClick caches the
 * button key (and, for copy, the source row's org), and beforeShowBill then reads and clears that
 * key to pass an org id and rule type to the opened bill. The specified-sharing flow runs in three
 * steps: beforeItemClick checks the selection, afterDoOperation opens the sharing-plan list for a
 * single taxation system, and closedCallBack merges the chosen rules into each returned plan and
 * saves it. Enabling is blocked when private rules would end up with more than one enabled per org
 * and project.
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

/**
 * @ClassName: AccessconfigItpListPlugin
 * @Description: 取数配置-列表
 */
public class AccessconfigItpListPlugin extends AbstractListPlugin {

    /**
     * The share, private-use and copy item keys double as values stored under NEW_TYPE, and
     * TBL_COPY is also the page-cache key holding the copy source org.
     */
    private static final String TBL_SHARE = "tblshare";
    private static final String TBL_PRIUSE = "tblpriuse";
    private static final String TBL_COPY = "tblcopy";
    /**
     * Toolbar item key for sharing, and also the action id of the sharing-plan list's close
     * callback; SPECIFIED_SHARING below is the operation key checked in afterDoOperation.
     */
    private static final String SPECIFIEDSHARING = "specifiedsharing";
    private static final String TBLENABLE = "tblenable";
    private static final String SPECIFIED_SHARING = "specified_sharing";
    private static final String ITP_INCOME_SHARDINGPLAN = "itp_income_shardingplan";
    private static final String PUBLIC = "public";
    private static final String NEW_TYPE = "newtype";
    private static final String ONE = "1";

    /**
     * Pre-fills the common filter on taxation-system name with the China system's id. This happens
     * only when that record is found and its name is non-empty; other filter columns are left as
     * they are.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        for (FilterColumn column : filterColumnList) {
            if ("taxationsys.name".equals(column.getFieldName())) {
                // 查询是中国税制并返回为默认值
                DynamicObject dynamicObject = ItpTaxationsysCommonBusiness.querySingleTaxAtionsysByNum(TaxationsysMappingEnum.CHN.getNumber());
                if (!ObjectUtils.isEmpty(dynamicObject) && StringUtils.isNotEmpty(dynamicObject.getString("name"))) {
                    column.setDefaultValues(new Object[]{dynamicObject.getString("id")});
                }
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Set by beforeItemClick; null means the bill was not opened through the share,
        // private-use or copy buttons, for example when an existing row is opened.
        String newtype = this.getPageCache().get(NEW_TYPE);
        String oid = null;
        if (newtype != null) {
            if (TBL_SHARE.equalsIgnoreCase(newtype) || TBL_PRIUSE.equalsIgnoreCase(newtype)) {
                this.getPageCache().put(newtype, ONE);
                List<Object> orgid = this.getControlFilters().getFilter("org.id");
                // The org comes from the list's org filter only when it holds exactly one
                // non-blank value: a filter of ["1001"] gives "1001", while ["1001","1002"] or
                // [""] gives null.
                oid = orgid != null && orgid.size() == 1 && !"".equalsIgnoreCase(orgid.get(0).toString()) ? String.valueOf(orgid.get(0)) : null;
            }else if (TBL_COPY.equalsIgnoreCase(newtype)){
                oid= this.getPageCache().get(TBL_COPY);
            }
            // An org the current user has no tax-org permission for is dropped, and the "setnull"
            // flag is passed so the bill can see the org was cleared.
            if (oid != null) {
                List<Long> taxOrgList = ItpTaxOrgCommonBusiness.queryTaxOrgWithPerm(RequestContext.get().getCurrUserId());
                if (!taxOrgList.contains(Long.parseLong(oid))) {
                    oid = null;
                    e.getParameter().setCustomParam("setnull", true);
                }
            }
            e.getParameter().setCustomParam("orgid", oid);
            // Clearing the key ensures that a later open of an existing row does not reuse this
            // new-bill context.
            this.getPageCache().put(NEW_TYPE, null);
        }
        // Share always opens with the public rule type, and copy and ordinary opens take the type
        // from the focused row. Private-use sets no rule type here.
        if (newtype != null){
            if (newtype.equalsIgnoreCase(TBL_SHARE)){
                e.getParameter().getCustomParams().put("ruletype", PUBLIC);
            }else if (newtype.equalsIgnoreCase(TBL_COPY)){
                setRuleType(e);
            }
        }else {
            setRuleType(e);
        }
    }

    /**
     * Reloads the selected rows and copies the ruletype of the row whose id equals the focused
     * row's primary key. Nothing is set when no row is selected or none of them matches.
     */
    private void setRuleType(BeforeShowBillFormEvent e) {
        DynamicObject[] selectRowsDetails = getSelectRowsDetail();
        if (!ObjectUtils.isEmpty(selectRowsDetails)){
            Long focusRowPkId = (Long) this.getFocusRowPkId();
            for (DynamicObject selectRowsDetail : selectRowsDetails) {
                if (selectRowsDetail.getLong("id") == focusRowPkId){
                    String ruletype = selectRowsDetail.getString("ruletype");
                    e.getParameter().getCustomParams().put("ruletype", ruletype);
                }
            }
        }
    }

    /**
     * Runs before toolbar actions; setting cancel on the event stops the action from going ahead.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtils.equalsIgnoreCase(itemKey, TBL_SHARE)
                || StringUtils.equalsIgnoreCase(itemKey, TBL_PRIUSE)
                || StringUtils.equalsIgnoreCase(itemKey, TBL_COPY)) {
            getPageCache().put(NEW_TYPE, itemKey);
            // The copy source org is cached only when exactly one row is selected; otherwise an
            // earlier copy's org is dropped.
            if (StringUtils.equalsIgnoreCase(itemKey, TBL_COPY) && getSelectRowsDetail() != null && getSelectRowsDetail().length == 1) {
                getPageCache().put(TBL_COPY, String.valueOf(getSelectRowsDetail()[0].get("org.id")));
            } else if (StringUtils.equalsIgnoreCase(itemKey, TBL_COPY)) {
                getPageCache().put(TBL_COPY, null);
            }
        } else if (StringUtils.equalsIgnoreCase(itemKey, SPECIFIEDSHARING)) {

            // Sharing needs at least one selected row, otherwise a tip is shown and the action is
            // cancelled.
            if (this.getSelectedRows().isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AccessconfigItpListPlugin_0", "taxc-itp", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 按住Ctrl或Shift多选时,赋值给一个变量
            DynamicObject[] dynamicObjects = getSelectRowsDetail();
            // 循环判断是否可用的数据
            Arrays.stream(dynamicObjects).forEach((row) -> {
                // A row counts as enabled only when its enable value equals "1". The return below
                // leaves only this row's check: the loop moves on to the remaining rows, and each
                // failing row shows its tip again.
                if (!StringUtils.equalsIgnoreCase(row.getString("enable"), ONE)){
                    this.getView().showTipNotification(ResManager.loadKDString("只有可用的数据才能指定共享方案，请重新选择。", "AccessconfigItpListPlugin_1", "taxc-itp", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                if (!StringUtils.equalsIgnoreCase(row.getString("ruletype"), PUBLIC)){
                    this.getView().showTipNotification(ResManager.loadKDString("只有可分配规则才能指定共享方案，请重新选择。", "AccessconfigItpListPlugin_2", "taxc-itp", new Object[0]));
                    evt.setCancel(true);
                }
            });
        } else if (StringUtil.equalsIgnoreCase(itemKey, TBLENABLE)) {
            DynamicObject[] selectedRows = getSelectRowsDetail();
            Set<Long> privateSet = new HashSet<>();
            // Only rules whose type is "private" are subject to the
            // one-enabled-per-org-and-project rule.
            for (DynamicObject o : selectedRows) {
                if(StringUtil.equalsIgnoreCase(o.getString("ruletype"),"private")){
                    privateSet.add(o.getLong("id"));
                }
            }
            // When the selection holds no private rule, enabling goes ahead without either check.
            if(privateSet.isEmpty()){
                return;
            }
            // Every selected row, private or not, is then added. The exists query excludes the
            // whole selection and runs for each selected row's own org and project.
            Arrays.stream(selectedRows).forEach((o) -> {
                privateSet.add(o.getLong("id"));
            });

            // These filters are shared by the grouping query (in-selection, private) and by the
            // per-row exists query (enabled, private, outside the selection).
            QFilter status = new QFilter("enable","=", Boolean.TRUE);
            QFilter ruletype = new QFilter("ruletype","=", "private");
            QFilter noInid = new QFilter("id","not in", privateSet.toArray());
            QFilter inIdQ = new QFilter("id","in", privateSet.toArray());
            //自用规则 按照原始数据ID,取数组织,取数项目查询分组数据
            DataSet dataSet = QueryServiceHelper.queryDataSet("accessconfigList", "itp_accessconfig", "org.id org,accessproject.id accessproject", new QFilter[]{inIdQ, ruletype}, null);
            // Counts the selected private rules per org and project. For example, two selected
            // private rules both on org 10 and project 5 give total 2, so enabling is refused.
            DataSet smartGroupByDataSet = dataSet.groupBy(new String[]{"org", "accessproject"}).count("total").finish();
            while (smartGroupByDataSet.hasNext()){
                Row row = smartGroupByDataSet.next();
                if(row.getInteger("total")>1){
                    getView().showErrorNotification(ResManager.loadKDString("创建组织和取数项目相同时，自用规则不允许同时启用多条，请重新选择。", "AccessconfigItpListPlugin_8", "taxc-itp", new Object[0]));
                    evt.setCancel(true);
                    // Both datasets are closed before the early return, as they are on the normal
                    // path below.
                    dataSet.close();
                    smartGroupByDataSet.close();
                    return;
                }
            }
            dataSet.close();
            smartGroupByDataSet.close();
            //校验是否存在已启用的
            boolean hasExits = Arrays.stream(selectedRows).anyMatch((o) -> QueryServiceHelper.exists("itp_accessconfig", new QFilter[]{status,ruletype,noInid,
                    new QFilter("org","=", o.getLong("org.id")), new QFilter("accessproject","=", o.getLong("accessproject.id"))}));
            // Enabling is refused when an already enabled private rule outside the selection
            // shares any selected row's org and project.
            if(hasExits){
                getView().showErrorNotification(ResManager.loadKDString("创建组织和取数项目相同时，自用规则不允许同时启用多条，请重新选择。", "AccessconfigItpListPlugin_8", "taxc-itp", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // Runs only when the sharing operation itself has succeeded.
        if (SPECIFIED_SHARING.equalsIgnoreCase(evt.getOperateKey()) && evt.getOperationResult()
                .isSuccess()) {
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(ITP_INCOME_SHARDINGPLAN, true);
            ListSelectedRowCollection accessConfigRows = this.getSelectedRows();
            List<Long> ids = new ArrayList<>();
            for (ListSelectedRow accessConfigRow : accessConfigRows) {
                ids.add((Long) accessConfigRow.getPrimaryKeyValue());
            }
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("itp_accessconfig",
                    "id,taxationsys.id",
                    new QFilter[]{new QFilter("id", "in", ids)});
            Set<Long> taxationsysIds = dynamicObjects.stream().map(m->m.getLong("taxationsys.id")).collect(Collectors.toSet());
            // The selected rules must all belong to one taxation system. {A, A} passes; {A, B} or
            // an empty result shows an error and opens no plan list.
            if(taxationsysIds.size()!=1){
                this.getView().showErrorNotification(ResManager.loadKDString("税收制度只能选择一个。",
                        "AccessconfigItpListPlugin_9", "taxc-itp",
                        new Object[0]));
                return;
            }
            // The plan list is limited to plans of that single taxation system.
            QFilter filter = new QFilter("taxationsys", "=",dynamicObjects.get(0).getLong("taxationsys.id"));
            listShowParameter.getListFilterParameter().setFilter(filter);
            // The callback id routes the plan list's return to closedCallBack.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, SPECIFIEDSHARING));
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * 将所选取数规则写入选中的共享方案
     *
     * @param closedCallBackEvent 关闭事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Other callbacks, and closings that return no row collection (for example, when nothing
        // was chosen), are ignored.
        if (!StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(), SPECIFIEDSHARING)) {
            return;
        }
        Object returnData = closedCallBackEvent.getReturnData();
        if (!(returnData instanceof ListSelectedRowCollection)) {
            return;
        }
        StringBuilder message = new StringBuilder();
        ListSelectedRowCollection returnDataRows = (ListSelectedRowCollection) returnData;
        // 取数规则行ids
        ListSelectedRowCollection accessConfigRows = this.getSelectedRows();
        // Loads the chosen sharing plans in full so their rule entries can be edited and saved.
        DynamicObject[] objects = BusinessDataServiceHelper.load(returnDataRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(), EntityMetadataCache.getDataEntityType(ITP_INCOME_SHARDINGPLAN));
        Arrays.stream(objects).forEach(planObject -> {
            // 已选择的共享方案行
            DynamicObjectCollection ruleCollection = planObject.getDynamicObjectCollection("ruleentity");
            // 已选择的共享方案行规则ids
            List<Long> rules = ruleCollection.stream().map(o -> o.getLong("rule.id")).collect(Collectors.toList());
            //已选择的取数项目名称
            List<String> projectNames = ruleCollection.stream().map(o -> o.getString("rule.accessproject.name")).collect(Collectors.toList());
            // 要指定的共享方案行ids
            List<Long> seletRules = accessConfigRows.stream().map((o) -> (Long) o.getPrimaryKeyValue()).collect(Collectors.toList());
            // 相同的的共享方案行
            List<Long> existsRules = (List<Long>) CollectionUtils.intersection(rules, seletRules);
            //要指定的所有规则
            DynamicObject[] selRules = BusinessDataServiceHelper.load(seletRules.toArray(), EntityMetadataCache.getDataEntityType("itp_accessconfig"));
            // Maps each selected rule id to its access-project name. This map drives both the
            // project-name check and the messages.
            Map<Long, String> projectNameByRuleId = new HashMap<>(8);
            Arrays.stream(selRules).forEach(o -> {
                projectNameByRuleId.put(o.getLong("id"), o.getString("accessproject.name"));
            });
            // A rule is added only when it is not already in the plan and its project name is not
            // already there. An added rule's name joins the names, so a later selected rule with the
            // same project is reported, not added.
            accessConfigRows.forEach((o) -> {
                // Example: a plan already holding a rule for project P1, with rules r5 (P1), r6
                // (P2) and r7 (P2) selected. Here r5 is reported, r6 is added, and r7 is reported
                // because P2 has now joined the names.
                Long id = (Long) o.getPrimaryKeyValue();
                //其他共享方案下不能有相同的取数项目,校验取数项目相同,
                if (!rules.contains(id) && !projectNames.contains(projectNameByRuleId.get(id))) {
                    // The new entry's rule field is set to the selected rule's primary key.
                    ruleCollection.addNew().set("rule", o.getPrimaryKeyValue());
                }
                //其他共享方案下不能有相同的取数项目,校验取数项目相同,
                if (!rules.contains(id) && projectNames.contains(projectNameByRuleId.get(id))) {
                    message.append(String.format(ResManager.loadKDString("共享方案:“%1$s”,存在相同的取数项目:%2$s。", "AccessconfigItpListPlugin_4", "taxc-itp", new Object[0]), planObject.getString("name"),projectNameByRuleId.get(id)));
                    // Messages gather across all plans, one per line, and are shown together at
                    // the end.
                    message.append("\r\n");
                }
                // Whether held, added or refused, the rule's project is in the plan now.
                projectNames.add(projectNameByRuleId.get(id));
            });
            // Selected rules the plan already held are listed by rule number. For example, a plan
            // with rules 1 and 2 and a selection of 2 and 3 reports rule 2's number.
            if (!existsRules.isEmpty()){
                List<String> messages = new ArrayList<>();
                ruleCollection.forEach(o -> {
                    if (existsRules.contains(o.getLong("rule.id"))){
                        // The numbers come from the plan's own entries, so rules added in this
                        // pass are not included.
                        messages.add(o.getString("rule.number"));
                    }
                });
                message.append(String.format(ResManager.loadKDString("共享方案:“%1$s”,已配置规则:%2$s。", "AccessconfigItpListPlugin_5", "taxc-itp", new Object[0]), planObject.getString("name"), String.join(", ", messages)));
                message.append("\r\n");
            }
        });
        // Every loaded plan is saved in one call after all plans have been processed, even when
        // messages were collected; refused rules were simply never added.
        SaveServiceHelper.save(objects);
        // Any collected message replaces the success notice with a tip that lists every refusal.
        if (StringUtils.isNotBlank(message)) {
            this.getView().showTipNotification(message.toString());
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("指定共享方案成功。", "AccessconfigItpListPlugin_7", "taxc-itp", new Object[0]));
        }
    }


    /**
     * 获取所选行明细数据
     *
     * @return DynamicObject[]
     */
    private DynamicObject[] getSelectRowsDetail() {
        // Each call queries the selected access-config records anew from their primary keys, in
        // the order the list reports the selection.
        return BusinessDataServiceHelper.load(this.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(), EntityMetadataCache.getDataEntityType("itp_accessconfig"));
    }

}
