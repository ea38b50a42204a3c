// Stand-in for the tax base module (kd.taxc.bdtaxr): tax apps and their category codes. Not the real library.
package kd.taxc.bdtaxr.common.constant;

public enum TaxAppEnum {
    ITP("itp", "itp");

    private final String appId;
    private final String categoryCode;

    TaxAppEnum(String appId, String categoryCode) {
        this.appId = appId;
        this.categoryCode = categoryCode;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    // Null for an unknown app.
    public static TaxAppEnum getEnumInstanceByAppid(String appId) {
        for (TaxAppEnum e : values()) {
            if (e.appId.equalsIgnoreCase(appId)) {
                return e;
            }
        }
        return null;
    }
}
