/*
 * Checks organizations' license state for the "itp" module through
 * TaxcLicenseCheckDataServiceHelper, in single or batch form. orgLicenseCheck raises a business
 * exception when the helper answers with the success code and data true. orgLicenseBatchCheck
 * returns the helper's per-organization map. Both run only when checkLicense returns true, which
 * it always does here.
 */
package kd.taxc.itp.business.license;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class ItpLicenseCheckBusiness {

	public static void orgLicenseCheck(Long orgId) {
		if (ObjectUtils.isEmpty(orgId)) {
			return;
		}
		if (checkLicense()) {
			if (!ObjectUtils.isEmpty(orgId)) {
				TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.check(orgId, "itp");
				if (!ObjectUtils.isEmpty(result) && !ObjectUtils.isEmpty(result.getData())
						&& !ObjectUtils.isEmpty(result.getCode())
						&& result.getCode().equalsIgnoreCase(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode())
						&& result.getData().equals(true)) {
					// The exception message is taken from the helper's result, so the text shown
					// to the user comes from the license service.
					throw new KDBizException(result.getMessage());
				}
			}
		}
	}

	public static Map<Long, Boolean> orgLicenseBatchCheck(List<Long> orgIdList) {
		if (ObjectUtils.isEmpty(orgIdList)) {
			return new HashMap<>();
		}
		if (checkLicense()) {
			if (!ObjectUtils.isEmpty(orgIdList)) {
				TaxResult<Map<Long, Boolean>> mapTaxResult = TaxcLicenseCheckDataServiceHelper.checkBatch(orgIdList, "itp");
				if (ObjectUtils.isNotEmpty(mapTaxResult) && mapTaxResult.isSuccess()
						&& ObjectUtils.isNotEmpty(mapTaxResult.getData())) {
					return mapTaxResult.getData();
				}
			}
		}
		// An unsuccessful call and an empty result both end here, so callers get an empty map in
		// either case.
		return new HashMap<>();
	}

	public static Boolean checkLicense() {
		return true;
	}
}
