/*
 * Checks that the employee count for an org and date comes from the latest tdm_employee_count
 * record in that date's month. A missing month and a null org are expected to give different
 * results.
 */
package kd.taxc.itp.business.papers;

import static kd.taxc.itp.Fixture.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.itp.Fixture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ItpDraftEmployeeNumbersBussinessTest {

    @BeforeEach
    void setUp() {
        // Clears stored records so counts from other tests can't fall into the queried months.
        Fixture.reset();
    }

    @Test
    void employeeCountIsTheLatestOfTheMonth() {
        Long org = (Long) saved("bos_org", "number", "E").getPkValue();
        // Two March records and one April record are stored, so the result must choose by day
        // within the month.
        saved("tdm_employee_count", "org", org, "countdate", DynamicObject.toDate("2024-03-05"), "headcount", 80);
        saved("tdm_employee_count", "org", org, "countdate", DynamicObject.toDate("2024-03-20"), "headcount", 95);
        saved("tdm_employee_count", "org", org, "countdate", DynamicObject.toDate("2024-04-01"), "headcount", 120);
        Date quarterEnd = DynamicObject.toDate("2024-03-31");
        // The March 20 record (95) beats the March 5 record (80), and April's 120 is outside the
        // month.
        assertEquals(95, ItpDraftEmployeeNumbersBussiness.queryEmployeeNumbersByOrgAndDate(org, quarterEnd));
        // No record in June gives null.
        assertNull(ItpDraftEmployeeNumbersBussiness.queryEmployeeNumbersByOrgAndDate(org,
                DynamicObject.toDate("2024-06-30")));
        // A null org gives 0 rather than null, unlike a month with no record.
        assertEquals(0, ItpDraftEmployeeNumbersBussiness.queryEmployeeNumbersByOrgAndDate(null, quarterEnd));
    }
}
