// Stand-in for the host platform (kd.bos): base of operation validators; collects errors per record. Not the real library.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private final List<ValidationErrorInfo> errorInfos = new ArrayList<>();

    public AbstractValidator() {
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.FatalError);
    }

    private void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        Object pk = entity == null ? null : entity.getBillPkId();
        int index = entity == null ? -1 : entity.getDataEntityIndex();
        errorInfos.add(new ValidationErrorInfo("", pk, index, 0, "", "", message, level));
    }

    // Host use: the errors this validator added.
    public List<ValidationErrorInfo> getErrorInfos() {
        return errorInfos;
    }
}
