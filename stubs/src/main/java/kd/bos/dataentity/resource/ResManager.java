// Stand-in for the host platform (kd.bos): resource texts; returns the text given, formatted with its
// arguments where it has any. Not the real library.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceKey, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
