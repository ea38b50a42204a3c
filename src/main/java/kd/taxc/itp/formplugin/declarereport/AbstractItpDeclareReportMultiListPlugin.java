package kd.taxc.itp.formplugin.declarereport;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Base of the declaration lists: a list of the declarations of one model and its template types.
 * A subclass names the model and the template types, and adds its own custom params when a
 * declaration is opened from a row.
 */
public abstract class AbstractItpDeclareReportMultiListPlugin extends AbstractListPlugin {

    /**
     * The list shows only the declarations of the template types.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter parameter = e.getFormShowParameter();
        if (parameter instanceof ListShowParameter) {
            ((ListShowParameter) parameter).getListFilterParameter().getQFilters()
                    .add(new QFilter("templatetype", "in", getTemplateTypeList()));
        }
    }

    /**
     * Opening a row opens its declaration with id, org, orgid, templatetype, skssqq and skssqz
     * (text) in the custom params, plus the subclass's own.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        Object pk = e.getParameter().getPkId();
        if (pk == null) {
            return;
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, MultiTableEnum.valueOf(getModelNumber()).getDeclareMainTable());
        if (row == null) {
            return;
        }
        Map<String, Object> customParams = e.getParameter().getCustomParams();
        customParams.put("id", row.getPkValue());
        customParams.put("org", row.getLong("org.id"));
        customParams.put("orgid", row.getLong("org.id"));
        customParams.put("templatetype", row.getString("templatetype.id"));
        customParams.put("skssqq", DateUtils.format(row.getDate("skssqq")));
        customParams.put("skssqz", DateUtils.format(row.getDate("skssqz")));
        setExtendCustomParams(customParams, row);
    }

    /**
     * The declaration model, e.g. TSD001.
     */
    public abstract String getModelNumber();

    /**
     * The template types of the declarations the list shows.
     */
    protected abstract List<String> getTemplateTypeList();

    /**
     * Adds the subclass's custom params for opening the declaration of the row.
     */
    protected abstract void setExtendCustomParams(Map<String, Object> customParams, DynamicObject row);
}
