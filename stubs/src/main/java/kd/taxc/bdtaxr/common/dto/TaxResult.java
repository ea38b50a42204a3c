// Stand-in for the tax base module (kd.taxc.bdtaxr): a service result (code, message, data);
// success is the code TaxcErrorCode.TAXC_SUCCESS_CODE. Not the real library.
package kd.taxc.bdtaxr.common.dto;

import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;

public class TaxResult<T> {

    private String code;
    private String message;
    private T data;

    public TaxResult(String code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T> TaxResult<T> success(T data) {
        return new TaxResult<>(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), "success", data);
    }

    public static <T> TaxResult<T> fail(String message) {
        return new TaxResult<>(TaxcErrorCode.TAXC_FAIL_CODE.getCode(), message, null);
    }

    // Sets the message and returns this result.
    public TaxResult<T> withMessage(String message) {
        this.message = message;
        return this;
    }

    public boolean isSuccess() {
        return TaxcErrorCode.TAXC_SUCCESS_CODE.getCode().equals(code);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
