// Stand-in for the tax base module (kd.taxc.bdtaxr): the base template service behind
// DeclareServiceEnum.GET_BASE_TEMPLATE. Templates are records of the store entity
// tpo_declare_template with fields model (e.g. "TSD001"; absent = any), templatetype (id, e.g.
// "sdsjt_bd"), org (org id; 0 or absent = every org), startdate and enddate (validity; absent =
// open). Not the real library.
package kd.taxc.bdtaxr.business.template;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.vo.TemplateVo;

public class BaseTemplateService {

    public static final String ENTITY = "tpo_declare_template";

    // The template of the model and template type valid for the org over start..end (the org's
    // own template before an all-org one); null when none fits.
    public static TemplateVo getBaseTemplate(Object modelId, String templateType, String orgId, Date start, Date end) {
        if (templateType == null) {
            return null;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,model,templatetype,org,startdate,enddate",
                new QFilter[]{new QFilter("templatetype", "=", templateType)});
        long org = orgId == null || orgId.trim().isEmpty() ? 0L : Long.parseLong(orgId.trim());
        DynamicObject general = null;
        for (DynamicObject row : rows) {
            String model = row.getString("model");
            if (modelId != null && model != null && !model.isEmpty() && !model.equals(String.valueOf(modelId))) {
                continue;
            }
            Date from = row.getDate("startdate");
            Date to = row.getDate("enddate");
            if (from != null && start != null && from.after(start) || to != null && end != null && to.before(end)) {
                continue;
            }
            long rowOrg = row.getLong("org");
            if (rowOrg != 0L && rowOrg == org) {
                return new TemplateVo(row.getLong("id"), row);
            }
            if (rowOrg == 0L && general == null) {
                general = row;
            }
        }
        return general == null ? null : new TemplateVo(general.getLong("id"), general);
    }
}
