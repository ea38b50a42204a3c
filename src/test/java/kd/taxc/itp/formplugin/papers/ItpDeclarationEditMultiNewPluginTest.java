/*
 * Tests ItpDeclarationEditMultiNewPlugin, the accrual draft editor, in a hosted view. The helpers
 * open the editor with field values already set. They run the report edit helper's loadData and
 * save, and fire afterDoOperation so that operations run past the licence check in
 * beforeDoOperation. The tests cover choosing the org and period, the date and plan cycle checks,
 * the save checks and storage, and calibration against accrual and declaration comparison tables.
 * Calibration state is shared through the child page cache: the cell values to save, the values to
 * show, the cell remarks, and page cache flags that a save clears.
 */
package kd.taxc.itp.formplugin.papers;

import static kd.taxc.itp.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.UnifiedDeclareReportEditHelper;
import kd.taxc.itp.business.multideclarereport.ItpMultiDeclareReportBussiness;

class ItpDeclarationEditMultiNewPluginTest {

    /**
     * The draft cell that calibration overwrites and that the save tests store.
     */
    private static final String NCS = "dqsds_ynsdse#ncs";

    @BeforeEach
    void setUp() {
        // Drafts are reset with account set type "1", which every editor here sets as zt_type.
        resetDrafts("1");
    }

    private static HostView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("templatetype", "sdsjt_bd");
        return Host.openForm("itp_declare_edit", parameter);
    }

    // The editor with org, taxation system, account set, period and number in place (no events).
    private static HostView editor(String start, String end, String number) {
        HostView view = open();
        Object[] pairs = {"org", org, "taxationsys", tax, "zt_type", "1", "skssqq", d(start), "skssqz", d(end), "number", number};
        // Values are set straight on the data entity, so no change events run.
        for (int i = 0; i < pairs.length; i += 2) {
            view.getModel().getDataEntity().set((String) pairs[i], pairs[i + 1]);
        }
        return view;
    }

    private static UnifiedDeclareReportEditHelper helper(HostView view) {
        return new UnifiedDeclareReportEditHelper(view);
    }

    // Just behind the licence check of beforeDoOperation: the host's afterDoOperation.
    private static void after(HostView view, String key) {
        view.fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(view, key, new OperationResult())));
    }

    private static Map<String, String> child(HostView view, String key) {
        // Reads a map that the helper cached in the child page cache, or null if nothing is cached
        // under the key.
        return TreeUtils.getCache(helper(view).getChildPageCache(), key, Map.class);
    }

    // Draft D1 of 2024 Q1 with year-opening 90, and an uncalibrated settlement table of 2023.
    private static long calibrationRecords(DynamicObject[] table) {
        // A season plan makes the quarter the accrual cycle.
        plan("season");
        long draftId = id(draft("sdsjt_bd", "2024-01-01", "2024-03-31", "D1", "A"));
        cell(draftId, NCS, "90");
        table[0] = table("hjbd", "no", 0L);
        // Table values: sds 120, used when calibrating, and jts 100, restored by a cancel in a
        // later session.
        cell(table[0].getPkValue(), "dqsds_ynsdse#jtysbbd_sds", "120");
        cell(table[0].getPkValue(), "dqsds_ynsdse#jtysbbd_jts", "100");
        return draftId;
    }

    private static DynamicObject entryRow(DynamicObject table) {
        // The first entry row of the table holds the calibration mark, the draft id and the date.
        return BusinessDataServiceHelper.loadSingle(table.getPkValue(), "tpo_declare_main_tsd").getDynamicObjectCollection("entryentity").get(0);
    }

    @Test
    void pickingOrgAndPeriodSetsTheNumberAndStatusAndLoadsUpToTheLicence() {
        plan("season");
        draft("sdsjt_bd", "2024-04-01", "2024-06-30", "SDSJT_BD-202406-0007", "C");
        long stranger = id(saved("bos_org", "number", "O9"));
        HostView view = open();
        // The org picker lists only the fixture's org.
        assertEquals(List.of(org), ((ListShowParameter) view.fireBeforeF7Select("org").getFormShowParameter()).getListFilterParameter().getFilter().getValue());
        IDataModel model = view.getModel();
        model.setValue("org", stranger);
        // The first invalid org gives two errors and leaves the org empty. A second try adds two
        // more errors, making four.
        assertEquals(List.of("该组织不是可用的税务组织。", "请先选择税务组织。"), view.getErrorNotifications());
        assertNull(model.getDataEntity().get("org"));
        model.setValue("org", stranger);
        assertEquals(4, view.getErrorNotifications().size());
        assertNull(model.getDataEntity().get("org"));
        model.setValue("org", org);
        // With a valid org already chosen, an invalid one adds one error and the valid org is
        // kept, making five.
        model.setValue("org", stranger);
        assertEquals(org, model.getDataEntity().getLong("org.id"));
        assertEquals(5, view.getErrorNotifications().size());
        model.setValue("taxationsys", tax);
        model.setValue("skssqq", d("2024-01-01"));
        model.setValue("skssqz", d("2024-03-31"));
        model.setValue("zt_type", "1");
        // No draft exists for the first quarter, so a new number ending in 0001 is given with
        // status A.
        assertEquals("SDSJT_BD-202403-0001", model.getDataEntity().getString("number"));
        assertEquals("A", view.getPageCache().get("papers_status"));
        assertEquals(6, view.getErrorNotifications().size());
        // One more notification and no cached request: loading stops before the request is built.
        assertNull(child(view, UnifiedDeclareReportEditHelper.REQUEST_KEY));
        model.setValue("skssqq", d("2024-04-01"));
        model.setValue("skssqz", d("2024-06-30"));
        // The second quarter has a saved draft, so its number and status C are taken over.
        assertEquals("SDSJT_BD-202406-0007", model.getDataEntity().getString("number"));
        assertEquals("C", view.getPageCache().get("papers_status"));
    }

    @Test
    void openingNeedsOrgAndPeriodAndThenStopsAtTheLicence() {
        HostView view = editor("2024-01-01", "2024-03-31", null);
        view.getModel().getDataEntity().set("org", null);
        // Without an org on the form, loading adds no notification and the edit operation still
        // returns a result.
        helper(view).loadData(org, d("2024-01-01"), d("2024-03-31"), true, true);
        assertNotNull(view.invokeOperation("edit"));
        assertTrue(view.getErrorNotifications().isEmpty());
        view = editor("2024-01-01", "2024-03-31", null);
        helper(view).loadData(org, d("2024-01-01"), d("2024-03-31"), true, true);
        assertEquals(List.of("No licence: org " + org + " is not licensed for app itp (the licence server is not available)."), view.getErrorNotifications());
        assertNull(child(view, UnifiedDeclareReportEditHelper.REQUEST_KEY));
        // adjustncs is refused and adds a second notification.
        assertNull(view.invokeOperation("adjustncs"));
        assertEquals(2, view.getErrorNotifications().size());
    }

    @Test
    void dateAndPlanCycleChecksBehindTheLicence() throws Exception {
        HostView view = editor("2024-01-01", "2024-03-31", null);
        // checkDate is private, so it is called through reflection on the editor's first plugin.
        Method checkDate = ItpDeclarationEditMultiNewPlugin.class.getDeclaredMethod("checkDate", Date.class, Date.class);
        checkDate.setAccessible(true);
        Object plugin = view.getPlugins().get(0);
        assertEquals(false, checkDate.invoke(plugin, d("2024-01-15"), d("2024-03-31")));
        assertEquals(false, checkDate.invoke(plugin, d("2024-01-01"), d("2024-03-30")));
        assertEquals(false, checkDate.invoke(plugin, d("2024-11-01"), d("2025-01-31")));
        // These three failures come as tips: a start that is not the first day of a month, an end
        // that is not the last day, and a period that crosses a year.
        assertEquals(List.of("起始日期必须为月份第一天。", "截止日期必须为月份最后一天。", "计提区间不允许跨年。"), view.getTipNotifications());
        // Valid dates with no plan still fail, with an error.
        assertEquals(false, checkDate.invoke(plugin, d("2024-01-01"), d("2024-03-31")));
        plan("season");
        // Under a season plan a single month fails, and only the full quarter passes.
        assertEquals(false, checkDate.invoke(plugin, d("2024-01-01"), d("2024-01-31")));
        assertEquals(true, checkDate.invoke(plugin, d("2024-01-01"), d("2024-03-31")));
        assertEquals(List.of("当前组织无可用计提方案。", "当前组织的计提周期为季度，请修改计提期间。"), view.getErrorNotifications());
    }

    @Test
    void saveChecksPlanCyclePermissionTaxationSystemAndOverlapThenStoresDraftAndCells() {
        plan("season");
        HostView view = editor("2024-01-01", "2024-01-31", "N1");
        DynamicObject data = view.getModel().getDataEntity();
        data.set("comment", "c");
        // The first failure is a one-month period under the season plan.
        assertNull(helper(view).save());
        data.set("skssqz", d("2024-03-31"));
        data.set("org", id(saved("bos_org", "number", "O9")));
        // With org O9 the save fails without adding any notification.
        assertNull(helper(view).save());
        data.set("org", org);
        // A record for another taxation system, 7, in the same org and period makes the save fail.
        saved("tpo_declare_main_tsd", "org", org, "taxsystem", 7L, "templatetype", "sdsjt_bd", "accountsettype", "1",
                "skssqq", d("2024-01-01"), "skssqz", d("2024-03-31"));
        assertNull(helper(view).save());
        Store.records("tpo_declare_main_tsd").clear();
        // A draft from March to May overlaps the first quarter, and the failure comes as a tip.
        draft("sdsjt_bd", "2024-03-01", "2024-05-31", "N0", "A");
        assertNull(helper(view).save());
        assertEquals(List.of("当前组织的计提周期为季度，请修改计提期间。", "同一个组织同一计提期间下只能有一个税收制度。"), view.getErrorNotifications());
        assertEquals(List.of("计提底稿的计提期间不允许存在交集。"), view.getTipNotifications());
        Store.records("tpo_declare_main_tsd").clear();
        // Puts 5 into the draft cell so that the save stores it in the cell.
        ItpMultiDeclareReportBussiness.changeDataBusiness(view, Map.of(NCS, "5"), "");
        DynamicObject saved = helper(view).save();
        assertEquals(List.of("N1", "A", "c", "sdsjt_bd", tax), List.of(saved.getString("billno"), saved.getString("billstatus"),
                saved.getString("remarks"), saved.getString("templatetype"), saved.getLong("taxsystem")));
        assertEquals("5", cellValue(saved.getPkValue(), NCS));
        // A successful save clears the cached cell values.
        assertNull(child(view, "updata_cellid_save"));
    }

    @Test
    void calibrateViewRecalcAndCancel() {
        DynamicObject[] table = new DynamicObject[1];
        long draftId = calibrationRecords(table);
        HostView view = editor("2024-01-01", "2024-03-31", "D1");
        // Before any calibration, viewtable finds no table.
        after(view, "viewtable");
        assertTrue(view.getErrorNotifications().contains("没有查询到符合条件的计提与申报比对表。"));
        after(view, "adjustncs");
        // Calibration takes 120 from the table's sds cell into the draft cell, marks it RTA, and
        // sets the isAdjustRta flag.
        assertEquals(Map.of(NCS, "120"), child(view, "updata_cellid_save"));
        assertEquals(Map.of(NCS, "120"), child(view, "showData"));
        assertEquals(Map.of(NCS, "RTA"), child(view, "remark_data"));
        assertEquals("true", view.getPageCache().get("isAdjustRta"));
        helper(view).save();
        assertEquals("120", cellValue(draftId, NCS));
        after(view, "viewtable");
        // After saving, viewtable opens the table that the calibration used.
        assertEquals(table[0].getPkValue(), view.getLastShownForm().getCustomParams().get("id"));
        after(view, "recalc");
        assertTrue(view.getErrorNotifications().contains("已校准的数据不允许重新计算。"));
        after(view, "canceladjust");
        // Cancelling in the same session restores the draft's earlier value, 90.
        assertEquals(Map.of(NCS, "90"), child(view, "updata_cellid_save"));
        assertEquals(Map.of(NCS, "取消RTA"), child(view, "remark_data"));
        assertEquals("true", view.getPageCache().get("isCancelAdjustRta"));
    }

    @Test
    void saveRecordsTheCalibrationOnTheTableAndALaterSessionCancelsToTheAccruedValues() {
        DynamicObject[] table = new DynamicObject[1];
        long draftId = calibrationRecords(table);
        HostView view = editor("2024-01-01", "2024-03-31", "D1");
        after(view, "adjustncs");
        helper(view).save();
        DynamicObject row = entryRow(table[0]);
        // The save marks the table's entry as calibrated by this draft, with a date, and clears
        // the isAdjustRta flag.
        assertEquals(List.of("yes", draftId), List.of(row.getString("isadjuest"), row.getLong("draftid")));
        assertNotNull(row.getDate("adjuestdate"));
        assertNull(view.getPageCache().get("isAdjustRta"));
        view = editor("2024-01-01", "2024-03-31", "D1");
        after(view, "canceladjust");
        helper(view).save();
        // In a new session, cancelling restores the table's jts value, 100, and not the earlier
        // 90. It also clears the table's mark.
        assertEquals("100", cellValue(draftId, NCS));
        row = entryRow(table[0]);
        assertEquals(List.of("no", 0L), List.of(row.getString("isadjuest"), row.getLong("draftid")));
        assertNull(row.getDate("adjuestdate"));
    }

    @Test
    void calibrationStatesDecideWhetherAndFromWhichTable() {
        plan("season");
        DynamicObject draft = draft("sdsjt_bd", "2024-01-01", "2024-03-31", "D1", "B");
        HostView view = editor("2024-01-01", "2024-03-31", "D1");
        after(view, "adjustncs");
        // A draft in status B cannot be calibrated.
        assertEquals(List.of("只有暂存的数据才允许编辑。"), view.getTipNotifications());
        Store.find("tpo_declare_main_tsd", draft.getPkValue()).set("billstatus", "A");
        view = editor("2024-01-01", "2024-03-31", "D1");
        after(view, "adjustncs");
        // An sdbd table with 1 and an hjbd table with 2 that is already marked as calibrated by
        // draft 99. This adjustncs fails because the year is calibrated.
        DynamicObject audited = table("sdbd", "no", 0L);
        cell(audited.getPkValue(), "dqsds_ynsdse#jtysbbd_sds", "1");
        DynamicObject settled = table("hjbd", "yes", 99L);
        cell(settled.getPkValue(), "dqsds_ynsdse#jtysbbd_sds", "2");
        after(view, "adjustncs");
        Store.find("tpo_declare_main_tsd", settled.getPkValue()).getDynamicObjectCollection("entryentity").get(0).set("isadjuest", "no");
        // Once the mark is cleared, a confirmation is raised first, and values are cached only
        // after Yes: 2 from the hjbd table, not 1.
        after(view, "adjustncs");
        assertNull(child(view, "updata_cellid_save"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Map.of(NCS, "2"), child(view, "updata_cellid_save"));
        // A draft for a later period of the same year blocks calibration.
        draft("sdsjt_bd", "2024-04-01", "2024-06-30", "D2", "A");
        after(view, "adjustncs");
        // The licence messages are filtered out, so only the calibration errors are compared, in
        // the order they were raised.
        assertEquals(List.of("没有查询到符合条件的计提与申报比对表。", "当前年度已完成校准。",
                "本年后续期间已存在底稿，为保持连续期间数据继承一致，请先删除本年后续期间的底稿。"),
                view.getErrorNotifications().stream().filter(m -> !m.startsWith("No licence")).toList());
    }
}
