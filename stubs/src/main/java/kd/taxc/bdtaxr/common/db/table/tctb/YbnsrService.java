// Stand-in for the tax base module (kd.taxc.bdtaxr): declaration lookups in a declaration main table
// (fields org, templatetype, skssqq, skssqz). Not the real library.
package kd.taxc.bdtaxr.common.db.table.tctb;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class YbnsrService {

    // The org's declaration of template type type for the period startDate..endDate (text
    // "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"), also matching filter when given; null when none.
    public static DynamicObject queryMultiDeclareMain(String mainTable, long orgId, String type, String startDate,
                                                      String endDate, QFilter filter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        if (type != null) {
            filters.add(new QFilter("templatetype", "=", type));
        }
        if (startDate != null && !startDate.trim().isEmpty()) {
            filters.add(new QFilter("skssqq", "=", DateUtils.stringToDate2(startDate)));
        }
        if (endDate != null && !endDate.trim().isEmpty()) {
            filters.add(new QFilter("skssqz", "=", DateUtils.stringToDate2(endDate)));
        }
        if (filter != null) {
            filters.add(filter);
        }
        return BusinessDataServiceHelper.loadSingle(mainTable, "id", filters.toArray(new QFilter[0]));
    }
}
