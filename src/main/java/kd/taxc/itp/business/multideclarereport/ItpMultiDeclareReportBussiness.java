package kd.taxc.itp.business.multideclarereport;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * Changes cells of the declaration open in the draft editor.
 */
public class ItpMultiDeclareReportBussiness {

    /**
     * Writes the cells (cell key -> value) into the editor's child page cache so that the reload
     * shows them and the next save stores them; a non-empty cause becomes each cell's remark.
     */
    public static void changeDataBusiness(IFormView view, Map<String, String> compareResult, String cause) {
        throw new UnsupportedOperationException("issue 6: write changed cells into the draft editor's page cache");
    }
}
