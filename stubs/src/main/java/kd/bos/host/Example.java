// Stand-in for the host platform (kd.bos): the start example. It plays the host: puts a few records in the
// in-memory store, runs one operation and opens one list through the registry, and prints what came back.
// Not the real library.
package kd.bos.host;

import java.math.BigDecimal;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        DynamicObject chn = new DynamicObject("bd_taxationsys");
        chn.set("number", "CHN");
        chn.set("name", "China");
        chn.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{chn});

        DynamicObject rule = new DynamicObject("itp_accessconfig");
        rule.set("number", "R-001");
        rule.set("taxationsys", chn);
        DynamicObjectCollection rows = rule.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < 2; i++) {
            DynamicObject row = rows.addNew();
            row.set("table", "gl_balance");
            row.set("amountfield", "debit");
            row.set("conditionjson", "{}");
            row.set("datatype", "amount");
            row.set("vatrate", BigDecimal.ZERO);
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", "itp_accessconfig",
                new DynamicObject[]{rule}, OperateOption.create());
        System.out.println("itp_accessconfig.save with two equal rows: success=" + result.isSuccess()
                + " messages=" + result.getMessages());
        rows.remove(1);
        result = OperationServiceHelper.executeOperate("save", "itp_accessconfig",
                new DynamicObject[]{rule}, OperateOption.create());
        System.out.println("itp_accessconfig.save with one row: success=" + result.isSuccess()
                + " stored=" + Store.records("itp_accessconfig").size());

        HostView list = Host.openList("itp_firstsum_dysds_plan");
        FilterContainerInitArgs filters = list.initFilterContainer("taxationsys.name");
        System.out.println("itp_firstsum_dysds_plan list: taxation-system filter default="
                + filters.getCommonFilterColumns().get(0).getDefaultValues() + " (China is " + chn.getPkValue() + ")");
        list.getControlFilters().setFilter("taxationsys.id", chn.getPkValue());
        System.out.println("new plan from the list: custom params=" + list.showBill(null).getCustomParams());
    }
}
