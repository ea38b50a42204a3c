package kd.taxc.itp.business.papers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

/**
 * Queries over the drafts (the TSD001 declaration main table) and their cells.
 */
public class ItpMultiDataQueryBussiness {

    private static final String DETAIL_FIELDS = "id,declarationid,cell,dynrowno,rowindex,column,value";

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
     * holds that item). A dynamic row is one row index of one dynamic-row number; only
     * declarations where an item was found appear.
     */
    public static Map<String, Map<String, String>> queryMultiDetailDynCellValue(List<Long> mainIds, List<String> dynRowNos,
                                                                              String itemColumn, String valueColumn, List<Long> itemIds) {
        Map<String, Map<String, String>> result = new HashMap<>(16);
        if (mainIds == null || mainIds.isEmpty() || dynRowNos == null || dynRowNos.isEmpty() || itemIds == null || itemIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("declarationid", "in", mainIds).and("dynrowno", "in", dynRowNos);
        // "declaration|dynrowno|rowindex" -> (column -> value)
        Map<String, Map<String, String>> rows = new LinkedHashMap<>(16);
        Map<String, String> rowDeclaration = new HashMap<>(16);
        for (DynamicObject cell : loadCells(filter)) {
            String declarationId = cell.getString("declarationid");
            String rowKey = declarationId + "|" + cell.getString("dynrowno") + "|" + cell.getString("rowindex");
            rows.computeIfAbsent(rowKey, k -> new HashMap<>(8)).put(columnOf(cell), cell.getString("value"));
            rowDeclaration.put(rowKey, declarationId);
        }
        Set<String> items = itemIds.stream().map(String::valueOf).collect(Collectors.toSet());
        rows.forEach((rowKey, row) -> {
            String itemId = row.get(itemColumn);
            if (itemId != null && items.contains(itemId.trim()) && row.containsKey(valueColumn)) {
                result.computeIfAbsent(rowDeclaration.get(rowKey), k -> new HashMap<>(8)).put(itemId.trim(), row.get(valueColumn));
            }
        });
        return result;
    }

    /**
     * Declaration id -> (cell key "row#column" -> value) over the fixed cells, one map for each
     * declaration asked for (empty when it has none of the cells).
     */
    public static Map<String, Map<String, String>> queryMultiDetailFixCellValue(List<Long> mainIds, List<String> cellKeys) {
        Map<String, Map<String, String>> result = new HashMap<>(16);
        if (mainIds == null || mainIds.isEmpty()) {
            return result;
        }
        mainIds.forEach(id -> result.put(String.valueOf(id), new HashMap<>(8)));
        if (cellKeys == null || cellKeys.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("declarationid", "in", mainIds).and("cell", "in", cellKeys);
        for (DynamicObject cell : loadCells(filter)) {
            String dynRowNo = cell.getString("dynrowno");
            if (dynRowNo == null || dynRowNo.isEmpty()) {
                result.computeIfAbsent(cell.getString("declarationid"), k -> new HashMap<>(8))
                        .put(cell.getString("cell"), cell.getString("value"));
            }
        }
        return result;
    }

    private static DynamicObject[] loadCells(QFilter filter) {
        return BusinessDataServiceHelper.load(MultiTableEnum.TSD001.getDeclareDetailTable(), DETAIL_FIELDS,
                new QFilter[]{filter});
    }

    /**
     * The column of a cell: the text after the last '#' of its "row#column" key.
     */
    private static String columnOf(DynamicObject cell) {
        String key = cell.getString("cell");
        return key == null ? "" : key.substring(key.lastIndexOf('#') + 1);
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
