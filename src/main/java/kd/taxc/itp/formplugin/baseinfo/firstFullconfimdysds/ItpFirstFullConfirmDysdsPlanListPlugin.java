/*
 * Sets the default of this list's taxation-system filter and passes the filtered system on to a
 * new bill opened from the list. The filter default comes from the system looked up by the CHN
 * mapping number. When a new bill opens, the first filtered id that is also a valid taxation
 * system is sent as the "taxationsys" custom parameter, together with billStatus "addNew". The
 * bill plugin in the next file reads both of these in afterCreateNewData.
 */
package kd.taxc.itp.formplugin.baseinfo.firstFullconfimdysds;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;

import org.apache.commons.lang3.StringUtils;

/**
 * 首次全面确认递延所得税取数方案列表插件
 */
public class ItpFirstFullConfirmDysdsPlanListPlugin extends AbstractListPlugin {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        for (FilterColumn column : filterColumnList) {
            // Only the common filter column keyed "taxationsys.name" gets a default; every other
            // column is left unchanged.
            if ("taxationsys.name".equals(column.getFieldName())) {
                //设置过滤条件默认值为中国税收制度
                DynamicObject dynamicObject = ItpTaxationsysCommonBusiness.querySingleTaxAtionsysByNum(TaxationsysMappingEnum.CHN.getNumber());
                // The default is set only when the lookup returns a record with a non-empty name,
                // and the value stored is the record's id, not its name.
                if (!ObjectUtils.isEmpty(dynamicObject) && StringUtils.isNotEmpty(dynamicObject.getString("name"))) {
                    //默认值
                    column.setDefaultValues(new Object[]{dynamicObject.getString("id")});
                }
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Only new-bill openings are handled; edit and view openings get no custom parameters.
        if ("ADDNEW".equalsIgnoreCase(e.getParameter().getBillStatus().toString())) {
            List<Object> taxationsys = getControlFilters().getFilter("taxationsys.id");
            if (org.apache.commons.lang3.ObjectUtils.isNotEmpty(taxationsys)) {
                List<Long> validTaxationsys = ItpTaxationsysCommonBusiness.queryValidTaxationsys();
                for (Object taxation : taxationsys) {
                    if (org.apache.commons.lang3.ObjectUtils.isEmpty(taxation)) {
                        continue;
                    }
                    // Each value is parsed from its string form, so a non-numeric filter value
                    // would throw NumberFormatException here.
                    long taxationsysId = Long.parseLong(taxation.toString());
                    // The first valid id wins and the method returns. For example, with filter
                    // values [5, 9] and valid systems [9], id 5 is skipped and 9 is passed.
                    if (validTaxationsys.contains(taxationsysId)) {
                        e.getParameter().setCustomParam("taxationsys", taxationsysId);
                        e.getParameter().setCustomParam("billStatus", "addNew");
                        return;
                    }
                }
            }
        }

    }
}
