/*
 * Callbacks reporting a download's start, failure with a message, and finish.
 */
package app.callback;

// 回调
public interface DownloadCallback {
	void onStart();
	void onFailure(String info);
	void onFinish();
}
