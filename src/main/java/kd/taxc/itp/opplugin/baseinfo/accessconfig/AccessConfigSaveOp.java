/*
 * Registers a save validator that checks every entry row of each rule being saved. Within one
 * rule, no two rows may share the same table, amount field and filter condition JSON. Rows whose
 * data type is one of two DataType codes must have a non-zero VAT rate. Problems are reported per
 * entity through addErrorMessage, and several messages can pile up on one entity.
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

/**
 * @Description 取数规则配置保存校验
 */
public class AccessConfigSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The anonymous validator sees the whole batch in dataEntities, so one validate call
        // handles every rule saved together.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject rule = dataEntity.getDataEntity();
                    DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
                    // The list is rebuilt for each rule, so duplicates are only looked for among
                    // the rows of the same rule. contains is a linear scan, so the check grows
                    // with the square of the row count.
                    List<String> combiUniList = new ArrayList<>();
                    for (int i = 0; i < entryentity.size(); i++) {
                        DynamicObject row = entryentity.get(i);
                        String combiUni = row.getString("table") + row.getString("amountfield")
                                + row.getString("conditionjson");
                        // A repeated row only gets the duplicate message, and its VAT rate is not
                        // checked.
                        if (combiUniList.contains(combiUni)) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("“过滤条件”、“金额字段”、“数据源”的组合值重复，请至少修改一项。", "AccessConfigSaveOp_1",
                                            "taxc-itp", new Object[0]));
                        } else {
                            combiUniList.add(combiUni);
                            String dataType = row.getString("datatype");
                            // compareTo ignores scale, so a rate of 0 and a rate of 0.00 both
                            // match here.
                            if ((dataType.equals(DataType.JSFLQS.getCode()) ||
                                    dataType.equals(DataType.CYSLDSQS.getCode()))
                                    && BigDecimal.ZERO.compareTo(row.getBigDecimal("vatrate")) == 0) {
                                // i is zero-based, so i + 1 gives the row number the user sees;
                                // the third row (i = 2) is reported as row 3.
                                this.addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("第%d行增值税税率需大于0。", "AccessConfigSaveOp_3",
                                                "taxc-itp", new Object[0]), (i + 1)));
                            }
                        }
                    }
                }
            }
        });
    }
}
