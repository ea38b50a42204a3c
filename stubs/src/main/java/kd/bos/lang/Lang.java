// Stand-in for the host platform (kd.bos): the current user language. Not the real library.
package kd.bos.lang;

public enum Lang {
    zh_CN,
    en_US;

    private static volatile Lang current = zh_CN;

    public static Lang get() {
        return current;
    }
}
