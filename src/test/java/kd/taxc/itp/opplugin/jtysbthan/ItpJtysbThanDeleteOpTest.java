/*
 * Checks that deletethan on the record built by table("hjbd", "no", 0L) is stopped by the licence
 * check for org O1, with that as the only error. setUp calls resetDrafts("1") before each test.
 */
package kd.taxc.itp.opplugin.jtysbthan;

import static kd.taxc.itp.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class ItpJtysbThanDeleteOpTest {

    @BeforeEach
    void setUp() {
        resetDrafts("1");
    }

    @Test
    void deletingComparisonTablesStopsAtTheLicence() {
        Object table = table("hjbd", "no", 0L).getPkValue();
        OperationResult result = OperationServiceHelper.executeOperate("deletethan", "tpo_declare_main_tsd",
                BusinessDataServiceHelper.load(new Object[]{table}, EntityMetadataCache.getDataEntityType("tpo_declare_main_tsd")),
                OperateOption.create());
        assertEquals(List.of("组织O1未激活税务云专业许可。"), result.getAllErrorInfo().stream().map(e -> e.getMessage()).toList());
        // Store.find still returns the record, so nothing was deleted.
        assertNotNull(Store.find("tpo_declare_main_tsd", table));
    }
}
