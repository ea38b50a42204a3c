// Stand-in for the host platform (kd.bos): the base of bill (edit form) plug-ins. Not the real library.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
    public AbstractBillPlugIn() {
    }
}
