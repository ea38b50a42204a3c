/*
 * Carries the draft's template type, org, period, taxation system and account-set type, plus two
 * editor page caches, into ItpDraftAdjustBussiness.adjust. That method finds the draft from type,
 * period and org, then finds the comparison table from period end, taxation system, org and
 * account-set type.
 */
package kd.taxc.itp.business.papers.adjust.vo;

import java.util.Date;

import kd.bos.form.IPageCache;

/**
 * What the draft editor passes to the calibration service: the draft's template type, org,
 * period, taxation system and account-set type, and the page caches that hold its cells.
 */
public class QueryBussinessVo {

    private String templatetype;

    private Long orgId;

    private Date skssqq;

    private Date skssqz;

    private Long taxsystem;

    private String accounttype;

    /**
     * Its "updata_cellid_save" map holds unsaved draft cells; calibration keeps those values
     * before stored ones. When null, only stored values are kept.
     */
    private IPageCache childrenPagecache;

    /**
     * Calibration stores the prior draft values here and cancellation reads them back. When null,
     * nothing is kept and cancellation writes the accrued values.
     */
    private IPageCache iPageCache;

    /**
     * Calibration and its cancellation must use the same key, or the kept values are not found.
     */
    private String cacheKey;

    public String getTemplatetype() {
        return templatetype;
    }

    public void setTemplatetype(String templatetype) {
        this.templatetype = templatetype;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }

    public Long getTaxsystem() {
        return taxsystem;
    }

    public void setTaxsystem(Long taxsystem) {
        this.taxsystem = taxsystem;
    }

    public String getAccounttype() {
        return accounttype;
    }

    public void setAccounttype(String accounttype) {
        this.accounttype = accounttype;
    }

    public IPageCache getChildrenPagecache() {
        return childrenPagecache;
    }

    public void setChildrenPagecache(IPageCache childrenPagecache) {
        this.childrenPagecache = childrenPagecache;
    }

    public IPageCache getiPageCache() {
        return iPageCache;
    }

    public void setiPageCache(IPageCache iPageCache) {
        this.iPageCache = iPageCache;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }
}
