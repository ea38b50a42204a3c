// Stand-in for the host platform (kd.bos): the view of an open list: selected rows, focus row and control filters. Not the real library.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    Object getFocusRowPkId();

    ControlFilters getControlFilters();
}
