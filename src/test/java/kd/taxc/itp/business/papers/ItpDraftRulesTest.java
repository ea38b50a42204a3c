/*
 * Checks three rule lookups against stored rows: draft period overlap, the next bill number from
 * ItpDraftEncodingBussiness, and the tax-loss carry-forward years of the setting in force. Drafts
 * are reset for "1" before each test, and the same "1" is passed as the status argument of the
 * overlap check.
 */
package kd.taxc.itp.business.papers;

import static kd.taxc.itp.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

class ItpDraftRulesTest {

    private static final String MAIN = "tpo_declare_main_tsd";

    @BeforeEach
    void setUp() {
        // Drafts are reset for "1", the same value the overlap helper passes, so only this test's
        // drafts can overlap.
        resetDrafts("1");
    }

    private static boolean overlaps(String start, String end, String type, boolean adjustPeriod) {
        // Fixes the main table, org, taxation system and the "1" argument, so each case varies
        // only period, type and flag.
        return ItpDraftBussiness.isAnIntersection(MAIN, org, tax, d(start), d(end), "1", type, adjustPeriod);
    }

    @Test
    void overlapOfADraftPeriod() {
        draft("sdsjt_bd", "2024-04-01", "2024-06-30", "D", "A");
        assertTrue(overlaps("2024-05-01", "2024-05-31", "sdsjt_bd", false));
        // The same period under another template type does not overlap.
        assertFalse(overlaps("2024-05-01", "2024-05-31", "sdsjt_jt", false));
        // With the adjust flag true, the stored draft of the same type and period is not reported.
        assertFalse(overlaps("2024-05-01", "2024-05-31", "sdsjt_bd", true));
    }

    @Test
    void draftNumbersAreTheDraftsOwnElseTheNextFreeSerial() {
        // The existing bill number ends in serial 0004 for the March prefix.
        draft("sdsjt_bd", "2024-01-01", "2024-03-31", "SDSJT_BD-202403-0004", "A");
        String other = String.valueOf(id(saved("bos_org", "number", "O2")));
        QFilter bd = new QFilter("templatetype", "=", "sdsjt_bd");
        // Another org with the same type and end month still gets 0005, so the serial continues
        // from the existing 0004.
        assertEquals("SDSJT_BD-202403-0005", ItpDraftEncodingBussiness.createBillNumber(MAIN, other, "sdsjt_bd", "2024-01-01", "2024-03-31", bd));
        // A different start with the same end month also gives 0005, so the month part follows the
        // end date.
        assertEquals("SDSJT_BD-202403-0005", ItpDraftEncodingBussiness.createBillNumber(MAIN, String.valueOf(org), "sdsjt_bd", "2024-03-01", "2024-03-31", bd));
        // Another template type starts its own serial at 0001.
        assertEquals("SDSJT_JT-202403-0001", ItpDraftEncodingBussiness.createBillNumber(MAIN, String.valueOf(org), "sdsjt_jt", "2024-01-01", "2024-03-31",
                new QFilter("templatetype", "=", "sdsjt_jt")));
    }

    /**
     * A listedOrg of 0 adds no org row, and a null end leaves the setting open-ended.
     */
    private static void lossConfig(String scope, int years, String start, String end, String enable, long listedOrg) {
        DynamicObject config = rec("itp_tax_losses_config", "taxationsys", tax, "applicationscope", scope, "kssxnx", years,
                "startdate", d(start), "enddate", end == null ? null : d(end), "enable", enable);
        if (listedOrg != 0L) {
            row(config, "orgentryentity", "org", listedOrg);
        }
        save(config);
    }

    @Test
    void taxLossYearsOfTheSettingInForceForTheOrg() {
        long other = id(saved("bos_org", "number", "O2"));
        lossConfig("1", 5, "2020-01-01", null, "1", 0L);
        lossConfig("2", 8, "2024-01-01", "2024-12-31", "1", org);
        lossConfig("2", 3, "2020-01-01", null, "0", other);
        // The org is listed in the enabled scope-2 setting in force for 2024, so its 8 years win
        // over the general 5.
        assertEquals(8, ItpTaxLossDraftBussiness.calculate(org, tax, d("2024-03-31")));
        // In 2025 the 8-year setting has ended, so the general 5 applies.
        assertEquals(5, ItpTaxLossDraftBussiness.calculate(org, tax, d("2025-03-31")));
        // The other org is listed only in a disabled setting, so it falls back to 5.
        assertEquals(5, ItpTaxLossDraftBussiness.calculate(other, tax, d("2024-03-31")));
        // A date before every start date gives null.
        assertNull(ItpTaxLossDraftBussiness.calculate(org, tax, d("2019-12-31")));
        // Another taxation system has no setting, so the result is null.
        assertNull(ItpTaxLossDraftBussiness.calculate(org, tax + 1, d("2024-03-31")));
    }
}
