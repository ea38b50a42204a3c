// Stand-in for the host platform (kd.bos): a confirmation a host view was asked to show, kept until the host answers it
// (HostView.answerConfirm). Not the real library.
package kd.bos.host;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;

public class HostConfirm {
    private final String message;
    private final MessageBoxOptions options;
    private final ConfirmTypes type;
    private final ConfirmCallBackListener listener;
    private MessageBoxResult result;

    public HostConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        this.message = message;
        this.options = options;
        this.type = type;
        this.listener = listener;
    }

    public String getMessage() {
        return message;
    }

    public MessageBoxOptions getOptions() {
        return options;
    }

    public ConfirmTypes getType() {
        return type;
    }

    public ConfirmCallBackListener getListener() {
        return listener;
    }

    public String getCallBackId() {
        return listener == null ? null : listener.getCallBackId();
    }

    public boolean isAnswered() {
        return result != null;
    }

    // The answer given, or null while it waits.
    public MessageBoxResult getResult() {
        return result;
    }

    void setResult(MessageBoxResult result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "HostConfirm[" + getCallBackId() + ": " + message + (result == null ? "" : " -> " + result) + "]";
    }
}
