// Stand-in for the tax base module (kd.taxc.bdtaxr): base of the licence control form plug-ins.
// preOpenForm does nothing here (it asks no licence server). Not the real library.
package kd.taxc.bdtaxr.formplugin.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class LicenseTaxcV4FromPlugin extends AbstractFormPlugin {

    public LicenseTaxcV4FromPlugin() {
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
    }
}
