package kd.taxc.itp.business.papers;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Tax-loss settings (itp_tax_losses_config) as the draft uses them.
 */
public class ItpTaxLossDraftBussiness {

    /**
     * Application scope whose settings apply only to the orgs listed in orgentryentity.
     */
    private static final String SCOPE_LISTED_ORGS = "2";

    /**
     * The loss expiry years (kssxnx) of the enabled setting of that taxation system in force on
     * the day and applying to the org, or null when there is none. A setting that lists the org
     * wins over one for every org.
     */
    public static Integer calculate(Long orgId, long taxationsysId, Date end) {
        if (orgId == null || end == null) {
            return null;
        }
        QFilter filter = new QFilter("enable", "=", "1").and("taxationsys", "=", taxationsysId);
        DynamicObject[] configs = BusinessDataServiceHelper.load("itp_tax_losses_config",
                "id,kssxnx,startdate,enddate,taxationsys,applicationscope,orgentryentity,orgentryentity.org",
                new QFilter[]{filter});
        DynamicObject forAllOrgs = null;
        for (DynamicObject config : configs) {
            if (!isInForce(config, end)) {
                continue;
            }
            if (SCOPE_LISTED_ORGS.equals(config.getString("applicationscope"))) {
                boolean listed = config.getDynamicObjectCollection("orgentryentity").stream()
                        .anyMatch(row -> row.getLong("org.id") == orgId);
                if (listed) {
                    return config.getInt("kssxnx");
                }
            } else if (forAllOrgs == null) {
                forAllOrgs = config;
            }
        }
        return forAllOrgs == null ? null : forAllOrgs.getInt("kssxnx");
    }

    /**
     * Started on or before the day, and no end or an end on or after it.
     */
    private static boolean isInForce(DynamicObject config, Date day) {
        Date start = config.getDate("startdate");
        Date end = config.getDate("enddate");
        return start != null && start.compareTo(day) <= 0 && (end == null || end.compareTo(day) >= 0);
    }
}
