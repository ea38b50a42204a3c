/*
 * Builds formulas for the jtysbbd_hjs column of the dynamic rows prefixed dqsds_jnsejm_xm. Only
 * the dynamic block numbered prefix#1 is read. Each row is numbered from 1, and every entry whose
 * key ends in #dqsds_bbxm produces one FormulaVo in resultMap. Each formula yields 0 when the P
 * parameter comparisontype is 'sdbd'. Otherwise it returns either a P parameter named after the
 * key, when entryentity1Map holds the item value, or the same row's jtysbbd_sds cell.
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
 * 减免所得税应补论减免金额
 */
public class ItpThanDynamicJnseCustomFormulaPlugin extends AbstractItpThanDynamicCustomFormulaPlugin {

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
            // Only the block whose row number is prefix plus "#1" is processed; every other
            // DynamicRowModel is skipped.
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
                            // Rows are numbered from 1, so the first row (i = 0) gives the base
                            // key dqsds_jnsejm_xm#1 and the formula key
                            // dqsds_jnsejm_xm#1#jtysbbd_hjs.
                            String baseFormulavokey = dynRowNoPrefix + "#" + (i + 1);
                            FormulaVo vo = new FormulaVo();
                            vo.setFormulaType("1");
                            String formulavokey = baseFormulavokey + "#jtysbbd_hjs";
                            vo.setFormulaKey(formulavokey);
                            String formula = "";
                            // For these two item values the fallback adds a condition: the row's
                            // amount is taken only when the dqsds_ynsdse total in jtysbbd_hjs is
                            // above 0, otherwise 0.
                            if ("1779061472333143040".equals(nextValue) || "1987844922304239616".equals(nextValue)) {
                                //特定减免项目：应纳所得税额大于0时才取减免税额
                                if (entryentity1Map.containsKey(nextValue)) {
                                    // For row 1 the P reference is named
                                    // dqsds_jnsejm_xm_dqsds_jnsejm_xm#1#jtysbbd_hjs, that is,
                                    // prefix, underscore, then the full formula key.
                                    formula = "if({P[comparisontype]}=='sdbd',0,{P[" + dynRowNoPrefix + "_" + formulavokey + "]})";
                                } else {
                                    formula = "if({P[comparisontype]}=='sdbd',0,if({Q[dqsds_ynsdse#jtysbbd_hjs]} > 0,{Q[" + baseFormulavokey + "#jtysbbd_sds]},0))";
                                }
                            } else {
                                if (entryentity1Map.containsKey(nextValue)) {
                                    formula = "if({P[comparisontype]}=='sdbd',0,{P[" + dynRowNoPrefix + "_" + formulavokey + "]})";
                                } else {
                                    // The Q reference reads the same row's jtysbbd_sds cell, for
                                    // example dqsds_jnsejm_xm#1#jtysbbd_sds for row 1.
                                    formula = "if({P[comparisontype]}=='sdbd',0,{Q[" + baseFormulavokey + "#jtysbbd_sds]})";
                                }
                            }
                            vo.setFormula(formula);
                            // The key depends only on the row number, so if one row held several
                            // #dqsds_bbxm entries, the last one iterated would replace the earlier
                            // ones.
                            resultMap.put(formulavokey, vo);
                        }
                    }
                }
            }

        }

    }
}
