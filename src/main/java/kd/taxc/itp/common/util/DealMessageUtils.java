package kd.taxc.itp.common.util;

import kd.bos.form.IFormView;
import kd.taxc.itp.common.constant.GaapConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows collected failure messages on a view.
 */
public class DealMessageUtils {

    /**
     * Shows the message as an error notification, without its trailing separator. A null or blank
     * message shows nothing.
     */
    public static void dealMessage(IFormView view, StringBuilder message) {
        if (view == null || !StringUtils.isNotBlank(message)) {
            return;
        }
        String text = message.toString();
        while (text.endsWith(GaapConstant.SEPARATOR)) {
            text = text.substring(0, text.length() - GaapConstant.SEPARATOR.length());
        }
        view.showErrorNotification(text);
    }
}
