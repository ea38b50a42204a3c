// Stand-in for the host platform (kd.bos): the base of list plug-ins: the form plug-in base plus the list's selection,
// focus row, control filters and list events. Not the real library.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ControlFilters;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public AbstractListPlugin() {
    }

    public ListSelectedRowCollection getSelectedRows() {
        return getView() instanceof IListView ? ((IListView) getView()).getSelectedRows() : new ListSelectedRowCollection();
    }

    public Object getFocusRowPkId() {
        return getView() instanceof IListView ? ((IListView) getView()).getFocusRowPkId() : null;
    }

    public ControlFilters getControlFilters() {
        return getView() instanceof IListView ? ((IListView) getView()).getControlFilters() : new ControlFilters();
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }
}
