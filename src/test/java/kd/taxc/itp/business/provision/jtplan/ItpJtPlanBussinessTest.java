/*
 * Checks that ItpJtPlanBussiness picks the provision period of the enabled plan in force over a
 * given period, for org, taxation system, tax type 3 and an account set type. A plan whose range
 * doesn't cover the period gives way to the one from plan("season"). A disabled plan, or a date
 * before any plan, gives null.
 */
package kd.taxc.itp.business.provision.jtplan;

import static kd.taxc.itp.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ItpJtPlanBussinessTest {

    @BeforeEach
    void setUp() {
        resetDrafts("1");
    }

    private static String period(String accountSet, String start, String end) {
        // Fixes org, taxation system and tax type 3, so each case varies only the account set and
        // the period.
        return ItpJtPlanBussiness.getProvisionPeriod(org, tax, 3L, accountSet, d(start), d(end));
    }

    @Test
    void periodOfTheEnabledPlanInForceOverThePeriod() {
        plan("season");
        saved("itp_jtplan", "org", org, "taxationsys", tax, "taxtype", 3L, "accountsettype", "1", "provisionperiod", "month",
                "startdate", d("2024-04-01"), "enddate", d("2024-12-31"), "enable", "1");
        saved("itp_jtplan", "org", org, "taxationsys", tax, "taxtype", 3L, "accountsettype", "2", "provisionperiod", "year",
                "startdate", d("2020-01-01"), "enable", "0");
        assertEquals("season", period("1", "2024-01-01", "2024-03-31"));
        // The month plan applies inside its April to December range.
        assertEquals("month", period("1", "2024-04-01", "2024-04-30"));
        // A period running past the month plan's end date falls back to "season", so the whole
        // period must lie within the plan.
        assertEquals("season", period("1", "2024-10-01", "2025-01-31"));
        // Account set "2" has only a disabled plan, so no period is found.
        assertNull(period("2", "2024-01-01", "2024-03-31"));
        // Expected null for a period in 2019.
        assertNull(period("1", "2019-10-01", "2019-12-31"));
    }
}
