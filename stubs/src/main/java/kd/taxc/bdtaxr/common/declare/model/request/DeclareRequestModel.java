// Stand-in for the tax base module (kd.taxc.bdtaxr): the request of a declaration page load.
// Dates are text "yyyy-MM-dd"; businessMap and extendParams are mutable maps. Not the real library.
package kd.taxc.bdtaxr.common.declare.model.request;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DeclareRequestModel {

    private Long id;
    private Long orgId;
    private Long taxationsys;
    private String skssqq;
    private String skssqz;
    private String templateType;
    private String modelId;
    private Long templateId;
    private String customEvent;
    private boolean refresh;
    private Map<String, String> businessMap = new HashMap<>();
    private Map<String, Object> extendParams = new HashMap<>();

    public DeclareRequestModel() {
    }

    // The declaration record's id, when one exists.
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getTaxationsys() {
        return taxationsys;
    }

    public void setTaxationsys(Long taxationsys) {
        this.taxationsys = taxationsys;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    // The model number, e.g. "TSD001".
    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setBaseTemplate(DynamicObject baseTemplate) {
    }

    public String getCustomEvent() {
        return customEvent;
    }

    public void setCustomEvent(String customEvent) {
        this.customEvent = customEvent;
    }

    public boolean getRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public Map<String, String> getBusinessMap() {
        return businessMap;
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }
}
