// Stand-in for the tax base module (kd.taxc.bdtaxr): base of the licence control form plug-ins. Before the
// form opens, preOpenForm asks the licence service (TaxcLicenseCheckDataServiceHelper, whose stand-in always
// refuses) for the form's app and the org it opens for (custom param "orgid", else the current org); refused,
// the opening is cancelled with the refusal as its message. Not the real library.
package kd.taxc.bdtaxr.formplugin.license;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

public class LicenseTaxcV4FromPlugin extends AbstractFormPlugin {

    public LicenseTaxcV4FromPlugin() {
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter parameter = e.getFormShowParameter();
        Object orgId = parameter.getCustomParams().get("orgid");
        Long org = orgId == null ? RequestContext.get().getOrgId() : Long.valueOf(String.valueOf(orgId));
        TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.check(org, parameter.getAppId());
        // The service's callers read data TRUE as the refusal.
        if (result.isSuccess() && Boolean.TRUE.equals(result.getData())) {
            e.setCancel(true);
            e.setCancelMessage(result.getMessage());
        }
    }
}
