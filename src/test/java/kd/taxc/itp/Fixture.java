package kd.taxc.itp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Test data: records put in the store the way the host keeps them, and operations run as the host runs them. */
public final class Fixture {
    /** The org and taxation system of the draft world (resetDrafts); 0 after reset. */
    public static long org;
    public static long tax;
    private static String accountSet;

    private Fixture() {
    }

    /** An empty store, user 1 and org 1 current. */
    public static void reset() {
        Store.clear();
        RequestContext.set(1L, 1L);
        org = 0L;
        tax = 0L;
        accountSet = null;
    }

    /**
     * The draft world: tax org "O1" of taxation system "T1" (id 1), a taxpayer, the template types; the world's
     * drafts, tables and accrual plans are of that account-set type.
     */
    public static void resetDrafts(String accountSetType) {
        reset();
        DynamicObject sys = taxationsys(1L, "T1");
        tax = id(sys);
        org = id(taxOrg("O1", sys));
        accountSet = accountSetType;
        for (String type : new String[]{"sdsjt_bd", "sdsjt_jt", "jtysbbd_bd", "jtysbbd_jt"}) {
            saved("tpo_templatetype", "id", type, "name", type.toUpperCase() + " name");
        }
    }

    private static DynamicObject set(DynamicObject r, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            r.set((String) pairs[i], pairs[i + 1]);
        }
        return r;
    }

    public static DynamicObject rec(String entity, Object... pairs) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), pairs);
    }

    /** Adds an entry row with the given values; gives back the record. */
    public static DynamicObject row(DynamicObject r, String entry, Object... pairs) {
        set(r.getDynamicObjectCollection(entry).addNew(), pairs);
        return r;
    }

    /** Puts the record in the store as it is and gives back the stored record as a load does. */
    public static DynamicObject save(DynamicObject r) {
        SaveServiceHelper.save(new DynamicObject[]{r});
        return BusinessDataServiceHelper.loadSingle(r.getPkValue(), r.getDataEntityType().getName());
    }

    public static DynamicObject saved(String entity, Object... pairs) {
        return save(rec(entity, pairs));
    }

    public static long id(DynamicObject r) {
        return (Long) r.getPkValue();
    }

    /** An enabled taxation system with that id. */
    public static DynamicObject taxationsys(long id, String number) {
        return saved("bd_taxationsys", "id", id, "number", number, "name", number, "enable", "1");
    }

    /** An org that is an enabled taxpayer tax org of the taxation system, in org view 10, usable by user 1. */
    public static DynamicObject taxOrg(String number, DynamicObject taxationsys) {
        DynamicObject org = saved("bos_org", "number", number, "name", number);
        saved("tctb_org_entity", "org", org.getPkValue(), "taxationsys", taxationsys.getPkValue(), "enable", "1");
        saved("tctb_tax_main", "org", org.getPkValue(), "istaxpayer", "1");
        saved("bos_org_structure", "view", "10", "org", org.getPkValue());
        saved("perm_userorg", "user", 1L, "org", org.getPkValue());
        return org;
    }

    public static Date d(String text) {
        return DateUtils.stringToDate(text);
    }

    /** A draft of the world's org, not of an adjustment period; more pairs add to it or override. */
    public static DynamicObject draft(String type, String start, String end, String billno, String status, Object... more) {
        return save(set(rec("tpo_declare_main_tsd", "org", org, "taxsystem", tax, "templatetype", type,
                "accountsettype", accountSet, "skssqq", d(start), "skssqz", d(end), "isadjustperiod", false,
                "billno", billno, "billstatus", status), more));
    }

    /** A comparison table of 2023 (status C); isadjuest null leaves it without entry rows. */
    public static DynamicObject table(String comparisontype, String isadjuest, long draftId) {
        DynamicObject table = draft("jtysbbd_bd", "2023-01-01", "2023-12-31", "BD-" + comparisontype, "C",
                "comparisontype", comparisontype, "remarks", "r");
        return isadjuest == null ? table : save(row(table, "entryentity", "seq", 1, "isadjuest", isadjuest, "draftid", draftId));
    }

    /** A cell "row#column" of a declaration; a dynamic one has "dynrowno" and "rowindex" in more. */
    public static void cell(Object declarationId, String cell, String value, Object... more) {
        save(set(rec("tpo_declare_detail_tsd", "declarationid", declarationId, "cell", cell, "value", value), more));
    }

    /** The cell of the column in row rowIndex of the dynamic row dynRowNo ("row#n"). */
    public static void dynCell(Object declarationId, String dynRowNo, int rowIndex, String column, String value) {
        cell(declarationId, dynRowNo.substring(0, dynRowNo.indexOf('#')) + "#" + column, value,
                "dynrowno", dynRowNo, "rowindex", rowIndex);
    }

    /** The value of a fixed cell of the declaration, or null. */
    public static String cellValue(Object declarationId, String cell) {
        return Store.records("tpo_declare_detail_tsd").stream()
                .filter(r -> Store.sameId(r.get("declarationid"), declarationId) && cell.equals(r.get("cell")))
                .map(r -> (String) r.get("value")).findFirst().orElse(null);
    }

    /** An enabled accrual plan of the world's org for tax type 3 from 2020 on. */
    public static void plan(String period) {
        saved("itp_jtplan", "org", org, "taxationsys", tax, "taxtype", 3L, "accountsettype", accountSet,
                "provisionperiod", period, "startdate", d("2020-01-01"), "enable", "1");
    }

    public static OperationResult run(String op, String entity, DynamicObject... records) {
        return OperationServiceHelper.executeOperate(op, entity, records, OperateOption.create());
    }

    public static int count(String entity) {
        return Store.records(entity).size();
    }

    public static Set<Long> ids(Long... ids) {
        return new TreeSet<>(Set.of(ids));
    }

    // The ids the picker would list from the store: its list filters, which its tree filters repeat.
    public static Set<Long> picked(BeforeF7SelectEvent evt, String entity) {
        ListShowParameter picker = (ListShowParameter) evt.getFormShowParameter();
        assertEquals(picker.getListFilterParameter().getQFilters(), picker.getTreeFilterParameter().getQFilters());
        Set<Long> ids = new TreeSet<>();
        QueryServiceHelper.query(entity, "id", picker.getListFilterParameter().getQFilters().toArray(new QFilter[0]))
                .forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }
}
