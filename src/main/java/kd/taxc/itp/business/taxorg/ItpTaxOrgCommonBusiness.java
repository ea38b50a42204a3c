package kd.taxc.itp.business.taxorg;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * Tax orgs: the tax-main records (tctb_tax_main), the tax-org records (tctb_org_entity), the orgs
 * (bos_org) and what the current user may use of them.
 */
public class ItpTaxOrgCommonBusiness {

    private static final String ISSUE = "issue 3: ";

    /**
     * Tax orgs that the user may use.
     */
    public static List<Long> queryTaxOrgWithPerm(long userId) {
        throw new UnsupportedOperationException(ISSUE + "tax orgs the user may use");
    }

    /**
     * Ids of all tax-main orgs, in a list the caller may change.
     */
    public static List<Long> queryTaxcMain() {
        throw new UnsupportedOperationException(ISSUE + "ids of all tax-main orgs");
    }

    /**
     * Orgs on which the current user holds the permission item.
     */
    public static List<Long> getAllPermOrgs(IFormView view, String permissionItemId) {
        throw new UnsupportedOperationException(ISSUE + "orgs the user holds a permission item on");
    }

    /**
     * The tax org to start with for the user, or null when the user has no usable tax org.
     */
    public static Long getParameterSettingValueDefaultOrgId(long orgId, long userId) {
        throw new UnsupportedOperationException(ISSUE + "default tax org of the user");
    }

    /**
     * Taxpayer tax-main orgs that the current user may use.
     */
    public static List<Long> queryTaxcMainOrgIdByIsTaxpayerWithPerm() {
        throw new UnsupportedOperationException(ISSUE + "taxpayer tax-main orgs the user may use");
    }

    /**
     * True when the org may not be used in the app, with the reason shown on the view.
     */
    public static boolean check(IFormView view, String orgId, String appId, String categoryCode) {
        throw new UnsupportedOperationException(ISSUE + "whether an org may not be used in an app");
    }

    /**
     * Whether the org holds a high-tech qualification valid over the period.
     */
    public static boolean checkTaxcMainIsHighTechCompany(Long orgId, Long taxationsysId, Date start, Date end) {
        throw new UnsupportedOperationException(ISSUE + "high-tech qualification of an org");
    }

    /**
     * The org's tax-main record, or null.
     */
    public static DynamicObject queryTaxcMainByOrgId(Long orgId) {
        throw new UnsupportedOperationException(ISSUE + "tax-main record of an org");
    }

    /**
     * Orgs of that org view that the current user may use.
     */
    public static List<Long> queryOrgIdByViewWithPerm(String viewId) {
        throw new UnsupportedOperationException(ISSUE + "orgs of an org view the user may use");
    }

    /**
     * The enabled tax orgs among the ids, each row's id the org id.
     */
    public static List<DynamicObject> queryTaxcOrgByOrgIds(List<Long> orgIds) {
        throw new UnsupportedOperationException(ISSUE + "enabled tax orgs among org ids");
    }

    /**
     * Orgs usable as tax orgs under that taxation system; may be null.
     */
    public static List<Long> queryValidTaxOrg(long taxationsysId) {
        throw new UnsupportedOperationException(ISSUE + "tax orgs of a taxation system");
    }
}
