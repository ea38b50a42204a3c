// Stand-in for the host platform (kd.bos): one error of an operation, for a record. Not the real library.
package kd.bos.entity.validate;

public class ValidationErrorInfo {

    private final Object pkValue;
    private final int dataEntityIndex;
    private final String title;
    private final String message;
    private final ErrorLevel level;

    /**
     * In this stub entityKey, rowIndex and errorCode are dropped, unlike the platform class, which
     * keeps them readable.
     */
    public ValidationErrorInfo(String entityKey, Object pkValue, int dataEntityIndex, int rowIndex,
                               String errorCode, String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return level + "[" + pkValue + "] " + (title == null || title.isEmpty() ? "" : title + ": ") + message;
    }
}
