// Stand-in for the host platform (kd.bos): base of operation plug-ins; lifecycle methods do nothing. Not the real library.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    protected OperationResult operationResult;
    protected MainEntityType billEntityType;
    protected OperateOption option;

    public AbstractOperationServicePlugIn() {
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public OperateOption getOption() {
        return option;
    }

    // Host use: hands the plug-in the operation it runs in.
    public void setContext(MainEntityType billEntityType, OperateOption option,
                           OperationResult operationResult) {
        this.billEntityType = billEntityType;
        this.option = option;
        this.operationResult = operationResult;
    }
}
