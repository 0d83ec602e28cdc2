/*
 * Outcome of a login attempt: success or cancel.
 */
package types;

public enum LoginStatus {
    success, cancel
}
