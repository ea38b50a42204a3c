/*
 * Checks loadItpFirstConfirmDysdsPlanByOrgAndTaxationsysId against first-confirm plans saved in
 * the store, each of the CHN system with optional org rows and item rows carrying a period date.
 * The returned map holds an item id + "_fdy" key valued "1" or "0". setUp builds two taxpayer orgs
 * and two leaf items, only the first tied to the system, and each test saves plans through the
 * plan helper before querying.
 */
package kd.taxc.itp.business.baseinfo;

import kd.taxc.itp.Fixture;
import static kd.taxc.itp.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ItpFirstConfirmDysdsPlanBussinessTest {
    private static final String E = "itp_firstsum_dysds_plan";
    private DynamicObject chn;
    private DynamicObject orgA;
    private DynamicObject orgB;
    private DynamicObject item1;
    private DynamicObject item2;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        chn = taxationsys(1L, "CHN");
        orgA = taxOrg("A", chn);
        orgB = taxOrg("B", chn);
        item1 = saved("itp_fetchitem", "number", "F1", "enable", "1", "isleaf", "1", "taxationsys", chn);
        item2 = saved("itp_fetchitem", "number", "F2", "enable", "1", "isleaf", "1");
    }

    /**
     * A null org leaves the plan without org rows, so it serves as the global plan; each period
     * adds one item row for the same item, which lets one item carry several periods.
     */
    private void plan(DynamicObject org, DynamicObject item, String... periods) {
        DynamicObject p = rec(E, "taxationsys", chn, "enable", "1");
        if (org != null) {
            row(p, "entryentity_org", "org", org);
        }
        for (String period : periods) {
            row(p, "entryentity_item", "fetchitem", item, "period", d(period));
        }
        save(p);
    }

    @Test
    void flagsTheItemsOfTheOrgPlanInTheYearOfTheirPeriodAndElseTheGlobalPlan() {
        plan(orgA, item1, "2024-03-01");
        plan(null, item2, "2024-01-01");
        Long sys = (Long) chn.getPkValue();
        Map<String, String> a = ItpFirstConfirmDysdsPlanBussiness.loadItpFirstConfirmDysdsPlanByOrgAndTaxationsysId(
                (Long) orgA.getPkValue(), sys, d("2024-05-01"), d("2024-05-31"));
        // OrgA has a plan of its own, so item2 of the global plan is "0" for it even though its
        // period lies earlier in the same year.
        assertEquals("1", a.get(item1.getPkValue() + "_fdy"));
        assertEquals("0", a.get(item2.getPkValue() + "_fdy"));
        // A key built from a fixed number rather than from the saved items must also come back as
        // "0".
        assertEquals("0", a.get("1544973714876405763_fdy"));
        Map<String, String> b = ItpFirstConfirmDysdsPlanBussiness.loadItpFirstConfirmDysdsPlanByOrgAndTaxationsysId(
                (Long) orgB.getPkValue(), sys, d("2024-05-01"), d("2024-05-31"));
        // OrgB has no plan of its own, so the global plan decides: item2 is "1", item1 "0".
        assertEquals("0", b.get(item1.getPkValue() + "_fdy"));
        assertEquals("1", b.get(item2.getPkValue() + "_fdy"));
        Map<String, String> next = ItpFirstConfirmDysdsPlanBussiness.loadItpFirstConfirmDysdsPlanByOrgAndTaxationsysId(
                (Long) orgA.getPkValue(), sys, d("2025-01-01"), d("2025-01-31"));
        // The March 2024 period does not carry into a 2025 start.
        assertEquals("0", next.get(item1.getPkValue() + "_fdy"));
    }

    @Test
    void aOneDayPeriodIsReadFromTheFirstOfItsMonth() {
        plan(orgA, item1, "2024-05-15");
        Long org = (Long) orgA.getPkValue();
        Long sys = (Long) chn.getPkValue();
        String key = item1.getPkValue() + "_fdy";
        // With a period of 2024-05-15, the one-day period of the 20th gives "0", the day being
        // read from the 1st, which falls before the 15th; the range starting the 20th gives "1".
        assertEquals("0", ItpFirstConfirmDysdsPlanBussiness.loadItpFirstConfirmDysdsPlanByOrgAndTaxationsysId(
                org, sys, d("2024-05-20"), d("2024-05-20")).get(key));
        assertEquals("1", ItpFirstConfirmDysdsPlanBussiness.loadItpFirstConfirmDysdsPlanByOrgAndTaxationsysId(
                org, sys, d("2024-05-20"), d("2024-05-31")).get(key));
    }

    @Test
    void anItemListedTwiceJoinsWhenAnyOfItsPeriodsCoversTheStart() {
        // Each item has one row in 2024 and one in an earlier year; the 2024 row alone is enough
        // to flag it.
        plan(orgA, item1, "2024-03-01", "2023-01-01");
        plan(null, item2, "2024-01-01", "2022-01-01");
        Long sys = (Long) chn.getPkValue();
        assertEquals("1", ItpFirstConfirmDysdsPlanBussiness.loadItpFirstConfirmDysdsPlanByOrgAndTaxationsysId(
                (Long) orgA.getPkValue(), sys, d("2024-05-01"), d("2024-05-31")).get(item1.getPkValue() + "_fdy"));
        assertEquals("1", ItpFirstConfirmDysdsPlanBussiness.loadItpFirstConfirmDysdsPlanByOrgAndTaxationsysId(
                (Long) orgB.getPkValue(), sys, d("2024-05-01"), d("2024-05-31")).get(item2.getPkValue() + "_fdy"));
    }
}
