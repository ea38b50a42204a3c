/*
 * Runs newjtd and deletejtd on declaration drafts. newjtd makes an itp_proviston_taxes bill for a
 * draft that has none, copying its number, draft type name, entity, org, period and a cell amount,
 * and it sets generatebusinessdoc. deletejtd removes that bill and clears the flag.
 */
package kd.taxc.itp.opplugin.papers;

import static kd.taxc.itp.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class AddOrDelProvisionByDraftOpTest {

    private static final String MAIN = "tpo_declare_main_tsd";

    @BeforeEach
    void setUp() {
        resetDrafts("1");
    }

    /**
     * Shadows Fixture.run: it takes pks, loads them as MAIN records and runs the operation with a
     * new option.
     */
    private static OperationResult run(String operation, Object... ids) {
        DynamicObject[] records = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(MAIN));
        return OperationServiceHelper.executeOperate(operation, MAIN, records, OperateOption.create());
    }

    @Test
    void newjtdMakesABillPerDraftOnceAndDeletejtdRemovesIt() {
        long first = id(draft("sdsjt_bd", "2024-01-01", "2024-03-31", "D1", "C"));
        // This cell value becomes the bill's amount, 250.50.
        cell(first, "dqsds_ynsdse#bqs", "250.50");
        long made = id(draft("sdsjt_bd", "2024-04-01", "2024-06-30", "D2", "C"));
        // D2 already has a bill, so newjtd refuses it and leaves its flag false.
        saved("itp_proviston_taxes", "entitynumber", "D2", "sourcedrafttype", "SDSJT_BD name", "entitytype", MAIN);
        // A hjbd table is reported as a missing draft under its id.
        long table = id(table("hjbd", null, 0L));

        OperationResult result = run("newjtd", first, made, table);
        assertEquals(List.of("D2：已生成计提单。", "底稿" + table + "不存在。"),
                result.getAllErrorInfo().stream().map(e -> e.getMessage()).toList());
        // Index 1, because index 0 is D2's bill saved above.
        DynamicObject bill = Store.records("itp_proviston_taxes").get(1);
        assertEquals(List.of("D1", "SDSJT_BD name", MAIN, org, d("2024-01-01"), d("2024-03-31"), new BigDecimal("250.50")),
                List.of(bill.getString("entitynumber"), bill.getString("sourcedrafttype"), bill.getString("entitytype"),
                        bill.getLong("org"), bill.getDate("skssqq"), bill.getDate("skssqz"), bill.getBigDecimal("amount")));
        assertTrue(Store.find(MAIN, first).getBoolean("generatebusinessdoc"));
        assertFalse(Store.find(MAIN, made).getBoolean("generatebusinessdoc"));

        // Only D1's bill is removed; D2's bill, saved outside the operation, stays.
        assertTrue(run("deletejtd", first).isSuccess());
        assertEquals(List.of("D2"), Store.records("itp_proviston_taxes").stream().map(r -> r.getString("entitynumber")).toList());
        assertFalse(Store.find(MAIN, first).getBoolean("generatebusinessdoc"));
    }
}
