// Stand-in for the host platform (kd.bos): builds show parameters. Not the real library.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    // A list of the given form (bill form id), opened as a modal picker.
    public static ListShowParameter createShowListForm(String formId, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(formId);
        p.setMultiSelect(multiSelect);
        p.setLookUp(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
