package kd.taxc.itp.business.rule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.itp.business.fetchdata.ItpFetchDataBussiness;

/**
 * The rule engine of the drafts: sums the access rules the org may use into report-item amounts.
 * A rule (itp_accessconfig) counts when enabled and matching the access filter, and it is either
 * the org's own private rule (ruletype not "public") or a public rule in a sharing plan
 * (itp_income_shardingplan) that matches the sharing-plan filter and lists the org. Each detail
 * row (entryentity: table, amountfield, conditionjson, datatype, vatrate) sums amountfield over the
 * records of table with org = the org, bizdate within the period and the condition; the data type
 * then converts the sum (see README).
 */
public class ItpDraftCalculateServiceImpl {

    private static final String RULE = "itp_accessconfig";
    private static final String SHARING_PLAN = "itp_income_shardingplan";
    private static final String RULE_FIELDS = "id,number,org,ruletype,enable,accessproject,taxationsys,entryentity";
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    public List<RuleFetchMainDto> calculateRuleAccess(RuleEngineParamDto dto) {
        List<RuleFetchMainDto> result = new ArrayList<>(1);
        if (dto == null || dto.getOrgId() == null || dto.getStartDate() == null || dto.getEndDate() == null) {
            return result;
        }
        // fetch item id -> amount
        Map<String, BigDecimal> itemAmounts = new LinkedHashMap<>(16);
        for (DynamicObject rule : usableRules(dto)) {
            long itemId = rule.getLong("accessproject.id");
            if (itemId != 0L) {
                itemAmounts.merge(String.valueOf(itemId), sumRule(rule, dto), BigDecimal::add);
            }
        }
        Map<String, BigDecimal> cellAmounts = new LinkedHashMap<>(16);
        reportItems(dto, itemAmounts.keySet()).forEach((itemId, cells) ->
                cells.forEach(cell -> cellAmounts.merge(cell, itemAmounts.get(itemId), BigDecimal::add)));

        RuleFetchMainDto main = new RuleFetchMainDto();
        main.setCal(true);
        main.setTemplateId(dto.getTemplateId());
        main.setOrgId(dto.getOrgId());
        main.setSkssqq(DateUtils.format(dto.getStartDate()));
        main.setSkssqz(DateUtils.format(dto.getEndDate()));
        cellAmounts.forEach((cell, amount) -> main.getRuleFetchCellSummaryList().add(new RuleFetchCellSummaryDto(cell, amount)));
        result.add(main);
        return result;
    }

    private List<DynamicObject> usableRules(RuleEngineParamDto dto) {
        Long orgId = dto.getOrgId();
        List<DynamicObject> rules = new ArrayList<>(16);
        QFilter own = new QFilter("enable", "=", "1").and("org", "=", orgId).and("ruletype", "!=", "public");
        for (DynamicObject rule : BusinessDataServiceHelper.load(RULE, RULE_FIELDS, new QFilter[]{dto.getAccessFilter(), own})) {
            rules.add(rule);
        }
        Set<Long> sharedIds = new HashSet<>(16);
        DynamicObject[] plans = BusinessDataServiceHelper.load(SHARING_PLAN, "id,taxationsys,ruleentity,orgentity",
                new QFilter[]{dto.getSharingPlanFilter(), new QFilter("orgentity.org", "=", orgId)});
        for (DynamicObject plan : plans) {
            plan.getDynamicObjectCollection("ruleentity").forEach(row -> sharedIds.add(row.getLong("rule.id")));
        }
        if (!sharedIds.isEmpty()) {
            QFilter shared = new QFilter("enable", "=", "1").and("ruletype", "=", "public").and("id", "in", sharedIds);
            for (DynamicObject rule : BusinessDataServiceHelper.load(RULE, RULE_FIELDS, new QFilter[]{dto.getAccessFilter(), shared})) {
                rules.add(rule);
            }
        }
        return rules;
    }

    /**
     * The sum of the rule's detail rows, each converted by its data type and rounded to cents.
     */
    private BigDecimal sumRule(DynamicObject rule, RuleEngineParamDto dto) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rule.getDynamicObjectCollection("entryentity")) {
            String table = row.getString("table");
            String amountField = row.getString("amountfield");
            if (table == null || table.trim().isEmpty() || amountField == null || amountField.trim().isEmpty()) {
                continue;
            }
            List<QFilter> filters = new ArrayList<>(4);
            filters.add(new QFilter("org", "=", dto.getOrgId()));
            filters.add(new QFilter("bizdate", ">=", dto.getStartDate()).and("bizdate", "<=", dto.getEndDate()));
            filters.addAll(conditions(rule, row.getString("conditionjson")));
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject record : BusinessDataServiceHelper.load(table.trim(), "id," + amountField, filters.toArray(new QFilter[0]))) {
                BigDecimal amount = record.getBigDecimal(amountField.trim());
                sum = amount == null ? sum : sum.add(amount);
            }
            total = total.add(convert(sum, row.getString("datatype"), row.getBigDecimal("vatrate")));
        }
        return total;
    }

    /**
     * jsflqs: the amount without VAT, sum / (1 + vatrate / 100); cysldsqs: the VAT of the amount,
     * sum * vatrate / 100; any other data type: the sum itself.
     */
    private static BigDecimal convert(BigDecimal sum, String dataType, BigDecimal vatRate) {
        BigDecimal rate = vatRate == null ? BigDecimal.ZERO : vatRate.divide(HUNDRED, 10, RoundingMode.HALF_UP);
        if (DataType.JSFLQS.getCode().equals(dataType)) {
            return sum.divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP);
        }
        if (DataType.CYSLDSQS.getCode().equals(dataType)) {
            return sum.multiply(rate).setScale(2, RoundingMode.HALF_UP);
        }
        return sum.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * The condition JSON of a detail row: an array of conditions {"field", "compare" (default
     * "="), "value"}, all of which must hold, or one such object. Blank, {}, [] and JSON that is
     * neither an object nor an array mean none.
     */
    private static List<QFilter> conditions(DynamicObject rule, String json) {
        List<QFilter> filters = new ArrayList<>(4);
        Object parsed;
        try {
            parsed = JsonUtil.fromJson(json, Object.class);
        } catch (IllegalArgumentException e) {
            throw new KDBizException(badCondition(rule, json));
        }
        List<?> items = parsed instanceof List ? (List<?>) parsed
                : parsed instanceof Map && !((Map<?, ?>) parsed).isEmpty() ? Collections.singletonList(parsed) : Collections.emptyList();
        for (Object item : items) {
            if (!(item instanceof Map) || ((Map<?, ?>) item).get("field") == null) {
                throw new KDBizException(badCondition(rule, json));
            }
            Map<?, ?> condition = (Map<?, ?>) item;
            Object compare = condition.get("compare");
            filters.add(new QFilter(String.valueOf(condition.get("field")), compare == null ? "=" : String.valueOf(compare),
                    condition.get("value")));
        }
        return filters;
    }

    private static String badCondition(DynamicObject rule, String json) {
        return String.format(ResManager.loadKDString("取数规则%s的取数条件有误：%s", "ItpDraftCalculateServiceImpl_0", "taxc-itp",
                new Object[0]), rule.getString("number"), json);
    }

    /**
     * Fetch item id -> report items: the template's rule fetches (tpo_template_rule_fetch, whose
     * formula is a tpo_rule_fetch named by the fetch item id) and the quarter cell of the
     * small-enterprise item.
     */
    private static Map<String, Set<String>> reportItems(RuleEngineParamDto dto, Set<String> itemIds) {
        Map<String, Set<String>> result = new LinkedHashMap<>(16);
        if (itemIds.isEmpty()) {
            return result;
        }
        if (dto.getTemplateId() != null) {
            QueryServiceHelper.query("tpo_template_rule_fetch", "reportitem,formula.name as itemid",
                    new QFilter[]{new QFilter("template", "=", dto.getTemplateId())}).forEach(row -> {
                String itemId = row.getString("itemid");
                String reportItem = row.getString("reportitem");
                if (itemId != null && itemIds.contains(itemId.trim()) && reportItem != null && !reportItem.isEmpty()) {
                    result.computeIfAbsent(itemId.trim(), k -> new LinkedHashSet<>(4)).add(reportItem);
                }
            });
        }
        ItpFetchDataBussiness.getReportItemAccessProjectMap(dto, itemIds).forEach((itemId, cell) -> {
            if (itemIds.contains(itemId) && cell != null) {
                result.computeIfAbsent(itemId, k -> new LinkedHashSet<>(4)).add(cell);
            }
        });
        return result;
    }
}
