/*
 * Builds formulas for the jtysbbd_sds column of the dynamic rows prefixed dqsds_jnsejm_xm, reading
 * only the block numbered prefix#1. Each row entry whose key ends in #dqsds_bbxm gets a formula
 * keyed prefix#rowNumber#jtysbbd_sds. Most formulas are a direct P parameter named after that key.
 * One specific item value is zeroed when the dqsds_ynsdse sds amount is not positive, unless
 * entryentity1Map already holds that value.
 */
package kd.taxc.itp.formplugin.jtysbthan.customformula;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/**
 * 减免所得税减免税额
 */
public class ItpThanDynamicJnseSdsCustomFormulaPlugin extends AbstractItpThanDynamicCustomFormulaPlugin {

    @Override
    public String getDynRowNoPrefix() {
        return "dqsds_jnsejm_xm";
    }

    @Override
    public void buildFormula(List<DynamicRowModel> dynList, Map<String, String> entryentityMap, Map<String, String> entryentity1Map, Map<String, FormulaVo> resultMap) {
        String dynRowNoPrefix = getDynRowNoPrefix();
        // An empty prefix leaves resultMap untouched.
        if (ObjectUtils.isEmpty(dynRowNoPrefix)) return;

        for (DynamicRowModel dyn : dynList) {
            String dynRowNo = dyn.getDynRowNo();
            // Any block other than prefix#1 is ignored, so rows of other dynamic blocks get no
            // formula here.
            if ((dynRowNoPrefix + "#1").equals(dynRowNo)) {
                List<Map<String, String>> rowList = dyn.getRowList();
                if (ObjectUtils.isEmpty(rowList)) continue;

                for (int i = 0; i < rowList.size(); i++) {
                    Set<Map.Entry<String, String>> entries = rowList.get(i).entrySet();
                    Iterator<Map.Entry<String, String>> iterator = entries.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> next = iterator.next();
                        String nextKey = next.getKey();
                        if (ObjectUtils.isEmpty(nextKey)) continue;
                        if (nextKey.endsWith("#dqsds_bbxm")) {
                            String nextValue = next.getValue();
                            // Row numbers start at 1, so the row at index 0 produces
                            // dqsds_jnsejm_xm#1#jtysbbd_sds.
                            String baseFormulavokey = dynRowNoPrefix + "#" + (i + 1);
                            FormulaVo vo = new FormulaVo();
                            vo.setFormulaType("1");
                            String formulavokey = baseFormulavokey + "#jtysbbd_sds";
                            vo.setFormulaKey(formulavokey);
                            String formula = "";
                            // Only this one item value is checked against dqsds_ynsdse; every
                            // other value falls to the plain P reference below.
                            if ("1779061472333143040".equals(nextValue)) {
                                if (entryentity1Map.containsKey(nextValue)) {
                                    formula = "{P[" + dynRowNoPrefix + "_" + formulavokey + "]}";
                                } else {
                                    // For example, if dqsds_ynsdse#jtysbbd_sds is 0 or negative,
                                    // the row evaluates to 0; if it is 300, the row takes its P
                                    // parameter.
                                    formula = "if({Q[dqsds_ynsdse#jtysbbd_sds]} <= 0,0,{P[" + dynRowNoPrefix + "_" + formulavokey + "]})";
                                }
                            } else {
                                formula = "{P[" + dynRowNoPrefix + "_" + formulavokey + "]}";
                            }
                            vo.setFormula(formula);
                            // Entries of one row share a key, so a later #dqsds_bbxm entry in the
                            // same row replaces an earlier one.
                            resultMap.put(formulavokey, vo);
                        }
                    }
                }
            }

        }

    }
}
