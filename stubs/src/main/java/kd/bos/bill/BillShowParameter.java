// Stand-in for the host platform (kd.bos): what a bill is opened with from a list: new (ADDNEW) or by pk (EDIT). Not the real library.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private OperationStatus billStatus = OperationStatus.ADDNEW;

    public OperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(OperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
