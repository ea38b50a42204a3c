package kd.taxc.itp.business.papers.adjust.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.itp.business.papers.ItpDraftBussiness;
import kd.taxc.itp.business.papers.adjust.vo.QueryBussinessVo;

/**
 * Calibration of a draft's year-opening values from a comparison table, and its cancellation.
 * Every fixed cell "row#jtysbbd_sds" (declared) of the comparison table goes to the draft cell
 * "row#ncs" (year-opening). Calibration keeps the values those draft cells had in the editor's
 * page cache under the cache key; cancellation writes them back, or, when the page keeps none,
 * the table's accrued values "row#jtysbbd_jts".
 */
public class ItpDraftAdjustBussiness {

    private static final String DECLARED_COLUMN = "#jtysbbd_sds";

    private static final String ACCRUED_COLUMN = "#jtysbbd_jts";

    private static final String DRAFT_COLUMN = "#ncs";

    /**
     * Puts into result the cell values that calibration ("adjustncs") or its cancellation
     * ("canceladjust") writes into the draft.
     */
    public void adjust(Map<String, String> result, QueryBussinessVo vo, String operationType) {
        boolean calibrate = "adjustncs".equals(operationType);
        if (!calibrate && !"canceladjust".equals(operationType)) {
            return;
        }
        long draftId = ItpDraftBussiness.getDraftId(vo.getTemplatetype(), vo.getSkssqq(), vo.getSkssqz(),
                new QFilter("org", "=", vo.getOrgId()));
        Map.Entry<Integer, DynamicObject> found = ItpDraftBussiness.getAuditedDeclareThanDraft(vo.getTemplatetype(),
                vo.getSkssqz(), vo.getTaxsystem(), vo.getOrgId(), vo.getAccounttype(), calibrate ? "no" : "yes", "C", draftId);
        DynamicObject table = found == null ? null : found.getValue();
        if (table == null) {
            return;
        }
        if (calibrate) {
            Map<String, String> declared = cells(table.getLong("id"), DECLARED_COLUMN);
            Map<String, String> before = cells(draftId, DRAFT_COLUMN);
            Map<String, String> pending = vo.getChildrenPagecache() == null ? null
                    : TreeUtils.getCache(vo.getChildrenPagecache(), "updata_cellid_save", Map.class);
            Map<String, String> kept = new HashMap<>(declared.size());
            declared.forEach((row, value) -> {
                String cell = row + DRAFT_COLUMN;
                String old = pending != null && pending.containsKey(cell) ? pending.get(cell) : before.get(row);
                kept.put(cell, old == null ? "" : old);
                result.put(cell, value);
            });
            if (vo.getiPageCache() != null) {
                TreeUtils.putCache(vo.getiPageCache(), vo.getCacheKey(), kept);
            }
            return;
        }
        Map<String, String> kept = vo.getiPageCache() == null ? null
                : TreeUtils.getCache(vo.getiPageCache(), vo.getCacheKey(), Map.class);
        if (kept != null) {
            result.putAll(kept);
        } else {
            cells(table.getLong("id"), ACCRUED_COLUMN).forEach((row, value) -> result.put(row + DRAFT_COLUMN, value));
        }
    }

    /**
     * Row key -> value of the declaration's fixed cells in the column.
     */
    private static Map<String, String> cells(long declarationId, String column) {
        Map<String, String> values = new HashMap<>(16);
        QFilter filter = new QFilter("declarationid", "=", declarationId).and("cell", "like", "%" + column);
        for (DynamicObject cell : BusinessDataServiceHelper.load(MultiTableEnum.TSD001.getDeclareDetailTable(),
                "cell,dynrowno,value", new QFilter[]{filter})) {
            String key = cell.getString("cell");
            String dynRowNo = cell.getString("dynrowno");
            if ((dynRowNo == null || dynRowNo.isEmpty()) && key.endsWith(column)) {
                values.put(key.substring(0, key.length() - column.length()), cell.getString("value") == null ? "" : cell.getString("value"));
            }
        }
        return values;
    }
}
