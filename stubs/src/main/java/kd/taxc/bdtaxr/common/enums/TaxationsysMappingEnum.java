// Stand-in for the tax base module (kd.taxc.bdtaxr): taxation system numbers. Not the real library.
package kd.taxc.bdtaxr.common.enums;

public enum TaxationsysMappingEnum {
    CHN("CHN");

    private final String number;

    TaxationsysMappingEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
