// Stand-in for the host platform (kd.bos): string helpers. Not the real library.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
