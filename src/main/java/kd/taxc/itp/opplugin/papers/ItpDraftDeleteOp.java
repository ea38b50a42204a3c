/*
 * Validates and cleans up when drafts are deleted through the declaration-list delete operation.
 * The validator first applies the same org license batch check as the other delete plugins. It
 * then looks up the adjustment records linked to the selected draft ids and blocks deletion of any
 * draft marked as adjusted. businessDelete removes the rows in itp_draft_tab and itp_draft_etr
 * whose draftid is among the ids it is given.
 */
package kd.taxc.itp.opplugin.papers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.opplugin.multideclarelist.DeclareListDeleteOp;
import kd.taxc.itp.business.license.ItpLicenseCheckBusiness;
import kd.taxc.itp.business.papers.ProvisionDeclarationComparisonBusiness;

import org.apache.commons.lang3.ObjectUtils;

public class ItpDraftDeleteOp extends DeclareListDeleteOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                if (ObjectUtils.isEmpty(dataEntities)) {
                    return;
                }
                // Draft ids are collected for the adjustment lookup, and org ids for the license
                // check.
                List<Long> idList = new ArrayList<>(12);
                List<Long> orgList = new ArrayList<>(12);
                for (ExtendedDataEntity objs : dataEntities) {
                    long id = objs.getDataEntity().getLong("id");
                    long orgId = objs.getDataEntity().getLong("org.id");
                    idList.add(id);
                    orgList.add(orgId);
                }
                if (ItpLicenseCheckBusiness.checkLicense()) {
                    Map<Long, Boolean> licenseBatchCheckMap = ItpLicenseCheckBusiness.orgLicenseBatchCheck(orgList);
                    for (ExtendedDataEntity obj : dataEntities) {
                        long orgId = obj.getDataEntity().getLong("org.id");
                        // A record gets the error when its org is absent from the batch map or
                        // mapped to true.
                        if (!licenseBatchCheckMap.containsKey(orgId) || licenseBatchCheckMap.get(orgId)) {
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("组织%s未激活税务云专业许可。", "ItpJtysbThanDeleteOp_0", "taxc-itp", new Object[0]), obj.getDataEntity().getString("org.name")));
                        }
                    }
                }
                // 删除已校准年初的底稿时 提示需要先取消校准
                DynamicObject[] adjustJtysbbdDraft = ProvisionDeclarationComparisonBusiness.getAdjustJtysbbdDraft(idList);
                // Returning here only skips the adjustment check; license errors already added
                // remain.
                if(ObjectUtils.isEmpty(adjustJtysbbdDraft)) {
                    return;
                }
                List<Long> isAdjuestIdList = new ArrayList<>(12);
                for (DynamicObject obj : adjustJtysbbdDraft) {
                    // Only the first entryentity row is read. A record counts as adjusted when
                    // that row's isadjuest is yes in any letter case, and the row's draftid names
                    // the blocked draft.
                    if(!ObjectUtils.isEmpty(obj.getDynamicObjectCollection("entryentity")) && "yes".equalsIgnoreCase(obj.getDynamicObjectCollection("entryentity").get(0).getString("isadjuest"))){
                        isAdjuestIdList.add(obj.getDynamicObjectCollection("entryentity").get(0).getLong("draftid"));
                    }
                }
                // 提示底稿已关联校准
                for (ExtendedDataEntity obj : dataEntities) {
                    long id = obj.getDataEntity().getLong("id");
                    // Example: drafts 10 and 11 are selected, and a lookup record's first row says
                    // yes with draftid 11. Only draft 11 gets the error.
                    if (isAdjuestIdList.contains(id)) {
                        this.addErrorMessage(obj, ResManager.loadKDString("当前底稿已校准年初，不能删除，请先取消校准。", "ItpDraftDeleteOp_0", "taxc-itp", new Object[0]));
                    }
                }
            }
        });
    }

    public String getModelNumber() {
        return "TSD001";
    }

    @Override
    protected void businessDelete(List<Object> list) {
        // 删除数据
        DeleteServiceHelper.delete("itp_draft_tab", new QFilter[]{new QFilter("draftid", "in", list)});
        // Both tables are cleared with the same draftid filter, so neither keeps rows for the
        // given drafts.
        DeleteServiceHelper.delete("itp_draft_etr", new QFilter[]{new QFilter("draftid", "in", list)});
    }

}
