package kd.taxc.itp.business.multideclarereport;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.UnifiedDeclareReportEditHelper;

/**
 * Changes cells of the declaration open in the draft editor. Its child page cache keeps, each a
 * map of cell key to text: "showData" (the values shown), "updata_cellid" (the changed cells),
 * "updata_cellid_save" (the changed cells the next save stores) and "remark_data" (remarks).
 */
public class ItpMultiDeclareReportBussiness {

    /**
     * Writes the cells (cell key -> value) into the editor's child page cache so that the reload
     * shows them and the next save stores them; a non-empty cause becomes each cell's remark.
     */
    public static void changeDataBusiness(IFormView view, Map<String, String> compareResult, String cause) {
        if (compareResult == null || compareResult.isEmpty()) {
            return;
        }
        IPageCache cache = new UnifiedDeclareReportEditHelper(view).getChildPageCache();
        putAll(cache, "showData", compareResult);
        putAll(cache, "updata_cellid", compareResult);
        putAll(cache, "updata_cellid_save", compareResult);
        if (cause != null && !cause.isEmpty()) {
            Map<String, String> remarks = new HashMap<>(compareResult.size());
            compareResult.keySet().forEach(cell -> remarks.put(cell, cause));
            putAll(cache, "remark_data", remarks);
        }
    }

    private static void putAll(IPageCache cache, String key, Map<String, String> cells) {
        Map<String, String> kept = TreeUtils.getCache(cache, key, Map.class);
        Map<String, String> merged = kept == null ? new HashMap<>(cells.size()) : new HashMap<>(kept);
        merged.putAll(cells);
        TreeUtils.putCache(cache, key, merged);
    }
}
