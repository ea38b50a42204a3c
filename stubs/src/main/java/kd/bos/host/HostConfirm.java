// Stand-in for the host platform (kd.bos): a confirmation a host view was asked to show, kept until the host answers it
// (HostView.answerConfirm). Not the real library.
package kd.bos.host;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxResult;

public class HostConfirm {
    private final String message;
    private final ConfirmCallBackListener listener;
    private MessageBoxResult result;

    public HostConfirm(String message, ConfirmCallBackListener listener) {
        this.message = message;
        this.listener = listener;
    }

    public String getMessage() {
        return message;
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

    void setResult(MessageBoxResult result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "HostConfirm[" + getCallBackId() + ": " + message + (result == null ? "" : " -> " + result) + "]";
    }
}
