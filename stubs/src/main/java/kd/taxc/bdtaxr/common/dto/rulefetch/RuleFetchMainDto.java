// Stand-in for the tax base module (kd.taxc.bdtaxr): a rule fetch run for a template, org and period,
// with its fetched cells. Built from a map with keys "templateId", "org", "skssqq",
// "skssqz" (text dates). Not the real library.
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RuleFetchMainDto {

    private Long templateId;
    private Long orgId;
    private String skssqq;
    private String skssqz;
    private List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = new ArrayList<>();

    public RuleFetchMainDto() {
    }

    public RuleFetchMainDto(Map<String, Object> params) {
        this.templateId = toLong(params.get("templateId"));
        this.orgId = toLong(params.get("org"));
        this.skssqq = params.get("skssqq") == null ? null : String.valueOf(params.get("skssqq"));
        this.skssqz = params.get("skssqz") == null ? null : String.valueOf(params.get("skssqz"));
    }

    private static Long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(String.valueOf(v).trim());
    }

    public void setCal(boolean cal) {
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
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

    public List<RuleFetchCellSummaryDto> getRuleFetchCellSummaryList() {
        return ruleFetchCellSummaryList;
    }
}
