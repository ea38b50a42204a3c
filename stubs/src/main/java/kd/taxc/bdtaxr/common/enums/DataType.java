// Stand-in for the tax base module (kd.taxc.bdtaxr): data types of an access rule row (field "datatype"). Not the real library.
package kd.taxc.bdtaxr.common.enums;

public enum DataType {
    JSFLQS("jsflqs"),
    CYSLDSQS("cysldsqs");

    private final String code;

    DataType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
