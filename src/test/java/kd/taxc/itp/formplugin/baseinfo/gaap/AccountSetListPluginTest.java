/*
 * Checks enabling account set plans from the list. A plan clashes with another enabled or selected
 * plan when they share the same group/local account pair or the same org. When any clash exists
 * the whole operation is cancelled and every failure is reported in one notification. A plan with
 * no clash is enabled.
 */
package kd.taxc.itp.formplugin.baseinfo.gaap;

import kd.taxc.itp.Fixture;
import static kd.taxc.itp.Fixture.id;
import static kd.taxc.itp.Fixture.rec;
import static kd.taxc.itp.Fixture.row;
import static kd.taxc.itp.Fixture.save;
import static kd.taxc.itp.Fixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.Store;

class AccountSetListPluginTest {
    private Long org1;
    private Long org2;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        // User 7 matches the perm_userorg rows made below.
        RequestContext.set(7L, 1L);
        org1 = id(saved("bos_org", "number", "O1"));
        org2 = id(saved("bos_org", "number", "O2"));
        // Both orgs are in structure view "10" and granted to user 7, so neither is refused for
        // permission.
        for (Long org : new Long[]{org1, org2}) {
            saved("bos_org_structure", "view", "10", "org", org);
            saved("perm_userorg", "user", 7L, "org", org);
        }
    }

    /**
     * Every plan shares local account "L", so plans clash on the pair whenever their group account
     * matches.
     */
    private Long plan(String number, String group, String enable, Long... orgs) {
        DynamicObject plan = rec("itp_gaap_accountset", "number", number, "groupaccount", group, "localaccount", "L",
                "enable", enable);
        for (Long org : orgs) {
            row(plan, "entryentity", "org", org);
        }
        return id(save(plan));
    }

    private static String enable(Long id) {
        return Store.find("itp_gaap_accountset", id).getString("enable");
    }

    // Enable from the account set list: a selection that clashes within itself is cancelled with every
    // failure; a clean one is enabled.
    @Test
    void enableFromListCancelsOnClashesElseRunsTheOperation() {
        Long p1 = plan("P1", "G", "0", org1);
        Long p2 = plan("P2", "G", "0", org2);
        Long p3 = plan("P3", "G2", "0", org1);
        HostView list = Host.openList("itp_gaap_accountset");
        list.setSelectedRows(p1, p2, p3);

        // P1 is checked first and passes, P2 clashes with it on G/L, and P3 clashes with it on O1.
        // The null result means the operation did not run.
        assertNull(list.invokeOperation("enable"));
        assertEquals(List.of("编号P2启用失败,集团账簿、本地账簿的组合只能存在一个可用的方案。\r\n"
                + "编号P3启用失败,核算组织O1已存在一个可用的方案。"), list.getErrorNotifications());
        // P1 had no clash of its own, yet it stays disabled because the whole selection was
        // cancelled.
        assertEquals("0", enable(p1));

        // Clears earlier errors so the next check sees only new notifications.
        list.getErrorNotifications().clear();
        list.setSelectedRows(p1);
        OperationResult result = list.invokeOperation("enable");
        assertTrue(result.isSuccess());
        assertTrue(list.getErrorNotifications().isEmpty());
        assertEquals("1", enable(p1));
    }

    // Enabled plans block the same account pair and the same org; the org clash names the enabled plan's org.
    @Test
    void enabledPlansBlockTheirAccountPairAndTheirOrgs() {
        plan("E", "G", "1", org1);
        Long samePair = plan("P1", "G", "0", org2);
        Long sameOrg = plan("P2", "G2", "0", org1);
        HostView list = Host.openList("itp_gaap_accountset");
        list.setSelectedRows(samePair, sameOrg);

        assertNull(list.invokeOperation("enable"));
        // The org clash names the org number, O1, shared with the enabled plan.
        assertEquals(List.of("编号P1启用失败,集团账簿、本地账簿的组合只能存在一个可用的方案。\r\n"
                + "编号P2启用失败,核算组织O1已存在一个可用的方案。"), list.getErrorNotifications());
    }
}
