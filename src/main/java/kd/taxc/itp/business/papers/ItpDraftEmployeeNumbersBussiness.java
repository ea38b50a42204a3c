/*
 * Reads an organization's headcount for the month of the period end date from
 * TdmEmployeeCountDataServiceHelper. It returns 0 when the organization or date is missing, null
 * when the service returns no result or no data, and the headcount otherwise. Any failure in the
 * lookup is rethrown as a KDBizException with a localized message.
 */
package kd.taxc.itp.business.papers;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tdm.TdmEmployeeCountDataServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 底稿-期末从业人数业务类
 */
public class ItpDraftEmployeeNumbersBussiness {

	/**
	 * 查询组织在税款所属期止所在月的从业人数
	 * @param orgId
	 * @return
	 */
	public static Integer queryEmployeeNumbersByOrgAndDate(Long orgId, Date skssqz) {
		if (ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(skssqz)) {
			return 0;
		}
		Integer headcount;
        try {
			TaxResult<DynamicObject> dynamicObjectTaxResult = TdmEmployeeCountDataServiceHelper.queryByDateMonthLatest(orgId, skssqz);
			// Returning null here lets callers tell "no headcount record" apart from the 0
			// returned for missing input.
			if (!ObjectUtils.isNotEmpty(dynamicObjectTaxResult) || !ObjectUtils.isNotEmpty(dynamicObjectTaxResult.getData())){
				return null;
			}
			headcount = dynamicObjectTaxResult.getData().getInt("headcount");
			if(ObjectUtils.isNotEmpty(headcount)){
				return headcount;
			}
		}catch (Exception e){
			// The original exception is not attached, so only the localized message reaches the
			// caller.
			throw new KDBizException(ResManager.loadKDString("小微企业优惠从业人数查询服务异常。", "ItpDraftEmployeeNumbersBussiness_0", "taxc-itp", new Object[0]));
		}
		return 0;

	}
}
