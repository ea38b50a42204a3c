package kd.taxc.itp.business.papers;

import kd.bos.orm.query.QFilter;

/**
 * Numbers of the drafts.
 */
public class ItpDraftEncodingBussiness {

    /**
     * The number of the org's draft for that period and template type where there is one, else a
     * new number unique in the table.
     */
    public static String createBillNumber(String mainTable, String orgId, String templateType, String start, String end, QFilter filter) {
        throw new UnsupportedOperationException("issue 6: draft number for an org, template type and period");
    }
}
