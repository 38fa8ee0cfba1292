/*
 * Reports an outcome: success, or an error code, a reason and data.
 */
package app.core.action.base;

public interface ResultCallback {
    void onSuccess();

    void onError(int errorCode, String reason, Object userData);
}
