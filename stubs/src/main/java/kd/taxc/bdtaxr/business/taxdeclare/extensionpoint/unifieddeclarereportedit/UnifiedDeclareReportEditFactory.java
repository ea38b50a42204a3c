// Stand-in for the tax base module (kd.taxc.bdtaxr): gives the editor service of a declaration
// form; the template type is the form's custom param "templatetype". Not the real library.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.UnifiedDeclareReportEditService;

public class UnifiedDeclareReportEditFactory {

    public static final String TEMPLATE_TYPE_PARAM = "templatetype";

    public static UnifiedDeclareReportEditService getInstance(IFormView view) {
        return () -> templateType(view);
    }

    // Null when the form has no template type.
    public static String templateType(IFormView view) {
        FormShowParameter parameter = view == null ? null : view.getFormShowParameter();
        Map<String, Object> params = parameter == null ? null : parameter.getCustomParams();
        Object type = params == null ? null : params.get(TEMPLATE_TYPE_PARAM);
        return type == null ? null : String.valueOf(type);
    }
}
