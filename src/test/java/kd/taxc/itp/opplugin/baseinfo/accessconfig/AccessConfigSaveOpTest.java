/*
 * Runs the save operation on two access-rule entities through Fixture.run and checks the returned
 * messages and how many rule records end up in Store. The detail helper adds one row whose field
 * keys all carry an entry suffix, so a single helper can fill entryentity (suffix "") and
 * entryentity1 (suffix "1"). The tests pin down three rules: combinations may not repeat within
 * one entry, taxed data types need a VAT rate above zero, and a rule with no detail rows is
 * refused.
 */
package kd.taxc.itp.opplugin.baseinfo.accessconfig;

import static kd.taxc.itp.Fixture.rec;
import static kd.taxc.itp.Fixture.row;
import static kd.taxc.itp.Fixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.itp.Fixture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AccessConfigSaveOpTest {

    /**
     * Expected text when two rows of one entry share filter condition, amount field and data
     * source; every row built by detail has condition "{}" and amount field "debit", so here a
     * collision comes down to the same table.
     */
    private static final String DUPLICATE = "“过滤条件”、“金额字段”、“数据源”的组合值重复，请至少修改一项。";

    @BeforeEach
    void setUp() {
        Fixture.reset();
    }

    /**
     * Builds each field key from its base name plus the suffix, e.g. suffix "1" gives table1 and
     * vatrate1, and returns the new row so callers may keep it.
     */
    private static DynamicObject detail(DynamicObject rule, String entry, String suffix, String table,
                                        String dataType, BigDecimal vatRate) {
        return row(rule, entry, "table" + suffix, table, "amountfield" + suffix, "debit",
                "conditionjson" + suffix, "{}", "datatype" + suffix, dataType, "vatrate" + suffix, vatRate);
    }

    @Test
    void accessRuleSavesGoodRowsAndRefusesDuplicates() {
        DynamicObject good = rec("itp_accessconfig", "number", "R1");
        // A zero rate passes here because the data type is the plain "amount" one, while the next
        // row's taxed type carries 0.13.
        detail(good, "entryentity", "", "gl", "amount", BigDecimal.ZERO);
        detail(good, "entryentity", "", "ar", DataType.JSFLQS.getCode(), new BigDecimal("0.13"));
        assertTrue(run("save", "itp_accessconfig", good).isSuccess());
        assertEquals(1, Store.records("itp_accessconfig").size());

        DynamicObject twice = rec("itp_accessconfig", "number", "R2");
        detail(twice, "entryentity", "", "gl", "amount", BigDecimal.ZERO);
        detail(twice, "entryentity", "", "gl", "amount", BigDecimal.ZERO);
        // Rows 1 and 2 are identical, so the whole record is refused with that single message and
        // the Store count stays at 1.
        OperationResult result = run("save", "itp_accessconfig", twice);
        assertFalse(result.isSuccess());
        assertEquals(List.of(DUPLICATE), result.getMessages());
        assertEquals(1, Store.records("itp_accessconfig").size());
    }

    @Test
    void vatRateMustBePositiveForTaxedDataTypesOnly() {
        DynamicObject rule = rec("itp_accessconfig");
        // Row 1 keeps its zero rate without a message; rows 2 and 3 have taxed types and a zero
        // rate, so each gets a rate message.
        detail(rule, "entryentity", "", "gl", "amount", BigDecimal.ZERO);
        detail(rule, "entryentity", "", "ar", DataType.JSFLQS.getCode(), BigDecimal.ZERO);
        detail(rule, "entryentity", "", "ap", DataType.CYSLDSQS.getCode(), BigDecimal.ZERO);
        // a duplicate row reports the duplicate only, not its rate
        detail(rule, "entryentity", "", "ap", DataType.CYSLDSQS.getCode(), BigDecimal.ZERO);
        // Rate messages come first, each with its 1-based row number, and the duplicate message
        // comes last, once.
        assertEquals(List.of("第2行增值税税率需大于0。", "第3行增值税税率需大于0。", DUPLICATE),
                run("save", "itp_accessconfig", rule).getMessages());
    }

    @Test
    void auditedSettlementRuleSavesWithRowsInEitherEntry() {
        DynamicObject rule = rec("itp_jtthan_accessconfig", "number", "J1");
        // A row only in entryentity1 is enough for this entity to save.
        detail(rule, "entryentity1", "1", "gl", "amount", BigDecimal.ZERO);
        assertTrue(run("save", "itp_jtthan_accessconfig", rule).isSuccess());
        assertEquals(1, Store.records("itp_jtthan_accessconfig").size());

        // A record with no rows in either entry is refused with the missing-details message, and
        // the count stays at 1.
        OperationResult empty = run("save", "itp_jtthan_accessconfig", rec("itp_jtthan_accessconfig"));
        assertEquals(List.of("没有维护取数明细，请维护。"), empty.getMessages());
        assertEquals(1, Store.records("itp_jtthan_accessconfig").size());
    }

    @Test
    void auditedSettlementEntriesAreCheckedEachOnItsOwn() {
        DynamicObject rule = rec("itp_jtthan_accessconfig");
        // the same combination once in each entry is no duplicate
        detail(rule, "entryentity", "", "gl", DataType.JSFLQS.getCode(), BigDecimal.ZERO);
        detail(rule, "entryentity1", "1", "gl", DataType.JSFLQS.getCode(), BigDecimal.ZERO);
        detail(rule, "entryentity1", "1", "gl", DataType.JSFLQS.getCode(), BigDecimal.ZERO);
        // Each rate message names its entry and counts rows within that entry, so both read row 1;
        // the two identical entryentity1 rows give one duplicate message.
        assertEquals(List.of("审定数取数明细第1行增值税税率需大于0。", "汇缴数取数明细第1行增值税税率需大于0。", DUPLICATE),
                run("save", "itp_jtthan_accessconfig", rule).getMessages());
    }
}
