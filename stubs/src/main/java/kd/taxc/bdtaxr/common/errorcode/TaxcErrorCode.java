// Stand-in for the tax base module (kd.taxc.bdtaxr): result codes of the module's services. Not the real library.
package kd.taxc.bdtaxr.common.errorcode;

public enum TaxcErrorCode {
    TAXC_SUCCESS_CODE("0"),
    TAXC_FAIL_CODE("1");

    private final String code;

    TaxcErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
