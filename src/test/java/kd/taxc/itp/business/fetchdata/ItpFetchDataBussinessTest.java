/*
 * Checks fetch-data rules end to end: fetch items are tied through a rule fetch and a template
 * rule fetch to a report cell of template TSD001, access rules of the org carry detail rows that
 * filter and scale gl_voucher amounts, and the sums come back per report item.
 * getFetchConfigParams is driven from a DeclareRequestModel, calculateRuleAccess from a
 * RuleEngineParamDto for the third quarter of 2024. Other tests pin the quarter number of a
 * period, how each detail data type and condition form is summed, and which private and public
 * rules reach an org.
 */
package kd.taxc.itp.business.fetchdata;

import kd.taxc.itp.Fixture;
import static kd.taxc.itp.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.itp.business.rule.ItpDraftCalculateServiceImpl;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ItpFetchDataBussinessTest {

    /**
     * The fixed fetch item id whose report cell depends on the quarter, parsed once so it matches
     * the long ids the rules take.
     */
    private static final long XXYHQY = Long.parseLong(ItpFetchDataBussiness.FETCH_XXYHQY_ID);

    private long org;
    private long template;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        org = id(saved("bos_org", "number", "ORG1"));
        template = id(saved("tpo_declare_template", "model", "TSD001", "templatetype", "sdsjt_bd"));
    }

    /** A fetch item mapped by the template to the report item through a rule fetch named by its id. */
    private long item(String reportItem, String biztype) {
        long biz = id(saved("itp_biztype", "number", biztype));
        long item = id(saved("itp_fetchitem", "number", reportItem, "biztype", biz));
        long ruleFetch = id(saved("tpo_rule_fetch", "name", String.valueOf(item), "formula", "{P[" + reportItem + "]}", "datatype", "number"));
        saved("tpo_template_rule_fetch", "template", template, "reportitem", reportItem, "formula", ruleFetch);
        return item;
    }

    /**
     * Saves an enabled access rule of system 1 for one fetch item, with one entry row per pairs
     * array; ruletype "private" or "public" decides which orgs it reaches, as the last test shows.
     */
    private long rule(long ruleOrg, long item, String ruletype, Object[]... rows) {
        DynamicObject rule = rec("itp_accessconfig", "number", "R" + item, "org", ruleOrg, "accessproject", item,
                "taxationsys", 1L, "enable", "1", "ruletype", ruletype);
        for (Object[] pairs : rows) {
            row(rule, "entryentity", pairs);
        }
        return (Long) save(rule).getPkValue();
    }

    /**
     * One detail row summing the amount field of gl_voucher; the condition JSON may be an array or
     * a single object, and vatrate is the rate the data type applies.
     */
    private static Object[] detail(String condition, String datatype, String vatrate) {
        return new Object[]{"table", "gl_voucher", "amountfield", "amount", "conditionjson", condition,
                "datatype", datatype, "vatrate", new BigDecimal(vatrate)};
    }

    private void voucher(long voucherOrg, String date, String account, String amount) {
        saved("gl_voucher", "org", voucherOrg, "bizdate", d(date), "account", account, "amount", new BigDecimal(amount));
    }

    /**
     * Runs the rule engine for the third quarter of 2024 and collects each cell summary as report
     * item to plain amount, sorted by key.
     */
    private Map<String, String> engine(QFilter accessFilter, QFilter planFilter) {
        RuleEngineParamDto dto = new RuleEngineParamDto(org, 3L, d("2024-07-01"), d("2024-09-30"), template,
                accessFilter, planFilter, new HashMap<>(), "sjjt");
        Map<String, String> amounts = new TreeMap<>();
        new ItpDraftCalculateServiceImpl().calculateRuleAccess(dto).forEach(main -> main.getRuleFetchCellSummaryList()
                .forEach(cell -> amounts.put(cell.getReportItem(), cell.getAmount().toPlainString())));
        return amounts;
    }

    @Test
    void fetchConfigParamsSumTheRulesIntoReportItems() {
        long income = item("dqsds_yysr#jtysbbd_bq", "YWLB0000");
        long dynamic = item("zcycgl_x#zcycgl_bbxm", "YWLB0001");
        rule(org, income, "private", detail("[{\"field\":\"account\",\"value\":\"6001\"}]", "", "0"));
        rule(org, dynamic, "private", detail("", "", "0"));
        rule(org, XXYHQY, "private", detail("{\"field\":\"account\",\"value\":\"1001\"}", "", "0"));
        // Only the July and September 6001 vouchers fall in the quarter: 1000 + 500.5 = 1500.50;
        // the June one is left out.
        voucher(org, "2024-07-15", "6001", "1000");
        voucher(org, "2024-09-30", "6001", "500.5");
        voucher(org, "2024-06-30", "6001", "70");
        voucher(org, "2024-08-01", "1001", "9000");
        DeclareRequestModel model = new DeclareRequestModel();
        model.setOrgId(org);
        model.setTaxationsys(1L);
        model.setTemplateType("sdsjt_bd");
        model.setModelId("TSD001");
        model.setSkssqq("2024-07-01");
        model.setSkssqz("2024-09-30");

        Map<String, String> params = ItpFetchDataBussiness.getFetchConfigParams(model);

        // The 1001 voucher lands in the third-quarter end cell of the quarter-dependent item,
        // beside xwqyyh_zcze set to 1; the dynamic item gives no entry; the call also fills the
        // model's template id.
        assertEquals("{dqsds_yysr#jtysbbd_bq=1500.50, xwqyyh_zcze=1, xwqyyh_zcze#xwqyyh_third_end=9000.00}", new TreeMap<>(params).toString());
        assertEquals(template, model.getTemplateId());
    }

    @Test
    void quarterOfAPeriodAndItsCell() {
        // A full year gives 0, a one-day period 5, a single month its quarter (May gives 2), an
        // empty start -1.
        assertEquals(0, ItpFetchDataBussiness.calculateQuarter("2024-01-01", "2024-12-31"));
        assertEquals(5, ItpFetchDataBussiness.calculateQuarter("2024-05-31", "2024-05-31"));
        assertEquals(2, ItpFetchDataBussiness.calculateQuarter("2024-05-01", "2024-05-31"));
        assertEquals(-1, ItpFetchDataBussiness.calculateQuarter("", "2024-12-31"));
        Map<String, Object> extend = new HashMap<>();
        extend.put("quarter", "2");
        RuleEngineParamDto dto = new RuleEngineParamDto(org, 3L, null, null, null, null, null, extend, "sjjt");
        // Quarter "2" in the extend map points the quarter-dependent item at the second-quarter
        // end cell.
        assertEquals("xwqyyh_zcze#xwqyyh_second_end", ItpFetchDataBussiness.getReportItemAccessProjectMap(dto, null).get(ItpFetchDataBussiness.FETCH_XXYHQY_ID));
    }

    @Test
    void dataTypesAndConditionsOfTheDetailRows() {
        // b has no biztype and its rule fetch no formula, yet it is mapped to the same cell a#x,
        // so both rules add into one amount.
        long a = item("a#x", "YWLB0000");
        long b = id(saved("itp_fetchitem", "number", "b"));
        long ruleFetch = id(saved("tpo_rule_fetch", "name", String.valueOf(b)));
        saved("tpo_template_rule_fetch", "template", template, "reportitem", "a#x", "formula", ruleFetch);
        rule(org, a, "private",
                detail("[{\"field\":\"account\",\"value\":\"6001\"},{\"field\":\"amount\",\"compare\":\">\",\"value\":100}]", "amount", "0"),
                detail("[{\"field\":\"account\",\"compare\":\"in\",\"value\":[\"6051\"]}]", "jsflqs", "13"),
                detail("{\"field\":\"account\",\"value\":\"6051\"}", "cysldsqs", "6"));
        rule(org, b, "private", detail("{}", null, "0"));
        // Row one needs account 6001 and amount strictly over 100, giving 250; row two takes 1130
        // / 1.13 = 1000; row three 1130 × 0.06 = 67.80; b's empty condition takes all of org's
        // 1480; ORG2's 5000 is never counted: 250 + 1000 + 67.80 + 1480 = 2797.80.
        voucher(org, "2024-07-01", "6001", "100");
        voucher(org, "2024-07-02", "6001", "250");
        voucher(org, "2024-07-03", "6051", "1130");
        voucher(id(saved("bos_org", "number", "ORG2")), "2024-07-03", "6051", "5000");
        // 250 + 1130 / 1.13 + 1130 * 0.06 + (100 + 250 + 1130) for b
        assertEquals("{a#x=2797.80}", engine(null, null).toString());

        // A condition with no field makes the whole next run throw KDBizException.
        rule(org, id(saved("itp_fetchitem", "number", "bad")), "private", detail("[{\"compare\":\"=\"}]", "", "0"));
        assertThrows(KDBizException.class, () -> engine(null, null));
    }

    @Test
    void theOrgUsesItsPrivateRulesAndThePublicRulesSharedToIt() {
        long other = id(saved("bos_org", "number", "ORG2"));
        String[] cells = {"own#x", "ownpublic#x", "shared#x", "elsewhere#x", "otherprivate#x", "disabled#x"};
        long[] ids = new long[cells.length];
        Object[] any = detail("", "", "0");
        // Items 0, 1 and 5 belong to org, the rest to ORG2; 0, 4 and 5 are private, 1 to 3 public.
        for (int i = 0; i < cells.length; i++) {
            ids[i] = rule(i < 2 || i == 5 ? org : other, item(cells[i], "YWLB0000"), i == 0 || i > 3 ? "private" : "public", any);
        }
        // The last rule is disabled only after it was saved.
        Store.find("itp_accessconfig", ids[5]).set("enable", "0");
        // Sharding plans share rule 2 with org and rule 3 with ORG2.
        save(row(row(rec("itp_income_shardingplan", "taxationsys", 1L), "ruleentity", "rule", ids[2]), "orgentity", "org", org));
        save(row(row(rec("itp_income_shardingplan", "taxationsys", 1L), "ruleentity", "rule", ids[3]), "orgentity", "org", other));
        voucher(org, "2024-07-15", "6001", "10");
        // Only org's enabled private rule and the public rule shared to it yield 10.00; org's own
        // public rule, shared in no plan, gives nothing.
        assertEquals("{own#x=10.00, shared#x=10.00}", engine(null, new QFilter("taxationsys", "=", 1L)).toString());
    }
}
