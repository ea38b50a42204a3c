/*
 * Builds the string parameter map that a tax declaration draft needs before its cells are filled,
 * starting from the InitParams defaults and adding flags, previous-draft ids and preset cell
 * values. buildBizParam drives everything in one pass: it finds the first-period flag, the
 * previous-period and previous-year-end declaration ids, the fetch-item level flags, system
 * switches, the high-tech rate and the first-confirmed plan values. It then builds the tree node
 * list and, for tax system 1 with the small-enterprise switch on, adds quarter, employee count,
 * season-end drafts, total-asset flags and the cells to lock. The private helpers only write into
 * the map they are given or return lookups, so the order of puts inside buildBizParam decides
 * which value wins.
 */
package kd.taxc.itp.formplugin.fetchdata;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceHandler;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceImpl;
import kd.taxc.bdtaxr.common.declare.initparam.InitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.rulefetch.QueryRuleFetchParam;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.itp.business.baseinfo.ItpFirstConfirmDysdsPlanBussiness;
import kd.taxc.itp.business.baseinfo.NotConfirmDysdsPlanBussiness;
import kd.taxc.itp.business.fetchdata.ItpFetchDataBussiness;
import kd.taxc.itp.business.papers.ItpDeclareReportTabBussiness;
import kd.taxc.itp.business.papers.ItpDraftEmployeeNumbersBussiness;
import kd.taxc.itp.business.papers.ItpMultiDataQueryBussiness;
import kd.taxc.itp.business.systemParameter.ItpSystemParameterBussiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;
import kd.taxc.itp.common.enums.ItpJtDeclareReportLockEnum;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class SdsjtInitParams implements InitParams {

    /**
     * Parameter keys for the declaration ids found by getPreSbbId; "-1" is written when no
     * matching declaration exists.
     */
    private static final String PRE_YEAR_END_SBBID = "preyearendsbbid";
    private static final String IS_FIRST_PERIOD = "isfirstperiod";
    private static final String PRE_PERIOD_SBBID = "preperiodsbbid";
    private static final String IS_YJXCY_GYXJZ = "is_yjx_gyxjz";
    private static final String IS_YJXCY_ZGYJJF = "is_yjx_zgyjjf";
    /**
     * Record ids of the two fetch items looked up in itp_fetchitem; their business type becomes
     * the is_yjx_* flags.
     */
    private static final Long GYXJZ_ID =1544973716101142528L;
    private static final Long ZGYJJF_ID = 1544973716981946369L;

    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        // Starts from the interface defaults; every put below adds to or overwrites that map.
        Map<String, String> param = InitParams.super.buildBizParam(requestModel);

        Date startDate = DateUtils.stringToDate(requestModel.getSkssqq());
        Date endDate = DateUtils.stringToDate(requestModel.getSkssqz());
        param.put("taxationsys", "1");
        param.put("templatetype", requestModel.getTemplateType());
        param.put("draftpurpose", "sjjt");

        if (requestModel.getRefresh()){//如果是重新获取数据，需要重新计算需要填充的数据
            // Merged before any other step, so the later small-enterprise branch can already see
            // keys such as xwqyyh_zcze in the business map.
            requestModel.getBusinessMap().putAll(ItpFetchDataBussiness.getFetchConfigParams(requestModel));
        }
        //锁定以下单元格
        List<String> lockCellList = new ArrayList<>(12);
        // 计算取数期间跨越月份数
        int monthDiff = DateUtils.getMonthDiff(startDate, endDate);

        // 构造上一年度12月份的草稿
        String preYearEndStr = new SimpleDateFormat("yyyy").format(DateUtils.addYear(endDate, -1).getTime()) + "-12-31 00:00:00";
        // Year-end of the year before the period end, e.g. an end date in 2024 gives 2023-12-31
        // 00:00:00.
        Date preEndData = DateUtils.stringToDate(preYearEndStr, "yyyy-MM-dd HH:mm:ss");
        // 构造是否第一期参数
        String isFirstPeriod = isFirstPeriod(requestModel).toString();
        // The same flag is stored twice, as "true"/"false" and as "1"/"0" under isfirstperiodnew.
        param.put(IS_FIRST_PERIOD, isFirstPeriod);
        param.put("isfirstperiodnew","true".equalsIgnoreCase(isFirstPeriod) ? "1" : "0");
        param.put("curyear#sedmyear", String.valueOf(DateUtils.getYearOfDate(startDate)));
        // 取上期sbb id

        if (Boolean.TRUE.toString().equalsIgnoreCase(isFirstPeriod)) {
            // 第一期成为草稿时 构造上期sbbid, 主表的 sbbid为 -1
            param.put(PRE_PERIOD_SBBID, "-1");
        } else {

            // An adjustment period is recognised only by the string "1" in the extend params; a
            // missing key counts as "0".
            Object isadjustperiod = requestModel.getExtendParams().containsKey("isadjustperiod") ? requestModel.getExtendParams().get("isadjustperiod") : "0";
            String preSbbid = "-1";
            if ("1".equals(isadjustperiod)){
                // 跳过期间字段作为链接条件
                preSbbid = getPreSbbId(requestModel.getOrgId(), requestModel.getTemplateId(), requestModel.getTaxationsys(),
                        null, endDate, false,null);
            }else{
                // Both period bounds are moved back by the span of the current period, and the end
                // is snapped to the last day of its month, so the lookup hits the declaration for
                // the period right before this one.
                preSbbid = getPreSbbId(requestModel.getOrgId(), requestModel.getTemplateId(), requestModel.getTaxationsys(),
                        DateUtils.addMonth(startDate,-monthDiff),DateUtils.getLastDateOfMonth2(DateUtils.addMonth(endDate,-monthDiff)), false,null);
            }

            // getPreSbbId returns null when nothing matches, which is mapped to "-1" like the
            // first-period case.
            if (ObjectUtils.isNotEmpty(preSbbid)) {
                param.put(PRE_PERIOD_SBBID, preSbbid);
            } else {
                param.put(PRE_PERIOD_SBBID, "-1");
            }
        }

        // 构造上一年度12月份的草稿

        String itpNcyeDatasource = ItpSystemParameterBussiness.getItpNcyeDatasource(requestModel.getOrgId());
        // Any data source value other than "12" makes the year-end lookup search adjustment
        // declarations whose adjustperiod equals that value; "12" searches the normal December
        // declaration instead.
        boolean isadjustperiod = !"12".equals(itpNcyeDatasource);

        // The start date is passed as null so only the year-end date, tax system and adjustment
        // settings must match.
        String preSbbid = getPreSbbId(requestModel.getOrgId(), requestModel.getTemplateId(), requestModel.getTaxationsys(),
                null, preEndData, isadjustperiod, isadjustperiod ? itpNcyeDatasource : null);
        if (ObjectUtils.isNotEmpty(preSbbid)) {
            param.put(PRE_YEAR_END_SBBID, preSbbid);
        } else {
            param.put(PRE_YEAR_END_SBBID, "-1");
        }

        // Only the two fixed fetch items are read, so at most two rows come back.
        QFilter fetchItemsFilter = new QFilter("id", "in", Arrays.asList(GYXJZ_ID, ZGYJJF_ID));
        DynamicObjectCollection fetchItems = QueryServiceHelper.query("itp_fetchitem", "id,name,taxationsys,biztype.number as biztype", new QFilter[]{
                fetchItemsFilter
        });
        String isYjxcyGyxjz = null;
        String isYjxcyZgyjjf = null;
        for (DynamicObject fetchItem : fetchItems) {
            // Long == long unboxes, so this is a value comparison; any row that is not the first
            // item must be the second, since the filter allows no others.
            if (GYXJZ_ID == fetchItem.getLong("id")) {
                // The flag is "true" only when the item's business type number is YWLB0002; an
                // item that is not found leaves its flag null in the map.
                isYjxcyGyxjz = String.valueOf("YWLB0002".equalsIgnoreCase(fetchItem.getString("biztype")));
            } else {
                isYjxcyZgyjjf = String.valueOf("YWLB0002".equalsIgnoreCase(fetchItem.getString("biztype")));
            }
        }
        // 是否是一级项次
        param.put(IS_YJXCY_GYXJZ, isYjxcyGyxjz);
        // 是否是一级项次
        param.put(IS_YJXCY_ZGYJJF, isYjxcyZgyjjf);

        // 是否显示未确认项
        Object wqrIsShow = SystemParamUtil.getAppParameter("itp","xsdysdswqrdg", requestModel.getOrgId());
        // Default "0"/"false" are written first and only the text "true" from the app parameter
        // switches them on.
        param.put("xsdysdswqrdg","0");
        if (ObjectUtils.isNotEmpty(wqrIsShow) && "true".equalsIgnoreCase(wqrIsShow.toString())) {
            param.put("isShowWqr", "true");
            param.put("xsdysdswqrdg", "1");
        } else {
            param.put("isShowWqr", "false");
        }
        // Same default-then-override pattern as above, giving "1" or "0".
        boolean itpXssedmdg = ItpSystemParameterBussiness.getItpXssedmdg(requestModel.getOrgId());
        param.put("itpXssedmdg", "0");
        if (itpXssedmdg) {
            param.put("itpXssedmdg", "1");
        }
        // 是否显示小微企业优惠
        boolean itpXsxwqyy = ItpSystemParameterBussiness.getItpXsxwqyyh(requestModel.getOrgId());
        // This switch is reused below to decide whether the whole small-enterprise block runs.
        param.put("itpXsxwqyy", "0");
        if (itpXsxwqyy) {
            param.put("itpXsxwqyy","1");
        }
        // 获取所有未确认的计划任务
        verifyNotConfirmKmbksDysdsPlan(requestModel.getOrgId(), requestModel.getTaxationsys(),
                DateUtils.stringToDate2(requestModel.getSkssqq()), DateUtils.stringToDate2(requestModel.getSkssqz()),
                1777705564327943168L, requestModel.getTemplateType(),param);

        // 是否高企
        boolean isHighTechCompany = ItpTaxOrgCommonBusiness.checkTaxcMainIsHighTechCompany(requestModel.getOrgId(),
                requestModel.getTaxationsys(), DateUtils.stringToDate2(requestModel.getSkssqq()),
                DateUtils.stringToDate2(requestModel.getSkssqz()));
        // The rate cell is preset to 15.00 for a high-tech taxpayer and 25.00 otherwise.
        param.put("isHighTechCompany", isHighTechCompany ? "1" : "0");
        param.put("dysds_dysdsl#dysds_snqnjts", isHighTechCompany ? "15.00" : "25.00");
        String dysdszcfzfkrzParamValue = String.valueOf(SystemParamUtil.getAppParameter("itp",
                "dysdszcfzfkrz", requestModel.getOrgId().longValue()));
        // The raw app parameter is passed on as text without checking its value.
        param.put("sjjs_dysdszcfzfkrz#sjjs_empty", dysdszcfzfkrzParamValue);
        // 弥补亏损相关参数
        int yearOfDate = DateUtils.getYearOfDate(startDate);
        // The loss-compensation year is the calendar year of the period start.
        param.put("taxlosscropyear", String.valueOf(yearOfDate));
        String taxlossIsmbsnzgsk = String.valueOf(SystemParamUtil.getAppParameter("itp",
                "taxlossismbsnzgsk", requestModel.getOrgId().longValue()));
        // Only an app parameter whose text is "true" gives "1"; anything else, including an absent
        // value, gives "0".
        param.put("taxlosssmbsnzgsk",
                ObjectUtils.isNotEmpty(taxlossIsmbsnzgsk) && "true".equalsIgnoreCase(taxlossIsmbsnzgsk) ?
                        "1" : "0");
        // 是否过期
        param.put("tax_loss_hj#tax_loss_lapseyear","0");
        // 首次确认的所得税计划
        Map<String, String> firstConfirmDysdsPlanMap = ItpFirstConfirmDysdsPlanBussiness.
                loadItpFirstConfirmDysdsPlanByOrgAndTaxationsysId(requestModel.getOrgId(), requestModel.getTaxationsys(), startDate, endDate);
        // putAll runs after the flags above, so any same-named key from the plan map overwrites
        // them.
        param.putAll(firstConfirmDysdsPlanMap);

        //构造下拉树
        List<Map<String, String>> treeNodeList = ItpDeclareReportTabBussiness.buildDraftLightTree(requestModel,param);
        // The tree is built from param as it stands here, so keys added after this line are not
        // seen by it; an empty tree leaves an empty string.
        param.put("treeNodeList", "");
        if (ObjectUtils.isNotEmpty(treeNodeList)) {
            param.put("treeNodeList", JsonUtil.toJson(treeNodeList));
        }
        // Defaults for the small-enterprise block; they stay as written unless the branch below
        // replaces them.
        param.put("restrictbanindustry", "0");
        param.put("employeeNumbers", "-1");

        param.put("xwqyyh_zcze", "-1");
        param.put("quarter", "-1");
        param.put("xwqyyh_zcze_value", "0");
        //三六九草稿
        param.put("thidDraftid", "-1");
        param.put("sixDraftid", "-1");
        param.put("nineDraftid", "-1");
        param.put("xwqyyh_header#xwqyyh_gjxzhjzhy", "-1");
        // Runs only for tax system id 1 with the small-enterprise switch on; otherwise the
        // defaults above and an empty lock list are kept.
        if ("1".equals(requestModel.getTaxationsys().toString()) && itpXsxwqyy){
            //显示小微企业优惠时这个字段默认为0
            param.put("xwqyyh_header#xwqyyh_gjxzhjzhy", "0");
            // A missing tax main record leaves the restricted-industry cell at "0".
            DynamicObject taxcMainOrg = ItpTaxOrgCommonBusiness.queryTaxcMainByOrgId(requestModel.getOrgId());
            if (ObjectUtils.isNotEmpty(taxcMainOrg)) {
                //是否限制行业
                boolean restrictbanindustry = taxcMainOrg.getBoolean("restrictbanindustry");
                if (restrictbanindustry){
                    param.put("xwqyyh_header#xwqyyh_gjxzhjzhy", "1");
                }
            }
            //是第几季度
            Integer quarterNumber = ItpFetchDataBussiness.calculateQuarter(requestModel.getSkssqq(), requestModel.getSkssqz());
            // Starts at 0 so that, when the query below is skipped, isNotEmpty still holds and "0"
            // replaces the "-1" default.
            Integer employeeNumbers = 0;
            // Employee numbers and season-end drafts are only looked up for a quarter number above
            // 0 that is not 5.
            if (quarterNumber > 0 && quarterNumber != 5 ){
                //通过组织和期间去取员工数
                employeeNumbers = ItpDraftEmployeeNumbersBussiness.queryEmployeeNumbersByOrgAndDate(requestModel.getOrgId(), DateUtils.stringToDate2(requestModel.getSkssqz()));
                //查询三、六、九月季末草稿
                param.putAll(querySeasonEndDraft(requestModel));
            }
            //传入第几季度的参数
            param.put("quarter", quarterNumber.toString());
            // Only a null result from the employee query keeps the "-1" default.
            if (ObjectUtils.isNotEmpty(employeeNumbers)){
                //传入员工数参数
                param.put("employeeNumbers", employeeNumbers.toString());
            }
            // A value already in the business map wins; the amount is read from the cell that
            // cellMap assigns to this quarter, falling back to "0".
            if (requestModel.getBusinessMap().containsKey("xwqyyh_zcze")){
                //已有资产总值标示时直接使用, 并传递金额数据给xwqyyh_zcze_value
                param.put("xwqyyh_zcze", requestModel.getBusinessMap().get("xwqyyh_zcze"));
                // cellMap is keyed by the quarter number as text, the same key used for the fetch
                // detail below.
                String quartertemp = quarterNumber.toString();
                param.put("xwqyyh_zcze_value", requestModel.getBusinessMap().containsKey(ItpFetchDataBussiness.cellMap.get(quartertemp)) ? requestModel.getBusinessMap().get(ItpFetchDataBussiness.cellMap.get(quartertemp)) : "0");
            }else{
                //没有通过保存的取数传递情况
                RuleFetchServiceImpl ruleFetchService = new RuleFetchServiceImpl();
                // The request map carries param itself as businessParams, so the rule fetch sees
                // every key built so far.
                Map<String, Object> requestparamMap = new HashMap<>(16);
                requestparamMap.put("isCal", requestModel.getRefresh());
                requestparamMap.put("templateId", requestModel.getTemplateId());
                requestparamMap.put("org", requestModel.getOrgId());
                requestparamMap.put("skssqq", requestModel.getSkssqq());
                requestparamMap.put("skssqz", requestModel.getSkssqz());
                requestparamMap.put("businessParams", param);
                // Looks for a fetch configuration of this quarter's asset cell under the rule
                // fetch main record found for this request.
                DynamicObject fetchDetail = ruleFetchService.getFetchDetail(new QueryRuleFetchParam(RuleFetchServiceHandler.getRuleFetchMainId(new RuleFetchMainDto(requestparamMap)), ItpFetchDataBussiness.cellMap.get(quarterNumber.toString())));
                // Finding a configuration row only sets the flag to "1"; the amount stays at "0".
                if (ObjectUtils.isNotEmpty(fetchDetail)) {
                    //如果能有取数配置表的记录  那么应该存在值  就将这个字段标示为1
                    param.put("xwqyyh_zcze", "1");
                }
            }
            //按照季度将能锁定的列都设置为锁定状态
            lockCellList.addAll(ItpJtDeclareReportLockEnum.getXwqyyhLockCellList(quarterNumber.toString()));
        }
        // Serialised as JSON; outside the small-enterprise branch this is an empty array.
        param.put("lockCellList",  JsonUtil.toJson(lockCellList));
        return param;
    }

    // 查询本年三、六、九月季末草稿的id

    private Map<String, String> querySeasonEndDraft(DeclareRequestModel requestModel){
        // Only keys for drafts that are found are returned, so the "-1" defaults in buildBizParam
        // remain for the others.
        Map<String, String> resultMap = new HashMap<>(12);
        String skssqq = requestModel.getSkssqq();
        // A period starting in the first three months returns an empty map, since no earlier
        // quarter-end of the same year precedes it.
        int monthOfDate = DateUtils.getMonthOfDate(DateUtils.stringToDate2(skssqq));
        if (monthOfDate > 3 ){
            //获取本年最后一日
            Date lastDateOfYear = DateUtils.getLastDateOfYear(DateUtils.stringToDate2(skssqq));
            //查询要查询的三个期间的id
            QFilter qFilter = new QFilter("skssqz", "in",  Arrays.asList(DateUtils.addMonth(lastDateOfYear, -9), DateUtils.addMonth(lastDateOfYear, -6), DateUtils.addMonth(lastDateOfYear, -3)));
            // Adjustment drafts are excluded so only normal quarter-end drafts are matched.
            qFilter.and("isadjustperiod", "=", false);
            DynamicObject[] dynamicObjects = ItpMultiDataQueryBussiness.queryDraftId(requestModel.getTemplateType(), requestModel.getOrgId(), qFilter);
            if (ObjectUtils.isNotEmpty(dynamicObjects)){
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Date skssqz = dynamicObject.getDate("skssqz");
                    String draftId = dynamicObject.getString("id");
                    // If two drafts share a month, the one read last overwrites the earlier id.
                    if (DateUtils.getMonthOfDate(skssqz) == 3)
                        resultMap.put("thidDraftid", draftId);
                    else if (DateUtils.getMonthOfDate(skssqz) == 6)
                        resultMap.put("sixDraftid", draftId);
                    else if (DateUtils.getMonthOfDate(skssqz) == 9)
                        resultMap.put("nineDraftid", draftId);
                }
            }
        }
        return resultMap;
    }

    private Boolean isFirstPeriod(DeclareRequestModel requestModel) {
        String skssqq = requestModel.getSkssqq();
        // Decided from the period start text alone, e.g. "2024-01-01" gives true and "2024-04-01"
        // gives false.
        return skssqq.endsWith("-01-01");
    }

    private String getPreSbbId(Long orgId, Long templateId, Long taxSystemId, Date startDate,
                               Date endDate, boolean isadjustperiod, String adjustperiod) {
        // All five conditions must match exactly; the end date and the adjustment flag are always
        // part of the filter.
        QFilter declareMainFilter =
                new QFilter("org", "=", orgId).and(new QFilter("templateid", "=", templateId))
                        .and(new QFilter("skssqz", "=", endDate)).and(new QFilter("taxsystem", "=", taxSystemId)).and(new QFilter("isadjustperiod", "=", isadjustperiod));
        // A null start date leaves the start out of the match, as the adjustment and year-end
        // lookups do.
        if (startDate != null) {
            declareMainFilter.and(new QFilter("skssqq", "=", startDate));
        }
        if (adjustperiod != null) {
            declareMainFilter.and(new QFilter("adjustperiod", "=", adjustperiod));
        }
        DynamicObject preMain = QueryServiceHelper.queryOne("tpo_declare_main_tsd",
                "id", new QFilter[]{declareMainFilter});
        // queryOne yields one row, and its id is returned as text; no row gives null.
        return preMain == null ? null : preMain.getString("id");
    }

    /**
     * 校验涉及的所得税分期计划是否未被确认
     *
     * @param orgId        纳税组织
     * @param taxSystemId  税制id
     * @param startDate    期间开始日
     * @param endDate      期间结束日
     * @param bbxmId       报表项目
     * @param templatetype 模板类型 “sdsjt_jt” 集团
     * @param param        参数集合
     */
    private void verifyNotConfirmKmbksDysdsPlan(Long orgId, Long taxSystemId, Date startDate, Date endDate,
                                                Long bbxmId, String templatetype,Map<String, String> param) {

        // Collects the plan item ids that are still unconfirmed at the previous year-end.
        List<Long> items = new ArrayList<>(12);
        //前一个年取的日期最后一日
        String preYearEnd = new SimpleDateFormat("yyyy").format(DateUtils.addYear(startDate, -1).getTime()) + "-12-31 00:00:00";
        // The same date is passed as start and end, so only the year-end point itself is checked.
        items.addAll(NotConfirmDysdsPlanBussiness.queryNotConfirmDysdsPlanItemsByOrgAndPeriod(orgId, taxSystemId, DateUtils.stringToDate2(preYearEnd), DateUtils.stringToDate2(preYearEnd)));

        // kmbksWqr is "true" only when the given report item is among those unconfirmed year-end
        // items.
        if (items.contains(bbxmId)) {
            // 上一年度末计划未确认
            param.put("kmbksWqr", "true");
        } else {
            param.put("kmbksWqr", "false");
        }
        String yearStart = DateUtils.format(DateUtils.getFirstDateOfYear(startDate));
        // Here the first period means the start equals the first day of the end date's year, which
        // is separate from the isfirstperiod key set in buildBizParam.
        boolean isFirstPeriod = false;
        if ((DateUtils.getFirstDateOfYear(endDate).getTime()) == (startDate.getTime())) {
            isFirstPeriod = true;
        }

        // Plans are read from the first day of the year up to this period, and
        // calculateFetchitemsPlan splits them for the single report item.
        List<Map<String, Object>> planList = NotConfirmDysdsPlanBussiness.queryNotConfirmDysdsPlanOrderByOrgAndTaxationsys(
                orgId, taxSystemId, DateUtils.stringToDate2(yearStart), startDate, endDate);
        Map<String, Map<String, Object>> calculateFetchitemsPlan = NotConfirmDysdsPlanBussiness.calculateFetchitemsPlan(
                planList, Collections.singletonList(bbxmId), startDate, endDate,isFirstPeriod);

        // For a first period this returns an empty map, so kmbksHisToryDataMap is null; it is only
        // read in the non-first branch.
        Map<String, Map<String, Map<String, String>>> queryHistoryPeriodCellVaule = queryHistoryPeriodCellVaule(calculateFetchitemsPlan,Collections.singletonList(bbxmId),templatetype,orgId,startDate,endDate,isFirstPeriod);
        // 是否季度
        int month = DateUtils.getMonthOfDate(endDate) - DateUtils.getMonthOfDate(startDate);
        // 当前的计划
        Map<String, Object> currentPlan = calculateFetchitemsPlan.get("currentPlan");
        // 当前待确认列表
        List<Long> dqwqrList = (List<Long>) currentPlan.get("wqrList");
        // 当前已经确认
        List<Long> dqqrList = (List<Long>) currentPlan.get("qrList");
        // 上次待确认 -> 已经确认
        Map<String, Object> wqrToQrMap = calculateFetchitemsPlan.get("wqrToQr");
        // 上次已经确认 -> 此次取消待确认
        Map<String, Object> qrToWqrMap = calculateFetchitemsPlan.get("qrToWqr");
        // 取出历史确认的相关数据
        Map<String, Map<String, String>> kmbksHisToryDataMap = queryHistoryPeriodCellVaule.get("kmbksHisToryDataMap");
        // History values default to "0.00" and are replaced only on a confirmation change.
        param.put("historyKmbksZdqsValue", "0.00");
        param.put("historyKmbksBntzValue", "0.00");
        // In a first period isFirstQr becomes "true" only if the item is already confirmed;
        // otherwise both flags are written as "false".
        String isFirstQr = "false";
        if (isFirstPeriod) {
            // - 如果是第一期草稿
            if (dqqrList.contains(bbxmId)) {
                isFirstQr = "true";
            }
            param.put("isFirstPeriod", "true");
            param.put("isFirstQr", isFirstQr);
        } else {
            param.put("isFirstQr", isFirstQr);
            param.put("isFirstPeriod", "false");
            // - 如果该项次在当前期已确认
            if (dqqrList.contains(bbxmId)) {
                param.put("isDqQr", "true");
                param.put("isDqWqr", "false");
                // - 上期是待确认, 本期是已经确认
                if (wqrToQrMap.containsKey(String.valueOf(bbxmId))) {
                    // - 当前取上次的计算数据
                    Map<String, String> cellValue =
                            calculateHistoryCellValue(wqrToQrMap, String.valueOf(bbxmId), kmbksHisToryDataMap, month);
                    // Both history values fall back to "0.00" when the computed text is empty.
                    param.put("isWqrToQrMap", "true");
                    param.put("historyKmbksZdqsValue", ObjectUtils.isNotEmpty(cellValue.get("zdqs")) ? cellValue.get("zdqs") : "0.00");
                    param.put("historyKmbksBntzValue", ObjectUtils.isNotEmpty(cellValue.get("bntz")) ? cellValue.get("bntz") : "0.00");
                } else {
                    param.put("isWqrToQrMap", "false");
                }
                param.put("isQrToWqrMap", "false");
            } else if (dqwqrList.contains(bbxmId)) {
                // - 如果项次在待确认计划中存在
                param.put("isDqWqr", "true");
                param.put("isDqQr", "false");
                // - 上期是已经确认, 本期是待确认
                if (qrToWqrMap.containsKey(String.valueOf(bbxmId))) {
                    // - 当前取上次的计算数据
                    Map<String, String> cellValue =
                            calculateHistoryCellValue(qrToWqrMap, String.valueOf(bbxmId), kmbksHisToryDataMap, month);
                    // Mirrors the confirmed branch, using the confirmed-to-unconfirmed map
                    // instead.
                    param.put("isQrToWqrMap", "true");
                    param.put("historyKmbksZdqsValue", ObjectUtils.isNotEmpty(cellValue.get("zdqs")) ? cellValue.get("zdqs") : "0.00");
                    param.put("historyKmbksBntzValue", ObjectUtils.isNotEmpty(cellValue.get("bntz")) ? cellValue.get("bntz") : "0.00");
                } else {
                    param.put("isQrToWqrMap", "false");
                }
                param.put("isWqrToQrMap", "false");
            }
        }

    }

    /**
     * 计算上期数据的 补提/转达 数据
     *
     * @param planMap        上次的计划数据
     * @param bbId           项次id
     * @param cellvalueMap   按期间存放的历史单元格数据
     * @param month          期间跨越的月份差, 0 表示按月
     * @return 补提与转达数据
     */
    private Map<String, String> calculateHistoryCellValue(Map<String, Object> planMap, String bbId, Map<String, Map<String, String>> cellvalueMap, int month) {
        // Both results start at "0.00" and stay so when the plan has no end date or no history row
        // matches.
        Map<String, String> resultMap = new HashMap<>(12);
        resultMap.put("zdqs", "0.00");
        resultMap.put("bntz", "0.00");
        // 上次项次对应的计划时间段
        ImmutablePair<Date, Date> immutablePair = ((ImmutablePair<Date, Date>) planMap.get(bbId));
        Date right = immutablePair.right;
        if (ObjectUtils.isNotEmpty(right)) {
            String periodKey = "";
            // 按月或者季度构造期间key
            if (month == 0) {
                periodKey = DateUtils.format(DateUtils.getFirstDateOfMonth(right)) + "_" + DateUtils.format(right);
            } else {
                //季将季度末给往前维护到季初
                Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(right);
                Date lastDateOfSeason = DateUtils.getLastDateOfSeason(firstDateOfSeason);
                periodKey = DateUtils.format(DateUtils.getFirstDateOfMonth(firstDateOfSeason)) + "_" + DateUtils.format(lastDateOfSeason);
            }

            // 在结果中取到数据
            if (cellvalueMap.containsKey(periodKey)) {
                Map<String, String> bdxmMap = cellvalueMap.get(periodKey);
                // A missing cell counts as "0", which makes the matching product 0.00.
                String dysds_bnbd_tz = bdxmMap.get("dysds_dysdsl#dysds_bnbd_tz") != null ?
                        bdxmMap.get("dysds_dysdsl#dysds_bnbd_tz") : "0";
                String zcycgl_bnbd_tz = bdxmMap.get("zcycgl_kmbss#zcycgl_bnbd_tz") != null ?
                        bdxmMap.get("zcycgl_kmbss#zcycgl_bnbd_tz") : "0";
                String zcycgl_bnbd_zdqs = bdxmMap.get("zcycgl_kmbss#zcycgl_bnbd_zdqs") != null ?
                        bdxmMap.get("zcycgl_kmbss#zcycgl_bnbd_zdqs") : "0";
                String dysds_bnbd_zdqs = bdxmMap.get("dysds_dysdsl#dysds_bnbd_zdqs") != null ?
                        bdxmMap.get("dysds_dysdsl#dysds_bnbd_zdqs") : "0";
                // Each result is the product of two cells divided by 100, rounded half up to 2
                // decimals, e.g. 25 and 1000 give 250.00.
                resultMap.put("bntz", new BigDecimal(dysds_bnbd_tz).multiply(new BigDecimal(zcycgl_bnbd_tz)).divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP).toString());
                resultMap.put("zdqs", new BigDecimal(zcycgl_bnbd_zdqs).multiply(new BigDecimal(dysds_bnbd_zdqs)).divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_UP).toString());
            }
        }
        return resultMap;
    }

    private Map<String, Map<String, Map<String, String>>> queryHistoryPeriodCellVaule(Map<String, Map<String, Object>> calculateFetchitemsPlan, List<Long> bbxmIdList, String templatetype, Long orgId, Date skssqq, Date skssqz,boolean isFirstPeriod) {
        // A first period has no earlier period this year, so no history is queried.
        if (isFirstPeriod){
            return new HashMap<>();
        }
        // Group templates (sdsjt_jt) read the group account set, any other template reads the
        // other one.
        String accountsettype = "sdsjt_jt".equalsIgnoreCase(templatetype) ? "jtzt" : "bdzt";
        QFilter filter = new QFilter("accountsettype", "=", accountsettype);
        //查询历史期间的明细数据
        return this.queryMultiDetailDynCellValue(templatetype,
                orgId, skssqq, skssqz, filter,
                Arrays.asList("zcycgl_kmbss#zcycgl_bnbd_zdqs", "zcycgl_kmbss#zcycgl_bnbd_tz", "dysds_dysdsl#dysds_bnbd_zdqs", "dysds_dysdsl#dysds_bnbd_tz"));
    }

    // 查询历史期间的明细表数据, 根据期间为key存入对应的值
    // key 历史期间  value为 key = cellkey 值为 单元格对应的值
    private Map<String, Map<String, Map<String, String>>> queryMultiDetailDynCellValue(String templatetype, Long orgId, Date skssqq, Date skssqz, QFilter qFilter, List<String> cellItemList) {
        // The outer map has a single entry, kmbksHisToryDataMap, keyed by period.
        Map<String, Map<String, Map<String, String>>> resultMap = new HashMap<>(12);
        // 是否季度
        int month = DateUtils.getMonthOfDate(skssqz) - DateUtils.getMonthOfDate(skssqq);
        // Reads main records from the first day of the year up to the current period end.
        DynamicObject[] dynamicObjects = ItpMultiDataQueryBussiness.queryMutliMainTableData(templatetype, orgId, DateUtils.getFirstDateOfYear(skssqq), skssqz, qFilter);
        List<Long> idList = new ArrayList<>(12);
        if (ObjectUtils.isNotEmpty(dynamicObjects)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date rowSkssqq = dynamicObject.getDate("skssqq");
                Date rowSkssqz = dynamicObject.getDate("skssqz");
                // 只取与本期跨度相同的期间
                if ((DateUtils.getMonthOfDate(rowSkssqz) - DateUtils.getMonthOfDate(rowSkssqq) == month)) {
                    idList.add(dynamicObject.getLong("id"));
                }
            }
        }
        // 取到所有涉及的明细详情数据
        Map<String, Map<String, String>> historyDataMap = ItpMultiDataQueryBussiness.queryMultiDetailFixCellValue(idList, cellItemList);
        // 组装结果, 根据一定的规则 取主表相关数据
        Map<String, Map<String, String>> resultHistoryDataMap = new HashMap<>(12);
        // Every main record is checked again, but only ids that have detail values are added to
        // the result.
        if (ObjectUtils.isNotEmpty(historyDataMap)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String id = dynamicObject.getString("id");
                Date rowSkssqq = dynamicObject.getDate("skssqq");
                Date rowSkssqz = dynamicObject.getDate("skssqz");
                // Period key in the form start_end, using the same format as the lookup in
                // calculateHistoryCellValue.
                String mapkey = DateUtils.format(rowSkssqq) + "_" + DateUtils.format(rowSkssqz);
                if (historyDataMap.containsKey(id)) {
                    // Records with the same period key are merged, later cell values overwriting
                    // earlier ones.
                    if (!resultHistoryDataMap.containsKey(mapkey)) {
                        resultHistoryDataMap.put(mapkey, new HashMap<>(2));
                    }
                    resultHistoryDataMap.get(mapkey).putAll(historyDataMap.get(id));
                    // The period bounds are stored next to the cell values in each period map.
                    resultHistoryDataMap.get(mapkey).put("startDate", DateUtils.format(rowSkssqq));
                    resultHistoryDataMap.get(mapkey).put("endDate", DateUtils.format(rowSkssqz));
                }
            }
        }
        // The result is returned even when empty, so callers always find this key.
        resultMap.put("kmbksHisToryDataMap", resultHistoryDataMap);
        return resultMap;
    }

}
