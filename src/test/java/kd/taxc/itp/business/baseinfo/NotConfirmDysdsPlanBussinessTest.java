/*
 * Checks the not-confirm plan queries and calculateFetchitemsPlan, which splits items into those
 * under a plan ("wqrList") and those not ("qrList") for a period and, unless the period is a first
 * one, reports items that moved between the two, paired with the period before. One test saves
 * plans that differ by org, system, enable flag and dates, then walks January, February, May and
 * two quarters of 2024.
 */
package kd.taxc.itp.business.baseinfo;

import kd.taxc.itp.Fixture;
import static kd.taxc.itp.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;


import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NotConfirmDysdsPlanBussinessTest {

    private long org;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        org = id(saved("bos_org", "number", "ORG1"));
    }

    /**
     * Saves a plan with one org row and one item row; a null end leaves enddate null, which the
     * test uses as an open-ended plan.
     */
    private void plan(long planOrg, long taxationsys, String enable, String start, String end, long item) {
        save(row(row(rec("itp_notconfirm_dysds_plan", "taxationsys", taxationsys, "enable", enable, "startdate", d(start),
                "enddate", end == null ? null : d(end)), "entryentity_org", "org", planOrg), "entryentity_item", "fetchitem", item));
    }

    /**
     * Queries the plans from January 1 of the start's year through the period, then classifies
     * items 1, 2, 2 and 3; the repeated 2 shows up once in the lists below.
     */
    private Map<String, Map<String, Object>> states(String start, String end, boolean first) {
        List<Map<String, Object>> plans = NotConfirmDysdsPlanBussiness.queryNotConfirmDysdsPlanOrderByOrgAndTaxationsys(org, 1L,
                d(start.substring(0, 4) + "-01-01"), d(start), d(end));
        return NotConfirmDysdsPlanBussiness.calculateFetchitemsPlan(plans, Arrays.asList(1L, 2L, 2L, 3L), d(start), d(end), first);
    }

    @Test
    void itemStatesAndTheirChangesAcrossPeriods() {
        plan(org, 1L, "1", "2023-01-01", "2023-12-31", 3L);
        plan(org, 1L, "1", "2024-02-01", "2024-04-30", 1L);
        plan(org, 1L, "1", "2024-05-01", null, 2L);
        // Disabled, another system, another org: these three plans stay out of every result for
        // org under system 1.
        plan(org, 1L, "0", "2024-01-01", null, 3L);
        plan(org, 2L, "1", "2024-01-01", null, 3L);
        plan(id(saved("bos_org", "number", "ORG2")), 1L, "1", "2024-01-01", null, 3L);

        // For May only the February–April and the open May plans match, as the query runs from
        // January 1; the 2023 plan ended before that.
        assertEquals(2, NotConfirmDysdsPlanBussiness.queryNotConfirmDysdsPlanOrderByOrgAndTaxationsys(org, 1L,
                d("2024-01-01"), d("2024-05-01"), d("2024-05-31")).size());
        // The 2023 plan still answers for its last day.
        assertEquals(Arrays.asList(3L), NotConfirmDysdsPlanBussiness.queryNotConfirmDysdsPlanItemsByOrgAndPeriod(org, 1L,
                d("2023-12-31"), d("2023-12-31")));

        // January, a first period: nothing under a plan, no changes looked for
        Map<String, Map<String, Object>> jan = states("2024-01-01", "2024-01-31", true);
        // A TreeMap fixes the key order of the printed map.
        assertEquals("{qrList=[1, 2, 3], wqrList=[]}", String.valueOf(new java.util.TreeMap<>(jan.get("currentPlan"))));
        assertEquals(0, jan.get("qrToWqr").size() + jan.get("wqrToQr").size());
        // February: 1 comes under its plan; the pair is the month before
        Map<String, Map<String, Object>> feb = states("2024-02-01", "2024-02-29", false);
        assertEquals(Arrays.asList(1L), feb.get("currentPlan").get("wqrList"));
        // The change is keyed by the item id as a string and paired with January, the month before
        // February.
        assertEquals(ImmutablePair.of(d("2024-01-01"), d("2024-01-31")), feb.get("qrToWqr").get("1"));
        // May: 1 leaves its plan as 2 comes under the open-ended one
        Map<String, Map<String, Object>> may = states("2024-05-01", "2024-05-31", false);
        assertEquals(Arrays.asList(2L), may.get("currentPlan").get("wqrList"));
        assertEquals(ImmutablePair.of(d("2024-04-01"), d("2024-04-30")), may.get("wqrToQr").get("1"));
        // Only item 2 goes from qrList to wqrList in May.
        assertEquals("[2]", may.get("qrToWqr").keySet().toString());
        // a quarter counts as under a plan only when the plan covers all of it
        Map<String, Map<String, Object>> q1 = states("2024-01-01", "2024-03-31", true);
        // The February–April plan covers only part of the first quarter, so item 1 stays in
        // qrList.
        assertEquals(Arrays.asList(1L, 2L, 3L), q1.get("currentPlan").get("qrList"));
        Map<String, Map<String, Object>> q3 = states("2024-07-01", "2024-09-30", false);
        assertEquals(Arrays.asList(2L), q3.get("currentPlan").get("wqrList"));
        // Item 2's open plan starts on May 1, partway through the second quarter, so item 2 turns
        // in the third quarter and the pair is April to June.
        assertEquals(ImmutablePair.of(d("2024-04-01"), d("2024-06-30")), q3.get("qrToWqr").get("2"));
    }
}
