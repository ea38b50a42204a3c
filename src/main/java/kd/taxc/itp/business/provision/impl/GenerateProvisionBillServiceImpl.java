/*
 * Handles each draft id in turn. A draft that is missing, or that already has a bill with the same
 * number, draft type name and main table, is added to the failed map with a message. Otherwise a
 * new bill is built and saved, taking the draft's org, period and amount, and the draft is added
 * to the made map. Both maps are returned together under TRUE and FALSE.
 */
package kd.taxc.itp.business.provision.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

/**
 * Makes provision bills (itp_proviston_taxes: entitynumber, sourcedrafttype, entitytype, org,
 * skssqq, skssqz, amount) from drafts. The amount is the draft's fixed cell
 * "dqsds_ynsdse#bqs" (income tax of the period), 0 when it has none.
 */
public class GenerateProvisionBillServiceImpl {

    private static final String BILL_ENTITY = "itp_proviston_taxes";

    private static final String AMOUNT_CELL = "dqsds_ynsdse#bqs";

    /**
     * The draft load accepts only these template types, so a draft of any other type is reported
     * as not existing.
     */
    private static final List<String> DRAFT_TEMPLATE_TYPES = Arrays.asList("sdsjt_bd", "sdsjt_jt");

    /**
     * true -> the drafts whose bill was made, false -> draft id -> why not; both keys always present.
     */
    public Map<Boolean, Map<Long, String>> generateProvisionBill(List<Long> draftIds) {
        Map<Long, String> made = new HashMap<>(16);
        Map<Long, String> failed = new HashMap<>(16);
        Map<Boolean, Map<Long, String>> result = new HashMap<>(2);
        result.put(Boolean.TRUE, made);
        result.put(Boolean.FALSE, failed);
        // A null list returns both maps empty, the same as an empty list.
        if (draftIds == null) {
            return result;
        }
        String mainTable = MultiTableEnum.TSD001.getDeclareMainTable();
        for (Long draftId : draftIds) {
            DynamicObject draft = BusinessDataServiceHelper.loadSingle(mainTable, "id,billno,org,templatetype,skssqq,skssqz",
                    new QFilter[]{new QFilter("id", "=", draftId), new QFilter("templatetype", "in", DRAFT_TEMPLATE_TYPES)});
            if (draft == null) {
                // The message names the draft id, because there is no bill number to show.
                failed.put(draftId, String.format(ResManager.loadKDString("底稿%s不存在。", "GenerateProvisionBillServiceImpl_0", "taxc-itp", new Object[0]), draftId));
                continue;
            }
            String billno = draft.getString("billno");
            // The bill keeps the template type's name, not its id. The existence check and the new
            // bill both use this value, so they must stay in step.
            String draftType = draft.getString("templatetype.name");
            // Drafts that share a bill number but differ in type name are counted as separate
            // bills.
            QFilter billFilter = new QFilter("entitynumber", "=", billno).and("sourcedrafttype", "=", draftType)
                    .and("entitytype", "=", mainTable);
            if (QueryServiceHelper.exists(BILL_ENTITY, new QFilter[]{billFilter})) {
                // The message names the bill number of the bill that already exists.
                failed.put(draftId, String.format(ResManager.loadKDString("%s：已生成计提单。", "GenerateProvisionBillServiceImpl_1", "taxc-itp", new Object[0]), billno));
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL_ENTITY);
            bill.set("entitynumber", billno);
            bill.set("sourcedrafttype", draftType);
            bill.set("entitytype", mainTable);
            bill.set("org", draft.getLong("org.id"));
            bill.set("skssqq", draft.getDate("skssqq"));
            bill.set("skssqz", draft.getDate("skssqz"));
            bill.set("amount", amount(draftId));
            SaveServiceHelper.save(new DynamicObject[]{bill});
            made.put(draftId, billno);
        }
        return result;
    }

    private static BigDecimal amount(Long draftId) {
        DynamicObject cell = QueryServiceHelper.queryOne(MultiTableEnum.TSD001.getDeclareDetailTable(), "value",
                new QFilter[]{new QFilter("declarationid", "=", draftId), new QFilter("cell", "=", AMOUNT_CELL)});
        String value = cell == null ? null : cell.getString("value");
        // Surrounding spaces are trimmed, so " 1234.50 " gives 1234.50, and a blank or missing
        // value gives 0. Text that is not a number makes the BigDecimal constructor throw, and
        // that exception leaves the loop.
        return value == null || value.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.trim());
    }
}
