package kd.taxc.itp.business.papers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

/**
 * Queries over the drafts (the TSD001 declaration main table) and their cells.
 */
public class ItpMultiDataQueryBussiness {

    private static final String MAIN_FIELDS = "id,billno,org,templatetype,taxsystem,accountsettype,skssqq,skssqz,isadjustperiod,billstatus";

    /**
     * The org's drafts of that template type whose period lies within start and end, matching the
     * filter (which may be null), in start-date order.
     */
    public static DynamicObject[] queryMutliMainTableData(String templateType, Long orgId, Date start, Date end, QFilter filter) {
        List<QFilter> filters = baseFilters(templateType, orgId, filter);
        if (start != null) {
            filters.add(new QFilter("skssqq", ">=", start));
        }
        if (end != null) {
            filters.add(new QFilter("skssqz", "<=", end));
        }
        return BusinessDataServiceHelper.load(MultiTableEnum.TSD001.getDeclareMainTable(), MAIN_FIELDS,
                filters.toArray(new QFilter[0]), "skssqq asc");
    }

    /**
     * The org's drafts of that template type matching the filter (which may be null), in
     * end-date order.
     */
    public static DynamicObject[] queryDraftId(String templateType, Long orgId, QFilter filter) {
        return BusinessDataServiceHelper.load(MultiTableEnum.TSD001.getDeclareMainTable(), MAIN_FIELDS,
                baseFilters(templateType, orgId, filter).toArray(new QFilter[0]), "skssqz asc");
    }

    /**
     * Declaration id -> (item id -> the value in valueColumn of the dynamic row whose itemColumn
     * holds that item).
     */
    public static Map<String, Map<String, String>> queryMultiDetailDynCellValue(List<Long> mainIds, List<String> dynRowNos,
                                                                              String itemColumn, String valueColumn, List<Long> itemIds) {
        throw new UnsupportedOperationException("issue 5: dynamic-row cell values of declarations");
    }

    /**
     * Declaration id -> (cell key "row#column" -> value).
     */
    public static Map<String, Map<String, String>> queryMultiDetailFixCellValue(List<Long> mainIds, List<String> cellKeys) {
        throw new UnsupportedOperationException("issue 5: fixed cell values of declarations");
    }

    private static List<QFilter> baseFilters(String templateType, Long orgId, QFilter filter) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("templatetype", "=", templateType));
        filters.add(new QFilter("org", "=", orgId));
        if (filter != null) {
            filters.add(filter);
        }
        return filters;
    }
}
