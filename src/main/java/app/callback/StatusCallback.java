/*
 * Callbacks reporting completion, or failure with a message.
 */
package app.callback;

// 回调
public interface StatusCallback {
	void onComplete();
	void onFailure(String info);
}
