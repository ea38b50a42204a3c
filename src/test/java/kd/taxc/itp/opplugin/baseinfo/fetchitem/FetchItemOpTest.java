/*
 * Checks the save and delete operations on fetch items against records seeded in Store. setUp
 * saves two enabled taxation systems and two business types, and item saves tree nodes under chn
 * with business type COST. Each test edits a copy obtained from Store.loadOne, runs the operation,
 * then reads the persisted state back through bizTypeOf or Store.find. This way a refused save
 * shows up as unchanged stored values, and business-type copying shows up on the stored
 * descendants.
 */
package kd.taxc.itp.opplugin.baseinfo.fetchitem;

import static kd.taxc.itp.Fixture.rec;
import static kd.taxc.itp.Fixture.run;
import static kd.taxc.itp.Fixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.taxc.itp.Fixture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FetchItemOpTest {

    private DynamicObject chn;
    private DynamicObject other;
    private DynamicObject costs;
    private DynamicObject income;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        chn = saved("bd_taxationsys", "number", "CHN", "enable", "1");
        other = saved("bd_taxationsys", "number", "HK", "enable", "1");
        costs = saved("itp_biztype", "number", "COST");
        income = saved("itp_biztype", "number", "INCOME");
    }

    /**
     * Name is set equal to number; a null parent makes a root, and enable is always "1".
     */
    private DynamicObject item(String number, DynamicObject parent, boolean leaf) {
        return saved("itp_fetchitem", "number", number, "name", number, "taxationsys", chn, "biztype", costs,
                "parent", parent, "isleaf", leaf, "enable", "1");
    }

    /**
     * Reloads from Store on each call, so it shows what the operations persisted rather than the
     * object the caller holds.
     */
    private static String bizTypeOf(DynamicObject item) {
        return Store.loadOne("itp_fetchitem", item.getPkValue()).getString("biztype.number");
    }

    @Test
    void savingAnItemCopiesItsBusinessTypeToAllDescendants() {
        DynamicObject root = item("1", null, false);
        DynamicObject branch = item("1.1", root, false);
        DynamicObject leaf = item("1.1.1", branch, true);
        DynamicObject sibling = item("2", null, true);

        // The edit is made on a freshly loaded copy; root is then only used for its pk in the
        // lookups below.
        DynamicObject edited = Store.loadOne("itp_fetchitem", root.getPkValue());
        edited.set("biztype", income);
        assertTrue(run("save", "itp_fetchitem", edited).isSuccess());
        // Root, branch and leaf all carry INCOME after one save of the root, while the unrelated
        // root "2" keeps COST.
        assertEquals("INCOME", bizTypeOf(root));
        assertEquals("INCOME", bizTypeOf(branch));
        assertEquals("INCOME", bizTypeOf(leaf));
        assertEquals("COST", bizTypeOf(sibling));
    }

    @Test
    void savedItemKeepsItsTaxationSystemAndMatchesItsParent() {
        DynamicObject root = item("1", null, false);
        // The child starts out with chn and COST under a chn parent; switching to HK and INCOME
        // breaks three rules at once.
        DynamicObject child = Store.loadOne("itp_fetchitem", item("1.1", root, true).getPkValue());
        child.set("taxationsys", other);
        child.set("biztype", income);
        OperationResult result = run("save", "itp_fetchitem", child);
        // In order: the taxation system cannot change after creation, the parent's system does not
        // match, and the business type differs from the parent's.
        assertEquals(List.of("取数项目新增后，税收制度不可修改。", "上级项目税制与税收制度不匹配。",
                "当前取数项目业务类别与上级不一致，请先修改上级。"), result.getMessages());
        // The refused save wrote nothing, so the stored business type is still COST.
        assertEquals("COST", bizTypeOf(child));

        // A new item with no parent may take HK, as the rule against changing the taxation system
        // concerns items already saved.
        DynamicObject fresh = rec("itp_fetchitem", "number", "3", "name", "3", "taxationsys", other);
        assertTrue(run("save", "itp_fetchitem", fresh).isSuccess());
    }

    @Test
    void presetItemMayChangeOnlyItsBusinessType() {
        DynamicObject preset = Store.loadOne("itp_fetchitem", item("1", null, true).getPkValue());
        // Marks the item as preset directly in Store, bypassing the operation, and also on the
        // copy that is about to be saved.
        Store.find("itp_fetchitem", preset.getPkValue()).set("issystem", true);
        preset.set("issystem", true);
        preset.set("biztype", income);
        // Changing only the business type of a preset item passes, but a further rename is refused
        // with the preset-only-business-type message.
        assertTrue(run("save", "itp_fetchitem", preset).isSuccess());
        preset.set("name", "renamed");
        assertEquals(List.of("系统预设的数据只能修改业务类别。"), run("save", "itp_fetchitem", preset).getMessages());
    }

    @Test
    void deletingAFetchItemIsRefusedWhenReferencedOrPreset() {
        DynamicObject free = item("1", null, true);
        DynamicObject used = item("2", null, true);
        DynamicObject preset = item("3", null, true);
        Store.find("itp_fetchitem", preset.getPkValue()).set("issystem", true);
        // The declare-detail row stores the pk of "used" as a string in value under this column,
        // which makes "used" count as referenced.
        DynamicObject column = saved("tpo_col_member", "model", 1532683517396254720L, "number", "dysds_bbxm");
        saved("tpo_declare_detail_tsd", "column", column, "value", String.valueOf(used.getPkValue()));

        assertTrue(run("delete", "itp_fetchitem", Store.loadOne("itp_fetchitem", free.getPkValue())).isSuccess());
        assertNull(Store.find("itp_fetchitem", free.getPkValue()));

        // Both refusals come from one run and are reported in input order, referenced first, then
        // preset, and both records stay in Store.
        OperationResult refused = run("delete", "itp_fetchitem", Store.loadOne("itp_fetchitem", used.getPkValue()),
                Store.loadOne("itp_fetchitem", preset.getPkValue()));
        assertFalse(refused.isSuccess());
        assertEquals(List.of("数据被引用无法删除。", "预设数据无法删除。"), refused.getMessages());
        assertNotNull(Store.find("itp_fetchitem", used.getPkValue()));
        assertNotNull(Store.find("itp_fetchitem", preset.getPkValue()));
    }
}
