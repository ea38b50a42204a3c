/*
 * Checks the save and enable operations on not-confirm plans, which have a start date, an optional
 * end date (null means open-ended), orgA and one item. Plans sharing any month with an enabled
 * plan of the same org are refused with OVERLAP. Before that, dates must lie on month boundaries
 * and in order, and org and item rows must be present. The local save helper returns only the
 * messages of the save operation and hides Fixture.save, so enabled and the last test call
 * Fixture.save by its full name.
 */
package kd.taxc.itp.opplugin.baseinfo.notconfimdysds;

import kd.taxc.itp.Fixture;
import static kd.taxc.itp.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NotConfirmDysdsPlanOpTest {
    private static final String E = "itp_notconfirm_dysds_plan";
    private static final String OVERLAP = "在相同有效期内，同一个税务组织不能设置多个方案。";
    private DynamicObject chn;
    private DynamicObject orgA;
    private DynamicObject item;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        chn = taxationsys(1L, "CHN");
        orgA = taxOrg("A", chn);
        item = saved("itp_fetchitem", "number", "F1", "name", "F1", "enable", "1", "isleaf", "1");
    }

    private DynamicObject plan(String start, String end) {
        // A null end is stored as a null enddate, which the tests treat as open-ended.
        DynamicObject p = rec(E, "taxationsys", chn, "startdate", d(start), "enddate", end == null ? null : d(end));
        row(p, "entryentity_org", "org", orgA);
        row(p, "entryentity_item", "fetchitem", item);
        return p;
    }

    @Test
    void enablesAPlanAndRefusesOneOverlappingAnEnabledPlan() {
        DynamicObject first = plan("2024-01-01", "2024-06-30");
        DynamicObject second = plan("2024-06-01", "2024-12-31");
        run("save", E, first);
        run("save", E, second);
        // Neither plan is enabled at save time; June 2024 lies in both periods, so only the second
        // enable fails.
        OperationResult r = run("enable", E, first);
        assertTrue(r.isSuccess(), r.toString());
        r = run("enable", E, second);
        assertEquals(List.of(OVERLAP), r.getMessages());
        // The refused enable leaves the stored flag unset.
        assertNotEquals("1", BusinessDataServiceHelper.loadSingle(second.getPkValue(), E).getString("enable"));
    }

    private static List<String> save(DynamicObject p) {
        return run("save", E, p).getMessages();
    }

    private DynamicObject enabled(String start, String end) {
        DynamicObject p = plan(start, end);
        p.set("enable", "1");
        return Fixture.save(p);
    }

    @Test
    void aPlanMayNotShareAMonthWithAnEnabledPlanOfTheSameOrg() {
        DynamicObject edited = enabled("2024-01-01", "2024-06-30");
        // Enabled plans now cover Jan–Jun 2024 and everything from Jan 2025 onwards.
        enabled("2025-01-01", null);
        // Jul–Dec 2024 fits the gap and 2023 lies before both periods, so both save.
        assertEquals(List.of(), save(plan("2024-07-01", "2024-12-31")));
        assertEquals(List.of(), save(plan("2023-01-01", "2023-12-31")));
        // Refused cases: June 2024, Jan 2024, a span inside, one spanning both plans, Dec 2024–Jan
        // 2025 reaching the open plan, and an open end from Jul 2024.
        assertEquals(List.of(OVERLAP), save(plan("2024-06-01", "2024-07-31")));
        assertEquals(List.of(OVERLAP), save(plan("2023-01-01", "2024-01-31")));
        assertEquals(List.of(OVERLAP), save(plan("2024-02-01", "2024-03-31")));
        assertEquals(List.of(OVERLAP), save(plan("2023-01-01", "2025-12-31")));
        assertEquals(List.of(OVERLAP), save(plan("2024-12-01", "2025-01-31")));
        assertEquals(List.of(OVERLAP), save(plan("2024-07-01", null)));
        DynamicObject otherOrg = plan("2024-07-01", null);
        // The same open period saves for org B, since only plans of the same org count.
        otherOrg.getDynamicObjectCollection("entryentity_org").get(0).set("org", taxOrg("B", chn));
        assertEquals(List.of(), save(otherOrg));
        // Extending its own end to Dec 2024 passes, as the plan is not compared with itself and
        // still ends before 2025.
        edited.set("enddate", d("2024-12-31"));
        assertEquals(List.of(), save(edited));
    }

    @Test
    void datesOrgsAndItemsAreCheckedInTurn() {
        // Each case fails at the first broken check only: first day of the month, last day of the
        // month, then start not after end.
        assertEquals(List.of("起始日期必须为月份第一天。"), save(plan("2024-07-02", null)));
        assertEquals(List.of("截止日期必须为月份最后一天。"), save(plan("2024-01-01", "2024-06-29")));
        assertEquals(List.of("起始日期不能大于截止日期。"), save(plan("2024-03-01", "2024-01-31")));
        DynamicObject noOrg = plan("2024-01-01", null);
        noOrg.getDynamicObjectCollection("entryentity_org").clear();
        noOrg.getDynamicObjectCollection("entryentity_item").clear();
        // Both entries are empty, but only the org message appears, so the org check comes before
        // the item check.
        assertEquals(List.of("请填写适用组织。"), save(noOrg));
        DynamicObject noItem = plan("2024-01-01", null);
        noItem.getDynamicObjectCollection("entryentity_item").clear();
        assertEquals(List.of("请填写取数项目。"), save(noItem));
        // None of these plans was stored.
        assertEquals(0, count(E));
    }

    @Test
    void aBatchEnablesTheFirstOfTwoOverlappingPlansOnly() {
        DynamicObject first = plan("2024-01-01", null);
        DynamicObject second = plan("2024-06-01", "2024-06-30");
        DynamicObject apart = plan("2020-01-01", "2020-12-31");
        run("save", E, first, second, apart);
        // first is open from Jan 2024 and second falls inside it, so second is refused while the
        // 2020 plan is enabled.
        OperationResult r = run("enable", E, first, second, apart);
        assertEquals(List.of(OVERLAP), r.getMessages());
        assertEquals(List.of(first.getPkValue(), apart.getPkValue()), r.getSuccessPkIds());
    }

    @Test
    void aPlanMeetingItselfAtItsFirstOrgIsStillCheckedAtItsNextOrg() {
        DynamicObject orgB = taxOrg("B", chn);
        DynamicObject other = plan("2024-01-01", null);
        other.getDynamicObjectCollection("entryentity_org").get(0).set("org", orgB);
        other.set("enable", "1");
        Fixture.save(other);
        DynamicObject twoOrgs = plan("2024-06-01", "2024-06-30");
        // twoOrgs names A, where it only meets itself, and then B, where the open plan saved above
        // conflicts, so the enable is refused.
        row(twoOrgs, "entryentity_org", "org", orgB);
        twoOrgs.set("enable", "1");
        assertEquals(List.of(OVERLAP), run("enable", E, Fixture.save(twoOrgs)).getMessages());
    }
}
