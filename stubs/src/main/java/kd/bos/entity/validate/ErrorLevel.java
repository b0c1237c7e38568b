/* Stand-in for the host platform's ErrorLevel of a validation message. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error,
    Warning
}
