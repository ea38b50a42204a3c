/*
 * Tests the fetch item form in a hosted view. Each test builds a three-level item tree under one
 * taxation system and business type, and sets user 7 with a permission row for org 5. The tests
 * open the form with a current org and an optional parent view. They then change field values, run
 * save, answer confirmations and fire the parent picker's F7 event. They check enabled and visible
 * controls, notifications, and what the store holds afterwards.
 */
package kd.taxc.itp.formplugin.fetchitem;

import kd.taxc.itp.Fixture;
import static kd.taxc.itp.Fixture.id;
import static kd.taxc.itp.Fixture.ids;
import static kd.taxc.itp.Fixture.picked;
import static kd.taxc.itp.Fixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.Store;

class FetchItemPluginTest {
    private static final String ITEM = "itp_fetchitem";
    /**
     * Ids of two taxation systems, two business types and the tree root, mid and leaf. All of them
     * are recreated in setUp for every test.
     */
    private Long chn;
    private Long hk;
    private Long biz1;
    private Long biz2;
    private Long root;
    private Long mid;
    private Long leaf;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        // The current user is 7 and the current org is 5.
        RequestContext.set(7L, 5L);
        // Org 5 has the permission item that the OK button needs, while org 6 has only an
        // unrelated one. okButtonFollowsThePermittedOrgAndTheParentView relies on this difference.
        saved("perm_userorg", "user", 7L, "org", 5L, "permitem", "4715a0df000000ac");
        saved("perm_userorg", "user", 7L, "org", 6L, "permitem", "other");
        chn = id(saved("bd_taxationsys", "number", "CHN"));
        hk = id(saved("bd_taxationsys", "number", "HK"));
        biz1 = id(saved("itp_biztype", "number", "B1"));
        biz2 = id(saved("itp_biztype", "number", "B2"));
        // Root and mid are non-leaf items and leaf is a leaf. All are under CHN with business type
        // B1, linked root, then mid, then leaf.
        root = id(saved(ITEM, "number", "R", "isleaf", "0", "taxationsys", chn, "biztype", biz1));
        mid = id(saved(ITEM, "number", "R.M", "isleaf", "0", "taxationsys", chn, "biztype", biz1, "parent", root));
        leaf = id(saved(ITEM, "number", "R.M.L", "isleaf", "1", "taxationsys", chn, "biztype", biz1, "parent", mid));
    }

    /**
     * A null parent opens the form on its own. Passing a list view makes it the form's parent,
     * which decides whether OK is visible.
     */
    private static HostView open(Long pk, HostView parent) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setPkId(pk);
        return Host.openForm(ITEM, parameter, parent);
    }

    /**
     * Reads the business type from the stored record, so it shows only what was saved and not what
     * is on the form.
     */
    private static long biztype(Long id) {
        return Store.find(ITEM, id).getLong("biztype");
    }

    // The fetch item form: a new business type on a non-leaf item asks first; Yes saves it down the tree and
    // closes the form.
    @Test
    void changedBusinessTypeOfANonLeafItemIsConfirmedThenSavedDownTheTree() {
        HostView form = open(root, null);
        assertTrue(form.isEnabled("btnok"));
        assertFalse(form.isEnabled("taxationsys"));
        form.getModel().setValue("biztype", biz2);

        // Save returns null while it waits on the confirmation, and the store still holds B1.
        assertNull(form.invokeOperation("save"));
        assertEquals(biz1, biztype(root));
        assertEquals("save", form.getLastConfirm().getCallBackId());
        form.answerConfirm(MessageBoxResult.Yes);
        assertTrue(form.isClosed());
        // Root, mid and leaf all now hold B2.
        assertEquals(List.of((long) biz2, (long) biz2, (long) biz2), List.of(biztype(root), biztype(mid), biztype(leaf)));
    }

    // No answers do nothing; a save that the operation refuses keeps the form open, shows why
    // and keeps the store as it was.
    @Test
    void refusedAnswerOrRefusedSaveChangesNothing() {
        // Mid's parent is root, which keeps B1, so the change to B2 is refused once confirmed.
        HostView form = open(mid, null);
        form.getModel().setValue("biztype", biz2);
        form.invokeOperation("save");
        // No while nothing is pending, or as the answer, leaves everything as it is. The Yes is
        // given explicitly to the first confirmation raised.
        form.answerConfirm(MessageBoxResult.No);
        form.answerConfirm(form.getConfirms().get(0), MessageBoxResult.Yes);
        assertFalse(form.isClosed());
        assertEquals(List.of("当前取数项目业务类别与上级不一致，请先修改上级。"), form.getErrorNotifications());
        assertEquals(List.of((long) biz1, (long) biz1), List.of(biztype(mid), biztype(leaf)));
    }

    // Leaves, unchanged business types and new items save at once.
    @Test
    void leavesUnchangedTypesAndNewItemsSaveWithoutAsking() {
        // A leaf item with no parent, so a business type change on it has no subtree to ask about.
        Long single = id(saved(ITEM, "number", "S", "isleaf", "1", "taxationsys", chn, "biztype", biz1));
        HostView leafForm = open(single, null);
        leafForm.getModel().setValue("biztype", biz2);
        HostView rootForm = open(root, null);
        // Only the number of the root changes, and its business type stays B1, so nothing is
        // asked.
        rootForm.getModel().setValue("number", "R0");
        HostView newForm = Host.openForm(ITEM);
        // A new item can pick its taxation system, whereas the existing root's form had the field
        // disabled.
        assertTrue(newForm.isEnabled("taxationsys"));
        newForm.getModel().setValue("number", "N");

        for (HostView form : List.of(leafForm, rootForm, newForm)) {
            assertTrue(form.invokeOperation("save").isSuccess());
            assertTrue(form.getConfirms().isEmpty());
        }
        assertEquals(biz2, biztype(single));
        assertEquals("R0", Store.find(ITEM, root).getString("number"));
    }

    // OK is disabled on an org without the permission item, and hidden when an access rule view opened the form.
    @Test
    void okButtonFollowsThePermittedOrgAndTheParentView() {
        // Org 6 lacks the permission item.
        RequestContext.set(7L, 6L);
        assertFalse(open(leaf, null).isEnabled("btnok"));
        RequestContext.set(7L, 5L);
        // Opened under the access rule list, OK stays enabled but is hidden. Under the fetch item
        // list it stays visible.
        HostView underRule = open(leaf, Host.openList("itp_accessconfig"));
        assertTrue(underRule.isEnabled("btnok"));
        assertFalse(underRule.isVisible("btnok"));
        assertTrue(open(leaf, Host.openList("itp_fetchitem")).isVisible("btnok"));
    }

    // The parent picker lists items of the form's system, refuses without one; a system change clears the parent.
    @Test
    void parentPickerFollowsTheTaxationSystem() {
        // An item under HK, so it appears in the picker only once HK is chosen.
        Long hkItem = id(saved(ITEM, "number", "H", "taxationsys", hk));
        HostView form = Host.openForm(ITEM);
        BeforeF7SelectEvent evt = form.fireBeforeF7Select("parent");
        // With no taxation system set, the picker is cancelled and an error notification is shown.
        assertTrue(evt.isCancel());
        assertEquals(List.of("请先填写税收制度。"), form.getErrorNotifications());

        form.getModel().setValue("taxationsys", hk);
        assertEquals(ids(hkItem), picked(form.fireBeforeF7Select("parent"), ITEM));
        form.getModel().setValue("parent", hkItem);
        assertNotNull(form.getModel().getValue("parent"));
        form.getModel().setValue("taxationsys", chn);
        // Switching the system to CHN clears the HK parent already chosen, and the picker then
        // offers only the three CHN items.
        assertNull(form.getModel().getValue("parent"));
        assertEquals(ids(root, mid, leaf), picked(form.fireBeforeF7Select("parent"), ITEM));
    }
}
