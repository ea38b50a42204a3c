package kd.taxc.itp.business.papers.adjust.impl;

import java.util.Map;

import kd.taxc.itp.business.papers.adjust.vo.QueryBussinessVo;

/**
 * Calibration of a draft's year-opening values from a comparison table, and its cancellation.
 */
public class ItpDraftAdjustBussiness {

    /**
     * Puts into result the cell values that calibration ("adjustncs") or its cancellation
     * ("canceladjust") writes into the draft.
     */
    public void adjust(Map<String, String> result, QueryBussinessVo vo, String operationType) {
        throw new UnsupportedOperationException("issue 6: cell values of calibration and of its cancellation");
    }
}
