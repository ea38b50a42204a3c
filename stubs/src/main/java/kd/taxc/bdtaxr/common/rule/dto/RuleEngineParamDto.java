// Stand-in for the tax base module (kd.taxc.bdtaxr): the input of a rule-engine fetch. Not the real library.
package kd.taxc.bdtaxr.common.rule.dto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class RuleEngineParamDto {

    private Long orgId;
    private Date startDate;
    private Date endDate;
    private Long templateId;
    private QFilter accessFilter;
    private QFilter sharingPlanFilter;
    private Map<String, Object> extendParams;

    public RuleEngineParamDto(Long orgId, Long taxTypeId, Date startDate, Date endDate, Long templateId,
                              QFilter accessFilter, QFilter sharingPlanFilter, Map<String, Object> extendParams,
                              String purpose) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.templateId = templateId;
        this.accessFilter = accessFilter;
        this.sharingPlanFilter = sharingPlanFilter;
        this.extendParams = extendParams == null ? new HashMap<>() : extendParams;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public QFilter getAccessFilter() {
        return accessFilter;
    }

    public QFilter getSharingPlanFilter() {
        return sharingPlanFilter;
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }
}
