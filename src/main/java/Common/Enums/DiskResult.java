/*
 * The outcomes that disk operations such as IPort's commands report.
 */
package Common.Enums;

public enum DiskResult {
    Ok,
    Error,
    Timeout
}
