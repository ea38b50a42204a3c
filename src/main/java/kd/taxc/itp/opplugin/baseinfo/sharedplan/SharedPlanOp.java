/*
 * Validates shared-plan records before the operation runs, using one anonymous validator
 * registered in onAddValidators. For each record it checks the tax system against the currently
 * valid list, then checks that the rule and organization entries are not empty. It then checks the
 * rules for duplicates, status and tax-system agreement, and checks the organizations for blanks,
 * duplicates, tax-organization status and clashes with other plans. The valid tax-system list is
 * fetched once per validate call and shared by every record. Most failed groups add an error and
 * then skip the rest of that record with continue, so a record usually reports only its first
 * failing group.
 */
package kd.taxc.itp.opplugin.baseinfo.sharedplan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class SharedPlanOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {

            @Override
            public void validate() {
                // Fetched once before the loop, so every record in the batch is compared against
                // the same list of valid tax-system ids.
                List<Long> taxationsysList = ItpTaxationsysCommonBusiness.queryValidTaxationsys();
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject currentObj = dataEntity.getDataEntity();

                    Long taxationsysId = dataEntity.getDataEntity().getLong("taxationsys.id");
                    //共享规则分录与共享组织分录
                    DynamicObjectCollection rules = currentObj.getDynamicObjectCollection("ruleentity");
                    DynamicObjectCollection orgs = currentObj.getDynamicObjectCollection("orgentity");

                    // A zero id means the record has no tax system, so this check is skipped. The
                    // three branches are exclusive, so at most one of these errors is added.
                    if (taxationsysId != 0 && !taxationsysList.contains(taxationsysId)) {
                        this.addErrorMessage(dataEntity,ResManager.loadKDString("当前税收制度不可用。","SharedPlanOp_12","taxc-itp"));
                    }
                    //验证规则不能为空
                    else if (rules.isEmpty()) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("共享规则范围不能为空。","SharedPlanOp_0","taxc-itp"));
                    }
                    //验证组织不能为空
                    else if (orgs.isEmpty()) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("共享组织范围不能为空。","SharedPlanOp_1","taxc-itp"));
                    } else {

                        // The rule entry may hold a bare id (Long) or a loaded object, and the
                        // type of the first row decides which checks run. The Long form only gets
                        // the access-project duplicate check.
                        if(CollectionUtils.isNotEmpty(rules) && rules.get(0).get("rule") instanceof Long){
                            List<Long> ruleIds = rules.stream().map(o -> o.getLong("rule")).collect(Collectors.toList());
                            QFilter qFilter = new QFilter("id", QCP.in, ruleIds);
                            // The IN query returns one row per distinct matching id, so a repeated
                            // rule id also leaves projectIds smaller than rules.
                            DynamicObjectCollection ruleRows = QueryServiceHelper.query("itp_accessconfig", "id,number,accessproject.id,taxationsys.id", new QFilter[]{qFilter});
                            //规则中的取数项目
                            Set<Long> projectIds = ruleRows.stream().map(o -> o.getLong("accessproject.id")).collect(Collectors.toSet());
                            // For example, three rule rows whose configs point at projects P, P
                            // and Q give a set of size 2, and 3 > 2 triggers the error.
                            if (rules.size() > projectIds.size()) {
                                StringBuilder info = new StringBuilder();
                                ruleRows.forEach(o -> {
                                    // The first row with a given project removes it from the set
                                    // and returns true. Later rows with that project find it gone,
                                    // so only the second and later numbers are listed.
                                    if (!projectIds.remove(o.getLong("accessproject.id"))) {
                                        info.append(o.getString("number")).append(' ');
                                    }
                                });
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("存在取数项目相同的取数规则：%1$s。","SharedPlanOp_2","taxc-itp"), info));
                                continue;
                            }
                        }

                        // In the object form, each rule's number, enable flag, type and id can be
                        // read through the loaded object.
                        if(CollectionUtils.isNotEmpty(rules) && rules.get(0).get("rule") instanceof DynamicObject) {

                            boolean blankRuleFound = false;
                            for (DynamicObject rule : rules) {
                                // Every blank row adds its own error before the continue below, so
                                // n blank rows give n messages.
                                if (rule.get("rule") == null || StringUtils.isEmpty(((DynamicObject) rule.get("rule")).getString("number"))) {
                                    blankRuleFound = true;
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("共享规则编号不能为空。", "SharedPlanOp_3", "taxc-itp"));
                                }
                            }
                            if (blankRuleFound) {
                                continue;
                            }
                            // 验证规则不能有重复的
                            Set<Long> ruleSet = rules.stream().filter(o -> null != o.getDynamicObject("rule")).map(o -> o.getDynamicObject("rule").getLong("id")).collect(Collectors.toSet());
                            // For example, rule ids [5, 7, 5] collapse to {5, 7}. The removal loop
                            // below then lists only the number of the third row.
                            if (rules.size() > ruleSet.size()) {
                                StringBuilder info = new StringBuilder();
                                rules.forEach(o -> {
                                    if (!ruleSet.remove(o.getLong("rule.id"))) {
                                        info.append(o.getString("rule.number")).append(' ');
                                    }
                                });
                                // This reuses the same duplicate message key as the Long-id
                                // branch.
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("存在取数项目相同的取数规则：%1$s。","SharedPlanOp_2","taxc-itp"), info));
                                continue;
                            }
                            // 验证规则状态
                            rules.forEach(o -> {
                                // These status errors do not end the record's checks, so the
                                // tax-system check below still runs and can add another error.
                                if (!StringUtils.equalsIgnoreCase(o.getString("rule.enable"), "1")) {
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("此取数规则未启用。","SharedPlanOp_4","taxc-itp"));
                                }
                                if (!StringUtils.equalsIgnoreCase(o.getString("rule.ruletype"), "public")) {
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("只有可分配规则可以共享。","SharedPlanOp_5","taxc-itp"));
                                }
                            });

                            //验证主组织的税收制度是否与规则的税收制度相同
                            Long taxSys = currentObj.get("taxationsys") == null ? 0 : currentObj.getLong("taxationsys.id");
                            // The query uses the de-duplicated ids, because it only needs each
                            // referenced config's tax system.
                            QFilter qFilter = new QFilter("id", QCP.in, ruleSet);
                            DynamicObjectCollection ruleRows = QueryServiceHelper.query("itp_accessconfig", "id,number,accessproject.id,taxationsys.id", new QFilter[]{qFilter});
                            Set<Long> taxSysSet = ruleRows.stream().map(m -> m.getLong("taxationsys.id")).collect(Collectors.toSet());
                            // This passes only when all referenced configs share exactly one tax
                            // system and it equals the plan's. For example, systems {3, 4} fail on
                            // size, {3} with plan system 3 passes, and an empty result fails.
                            if (!CollectionUtils.isNotEmpty(taxSysSet) || taxSysSet.size() != 1 || !taxSysSet.stream().findFirst().get().equals(taxSys)) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("税收制度不一致。","SharedPlanOp_10","taxc-itp"));
                                continue;
                            }
                        }
                        // Organization checks run only when the first org row holds a loaded
                        // object. Otherwise they are skipped.
                        if(!orgs.isEmpty() && orgs.get(0).get("org") instanceof DynamicObject) {
                            // 验证组织编码不能为空
                            boolean blankOrgFound = false;
                            for (DynamicObject orgRow : orgs) {
                                // As with rules, each blank organization row adds its own message
                                // before the record is skipped.
                                if (orgRow.get("org") == null || StringUtils.isEmpty(((DynamicObject) orgRow.get("org")).getString("number"))) {
                                    blankOrgFound = true;
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("组织编码不能为空。", "SharedPlanOp_6", "taxc-itp"));
                                }
                            }
                            if(blankOrgFound){
                                continue;
                            }
                            // 验证组织不能有重复的
                            Set<Long> orgSet = orgs.stream().map(o -> o.getLong("org.id")).collect(Collectors.toSet());
                            // This uses the same remove-based listing as the rule check, so only
                            // repeated occurrences are named, each followed by a space.
                            if (orgs.size() > orgSet.size()) {
                                StringBuilder info = new StringBuilder();
                                orgs.forEach(o -> {
                                    if (!orgSet.remove(o.getLong("org.id"))) {
                                        info.append(o.getString("org.number")).append(' ');
                                    }
                                });
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s存在重复的共享组织。","SharedPlanOp_7","taxc-itp"), info));
                                continue;
                            } else{
                                // 验证组织是否为非税务组织或者已禁用，是则报错
                                List<Long> orgsList = orgs.stream().map(o -> o.getLong("org.id")).collect(Collectors.toList());
                                // Org ids missing from this result are reported as non-tax or
                                // disabled organizations.
                                List<DynamicObject> taxOrgs = ItpTaxOrgCommonBusiness.queryTaxcOrgByOrgIds(orgsList);
                                Set<Long> taxOrgIds = taxOrgs.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
                                List<DynamicObject> noTaxOrg = orgs.stream().filter(m -> !taxOrgIds.contains(m.getLong("org.id"))).collect(Collectors.toList());
                                if (CollectionUtils.isNotEmpty(noTaxOrg)) {
                                    StringBuilder info = new StringBuilder();
                                    noTaxOrg.forEach(o -> info.append(o.getString("org.number")).append(' '));
                                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：组织为非税务组织或被禁用。","SharedPlanOp_11","taxc-itp"), info));
                                    continue;
                                }

                                // 验证组织不能是其他方案中已配置的（组织+税收制度）
                                Long taxSys = currentObj.get("taxationsys") == null ? 0 : currentObj.getLong("taxationsys.id");
                                List<String> otherOrgList = new ArrayList<>();
                                // Other records in the same batch are collected first, skipping
                                // any with no tax system and the current record, matched by its id
                                // string.
                                Arrays.stream(dataEntities).forEach(o -> {
                                    DynamicObject obj = o.getDataEntity();
                                    long localTaxSys = obj.get("taxationsys") == null ? 0 : obj.getLong("taxationsys.id");
                                    if (localTaxSys != 0 && !StringUtils.equalsIgnoreCase(obj.getString("id"), currentObj.getString("id"))) {
                                        DynamicObjectCollection otherOrgRows = obj.getDynamicObjectCollection("orgentity");
                                        // 主组织+税收制度
                                        otherOrgList.addAll(otherOrgRows.stream().map(row -> row.getLong("org.id") + "#" + localTaxSys).collect(Collectors.toList()));
                                    }
                                });
                                // Keys combine organization and tax system, for example org 1001
                                // under system 3 becomes "1001#3". The same org under a different
                                // system does not clash.
                                List<String> orgsStrList = orgs.stream().map(o -> o.getLong("org.id") + "#" + taxSys).collect(Collectors.toList());
                                // The result is cast to List because later code appends stored
                                // matches to it.
                                List<String> intersection = (List<String>) CollectionUtils.intersection(otherOrgList, orgsStrList);
                                // The database query runs only when no clash was found inside the
                                // batch, so a batch clash is reported without also checking saved
                                // plans.
                                if (intersection.isEmpty()) {
                                    // 查询其他共享方案中是否已配置相同组织及税收制度
                                    QFilter idFilter = new QFilter("id", QCP.not_equals, currentObj.get("id"));
                                    List<Long> orgIds = orgs.stream().map(o -> o.getLong("org.id")).collect(Collectors.toList());
                                    QFilter orgQ = new QFilter("orgentity.org", QCP.in, orgIds);
                                    QFilter taxQ = new QFilter("taxationsys", QCP.equals, taxSys);
                                    // This searches saved shared plans other than the current one
                                    // that contain any of these orgs under the same tax system.
                                    DynamicObjectCollection storedOrgRows = QueryServiceHelper.query("itp_income_shardingplan", "orgentity.org.id", new QFilter[]{idFilter, orgQ, taxQ});
                                    storedOrgRows.forEach(row -> {
                                        // Stored matches go into the same list in the same key
                                        // format, so the reporting code below handles both sources
                                        // alike.
                                        intersection.add(row.getLong("orgentity.org.id") + "#" + taxSys);
                                    });
                                }
                                if (!intersection.isEmpty()) {
                                    StringBuilder error = new StringBuilder();
                                    // Splitting on "#" recovers the org id as a string, which is
                                    // why the check below compares it with getString("org.id").
                                    List<String> dupOrgs = intersection.stream().map(m -> m.split("#")[0]).collect(Collectors.toList());
                                    orgs.forEach(o -> {
                                        // Each appended number ends with a space, and prefixing a
                                        // space makes every listed number space-bounded. This way
                                        // "A1" is not treated as already present when "A10 " is,
                                        // and each org number appears once even if it clashed
                                        // several times.
                                        if (dupOrgs.contains(o.getString("org.id")) && !(" " + error).contains(" " + o.getString("org.number") + " "))
                                            error.append(o.getString("org.number")).append(' ');
                                    });
                                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：组织已配置共享方案。","SharedPlanOp_9","taxc-itp"), error));
                                    // This is the last check for the record, and continue moves on
                                    // to the next record in the batch.
                                    continue;
                                }
                            }
                        }
                    }
                }
            }
        });
    }

}
