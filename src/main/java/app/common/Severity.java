/*
 * Three levels from which Notifications picks its alert type and log stream.
 */
package app.common;

public enum Severity {
    INFO, WARNING, ERROR
}
