/*
 * Drives the fetch-item edit form (entity itp_fetchitem) by reacting to form events on the model
 * fields taxationsys, parent, biztype and id. The parent picker is limited to items of the chosen
 * taxation system, and parent is cleared whenever the taxation system changes. On load, the OK
 * button is enabled only for permitted orgs. Saving an existing non-leaf item whose business type
 * differs from the stored one is cancelled and replaced by a confirmation. If the user confirms,
 * confirmCallBack saves through the operation service.
 */
package kd.taxc.itp.formplugin.fetchitem;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

public class FetchItemPlugin  extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Registering this plugin on the parent field is what makes beforeF7Select run; without it
        // the taxation-system filter and the missing-value check are never applied.
        BasedataEdit parentEdit = this.getControl("parent");
        parentEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new record starts with taxation system editable, while setSaveButton locks it whenever
        // loadData runs.
        this.getView().setEnable(true, "taxationsys");
    }


    @Override
    public void loadData(LoadDataEventArgs e) {
        this.setSaveButton();
    }

    /**
     * Enables the OK button only when the request's org id is in the permitted-org list returned
     * for this view and key. It hides the button when the form is opened from an itp_accessconfig
     * view, and it always locks the taxation system field.
     */
    private void setSaveButton(){
        RequestContext.get().getCurrUserId();
        IFormView view = this.getView();
        String appNumber = view.getFormShowParameter().getAppId();
        AppMetadataCache.getAppInfo(appNumber).getId();

        List<Long> allPermOrgs = ItpTaxOrgCommonBusiness.getAllPermOrgs(this.getView(), "4715a0df000000ac");
        boolean canEdit = allPermOrgs.contains(RequestContext.get().getOrgId());
        this.getView().setEnable(canEdit, "btnok");
        // A form opened on its own has no parent view, so the entity-id check is skipped and only
        // the permission result applies.
        if(this.getView().getParentView() != null){
            String parentEntityId = this.getView().getParentView().getEntityId();
            if("itp_accessconfig".equalsIgnoreCase(parentEntityId)){
                this.getView().setVisible(false, "btnok");
            }
        }
        // Locking the field matters because any change to it clears parent through
        // propertyChanged.
        this.getView().setEnable(false, "taxationsys");

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the parent field is registered, but the name check keeps other F7 events from being
        // filtered.
        String key = evt.getProperty().getName();
        if("parent".equals(key)){
            DynamicObject taxationsys = (DynamicObject)this.getModel().getValue("taxationsys");
            if(taxationsys != null){
                // For example, a taxation system with id 42 yields taxationsys = 42, so both the
                // list and the tree of the picker show only items of that system.
                QFilter filter = new QFilter("taxationsys", QCP.equals,taxationsys.getLong("id"));
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                // 对于F7字段没设置过滤条件, 需要设置列表界面属性, 过滤列表数据
                formShowParameter.getListFilterParameter().getQFilters().add(filter);
                // 对于F7字段设置过滤条件, 需要在过滤条件加过滤条件, 过滤列表数据
                formShowParameter.getTreeFilterParameter().getQFilters().add(filter);
            }else{
                this.getView().showErrorNotification(ResManager.loadKDString("请先填写税收制度。", "FetchItemPlugin_3", "taxc-itp", new Object[0]));
                // Cancelling keeps the picker closed until a taxation system is chosen, so an
                // unfiltered parent can never be picked.
                evt.setCancel(true);
            }

        }
    }

    /**
     * 值更新监听
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("taxationsys".equals(name)) {
            // Clearing parent keeps the chosen parent consistent with the taxation-system filter
            // that beforeF7Select applies.
            getModel().setValue("parent",null);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        // Only Save is intercepted; any other operation proceeds unchecked.
        if(args.getSource() instanceof Save){
            Object id = this.getModel().getValue("id");
            // With no id there is no stored row to compare against, so the save goes ahead
            // normally.
            if (Objects.isNull(id)) {
                return;
            }
            QFilter idFilter = new QFilter("id", QCP.equals, id);
            // The stored row is read instead of the model, so the comparison is between the edited
            // business type and the one in the database.
            DynamicObject dbFetchItem = QueryServiceHelper.queryOne("itp_fetchitem", "id,number,name,isleaf,biztype", new QFilter[]{idFilter});
            if (Objects.isNull(dbFetchItem)) {
                return;
            }
            // A missing isleaf value counts as a leaf, and leaf items save without confirmation.
            boolean isLeaf = (dbFetchItem.get("isleaf") == null || dbFetchItem.getBoolean("isleaf"));
            if (isLeaf) {
                return;
            }
            //非叶子节点
            DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
            // An empty business type is compared as 0, so clearing it on a non-leaf item with a
            // stored business type also asks for confirmation.
            long bizTypeId = (bizType == null ? 0L : bizType.getLong("id"));
            if (bizTypeId != dbFetchItem.getLong("biztype")) {
                // The callback id "save" is what confirmCallBack matches to recognise this dialog.
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("save", this);
                this.getView().showConfirm(ResManager.loadKDString("当前取数项目存在下级项目，更改业务类别会同步更新下级项目的业务类别，确定更改吗？", "FetchItemPlugin_2", "taxc-itp", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);

                // showConfirm does not wait for the answer, so the form's own save is cancelled
                // here. The real save happens later in confirmCallBack.
                args.setCancel(true);
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Saves the current data through the operation service instead of the form's own save. The
        // view closes only if that save succeeds; on failure it stays open and shows the save's errors.
        if ("save".equalsIgnoreCase(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            // The current data entity carries the edited business type, which is the value the
            // confirmation warned about.
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // Saving through OperationServiceHelper does not go through this plugin's
            // beforeDoOperation, so the confirmation is not raised a second time.
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "itp_fetchitem", new DynamicObject[]{dataEntity}, OperateOption.create());
            if(operationResult.isSuccess()){
                this.getView().close();
            } else {
                this.getView().showErrorNotification(String.join("\r\n", operationResult.getMessages()));
            }
        }
    }
}
