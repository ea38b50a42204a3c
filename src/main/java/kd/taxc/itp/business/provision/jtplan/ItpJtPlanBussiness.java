package kd.taxc.itp.business.provision.jtplan;

import java.util.Date;

/**
 * Accrual plans (itp_jtplan).
 */
public class ItpJtPlanBussiness {

    /**
     * "month", "season" or "year" of the enabled accrual plan for that org, taxation system, tax
     * type and account-set type in force over the period; null when there is none.
     */
    public static String getProvisionPeriod(Long orgId, Long taxationsysId, Long taxType, String accountSetType, Date start, Date end) {
        throw new UnsupportedOperationException("issue 6: provision period of the org's accrual plan");
    }
}
