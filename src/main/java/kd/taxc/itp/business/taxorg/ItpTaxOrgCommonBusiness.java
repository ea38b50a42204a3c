package kd.taxc.itp.business.taxorg;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.itp.common.constant.TaxConstant;

/**
 * Tax orgs: the tax-main records (tctb_tax_main: org, enable, istaxpayer, restrictbanindustry and the
 * qualification rows of qualificationentity: apitudetype, startdate, enddate), the tax-org records
 * (tctb_org_entity: org, taxationsys, enable), the org views (bos_org_structure: view, org) and the
 * orgs a user may use (perm_userorg: user, org, permitem; an empty permitem grants every item).
 */
public class ItpTaxOrgCommonBusiness {

    private static final String ENTITY_USER_ORG_PERM = "perm_userorg";
    private static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";

    /**
     * Enabled tax orgs that the user may use.
     */
    public static List<Long> queryTaxOrgWithPerm(long userId) {
        List<Long> taxOrgs = orgIds(TaxConstant.ENTITY_TAX_ORG, new QFilter("enable", "=", "1"));
        taxOrgs.retainAll(permOrgs(userId, null));
        return taxOrgs;
    }

    /**
     * Ids of all tax-main orgs, in a list the caller may change.
     */
    public static List<Long> queryTaxcMain() {
        return orgIds(TaxConstant.ENTITY_TAX_MAIN, null);
    }

    /**
     * Orgs on which the current user holds the permission item.
     */
    public static List<Long> getAllPermOrgs(IFormView view, String permissionItemId) {
        return permOrgs(RequestContext.get().getCurrUserId(), permissionItemId);
    }

    /**
     * The tax org to start with for the user: the given org when the user may use it, else the first one
     * the user may use, or null when the user has no usable tax org.
     */
    public static Long getParameterSettingValueDefaultOrgId(long orgId, long userId) {
        List<Long> taxOrgs = queryTaxOrgWithPerm(userId);
        if (taxOrgs.contains(orgId)) {
            return orgId;
        }
        return taxOrgs.isEmpty() ? null : taxOrgs.get(0);
    }

    /**
     * Taxpayer tax-main orgs that the current user may use.
     */
    public static List<Long> queryTaxcMainOrgIdByIsTaxpayerWithPerm() {
        List<Long> orgs = orgIds(TaxConstant.ENTITY_TAX_MAIN, new QFilter("istaxpayer", "=", Boolean.TRUE));
        orgs.retainAll(permOrgs(RequestContext.get().getCurrUserId(), null));
        return orgs;
    }

    /**
     * True when the org may not be used in the app (not an enabled tax org, or not one the current user
     * may use), with the reason shown on the view.
     */
    public static boolean check(IFormView view, String orgId, String appId, String categoryCode) {
        long org = Long.parseLong(orgId);
        String reason = null;
        if (!orgIds(TaxConstant.ENTITY_TAX_ORG, new QFilter("enable", "=", "1")).contains(org)) {
            reason = ResManager.loadKDString("该组织不是可用的税务组织。", "ItpTaxOrgCommonBusiness_0", "taxc-itp", new Object[0]);
        } else if (!permOrgs(RequestContext.get().getCurrUserId(), null).contains(org)) {
            reason = ResManager.loadKDString("当前用户没有该组织的权限。", "ItpTaxOrgCommonBusiness_1", "taxc-itp", new Object[0]);
        }
        if (reason != null && view != null) {
            view.showErrorNotification(reason);
        }
        return reason != null;
    }

    /**
     * Whether the org holds a high-tech qualification valid over the whole period.
     */
    public static boolean checkTaxcMainIsHighTechCompany(Long orgId, Long taxationsysId, Date start, Date end) {
        DynamicObject taxMain = queryTaxcMainByOrgId(orgId);
        if (taxMain == null) {
            return false;
        }
        for (DynamicObject row : taxMain.getDynamicObjectCollection("qualificationentity")) {
            Date from = row.getDate("startdate");
            Date to = row.getDate("enddate");
            if (TaxConstant.APITUDE_TYPE_TEC.equals(row.getString("apitudetype"))
                    && (from == null || !from.after(start)) && (to == null || !to.before(end))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The org's tax-main record, or null.
     */
    public static DynamicObject queryTaxcMainByOrgId(Long orgId) {
        return BusinessDataServiceHelper.loadSingle(TaxConstant.ENTITY_TAX_MAIN, "id,org,restrictbanindustry,qualificationentity,"
                        + "qualificationentity.apitudetype,qualificationentity.startdate,qualificationentity.enddate",
                new QFilter[]{new QFilter("org", "=", orgId)});
    }

    /**
     * Orgs of that org view that the current user may use.
     */
    public static List<Long> queryOrgIdByViewWithPerm(String viewId) {
        List<Long> orgs = orgIds(ENTITY_ORG_STRUCTURE, new QFilter("view", "=", viewId));
        orgs.retainAll(permOrgs(RequestContext.get().getCurrUserId(), null));
        return orgs;
    }

    /**
     * The enabled tax orgs among the ids, each row's id the org id.
     */
    public static List<DynamicObject> queryTaxcOrgByOrgIds(List<Long> orgIds) {
        return new ArrayList<>(QueryServiceHelper.query(TaxConstant.ENTITY_TAX_ORG, "org.id as id",
                new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("enable", "=", "1")}));
    }

    /**
     * Orgs usable as tax orgs under that taxation system: the enabled tax orgs of it.
     */
    public static List<Long> queryValidTaxOrg(long taxationsysId) {
        return orgIds(TaxConstant.ENTITY_TAX_ORG, new QFilter("enable", "=", "1")
                .and(new QFilter("taxationsys", "=", taxationsysId)));
    }

    private static List<Long> permOrgs(long userId, String permissionItemId) {
        QFilter filter = new QFilter("user", "=", userId);
        if (permissionItemId != null) {
            filter.and(new QFilter("permitem", "is null", null).or(new QFilter("permitem", "=", permissionItemId)));
        }
        return orgIds(ENTITY_USER_ORG_PERM, filter);
    }

    private static List<Long> orgIds(String entity, QFilter filter) {
        Set<Long> ids = new LinkedHashSet<>();
        QueryServiceHelper.query(entity, "org", filter == null ? null : filter.toArray())
                .forEach(row -> ids.add(row.getLong("org")));
        return new ArrayList<>(ids);
    }
}
