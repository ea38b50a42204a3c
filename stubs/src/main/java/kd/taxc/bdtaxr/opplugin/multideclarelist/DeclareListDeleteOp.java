// Stand-in for the tax base module (kd.taxc.bdtaxr): base of the delete plug-ins of declaration
// lists. Before the host deletes the records it hands their ids to businessDelete, so a subclass
// removes what hangs on them. Runs when the operation key is a delete (contains "delete", any case).
// Not the real library.
package kd.taxc.bdtaxr.opplugin.multideclarelist;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class DeclareListDeleteOp extends AbstractOperationServicePlugIn {

    public DeclareListDeleteOp() {
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String key = e.getOperationKey();
        if (key != null && !key.toLowerCase().contains("delete")) {
            return;
        }
        List<Object> ids = new ArrayList<>();
        DynamicObject[] records = e.getDataEntities();
        if (records != null) {
            for (DynamicObject record : records) {
                if (record != null && record.getPkValue() != null) {
                    ids.add(record.getPkValue());
                }
            }
        }
        if (!ids.isEmpty()) {
            businessDelete(ids);
        }
    }

    // The ids of the records being deleted; nothing by default.
    protected void businessDelete(List<Object> ids) {
    }

    // The declaration model, e.g. "TSD001".
    public abstract String getModelNumber();
}
