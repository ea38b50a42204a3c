package kd.taxc.itp.business.papers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Comparison tables of accrual and declaration: records of the TSD001 main table with template
 * type jtysbbd_bd or jtysbbd_jt, a comparisontype, and an entryentity whose first row records the
 * calibration (isadjuest "yes"/"no", adjuestdate, draftid of the calibrated draft).
 */
public class ProvisionDeclarationComparisonBusiness {

    private static final String FIELDS = "id,billno,org,templatetype,taxsystem,accountsettype,comparisontype,billstatus,"
            + "skssqq,skssqz,remarks,entryentity,entryentity.seq,entryentity.isadjuest,entryentity.adjuestdate,entryentity.draftid";

    private static final List<String> COMPARISON_TEMPLATE_TYPES = Arrays.asList("jtysbbd_bd", "jtysbbd_jt");

    /**
     * The org's comparison tables of that template type, taxation system, account-set type and
     * bill status whose period lies in the year of yearDate. With adjustStatus "yes" only the
     * calibrated ones (first entry row isadjuest "yes"). Never null.
     */
    public static DynamicObject[] getData(Long taxationsysId, Long orgId, String accountSetType, Date yearDate, String template,
                                          String status, String adjustStatus) {
        if (yearDate == null) {
            return new DynamicObject[0];
        }
        Date yearStart = DateUtils.getFirstDateOfYear(yearDate);
        Date nextYearStart = DateUtils.getFirstDateOfYear(DateUtils.addYear(yearDate, 1));
        QFilter filter = new QFilter("org", "=", orgId)
                .and("taxsystem", "=", taxationsysId)
                .and("accountsettype", "=", accountSetType)
                .and("templatetype", "=", template)
                .and("billstatus", "=", status)
                .and("skssqq", ">=", yearStart)
                .and("skssqz", "<", nextYearStart);
        DynamicObject[] tables = BusinessDataServiceHelper.load(MultiTableEnum.TSD001.getDeclareMainTable(), FIELDS,
                new QFilter[]{filter}, "skssqz asc");
        if (!"yes".equals(adjustStatus)) {
            return tables;
        }
        List<DynamicObject> calibrated = new ArrayList<>(tables.length);
        for (DynamicObject table : tables) {
            DynamicObjectCollection rows = table.getDynamicObjectCollection("entryentity");
            if (!rows.isEmpty() && "yes".equals(rows.get(0).getString("isadjuest"))) {
                calibrated.add(table);
            }
        }
        return calibrated.toArray(new DynamicObject[0]);
    }

    /**
     * The comparison tables whose entry rows name one of the drafts.
     */
    public static DynamicObject[] getAdjustJtysbbdDraft(List<Long> draftIds) {
        if (draftIds == null || draftIds.isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("templatetype", "in", COMPARISON_TEMPLATE_TYPES)
                .and("entryentity.draftid", "in", draftIds);
        return BusinessDataServiceHelper.load(MultiTableEnum.TSD001.getDeclareMainTable(), FIELDS, new QFilter[]{filter});
    }
}
