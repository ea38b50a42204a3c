/*
 * Rejects each selected itp_tax_losses_config record whose validity period overlaps another record
 * with the same taxation system and application scope. That other record must be already enabled
 * or have passed this check earlier in the same batch. The validator reloads the stored records by
 * id and builds a query filter for each one. It passes the query result to check, which runs
 * chekcInterDate on each returned row. Records that pass are added to succIds, so later records in
 * the batch are compared against them.
 */
package kd.taxc.itp.opplugin.baseinfo.taxlosses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class TaxLossesConfigEnableOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Ids that passed the overlap check in this run. The validator captures this list so
        // records enabled together in one batch are checked against each other, even though none
        // is flagged enabled yet.
        List<Long> succIds=new ArrayList<>(8);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                List<Long> ids = Arrays.stream(dataEntities).map(m -> {
                    return m.getDataEntity().getLong("id");
                }).collect(Collectors.toList());
                // The stored record is reloaded instead of using the operation's data entity, so
                // the dates, scope and org rows come from what is saved. An id with no stored row
                // is skipped below.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                        "itp_tax_losses_config",
                        "id,name,number,startdate,enddate,taxationsys,applicationscope,orgentryentity,orgentryentity.org,orgentryentity.org.id",
                        new QFilter("id", "in", ids).toArray());
                // If the load returned the same id twice, the merge function keeps the first
                // object.
                Map<Long, DynamicObject> objectMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(k ->k.getLong("id"),  v->v,  (k1,k2)->k1));
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject taxLossesConfigDyo = objectMap.get(dataEntity.getDataEntity().getLong("id"));
                    if (taxLossesConfigDyo == null) {
                        continue;
                    }
                    Date startDate = taxLossesConfigDyo.getDate("startdate");
                    Date endDate = taxLossesConfigDyo.getDate("enddate");
                    long taxationsys = taxLossesConfigDyo.getLong("taxationsys.id");
                    String applicationscope=taxLossesConfigDyo.getString("applicationscope");
                    //判断是否有效期重叠
                    QFilter filter = new QFilter("id", "!=", dataEntity.getBillPkId())
                            .and("taxationsys",
                                    "=",  taxationsys)
                            .and("applicationscope",  "=",  applicationscope);
                    // Other records count if they are already enabled or were accepted earlier in
                    // this batch. This is joined with AND, so the taxation system and scope
                    // conditions still apply.
                    QFilter enableFilter = new QFilter("enable", "=", "1").or("id", "in", succIds);
                    filter.and(enableFilter);
                    // Scope value "2" limits the comparison to records sharing at least one org
                    // with this record's org rows. Other scopes compare against every matching
                    // record regardless of orgs.
                    if("2".equalsIgnoreCase(applicationscope)){
                        DynamicObjectCollection orgCollection = (DynamicObjectCollection) taxLossesConfigDyo.get("orgentryentity");
                        List<Object> orgIds=orgCollection.stream().map(m->m.get("org.id")).collect(Collectors.toList());
                        filter.and( "orgentryentity.org", "in" , orgIds);
                    }
                    DynamicObjectCollection dyoList = QueryServiceHelper.query(
                            "itp_tax_losses_config",
                            "startdate,enddate,id",
                            filter.toArray());
                   // Only ids that pass go into succIds, so a record rejected here never blocks a
                   // later one.
                   if( check(dyoList,startDate,endDate)){
                       addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期内已存在相同的适用范围、税收制度的可用税亏设置，请修改。", "TaxLossesConfigEnableOp_0", "taxc-itp", new Object[]{}));
                   }else{
                       succIds.add( taxLossesConfigDyo.getLong("id"));
                   }
                }
            }
        });
    }

    /**
     * Returns true as soon as one returned row's period meets the input period. A null or empty
     * result means no conflict.
     */
    private  boolean check(DynamicObjectCollection dynamicObjects,Date startDateInput,Date endDateInput){
        if(CollectionUtils.isEmpty(dynamicObjects)){
            return false;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            Date startdate = dynamicObject.getDate("startdate");
            Date enddate = dynamicObject.getDate("enddate");
            if(chekcInterDate(startdate,enddate,startDateInput,endDateInput)){
                return true;
            }
        }
        return false;
    }

    /**
     * Treats both periods as closed ranges in which a null end date means open-ended. Ranges that
     * touch on the same day count as overlapping because both comparisons are inclusive. Two
     * open-ended ranges always overlap. An open-ended existing range starting after the input's
     * end gives false.
     */
    private boolean  chekcInterDate(Date startDate,Date endDate,Date startDateInput,Date endDateInput){
        if( endDate==null){
           return  endDateInput==null || endDateInput.compareTo(startDate)>=0 ;
        }
        if( endDateInput==null){
            return  startDateInput.compareTo(endDate)<=0 ;
        }
        return startDateInput.compareTo(endDate)<=0 &&  endDateInput.compareTo(startDate)>=0;
    }
}
