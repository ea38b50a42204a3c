// Stand-in for the tax base module (kd.taxc.bdtaxr): services of the declaration framework, called
// through getMethod. Not the real library.
package kd.taxc.bdtaxr.common.enums;

import java.util.Date;

import kd.taxc.bdtaxr.business.template.BaseTemplateService;

public enum DeclareServiceEnum {
    // args: model id, template type, org id (text), start date, end date -> TemplateVo or null
    GET_BASE_TEMPLATE;

    public static Object getMethod(DeclareServiceEnum service, Object... args) {
        switch (service) {
            case GET_BASE_TEMPLATE:
                return BaseTemplateService.getBaseTemplate(arg(args, 0),
                        (String) arg(args, 1),
                        arg(args, 2) == null ? null : String.valueOf(arg(args, 2)),
                        (Date) arg(args, 3), (Date) arg(args, 4));
            default:
                throw new IllegalArgumentException("unknown service " + service);
        }
    }

    private static Object arg(Object[] args, int i) {
        return args != null && args.length > i ? args[i] : null;
    }
}
