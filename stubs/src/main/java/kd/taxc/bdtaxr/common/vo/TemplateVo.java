// Stand-in for the tax base module (kd.taxc.bdtaxr): a declaration template (id and record). Not the real library.
package kd.taxc.bdtaxr.common.vo;

import kd.bos.dataentity.entity.DynamicObject;

public class TemplateVo {

    private Long templateId;
    private DynamicObject template;

    public TemplateVo(Long templateId, DynamicObject template) {
        this.templateId = templateId;
        this.template = template;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public DynamicObject getTemplate() {
        return template;
    }
}
