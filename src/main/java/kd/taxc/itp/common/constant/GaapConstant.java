package kd.taxc.itp.common.constant;

/**
 * Constants of the GAAP account-set settings.
 */
public class GaapConstant {

    /**
     * Put after each failure message when several messages are collected into one notification.
     */
    public static final String SEPARATOR = "\r\n";

}
