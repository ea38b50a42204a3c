// Stand-in for the host platform (kd.bos): the view of an open form or list, as the plug-ins see it. Not the real library.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    // A child view (or this one) by page id, or null.
    IFormView getView(String pageId);

    <T extends Control> T getControl(String key);

    void showTipNotification(String msg);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    // Runs an operation on the view's record (form) or selected rows (list) with its events.
    OperationResult invokeOperation(String operateKey);

    void returnDataToParent(Object data);

    void close();
}
