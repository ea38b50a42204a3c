/*
 * Checks that submit on two drafts of different orgs fails and gives one licence message per org,
 * in batch order. Each message names the org by its name (East, West), not its number.
 */
package kd.taxc.itp.opplugin.license;

import static kd.taxc.itp.Fixture.run;
import static kd.taxc.itp.Fixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.taxc.itp.Fixture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ItpLicenseCheckOpTest {

    @BeforeEach
    void setUp() {
        Fixture.reset();
    }

    @Test
    void everyOrgIsRefusedByTheLicenceServer() {
        DynamicObject east = saved("bos_org", "number", "E", "name", "East");
        DynamicObject west = saved("bos_org", "number", "W", "name", "West");
        DynamicObject draftEast = saved("tpo_declare_main_tsd", "org", east, "billstatus", "A");
        DynamicObject draftWest = saved("tpo_declare_main_tsd", "org", west, "billstatus", "A");

        // Records are passed as loaded from Store by pk, not as the objects returned by saved.
        OperationResult result = run("submit", "tpo_declare_main_tsd",
                Store.loadOne("tpo_declare_main_tsd", draftEast.getPkValue()),
                Store.loadOne("tpo_declare_main_tsd", draftWest.getPkValue()));
        assertFalse(result.isSuccess());
        assertEquals(List.of("组织East未激活税务云专业许可。", "组织West未激活税务云专业许可。"), result.getMessages());
    }
}
