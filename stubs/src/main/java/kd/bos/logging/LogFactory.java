// Stand-in for the host platform (kd.bos): gives loggers. Not the real library.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
