/*
 * Runs the save operation on two sharing-plan entities and checks the messages it returns for bad
 * orgs and bad rules, with each entity paired through CsvSource with its own rule entity. setUp
 * resets Fixture and builds taxation system CHN, tax org A in it and an enabled leaf fetch item
 * F1. rule() and plan() build records on top of these. Each test must set ruleEntity before it
 * calls rule(), since rule() reads that field.
 */
package kd.taxc.itp.opplugin.baseinfo.sharedplan;

import kd.taxc.itp.Fixture;
import static kd.taxc.itp.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** SharedPlanOp and ItpJtThanSharePlanOp (with its validator) run the same rules. */
class SharedPlanOpTest {
    private DynamicObject chn;
    private DynamicObject orgA;
    private DynamicObject item1;
    /**
     * Entity name for rules, taken from the second CSV column; it has no default.
     */
    private String ruleEntity;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        chn = taxationsys(1L, "CHN");
        orgA = taxOrg("A", chn);
        item1 = saved("itp_fetchitem", "number", "F1", "enable", "1", "isleaf", "1");
    }

    /**
     * Defaults give an enabled public rule of fetch item F1 in CHN, and the trailing name/value
     * pairs then overwrite fields, so rule("R2", "taxationsys", x) changes only the system. more
     * needs an even length, or more[i + 1] runs past the end.
     */
    private DynamicObject rule(String number, Object... more) {
        DynamicObject r = rec(ruleEntity, "number", number, "accessproject", item1, "taxationsys", chn,
                "enable", "1", "ruletype", "public");
        for (int i = 0; i < more.length; i += 2) {
            r.set((String) more[i], more[i + 1]);
        }
        return save(r);
    }

    private DynamicObject plan(String entity, Object rule, DynamicObject... orgs) {
        DynamicObject p = rec(entity, "number", "S", "taxationsys", chn);
        // Called only to create the empty entries, so plan(e, null, orgA) and plan(e, rule) still
        // hold both collections.
        p.getDynamicObjectCollection("ruleentity");
        p.getDynamicObjectCollection("orgentity");
        // rule may be null for no rule row, a record, or a pk value as in the byId case.
        if (rule != null) {
            row(p, "ruleentity", "rule", rule);
        }
        for (DynamicObject org : orgs) {
            row(p, "orgentity", "org", org);
        }
        return p;
    }

    @ParameterizedTest
    @CsvSource({"itp_income_shardingplan,itp_accessconfig", "itp_jtthan_shardingplan,itp_jtthan_accessconfig"})
    void savesASharingPlanAndRefusesAnOrgOfAnotherPlan(String e, String rules) {
        ruleEntity = rules;
        OperationResult r = run("save", e, plan(e, rule("R1"), orgA));
        assertTrue(r.isSuccess(), r.toString());
        // A second plan with another rule still holds org A, so it is refused and the count stays
        // at 1.
        r = run("save", e, plan(e, rule("R2"), orgA));
        assertEquals(List.of("A ：组织已配置共享方案。"), r.getMessages());
        assertEquals(1, count(e));
    }

    @ParameterizedTest
    @CsvSource({"itp_income_shardingplan,itp_accessconfig,。", "itp_jtthan_shardingplan,itp_jtthan_accessconfig,："})
    void orgsMustBeEnabledTaxOrgsEnteredOnceAndInNoOtherPlanOfTheBatch(String e, String rules, String dupEnd) {
        ruleEntity = rules;
        DynamicObject plain = saved("bos_org", "number", "X");
        DynamicObject off = saved("bos_org", "number", "D");
        saved("tctb_org_entity", "org", off.getPkValue(), "taxationsys", chn.getPkValue(), "enable", "0");
        DynamicObject rule = rule("R1");
        assertEquals(List.of("X D ：组织为非税务组织或被禁用。"), run("save", e, plan(e, rule, orgA, plain, off)).getMessages());
        // The two entities end this message with different punctuation, hence the third CSV
        // column.
        assertEquals(List.of("A 存在重复的共享组织" + dupEnd), run("save", e, plan(e, rule, orgA, orgA)).getMessages());
        assertEquals(List.of("共享组织范围不能为空。"), run("save", e, plan(e, rule)).getMessages());
        DynamicObject first = save(plan(e, rule, orgA));
        DynamicObject second = save(plan(e, rule, taxOrg("B", chn), orgA));
        // Both plans are already stored and both hold A, so saving them together reports A once
        // for each.
        OperationResult r = run("save", e, first, second);
        assertEquals(List.of("A ：组织已配置共享方案。", "A ：组织已配置共享方案。"), r.getMessages());
        assertEquals(List.of(), run("save", e, plan(e, rule, taxOrg("C", chn))).getMessages());
    }

    @ParameterizedTest
    @CsvSource({"itp_income_shardingplan,itp_accessconfig", "itp_jtthan_shardingplan,itp_jtthan_accessconfig"})
    void rulesMustBeEnabledPublicOfThePlanTaxationSystemAndEnteredOnce(String e, String rules) {
        ruleEntity = rules;
        assertEquals(List.of("共享规则范围不能为空。"), run("save", e, plan(e, null, orgA)).getMessages());
        // Each failing check gives its own message, disabled first, then not public.
        assertEquals(List.of("此取数规则未启用。", "只有可分配规则可以共享。"),
                run("save", e, plan(e, rule("R1", "enable", "0", "ruletype", "private"), orgA)).getMessages());
        DynamicObject other = rule("R2", "taxationsys", taxationsys(2L, "OTH"));
        assertEquals(List.of("税收制度不一致。"), run("save", e, plan(e, other, orgA)).getMessages());
        DynamicObject r3 = rule("R3");
        DynamicObject twice = plan(e, r3, orgA);
        row(twice, "ruleentity", "rule", r3);
        assertEquals(List.of("存在取数项目相同的取数规则：R3 。"), run("save", e, twice).getMessages());
        // Rows may hold pk values. R3 and R4 are different rules, but both use fetch item F1, so
        // the second row's rule, R4, is named.
        DynamicObject byId = plan(e, r3.getPkValue(), orgA);
        row(byId, "ruleentity", "rule", rule("R4").getPkValue());
        assertEquals(List.of("存在取数项目相同的取数规则：R4 。"), run("save", e, byId).getMessages());
        DynamicObject off = plan(e, r3, orgA);
        off.set("taxationsys", saved("bd_taxationsys", "id", 3L, "number", "OFF", "enable", "0"));
        assertEquals(List.of("当前税收制度不可用。"), run("save", e, off).getMessages());
        // A null system gives the mismatch message, not the unavailable one.
        off.set("taxationsys", null);
        assertEquals(List.of("税收制度不一致。"), run("save", e, off).getMessages());
        assertEquals(0, count(e));
    }

    @ParameterizedTest
    @CsvSource({"itp_jtthan_shardingplan,itp_jtthan_accessconfig"})
    void auditedPlansRefuseTwoRulesOfOneFetchItem(String e, String rules) {
        ruleEntity = rules;
        DynamicObject p = plan(e, rule("R1"), orgA);
        row(p, "ruleentity", "rule", rule("R2"));
        // Here the jtthan plan expects the same-fetch-item message without a rule number.
        assertEquals(List.of("存在取数项目相同的取数规则。"), run("save", e, p).getMessages());
    }
}
