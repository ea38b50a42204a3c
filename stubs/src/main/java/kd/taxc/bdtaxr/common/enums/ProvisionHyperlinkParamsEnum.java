// Stand-in for the tax base module (kd.taxc.bdtaxr): hyperlinks from provision pages to a
// declaration page. JTYSBBD_JT opens a comparison table (a tpo_declare_main_tsd record) in form
// itp_jtysbbd_edit with custom params id, org, orgid, taxationsys, skssqq, skssqz (text), zt_type,
// templatetype, papers_status, comparisontype, comment. Not the real library.
package kd.taxc.bdtaxr.common.enums;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public enum ProvisionHyperlinkParamsEnum {
    JTYSBBD_JT("itp_jtysbbd_edit", "jtysbbd_jt");

    private final String formId;
    private final String defaultTemplateType;

    ProvisionHyperlinkParamsEnum(String formId, String defaultTemplateType) {
        this.formId = formId;
        this.defaultTemplateType = defaultTemplateType;
    }

    public FormShowParameter createFormShowParameter(DynamicObject row) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        Map<String, Object> params = parameter.getCustomParams();
        String templateType = row == null ? null : row.getString("templatetype");
        params.put("templatetype", templateType == null ? defaultTemplateType : templateType);
        if (row != null) {
            params.put("id", row.getPkValue());
            params.put("org", row.getLong("org"));
            params.put("orgid", row.getLong("org"));
            params.put("taxationsys", row.getLong("taxsystem"));
            params.put("skssqq", DateUtils.format(row.getDate("skssqq")));
            params.put("skssqz", DateUtils.format(row.getDate("skssqz")));
            params.put("zt_type", row.getString("accountsettype"));
            params.put("papers_status", row.getString("billstatus"));
            params.put("comparisontype", row.getString("comparisontype"));
            params.put("comment", row.getString("remarks"));
        }
        return parameter;
    }
}
