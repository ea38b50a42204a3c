/*
 * Runs both access-rule lists with their matching sharing-plan entities through the same
 * scenarios: share and private-use buttons, copy, specified sharing, and enabling private rules.
 * Each test stores rules with the rule helper, opens the list in Host, drives selection, buttons
 * and operations, and reads back notifications, shown forms and stored plan rows. Specified
 * sharing has two steps: the click validates the selection, then the operation opens the plan list
 * filtered by system. The plans returned from that list receive the rules.
 */
package kd.taxc.itp.formplugin.accessconfig;

import kd.taxc.itp.Fixture;
import static kd.taxc.itp.Fixture.id;
import static kd.taxc.itp.Fixture.rec;
import static kd.taxc.itp.Fixture.row;
import static kd.taxc.itp.Fixture.save;
import static kd.taxc.itp.Fixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;

// The access rule list (AccessconfigItpListPlugin) and the audited/settlement one
// (ItpJtThanAccessconfigListPlugin), each run with its own sharing plan entity.
class AccessconfigListPluginsTest {
    /**
     * Error expected once for each refused enable attempt on private rules with the same org and
     * item.
     */
    private static final String RULE_ENABLE_REFUSED = "创建组织和取数项目相同时，自用规则不允许同时启用多条，请重新选择。";
    private Long chn;
    private Long hk;
    private Long org1;
    private Long org2;
    private Long item1;
    private Long item2;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        // User 7 is the one granted org1 in perm_userorg, so org2 is an org the user may not use.
        RequestContext.set(7L, 1L);
        chn = id(saved("bd_taxationsys", "number", "CHN", "name", "China", "enable", "1"));
        hk = id(saved("bd_taxationsys", "number", "HK", "name", "HK", "enable", "1"));
        org1 = id(saved("bos_org", "number", "O1"));
        org2 = id(saved("bos_org", "number", "O2"));
        // Both orgs are enabled tax orgs, so only the permission separates them.
        saved("tctb_org_entity", "org", org1, "enable", "1");
        saved("tctb_org_entity", "org", org2, "enable", "1");
        saved("perm_userorg", "user", 7L, "org", org1);
        item1 = id(saved("itp_fetchitem", "number", "I1", "name", "Item1"));
        item2 = id(saved("itp_fetchitem", "number", "I2", "name", "Item2"));
    }

    private Long rule(String entity, String number, Long org, Long item, Long system, String type, String enable) {
        return id(saved(entity, "number", number, "org", org, "accessproject", item, "taxationsys", system,
                "ruletype", type, "enable", enable));
    }

    /**
     * Reads the "rule" id of each ruleentity row of the stored plan, in stored order.
     */
    private static List<Long> planRules(String plan, Long id) {
        List<Long> rules = new ArrayList<>();
        Store.find(plan, id).getDynamicObjectCollection("ruleentity").forEach(r -> rules.add(r.getLong("rule")));
        return rules;
    }

    // Both lists: the share button passes the filtered org and "public"; specified sharing opens the plans
    // of the rules' system, and the plans chosen there get the rules.
    @ParameterizedTest(name = "{0}")
    @CsvSource({"itp_accessconfig, itp_income_shardingplan", "itp_jtthan_accessconfig, itp_jtthan_shardingplan"})
    void shareButtonParamsAndSpecifiedSharing(String entity, String plan) {
        Long r1 = rule(entity, "R1", org1, item1, chn, "public", "1");
        Long r2 = rule(entity, "R2", org2, item2, chn, "public", "1");
        Long planId = id(saved(plan, "number", "P1", "name", "Plan1", "taxationsys", chn));
        HostView list = Host.openList(entity);
        list.getControlFilters().setFilter("org.id", org1);
        list.clickItem("tblshare");
        // A single-org filter with the share button gives that org as a string and the type
        // "public".
        assertEquals(Map.of("orgid", String.valueOf(org1), "ruletype", "public"), list.showBill(null).getCustomParams());

        list.setSelectedRows(r1, r2);
        assertFalse(list.clickItem("specifiedsharing").isCancel());
        // Two enabled public rules of one system pass both the click check and the operation.
        assertTrue(list.invokeOperation("specified_sharing").isSuccess());
        ListShowParameter shown = (ListShowParameter) list.getLastShownForm();
        assertEquals(plan, shown.getBillFormId());
        assertEquals("taxationsys", shown.getListFilterParameter().getFilter().getProperty());
        // The plan list is filtered on taxationsys equal to the rules' system.
        assertEquals(chn, shown.getListFilterParameter().getFilter().getValue());

        HostView plans = list.openShownForm(shown);
        // Returning the plan row adds both rules in selection order and posts the success message.
        plans.returnDataToParent(Host.rows(planId));
        plans.close();
        assertEquals(List.of("指定共享方案成功。"), list.getSuccessNotifications());
        assertEquals(List.of(r1, r2), planRules(plan, planId));
    }

    // Private use with an org the user may not use: the org is dropped and "setnull" passed; copy: the
    // copied row's org and type; a bill opened without a button: the focused row's type only.
    @ParameterizedTest(name = "{0}")
    @CsvSource({"itp_accessconfig", "itp_jtthan_accessconfig"})
    void newBillParamsOfPrivateUseCopyAndPlainOpen(String entity) {
        Long priv = rule(entity, "R1", org1, item1, chn, "private", "1");
        Long pub = rule(entity, "R2", org2, item2, chn, "public", "1");
        HostView list = Host.openList(entity);
        list.getControlFilters().setFilter("org.id", org2);
        list.clickItem("tblpriuse");
        // org2 has no user permission, so the org is dropped and only "setnull" remains once null
        // values are removed.
        assertEquals(Map.of("setnull", true), withoutNulls(list.showBill(null).getCustomParams()));
        list.getControlFilters().setFilter("org.id", org1, org2);
        list.clickItem("tblshare");
        // With two orgs filtered no org is passed, only the type "public".
        assertEquals(Map.of("ruletype", "public"), withoutNulls(list.showBill(null).getCustomParams()));

        list.setSelectedRows(priv);
        list.clickItem("tblcopy");
        // Copy takes the org and type from the selected row.
        assertEquals(Map.of("orgid", String.valueOf(org1), "ruletype", "private"), list.showBill(null).getCustomParams());
        list.setSelectedRows(priv, pub);
        list.setFocusRowPkId(pub);
        // Opening by pk without a button passes only the focused row's type, even with two rows
        // selected.
        assertEquals(Map.of("ruletype", "public"), list.showBill(pub).getCustomParams());
    }

    /**
     * Removes null values in place from the given map and returns the same map.
     */
    private static Map<String, Object> withoutNulls(Map<String, Object> params) {
        params.values().removeIf(v -> v == null);
        return params;
    }

    // Specified sharing refuses an empty, disabled or non-public selection, and rules of several systems.
    @ParameterizedTest(name = "{0}")
    @CsvSource({"itp_accessconfig", "itp_jtthan_accessconfig"})
    void specifiedSharingRefusals(String entity) {
        Long disabled = rule(entity, "R1", org1, item1, chn, "public", "0");
        Long priv = rule(entity, "R2", org1, item1, chn, "private", "1");
        Long pubChn = rule(entity, "R3", org1, item1, chn, "public", "1");
        Long pubHk = rule(entity, "R4", org1, item1, hk, "public", "1");
        HostView list = Host.openList(entity);
        // An empty selection is cancelled at the click.
        assertTrue(list.clickItem("specifiedsharing").isCancel());
        list.setSelectedRows(disabled);
        assertTrue(list.clickItem("specifiedsharing").isCancel());
        list.setSelectedRows(priv);
        assertTrue(list.clickItem("specifiedsharing").isCancel());
        // One tip per refusal, in order: empty, disabled, then non-public.
        assertEquals(List.of("请选择要执行的数据。", "只有可用的数据才能指定共享方案，请重新选择。",
                "只有可分配规则才能指定共享方案，请重新选择。"), list.getTipNotifications());

        list.setSelectedRows(pubChn, pubHk);
        // Two public enabled rules pass the click check; the mixed systems are only caught by the
        // operation.
        assertFalse(list.clickItem("specifiedsharing").isCancel());
        list.invokeOperation("specified_sharing");
        assertEquals(List.of("税收制度只能选择一个。"), list.getErrorNotifications());
        // After the system error no plan list is shown.
        assertTrue(list.getShownForms().isEmpty());
    }

    // A rule the plan holds, or one whose fetch item the plan holds or gets from an earlier selected rule, is
    // reported and not added; the rest is added and saved. A list closed without a choice changes nothing.
    @ParameterizedTest(name = "{0}")
    @CsvSource({"itp_accessconfig, itp_income_shardingplan", "itp_jtthan_accessconfig, itp_jtthan_shardingplan"})
    void sharingReportsHeldRulesAndFetchItems(String entity, String plan) {
        // held is already in the plan; sameItem shares its item; otherTwin shares item2 with the
        // earlier selected other.
        Long held = rule(entity, "R1", org1, item1, chn, "public", "1");
        Long sameItem = rule(entity, "R2", org2, item1, chn, "public", "1");
        Long other = rule(entity, "R3", org2, item2, chn, "public", "1");
        Long otherTwin = rule(entity, "R4", org1, item2, chn, "public", "1");
        Long planId = id(save(row(rec(plan, "number", "P", "name", "Plan", "taxationsys", chn), "ruleentity", "rule", held)));
        HostView list = Host.openList(entity);
        list.setSelectedRows(held, sameItem, other, otherTwin);
        list.invokeOperation("specified_sharing");
        // Closing the plan list with no rows leaves the plan as it was.
        list.closeShownForm(list.getLastShownForm(), null);
        assertEquals(List.of(held), planRules(plan, planId));

        list.closeShownForm(list.getLastShownForm(), Host.rows(planId));
        // Item clashes come first in selection order, then the held rule; each line ends with
        // \r\n, and only other is added.
        assertEquals(List.of("共享方案:“Plan”,存在相同的取数项目:Item1。\r\n共享方案:“Plan”,存在相同的取数项目:Item2。\r\n"
                + "共享方案:“Plan”,已配置规则:R1。\r\n"),
                list.getTipNotifications());
        // No success notice is posted when any rule was reported.
        assertTrue(list.getSuccessNotifications().isEmpty());
        assertEquals(List.of(held, other), planRules(plan, planId));
    }

    // Enabling private rules is refused for two selected with the same org and item, or one such already
    // enabled; distinct ones pass.
    @ParameterizedTest(name = "{0}")
    @CsvSource({"itp_accessconfig", "itp_jtthan_accessconfig"})
    void enablingPrivateRulesWithTheSameOrgAndItem(String entity) {
        Long a = rule(entity, "R1", org1, item1, chn, "private", "0");
        Long b = rule(entity, "R2", org1, item1, chn, "private", "0");
        Long c = rule(entity, "R3", org1, item2, chn, "private", "0");
        Long pub = rule(entity, "R4", org1, item1, chn, "public", "0");
        HostView list = Host.openList(entity);
        list.setSelectedRows(a, b);
        // Two disabled private rules with the same org and item are refused together.
        assertTrue(list.clickItem("tblenable").isCancel());
        list.setSelectedRows(a, c, pub);
        // The public rule has the same org and item as a, but it doesn't count, and c has a
        // different item.
        assertFalse(list.clickItem("tblenable").isCancel());
        list.invokeOperation("enable");
        assertEquals("1", Store.find(entity, a).getString("enable"));

        list.setSelectedRows(b);
        // a is now enabled, so b alone clashes with it and is refused.
        assertTrue(list.clickItem("tblenable").isCancel());
        assertEquals(List.of(RULE_ENABLE_REFUSED, RULE_ENABLE_REFUSED), list.getErrorNotifications());
    }

    // An enabled private rule of one selected org and another selected row's item is no clash.
    @ParameterizedTest(name = "{0}")
    @CsvSource({"itp_accessconfig", "itp_jtthan_accessconfig"})
    void enablingPrivateRulesMatchesOrgAndItemAsPairs(String entity) {
        rule(entity, "R1", org1, item2, chn, "private", "1");
        Long a = rule(entity, "R2", org1, item1, chn, "private", "0");
        Long b = rule(entity, "R3", org2, item2, chn, "private", "0");
        HostView list = Host.openList(entity);
        list.setSelectedRows(a, b);
        // The enabled rule pairs org1 with item2, but neither selected row has that pair, so
        // matching is done per row and not across all selected orgs and items.
        assertFalse(list.clickItem("tblenable").isCancel());
    }
}
