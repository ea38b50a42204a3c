/*
 * Checks the save and enable operations on GAAP account-set plans built from one entry row per
 * org. The tests require that an org belongs to at most one enabled plan, that it appears in view
 * "10" of bos_org_structure, that it has a perm_userorg row for the user, and that it appears only
 * once in a plan. orgA from taxOrg passes these checks, as the successful saves show.
 */
package kd.taxc.itp.opplugin.baseinfo.gaap;

import kd.taxc.itp.Fixture;
import static kd.taxc.itp.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AccountSetOpTest {
    private static final String E = "itp_gaap_accountset";
    private DynamicObject orgA;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        orgA = taxOrg("A", taxationsys(1L, "CHN"));
    }

    private DynamicObject plan(DynamicObject... orgs) {
        // Number and account fields are the same for every plan; only the org rows differ between
        // tests.
        DynamicObject p = rec(E, "number", "S", "groupaccount", "G", "localaccount", "L");
        for (DynamicObject org : orgs) {
            row(p, "entryentity", "org", org);
        }
        return p;
    }

    @Test
    void savesAndEnablesAPlanAndRefusesAnOrgOfAnotherEnabledPlan() {
        DynamicObject first = plan(orgA);
        assertTrue(run("save", E, first).isSuccess());
        OperationResult r = run("enable", E, first);
        assertTrue(r.isSuccess(), r.toString());
        assertEquals("1", BusinessDataServiceHelper.loadSingle(first.getPkValue(), E).getString("enable"));
        // orgA already sits in the enabled plan, so a new plan naming it is refused and the count
        // stays at 1.
        r = run("save", E, plan(orgA));
        assertEquals(List.of("核算组织A已存在一个可用的方案。"), r.getMessages());
        assertEquals(1, count(E));
    }

    @Test
    void orgsMustBeInViewTenUsableByTheUserAndEnteredOnce() {
        DynamicObject noPerm = saved("bos_org", "number", "N");
        // N sits in view 10 but has no permission row; V has a permission row but sits in view 01;
        // each is refused.
        saved("bos_org_structure", "view", "10", "org", noPerm.getPkValue());
        DynamicObject otherView = saved("bos_org", "number", "V");
        saved("bos_org_structure", "view", "01", "org", otherView.getPkValue());
        saved("perm_userorg", "user", 1L, "org", otherView.getPkValue());
        assertEquals(List.of("组织N不可用或无权限。"), run("save", E, plan(noPerm)).getMessages());
        assertEquals(List.of("组织V不可用或无权限。"), run("save", E, plan(otherView)).getMessages());
        // Naming the same org twice in one plan is refused with the repeated-import message.
        assertEquals(List.of("重复导入核算组织A。"), run("save", E, plan(orgA, orgA)).getMessages());
        // Under this changed context orgA is refused on enable; finally restores the (1L, 1L)
        // context so the rest of the test runs as before.
        RequestContext.set(2L, 1L);
        try {
            assertEquals(List.of("组织A不可用或无权限。"), run("enable", E, plan(orgA)).getMessages());
        } finally {
            RequestContext.set(1L, 1L);
        }
        DynamicObject stored = save(plan(orgA));
        stored.set("enable", "1");
        save(stored);
        // Enabling a plan that is already stored as enabled reports nothing, as it does not
        // conflict with itself.
        assertEquals(List.of(), run("enable", E, stored).getMessages());
        assertEquals(1, count(E));
    }
}
