/*
 * Groups the lockable cells of four quarter sections. Each constant holds four cell keys, each
 * written as two names joined by '#'. getXwqyyhLockCellList maps a quarter code from "1" to "4" to
 * a section type and collects the keys of every other section, leaving the chosen quarter's cells
 * out of the result.
 */
package kd.taxc.itp.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description: 集团类型 其他页签单元格锁定相关
 */
public enum ItpJtDeclareReportLockEnum {

    XWQYYH_FIRST("xwqyyh_first", Arrays.asList("xwqyyh_cyrs#xwqyyh_first_cyrs_beginning", "xwqyyh_cyrs#xwqyyh_first_cyrs_end", "xwqyyh_zcze#xwqyyh_first_beginning", "xwqyyh_zcze#xwqyyh_first_end")),
    XWQYYH_SECOND("xwqyyh_second", Arrays.asList("xwqyyh_cyrs#xwqyyh_second_cyrs_beginning", "xwqyyh_cyrs#xwqyyh_second_cyrs_end", "xwqyyh_zcze#xwqyyh_second_beginning", "xwqyyh_zcze#xwqyyh_second_end")),
    XWQYYH_THID("xwqyyh_thid", Arrays.asList("xwqyyh_cyrs#xwqyyh_third_cyrs_beginning", "xwqyyh_cyrs#xwqyyh_third_cyrs_end", "xwqyyh_zcze#xwqyyh_third_beginning", "xwqyyh_zcze#xwqyyh_third_end")),
    XWQYYH_FOUR("xwqyyh_four", Arrays.asList("xwqyyh_cyrs#xwqyyh_four_cyrs_beginning", "xwqyyh_cyrs#xwqyyh_four_cyrs_end", "xwqyyh_zcze#xwqyyh_four_beginning", "xwqyyh_zcze#xwqyyh_four_end"));

    private String type;
    private List<String> cellkeys;

    ItpJtDeclareReportLockEnum(String type, List<String> cellkeys) {
        this.type = type;
        this.cellkeys = cellkeys;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getCellkeys() {
        return cellkeys;
    }

    public void setCellkeys(List<String> cellkeys) {
        this.cellkeys = cellkeys;
    }


    /**
     * 返回除 type 对应季度外其余季度需锁定的单元格；type 为 "5" 或 "0" 时不锁定
     */
    public static List<String> getXwqyyhLockCellList(String type) {
        // Capacity 12 matches the usual result: three other sections with four keys each.
        List<String> resultList = new ArrayList<>(12);
        if ("5".equals(type) || "0".equals(type)) {
            return resultList;
        }
        // Map values must equal the constants' type strings exactly, including xwqyyh_thid for
        // quarter 3. Otherwise that quarter is never excluded.
        Map<String, String> map = new HashMap<>(16);
        map.put("1", "xwqyyh_first");
        map.put("2", "xwqyyh_second");
        map.put("3", "xwqyyh_thid");
        map.put("4", "xwqyyh_four");

        // Holds every mapped section type. The contains check keeps any constant whose type is not
        // in this set out of the result.
        List<String> types = new ArrayList<>(12);
        types.addAll(map.values());
        ItpJtDeclareReportLockEnum[] values = ItpJtDeclareReportLockEnum.values();
        for (ItpJtDeclareReportLockEnum itpJtDeclareReportLockEnum : values) {
            // Example: type "2" maps to xwqyyh_second, so FIRST, THID and FOUR add 12 keys. A null
            // code, or any code that is not "0" to "5", maps to null. Nothing matches null here,
            // so all 16 keys come back.
            if (types.contains(itpJtDeclareReportLockEnum.getType()) && !itpJtDeclareReportLockEnum.getType().equals(map.get(type))) {
                resultList.addAll(itpJtDeclareReportLockEnum.getCellkeys());
            }
        }
        return resultList;
    }
}
