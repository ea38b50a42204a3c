/*
 * Links draft report items to the tab numbers that show them, and flags tabs that are shared
 * rather than tied to one item. Shared constants carry an empty item number.
 * getSdsjtDraftTabEnumListByIsShare filters on that flag and returns tab numbers in declaration
 * order, so any change made through the setters shows up in its result.
 */
package kd.taxc.itp.common.enums;

import java.util.ArrayList;
import java.util.List;

public enum ItpDraftTabEnum {

    YWZDF("ITEM-30102", "DGYE0005", false),

    XEKCGYXJZ("ITEM-3010401", "DGYE0007", false),

    GGXCFTZ("ITEM-30103", "DGYE0006", false),

    ZGJYJFXEKC("ITEM-3010106", "DGYE0009", false),

    /**
     * DGYE0008 is the tab for five constants, so the non-shared list holds it five times.
     */
    GHJF("ITEM-3010104", "DGYE0008", false),

    ZGFLF("ITEM-3010105", "DGYE0008", false),

    BCYL("ITEM-3010108", "DGYE0008", false),

    BCYLL("ITEM-3010109", "DGYE0008", false),

    DZZGZJFTZ("ITEM-30108", "DGYE0008", false),

    ZCYCGL("", "DGYE0001", true),

    DQSDS("", "DGYE0002", true),

    DYSDS("", "DGYE0003", true),

    DYSDS_WQR("", "DGYE0010", true),

    SJJS("", "DGYE0004", true),

    SKJZGL("", "DGYE0011", true),

    SEDM("","DGYE0012",true),

    XWQYYH("","DGYE0013",true);

    private String itemNumber;

    private String tabNumber;

    private boolean isShare;

    ItpDraftTabEnum(String itemNumber, String tabNumber, boolean isShare) {
        this.itemNumber = itemNumber;
        this.tabNumber = tabNumber;
        this.isShare = isShare;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public String getTabNumber() {
        return tabNumber;
    }

    public void setTabNumber(String tabNumber) {
        this.tabNumber = tabNumber;
    }

    public boolean isShare() {
        return isShare;
    }

    /**
     * The setters change the enum constant itself, so the change lasts for the whole JVM and every
     * caller sees it.
     */
    public void setShare(boolean share) {
        isShare = share;
    }

    public static List<String> getSdsjtDraftTabEnumListByIsShare(boolean isShare) {
        // Capacity 8 fits the shared list exactly. The non-shared call returns 9 entries, so that
        // list grows.
        List<String> resultList = new ArrayList<>(8);
        ItpDraftTabEnum[] values = ItpDraftTabEnum.values();
        for (ItpDraftTabEnum value : values) {
            if (value.isShare == isShare) {
                resultList.add(value.tabNumber);
            }
        }
        return resultList;
    }
}
