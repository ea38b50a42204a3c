package kd.taxc.itp.business.provision.impl;

import java.util.List;
import java.util.Map;

/**
 * Makes provision bills (itp_proviston_taxes) from drafts.
 */
public class GenerateProvisionBillServiceImpl {

    /**
     * true -> the drafts whose bill was made, false -> draft id -> why not; both keys always present.
     */
    public Map<Boolean, Map<Long, String>> generateProvisionBill(List<Long> draftIds) {
        throw new UnsupportedOperationException("issue 6: provision bills from drafts");
    }
}
