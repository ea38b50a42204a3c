/*
 * Two fixed flags: ITP_LICENSE is true and IS_OPEN_PARTICULARITY_LICENSE_CHECK is false.
 */
package kd.taxc.itp.common.constant;

public class ItpLicenseConstant {


    public static final boolean ITP_LICENSE = true;

    public static final Boolean IS_OPEN_PARTICULARITY_LICENSE_CHECK = false;

}
