/*
 * Callbacks for an async task's start, progress, finish, cancellation and failure.
 */
package app.callback;

// 异步任务回调
public interface TaskCallback {
	void onStart();
	void onProgress();
	void onFinish();
	void onCancel();
	void onFailure(String error);
}
