/*
 * Configures the multi-query list that compares accrual and declaration reports. Filter defaults
 * come from the caller's custom params, and the comparison-type selector is hidden when the
 * default tax org's parameter jtsdshjsbd is "tsbd". The selected row's fields are passed on under
 * new custom-param keys. The base list plugin calls the overridden getters for the model number
 * and for the two template types.
 */
package kd.taxc.itp.formplugin.jtysbthan;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;
import kd.taxc.itp.formplugin.declarereport.AbstractItpDeclareReportMultiListPlugin;

public class AccrualDeclareThanMultiQueryListPlugin extends AbstractItpDeclareReportMultiListPlugin {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The base class sets up the filter container first, so the defaults assigned below take
        // effect after its setup.
        super.filterContainerInit(args);
        // These are the params the caller passed when opening the list. A key the caller omitted
        // reads as null and leaves that column without a default.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        FilterContainerInitEvent contInitEvent = args.getFilterContainerInitEvent();
        List<FilterColumn> filterColumnList = contInitEvent.getCommonFilterColumns();
        List<FilterColumn> schemeColumnList = contInitEvent.getSchemeFilterColumns();

        List<String> typeList = this.getTemplateTypeList();
        List<ComboItem> combos = new ArrayList<>(typeList.size());
        for (FilterColumn column : filterColumnList) {
            //设置税收制度默认值
            if ("taxsystem.name".equals(column.getFieldName())) {
                CommonFilterColumn typeColumn = ((CommonFilterColumn) column);
                column.setDefaultValue("1");
                // Input is made mandatory only when nolimit is exactly the string "false"; an
                // absent or any other value leaves the filter optional.
                String nolimit = (String) customParams.get("nolimit");
                if ("false".equals(nolimit)) {
                    typeColumn.setMustInput(true);
                }
            }
            //账套类型默认值
            if ("accountsettype".equals(column.getFieldName())) {
                // The caller's accountsettype value becomes the account-set-type filter's default.
                String accountsettype = (String)customParams.get("accountsettype");
                column.setDefaultValue(accountsettype);
            }
            if ("billstatus".equals(column.getFieldName())) {
                // The caller's billstatus value becomes the bill-status filter's default.
                String billstatus = (String)customParams.get("billstatus");
                column.setDefaultValue(billstatus);
            }
        }

        // Scheme columns are scanned separately from common columns, and the loop stops at the
        // first taxsystem.name column it finds.
        for (FilterColumn column : schemeColumnList) {
            //设置税收制度下拉项
            if ("taxsystem.name".equals(column.getFieldName())) {
                SchemeFilterColumn typeColumn = (SchemeFilterColumn) column;
                typeColumn.setComboItems(combos);
                break;
            }
        }
    }

    public void afterCreateNewData(EventObject e) {
        // The default tax org is resolved from the request's org and user. A null result means the
        // user has no usable tax org, so an error is shown and the comparison-type selector stays
        // visible.
        Long defaultOrgId = ItpTaxOrgCommonBusiness.getParameterSettingValueDefaultOrgId(RequestContext.get().getOrgId(), RequestContext.get().getCurrUserId());
        if (defaultOrgId == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有可用的税务组织，请前往基础资料进行配置或联系管理员。", "AccrualDeclareThanMultiQueryListPlugin_12", "taxc-itp", new Object[0]));
            return;
        }

        // The parameter is read for that default org; the case-insensitive match means "TSBD" also
        // hides the selector, while a null value leaves it shown.
        String parameterValue = (String) SystemParamUtil.getAppParameter("itp", "jtsdshjsbd", defaultOrgId);
        if("tsbd".equalsIgnoreCase(parameterValue)){
            this.getView().setVisible(false,"comparisontype");//隐藏选择框

        }
    }

    @Override
    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {
        // Maps row fields to the keys the opened report expects: billstatus becomes papers_status,
        // taxsystem becomes taxationsys, accountsettype becomes zt_type, and remarks becomes
        // comment.
        customParams.put("papers_status", object.get("billstatus"));
        // The tax-system reference is passed as its numeric id, not as the object.
        customParams.put("taxationsys", ((DynamicObject) object.get("taxsystem")).getLong("id"));
        customParams.put("zt_type", object.getString("accountsettype"));
        customParams.put("comment", object.getString("remarks"));
        customParams.put("comparisontype", object.getString("comparisontype"));

    }

    @Override
    public String getModelNumber() {
        // The report model number comes from the TSD001 entry of MultiTableEnum.
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    protected List<String> getTemplateTypeList() {
        // Exactly two template types are returned, the bd and jt variants of jtysbbd.
        List<String> types = new ArrayList<>(2);
        types.add("jtysbbd_bd");
        types.add("jtysbbd_jt");
        return types;
    }
}
