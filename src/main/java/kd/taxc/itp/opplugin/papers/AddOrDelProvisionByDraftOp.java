/*
 * Keeps provision bills in step with their source records inside the operation transaction,
 * branching on the operation key. For deletejtd it resets the business-document fields on the
 * matching tpo_declare_main_tsd records, saves them, and deletes the provision bills created from
 * the saved ones. For newjtd it asks the provision service to generate bills for the drafts and
 * sets the generated flag on those that succeeded. In both branches, records that did not get
 * through the save receive a fatal error and are dropped from the operation's data entities.
 */
package kd.taxc.itp.opplugin.papers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.itp.business.provision.impl.GenerateProvisionBillServiceImpl;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class AddOrDelProvisionByDraftOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        // 判断当前操作
        String operationKey = args.getOperationKey();
        // The key comparison ignores case; any other key leaves the operation untouched.
        if(StringUtils.equalsIgnoreCase(operationKey , "deletejtd")) { // 删除计提单据
            // 修改税金申报的 已经生成业务单据的状态为 未生成 业务单据号为 空
            DynamicObject[] dataEntities = args.getDataEntities();
            List<Object> idList = Arrays.stream(dataEntities).map(o -> o.getPkValue()).collect(Collectors.toList());
            // Loads by the primary keys of the operation's records, so only tpo_declare_main_tsd
            // records with matching ids are reset.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("tpo_declare_main_tsd"));
            Arrays.stream(dynamicObjects).forEach(row -> {
                row.set("generatebusinessdoc", Boolean.FALSE);
                row.set("businessdocno", null);
            });
            // 改变税金申报业务单据的状态
            Object[] successResult = SaveServiceHelper.save(dynamicObjects);
            // 删除生成的计提
            List<String> successDraftBillNoList = new ArrayList<>();
            // A set, so each template type name appears once in the filter.
            Set<String> sourceDraftTypeList = new HashSet<>();
            List<DynamicObject> successObjs = new ArrayList<>();
            List<Long> successIdList = new ArrayList<>();
            Arrays.stream(successResult).forEach(o -> {
                successIdList.add(((DynamicObject) o).getLong("id"));
                successDraftBillNoList.add(((DynamicObject) o).getString("billno"));
                sourceDraftTypeList.add(((DynamicObject) o).getString("templatetype.name"));
            });
            QFilter billNoQ = new QFilter("entitynumber" , "in" , successDraftBillNoList);
            QFilter sourceDraftTypeQ = new QFilter("sourcedrafttype" , "in" , sourceDraftTypeList);
            // A provision bill matches when its entitynumber is one of the saved bill numbers, its
            // sourcedrafttype is one of the saved template type names, and its entitytype is
            // tpo_declare_main_tsd.
            QFilter entitytypeQ = new QFilter("entitytype", "=" , "tpo_declare_main_tsd");
            // 根据源单编号、源单类型和实体类型删除对应的计提单据
            DeleteServiceHelper.delete("itp_proviston_taxes", new QFilter[]{billNoQ,sourceDraftTypeQ,entitytypeQ});
            // 保存失败的单据记录错误信息并剔除
            for (DynamicObject entity : dataEntities) {
                // Example: records 7 and 8 are deleted but only 7 comes back from the save. Record
                // 7 stays in the operation, and record 8 gets a delete_Proviston_fail error naming
                // its bill number.
                if(successIdList.contains(entity.getLong("id"))) {
                    successObjs.add(entity);
                }else {
                    String msg = String.format(ResManager.loadKDString("%s：删除计提单失败", "AddOrDelProvisionByDraftOp_0", "taxc-itp", new Object[0]), entity.getString("billno"));
                    ValidationErrorInfo info = new ValidationErrorInfo(
                            "", "", 0, 0,
                            "delete_Proviston_fail",
                            ResManager.loadKDString("删除计提单", "AddOrDelProvisionByDraftOp_1", "taxc-itp", new Object[0]), msg, ErrorLevel.FatalError);
                    this.operationResult.addErrorInfo(info);
                }
            }
            // Replacing the data entities means the rest of the operation works only on records
            // whose reset was saved.
            args.setDataEntities(successObjs.toArray(new DynamicObject[0]));
        }else if(StringUtils.equalsIgnoreCase(operationKey , "newjtd")) { // 新增计提单据
            DynamicObject[] dataEntities = args.getDataEntities();
            List<Long> draftIds = Arrays.stream(dataEntities).map(o -> o.getLong("id")).collect(Collectors.toList());
            GenerateProvisionBillServiceImpl service = new GenerateProvisionBillServiceImpl();
            // The result is keyed by outcome: TRUE maps successful draft ids, and FALSE maps
            // failed draft ids to a message.
            Map<Boolean, Map<Long, String>> resultMap = service.generateProvisionBill(draftIds);
            // 获取生成计提单成功的底稿ID
            Set<Long> successDraftIdList = new HashSet<>();
            for (Map.Entry<Boolean, Map<Long, String>> entry : resultMap.entrySet()) {
                // Takes the ids of the TRUE entry. If there is no TRUE entry, the set stays empty
                // and no draft is updated.
                successDraftIdList = entry.getKey() ? entry.getValue().entrySet().stream().map(o-> o.getKey()).collect(Collectors.toSet()) : successDraftIdList;
            }
            List<DynamicObject> successDraftObjectList = new ArrayList<>();
            List<Long> saveSuccDraftId = new ArrayList<>();
            // 修改底稿生成业务单据的状态
            if(ObjectUtils.isNotEmpty(successDraftIdList)) {
                // Drafts are loaded through billEntityType, and only those the service reported as
                // successful get the generated flag.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(successDraftIdList.toArray(), MetadataServiceHelper.getDataEntityType(billEntityType.getName()));
                Arrays.stream(dynamicObjects).forEach(row -> row.set("generatebusinessdoc", Boolean.TRUE));
                Object[] successResult = SaveServiceHelper.save(dynamicObjects);
                Arrays.stream(successResult).forEach(o -> saveSuccDraftId.add(((DynamicObject) o).getLong("id")));
            }
            for (DynamicObject rowObject : dataEntities) {
                Long draftId = rowObject.getLong("id");
                // Example: drafts 1, 2 and 3 with TRUE {1, 2} and FALSE {3: message}. If saving
                // draft 2 fails, only draft 1 stays; draft 3 gets the service's message and draft
                // 2 gets the generic failure text.
                if(saveSuccDraftId.contains(rowObject.getLong("id"))) {
                    successDraftObjectList.add(rowObject);
                }else{
                    String title = ResManager.loadKDString( "生成计提单", "AddOrDelProvisionByDraftOp_2", "taxc-itp", new Object[0]);
                    String msg = String.format(ResManager.loadKDString( "%s：生成计提单失败。", "AddOrDelProvisionByDraftOp_3", "taxc-itp", new Object[0]), rowObject.getString("billno"));
                    Map<Long, String> failMap = resultMap.get(Boolean.FALSE);
                    // The service's own message is preferred. The generic text with the bill
                    // number is used when the FALSE map has none for this draft.
                    if(ObjectUtils.isNotEmpty(failMap.get(draftId))) {
                        ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "generate_Proviston_fail", title, failMap.get(draftId), ErrorLevel.FatalError);
                        this.operationResult.addErrorInfo(info);
                    }else {
                        ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "generate_Proviston_fail", title, msg, ErrorLevel.FatalError);
                        this.operationResult.addErrorInfo(info);
                    }
                }
            }
            // Only drafts whose flag was saved continue through the operation.
            args.setDataEntities(successDraftObjectList.toArray(new DynamicObject[0]));
        }

    }
}
