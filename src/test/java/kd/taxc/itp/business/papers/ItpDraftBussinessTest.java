/*
 * Checks the draft lookups of ItpDraftBussiness and the cell reads of ItpMultiDataQueryBussiness
 * against rows stored through Fixture. Each test stores drafts, tables or cells first, then calls
 * the static queries and compares the ids or values they return. The draft store is reset for
 * "bdzt" before every test, so serials, overlaps and "previous" lookups only see the rows that
 * test made.
 */
package kd.taxc.itp.business.papers;

import kd.taxc.itp.Fixture;
import static kd.taxc.itp.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ItpDraftBussinessTest {

    /**
     * Main table name passed to the overlap check and the record-exists lookup.
     */
    private static final String MAIN = "tpo_declare_main_tsd";

    @BeforeEach
    void setUp() {
        // Without this reset, drafts from the other test would also count in the overlap and
        // lookup assertions.
        Fixture.resetDrafts("bdzt");
    }

    @Test
    void draftQueriesAnswerOnTheStoredDrafts() {
        long q3 = id(draft("sdsjt_bd", "2024-07-01", "2024-09-30", null, null));
        QFilter bd = new QFilter("templatetype", "=", "sdsjt_bd");

        assertEquals(q3, ItpDraftBussiness.queryDraftInfo(org, d("2024-07-01"), d("2024-09-30"), bd).getLong("id"));
        // A range that starts inside the stored Q3 draft and runs past its end still counts as an
        // overlap.
        assertTrue(ItpDraftBussiness.isAnIntersection(MAIN, org, 1L, d("2024-08-01"), d("2024-10-31"), "bdzt", "sdsjt_bd", false));
        // A range that wholly encloses the Q3 draft also overlaps, so the check is a true interval
        // intersection and not containment.
        assertTrue(ItpDraftBussiness.isAnIntersection(MAIN, org, 1L, d("2024-01-01"), d("2024-12-31"), "bdzt", "sdsjt_bd", false));
        // A range that starts the day after the draft ends does not touch it, so the result is
        // false.
        assertFalse(ItpDraftBussiness.isAnIntersection(MAIN, org, 1L, d("2024-10-01"), d("2024-12-31"), "bdzt", "sdsjt_bd", false));
        assertEquals(q3, ItpDraftBussiness.getDraftId("sdsjt_bd", d("2024-07-01"), d("2024-09-30"), new QFilter("org", "=", org)));
        // A template type with no stored draft gives -1, not null, even when the extra filter is
        // null.
        assertEquals(-1L, ItpDraftBussiness.getDraftId("sdsjt_jt", d("2024-07-01"), d("2024-09-30"), null));
        assertEquals(String.valueOf(q3), ItpDraftBussiness.getPreSbbId(org, "sdsjt_bd", 1L, null, d("2024-09-30"), false, null));
        // The same call with the boolean argument true gives the string "-1" where false gave the
        // Q3 draft's id.
        assertEquals("-1", ItpDraftBussiness.getPreSbbId(org, "sdsjt_bd", 1L, null, d("2024-09-30"), true, null));
        assertEquals(q3, ItpDraftBussiness.checkRecordIsexist(MAIN, String.valueOf(org), "sdsjt_bd", "2024-07-01", "2024-09-30", null).getLong("id"));

        // the comparison table of the year before: the total one among several, the calibrated one by draft
        long draft = id(draft("sdsjt_bd", "2024-01-01", "2024-12-31", null, null));
        // There are three comparison tables: a "hjbd" with "no" and no draft, a "sdbd" with "no",
        // and a "hjbd" with "yes" tied to the yearly draft.
        long total = id(table("hjbd", "no", 0L));
        table("sdbd", "no", 0L);
        long calibrated = id(table("hjbd", "yes", draft));
        // With "no" the expected key is 2 and the value is the untied "hjbd" table, not the "sdbd"
        // one.
        Map.Entry<Integer, DynamicObject> entry = ItpDraftBussiness.getAuditedDeclareThanDraft("sdsjt_bd", d("2024-12-31"), 1L, org, "bdzt", "no", "C", draft);
        assertEquals(2, entry.getKey());
        assertEquals(total, entry.getValue().getLong("id"));
        // With "yes" the expected key is 1 and the value is the table tied to the draft passed as
        // the last argument.
        entry = ItpDraftBussiness.getAuditedDeclareThanDraft("sdsjt_bd", d("2024-12-31"), 1L, org, "bdzt", "yes", "C", draft);
        assertEquals(1, entry.getKey());
        assertEquals(calibrated, entry.getValue().getLong("id"));
    }

    @Test
    void cellQueriesReadFixedCellsAndDynamicRowsByItem() {
        long first = id(draft("sdsjt_bd", "2024-01-01", "2024-03-31", null, null));
        long second = id(draft("sdsjt_bd", "2024-04-01", "2024-06-30", null, null));
        // Only the first draft gets a fixed cell, so the second should come back with an empty
        // map.
        cell(first, "dqsds_sl#dqsds_bndb_zdqs", "25");
        String rows = "zcycgl_zsxcy_cyxm#1";
        // Dynamic cells share a row index: in row 1 the item is 11 with value 100, and in row 2
        // the item is 12 with value 200.
        dynCell(first, rows, 1, "zcycgl_bbxm", "11");
        dynCell(first, rows, 1, "zcycgl_bnbd_tz", "100");
        dynCell(first, rows, 2, "zcycgl_bbxm", "12");
        dynCell(first, rows, 2, "zcycgl_bnbd_tz", "200");
        // The second draft has an item cell but no value cell, so it is left out of the dynamic
        // result entirely.
        dynCell(second, rows, 1, "zcycgl_bbxm", "11");

        // Draft ids become String keys, and a draft with no stored fixed cell still appears with
        // an empty map.
        assertEquals(Map.of(String.valueOf(first), Map.of("dqsds_sl#dqsds_bndb_zdqs", "25"), String.valueOf(second), Map.of()),
                ItpMultiDataQueryBussiness.queryMultiDetailFixCellValue(Arrays.asList(first, second), Collections.singletonList("dqsds_sl#dqsds_bndb_zdqs")));
        // a row's item and value are found by row index
        assertEquals(Map.of(String.valueOf(first), Map.of("11", "100", "12", "200")), ItpMultiDataQueryBussiness.queryMultiDetailDynCellValue(
                Arrays.asList(first, second), Collections.singletonList(rows), "zcycgl_bbxm", "zcycgl_bnbd_tz", Arrays.asList(11L, 12L)));
    }
}
