/*
 * Checks the save operation on subject maps, whose rows link a group subject through a compare
 * form and field to an optional local subject. All rows with the same group subject must use the
 * same form and field, and a group and local subject pair may not repeat. The second test also
 * shows that a row lacking form and field ends the checking of later rows.
 */
package kd.taxc.itp.opplugin.baseinfo.gaap;

import static kd.taxc.itp.Fixture.rec;
import static kd.taxc.itp.Fixture.row;
import static kd.taxc.itp.Fixture.run;
import static kd.taxc.itp.Fixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.taxc.itp.Fixture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SubjectMapOpTest {

    private static final String MISMATCH = "同一个集团科目编号比对表单和比对字段需保持一致。";
    private static final String PAIR = "集团科目编号、本地科目编号组合存在相同记录。";

    private DynamicObject group;
    private DynamicObject local;
    private DynamicObject form;
    private DynamicObject fieldA;
    private DynamicObject fieldB;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        group = saved("itp_gaap_subject", "number", "1001");
        local = saved("itp_gaap_subject", "number", "1001.01");
        form = saved("itp_gaap_compareform", "number", "F");
        fieldA = saved("itp_gaap_comparefield", "number", "A");
        fieldB = saved("itp_gaap_comparefield", "number", "B");
    }

    /**
     * Group subject and form are the same in every row; only the field and the local subject vary,
     * and the local subject may be null.
     */
    private DynamicObject map(DynamicObject subjectMap, DynamicObject field, DynamicObject localSubject) {
        return row(subjectMap, "entryentity", "groupsubjectsid", group, "compareform", form,
                "comparefield", field, "localsubjectsid", localSubject);
    }

    @Test
    void subjectMapSavesConsistentRows() {
        DynamicObject subjectMap = rec("itp_gaap_subjectmap");
        map(subjectMap, fieldA, local);
        // Same group, form and field as the first row, and a null local subject does not repeat
        // the pair, so both rows save.
        map(subjectMap, fieldA, null);
        assertTrue(run("save", "itp_gaap_subjectmap", subjectMap).isSuccess());
        DynamicObject stored = Store.loadOne("itp_gaap_subjectmap", subjectMap.getPkValue());
        assertEquals("1001.01", stored.getString("entryentity.localsubjectsid.number"));
    }

    @Test
    void eachInconsistentRowIsReportedAndAnIncompleteRowEndsTheScan() {
        DynamicObject subjectMap = rec("itp_gaap_subjectmap");
        map(subjectMap, fieldA, local);
        // Field B under the same group subject gives the mismatch message.
        map(subjectMap, fieldB, local);
        // Repeats the first row's group and local pair, giving the pair message.
        map(subjectMap, fieldA, local);
        // An incomplete row with only the group subject; the scan stops here, so the field-B row
        // after it adds no second mismatch.
        row(subjectMap, "entryentity", "groupsubjectsid", group);
        map(subjectMap, fieldB, null);
        assertEquals(List.of(MISMATCH, PAIR), run("save", "itp_gaap_subjectmap", subjectMap).getMessages());
        // Either message refuses the whole map, so nothing is stored.
        assertTrue(Store.records("itp_gaap_subjectmap").isEmpty());
    }
}
