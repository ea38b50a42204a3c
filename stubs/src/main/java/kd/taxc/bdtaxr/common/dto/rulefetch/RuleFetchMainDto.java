// Stand-in for the tax base module (kd.taxc.bdtaxr): a rule fetch run for a template, org and period,
// with its fetched cells. Built from a map with keys "isCal", "templateId", "org", "skssqq",
// "skssqz" (text dates), "businessParams". Not the real library.
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleFetchMainDto {

    private boolean cal;
    private Long templateId;
    private Long orgId;
    private String skssqq;
    private String skssqz;
    private Map<String, String> businessParams = new HashMap<>();
    private List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = new ArrayList<>();

    public RuleFetchMainDto() {
    }

    @SuppressWarnings("unchecked")
    public RuleFetchMainDto(Map<String, Object> params) {
        Object isCal = params.get("isCal");
        this.cal = isCal instanceof Boolean ? (Boolean) isCal : "true".equalsIgnoreCase(String.valueOf(isCal));
        this.templateId = toLong(params.get("templateId"));
        this.orgId = toLong(params.get("org"));
        this.skssqq = params.get("skssqq") == null ? null : String.valueOf(params.get("skssqq"));
        this.skssqz = params.get("skssqz") == null ? null : String.valueOf(params.get("skssqz"));
        if (params.get("businessParams") instanceof Map) {
            this.businessParams = (Map<String, String>) params.get("businessParams");
        }
    }

    private static Long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(String.valueOf(v).trim());
    }

    public boolean isCal() {
        return cal;
    }

    public void setCal(boolean cal) {
        this.cal = cal;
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

    public Map<String, String> getBusinessParams() {
        return businessParams;
    }

    public void setBusinessParams(Map<String, String> businessParams) {
        this.businessParams = businessParams;
    }

    public List<RuleFetchCellSummaryDto> getRuleFetchCellSummaryList() {
        return ruleFetchCellSummaryList;
    }

    public void setRuleFetchCellSummaryList(List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList) {
        this.ruleFetchCellSummaryList = ruleFetchCellSummaryList;
    }
}
