/*
 * Callback that reports only whether a submit operation succeeded.
 */
package callback;

public interface SubmitCallback {
    void onResult(boolean success);
}
