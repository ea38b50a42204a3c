/*
 * Runs delete on two drafts of org O1. Each draft gets the licence message, and D2, which has an
 * hjbd table tied to it, also gets the calibration message, so nothing is removed. Then
 * beginOperationTransaction is called directly with D1 alone. It removes D1's itp_draft_tab and
 * itp_draft_etr rows, while D2's tab row stays.
 */
package kd.taxc.itp.opplugin.papers;

import static kd.taxc.itp.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class ItpDraftDeleteOpTest {

    @BeforeEach
    void setUp() {
        resetDrafts("1");
    }

    @Test
    void deleteRefusesUnlicensedAndCalibratedDraftsAndBehindTheChecksRemovesTabsAndRows() {
        long first = id(draft("sdsjt_bd", "2024-01-01", "2024-03-31", "D1", "A"));
        long calibrated = id(draft("sdsjt_bd", "2024-04-01", "2024-06-30", "D2", "A"));
        // This table, marked "yes" and tied to D2, goes with the calibration message; D1 has no
        // such table.
        table("hjbd", "yes", calibrated);
        saved("itp_draft_tab", "draftid", first);
        saved("itp_draft_etr", "draftid", first);
        saved("itp_draft_tab", "draftid", calibrated);
        DynamicObject[] drafts = BusinessDataServiceHelper.load(new Object[]{first, calibrated},
                EntityMetadataCache.getDataEntityType("tpo_declare_main_tsd"));
        OperationResult result = OperationServiceHelper.executeOperate("delete", "tpo_declare_main_tsd", drafts, OperateOption.create());
        assertEquals(List.of("组织O1未激活税务云专业许可。", "组织O1未激活税务云专业许可。", "当前底稿已校准年初，不能删除，请先取消校准。"),
                result.getAllErrorInfo().stream().map(e -> e.getMessage()).toList());
        // Three records: both drafts and the hjbd table.
        assertEquals(3, Store.records("tpo_declare_main_tsd").size());

        // Direct call with D1 only, so the licence and calibration checks are not run.
        new ItpDraftDeleteOp().beginOperationTransaction(new BeginOperationTransactionArgs("delete", new DynamicObject[]{drafts[0]}));
        assertEquals(List.of(calibrated), Store.records("itp_draft_tab").stream().map(r -> r.getLong("draftid")).toList());
        assertTrue(Store.records("itp_draft_etr").isEmpty());
    }
}
