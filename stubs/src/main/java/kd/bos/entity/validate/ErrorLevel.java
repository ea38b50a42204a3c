// Stand-in for the host platform (kd.bos): severity of a validation error. Not the real library.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning,
    Error,
    FatalError
}
