package kd.taxc.itp;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Records the draft tests share: an org user 1 may use, a taxation system, template types,
 * drafts, comparison tables and cells.
 */
public final class ItpFixture {

    public static long org;
    public static long tax;

    private ItpFixture() {
    }

    public static Date d(String text) {
        return Fixture.day(text);
    }

    public static DynamicObject save(String entity, Object... pairs) {
        return Fixtures.save(Fixture.rec(entity, pairs));
    }

    public static long id(DynamicObject record) {
        return (Long) record.getPkValue();
    }

    /** A fresh store with org "O1" (an enabled taxpayer tax org of user 1) and taxation system "T1". */
    public static void reset() {
        Fixture.reset();
        org = id(save("bos_org", "number", "O1", "name", "Org one"));
        tax = id(save("bd_taxationsys", "number", "T1", "name", "CN", "enable", "1"));
        save("tctb_org_entity", "org", org, "taxationsys", tax, "enable", "1");
        save("tctb_tax_main", "org", org, "istaxpayer", true);
        save("perm_userorg", "user", 1L, "org", org);
        for (String type : new String[]{"sdsjt_bd", "sdsjt_jt", "jtysbbd_bd", "jtysbbd_jt"}) {
            save("tpo_templatetype", "id", type, "name", type.toUpperCase() + " name");
        }
    }

    public static DynamicObject draft(String type, String start, String end, String billno, String status) {
        return save("tpo_declare_main_tsd", "org", org, "taxsystem", tax, "templatetype", type, "accountsettype", "1",
                "skssqq", d(start), "skssqz", d(end), "isadjustperiod", false, "billno", billno, "billstatus", status);
    }

    /** A comparison table of 2023 (status C); isadjuest null leaves it without entry rows. */
    public static DynamicObject table(String comparisontype, String isadjuest, long draftId) {
        DynamicObject table = new DynamicObject("tpo_declare_main_tsd");
        Object[] pairs = {"org", org, "taxsystem", tax, "templatetype", "jtysbbd_bd", "accountsettype", "1",
                "comparisontype", comparisontype, "skssqq", d("2023-01-01"), "skssqz", d("2023-12-31"),
                "billno", "BD-" + comparisontype, "billstatus", "C", "remarks", "r"};
        for (int i = 0; i < pairs.length; i += 2) {
            table.set((String) pairs[i], pairs[i + 1]);
        }
        if (isadjuest != null) {
            DynamicObjectCollection rows = table.getDynamicObjectCollection("entryentity");
            DynamicObject row = rows.addNew();
            row.set("seq", 1);
            row.set("isadjuest", isadjuest);
            row.set("draftid", draftId);
        }
        return SaveServiceHelper.save(new DynamicObject[]{table})[0];
    }

    public static void cell(Object declarationId, String cell, String value) {
        Fixtures.cell((Long) declarationId, cell, value);
    }

    /** The value of a fixed cell of the declaration, or null. */
    public static String cellValue(Object declarationId, String cell) {
        return Store.records("tpo_declare_detail_tsd").stream()
                .filter(r -> Store.sameId(r.get("declarationid"), declarationId) && cell.equals(r.get("cell")))
                .map(r -> (String) r.get("value")).findFirst().orElse(null);
    }

    /** An enabled accrual plan of the org for tax type 3 and account set "1" from 2020 on. */
    public static void plan(String period) {
        save("itp_jtplan", "org", org, "taxationsys", tax, "taxtype", 3L, "accountsettype", "1",
                "provisionperiod", period, "startdate", d("2020-01-01"), "enable", "1");
    }
}
