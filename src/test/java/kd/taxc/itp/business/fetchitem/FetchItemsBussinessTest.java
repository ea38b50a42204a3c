/*
 * Checks the fetch item queries against five items of biztype COST that differ by taxation system,
 * leaf flag and enable flag: B of CHN, A with no system, C of HK, D disabled and E a branch.
 */
package kd.taxc.itp.business.fetchitem;

import static kd.taxc.itp.Fixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.itp.Fixture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FetchItemsBussinessTest {

    private DynamicObject chn;
    private DynamicObject cost;
    private long leafChn;
    private long leafNoSystem;
    private long leafOther;
    private long disabledLeaf;
    private long branch;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        chn = saved("bd_taxationsys", "number", "CHN");
        DynamicObject other = saved("bd_taxationsys", "number", "HK");
        cost = saved("itp_biztype", "number", "COST");
        leafChn = item("B", chn, true, "1");
        leafNoSystem = item("A", null, true, "1");
        leafOther = item("C", other, true, "1");
        disabledLeaf = item("D", chn, true, "0");
        branch = item("E", chn, false, "1");
    }

    private long item(String number, DynamicObject taxationsys, boolean leaf, String enable) {
        return (Long) saved("itp_fetchitem", "number", number, "name", number, "taxationsys", taxationsys,
                "isleaf", leaf, "enable", enable, "biztype", cost).getPkValue();
    }

    private static List<String> numbers(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void fetchItemQueries() {
        // getFetchItems returns the ids of enabled leaves of the system plus those with no system,
        // A before B; C, D and E are left out.
        assertEquals(List.of(leafNoSystem, leafChn), FetchItemsBussiness.getFetchItems((Long) chn.getPkValue()));
        // Only positions 1 to 4 are checked; by biztype, disabled and branch items are included.
        assertEquals(List.of(leafChn, leafOther, disabledLeaf, branch), FetchItemsBussiness.getFetchItemsByBiztype("COST")
                .subList(1, 5));
        List<Long> ids = List.of(branch, disabledLeaf, leafChn);
        // The rows come back as B, D, E, whatever order the ids are given in.
        assertEquals(List.of("B", "D", "E"), numbers(FetchItemsBussiness.getFetchItemByIds(ids)));
        // The enabled variant drops D.
        assertEquals(List.of("B", "E"), numbers(FetchItemsBussiness.getFetchItemEnableByIds(ids)));
        // By number, the disabled D and the unknown X are both left out.
        assertEquals(List.of("B"), numbers(Arrays.asList(
                FetchItemsBussiness.loadFetchItemsByNumberList(List.of("B", "D", "X")))));
    }
}
