// Stand-in for the host platform (kd.bos): outcome of an operation (errors and the pks that went through). Not the real library.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidationErrorInfo;

public class OperationResult {

    private final List<ValidationErrorInfo> errors = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();
    private boolean success = true;

    // False once an error was added or the host marked the operation failed.
    public boolean isSuccess() {
        return success && errors.isEmpty();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void addErrorInfo(ValidationErrorInfo info) {
        errors.add(info);
    }

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return new ArrayList<>(errors);
    }

    // The messages of all errors, in the order they were added.
    public List<String> getMessages() {
        List<String> messages = new ArrayList<>();
        for (ValidationErrorInfo info : errors) {
            messages.add(info.getMessage());
        }
        return messages;
    }

    // Live list of the pks of the records the operation's own work went through.
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    @Override
    public String toString() {
        return "OperationResult[success=" + isSuccess() + ", pks=" + successPkIds + ", errors=" + getMessages() + "]";
    }
}
