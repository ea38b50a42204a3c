/*
 * Adds a license validator to a declaration-list delete operation and leaves the business-side
 * delete step empty. The validator gathers the org id of every selected record and, when the
 * global license check passes, runs one batch check for all of them. It then attaches an error to
 * each record whose org fails that check.
 */
package kd.taxc.itp.opplugin.jtysbthan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.opplugin.multideclarelist.DeclareListDeleteOp;
import kd.taxc.itp.business.license.ItpLicenseCheckBusiness;

import org.apache.commons.lang3.ObjectUtils;

public class ItpJtysbThanDeleteOp extends DeclareListDeleteOp {
    @Override
    protected void businessDelete(List<Object> list) {

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                if (ObjectUtils.isEmpty(dataEntities)) {
                    return;
                }
                // Initial capacity only. The list gets one entry per record, so an org shared by
                // several records appears several times in the batch request.
                List<Long> orgList = new ArrayList<>(12);
                for (ExtendedDataEntity objs : dataEntities) {
                    long orgId = objs.getDataEntity().getLong("org.id");
                    orgList.add(orgId);
                }
                // When this returns false, no record is checked and the delete goes ahead without
                // license errors.
                if (ItpLicenseCheckBusiness.checkLicense()) {
                    Map<Long, Boolean> licenseBatchCheckMap = ItpLicenseCheckBusiness.orgLicenseBatchCheck(orgList);
                    for (ExtendedDataEntity obj : dataEntities) {
                        long orgId = obj.getDataEntity().getLong("org.id");
                        // A record gets the error when its org is missing from the batch result or
                        // is mapped to true. The message fills %s with the org name.
                        if (!licenseBatchCheckMap.containsKey(orgId) || licenseBatchCheckMap.get(orgId)) {
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("组织%s未激活税务云专业许可。", "ItpJtysbThanDeleteOp_0", "taxc-itp", new Object[0]), obj.getDataEntity().getString("org.name")));
                        }
                    }
                }
            }
        });
    }

    public String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

}
