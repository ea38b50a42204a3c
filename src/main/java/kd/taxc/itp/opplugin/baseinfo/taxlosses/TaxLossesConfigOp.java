/*
 * Validates itp_tax_losses_config records one by one. It checks the order of the validity dates,
 * and the taxation system and orgs for new or imported-as-new records. It also checks the kssxnx
 * value, overlap of the validity period with other enabled records of the same taxation system and
 * scope, and the ranges in the ksmbxeentryentity and ksmbblentryentity rows. Each failure adds a
 * fatal error and clears checkResult. Enabled records that pass everything go into succIds, which
 * later records' overlap queries include. The overlap decision goes through check and
 * chekcInterDate.
 */
package kd.taxc.itp.opplugin.baseinfo.taxlosses;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

import org.apache.commons.collections.CollectionUtils;

public class TaxLossesConfigOp extends AbstractOperationServicePlugIn {

    private static final String MAX_MBXE = "max_mbxe";
    private static final String MAX_MBBL = "max_mbbl";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Queried once before validation, so every record in the batch is checked against the same
        // list.
        List<Long> validTaxationsys = ItpTaxationsysCommonBusiness.queryValidTaxationsys();
        // Caches valid org ids per taxation system id so each system is queried at most once per
        // batch. A null result is stored as an empty list.
        Map<Long, List<Long>> orgMap = new HashMap<>(8);
        // Ids of enabled records that passed every check in this run. The overlap query uses them
        // so records saved in one batch are compared with each other.
        List<Long> succIds=new ArrayList<>(8);
        // Operation option variables; only "importtype" is read below.
        Map<String,String> varMap=getOption().getVariables();
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    boolean isOrgEmpty=false;
                    boolean checkResult=true;
                    DynamicObject taxLossesConfigDyo = dataEntity.getDataEntity();
                    Date startDate = taxLossesConfigDyo.getDate("startdate");
                    Date endDate = taxLossesConfigDyo.getDate("enddate");
                    String applicationscope=taxLossesConfigDyo.getString("applicationscope");
                    // 结束时间小于起始时间
                    if (null != startDate && null != endDate && endDate.before(startDate)) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期止不能小于有效期起。", "TaxLossesConfigOp_0", "taxc-itp", new Object[]{}));
                        continue;
                    }
                    //亏损失效年限不能小于1.
                    Long kssxnx = taxLossesConfigDyo.get("kssxnx") == null ? null : taxLossesConfigDyo.getLong("kssxnx");
                    //判断税收制度
                    long taxationsys = taxLossesConfigDyo.getLong("taxationsys.id");
                    // Taxation system and org availability are checked only when the record has no
                    // id yet or the importtype variable equals "new". Existing records skip this
                    // block.
                    if (taxLossesConfigDyo.getLong("id") == 0 || "new".equals(varMap.get("importtype"))) {
                        if (!validTaxationsys.contains(taxationsys)) {
                            checkResult=false;
                            String error = ResManager.loadKDString("税收制度不可用。", "TaxLossesConfigOp_1", "taxc-itp", new Object[]{});
                            addFatalErrorMessage(dataEntity, error);
                        }
                        //判断组织
                        if("2".equalsIgnoreCase(applicationscope)){
                            DynamicObjectCollection orgCollection = (DynamicObjectCollection) dataEntity.getDataEntity().get("orgentryentity");
                            // isOrgEmpty notes that the empty-org error was already raised, so the
                            // overlap step below does not raise it again.
                            if(CollectionUtils.isEmpty(orgCollection)){
                                isOrgEmpty=true;
                                checkResult=false;
                                addFatalErrorMessage(dataEntity,ResManager.loadKDString("适用组织至少录入一行数据，请补充。","TaxLossesConfigOp_4","taxc-itp",new Object[]{}));
                            }else {
                                List<Long> ids = orgCollection.stream().map(m -> m.getLong("org.id")).collect(Collectors.toList());
                                // A taxation system id of 0 skips the org availability check.
                                if (taxationsys != 0) {
                                    List<Long> vaildOrgs = orgMap.get(taxationsys);
                                    if (vaildOrgs == null) {
                                        vaildOrgs = ItpTaxOrgCommonBusiness.queryValidTaxOrg(taxationsys);
                                        orgMap.put(taxationsys, vaildOrgs == null ? new ArrayList<>(8) : vaildOrgs);
                                    }
                                    vaildOrgs=vaildOrgs == null ? new ArrayList<>(8) : vaildOrgs;
                                    // Fails if any selected org is missing from the valid list. An
                                    // empty valid list rejects every non-empty selection.
                                    if (!vaildOrgs.containsAll(ids)) {
                                        checkResult=false;
                                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("存在不可用组织，请修改。", "TaxLossesConfigOp_12", "taxc-itp", new Object[]{}));
                                    }
                                }
                            }
                        }

                    }
                    // Taxation system id 1 requires kssxnx to be present and at least 1. For other
                    // systems a blank is stored as 0 and only negative values are rejected, so 0
                    // is accepted there.
                    if (taxationsys == 1) {
                        if (kssxnx == null) {
                            checkResult=false;
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("请填写亏损失效年限。", "TaxLossesConfigOp_2", "taxc-itp", new Object[]{}));
                        } else if (kssxnx < 1) {
                            checkResult=false;
                            String error = ResManager.loadKDString("亏损失效年限不能小于1，请修改。", "TaxLossesConfigOp_3", "taxc-itp", new Object[]{});
                            addFatalErrorMessage(dataEntity, error);
                        }
                    }else{
                        if(kssxnx == null){
                            taxLossesConfigDyo.set("kssxnx",0);
                        }else if(kssxnx < 1&&kssxnx!=0){
                            checkResult=false;
                            String error = ResManager.loadKDString("亏损失效年限不能小于1，请修改。", "TaxLossesConfigOp_3", "taxc-itp", new Object[]{});
                            addFatalErrorMessage(dataEntity, error);
                        }
                    }
                    //判断是否有效期重叠
                    boolean enable = taxLossesConfigDyo.get("enable") == null ? true : taxLossesConfigDyo.getBoolean("enable");
                    if (enable) {
                       // Looks for other records with the same taxation system and scope that are
                       // enabled or already accepted in this batch. getBillPkId keeps the record
                       // from matching itself.
                       QFilter filter = new QFilter("id", "!=", dataEntity.getBillPkId())
                                .and("taxationsys",
                                        "=",  taxationsys)
                               .and("applicationscope",  "=",  applicationscope);
                        QFilter enableFilter = new QFilter("enable", "=", "1").or("id", "in", succIds);
                        filter.and(enableFilter);
                        // For scope "2" the query is limited to records sharing at least one org.
                        // The empty-org error is raised here only if the earlier block did not
                        // raise it, which is the case for existing records that skipped that
                        // block.
                        if("2".equalsIgnoreCase(applicationscope)){
                            DynamicObjectCollection orgCollection = (DynamicObjectCollection) dataEntity.getDataEntity().get("orgentryentity");
                            if(CollectionUtils.isEmpty(orgCollection) && !isOrgEmpty){
                                checkResult=false;
                                addFatalErrorMessage(dataEntity,ResManager.loadKDString("适用组织至少录入一行数据，请补充。","TaxLossesConfigOp_4","taxc-itp",new Object[]{}));
                            }
                            List<Object> ids=orgCollection.stream().map(m->{return m.get("org.id");}).collect(Collectors.toList());
                            filter.and( "orgentryentity.org", "in" , ids);
                        }
                        // A row comes back for each org entry, so one record may appear several
                        // times. check stops at the first overlapping row.
                        DynamicObjectCollection dyoList = QueryServiceHelper.query(
                                "itp_tax_losses_config",
                                "startdate,enddate,id,orgentryentity.org",
                                filter.toArray());
                        if( check(dyoList,startDate,endDate)){
                            checkResult=false;
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期内已存在相同的适用范围、税收制度的可用税亏设置，请修改。", "TaxLossesConfigOp_5", "taxc-itp", new Object[]{}));
                        }
                    }
                    //亏损弥补
                    DynamicObjectCollection ksmbxeEntryentity = taxLossesConfigDyo.getDynamicObjectCollection("ksmbxeentryentity");
                    all:for (int row = 0; row < ksmbxeEntryentity.size(); row++) {
                        DynamicObject dyo = ksmbxeEntryentity.get(row);
                        BigDecimal minMbxe = dyo.getBigDecimal("min_mbxe");
                        if (minMbxe == null) {
                            checkResult=false;
                            String error = String.format(ResManager.loadKDString("亏损弥补限额区间最小金额不能为空。", 
                                    "TaxLossesConfigOp_6", "taxc-itp", new Object[]{}), (row + 1));
                            addFatalErrorMessage(dataEntity, error);
                                break;
                        }
                        // A null or zero max means no upper bound, so 0 can never serve as a
                        // closed upper limit.
                        BigDecimal maxMbxe = dyo.getBigDecimal(MAX_MBXE)==null || dyo.getBigDecimal(MAX_MBXE).compareTo(BigDecimal.ZERO)==0? null : dyo.getBigDecimal(MAX_MBXE);
                        if (maxMbxe !=null && maxMbxe.compareTo(minMbxe)<0) {
                            checkResult=false;
                            String error = String.format(ResManager.loadKDString("亏损弥补限额第%s行区间最大金额不能小于区间最小金额。", 
                                    "TaxLossesConfigOp_7", "taxc-itp", new Object[]{}), (row + 1));
                            addFatalErrorMessage(dataEntity, error);
                            break;
                        }
                        // Every ordered pair is compared, so each overlap is found from both
                        // sides. The labelled break ensures it is reported once. A row with no
                        // min is skipped here and reported on its own turn.
                        for (int rowCompare = 0; rowCompare < ksmbxeEntryentity.size(); rowCompare++) {
                            DynamicObject dyoForCompare = ksmbxeEntryentity.get(rowCompare);
                            if (rowCompare == row || dyoForCompare.getBigDecimal("min_mbxe") == null) {
                                continue;
                            }
                            BigDecimal minMbxeCompare = dyoForCompare.getBigDecimal("min_mbxe");
                            BigDecimal maxMbxeCompare = dyoForCompare.getBigDecimal(MAX_MBXE)==null || dyoForCompare.getBigDecimal(MAX_MBXE).compareTo(BigDecimal.ZERO)==0? null : dyoForCompare.getBigDecimal(MAX_MBXE);
                            //前后都为空
                            if(maxMbxe==null &&maxMbxeCompare==null){
                                checkResult=false;
                                String error = String.format(ResManager.loadKDString("亏损弥补限额区间金额存在交集，请修改。", "TaxLossesConfigOp_8", "taxc-itp", new Object[]{}), (row + 1));
                                addFatalErrorMessage(dataEntity, error);
                                break all;
                            }

                            // Closed-range test in which a null max counts as infinity. Rows 0 to
                            // 100 and 100 to 200 overlap because 100 <= 100. Rows 0 to 99 and 100
                            // to 200 do not, since 100 > 99.
                            if((maxMbxe==null||minMbxeCompare.compareTo(maxMbxe)<=0)&&(maxMbxeCompare==null||minMbxe.compareTo(maxMbxeCompare)<=0)){
                                checkResult=false;
                                String error = String.format(ResManager.loadKDString("亏损弥补限额区间金额存在交集，请修改。", "TaxLossesConfigOp_8", "taxc-itp", new Object[]{}), (row + 1));
                                addFatalErrorMessage(dataEntity, error);
                                break all;
                            } 
                        }
                    }
                    //亏损弥补比例
                    DynamicObjectCollection ksmbblEntryentity = taxLossesConfigDyo.getDynamicObjectCollection("ksmbblentryentity");
                    // Applies the same rules as the limit entry to min_mbbl and max_mbbl. The min
                    // is required, a null or zero max is unbounded, the max may not be below the
                    // min, and no two rows may intersect.
                    all:for (int row = 0; row < ksmbblEntryentity.size(); row++) {
                        DynamicObject dyo = ksmbblEntryentity.get(row);
                        BigDecimal minMbbl=dyo.getBigDecimal("min_mbbl");
                        if (minMbbl == null) {
                            checkResult=false;
                            String error = String.format(ResManager.loadKDString("亏损弥补比例区间最小金额不能为空。", "TaxLossesConfigOp_9", "taxc-itp", new Object[]{}), (row + 1));
                            addFatalErrorMessage(dataEntity, error);
                                break;
                        }

                        BigDecimal maxMbbl = dyo.getBigDecimal(MAX_MBBL)==null || dyo.getBigDecimal(MAX_MBBL).compareTo(BigDecimal.ZERO)==0? null : dyo.getBigDecimal(MAX_MBBL);
                        if (maxMbbl !=null && maxMbbl.compareTo(minMbbl)<0) {
                            checkResult=false;
                            String error = String.format(ResManager.loadKDString("亏损弥补比例第%s行区间最大金额不能小于区间最小金额。", "TaxLossesConfigOp_10", "taxc-itp", new Object[]{}), (row + 1));
                            addFatalErrorMessage(dataEntity, error);
                            break;
                        }
                        for (int rowCompare = 0; rowCompare < ksmbblEntryentity.size(); rowCompare++) {
                            DynamicObject dyoForCompare = ksmbblEntryentity.get(rowCompare);
                            if (rowCompare == row || dyoForCompare.getBigDecimal("min_mbbl") == null) {
                                continue;
                            }
                            BigDecimal minMbblCompare = dyoForCompare.getBigDecimal("min_mbbl");
                            BigDecimal maxMbblCompare = dyoForCompare.getBigDecimal(MAX_MBBL)==null || dyoForCompare.getBigDecimal(MAX_MBBL).compareTo(BigDecimal.ZERO)==0? null : dyoForCompare.getBigDecimal(MAX_MBBL);
                            if(maxMbbl==null &&maxMbblCompare==null){
                                checkResult=false;
                                String error = String.format(ResManager.loadKDString("亏损弥补比例区间金额存在交集，请修改。", "TaxLossesConfigOp_11", "taxc-itp", new Object[]{}), (row + 1));
                                addFatalErrorMessage(dataEntity, error);
                                break all;
                            }
                            // A row with min 50 and max 0 covers 50 upward. It therefore
                            // intersects any other row whose max is null, zero, or at least 50.
                            if((maxMbbl==null||minMbblCompare.compareTo(maxMbbl)<=0)&&(maxMbblCompare==null||minMbbl.compareTo(maxMbblCompare)<=0)){
                                checkResult=false;
                                String error = String.format(ResManager.loadKDString("亏损弥补比例区间金额存在交集，请修改。", "TaxLossesConfigOp_11", "taxc-itp", new Object[]{}), (row + 1));
                                addFatalErrorMessage(dataEntity, error);
                                break all;
                            } 
                        }
                    }
                    // Only enabled records free of every error are added, so disabled or rejected
                    // records never block later ones in the batch.
                    if(checkResult&& enable) {
                        succIds.add(Long.parseLong(String.valueOf(dataEntity.getBillPkId())));
                    }
                }
            }
        });
    }

    /**
     * Returns true at the first returned row whose period meets the input period. A null or empty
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
     * Closed-range overlap in which a null end means open-ended. Touching on the same day counts
     * as overlap, and two open-ended ranges always overlap. Example: an existing range with no
     * end, and an input ending the day before that range starts, gives false.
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
