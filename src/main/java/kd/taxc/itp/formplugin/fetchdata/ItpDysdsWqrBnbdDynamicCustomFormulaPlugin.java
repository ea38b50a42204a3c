/*
 * Builds cell formulas for the two wqr dynamic rows of a declaration, one formula per row and
 * amount column, keyed by cell key. queryByDeclareRequestModel reads the org, taxation system,
 * period and account set type from the request and gathers the item ids from the two source rows.
 * It stops early with an empty map unless the business map flags isShowWqr as true. Otherwise it
 * loads the year's plans, split into qr and wqr lists plus change maps, and, outside the year's
 * first period, earlier declarations of the same length grouped by period. buildDynFormula pairs
 * each target row with its source row, and calculateCellFormal writes each formula into the shared
 * result map, calling calculateHistoryCellValue for items whose plan status changed.
 */
package kd.taxc.itp.formplugin.fetchdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.business.baseinfo.NotConfirmDysdsPlanBussiness;
import kd.taxc.itp.business.papers.ItpMultiDataQueryBussiness;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class ItpDysdsWqrBnbdDynamicCustomFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {

    /**
     * Shared logger; calculateCellFormal logs the qr list size, each qr match and each formula it
     * stores.
     */
    private static Log logger = LogFactory.getLog(ItpDysdsWqrBnbdDynamicCustomFormulaPlugin.class);
    /**
     * Returns an empty map when isShowWqr is not "true", when org, taxation system, start, end or
     * account set type is empty, or when the two source rows carry no item ids. Otherwise the map
     * is filled through buildDynFormula.
     */
    @Override
    public Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {
        Map<String, FormulaVo> formulaMap = new HashMap<String, FormulaVo>();
        // Holds only the rows of the two source dynamic rows, keyed by their row number;
        // buildDynFormula later looks them up by these row numbers.
        Map<String, List<Map<String, String>>> zcycglMap = new HashMap<String, List<Map<String, String>>>(2);
        if (ObjectUtils.isNotEmpty(dynList)) {
            for (DynamicRowModel dyn : dynList) {
                String dynRowNo = dyn.getDynRowNo();
                if ("zcycgl_gaap_zsxcy_cyxm#1".equalsIgnoreCase(dynRowNo) || "zcycgl_zsxcy_cyxm#1".equalsIgnoreCase(dynRowNo)) {
                    zcycglMap.put(dynRowNo, dyn.getRowList());
                } else {
                    continue;
                }
            }
        }
        // These start empty, so a missing request leaves them empty and the later check returns
        // early.
        String orgId = "";
        String taxationsysId = "";
        String startdate = "";
        String enddate = "";
        String accountsettype = "";
        // Defaults to "false"; only a "true" value in the business map turns the calculation on.
        String isShowWqr = "false";
        if(ObjectUtils.isNotEmpty(requestModel)){
            orgId = String.valueOf(requestModel.getOrgId());
            taxationsysId = requestModel.getTaxationsys().toString();
            startdate = requestModel.getSkssqq();
            enddate = requestModel.getSkssqz();
            if (requestModel.getExtendParams().containsKey("accountsettype")){
                // The account set type comes from the extend params; "jtzt" later selects the
                // sdsjt_jt template and any other value selects sdsjt_bd.
                accountsettype = requestModel.getExtendParams().get("accountsettype").toString();
            }
            if(ObjectUtils.isNotEmpty(requestModel.getBusinessMap()) && "true".equalsIgnoreCase(requestModel.getBusinessMap().get("isShowWqr"))){
                isShowWqr = "true";
            }
        }
        if("false".equalsIgnoreCase(isShowWqr)){
            return formulaMap;
        }
        // Collects the item id from every cell whose key ends with "_bbxm" across both source
        // rows; each such value must parse as a long, and duplicates are kept.
        List<Long> bbxmIdList = new ArrayList<>(12);
        if (ObjectUtils.isNotEmpty(zcycglMap)) {
            Set<Map.Entry<String, List<Map<String, String>>>> entries = zcycglMap.entrySet();
            for (Map.Entry<String, List<Map<String, String>>> entry : entries) {
                List<Map<String, String>> entryValueList = entry.getValue();
                if (ObjectUtils.isNotEmpty(entryValueList)) {
                    for (Map<String, String> map : entryValueList) {
                        Set<Map.Entry<String, String>> entrySet = map.entrySet();
                        for (Map.Entry<String, String> o : entrySet) {
                            String okey = o.getKey();
                            String ovalue = o.getValue();
                            if (okey.endsWith("_bbxm")) {
                                bbxmIdList.add(Long.parseLong(ovalue));
                            }
                        }
                    }
                }

            }
        }
        // Runs after the ids are gathered, so an incomplete request still scans the rows but
        // produces no formulas.
        if(ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(taxationsysId) || ObjectUtils.isEmpty(startdate) || ObjectUtils.isEmpty(enddate) || ObjectUtils.isEmpty(accountsettype)){
            return formulaMap;
        }
        String templatetype = "jtzt".equalsIgnoreCase(accountsettype) ? "sdsjt_jt" : "sdsjt_bd";
        Date skssqq = DateUtils.stringToDate2(startdate);
        Date skssqz = DateUtils.stringToDate2(enddate);
        if (ObjectUtils.isNotEmpty(bbxmIdList)) {
            //企业所得税计划，查询计划表。除首期外都需要查历史值
            String start = DateUtils.format(DateUtils.getFirstDateOfYear(skssqq));
            boolean isFirstPeriod = false;
            // The first period is the one starting on the first day of its year; for it no history
            // is read, and the formula choice uses only the current plan lists.
            if (DateUtils.getFirstDateOfYear(skssqq).getTime() == skssqq.getTime()) {
                isFirstPeriod = true;
            }
            // Plans are queried from the start of the year to the current period end, so status
            // changes earlier in the year are visible to calculateFetchitemsPlan.
            List<Map<String, Object>> planList = NotConfirmDysdsPlanBussiness.queryNotConfirmDysdsPlanOrderByOrgAndTaxationsys(Long.parseLong(orgId), Long.parseLong(taxationsysId), DateUtils.stringToDate2(start), skssqq, skssqz);
            //拿到下个账期（当前申报明细的结束月份的月份）大于当前期间计划的已确认计划和未确认计划
            Map<String, Map<String, Object>> calculateFetchitemsPlan = NotConfirmDysdsPlanBussiness.calculateFetchitemsPlan(planList, bbxmIdList, skssqq, skssqz, isFirstPeriod);
            //历史期间预缴数据集合，如果存在从未确认计划变更到已确认计划，需要拿到变更后的计划的前一期累计值
            Map<String, Map<String, Map<String, String>>> queryHistoryPeriodCellVaule = queryHistoryPeriodCellVaule(calculateFetchitemsPlan, bbxmIdList, templatetype, Long.parseLong(orgId), skssqq, skssqz,isFirstPeriod);
            //创建动态表单公式
            buildDynFormula(skssqq, skssqz, calculateFetchitemsPlan, formulaMap, dynList, zcycglMap, isFirstPeriod, queryHistoryPeriodCellVaule,requestModel);
        }
        return formulaMap;
    }

    //首期不查历史值，其余按账套类型查询本年历史期间的单元格值
    private Map<String, Map<String, Map<String, String>>> queryHistoryPeriodCellVaule(Map<String, Map<String, Object>> calculateFetchitemsPlan, List<Long> bbxmIdList, String templatetype, Long orgId, Date skssqq, Date skssqz, boolean isFirstPeriod) {
        // The empty map leaves both history lookups in buildDynFormula null, which the
        // first-period branch of calculateCellFormal never reads.
        if (isFirstPeriod) {
            return new HashMap<>();
        }
        // Maps the template type back to its account set type, the inverse of the choice in
        // queryByDeclareRequestModel, so only declarations of the same account set type are read.
        String accountsettype = "sdsjt_jt".equalsIgnoreCase(templatetype) ? "jtzt" : "bdzt";
        QFilter filter = new QFilter("accountsettype", "=", accountsettype);
        return queryMultiDetailDynCellValue(templatetype, orgId, skssqq, skssqz, filter, bbxmIdList);
    }

    private void buildDynFormula(Date skssqq, Date skssqz, Map<String, Map<String, Object>> calculateFetchitemsPlan, Map<String, FormulaVo> formulaMap, List<DynamicRowModel> dynList, Map<String, List<Map<String, String>>> zcycglMap, boolean isFirstPeriod, Map<String, Map<String, Map<String, String>>> queryHistoryPeriodCellVaule, DeclareRequestModel requestModel) {
        // Expects the plan map to hold "currentPlan" with "wqrList" and "qrList" lists, plus
        // "wqrToQr" and "qrToWqr" maps from item id to a date pair.
        if (ObjectUtils.isEmpty(calculateFetchitemsPlan) || ObjectUtils.isEmpty(dynList)) {
            return;
        }
        // Month difference of end and start: 0 for a monthly period, 2 for a quarter such as
        // months 4 to 6; calculateHistoryCellValue uses 0 versus nonzero to choose a month or
        // season key.
        int month = DateUtils.getMonthOfDate(skssqz) - DateUtils.getMonthOfDate(skssqq);
        Map<String, Object> currentPlan = calculateFetchitemsPlan.get("currentPlan");
        List<Long> dqwqrList = (List<Long>) currentPlan.get("wqrList");
        List<Long> dqqrList = (List<Long>) currentPlan.get("qrList");
        Map<String, Object> wqrToQrMap = calculateFetchitemsPlan.get("wqrToQr");
        Map<String, Object> qrToWqrMap = calculateFetchitemsPlan.get("qrToWqr");
        //key：skssqq_skssqz
        Map<String, Map<String, String>> zdqsMap = queryHistoryPeriodCellVaule.get("zcycgl_bnbd_zdqs");
        Map<String, Map<String, String>> tzMap = queryHistoryPeriodCellVaule.get("zcycgl_bnbd_tz");
        // Each target row is paired with the source row of the same variant, and two formula sets
        // are made per row, one for the zdqs column and one for the tz column, each reading its
        // own history map.
        for (DynamicRowModel dyn : dynList) {
            String dynRowNo = dyn.getDynRowNo();
            if ("dqsdswqr_gaapzsxcy_sh_xm#1".equalsIgnoreCase(dynRowNo)) {
                List<Map<String, String>> mapList = zcycglMap.get("zcycgl_gaap_zsxcy_cyxm#1");
                List<Map<String, String>> rowList = dyn.getRowList();
                calculateCellFormal(mapList, rowList, "dqsdswqr_gaapzsxcy_sh_xm#", "#dysds_bnbd_zdqs", "zcycgl_gaap_zsxcy_cyxm#zcycgl_bbxm", "zcycgl_gaap_zsxcy_cyxm#", "#zcycgl_bnbd_zdqs", zdqsMap, formulaMap, isFirstPeriod, month, dqwqrList, dqqrList, wqrToQrMap, qrToWqrMap,requestModel);
                calculateCellFormal(mapList, rowList, "dqsdswqr_gaapzsxcy_sh_xm#", "#dysds_bnbd_tz", "zcycgl_gaap_zsxcy_cyxm#zcycgl_bbxm", "zcycgl_gaap_zsxcy_cyxm#", "#zcycgl_bnbd_tz", tzMap, formulaMap, isFirstPeriod, month, dqwqrList, dqqrList, wqrToQrMap, qrToWqrMap,requestModel);
            } else if ("dysdswqr_zsxcy_sh_xm#1".equalsIgnoreCase(dynRowNo)) {
                List<Map<String, String>> mapList = zcycglMap.get("zcycgl_zsxcy_cyxm#1");
                List<Map<String, String>> rowList = dyn.getRowList();
                calculateCellFormal(mapList, rowList, "dysdswqr_zsxcy_sh_xm#", "#dysds_bnbd_tz", "zcycgl_zsxcy_cyxm#zcycgl_bbxm", "zcycgl_zsxcy_cyxm#", "#zcycgl_bnbd_tz", tzMap, formulaMap, isFirstPeriod, month, dqwqrList, dqqrList, wqrToQrMap, qrToWqrMap, requestModel);
                calculateCellFormal(mapList, rowList, "dysdswqr_zsxcy_sh_xm#", "#dysds_bnbd_zdqs", "zcycgl_zsxcy_cyxm#zcycgl_bbxm", "zcycgl_zsxcy_cyxm#", "#zcycgl_bnbd_zdqs", zdqsMap, formulaMap, isFirstPeriod, month, dqwqrList, dqqrList, wqrToQrMap, qrToWqrMap, requestModel);
            }
        }
    }

    //按行生成单元格公式，写入formulaMap
    private void calculateCellFormal(List<Map<String, String>> mapList, List<Map<String, String>> rowList, String preFix, String preSuffix, String oldBbxmItem, String oldBbxmFix, String oldAmountFix, Map<String, Map<String, String>> historyDataMap, Map<String, FormulaVo> formulaMap, boolean isFirstPeriod, int month, List<Long> dqwqrList, List<Long> dqqrList, Map<String, Object> wqrToQrMap, Map<String, Object> qrToWqrMap, DeclareRequestModel requestModel) {
        // Target row i takes its item id from source row i, so the two rows are aligned by
        // position.
        if (ObjectUtils.isEmpty(mapList) || ObjectUtils.isEmpty(rowList)) {
            return;
        }
        int size = rowList.size();
        for (int i = 0; i < size; i++) {
            //公式
            FormulaVo formulaVo = new FormulaVo();
            formulaVo.setFormulaType("1");
            //公式key
            String formulaKey = preFix + (i + 1) + preSuffix;
            formulaVo.setFormulaKey(formulaKey);
            Map<String, String> map = mapList.get(i);
            String formula = "";
            if (map.containsKey(oldBbxmItem)) {
                //取值逻辑
                String bbId = map.get(oldBbxmItem);
                // The part of preFix before the first "#", here "dysdswqr_zsxcy_sh_xm", leads the
                // P reference, giving
                // {P[dysdswqr_zsxcy_sh_xm_dysdswqr_zsxcy_sh_xm#1#dysds_bnbd_tz]} for the key
                // above.
                String prefixKey = ObjectUtils.isNotEmpty(preFix) && ObjectUtils.isNotEmpty(preFix.split("#")) ? preFix.split("#")[0] : "";
                boolean isFirstDysds = false;
                // An item flagged "1" under bbId + "_fdy" in the business map takes the current
                // form value whatever its plan status.
                if (ObjectUtils.isNotEmpty(requestModel.getBusinessMap()) && requestModel.getBusinessMap().containsKey(bbId + "_fdy") && "1".equals(requestModel.getBusinessMap().get(bbId + "_fdy"))) {
                    isFirstDysds = true;
                }
                if (!isFirstDysds) {
                    // First period: a qr item takes its current form value, and a wqr item takes
                    // the source amount times the rate cell over 100, formatted to two decimals;
                    // amount 8000 and rate 25 give 2000.00.
                    if (isFirstPeriod) {
                        if (dqqrList.contains(Long.parseLong(bbId))) {
                            formula = "{P[" + prefixKey + "_" + formulaKey + "]}";
                        } else if (dqwqrList.contains(Long.parseLong(bbId))) {
                            // For i = 0 in the tz column this multiplies
                            // zcycgl_zsxcy_cyxm#1#zcycgl_bnbd_tz by dysds_dysdsl#dysds_bnbd_tz.
                            formula = "DataFormatUtils.decimalFormat({Q[" + oldBbxmFix + (i + 1) + oldAmountFix + "]} * {Q[dysds_dysdsl" + preSuffix + "]} / 100  ,'#.00')";
                        }
                    } else {
                        logger.info("dqqrList size :{}", dqqrList.size());
                        if (dqqrList.contains(Long.parseLong(bbId))) {
                            logger.info("dqqrList.contains :{}", bbId);
                            // A qr item that moved over from wqr takes only the history expression
                            // from the period of the change, not the current form value.
                            if (wqrToQrMap.containsKey(bbId)) {
                                formula = calculateHistoryCellValue(wqrToQrMap, bbId, historyDataMap, month);
                            } else {
                                formula = "{P[" + prefixKey + "_" + formulaKey + "]}";
                            }
                        } else if (dqwqrList.contains(Long.parseLong(bbId))) {
                            // A wqr item that moved over from qr gets the current computed amount
                            // minus the history expression; 2000.00 minus (1200 * 25) / 100 = 300
                            // gives 1700.00.
                            if (qrToWqrMap.containsKey(bbId)) {
                                String value = calculateHistoryCellValue(qrToWqrMap, bbId, historyDataMap, month);
                                //未确认 - 已确认（当期）
                                formula = "DataFormatUtils.decimalFormat({Q[" + oldBbxmFix + (i + 1) + oldAmountFix + "]} * {Q[dysds_dysdsl" + preSuffix + "]} /100 ,'#.00') -  DataFormatUtils.decimalFormat(" + value + " ,'#.00')";
                            } else {
                                formula = "DataFormatUtils.decimalFormat({Q[" + oldBbxmFix + (i + 1) + oldAmountFix + "]} * {Q[dysds_dysdsl" + preSuffix + "]} / 100  ,'#.00')";
                            }
                        }
                    }
                } else {
                    //取当前期的表单值
                    formula = "{P[" + prefixKey + "_" + formulaKey + "]}";
                }
            }
            // An item in neither list, or a source row without an item id, leaves the formula
            // empty, so no entry is added for that key.
            if (ObjectUtils.isNotEmpty(formula)) {
                logger.info("formula:{} {}", formulaKey, formula);
                formulaVo.setFormula(formula);
                formulaMap.put(formulaKey, formulaVo);
            }
        }
    }

    //查询本年与当前期间长度相同的历史申报明细，按skssqq_skssqz汇总动态行值及税率
    private Map<String, Map<String, Map<String, String>>> queryMultiDetailDynCellValue(String templatetype, Long orgId, Date skssqq, Date skssqz, QFilter qFilter, List<Long> fetchitemList) {
        // Returns both keys, "zcycgl_bnbd_zdqs" and "zcycgl_bnbd_tz", each mapping a "start_end"
        // period key to item id values plus startDate, endDate and taxrate.
        Map<String, Map<String, Map<String, String>>> resultMap = new HashMap<String, Map<String, Map<String, String>>>(12);
        int month = DateUtils.getMonthOfDate(skssqz) - DateUtils.getMonthOfDate(skssqq);
        // Loads declarations from the start of the year to the current end date, narrowed by the
        // account set filter.
        DynamicObject[] dynamicObjects = ItpMultiDataQueryBussiness.queryMutliMainTableData(templatetype, orgId, DateUtils.getFirstDateOfYear(skssqq), skssqz, qFilter);
        List<Long> idList = new ArrayList<>(12);
        if (ObjectUtils.isNotEmpty(dynamicObjects)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date rowSkssqq = dynamicObject.getDate("skssqq");
                Date rowSkssqz = dynamicObject.getDate("skssqz");
                // Keeps only declarations whose month span equals the current one, so a monthly
                // period reads monthly history and a quarterly period reads quarterly history.
                if (DateUtils.getMonthOfDate(rowSkssqz) - DateUtils.getMonthOfDate(rowSkssqq) == month) {
                    idList.add(dynamicObject.getLong("id"));
                }
            }
        }
        // Each query gives, per declaration id, a map of item id to the value of one column; the
        // tax rates come from fixed cells, one per column.
        Map<String, Map<String, String>> bnbdzdMap = ItpMultiDataQueryBussiness.queryMultiDetailDynCellValue(idList, Arrays.asList("zcycgl_gaap_zsxcy_cyxm#1", "zcycgl_zsxcy_cyxm#1"), "zcycgl_bbxm", "zcycgl_bnbd_zdqs", fetchitemList);
        Map<String, Map<String, String>> bnbdtzMap = ItpMultiDataQueryBussiness.queryMultiDetailDynCellValue(idList, Arrays.asList("zcycgl_gaap_zsxcy_cyxm#1", "zcycgl_zsxcy_cyxm#1"), "zcycgl_bbxm", "zcycgl_bnbd_tz", fetchitemList);
        Map<String, Map<String, String>> multiDetailFixCellValue = ItpMultiDataQueryBussiness.queryMultiDetailFixCellValue(idList, Arrays.asList("dqsds_sl#dqsds_bndb_zdqs", "dqsds_sl#dqsds_bndb_tz"));
        Map<String, Map<String, String>> resultbnbdzdMap = new HashMap<String, Map<String, String>>(12);
        Map<String, Map<String, String>> resultbnbdtzMap = new HashMap<String, Map<String, String>>(12);
        if (ObjectUtils.isNotEmpty(bnbdzdMap) || ObjectUtils.isNotEmpty(bnbdtzMap)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String id = dynamicObject.getString("id");
                Date rowSkssqq = dynamicObject.getDate("skssqq");
                Date rowSkssqz = dynamicObject.getDate("skssqz");
                // Declarations with the same start and end share one period key and their item
                // values merge, a later record overwriting equal keys; only ids present in a query
                // result contribute.
                String mapkey = DateUtils.format(rowSkssqq) + "_" + DateUtils.format(rowSkssqz);
                if (bnbdzdMap.containsKey(id)) {
                    if (!resultbnbdzdMap.containsKey(mapkey)) {
                        resultbnbdzdMap.put(mapkey, new HashMap<>(2));
                    }
                    resultbnbdzdMap.get(mapkey).putAll(bnbdzdMap.get(id));
                    resultbnbdzdMap.get(mapkey).put("startDate", DateUtils.format(rowSkssqq));
                    resultbnbdzdMap.get(mapkey).put("endDate", DateUtils.format(rowSkssqz));
                    // The rate is read from the fixed-cell result of the same declaration, so that
                    // result is expected to hold an entry for this id.
                    resultbnbdzdMap.get(mapkey).put("taxrate", multiDetailFixCellValue.get(id).get("dqsds_sl#dqsds_bndb_zdqs"));
                }
                if (bnbdtzMap.containsKey(id)) {
                    if (!resultbnbdtzMap.containsKey(mapkey)) {
                        resultbnbdtzMap.put(mapkey, new HashMap<>());
                    }
                    resultbnbdtzMap.get(mapkey).putAll(bnbdtzMap.get(id));
                    resultbnbdtzMap.get(mapkey).put("startDate", DateUtils.format(rowSkssqq));
                    resultbnbdtzMap.get(mapkey).put("endDate", DateUtils.format(rowSkssqz));
                    resultbnbdtzMap.get(mapkey).put("taxrate", multiDetailFixCellValue.get(id).get("dqsds_sl#dqsds_bndb_tz"));
                }
            }
        }
        resultMap.put("zcycgl_bnbd_zdqs", resultbnbdzdMap);
        resultMap.put("zcycgl_bnbd_tz", resultbnbdtzMap);
        return resultMap;
    }

    //按计划变更日期所在期间取历史值，返回 (值 * 税率) / 100 的公式片段，无历史值时返回"0"
    private String calculateHistoryCellValue(Map<String, Object> planMap, String bbId, Map<String, Map<String, String>> cellvalueMap, int month) {
        // The plan map value for the item is a date pair; only its right date is used to locate
        // the period of the change.
        ImmutablePair<Date, Date> immutablePair = (ImmutablePair<Date, Date>) planMap.get(bbId);
        Date right = immutablePair.right;
        String value = "0";
        if (ObjectUtils.isNotEmpty(right)) {
            String periodKey = "";
            // Monthly: the key runs from the first day of the right date's month to the right date
            // itself, so it matches a stored period only when the right date equals that period's
            // end. Quarterly: the key spans the whole season containing the right date.
            if (month == 0) {
                periodKey = DateUtils.format(DateUtils.getFirstDateOfMonth(right)) + "_" + DateUtils.format(right);
            } else {
                Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(right);
                Date lastDateOfSeason = DateUtils.getLastDateOfSeason(firstDateOfSeason);
                periodKey = DateUtils.format(DateUtils.getFirstDateOfMonth(firstDateOfSeason)) + "_" + DateUtils.format(lastDateOfSeason);
            }
            // With a match the result is an expression, so value 1200 and rate 25 give "(1200 *
            // 25) / 100"; a missing value or rate becomes "0" inside it. With no match or no right
            // date the result is "0".
            if (cellvalueMap.containsKey(periodKey)) {
                Map<String, String> bdxmMap = cellvalueMap.get(periodKey);
                value = bdxmMap.get(bbId) != null ? bdxmMap.get(bbId) : "0";
                String taxrate = bdxmMap.get("taxrate") != null ? bdxmMap.get("taxrate") : "0";
                value = "(" + value + " * " + taxrate + ") / 100";
            }
        }
        return value;
    }
}
