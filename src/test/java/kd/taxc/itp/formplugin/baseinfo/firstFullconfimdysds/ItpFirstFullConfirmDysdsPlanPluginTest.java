/*
 * Checks the plan form. A new plan takes the list's filtered system. The org, system and
 * fetch-item pickers are filtered. Changing the system while item rows exist asks for confirmation
 * first. Yes clears the item values; any other answer puts the old system back without asking.
 * billWithItem opens a new plan from the list filtered on HK and fills one fetch-item row, which
 * most tests start from.
 */
package kd.taxc.itp.formplugin.baseinfo.firstFullconfimdysds;

import kd.taxc.itp.Fixture;
import static kd.taxc.itp.Fixture.id;
import static kd.taxc.itp.Fixture.ids;
import static kd.taxc.itp.Fixture.picked;
import static kd.taxc.itp.Fixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Host;
import kd.bos.host.HostDataModel;
import kd.bos.host.HostView;

class ItpFirstFullConfirmDysdsPlanPluginTest {
    private static final String PLAN = "itp_firstsum_dysds_plan";
    /**
     * Confirmation expected when the system changes while item rows exist.
     */
    private static final String CONFIRM = "修改【税收制度】，将清空取数项目中的数据，确认要修改吗？";
    private Long chn;
    private Long hk;
    private Long org1;
    private Long org2;
    private Long item;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        chn = id(saved("bd_taxationsys", "number", "CHN", "enable", "1"));
        hk = id(saved("bd_taxationsys", "number", "HK", "enable", "1"));
        org1 = id(saved("bos_org", "number", "O1"));
        org2 = id(saved("bos_org", "number", "O2"));
        // Both orgs get tctb_tax_main rows, and these two orgs are what the org picker is expected
        // to offer.
        saved("tctb_tax_main", "org", org1);
        saved("tctb_tax_main", "org", org2);
        // An enabled leaf item of HK, so it is valid for the plan opened on HK.
        item = id(saved("itp_fetchitem", "number", "I1", "isleaf", "1", "enable", "1", "taxationsys", hk));
    }

    private static Long taxationsys(HostView bill) {
        DynamicObject value = bill.getModel().getDataEntity().getDynamicObject("taxationsys");
        // Returns null when no system is set, so assertions can compare against null.
        return value == null ? null : value.getLong("id");
    }

    // Opens a new plan from the list filtered on HK and puts one fetch item row in it.
    private HostView billWithItem() {
        HostView list = Host.openList(PLAN);
        list.getControlFilters().setFilter("taxationsys.id", String.valueOf(hk));
        HostView bill = list.openBill(null);
        bill.getModel().createNewEntryRow("entryentity_item");
        bill.getModel().setValue("fetchitem", item);
        return bill;
    }

    // The plan form: the new plan takes the list's system, the pickers are filtered, and a system change
    // with items asks first; Yes clears the items.
    @Test
    void newPlanFromListPickersAndConfirmedSystemChange() {
        HostView bill = billWithItem();
        assertEquals(hk, taxationsys(bill));
        // Opening the bill and filling an item row asks nothing.
        assertTrue(bill.getConfirms().isEmpty());
        assertEquals(ids(org1, org2), picked(bill.fireBeforeF7Select("org", 0), "bos_org"));
        // The system picker offers both enabled systems.
        assertEquals(ids(chn, hk), picked(bill.fireBeforeF7Select("taxationsys"), "bd_taxationsys"));

        bill.getModel().setValue("taxationsys", chn);
        assertEquals(CONFIRM, bill.getLastConfirm().getMessage());
        bill.answerConfirm(MessageBoxResult.Yes);
        assertEquals(chn, taxationsys(bill));
        // Yes keeps the item row but clears its fetch item.
        assertEquals(1, bill.getModel().getEntryRowCount("entryentity_item"));
        assertNull(bill.getModel().getValue("fetchitem"));
    }

    // Any other answer puts the old system back without asking again, and keeps the items.
    @Test
    void refusedSystemChangePutsTheOldSystemBack() {
        HostView bill = billWithItem();
        bill.getModel().setValue("taxationsys", chn);
        bill.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(hk, taxationsys(bill));
        // Putting HK back doesn't ask again, so only the first confirm exists.
        assertEquals(1, bill.getConfirms().size());
        assertEquals(item, ((DynamicObject) bill.getModel().getValue("fetchitem")).getLong("id"));

        bill.getModel().setValue("taxationsys", chn);
        // A later change asks again, making two confirms.
        assertEquals(2, bill.getConfirms().size());
    }

    // Without item rows the system changes without a question; without a system the item picker refuses.
    @Test
    void systemChangeWithoutItemsAndItemPickerWithoutSystem() {
        HostView bill = Host.openForm(PLAN);
        BeforeF7SelectEvent evt = bill.fireBeforeF7Select("fetchitem", 0);
        assertTrue(evt.isCancel());
        // With no system set, the item picker is cancelled with this error.
        assertEquals(List.of("请选择税收制度。"), bill.getErrorNotifications());

        bill.getModel().setValue("taxationsys", chn);
        bill.getModel().setValue("taxationsys", hk);
        // Changes with no item rows never ask.
        assertTrue(bill.getConfirms().isEmpty());
        assertEquals(hk, taxationsys(bill));
    }

    // The org and item pickers leave out what the plan holds; items: enabled leaves of the system or of none.
    @Test
    void pickersLeaveOutChosenRowsAndOfferEnabledLeavesOfTheSystem() {
        // noSystem is an enabled leaf with no system, which the picker allows alongside HK's
        // items.
        Long noSystem = id(saved("itp_fetchitem", "number", "I2", "isleaf", "1", "enable", "1"));
        saved("itp_fetchitem", "number", "I3", "isleaf", "0", "enable", "1", "taxationsys", hk);
        saved("itp_fetchitem", "number", "I4", "isleaf", "1", "enable", "0", "taxationsys", hk);
        saved("itp_fetchitem", "number", "I5", "isleaf", "1", "enable", "1", "taxationsys", chn);
        HostView bill = billWithItem();
        HostDataModel model = bill.getModel();
        model.createNewEntryRow("entryentity_org");
        model.setValue("org", org1);

        // org1 is held by the plan, so only org2 is offered.
        assertEquals(ids(org2), picked(bill.fireBeforeF7Select("org", 0), "bos_org"));
        // item is already chosen; I3 is not a leaf, I4 is disabled and I5 belongs to CHN, so only
        // noSystem is left.
        assertEquals(ids(noSystem), picked(bill.fireBeforeF7Select("fetchitem", 0), "itp_fetchitem"));
    }
}
