// Stand-in for the tax base module (kd.taxc.bdtaxr): a dynamic row block of a template
// (row number such as "zcycgl_zsxcy_cyxm#1" and its rows, cell key -> value). Not the real library.
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.util.List;
import java.util.Map;

public class DynamicRowModel {

    private String dynRowNo;
    private List<Map<String, String>> rowList;

    public DynamicRowModel(String dynRowNo, List<Map<String, String>> rowList) {
        this.dynRowNo = dynRowNo;
        this.rowList = rowList;
    }

    public String getDynRowNo() {
        return dynRowNo;
    }

    public List<Map<String, String>> getRowList() {
        return rowList;
    }
}
