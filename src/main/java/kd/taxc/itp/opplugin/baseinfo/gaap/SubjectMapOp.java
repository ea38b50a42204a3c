/*
 * Checks the rows of a group-to-local subject mapping. Every row for the same group subject must
 * use one compare form and compare field, and no pair of group subject and local subject may
 * repeat. Both maps are built per entity, so rows are compared only within one mapping.
 */
package kd.taxc.itp.opplugin.baseinfo.gaap;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @description：集团科目与本地科目映射表单校验
 */
public class SubjectMapOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject curObj = dataEntity.getDataEntity();
                    DynamicObjectCollection colls = (DynamicObjectCollection) curObj.get("entryentity");
                    // compareMap holds group subject id to "formId_fieldId", taken from the first
                    // complete row for that subject; checkIsExist is used as a set of
                    // "groupId_localId" keys.
                    Map<String, String> compareMap = new HashMap<>(12);
                    Map<String, String> checkIsExist = new HashMap<>(12);
                    for (DynamicObject coll : colls) {
                        // 3.4 集团科目编号、比对表单或比对字段为空时，停止校验后续分录
                        if(coll.getDynamicObject("groupsubjectsid") == null ||
                                coll.getDynamicObject("compareform") == null ||
                                coll.getDynamicObject("comparefield") == null ){
                            // This is break, not continue: the first incomplete row ends checking
                            // of that row and every row after it, and adds no error.
                            break;
                        }
                       String cid = coll.getDynamicObject("groupsubjectsid").getString("id");
                       // 3.1 同一个集团科目编号，比对表单和比对字段必须保持一致
                        String formid = coll.getDynamicObject("compareform").getString("id");
                        String fieid = coll.getDynamicObject("comparefield").getString("id");
                        StringBuilder sb = new StringBuilder(formid).append("_").append(fieid);
                        // Example: row 1 maps subject A to form F1, field X, stored as "F1_X". Row
                        // 2 with A, F1 and field Y gives "F1_Y", which differs and adds an error.
                        if(compareMap.containsKey(cid)){
                            if(!compareMap.get(cid).equalsIgnoreCase(sb.toString())){
                                addErrorMessage(dataEntity, ResManager.loadKDString("同一个集团科目编号比对表单和比对字段需保持一致。",
                                        "SubjectMapOp_0", "taxc-itp" , new Object[0] ));
                                // A mismatching row adds its own error and skips the pair check,
                                // so one entity can collect several messages.
                                continue;
                            }
                        }else{
                            compareMap.put(cid,sb.toString());
                        }
                        // 3.3 集团科目编号、本地科目编号组合存在相同记录
                        String subjectPair = String.format("%s_%s", cid, ObjectUtils.isNotEmpty( coll.getDynamicObject("localsubjectsid"))? coll.getDynamicObject("localsubjectsid").getString("id") :"");
                        if(checkIsExist.containsKey(subjectPair)){
                            addErrorMessage(dataEntity, ResManager.loadKDString("集团科目编号、本地科目编号组合存在相同记录。",
                                    "SubjectMapOp_1", "taxc-itp" , new Object[0] ));
                            continue;
                        }
                        checkIsExist.put(subjectPair,subjectPair);
                    }
                }
            }
        });
    }
}
