// Stand-in for the tax base module (kd.taxc.bdtaxr): null-safe string helpers. Not the real library.
package kd.taxc.bdtaxr.common.util.string;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    // Two nulls are equal; null and a text are not.
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
