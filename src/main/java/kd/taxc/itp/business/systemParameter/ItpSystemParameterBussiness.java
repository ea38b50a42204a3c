package kd.taxc.itp.business.systemParameter;

import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * The org's parameters of the itp app.
 */
public class ItpSystemParameterBussiness {

    private static final String APP_ID = "itp";

    /**
     * Where the year-opening values come from: "12" for the December declaration, otherwise the
     * adjustment period it names.
     */
    private static final String KEY_NCYE_DATASOURCE = "ncyedatasource";

    /**
     * Whether the tax-credit draft tab is shown.
     */
    private static final String KEY_XSSEDMDG = "xssedmdg";

    /**
     * Whether the small-enterprise relief tab is shown.
     */
    private static final String KEY_XSXWQYYH = "xsxwqyyh";

    private static final String DECEMBER = "12";

    /**
     * "12" when the parameter is unset or blank.
     */
    public static String getItpNcyeDatasource(Long orgId) {
        Object value = getParameter(KEY_NCYE_DATASOURCE, orgId);
        String text = value == null ? null : value.toString().trim();
        return StringUtils.isEmpty(text) ? DECEMBER : text;
    }

    public static boolean getItpXssedmdg(Long orgId) {
        return isTrue(getParameter(KEY_XSSEDMDG, orgId));
    }

    public static boolean getItpXsxwqyyh(Long orgId) {
        return isTrue(getParameter(KEY_XSXWQYYH, orgId));
    }

    private static Object getParameter(String key, Long orgId) {
        if (orgId == null) {
            return null;
        }
        return SystemParamUtil.getAppParameter(APP_ID, key, orgId);
    }

    /**
     * Boolean true, "true" (any case) and "1" count as true; anything else, null included, as false.
     */
    private static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return false;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }
}
