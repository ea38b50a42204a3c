/*
 * Checks the save and enable operations on first-full-confirm plans, where a plan holds a taxation
 * system, optional org rows and one item row. A plan with no org row is global for its taxation
 * system. The tests enforce two limits: only one enabled plan per org and item, and only one
 * enabled global plan per taxation system. A conflict ends in the suffix "不能重复设置。" on save or
 * "启用失败。" on enable. The enabled helper stores a plan that already carries enable "1", so later
 * saves and enables in the test meet it as an existing enabled plan.
 */
package kd.taxc.itp.opplugin.baseinfo.firstFullconfimdysds;

import kd.taxc.itp.Fixture;
import static kd.taxc.itp.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ItpFirstConfirmDysdsPlanOpTest {
    /**
     * Entity key used by every run and count call in this class.
     */
    private static final String E = "itp_firstsum_dysds_plan";
    private DynamicObject chn;
    private DynamicObject orgA;
    private DynamicObject item;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        chn = taxationsys(1L, "CHN");
        orgA = taxOrg("A", chn);
        item = saved("itp_fetchitem", "number", "F1", "name", "Item1", "enable", "1", "isleaf", "1");
    }

    private DynamicObject plan(String billno, DynamicObject org) {
        DynamicObject p = rec(E, "billno", billno, "taxationsys", chn);
        // A null org leaves the org entry empty, which makes the plan global.
        if (org != null) {
            row(p, "entryentity_org", "org", org);
        }
        row(p, "entryentity_item", "fetchitem", item, "period", d("2024-01-01"));
        return p;
    }

    @Test
    void savesAPlanAndRefusesAnItemAlreadySetForTheOrg() {
        DynamicObject first = plan("P1", orgA);
        assertTrue(run("save", E, first).isSuccess());
        assertTrue(run("enable", E, first).isSuccess());
        // Same org and item as the enabled plan P1, so the save is refused and only one plan stays
        // in Store.
        OperationResult r = run("save", E, plan("P2", orgA));
        assertEquals(List.of("“A”税务组织已设置“Item1”项目首次全额确认期间，不能重复设置。"), r.getMessages());
        assertEquals(1, count(E));
    }

    @Test
    void enablesAPlanAndRefusesASecondGlobalPlan() {
        DynamicObject first = plan("P1", null);
        DynamicObject second = plan("P2", null);
        // Both global plans save because neither is enabled yet; only the second enable hits the
        // first.
        run("save", E, first, second);
        OperationResult r = run("enable", E, first);
        assertTrue(r.isSuccess(), r.toString());
        r = run("enable", E, second);
        assertEquals(List.of("CHN下已存在全局适用的首次全额确认递延所得税方案，启用失败。"), r.getMessages());
        // The refused enable leaves the stored flag unset.
        assertNotEquals("1", BusinessDataServiceHelper.loadSingle(second.getPkValue(), E).getString("enable"));
    }

    /**
     * Message prefixes shared by save and enable; the suffix added in each assertion tells which
     * operation refused.
     */
    private static final String TAKEN = "“A”税务组织已设置“Item1”项目首次全额确认期间，";
    private static final String GLOBAL = "CHN下已存在全局适用的首次全额确认递延所得税方案，";

    private DynamicObject enabled(String billno, DynamicObject org) {
        DynamicObject p = plan(billno, org);
        p.set("enable", "1");
        return save(p);
    }

    @Test
    void onlyOneGlobalPlanPerTaxationSystemAndOneFlagPerOrgAndItemMaySave() {
        DynamicObject global = enabled("G", null);
        enabled("P1", orgA);
        assertEquals(List.of(GLOBAL + "不能重复设置。"), run("save", E, plan("G2", null)).getMessages());
        // Saving the enabled global plan again reports nothing, so a plan never conflicts with
        // itself.
        assertEquals(List.of(), run("save", E, global).getMessages());
        DynamicObject otherItem = plan("P2", orgA);
        // Same org A but item F2 plus an extra org B: no org and item pair is taken, so the save
        // passes.
        otherItem.getDynamicObjectCollection("entryentity_item").get(0).set("fetchitem", saved("itp_fetchitem", "number", "F2"));
        row(otherItem, "entryentity_org", "org", taxOrg("B", chn));
        assertEquals(List.of(), run("save", E, otherItem).getMessages());
        DynamicObject twoOrgs = plan("P3", taxOrg("C", chn));
        row(twoOrgs, "entryentity_org", "org", orgA);
        // Org C is free, but the second org row, A, already has F1, so the conflict is found at a
        // later org row.
        assertEquals(List.of(TAKEN + "不能重复设置。"), run("save", E, twoOrgs).getMessages());
    }

    @Test
    void everyOtherEnabledPlanOfTheOrgCountsButNotThePlansBeingSaved() {
        DynamicObject e1 = enabled("E1", orgA);
        DynamicObject e2 = plan("E2", orgA);
        e2.getDynamicObjectCollection("entryentity_item").get(0).set("fetchitem", saved("itp_fetchitem", "number", "F2"));
        e2.set("enable", "1");
        e2 = save(e2);
        // e1 and e2 are both enabled for A with different items; saving them together gives no
        // message, as plans in the same save are not counted against each other.
        assertEquals(List.of(), run("save", E, e1, e2).getMessages());
        assertEquals(List.of(TAKEN + "不能重复设置。"), run("save", E, plan("P", orgA)).getMessages());
        // The same conflict is reported on enable of a stored copy, with the enable suffix.
        assertEquals(List.of(TAKEN + "启用失败。"), run("enable", E, save(plan("P", orgA))).getMessages());
    }

    @Test
    void aBatchEnablesTheFirstOfTwoPlansSharingAnOrgItemOrTheGlobalPlace() {
        DynamicObject[] plans = {plan("P1", orgA), plan("P2", orgA), plan("G1", null), plan("G2", null)};
        run("save", E, plans);
        OperationResult r = run("enable", E, plans);
        // P2 meets P1 and G2 meets G1 within the same batch, so only the first of each pair is
        // enabled and messages follow batch order.
        assertEquals(List.of(TAKEN + "启用失败。", GLOBAL + "启用失败。"), r.getMessages());
        assertEquals(List.of(plans[0].getPkValue(), plans[2].getPkValue()), r.getSuccessPkIds());
    }

    @Test
    void aRefusedGlobalPlanDoesNotLetTheNextPlansOfTheBatchPassUnchecked() {
        enabled("G", null);
        enabled("P1", orgA);
        DynamicObject[] plans = {save(plan("G2", null)), save(plan("P2", orgA))};
        OperationResult r = run("enable", E, plans);
        // G2 is refused first, and P2 is still checked afterwards and refused, so nothing in the
        // batch succeeds.
        assertEquals(List.of(GLOBAL + "启用失败。", TAKEN + "启用失败。"), r.getMessages());
        assertTrue(r.getSuccessPkIds().isEmpty());
    }
}
