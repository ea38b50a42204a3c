// Stand-in for the host platform (kd.bos): what a form is opened with: form id, app id, custom params, open style,
// close callback and (host use) the pk of the record to load. Not the real library.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormShowParameter {
    private String formId;
    private String appId;
    private Object pkId;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private FormConfig formConfig;
    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setCaption(String caption) {
    }

    // The pk of the record the form loads; null opens a new record.
    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    // Replaces the custom params (the map kept stays this parameter's own, mutable one).
    public void setCustomParams(Map<String, Object> params) {
        customParams.clear();
        if (params != null) {
            customParams.putAll(params);
        }
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    // The form's configuration; its app id falls back to this parameter's app id.
    public FormConfig getFormConfig() {
        if (formConfig == null) {
            formConfig = new FormConfig();
        }
        if (formConfig.getAppId() == null) {
            formConfig.setAppId(appId);
        }
        return formConfig;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + formId + ", " + customParams + "]";
    }
}
