// Stand-in for the host platform (kd.bos): one error of an operation, for a record. Not the real library.
package kd.bos.entity.validate;

public class ValidationErrorInfo {

    private final String entityKey;
    private final Object pkValue;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final String errorCode;
    private final String title;
    private final String message;
    private final ErrorLevel level;

    public ValidationErrorInfo(String entityKey, Object pkValue, int dataEntityIndex, int rowIndex,
                               String errorCode, String title, String message, ErrorLevel level) {
        this.entityKey = entityKey;
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        this.errorCode = errorCode;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return level + "[" + pkValue + "] " + (title == null || title.isEmpty() ? "" : title + ": ") + message;
    }
}
