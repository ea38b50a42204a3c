// Stand-in for the tax base module (kd.taxc.bdtaxr): the licence service. The real one asks a
// licence server; this stand-in always refuses: every org is unlicensed for every app, and no
// call can pass it. Its callers stop when the data is TRUE (check: success code and data TRUE
// make them throw the message; checkBatch: an org mapped to TRUE or missing is refused), so TRUE
// is the refusal here. Not the real library.
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcLicenseCheckDataServiceHelper {

    public static TaxResult<Boolean> check(Long orgId, String appId) {
        return TaxResult.<Boolean>success(Boolean.TRUE).withMessage(refusal(orgId, appId));
    }

    public static TaxResult<Map<Long, Boolean>> checkBatch(List<Long> orgIds, String appId) {
        Map<Long, Boolean> refused = new HashMap<>();
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                refused.put(orgId, Boolean.TRUE);
            }
        }
        return TaxResult.success(refused).withMessage(refusal(null, appId));
    }

    private static String refusal(Long orgId, String appId) {
        return "No licence: " + (orgId == null ? "these orgs are" : "org " + orgId + " is")
                + " not licensed for app " + appId + " (the licence server is not available).";
    }
}
