package kd.taxc.itp.formplugin.jtysbthan.customformula;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/**
 * Base of the formula plug-ins of the comparison tables. It finds the audited/settlement access
 * rules (itp_jtthan_accessconfig) the org may use under the request's taxation system: enabled
 * rules of the org itself, and rules of enabled sharing plans (itp_jtthan_shardingplan) of that
 * taxation system that list the org. entryentityMap holds the fetch items of rules with audited
 * rows (entryentity), entryentity1Map those of rules with settlement rows (entryentity1), each
 * fetch item id -> rule id. The subclass builds the formulas from them.
 */
public abstract class AbstractItpThanDynamicCustomFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {

    @Override
    public Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {
        Map<String, FormulaVo> resultMap = new HashMap<>(16);
        if (requestModel == null || dynList == null || requestModel.getOrgId() == null || requestModel.getTaxationsys() == null) {
            return resultMap;
        }
        Map<String, String> entryentityMap = new HashMap<>(16);
        Map<String, String> entryentity1Map = new HashMap<>(16);
        long orgId = requestModel.getOrgId();
        Long taxationsysId = requestModel.getTaxationsys();
        Set<Long> sharedRuleIds = querySharedRuleIds(orgId, taxationsysId);
        QFilter filter = new QFilter("enable", "=", "1").and("taxationsys", "=", taxationsysId);
        DynamicObject[] rules = BusinessDataServiceHelper.load("itp_jtthan_accessconfig",
                "id,number,org,accessproject,taxationsys,enable,entryentity,entryentity1", new QFilter[]{filter});
        for (DynamicObject rule : rules) {
            long ruleId = rule.getLong("id");
            if (rule.getLong("org.id") != orgId && !sharedRuleIds.contains(ruleId)) {
                continue;
            }
            long itemId = rule.getLong("accessproject.id");
            if (itemId == 0L) {
                continue;
            }
            if (!rule.getDynamicObjectCollection("entryentity").isEmpty()) {
                entryentityMap.put(String.valueOf(itemId), String.valueOf(ruleId));
            }
            if (!rule.getDynamicObjectCollection("entryentity1").isEmpty()) {
                entryentity1Map.put(String.valueOf(itemId), String.valueOf(ruleId));
            }
        }
        buildFormula(dynList, entryentityMap, entryentity1Map, resultMap);
        return resultMap;
    }

    /**
     * Ids of the rules in the enabled sharing plans of the taxation system that list the org.
     */
    private Set<Long> querySharedRuleIds(long orgId, Long taxationsysId) {
        Set<Long> ruleIds = new HashSet<>(16);
        QFilter filter = new QFilter("enable", "=", "1").and("taxationsys", "=", taxationsysId);
        DynamicObject[] plans = BusinessDataServiceHelper.load("itp_jtthan_shardingplan",
                "id,taxationsys,enable,ruleentity,ruleentity.rule,orgentity,orgentity.org", new QFilter[]{filter});
        for (DynamicObject plan : plans) {
            boolean listsOrg = plan.getDynamicObjectCollection("orgentity").stream().anyMatch(row -> row.getLong("org.id") == orgId);
            if (listsOrg) {
                plan.getDynamicObjectCollection("ruleentity").forEach(row -> ruleIds.add(row.getLong("rule.id")));
            }
        }
        return ruleIds;
    }

    /**
     * The dynamic row number prefix whose rows get formulas.
     */
    public abstract String getDynRowNoPrefix();

    /**
     * Puts the formulas of the dynamic rows into resultMap, keyed by formula key.
     */
    public abstract void buildFormula(List<DynamicRowModel> dynList, Map<String, String> entryentityMap,
                                      Map<String, String> entryentity1Map, Map<String, FormulaVo> resultMap);
}
