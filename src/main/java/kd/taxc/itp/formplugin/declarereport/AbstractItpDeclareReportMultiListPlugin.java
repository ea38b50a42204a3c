package kd.taxc.itp.formplugin.declarereport;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Base of the declaration lists: a list of the declarations of one model and its template types.
 * A subclass names the model and the template types, and adds its own custom params when a
 * declaration is opened from a row.
 */
public abstract class AbstractItpDeclareReportMultiListPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }

    /**
     * The declaration model, e.g. TSD001.
     */
    public abstract String getModelNumber();

    /**
     * The template types of the declarations the list shows.
     */
    protected abstract List<String> getTemplateTypeList();

    /**
     * Adds the subclass's custom params for opening the declaration of the row.
     */
    protected abstract void setExtendCustomParams(Map<String, Object> customParams, DynamicObject row);
}
