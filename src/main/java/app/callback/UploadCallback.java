/*
 * Callbacks giving the uploaded file id on success, or a failure message.
 */
package app.callback;

// 上传回调
public interface UploadCallback {
	void onSuccess(String fileid);
	void onFailure(String info);
}
