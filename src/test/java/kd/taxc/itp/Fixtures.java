package kd.taxc.itp;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Records for the tests: put into the store through SaveServiceHelper.
 */
public final class Fixtures {

    private Fixtures() {
    }

    /** A record of the entity with the property/value pairs, not saved. */
    public static DynamicObject rec(String entity, Object... pairs) {
        return Fixture.rec(entity, pairs);
    }

    /** Adds a row with the pairs to the entry of the record. */
    public static DynamicObject row(DynamicObject record, String entry, Object... pairs) {
        DynamicObject row = record.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return record;
    }

    public static DynamicObject save(DynamicObject record) {
        return SaveServiceHelper.save(new DynamicObject[]{record})[0];
    }

    /** Saves a new record and gives its id. */
    public static long put(String entity, Object... pairs) {
        return (Long) save(rec(entity, pairs)).getPkValue();
    }

    public static Date d(String text) {
        return Fixture.day(text);
    }

    /** A draft of the org (template type, period, account-set type bdzt, not an adjustment period). */
    public static long draft(String templateType, long orgId, String start, String end) {
        return put("tpo_declare_main_tsd", "templatetype", templateType, "org", orgId, "taxsystem", 1L,
                "accountsettype", "bdzt", "skssqq", d(start), "skssqz", d(end), "isadjustperiod", false);
    }

    /** A fixed cell "row#column" of a declaration. */
    public static void cell(long declarationId, String cell, String value) {
        put("tpo_declare_detail_tsd", "declarationid", declarationId, "cell", cell, "value", value);
    }

    /** A dynamic cell: row "row#column" of dynamic row dynRowNo, row index rowIndex. */
    public static void dynCell(long declarationId, String dynRowNo, int rowIndex, String column, String value) {
        String row = dynRowNo.substring(0, dynRowNo.indexOf('#'));
        put("tpo_declare_detail_tsd", "declarationid", declarationId, "cell", row + "#" + column, "dynrowno", dynRowNo,
                "rowindex", rowIndex, "value", value);
    }
}
