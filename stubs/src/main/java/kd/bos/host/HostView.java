// Stand-in for the host platform (kd.bos): the view of a form, bill or list opened by the host (see Host).
// It holds the plug-ins, the data model over one record, the page cache and the show parameter, fires the
// plug-ins' events, and keeps what the plug-ins asked of it (notifications, confirmations, forms shown,
// visible/enabled states, closed flag) for the caller to read. A KDBizException thrown by a
// plug-in event is shown as an error notification and stops that action. Not the real library.
//
// Host methods (plain; for tests and host helpers):
//   getModel().setValue(key, value)        change a field; fires propertyChanged (ChangeData old/new)
//   fireBeforeF7Select(fieldKey[, row])    fires the picker listeners of the BasedataEdit; returns the event
//   invokeOperation(key[, source])         beforeDoOperation, OperationServiceHelper.executeOperate on the record
//                                          (form) or the selected rows' stored records (list), afterDoOperation;
//                                          returns the OperationResult, null when cancelled
//   clickItem(itemKey)                     fires beforeItemClick; returns the event (isCancel)
//   answerConfirm(result)                  answers the latest open confirmation (confirmCallBack)
//   closeShownForm(shown, returnData)      a form shown with a CloseCallBack closes (closedCallBack)
//   initFilterContainer(common, scheme)    fires filterContainerInit over new filter columns; returns the args
//   showBill(pk) / openBill(pk)            list: fires beforeShowBill for a new (pk null) or existing bill;
//                                          openBill also opens the bill's view (child of this one)
//   openShownForm(shown)                   opens a form/list this view was asked to show, as a child view
//   setSelectedRows(pks...), setFocusRowPkId(pk), getControlFilters().setFilter(key, values...)   list state
//   getTipNotifications/getErrorNotifications/getSuccessNotifications/getMessages, getConfirms,
//   getShownForms, isVisible/isEnabled(key), isClosed, isOpenCancelled
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.DataProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.FormOperate;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ControlFilters;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class HostView implements IListView {
    private static final AtomicLong PAGE_IDS = new AtomicLong();
    private static final List<String> STATUS_OPERATIONS =
            Arrays.asList("enable", "disable", "submit", "unsubmit", "audit", "unaudit");

    private final String formId;
    private final String entityId;
    private final boolean list;
    private final FormShowParameter showParameter;
    private final HostView parent;
    private final String pageId = "page-" + PAGE_IDS.incrementAndGet();
    private final HostPageCache pageCache = new HostPageCache();
    private final HostDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final List<HostView> children = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();

    private final List<String> tipNotifications = new ArrayList<>();
    private final List<String> errorNotifications = new ArrayList<>();
    private final List<String> successNotifications = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<HostConfirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private boolean closed;
    private boolean openCancelled;
    private Object returnData;

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;
    private final ControlFilters controlFilters = new ControlFilters();

    // A view without plug-ins or events; Host.open wires plug-ins and fires the opening events.
    public HostView(String formId, String entityId, FormShowParameter showParameter, HostView parent, boolean list) {
        this.formId = formId;
        this.entityId = entityId != null ? entityId : formId;
        this.list = list;
        this.showParameter = showParameter != null ? showParameter
                : list ? new ListShowParameter() : new FormShowParameter();
        if (this.showParameter.getFormId() == null) {
            this.showParameter.setFormId(formId);
        }
        this.parent = parent;
        this.model = new HostDataModel(this.entityId, new DynamicObject(this.entityId));
        this.model.setChangeListener(this::firePropertyChanged);
        if (parent != null) {
            parent.children.add(this);
        }
    }

    // ---- opening (used by Host) ----

    // Hands the plug-ins this view, then preOpenForm, registerListener, and loadData (show parameter with
    // a pk: the stored record is loaded) or afterCreateNewData (a new record).
    void start(List<?> pluginObjects) {
        for (Object o : pluginObjects) {
            if (o instanceof AbstractFormPlugin) {
                AbstractFormPlugin plugin = (AbstractFormPlugin) o;
                plugin.setView(this);
                plugins.add(plugin);
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, showParameter);
        if (!fire(p -> p.preOpenForm(pre)) || pre.isCancel()) {
            openCancelled = true;
            String cancelMessage = pre.getCancelMessage();
            if (cancelMessage != null) {
                messages.add(cancelMessage);
            }
            return;
        }
        EventObject e = new EventObject(this);
        if (!fire(p -> p.registerListener(e))) {
            openCancelled = true;
            return;
        }
        Object pk = showParameter.getPkId();
        if (pk != null && !list) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(pk, entityId);
            if (record == null) {
                showErrorNotification("Record " + pk + " of " + entityId + " does not exist.");
                openCancelled = true;
                return;
            }
            model.setDataEntity(record);
            LoadDataEventArgs load = new LoadDataEventArgs(this);
            fire(p -> p.loadData(load));
        } else {
            fire(p -> p.afterCreateNewData(e));
        }
    }

    // ---- events fired by the host ----

    // Runs the action on every plug-in; a KDBizException becomes an error notification and returns false.
    public boolean fire(Consumer<AbstractFormPlugin> action) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (!fireOn(plugin, action)) {
                return false;
            }
        }
        return true;
    }

    private boolean fireOn(AbstractFormPlugin plugin, Consumer<AbstractFormPlugin> action) {
        try {
            action.accept(plugin);
            return true;
        } catch (KDBizException ex) {
            showErrorNotification(ex.getMessage());
            return false;
        }
    }

    // The plug-in a callback names, when it is one of this view's; else every plug-in.
    private boolean fireTo(Object target, Consumer<AbstractFormPlugin> action) {
        if (target instanceof AbstractFormPlugin && plugins.contains(target)) {
            return fireOn((AbstractFormPlugin) target, action);
        }
        return fire(action);
    }

    private boolean fireList(Consumer<AbstractListPlugin> action) {
        return fire(p -> {
            if (p instanceof AbstractListPlugin) {
                action.accept((AbstractListPlugin) p);
            }
        });
    }

    private void firePropertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    public BeforeF7SelectEvent fireBeforeF7Select(String fieldKey) {
        return fireBeforeF7Select(fieldKey, -1);
    }

    // The picker's show parameter lists the referenced entity (from the registry) with empty filters.
    public BeforeF7SelectEvent fireBeforeF7Select(String fieldKey, int row) {
        Control control = controls.get(fieldKey);
        DataProperty property = new DataProperty(fieldKey);
        String ref = Registry.refEntity(entityId, fieldKey);
        ListShowParameter picker = new ListShowParameter();
        picker.setFormId(ref != null ? ref : fieldKey);
        picker.setBillFormId(ref != null ? ref : fieldKey);
        picker.setLookUp(true);
        picker.setAppId(showParameter.getAppId());
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(control != null ? control : this, property, row, picker);
        if (control instanceof BasedataEdit) {
            for (BeforeF7SelectListener l : new ArrayList<>(((BasedataEdit) control).getBeforeF7SelectListeners())) {
                try {
                    l.beforeF7Select(evt);
                } catch (KDBizException ex) {
                    showErrorNotification(ex.getMessage());
                    evt.setCancel(true);
                    break;
                }
            }
        }
        return evt;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate source;
        if ("save".equalsIgnoreCase(operateKey)) {
            source = new Save(operateKey);
        } else if (STATUS_OPERATIONS.contains(operateKey == null ? "" : operateKey.toLowerCase())) {
            source = new StatusConvert(operateKey);
        } else {
            source = new FormOperate(operateKey);
        }
        return invokeOperation(operateKey, source);
    }

    public OperationResult invokeOperation(String operateKey, FormOperate source) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source, selectedRows);
        if (!fire(p -> p.beforeDoOperation(before)) || before.isCancel()) {
            return null;
        }
        DynamicObject[] records;
        if (list) {
            records = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),
                    EntityMetadataCache.getDataEntityType(entityId));
        } else {
            records = new DynamicObject[]{model.getDataEntity()};
        }
        OperationResult result;
        try {
            result = OperationServiceHelper.executeOperate(operateKey, entityId, records, OperateOption.create());
        } catch (KDBizException ex) {
            showErrorNotification(ex.getMessage());
            return null;
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(source, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    public BeforeItemClickEvent clickItem(String itemKey) {
        BeforeItemClickEvent evt = new BeforeItemClickEvent(this, itemKey);
        if (!fire(p -> p.beforeItemClick(evt))) {
            evt.setCancel(true);
        }
        return evt;
    }

    // Answers the latest unanswered confirmation; returns it (null when none waits).
    public HostConfirm answerConfirm(MessageBoxResult result) {
        for (int i = confirms.size() - 1; i >= 0; i--) {
            if (!confirms.get(i).isAnswered()) {
                answerConfirm(confirms.get(i), result);
                return confirms.get(i);
            }
        }
        return null;
    }

    public void answerConfirm(HostConfirm confirm, MessageBoxResult result) {
        confirm.setResult(result);
        ConfirmCallBackListener l = confirm.getListener();
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, l == null ? null : l.getCallBackId(), result);
        fireTo(l == null ? null : l.getPlugin(), p -> p.confirmCallBack(evt));
    }

    // A form this view showed closes with the return data: closedCallBack to the plug-in of its CloseCallBack.
    public void closeShownForm(FormShowParameter shown, Object returnData) {
        fireClosedCallBack(shown.getCloseCallBack(), returnData);
    }

    public void fireClosedCallBack(CloseCallBack callBack, Object returnData) {
        ClosedCallBackEvent evt = new ClosedCallBackEvent(this, callBack == null ? null : callBack.getActionId(), returnData);
        fireTo(callBack == null ? null : callBack.getPlugin(), p -> p.closedCallBack(evt));
    }

    public FilterContainerInitArgs initFilterContainer(String... commonFields) {
        return initFilterContainer(Arrays.asList(commonFields), Collections.emptyList());
    }

    // Common columns are CommonFilterColumn, scheme columns SchemeFilterColumn.
    public FilterContainerInitArgs initFilterContainer(List<String> commonFields, List<String> schemeFields) {
        List<FilterColumn> common = new ArrayList<>();
        commonFields.forEach(f -> common.add(new CommonFilterColumn(f)));
        List<FilterColumn> scheme = new ArrayList<>();
        schemeFields.forEach(f -> scheme.add(new SchemeFilterColumn(f)));
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(this, common, scheme));
        fireList(p -> p.filterContainerInit(args));
        return args;
    }

    // List: the bill of the listed entity opens, new (pk null) or by pk. Returns its show parameter (kept
    // among the forms shown), or null when cancelled.
    public BillShowParameter showBill(Object pk) {
        BillShowParameter bill = new BillShowParameter();
        String billFormId = showParameter instanceof ListShowParameter
                ? ((ListShowParameter) showParameter).getBillFormId() : null;
        bill.setFormId(billFormId != null ? billFormId : entityId);
        bill.setAppId(showParameter.getAppId());
        bill.setPkId(pk);
        bill.setBillStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BeforeShowBillFormEvent evt = new BeforeShowBillFormEvent(this, bill);
        if (!fireList(p -> p.beforeShowBill(evt))) {
            return null;
        }
        shownForms.add(bill);
        return bill;
    }

    public HostView openBill(Object pk) {
        BillShowParameter bill = showBill(pk);
        return bill == null ? null : openShownForm(bill);
    }

    // Opens a parameter this view showed (a list by its bill form id), as a child view with its plug-ins.
    public HostView openShownForm(FormShowParameter shown) {
        if (shown instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) shown;
            return Host.openList(lp.getBillFormId() != null ? lp.getBillFormId() : lp.getFormId(), lp, this);
        }
        return Host.openForm(shown.getFormId(), shown, this);
    }

    // ---- list state ----

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection rows) {
        this.selectedRows = rows == null ? new ListSelectedRowCollection() : rows;
    }

    public void setSelectedRows(Object... pks) {
        setSelectedRows(ListSelectedRowCollection.of(pks));
    }

    // The focused row's pk; the first selected row when none was set.
    @Override
    public Object getFocusRowPkId() {
        if (focusRowPkId == null && !selectedRows.isEmpty()) {
            return selectedRows.get(0).getPrimaryKeyValue();
        }
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    // ---- IFormView ----

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public HostDataModel getModel() {
        return model;
    }

    @Override
    public HostPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public HostView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String id) {
        if (pageId.equals(id)) {
            return this;
        }
        for (HostView child : children) {
            IFormView found = child.getView(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    // Every control is a BasedataEdit (so also a FieldEdit), made on first use and kept by key.
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> new BasedataEdit(k, this));
    }

    @Override
    public void showTipNotification(String msg) {
        tipNotifications.add(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        errorNotifications.add(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        successNotifications.add(msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirms.add(new HostConfirm(msg, listener));
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setVisible(Boolean visibleValue, String... keys) {
        for (String key : keys) {
            visible.put(key, visibleValue);
        }
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    // Closes the view; a view opened with a CloseCallBack tells its parent (closedCallBack, return data).
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (parent != null && showParameter.getCloseCallBack() != null) {
            parent.fireClosedCallBack(showParameter.getCloseCallBack(), returnData);
        }
    }

    // ---- kept for the caller ----

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    public List<String> getSuccessNotifications() {
        return successNotifications;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<HostConfirm> getConfirms() {
        return confirms;
    }

    // The latest confirmation, or null.
    public HostConfirm getLastConfirm() {
        return confirms.isEmpty() ? null : confirms.get(confirms.size() - 1);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public FormShowParameter getLastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    // Visible / enabled unless set otherwise.
    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enabled.get(key));
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isOpenCancelled() {
        return openCancelled;
    }

    @Override
    public String toString() {
        return "HostView[" + (list ? "list " : "form ") + formId + " (" + entityId + "), " + pageId + "]";
    }
}
