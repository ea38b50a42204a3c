/*
 * Bill plugin for the plan form that narrows the org, fetch-item and taxation-system lookups and
 * guards changes to the taxation system. registerListener routes all three lookups to
 * beforeF7Select, which adds one id filter per field. afterCreateNewData copies a preset system
 * sent by the list plugin. A change to the taxation system asks for confirmation when the item
 * entry holds data. Confirming clears the item entry, and cancelling restores the old id from the
 * page cache. The "resetTaxationsys" cache flag keeps that restore from prompting again.
 */
package kd.taxc.itp.formplugin.baseinfo.firstFullconfimdysds;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.itp.business.fetchitem.FetchItemsBussiness;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 首次全面确认递延所得税取数方案
 */
public class ItpFirstFullConfirmDysdsPlanPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The casts assume the org, fetchitem and taxationsys keys are basedata fields, and each
        // one reports to this plugin's beforeF7Select.
        BasedataEdit org = (BasedataEdit)this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit fetchitem = (BasedataEdit)this.getControl("fetchitem");
        fetchitem.addBeforeF7SelectListener(this);
        BasedataEdit taxationsys = (BasedataEdit)this.getControl("taxationsys");
        taxationsys.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object taxationsys = getView().getFormShowParameter().getCustomParams().get("taxationsys");
        Object billStatus = getView().getFormShowParameter().getCustomParams().get("billStatus");
        // The preset is applied only when both parameters are present and billStatus equals
        // "addNew", ignoring case.
        if (ObjectUtils.isNotEmpty(billStatus) && ObjectUtils.isNotEmpty(taxationsys) && "addNew".equalsIgnoreCase(billStatus.toString())) {
            this.getModel().setValue("taxationsys", taxationsys);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        TreeFilterParameter treeFilterParameter = listShowParameter.getTreeFilterParameter();
        // This stays null for any other field, so no filter is added for it.
        QFilter qFilter = null;
        if ("org".equalsIgnoreCase(name)) {
            DynamicObjectCollection orgs = this.getModel().getEntryEntity("entryentity_org");
            // Only main tax orgs not already used in entryentity_org rows are offered. For
            // example, main orgs [1,2,3] with a row holding 2 give "id in [1,3]". removeAll
            // changes the list that was returned to it.
            List<Long> selectIds = orgs.stream().map(o -> o.getLong("org.id")).collect(Collectors.toList());
            List<Long> taxorgList = ItpTaxOrgCommonBusiness.queryTaxcMain();
            taxorgList.removeAll(selectIds);
            qFilter = new QFilter("id", "in", taxorgList);
        }
        // 确认取数项目-取数项目
        else if ("fetchitem".equalsIgnoreCase(name)) {
            DynamicObject taxationsys = this.getModel().getDataEntity().getDynamicObject("taxationsys");
            // Fetch items depend on the taxation system, so without one the lookup is cancelled
            // and an error notification is shown.
            if (ObjectUtils.isEmpty(taxationsys)) {
                evt.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("请选择税收制度。", "ItpFirstFullConfirmDysdsPlanPlugin_0", "taxc-itp", new Object[0]));
                return;
            }
            DynamicObjectCollection items = this.getModel().getEntryEntity("entryentity_item");
            List<Long> selectIds = items.stream().map(o -> o.getLong("fetchitem.id")).collect(Collectors.toList());
            // Offers the chosen system's fetch items minus those already picked in
            // entryentity_item.
            List<Long> fetchItems = FetchItemsBussiness.getFetchItems(taxationsys.getLong("id"));
            fetchItems.removeAll(selectIds);
            qFilter = new QFilter("id", "in", fetchItems);
        }
        // 税收制度
        else if ("taxationsys".equalsIgnoreCase(name)) {
            List<Long> validTaxationsys = ItpTaxationsysCommonBusiness.queryValidTaxationsys();
            qFilter = new QFilter("id", "in", validTaxationsys);
        }
        // The same filter is applied to both the list view and the tree view of the lookup.
        if (ObjectUtils.isNotEmpty(qFilter)) {
            listFilterParameter.getQFilters().add(qFilter);
            treeFilterParameter.getQFilters().add(qFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        //修改【税收制度】，将清空取数项目中的数据，确认要修改吗？
        if ("taxationsys".equalsIgnoreCase(name)) {
            // Only the first change-set entry is read for the old value.
            Object oldValue = e.getChangeSet()[0].getOldValue();
            this.showConfirmTips(name, oldValue);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // 修改税收制度的确认回调：确认则清空取数项目，取消则恢复原税收制度
        if ("taxationsys".equals(messageBoxClosedEvent.getCallBackId())) {
            // On a Yes result, the item entry is cleared and one blank row is added. The reset
            // flag is then set to "false".
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                this.getModel().deleteEntryData("entryentity_item");
                this.getModel().createNewEntryRow("entryentity_item");
                this.getPageCache().put("resetTaxationsys", "false");
            } else {
                // The flag is set before the value is restored because setValue fires
                // propertyChanged again. showConfirmTips then sees "true", clears the flag and
                // shows no prompt, which avoids a confirm loop.
                this.getPageCache().put("resetTaxationsys", "true");
                // Restores the id cached by showConfirmTips, which is an empty string when the old
                // value was null.
                this.getModel().setValue("taxationsys", this.getPageCache().get("taxationsys"));
            }
        }
    }

    private void showConfirmTips(String fieldKey, Object oldValue) {
        if (StringUtils.equalsIgnoreCase(fieldKey, "taxationsys")) {
            String resetTaxationsys = this.getPageCache().get("resetTaxationsys") != null ? this.getPageCache().get("resetTaxationsys") : "";
            if (!"true".equalsIgnoreCase(resetTaxationsys)) {
                // The old id is cached before asking, so a cancel can restore it. The cache is
                // written even when no prompt follows.
                this.getPageCache().put("taxationsys", oldValue == null ? "" : ((DynamicObject) oldValue).getString("id"));
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(fieldKey, this);
                // With no meaningful item rows, the change is accepted silently and no callback
                // runs.
                if (this.hasEntryRows()) {
                    this.getView().showConfirm(ResManager.loadKDString("修改【税收制度】，将清空取数项目中的数据，确认要修改吗？", "ItpFirstFullConfirmDysdsPlanPlugin_1", "taxc-itp", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
                }
            } else {
                this.getPageCache().put("resetTaxationsys", "");
            }
        }
    }

    /**
     * 是否有分录行
     */
    private boolean hasEntryRows() {
        int size = this.getModel().getEntryRowCount("entryentity_item");
        // More than one row always counts as content.
        if (size > 1) {
            return true;
        } else if (size == 1) {
            // A single row counts only when fetchitem is set, so the blank row left by the confirm
            // callback does not trigger a prompt.
            if (this.getModel().getValue("fetchitem") != null) {
                return true;
            }
        }
        return false;
    }
}
