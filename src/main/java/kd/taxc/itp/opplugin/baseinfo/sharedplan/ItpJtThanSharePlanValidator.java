/*
 * Validates each share plan in the operation batch and reports problems as error messages on that
 * plan. A plan is first checked for an available taxation system and non-empty rule and org
 * entries. Its rules are then checked for duplicates, both by rule and by access project, and
 * against the plan's taxation system. Its orgs are checked for duplicates, for being tax orgs, and
 * for not already being used under the same taxation system by another plan, either in this batch
 * or among stored plans. Many failures end that plan's checks with continue, so later checks run
 * only when earlier ones pass.
 */
package kd.taxc.itp.opplugin.baseinfo.sharedplan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.itp.business.accessconfig.ItpJtThanAccessconfigBussiness;
import kd.taxc.itp.business.sharedplan.ItpJtThanSharingPlanBussiness;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ItpJtThanSharePlanValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 可用税收制度
        List<Long> taxationsysList = ItpTaxationsysCommonBusiness.queryValidTaxationsys();

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject currentObj = dataEntity.getDataEntity();
            Long taxationsysId = dataEntity.getDataEntity().getLong("taxationsys.id");
            DynamicObjectCollection rules = currentObj.getDynamicObjectCollection("ruleentity");
            DynamicObjectCollection orgs = currentObj.getDynamicObjectCollection("orgentity");
            // A taxationsys id of 0 means none is set, and the availability check is skipped. At
            // most one of these first three errors is raised per entity, and the deeper checks run
            // only when none applies.
            if (taxationsysId != 0 && !taxationsysList.contains(taxationsysId)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("当前税收制度不可用。", "ItpJtThanSharePlanValidator_1", "taxc-itp"));
            } else if (rules.isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("共享规则范围不能为空。", "ItpJtThanSharePlanValidator_2", "taxc-itp"));
            } else if (orgs.isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("共享组织范围不能为空。", "ItpJtThanSharePlanValidator_3", "taxc-itp"));
            } else {
                // When the rule field holds a bare Long id, the rules are looked up by id to
                // compare their access projects. Only the first row's type is inspected to choose
                // this branch.
                if (CollectionUtils.isNotEmpty(rules) && rules.get(0).get("rule") instanceof Long) {
                    List<Long> ruleIds = rules.stream().map(o -> o.getLong("rule")).collect(Collectors.toList());
                    DynamicObjectCollection ruleRows = ItpJtThanAccessconfigBussiness.queryItpJtThanAccessconfigJhByIds(ruleIds);
                    Set<Long> projectIds = ruleRows.stream().map(o -> o.getLong("accessproject.id")).collect(Collectors.toSet());
                    // Fewer distinct projects than rule rows means some rules share a project. For
                    // example, rows whose projects are A, A and B give a set of size 2, which is
                    // less than 3.
                    if (rules.size() > projectIds.size()) {
                        StringBuilder info = new StringBuilder();
                        ruleRows.forEach(o -> {
                            // The first row for each project removes it from the set, and every
                            // later row with the same project fails the remove and is listed. With
                            // R1(A), R2(A) and R3(B), only R2 is reported.
                            if (!projectIds.remove(o.getLong("accessproject.id"))) {
                                info.append(o.getString("number")).append(' ');
                            }
                        });
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("存在取数项目相同的取数规则：%1$s。", "ItpJtThanSharePlanValidator_4", "taxc-itp"), info));
                        // Skips the remaining rule and org checks for this entity.
                        continue;
                    }
                }
                // When the rule field is a loaded reference object, every row is checked and no
                // database lookup is needed for numbers.
                if (CollectionUtils.isNotEmpty(rules) && rules.get(0).get("rule") instanceof DynamicObject) {
                    boolean blankRuleFound = false;
                    for (DynamicObject rule : rules) {
                        // Each row with a null rule or an empty rule number adds its own message,
                        // and the whole entity is skipped afterwards.
                        if (null == rule.get("rule") || StringUtils.isEmpty(rule.getDynamicObject("rule").getString("number"))) {
                            blankRuleFound = true;
                            addErrorMessage(dataEntity, ResManager.loadKDString("共享规则编号不能为空。", "ItpJtThanSharePlanValidator_5", "taxc-itp"));
                        }
                    }
                    if (blankRuleFound) {
                        continue;
                    }
                    // Distinct rule ids. The same rule appearing twice makes the set smaller than
                    // the row count.
                    Set<Long> ruleSet = rules.stream().filter(o -> null != o.getDynamicObject("rule"))
                            .map(o -> o.getDynamicObject("rule").getLong("id")).collect(Collectors.toSet());
                    if (rules.size() > ruleSet.size()) {
                        StringBuilder info = new StringBuilder();
                        rules.forEach(o -> {
                            // Uses the same remove trick as above: the first row for each rule id
                            // removes it, and each repeat is listed by its rule number.
                            if (!ruleSet.remove(o.getLong("rule.id"))) {
                                info.append(o.getString("rule.number")).append(' ');
                            }
                        });
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("存在取数项目相同的取数规则：%1$s。", "ItpJtThanSharePlanValidator_6", "taxc-itp"), info));
                        continue;
                    }
                    // Then checks that no two of the referenced rules point at the same access
                    // project.
                    Set<Long> ruleAccessprojectSet = rules.stream().filter(o -> null != o.getDynamicObject("rule"))
                            .map(o -> o.getDynamicObject("rule").getLong("accessproject.id")).collect(Collectors.toSet());
                    if (rules.size() > ruleAccessprojectSet.size()) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("存在取数项目相同的取数规则。", "ItpJtThanSharePlanValidator_0", "taxc-itp")));
                        continue;
                    }
                    // These two checks do not stop processing: each disabled or non-public row
                    // adds a message, and the taxation system comparison still runs.
                    rules.forEach(o -> {
                        if (!StringUtils.equalsIgnoreCase(o.getString("rule.enable"), "1")) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("此取数规则未启用。", "ItpJtThanSharePlanValidator_7", "taxc-itp"));
                        }
                        if (!StringUtils.equalsIgnoreCase(o.getString("rule.ruletype"), "public")) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("只有可分配规则可以共享。", "ItpJtThanSharePlanValidator_8", "taxc-itp"));
                        }
                    });
                    // A plan without a taxation system compares as 0.
                    Long taxSys = currentObj.get("taxationsys") == null ? 0 : currentObj.getLong("taxationsys.id");
                    // The rules are reloaded by their distinct ids to read each one's taxation
                    // system.
                    DynamicObjectCollection ruleRows = ItpJtThanAccessconfigBussiness.queryItpJtThanAccessconfigJhByIds(new ArrayList<>(ruleSet));
                    Set<Long> taxSysSet = ruleRows.stream().map(m -> m.getLong("taxationsys.id")).collect(Collectors.toSet());
                    // Passes only when the returned rules carry exactly one taxation system and it
                    // equals the plan's. An empty result fails. For example, a plan in system 5
                    // with rules in {5} passes, while rules in {5, 7} or {7} fail.
                    if (!CollectionUtils.isNotEmpty(taxSysSet) || !(taxSysSet.size() == 1 && taxSysSet.stream().findFirst().get().equals(taxSys))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("税收制度不一致。", "ItpJtThanSharePlanValidator_9", "taxc-itp"));
                        continue;
                    }
                }
                // The org checks run after either rule branch passes, and they also run when the
                // rule field is neither a Long nor an object.
                if (!orgs.isEmpty() && orgs.get(0).get("org") instanceof DynamicObject) {
                    boolean blankOrgFound = false;
                    for (DynamicObject org : orgs) {
                        // Each row with a null org or an empty org number adds its own message.
                        if (null == org.get("org") || StringUtils.isEmpty(org.getDynamicObject("org").getString("number"))) {
                            blankOrgFound = true;
                            addErrorMessage(dataEntity, ResManager.loadKDString("组织编码不能为空。", "ItpJtThanSharePlanValidator_10", "taxc-itp"));
                        }
                    }
                    if (blankOrgFound) {
                        continue;
                    }
                    Set<Long> orgSet = orgs.stream().map(o -> o.getLong("org.id")).collect(Collectors.toSet());
                    if (orgs.size() > orgSet.size()) {
                        StringBuilder info = new StringBuilder();
                        // As with rules, the first row for each org id removes it, and each
                        // repeated org is listed by number.
                        orgs.forEach(o -> {
                            if (!orgSet.remove(o.getLong("org.id"))) {
                                info.append(o.getString("org.number")).append(' ');
                            }
                        });
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s存在重复的共享组织：", "ItpJtThanSharePlanValidator_11", "taxc-itp"), info));
                    } else {
                        List<Long> orgsList = orgs.stream().map(o -> o.getLong("org.id")).collect(Collectors.toList());
                        // Org ids that the tax-org query does not return are reported as non-tax
                        // or disabled orgs.
                        List<DynamicObject> taxOrgs = ItpTaxOrgCommonBusiness.queryTaxcOrgByOrgIds(orgsList);
                        Set<Long> taxOrgIds = taxOrgs.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
                        List<DynamicObject> noTaxOrg = orgs.stream().filter(m -> !taxOrgIds.contains(m.getLong("org.id"))).collect(Collectors.toList());
                        if (CollectionUtils.isNotEmpty(noTaxOrg)) {
                            StringBuilder info = new StringBuilder();
                            noTaxOrg.forEach(o -> info.append(o.getString("org.number")).append(' '));
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：组织为非税务组织或被禁用。", "ItpJtThanSharePlanValidator_12", "taxc-itp"), info));
                        } else {
                            Long taxSys = currentObj.get("taxationsys") == null ? 0 : currentObj.getLong("taxationsys.id");
                            List<String> otherOrgList = new ArrayList<>();
                            // Collects "orgId#taxSys" keys from the other entities in this batch
                            // that have a taxation system. "Other" is decided by comparing id
                            // strings.
                            Arrays.stream(this.dataEntities).forEach(o -> {
                                DynamicObject obj = o.getDataEntity();
                                long localTaxSys = obj.get("taxationsys") == null ? 0 : obj.getLong("taxationsys.id");
                                if (localTaxSys != 0 && !StringUtils.equalsIgnoreCase(obj.getString("id"), currentObj.getString("id"))) {
                                    DynamicObjectCollection otherOrgRows = obj.getDynamicObjectCollection("orgentity");
                                    otherOrgList.addAll(otherOrgRows.stream()
                                            .map(row -> row.getLong("org.id") + "#" + localTaxSys).collect(Collectors.toList()));
                                }
                            });
                            // The current plan's keys use its own taxation system, so a match
                            // means the same org under the same system in another batch plan. For
                            // example, org 100 under system 5 gives "100#5".
                            List<String> orgsStrList = orgs.stream().map(o -> o.getLong("org.id") + "#" + taxSys).collect(Collectors.toList());
                            List<String> intersection = (List<String>) CollectionUtils.intersection(otherOrgList, orgsStrList);
                            // Stored plans are queried only when there is no clash within the
                            // batch. The query is passed the current plan's id, its org ids and
                            // its taxation system, and each returned org is added as a clash key.
                            if (intersection.isEmpty()) {
                                List<Long> orgIds = orgs.stream().map(o -> o.getLong("org.id")).collect(Collectors.toList());
                                DynamicObjectCollection storedOrgRows = ItpJtThanSharingPlanBussiness
                                        .queryItpJtThanSharePlanByIdsAndOrgsAndTaxationsys(Collections.singletonList(currentObj.getLong("id")), orgIds, taxSys);
                                storedOrgRows.forEach(row -> intersection.add(row.getLong("orgentity.org.id") + "#" + taxSys));
                            }
                            if (!intersection.isEmpty()) {
                                //错误提示
                                StringBuilder error = new StringBuilder();
                                // Each key is split back to its org id, which is then compared
                                // with org.id read as a string.
                                List<String> dupOrgs = intersection.stream().map(m -> m.split("#")[0]).collect(Collectors.toList());
                                orgs.forEach(o -> {
                                    // Wrapping both sides in spaces stops the same number from
                                    // being listed twice without matching a number that merely
                                    // contains it. With error "10 ", " 10 " is found, but " 100 "
                                    // is not.
                                    if (dupOrgs.contains(o.getString("org.id")) && !(" " + error).contains(" " + o.getString("org.number") + " ")) {
                                        error.append(o.getString("org.number")).append(' ');
                                    }
                                });
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：组织已配置共享方案。",
                                        "ItpJtThanSharePlanValidator_13", "taxc-itp"), error));
                            }
                        }
                    }
                }
            }
        }
    }
}
