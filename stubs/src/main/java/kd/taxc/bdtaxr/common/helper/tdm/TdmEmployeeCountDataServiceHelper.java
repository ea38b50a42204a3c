// Stand-in for the tax base module (kd.taxc.bdtaxr): employee counts, read from the store entity
// tdm_employee_count with fields org (org id), countdate (a date in the counted month) and
// headcount (int). Not the real library.
package kd.taxc.bdtaxr.common.helper.tdm;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TdmEmployeeCountDataServiceHelper {

    public static final String ENTITY = "tdm_employee_count";

    // The org's count in the month of date (the latest countdate of that month); data is null
    // when the month has no count.
    public static TaxResult<DynamicObject> queryByDateMonthLatest(Long orgId, Date date) {
        if (orgId == null || date == null) {
            return TaxResult.fail("org and date are required");
        }
        Date first = DateUtils.getFirstDateOfMonth(date);
        Date next = DateUtils.addMonth(first, 1);
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,org,countdate,headcount", new QFilter[]{
                new QFilter("org", "=", orgId), new QFilter("countdate", ">=", first), new QFilter("countdate", "<", next)});
        DynamicObject latest = null;
        for (DynamicObject row : rows) {
            if (latest == null || row.getDate("countdate").after(latest.getDate("countdate"))) {
                latest = row;
            }
        }
        return TaxResult.success(latest);
    }
}
