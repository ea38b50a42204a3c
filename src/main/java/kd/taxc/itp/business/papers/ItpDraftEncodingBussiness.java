package kd.taxc.itp.business.papers;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Numbers of the drafts: TEMPLATETYPE-yyyyMM-NNNN, the template type in upper case, the year and
 * month of the period end and a four-digit serial, e.g. SDSJT_BD-202403-0001.
 */
public class ItpDraftEncodingBussiness {

    /**
     * The number of the org's draft for that period and template type where there is one, else a
     * new number unique in the table: the next serial after the highest one of its prefix.
     */
    public static String createBillNumber(String mainTable, String orgId, String templateType, String start, String end, QFilter filter) {
        Date startDate = DateUtils.stringToDate(start);
        Date endDate = DateUtils.stringToDate(end);
        if (orgId != null && !orgId.trim().isEmpty()) {
            QFilter draftFilter = new QFilter("org", "=", Long.parseLong(orgId.trim()))
                    .and("templatetype", "=", templateType)
                    .and("skssqq", "=", startDate)
                    .and("skssqz", "=", endDate);
            DynamicObject draft = QueryServiceHelper.queryOne(mainTable, "billno", new QFilter[]{draftFilter, filter});
            if (draft != null && draft.getString("billno") != null && !draft.getString("billno").isEmpty()) {
                return draft.getString("billno");
            }
        }
        String prefix = String.valueOf(templateType).toUpperCase() + "-" + DateUtils.format(endDate).substring(0, 7).replace("-", "") + "-";
        int serial = 0;
        for (DynamicObject row : QueryServiceHelper.query(mainTable, "billno", new QFilter[]{new QFilter("billno", "like", prefix + "%")})) {
            String billno = row.getString("billno");
            String tail = billno.startsWith(prefix) ? billno.substring(prefix.length()) : "";
            if (tail.matches("\\d+")) {
                serial = Math.max(serial, Integer.parseInt(tail));
            }
        }
        return prefix + String.format("%04d", serial + 1);
    }
}
