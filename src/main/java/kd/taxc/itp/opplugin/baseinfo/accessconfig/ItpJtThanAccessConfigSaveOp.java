/*
 * Registers a save validator for a configuration that holds two detail lists: entryentity for the
 * audited amount and entryentity1 for the settlement amount. A rule with both lists empty is
 * rejected. Otherwise each list is checked on its own: no repeated table, amount field and
 * condition JSON combination, and a non-zero VAT rate for rows of either of two DataType codes.
 * The second list uses the same field names with a "1" suffix.
 */
package kd.taxc.itp.opplugin.baseinfo.accessconfig;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.enums.DataType;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @description 审定数与汇缴数取数配置保存校验
 */
public class ItpJtThanAccessConfigSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// One anonymous validator serves the whole batch held in dataEntities.
		e.addValidator(new AbstractValidator() {

			@Override
			public void validate() {
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					DynamicObject rule = dataEntity.getDataEntity();
					DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
					DynamicObjectCollection entryentity1 = rule.getDynamicObjectCollection("entryentity1");
					// ObjectUtils.isEmpty is true for a null or an empty collection. Only both
					// lists empty is an error, so a rule with just one filled list passes this
					// step, and the loop over the empty list does nothing.
					if (ObjectUtils.isEmpty(entryentity) && ObjectUtils.isEmpty(entryentity1)) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("没有维护取数明细，请维护。", "ItpJtThanAccessConfigSaveOp_0",
								"taxc-itp", new Object[0]));
					} else {
						// Each list keeps its own key list, so a row in entryentity1 that matches
						// a row in entryentity is not reported as a duplicate.
						List<String> combiUniList = new ArrayList<>();
						for (int i = 0; i < entryentity.size(); i++) {
							DynamicObject row = entryentity.get(i);
							String combiUni = row.getString("table") + row.getString("amountfield")
									+ row.getString("conditionjson");
							// A duplicate row gets only this message; its VAT rate is skipped.
							if (combiUniList.contains(combiUni)) {
								this.addErrorMessage(dataEntity, ResManager.loadKDString("“过滤条件”、“金额字段”、“数据源”的组合值重复，请至少修改一项。",
										"ItpJtThanAccessConfigSaveOp_1", "taxc-itp", new Object[0]));
							} else {
								combiUniList.add(combiUni);
								String dataType = row.getString("datatype");
								// BigDecimal compareTo ignores scale, so 0 and 0.00 are treated
								// the same.
								if ((dataType.equals(DataType.JSFLQS.getCode())
										|| dataType.equals(DataType.CYSLDSQS.getCode()))
										&& BigDecimal.ZERO.compareTo(row.getBigDecimal("vatrate")) == 0) {
									// The row number is i + 1, so the first row is reported as row
									// 1. The message names the audited-amount list so the user
									// knows which table to fix.
									this.addErrorMessage(dataEntity, String.format(
											ResManager.loadKDString("审定数取数明细第%d行增值税税率需大于0。",
													"ItpJtThanAccessConfigSaveOp_2", "taxc-itp", new Object[0]),
											(i + 1)));
								}
							}
						}

						List<String> combiUniList1 = new ArrayList<>();
						for (int i = 0; i < entryentity1.size(); i++) {
							DynamicObject row = entryentity1.get(i);
							// The key uses the suffixed fields of the second list, so both lists
							// follow the same rule on their own columns.
							String combiUni = row.getString("table1") + row.getString("amountfield1")
									+ row.getString("conditionjson1");
							if (combiUniList1.contains(combiUni)) {
								this.addErrorMessage(dataEntity, ResManager.loadKDString("“过滤条件”、“金额字段”、“数据源”的组合值重复，请至少修改一项。",
										"ItpJtThanAccessConfigSaveOp_1", "taxc-itp", new Object[0]));
							} else {
								combiUniList1.add(combiUni);
								String dataType = row.getString("datatype1");
								if ((dataType.equals(DataType.JSFLQS.getCode())
										|| dataType.equals(DataType.CYSLDSQS.getCode()))
										&& BigDecimal.ZERO.compareTo(row.getBigDecimal("vatrate1")) == 0) {
									// Same row numbering as above, but the message names the
									// settlement-amount list.
									this.addErrorMessage(dataEntity, String.format(
											ResManager.loadKDString("汇缴数取数明细第%d行增值税税率需大于0。",
													"ItpJtThanAccessConfigSaveOp_3", "taxc-itp", new Object[0]),
											(i + 1)));
								}
							}
						}

					}
				}
			}
		});
	}
}
