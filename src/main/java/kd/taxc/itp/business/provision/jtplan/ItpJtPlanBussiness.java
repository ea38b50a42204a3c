package kd.taxc.itp.business.provision.jtplan;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Accrual plans (itp_jtplan: org, taxationsys, taxtype, accountsettype, provisionperiod "month",
 * "season" or "year", startdate, enddate with none meaning open, enable).
 */
public class ItpJtPlanBussiness {

    /**
     * "month", "season" or "year" of the enabled accrual plan for that org, taxation system, tax
     * type and account-set type in force over the period; null when there is none. Of several,
     * the one that started last.
     */
    public static String getProvisionPeriod(Long orgId, Long taxationsysId, Long taxType, String accountSetType, Date start, Date end) {
        if (orgId == null || start == null || end == null) {
            return null;
        }
        QFilter filter = new QFilter("enable", "=", "1")
                .and("org", "=", orgId)
                .and("taxationsys", "=", taxationsysId)
                .and("taxtype", "=", taxType)
                .and("accountsettype", "=", accountSetType)
                .and("startdate", "<=", start)
                .and(new QFilter("enddate", "is null", null).or("enddate", ">=", end));
        DynamicObject[] plans = BusinessDataServiceHelper.load("itp_jtplan",
                "id,org,taxationsys,taxtype,accountsettype,provisionperiod,startdate,enddate",
                new QFilter[]{filter}, "startdate desc");
        return plans.length == 0 ? null : plans[0].getString("provisionperiod");
    }
}
