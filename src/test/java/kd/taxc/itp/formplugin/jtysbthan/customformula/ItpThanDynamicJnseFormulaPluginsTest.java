/*
 * Tests three dynamic custom formula plugins for the jnse row, which compute the hjs, jts and sds
 * columns. Each test saves settlement access rules for items, builds one jnse row per item and
 * calls the plugin the way the formula framework does, keyed by row number. An item counts as
 * having a settlement rule only under certain conditions. The rule must be enabled, belong to
 * taxation system 1, keep its gl_balance row in entryentity1, and belong to the org or be shared
 * with it through an enabled sharding plan. The formula each plugin writes for an item depends on
 * whether it has such a rule.
 */
package kd.taxc.itp.formplugin.jtysbthan.customformula;

import kd.taxc.itp.Fixture;
import static kd.taxc.itp.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ItpThanDynamicJnseFormulaPluginsTest {

    /**
     * Item id treated differently by the plugins. It is used as the access project of rules and as
     * the bbxm value of rows.
     */
    private static final String GUARDED = "1779061472333143040";
    private static final String ROW = "dqsds_jnsejm_xm#";

    private long org;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        org = id(saved("bos_org", "number", "ORG1"));
    }

    /**
     * Saves an access rule with one gl_balance amount row in the named entry and returns its id.
     * The entry name matters, because only entryentity1 makes the rule count.
     */
    private long rule(long ruleOrg, String item, String enable, long taxationsys, String entry) {
        DynamicObject rule = rec("itp_jtthan_accessconfig", "org", ruleOrg, "accessproject", Long.parseLong(item),
                "taxationsys", taxationsys, "enable", enable);
        return (Long) save(row(rule, entry, "table", "gl_balance", "amountfield", "amount")).getPkValue();
    }

    /** The plug-in as the formula framework calls it, over one row per item of the jnse dynamic row. */
    private Map<String, FormulaVo> formulas(AbstractDynamicCustomFormulaPlugin plugin, String... items) {
        // Only the org and taxation system 1 are set, and no period is set.
        DeclareRequestModel model = new DeclareRequestModel();
        model.setOrgId(org);
        model.setTaxationsys(1L);
        List<Map<String, String>> rows = new ArrayList<>();
        for (String item : items) {
            rows.add(Collections.singletonMap(ROW + "dqsds_bbxm", item));
        }
        // The same row list is given to both row models, so row i of each holds the ith item and
        // the result key uses i.
        return plugin.queryByDeclareRequestModel(model, Arrays.asList(new DynamicRowModel("dqsds_gaaptz_cyxm#1", rows),
                new DynamicRowModel(ROW + "1", rows)));
    }

    /**
     * The parameter reference the plugins use for a cell key.
     */
    private static String p(String key) {
        return "{P[dqsds_jnsejm_xm_" + key + "]}";
    }

    @Test
    void settlementFormulasTakeTheRuleAmountOrTheSdsCell() {
        rule(org, GUARDED, "1", 1L, "entryentity1");
        // Three items: GUARDED with a rule, "1987844922304239616" without one, and "7" without
        // one.
        Map<String, FormulaVo> result = formulas(new ItpThanDynamicJnseCustomFormulaPlugin(), GUARDED, "1987844922304239616", "7");
        assertEquals(3, result.size());
        // With a rule, hjs is the parameter. Without one, hjs is the row's sds cell, but for
        // "1987844922304239616" only when the ynsdse hjs total is above zero. Every formula gives
        // 0 for comparison type sdbd.
        assertEquals("if({P[comparisontype]}=='sdbd',0," + p(ROW + "1#jtysbbd_hjs") + ")", result.get(ROW + "1#jtysbbd_hjs").getFormula());
        assertEquals("if({P[comparisontype]}=='sdbd',0,if({Q[dqsds_ynsdse#jtysbbd_hjs]} > 0,{Q[" + ROW + "2#jtysbbd_sds]},0))",
                result.get(ROW + "2#jtysbbd_hjs").getFormula());
        assertEquals("if({P[comparisontype]}=='sdbd',0,{Q[" + ROW + "3#jtysbbd_sds]})", result.get(ROW + "3#jtysbbd_hjs").getFormula());
    }

    @Test
    void taxCutFormulasGuardTheItemWithoutASettlementRule() {
        // No rule is saved here. GUARDED's jts parameter is forced to 0 when ynsdse jts is at or
        // below 0, and item "7" gets the parameter as it is.
        Map<String, FormulaVo> result = formulas(new ItpThanDynamicJnseJtsCustomFormulaPlugin(), GUARDED, "7");
        assertEquals("if({Q[dqsds_ynsdse#jtysbbd_jts]} <= 0,0," + p(ROW + "1#jtysbbd_jts") + ")", result.get(ROW + "1#jtysbbd_jts").getFormula());
        assertEquals(p(ROW + "2#jtysbbd_jts"), result.get(ROW + "2#jtysbbd_jts").getFormula());
    }

    @Test
    void taxAmountFormulasTakeTheParameterWithASettlementRule() {
        rule(org, GUARDED, "1", 1L, "entryentity1");
        Map<String, FormulaVo> result = formulas(new ItpThanDynamicJnseSdsCustomFormulaPlugin(), GUARDED);
        assertEquals(p(ROW + "1#jtysbbd_sds"), result.get(ROW + "1#jtysbbd_sds").getFormula());
    }

    @Test
    void onlyEnabledSettlementRulesTheOrgMayUseCount() {
        // Rules of another org count only when an enabled sharding plan lists the rule and this
        // org.
        long other = id(saved("bos_org", "number", "ORG2"));
        long shared = rule(other, "21", "1", 1L, "entryentity1");
        save(row(row(rec("itp_jtthan_shardingplan", "taxationsys", 1L, "enable", "1"), "ruleentity", "rule", shared),
                "orgentity", "org", org));
        long notShared = rule(other, "22", "1", 1L, "entryentity1");
        save(row(row(rec("itp_jtthan_shardingplan", "taxationsys", 1L, "enable", "0"), "ruleentity", "rule", notShared),
                "orgentity", "org", org));
        // Items 22 to 25 each miss one condition: a disabled plan, a disabled rule, taxation
        // system 2, or the rule row sitting in entryentity. Only 21 gets the parameter.
        rule(org, "23", "0", 1L, "entryentity1");
        rule(org, "24", "1", 2L, "entryentity1");
        rule(org, "25", "1", 1L, "entryentity");
        Map<String, FormulaVo> result = formulas(new ItpThanDynamicJnseCustomFormulaPlugin(), "21", "22", "23", "24", "25");
        assertEquals("if({P[comparisontype]}=='sdbd',0," + p(ROW + "1#jtysbbd_hjs") + ")", result.get(ROW + "1#jtysbbd_hjs").getFormula());
        for (int i = 2; i <= 5; i++) {
            assertEquals("if({P[comparisontype]}=='sdbd',0,{Q[" + ROW + i + "#jtysbbd_sds]})", result.get(ROW + i + "#jtysbbd_hjs").getFormula());
        }
    }
}
