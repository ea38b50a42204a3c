/*
 * Tests SdsjtInitParams through the declaration editor helper's data load. Each test saves org
 * data, earlier quarter drafts and rules, runs loadData for a period and reads the business
 * parameter map that the load caches in the child page cache. The first test checks the parameters
 * built from app params, qualifications, head counts, provision tabs, earlier drafts and an access
 * rule over the ledger balance. The second test checks the history values for an item that becomes
 * confirmed once its not-confirmed plan has ended.
 */
package kd.taxc.itp.formplugin.fetchdata;

import kd.taxc.itp.Fixture;
import static kd.taxc.itp.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.UnifiedDeclareReportEditHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SdsjtInitParamsTest {

    /**
     * Fetch item ids used as stored ids. The first is put on a not-confirmed plan, and the second
     * is the access project of the ledger rule.
     */
    private static final long KMBKS = 1777705564327943168L;
    private static final long XXYHQY = 1987837335135459328L;

    private long org;
    /**
     * Id of the saved declaration template of type sdsjt_bd. Every draft made by the draft helper
     * points to it.
     */
    private long template;

    @BeforeEach
    void setUp() {
        // Taxation system 1, the org and the template are recreated for each test, so the ids
        // differ from run to run.
        Fixture.reset();
        save(rec("bd_taxationsys", "id", 1L, "number", "CHN", "enable", "1"));
        org = id(saved("bos_org", "number", "ORG1", "name", "Org 1"));
        template = id(saved("tpo_declare_template", "model", "TSD001", "templatetype", "sdsjt_bd"));
    }

    /** Runs SdsjtInitParams as the declaration editor helper's data load starts it. */
    private Map<?, ?> load(String start, String end, boolean refresh) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("templatetype", "sdsjt_bd");
        HostView view = Host.openForm("tpo_declare_main_tsd", parameter);
        // The taxation system and account set type are set on the form before loading, and the
        // load reads them from it.
        view.getModel().getDataEntity().set("taxationsys", 1L);
        view.getModel().getDataEntity().set("zt_type", "bdzt");
        UnifiedDeclareReportEditHelper helper = new UnifiedDeclareReportEditHelper(view);
        helper.loadData(org, d(start), d(end), true, refresh);
        // The parameters are read back as a map from the child page cache under the helper's
        // business parameter key.
        return TreeUtils.getCache(helper.getChildPageCache(), UnifiedDeclareReportEditHelper.BIZPARAM_KEY, Map.class);
    }

    /**
     * Saves an sdsjt_bd draft for the period, tied to this test's template, org, taxation system 1
     * and account set type bdzt, and returns its id.
     */
    private long draft(String start, String end) {
        return id(Fixture.draft("sdsjt_bd", start, end, null, null, "templateid", template, "org", org, "taxsystem", 1L,
                "accountsettype", "bdzt"));
    }

    @Test
    void dataLoadBuildsTheDraftParameters() {
        saved("bos_app_param", "app", "itp", "org", org, "key", "xsxwqyyh", "value", "true");
        save(row(rec("tctb_tax_main", "org", org, "restrictbanindustry", true), "qualificationentity", "apitudetype", "4"));
        // Dated inside the third quarter that is loaded, and expected back as employeeNumbers 120.
        saved("tdm_employee_count", "org", org, "countdate", d("2024-09-15"), "headcount", 120);
        saved("tpo_provision_tab", "number", "DGYE0001", "name", "Assets");
        saved("tpo_provision_tab", "number", "DGYE0010", "name", "Not confirmed");
        saved("tpo_provision_tab", "number", "DGYE0013", "name", "Small enterprise");
        // The 2023 fourth-quarter draft is the year-end draft. The 2024 first and second quarters
        // are the March and June drafts, and the third quarter being loaded has no draft.
        long yearEnd = draft("2023-10-01", "2023-12-31");
        long first = draft("2024-01-01", "2024-03-31");
        long second = draft("2024-04-01", "2024-06-30");
        // the quarter-end total assets through the rule engine
        save(row(rec("itp_accessconfig", "number", "R1", "org", org, "ruletype", "private", "enable", "1", "taxationsys", 1L,
                "accessproject", XXYHQY), "entryentity", "table", "gl_balance", "amountfield", "amount", "conditionjson", ""));
        // The balance is dated on the last day of the loaded quarter. It comes back as 5000.00 in
        // xwqyyh_zcze_value.
        saved("gl_balance", "org", org, "bizdate", d("2024-09-30"), "amount", new BigDecimal("5000"));

        Map<?, ?> param = load("2024-07-01", "2024-09-30", true);

        List<?> tree = JsonUtil.fromJson((String) param.get("treeNodeList"), List.class);
        // Only two of the three provision tabs appear as tree nodes, in number order. The tab
        // named Not confirmed is left out.
        assertEquals("[Assets, Small enterprise]", tree.stream().map(node -> ((Map<?, ?>) node).get("text")).toList().toString());
        assertEquals("false", param.get("isfirstperiod"));
        // For the third quarter, the period before is the second-quarter draft and the year-end
        // draft is the 2023 fourth quarter.
        assertEquals(String.valueOf(second), param.get("preperiodsbbid"));
        assertEquals(String.valueOf(yearEnd), param.get("preyearendsbbid"));
        assertEquals("1", param.get("isHighTechCompany"));
        assertEquals("15.00", param.get("dysds_dysdsl#dysds_snqnjts"));
        assertEquals("1", param.get("xwqyyh_header#xwqyyh_gjxzhjzhy"));
        assertEquals("3", param.get("quarter"));
        assertEquals("120", param.get("employeeNumbers"));
        assertEquals(String.valueOf(first), param.get("thidDraftid"));
        assertEquals(String.valueOf(second), param.get("sixDraftid"));
        // No saved draft ends in September, so the nine-month id is -1.
        assertEquals("-1", param.get("nineDraftid"));
        List<?> locked = JsonUtil.fromJson((String) param.get("lockCellList"), List.class);
        // Twelve cells are locked, and the third-quarter-end total assets cell is not one of them
        // because its value is filled from the rule.
        assertEquals(12, locked.size());
        assertFalse(locked.contains("xwqyyh_zcze#xwqyyh_third_end"));
        assertEquals("1", param.get("xwqyyh_zcze"));
        assertEquals("5000.00", param.get("xwqyyh_zcze_value"));
    }

    @Test
    void kmbksItemConfirmedAfterAPlanEndsReadsTheLastNotConfirmedQuarter() {
        // The plan ends on 30 June 2024, so the item is not confirmed in the second quarter and
        // confirmed in the third.
        save(row(row(rec("itp_notconfirm_dysds_plan", "billno", "P1", "taxationsys", 1L, "enable", "1",
                        "startdate", d("2023-01-01"), "enddate", d("2024-06-30")),
                "entryentity_org", "org", org), "entryentity_item", "fetchitem", KMBKS));
        long second = draft("2024-04-01", "2024-06-30");
        // Second-quarter cells for this item: amount 1000 at rate 25, and adjustment 333 at rate
        // 15.
        cell(second, "zcycgl_kmbss#zcycgl_bnbd_zdqs", "1000");
        cell(second, "dysds_dysdsl#dysds_bnbd_zdqs", "25");
        cell(second, "zcycgl_kmbss#zcycgl_bnbd_tz", "333");
        cell(second, "dysds_dysdsl#dysds_bnbd_tz", "15");

        Map<?, ?> q3 = load("2024-07-01", "2024-09-30", false);
        assertEquals("true", q3.get("kmbksWqr"));
        assertEquals("true", q3.get("isDqQr"));
        assertEquals("true", q3.get("isWqrToQrMap"));
        // 1000 * 25 / 100 = 250.00, and 333 * 15 / 100 = 49.95, both taken from the second-quarter
        // draft.
        assertEquals("250.00", q3.get("historyKmbksZdqsValue"));
        assertEquals("49.95", q3.get("historyKmbksBntzValue"));

    }
}
