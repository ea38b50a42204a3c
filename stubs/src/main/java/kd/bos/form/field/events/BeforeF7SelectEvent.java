// Stand-in for the host platform (kd.bos): before a reference field's picker opens: the field, the picker's show parameter
// (a ListShowParameter whose filters a listener may add to) and a cancel flag. Not the real library.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.DataProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private final DataProperty property;
    private final FormShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, DataProperty property, int row, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    public DataProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
