/*
 * Turns a declaration request into a map from report item keys to amount strings through one
 * rule-engine call. getFetchConfigParams resolves the template, follows its formula rows to
 * rule-fetch entries whose names are numeric fetch item ids, and drops items whose business type
 * appears in dynRowBizTypeMap. When calculateQuarter does not report a full year or a single day,
 * it also adds the quarterly asset-total item. The quarter reaches the engine in the extension
 * map, where getReportItemAccessProjectMap looks it up in cellMap. Both static maps are filled
 * once at class load and shared by every call.
 */
package kd.taxc.itp.business.fetchdata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.enums.DeclareServiceEnum;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.itp.business.rule.ItpDraftCalculateServiceImpl;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 所得税申报取数：表单项与获取项目的对应关系
 */
public class ItpFetchDataBussiness {
    //报表项目ID值，业务类别
    public static Map<String, String> dynRowBizTypeMap = null;

    static {
        // Keys are report item references ending in "#1", and values are business type codes,
        // several of which repeat. getFetchConfigParams reads only the values, as the business
        // types whose fetch items are left out.
        dynRowBizTypeMap = new HashMap<>();
        dynRowBizTypeMap.put("zcycgl_gaap_yjxcy_cyxm#1", "YWLB0005");
        dynRowBizTypeMap.put("zcycgl_gaap_zsxcy_cyxm#1", "YWLB0004");

        dynRowBizTypeMap.put("zcycgl_yjxcy_cyxm#1", "YWLB0002");
        dynRowBizTypeMap.put("zcycgl_zsxcy_cyxm#1", "YWLB0001");

        dynRowBizTypeMap.put("dqsds_yjxcy_cyxm#1", "YWLB0002");
        dynRowBizTypeMap.put("dqsds_zsxcy_cyxm#1", "YWLB0001");

        dynRowBizTypeMap.put("dqsds_jnsejm_xm#1", "YWLB0003");
        dynRowBizTypeMap.put("dqsds_jwsedm_xm#1", "YWLB0010");

        dynRowBizTypeMap.put("dysds_gaapzsxcy_sh_xm#1", "YWLB0004");
        dynRowBizTypeMap.put("dysds_zsxcy_sh_xm#1", "YWLB0001");


        dynRowBizTypeMap.put("dqsds_gaaptz_cyxm#1", "YWLB0005");


        dynRowBizTypeMap.put("dqsdswqr_gaapzsxcy_sh_xm#1", "YWLB0004");
        dynRowBizTypeMap.put("dysdswqr_zsxcy_sh_xm#1", "YWLB0001");

        dynRowBizTypeMap.put("sjjs_dqsdsfy_zmtzxm#1", "YWLB0007");
        dynRowBizTypeMap.put("sjjs_dysdsfy_zmtzxm#1", "YWLB0008");


        dynRowBizTypeMap.put("sjjs_yjhyjsds_zmtzxm#1", "YWLB0009");

    }

    //信息报告，小型微利企业从业人数和资产总额报告表从事集团母公司
    public static String FETCH_XXYHQY_ID="1987837335135459328";
    //单元格映射
    public static Map<String,String> cellMap=null;
    static {
        // Maps a quarter number, as a string from calculateQuarter, to that quarter's asset-total
        // cell in the form "group#cell". Every value shares the "xwqyyh_zcze" group, which
        // getFetchConfigParams also uses as a flag key.
        cellMap=new HashMap<>(16);
        cellMap.put("1","xwqyyh_zcze#xwqyyh_first_end");
        cellMap.put("2","xwqyyh_zcze#xwqyyh_second_end");
        cellMap.put("3","xwqyyh_zcze#xwqyyh_third_end");
        cellMap.put("4","xwqyyh_zcze#xwqyyh_four_end");
    }

    /*
     * 通过规则引擎取数，得到报表项目与金额的对应关系
     */
    public static Map<String, String> getFetchConfigParams(DeclareRequestModel requestModel) {
        // Stays empty and is returned as is when no template is found, and in that case the
        // request model is not updated either.
        Map<String, String> businessMap = new HashMap<>();

        //获取模板
        TemplateVo templateVo = (TemplateVo) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_BASE_TEMPLATE, requestModel.getModelId(), requestModel.getTemplateType(),
                String.valueOf(requestModel.getOrgId()), DateUtils.stringToDate(requestModel.getSkssqq(), "yyyy-MM-dd"), DateUtils.stringToDate(requestModel.getSkssqz(), "yyyy-MM-dd"));
        if (ObjectUtils.isNotEmpty(templateVo)) {
            requestModel.setTemplateId(templateVo.getTemplateId());
            requestModel.setBaseTemplate(templateVo.getTemplate());

            //模板id
            Long templateId = templateVo.getTemplateId();

            //查询所得引擎规则然后得到函数
            ItpDraftCalculateServiceImpl itpCalculateService = new ItpDraftCalculateServiceImpl();
            Long taxationsysId = requestModel.getTaxationsys();
            // Both filters start from the same taxation system condition. They are later narrowed
            // on different fields: accessproject directly, and the access project reached through
            // the sharing plan's rule entries.
            QFilter accessWhereFilter = new QFilter("taxationsys", "=", taxationsysId);
            QFilter sharingPlanWhereFilter = new QFilter("taxationsys", "=", taxationsysId);

            //两个表行-业务类别处理
            Set<String> dynBizTypeSet = new HashSet<>();
            // The set removes repeated codes; for example, YWLB0005 and YWLB0001 each appear under
            // more than one key.
            dynRowBizTypeMap.forEach((key,value)->dynBizTypeSet.add(value));

            //模板规则获取数据操作关系配置表
            QFilter templateIdQ = new QFilter("template", "=", templateId);
            // Each template rule-fetch row points through its formula column at a tpo_rule_fetch
            // record, and only those ids are carried forward.
            DynamicObjectCollection col = QueryServiceHelper.query("tpo_template_rule_fetch", "reportitem,formula", new QFilter[]{templateIdQ});
            //规则配置
            List<Long> formulaList = col.stream().map(o -> o.getLong("formula")).collect(Collectors.toList());
            QFilter idQ = new QFilter("id", "in", formulaList);
            //函数配置类型为数字，并且公式以"{P["开头
            QFilter dataTypeQ = new QFilter("datatype", "=", "number");
            QFilter formulaQ = new QFilter("formula", "like", "{P[%");
            DynamicObjectCollection ruleFetchCol = QueryServiceHelper.query("tpo_rule_fetch", "name", new QFilter[]{idQ, formulaQ, dataTypeQ});
            // The rule-fetch name is read as a fetch item id, so names like "42" or "+42" are
            // kept, while "0", "012" or text are dropped.
            List<Long> ids = ruleFetchCol.stream().filter(row -> isPositiveInteger(row.getString("name")))
                    .map(o -> o.getLong("name")).collect(Collectors.toList());

            QFilter bizTypeFilter = new QFilter("biztype.number", "not in", dynBizTypeSet);
            QFilter inIdFilter = new QFilter("id", "in", ids);
            DynamicObjectCollection collection = QueryServiceHelper.query("itp_fetchitem", "id", new QFilter[]{bizTypeFilter, inIdFilter});
            List<Long> projectIdList = collection.stream().map(o -> o.getLong("id")).collect(Collectors.toList());

            //增加查询季度相关数据
            String quarter = calculateQuarter(requestModel.getSkssqq(), requestModel.getSkssqz()).toString();
            // calculateQuarter yields 0 for a full year and 5 for a single day. Any other value,
            // including -1 for a missing date, adds the quarterly asset-total item to the project
            // list.
            if (!"0".equals(quarter)&&!"5".equals(quarter)){
                //季度加入"信息报告，小型微利企业从业人数和资产总额报告表从事集团母公司"
                projectIdList.add(Long.parseLong(FETCH_XXYHQY_ID));
            }

            accessWhereFilter.and(new QFilter("accessproject", "in", projectIdList));
            sharingPlanWhereFilter.and(new QFilter("ruleentity.rule.accessproject", "in", projectIdList));
            Long taxTypeId=3L;

            //增加查询季度相关扩展参数
            Map<String,Object> extendsMap=new HashMap<>(16);
            //原先开始时间
            extendsMap.put("originalSkssqq",DateUtils.stringToDate(requestModel.getSkssqq()));
            //季度
            extendsMap.put("quarter",quarter);
            // The extension map carries the original start date and the quarter string, next to
            // the fixed tax type id 3 and the literal "sjjt".
            RuleEngineParamDto dto = new RuleEngineParamDto(requestModel.getOrgId(), taxTypeId, DateUtils.stringToDate(requestModel.getSkssqq()), DateUtils.stringToDate(requestModel.getSkssqz()), templateId, accessWhereFilter, sharingPlanWhereFilter, extendsMap, "sjjt");

            List<RuleFetchMainDto> list = itpCalculateService.calculateRuleAccess(dto);
            // Each cell summary with a non-empty report item writes its amount as a string, and a
            // later cell with the same report item overwrites an earlier one.
            list.stream().forEach(row -> row.getRuleFetchCellSummaryList().forEach(cell -> {
                        if (StringUtil.isNotEmpty(cell.getReportItem())) {
                            businessMap.put(cell.getReportItem(), String.valueOf(cell.getAmount()));
                            // The report item is compared with the full "group#cell" strings, so
                            // only an exact quarter cell key sets the constant "1" marker under
                            // the group key.
                            if(cellMap.values().contains(cell.getReportItem()))
                            {
                                businessMap.put("xwqyyh_zcze","1");
                            }
                        }
                    })
            );
        }
        return businessMap;
    }

    /**
     * getReportItemAccessProjectMap
     * 表单项对应数据 1987837335135459328
     *
     * @param engineParamDto
     * @param accessProjectIdList
     * @return 获取项目ID与单元格的映射
     */
    public static Map<String, String> getReportItemAccessProjectMap(RuleEngineParamDto engineParamDto, Set<String> accessProjectIdList){
        Map<String, String> resultMap=new HashMap<>(16);
        // The quarter string is looked up in cellMap, so "2" gives
        // "xwqyyh_zcze#xwqyyh_second_end". "0", "5" or "-1" have no entry and map the id to null,
        // and without a quarter key the result stays empty.
        if(engineParamDto.getExtendParams().containsKey("quarter")){
            resultMap.put(FETCH_XXYHQY_ID,cellMap.get(engineParamDto.getExtendParams().get("quarter").toString()));
        }
        return resultMap;
    }

    private static boolean isMatch(String regex, String orginal) {
        // Null or whitespace-only input is rejected before the pattern is compiled, and the
        // pattern is compiled again on every call.
        if (orginal == null || "".equals(orginal.trim())) {
            return false;
        }
        Pattern pattern = Pattern.compile(regex);
        return pattern.matcher(orginal).matches();
    }

    /**
     * 判断是否为正整数，不包括0
     *
     * @param orginal 考验的字符串
     * @return 是否为正整数
     */
    public static boolean isPositiveInteger(String orginal) {
        // Allows one optional plus sign, then a first digit from 1 to 9, then any digits. "7" and
        // "+105" pass, while "0", "-3" and "07" fail; matches() requires the whole string to fit.
        return isMatch("^\\+{0,1}[1-9]\\d*", orginal);
    }

    /**
     * calculateQuarter
     * 计算纳税人的申报期是第一季度，还是第二季度、第三季度、第四季度、整年或起止日期相同
     *
     * @param skssqq skssqz
     * @return java.lang.Integer
     */
    public static Integer calculateQuarter(String skssqq, String skssqz) {

        // Results are -1 for a missing date, 0 for a full year, 1 to 4 for the quarter of the end
        // month, and 5 when start and end are the same instant.
        Integer code = -1;

        //如果为空，则直接返回 -1
        if (ObjectUtils.isEmpty(skssqq) || ObjectUtils.isEmpty(skssqz)) {
            return code;
        }

        //起止月份相差11个月，视为一整年，直接返回0
        if (DateUtils.getMonthOfDate(DateUtils.stringToDate2(skssqz)) - DateUtils.getMonthOfDate(DateUtils.stringToDate2(skssqq)) == 11) {
            // Only months are compared, so a start in month 1 and an end in month 12 give 12 - 1 =
            // 11 and count as a full year, whatever the days.
            return 0;
        }
        //起止日期相同，直接返回5
        if (DateUtils.stringToDate2(skssqq).getTime() == DateUtils.stringToDate2(skssqz).getTime()) {
            return 5;
        }
        // The quarter comes from the end month alone; for example, month 8 is not below 7 but is
        // below 10, so it returns 3.
        int monthOfDate = DateUtils.getMonthOfDate(DateUtils.stringToDate2(skssqz));
        //根据 结束时间所在月份计算季度信息， 1-3月 返回1，4-6月返回2  7-9 月返回3  10月份-12月返回 4
        if (monthOfDate < 4) {
            return 1;
        } else if (monthOfDate < 7) {
            return 2;
        } else if (monthOfDate < 10) {
            return 3;
        } else {
            return 4;
        }
    }
}
