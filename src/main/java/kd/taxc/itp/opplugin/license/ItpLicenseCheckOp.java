/*
 * Guards an operation with an organization license check. It makes the org field part of the
 * loaded data, then registers a validator that checks the orgs of all selected records in one
 * batch call. Each record whose org fails gets an error.
 */
package kd.taxc.itp.opplugin.license;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.itp.business.license.ItpLicenseCheckBusiness;

import org.apache.commons.lang3.ObjectUtils;

public class ItpLicenseCheckOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The validator reads org.id and org.name from every record, so the org field has to be
        // among the loaded properties.
        e.getFieldKeys().add("org");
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
                List<Long> orgList = new ArrayList<>(12);
                for (ExtendedDataEntity objs : dataEntities) {
                    long orgId = objs.getDataEntity().getLong("org.id");
                    orgList.add(orgId);
                }
                // Records are only checked when this global check returns true; otherwise no error
                // is added.
                if (ItpLicenseCheckBusiness.checkLicense()) {
                    Map<Long, Boolean> licenseBatchCheckMap = ItpLicenseCheckBusiness.orgLicenseBatchCheck(orgList);
                    for (ExtendedDataEntity obj : dataEntities) {
                        long orgId = obj.getDataEntity().getLong("org.id");
                        // A record gets the error when its org is absent from the batch map or
                        // mapped to true. Duplicate org ids map back to the same entry, so every
                        // record of that org gets the message.
                        if (!licenseBatchCheckMap.containsKey(orgId) || licenseBatchCheckMap.get(orgId)) {
                            this.addErrorMessage(obj, String.format(ResManager.loadKDString("组织%s未激活税务云专业许可。", "ItpLicenseCheckOp_0", "taxc-itp", new Object[0]), obj.getDataEntity().getString("org.name")));
                        }
                    }
                }
            }
        });
    }

}
