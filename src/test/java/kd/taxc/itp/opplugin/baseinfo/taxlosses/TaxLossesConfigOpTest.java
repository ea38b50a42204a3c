/*
 * Runs save and enable on the tax-loss setting entity E and checks the messages for period
 * overlap, scope and orgs, the two interval tables and the loss-years field kssxnx. config()
 * builds a setting in CHN with scope "1" when given no orgs and "2" otherwise, with kssxnx 5 and
 * the given dates; a null end leaves the period open. limits() adds min/max rows to one interval
 * table.
 */
package kd.taxc.itp.opplugin.baseinfo.taxlosses;

import kd.taxc.itp.Fixture;
import static kd.taxc.itp.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TaxLossesConfigOpTest {
    private static final String E = "itp_tax_losses_config";
    /**
     * Expected message for periods that share a day within the same scope, taxation system and
     * orgs.
     */
    private static final String OVERLAP = "有效期内已存在相同的适用范围、税收制度的可用税亏设置，请修改。";
    private DynamicObject chn;
    private DynamicObject orgA;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        chn = taxationsys(1L, "CHN");
        orgA = taxOrg("A", chn);
    }

    private DynamicObject config(String start, String end, DynamicObject... orgs) {
        DynamicObject c = rec(E, "taxationsys", chn, "applicationscope", orgs.length == 0 ? "1" : "2", "kssxnx", 5,
                "startdate", d(start), "enddate", end == null ? null : d(end));
        c.getDynamicObjectCollection("orgentryentity");
        for (DynamicObject org : orgs) {
            row(c, "orgentryentity", "org", org);
        }
        return c;
    }

    /**
     * Values are read as min, max pairs. ksmbxeentryentity gets min_mbxe/max_mbxe, and any other
     * table gets min_mbbl/max_mbbl. In the cases below, a max of 0 acts as an open upper end:
     * [0,100] then [101,0] passes.
     */
    private static void limits(DynamicObject c, String table, String... minMax) {
        String min = "ksmbxeentryentity".equals(table) ? "min_mbxe" : "min_mbbl";
        for (int i = 0; i < minMax.length; i += 2) {
            row(c, table, min, new BigDecimal(minMax[i]), min.replace("min", "max"), new BigDecimal(minMax[i + 1]));
        }
    }

    /**
     * Shadows Fixture.save: this one runs the save operation and returns its messages, which is
     * why records meant to be stored directly go through Fixture.save explicitly.
     */
    private static List<String> save(DynamicObject c) {
        return run("save", E, c).getMessages();
    }

    @Test
    void savesAGoodSettingAndRefusesAnOrgThatIsNoTaxOrg() {
        DynamicObject good = config("2024-01-01", "2024-12-31", orgA);
        limits(good, "ksmbxeentryentity", "0", "100", "101", "0");
        OperationResult r = run("save", E, good);
        assertTrue(r.isSuccess(), r.toString());
        assertEquals(1, count(E));

        // X has no tax-org record, so the setting is refused and the count stays at 1.
        assertEquals(List.of("存在不可用组织，请修改。"), save(config("2025-01-01", null, orgA, saved("bos_org", "number", "X"))));
        assertEquals(1, count(E));
    }

    @Test
    void enablesASettingAndRefusesOneOverlappingAnEnabledOne() {
        DynamicObject first = config("2024-01-01", "2024-12-31", orgA);
        DynamicObject second = config("2024-12-31", null, orgA);
        // Save accepts both, although first's last day is second's first day, because neither is
        // enabled yet.
        run("save", E, first, second);
        assertEquals(2, count(E));
        OperationResult r = run("enable", E, first);
        assertTrue(r.isSuccess(), r.toString());
        // Enabling second is refused for that shared day, and its enable flag is not set to 1.
        r = run("enable", E, second);
        assertEquals(List.of(OVERLAP), r.getMessages());
        assertNotEquals("1", BusinessDataServiceHelper.loadSingle(second.getPkValue(), E).getString("enable"));
    }

    @Test
    void periodsOverlapOnAnySharedDayWithinTheSameScopeTaxationSystemAndOrgs() {
        DynamicObject enabled = config("2024-01-01", "2024-12-31", orgA);
        // Stored enabled through Fixture.save, without running the operation.
        enabled.set("enable", "1");
        Fixture.save(enabled);
        DynamicObject orgB = taxOrg("B", chn);
        // A single shared day counts. This setting starts on the enabled one's last day, the next
        // ends on its first day, and adding org B does not help while A is shared.
        assertEquals(List.of(OVERLAP), save(config("2024-12-31", null, orgA)));
        assertEquals(List.of(OVERLAP), save(config("2023-01-01", "2024-01-01", orgA, orgB)));
        assertEquals(List.of(OVERLAP), save(config("2024-03-01", "2024-03-31", orgA)));
        // None of the next four is refused: one lies apart in time, one covers only org B, one has
        // no orgs and so scope 1, and one is disabled.
        assertEquals(List.of(), save(config("2025-01-01", null, orgA)));
        assertEquals(List.of(), save(config("2023-01-01", "2023-12-31", orgA)));
        assertEquals(List.of(), save(config("2024-03-01", "2024-03-31", orgB)));
        assertEquals(List.of(), save(config("2024-03-01", "2024-03-31")));
        DynamicObject disabled = config("2024-03-01", "2024-03-31", orgA);
        disabled.set("enable", "0");
        assertEquals(List.of(), save(disabled));
        DynamicObject inverted = config("2026-03-01", "2026-02-28", orgA);
        // An end before its start gets its own message.
        assertEquals(List.of("有效期止不能小于有效期起。"), save(inverted));
    }

    @Test
    void intervalTablesRefuseSharedBoundsOpenRowsAndInvertedRows() {
        DynamicObject c = config("2030-01-01", null);
        // Rows that share bound 100 count as overlapping. In the next case [0,0] and [500,0] both
        // run open-ended, so they overlap too.
        limits(c, "ksmbxeentryentity", "0", "100", "100", "200");
        assertEquals(List.of("亏损弥补限额区间金额存在交集，请修改。"), save(c));
        c = config("2030-01-01", null);
        limits(c, "ksmbxeentryentity", "0", "0", "500", "0");
        assertEquals(List.of("亏损弥补限额区间金额存在交集，请修改。"), save(c));
        c = config("2030-01-01", null);
        // Row 2, [300,200], is inverted and is named by its 1-based position.
        limits(c, "ksmbxeentryentity", "0", "100", "300", "200");
        assertEquals(List.of("亏损弥补限额第2行区间最大金额不能小于区间最小金额。"), save(c));
        c = config("2030-01-01", null);
        limits(c, "ksmbblentryentity", "0", "0.5", "0.4", "0");
        assertEquals(List.of("亏损弥补比例区间金额存在交集，请修改。"), save(c));
        c = config("2030-01-01", null);
        limits(c, "ksmbblentryentity", "0.6", "0.5");
        assertEquals(List.of("亏损弥补比例第1行区间最大金额不能小于区间最小金额。"), save(c));
        c = config("2030-01-01", null);
        // Rows need no order: [200,0], [0,100] and [101,199] do not meet.
        limits(c, "ksmbxeentryentity", "200", "0", "0", "100", "101", "199");
        limits(c, "ksmbblentryentity", "0", "0.5", "0.51", "0");
        assertEquals(List.of(), save(c));
    }

    @Test
    void aRowWithNoMinimumAfterABoundedRowIsReportedAsMissingItsMinimum() {
        DynamicObject c = config("2030-01-01", null);
        limits(c, "ksmbxeentryentity", "0", "100");
        // A row with only a max after a bounded row is reported as missing its min, once per
        // table, with mbxe before mbbl.
        row(c, "ksmbxeentryentity", "max_mbxe", new BigDecimal("300"));
        limits(c, "ksmbblentryentity", "0", "0.5");
        row(c, "ksmbblentryentity", "max_mbbl", new BigDecimal("0.9"));
        assertEquals(List.of("亏损弥补限额区间最小金额不能为空。", "亏损弥补比例区间最小金额不能为空。"), save(c));
    }

    @Test
    void lossYearsAreNeededUnderTaxationSystemOneAndMayBeZeroElsewhere() {
        DynamicObject c = config("2030-01-01", null);
        // Under system 1, a blank and a 0 give different messages.
        c.set("kssxnx", null);
        assertEquals(List.of("请填写亏损失效年限。"), save(c));
        c.set("kssxnx", 0);
        assertEquals(List.of("亏损失效年限不能小于1，请修改。"), save(c));
        DynamicObject other = taxationsys(2L, "OTH");
        c = config("2030-01-01", null);
        c.set("taxationsys", other);
        c.set("kssxnx", null);
        assertEquals(List.of(), save(c));
        // Under system 2 a blank passes, and reading it back gives 0, which getLong also returns
        // for null.
        assertEquals(0L, BusinessDataServiceHelper.loadSingle(c.getPkValue(), E).getLong("kssxnx"));
        c = config("2031-01-01", null);
        c.set("taxationsys", other);
        // A value below 1 is still refused outside system 1.
        c.set("kssxnx", -1);
        assertEquals(List.of("亏损失效年限不能小于1，请修改。"), save(c));
    }

    @Test
    void aBatchPassesTheFirstOfTwoOverlappingSettingsOnly() {
        DynamicObject first = config("2024-01-01", null, orgA);
        DynamicObject second = config("2024-06-01", "2024-06-30", orgA);
        DynamicObject apart = config("2020-01-01", "2020-12-31", orgA);
        // The first save stores all three without the test checking its result. Saving them again
        // reports one overlap. Enabling passes first and apart but not second, which lies inside
        // first's open period.
        run("save", E, first, second, apart);
        OperationResult r = run("save", E, first, second, apart);
        assertEquals(List.of(OVERLAP), r.getMessages());
        r = run("enable", E, first, second, apart);
        assertEquals(List.of(OVERLAP), r.getMessages());
        assertEquals(List.of(first.getPkValue(), apart.getPkValue()), r.getSuccessPkIds());
    }

    @Test
    void taxationSystemAndOrgsAreCheckedOnNewSettingsOnly() {
        DynamicObject off = saved("bd_taxationsys", "id", 3L, "number", "OFF", "enable", "0");
        DynamicObject c = config("2030-01-01", null);
        c.set("taxationsys", off);
        assertEquals(List.of("税收制度不可用。"), save(c));
        DynamicObject empty = config("2030-01-01", null);
        empty.set("applicationscope", "2");
        assertEquals(List.of("适用组织至少录入一行数据，请补充。"), save(empty));
        // A stored setting moved to the disabled system and given kssxnx 3 saves with no message,
        // since these checks run on new settings only.
        DynamicObject stored = Fixture.save(config("2030-01-01", null, orgA));
        stored.set("taxationsys", off);
        stored.set("kssxnx", 3);
        assertEquals(List.of(), save(stored));
        OperateOption imported = OperateOption.create();
        // importtype "new" makes the stored record count as new. Both the system and org A, set up
        // under CHN, are then reported.
        imported.setVariableValue("importtype", "new");
        assertEquals(List.of("税收制度不可用。", "存在不可用组织，请修改。"),
                OperationServiceHelper.executeOperate("save", E, new DynamicObject[]{stored}, imported).getMessages());
    }
}
