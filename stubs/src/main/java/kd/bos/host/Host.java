// Stand-in for the host platform (kd.bos): opens forms and lists the way the host does. The plug-ins come
// from the registry ("form.<formId>" / "list.<formId>"); the form's entity is "entity.<formId>" from the
// registry, else the form id (a list: of its show parameter's bill form id, which defaults to the list's id); the app id, when the show
// parameter has none, is "app.<formId>" from the registry. Opening fires preOpenForm, registerListener and
// afterCreateNewData (new record) or loadData (the show parameter carries a pk). Not the real library.
//
//   Host.openForm(formId[, parameter[, parentView]])   a form or bill; parameter.setPkId(pk) loads a record
//   Host.openList(formId[, parameter[, parentView]])   a list (then e.g. view.setSelectedRows(pks...))
//   Host.rows(pks...)                                  selected rows, e.g. return data of a closed list
package kd.bos.host;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;

public final class Host {
    private Host() {
    }

    public static HostView openForm(String formId) {
        return openForm(formId, null, null);
    }

    public static HostView openForm(String formId, FormShowParameter parameter) {
        return openForm(formId, parameter, null);
    }

    public static HostView openForm(String formId, FormShowParameter parameter, HostView parent) {
        return open(formId, entityOf(formId), parameter == null ? new FormShowParameter() : parameter, parent, false);
    }

    public static HostView openList(String formId) {
        return openList(formId, null, null);
    }

    public static HostView openList(String formId, ListShowParameter parameter) {
        return openList(formId, parameter, null);
    }

    public static HostView openList(String formId, ListShowParameter parameter, HostView parent) {
        ListShowParameter p = parameter == null ? new ListShowParameter() : parameter;
        if (p.getBillFormId() == null) {
            p.setBillFormId(formId);
        }
        return open(formId, entityOf(p.getBillFormId()), p, parent, true);
    }

    // Opens a view for the form with the given entity, wiring the registered plug-ins and firing the
    // opening events.
    public static HostView open(String formId, String entityId, FormShowParameter parameter, HostView parent,
                                boolean list) {
        if (parameter.getFormId() == null) {
            parameter.setFormId(formId);
        }
        if (parameter.getAppId() == null) {
            parameter.setAppId(Registry.value("app." + formId));
        }
        HostView view = new HostView(formId, entityId, parameter, parent, list);
        List<Object> plugins = Registry.instances((list ? "list." : "form.") + formId);
        view.start(plugins);
        return view;
    }

    // The entity a form edits: registry "entity.<formId>", else the form id.
    public static String entityOf(String formId) {
        String entity = Registry.value("entity." + formId);
        return entity == null || entity.isEmpty() ? formId : entity;
    }

    public static ListSelectedRowCollection rows(Object... pks) {
        return ListSelectedRowCollection.of(pks);
    }
}
