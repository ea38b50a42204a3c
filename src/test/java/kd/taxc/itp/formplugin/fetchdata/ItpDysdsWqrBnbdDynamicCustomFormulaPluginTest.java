/*
 * Checks the formulas that ItpDysdsWqrBnbdDynamicCustomFormulaPlugin builds for the not-confirmed
 * rows, one per item and column. Each test first saves not-confirmed plans over date ranges and
 * drafts with earlier-period cell values. It then calls the plugin the way the formula framework
 * does and compares the formula strings. An item that is under a plan in force for a period counts
 * as not confirmed in that period. The formula chosen for an item depends on whether it was
 * confirmed in the last period, whether it is confirmed in the current one, and on the values read
 * from the draft of the period just before.
 */
package kd.taxc.itp.formplugin.fetchdata;

import kd.taxc.itp.Fixture;
import static kd.taxc.itp.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ItpDysdsWqrBnbdDynamicCustomFormulaPluginTest {

    /**
     * Source row code whose rows carry the items, and target row code whose rows receive the
     * formulas. Both end in "#1", and the plugin numbers the rows from 1 in the result keys.
     */
    private static final String SOURCE = "zcycgl_gaap_zsxcy_cyxm#1";
    private static final String TARGET = "dqsdswqr_gaapzsxcy_sh_xm#1";

    @BeforeEach
    void setUp() {
        // The drafts here are reset with account set type "bdzt", the same type that formulas
        // passes in the model's extend params.
        Fixture.resetDrafts("bdzt");
    }

    /**
     * Saves one enabled not-confirmed plan for taxation system 1 and the fixture's org, running
     * from start to end. A null end leaves the end date unset, which the first test uses for a
     * plan with no end. Each item becomes one fetch item row, and the record is saved only after
     * all its rows are added.
     */
    private void plan(String start, String end, long... items) {
        DynamicObject plan = row(rec("itp_notconfirm_dysds_plan", "taxationsys", 1L, "enable", "1",
                "startdate", d(start), "enddate", end == null ? null : d(end)), "entryentity_org", "org", org);
        for (long item : items) {
            row(plan, "entryentity_item", "fetchitem", item);
        }
        save(plan);
    }

    /**
     * Runs the formula plugin as the formula framework calls it: the source rows hold the items, the target
     * rows get formulas.
     */
    private Map<String, String> formulas(String start, String end, long... items) {
        DeclareRequestModel model = new DeclareRequestModel();
        model.setOrgId(org);
        model.setTaxationsys(1L);
        model.setSkssqq(start);
        model.setSkssqz(end);
        // The account set type and the isShowWqr flag go in exactly as the framework would put
        // them in.
        model.getExtendParams().put("accountsettype", "bdzt");
        model.getBusinessMap().put("isShowWqr", "true");
        List<Map<String, String>> source = new ArrayList<>();
        List<Map<String, String>> target = new ArrayList<>();
        for (long item : items) {
            // Row i of the source list holds the item id in the bbxm column, and row i of the
            // target list is empty. The two lists therefore line up, and the plugin answers under
            // the key "...#i#column".
            source.add(Collections.singletonMap("zcycgl_gaap_zsxcy_cyxm#zcycgl_bbxm", String.valueOf(item)));
            target.add(Collections.emptyMap());
        }
        Map<String, FormulaVo> result = new ItpDysdsWqrBnbdDynamicCustomFormulaPlugin().queryByDeclareRequestModel(model,
                Arrays.asList(new DynamicRowModel(SOURCE, source), new DynamicRowModel(TARGET, target)));
        // The results are copied into a sorted map of key to formula string so that assertions
        // compare plain strings.
        Map<String, String> formulas = new TreeMap<>();
        result.forEach((key, vo) -> formulas.put(key, vo.getFormula()));
        return formulas;
    }

    /**
     * The formula expected for an item with no earlier-period adjustment: this row's source cell
     * times the matching rate cell, divided by 100 and formatted to two decimals.
     */
    private static String current(int row, String column) {
        return "DataFormatUtils.decimalFormat({Q[zcycgl_gaap_zsxcy_cyxm#" + row + "#zcycgl_" + column
                + "]} * {Q[dysds_dysdsl#dysds_" + column + "]} / 100  ,'#.00')";
    }

    @Test
    void quarterFormulasFollowThePlanStatesAndTheLastQuarterValues() {
        // Items 11 and 14 are under the first plan up to June. Items 12 and 14 are under the
        // second plan from July with no end. Item 13 is under no plan, so it is confirmed
        // throughout.
        plan("2024-01-01", "2024-06-30", 11L, 14L);
        plan("2024-07-01", null, 12L, 14L);
        // The second-quarter draft is the period just before the third quarter that is queried. It
        // holds two source rows, for items 11 and 12, and the rate cells 25 and 15.
        long q2 = id(draft("sdsjt_bd", "2024-04-01", "2024-06-30", null, null));
        dynCell(q2, SOURCE, 1, "zcycgl_bbxm", "11");
        dynCell(q2, SOURCE, 1, "zcycgl_bnbd_zdqs", "1200");
        dynCell(q2, SOURCE, 1, "zcycgl_bnbd_tz", "300");
        dynCell(q2, SOURCE, 2, "zcycgl_bbxm", "12");
        dynCell(q2, SOURCE, 2, "zcycgl_bnbd_zdqs", "800");
        cell(q2, "dqsds_sl#dqsds_bndb_zdqs", "25");
        cell(q2, "dqsds_sl#dqsds_bndb_tz", "15");

        // Four items with two columns each, zdqs and tz, give the eight keys counted at the end.
        Map<String, String> formulas = formulas("2024-07-01", "2024-09-30", 11L, 12L, 13L, 14L);

        String key = "dqsdswqr_gaapzsxcy_sh_xm#";
        // 11: not confirmed last quarter, confirmed now -> last quarter's value times its rate
        assertEquals("(1200 * 25) / 100", formulas.get(key + "1#dysds_bnbd_zdqs"));
        assertEquals("(300 * 15) / 100", formulas.get(key + "1#dysds_bnbd_tz"));
        // 12: confirmed last quarter, not confirmed now -> this quarter's amount less last quarter's
        assertEquals("DataFormatUtils.decimalFormat({Q[zcycgl_gaap_zsxcy_cyxm#2#zcycgl_bnbd_zdqs]} * "
                        + "{Q[dysds_dysdsl#dysds_bnbd_zdqs]} /100 ,'#.00') -  DataFormatUtils.decimalFormat((800 * 25) / 100 ,'#.00')",
                formulas.get(key + "2#dysds_bnbd_zdqs"));
        // 12 has no tz cell last quarter: its value counts as 0
        assertEquals("DataFormatUtils.decimalFormat({Q[zcycgl_gaap_zsxcy_cyxm#2#zcycgl_bnbd_tz]} * "
                        + "{Q[dysds_dysdsl#dysds_bnbd_tz]} /100 ,'#.00') -  DataFormatUtils.decimalFormat((0 * 15) / 100 ,'#.00')",
                formulas.get(key + "2#dysds_bnbd_tz"));
        // 13: confirmed throughout -> the parameter; 14: not confirmed throughout -> this quarter's amount
        assertEquals("{P[dqsdswqr_gaapzsxcy_sh_xm_" + key + "3#dysds_bnbd_zdqs]}", formulas.get(key + "3#dysds_bnbd_zdqs"));
        // Item 14 is under a plan in both quarters, so it gets only this row's amount times the
        // rate.
        assertEquals(current(4, "bnbd_zdqs"), formulas.get(key + "4#dysds_bnbd_zdqs"));
        // 4 items times 2 columns, so every item gets a formula for both columns, including the
        // ones not asserted.
        assertEquals(8, formulas.size());
    }

    @Test
    void monthKeysReadTheMonthBeforeAndAFirstPeriodHasNoHistory() {
        // One plan, January to June, so item 11 is not confirmed through June and confirmed from
        // July.
        plan("2024-01-01", "2024-06-30", 11L);
        // Both drafts end on 30 June. Only the June month draft has 90, and the quarter draft has
        // 999, so the number that shows up in the formula tells which draft was read.
        long june = id(draft("sdsjt_bd", "2024-06-01", "2024-06-30", null, null));
        long q2 = id(draft("sdsjt_bd", "2024-04-01", "2024-06-30", null, null));
        for (long id : new long[]{june, q2}) {
            dynCell(id, SOURCE, 1, "zcycgl_bbxm", "11");
            // Expected for July: 90 * 25 / 100, taken from the June draft.
            dynCell(id, SOURCE, 1, "zcycgl_bnbd_zdqs", id == june ? "90" : "999");
            cell(id, "dqsds_sl#dqsds_bndb_zdqs", "25");
        }
        // July reads June, not the second quarter ending the same day
        assertEquals("(90 * 25) / 100", formulas("2024-07-01", "2024-07-31", 11L).get("dqsdswqr_gaapzsxcy_sh_xm#1#dysds_bnbd_zdqs"));
        // January: the item is under the plan, no change is looked for
        assertEquals(current(1, "bnbd_zdqs"), formulas("2024-01-01", "2024-01-31", 11L).get("dqsdswqr_gaapzsxcy_sh_xm#1#dysds_bnbd_zdqs"));
    }
}
