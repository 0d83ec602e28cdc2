/*
 * Receives files that other apps share or open with this app, copies them into the app's audio or
 * video folder on background threads, and then opens the next screen with the file's name and
 * type. onCreate first requires the stored privacy consent and the storage permission, asking for
 * it through a dialog if needed, before it initializes the app and calls handleIntent.
 * handleIntent branches on SEND, SEND_MULTIPLE and VIEW. Single imports go through importFromUri,
 * whose worker thread reports back to the handler with code 1 (copied) or 2 (failed). Paths inside
 * the app's private data folder are refused, and sources inside the external cache are deleted
 * after copying.
 */
package com.solvavio.audiocut;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.ToastUtils;
import com.solvavio.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dialog.MessageDialog;

import app.media.CrashHandler;
import app.media.DocumentFileUtils;
import app.media.RegexUtils;

public class ReceiveSharedContentActivity extends AppCompatActivity {

	MyApplication app;
	boolean settingsRequested;
	MessageDialog permissionDialog;

	/**
	 * Built with no looper argument while the activity is constructed, so it runs on the main
	 * thread. Worker threads post results here so that starting activities and showing toasts
	 * happen on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					Bundle data = msg.getData();
					Intent intent = new Intent(ReceiveSharedContentActivity.this, getLaunchClass());
					intent.putExtra("receiveFileName", data.getString("receiveFileName"));
					intent.putExtra("mimetype", data.getString("mimetype"));
					ReceiveSharedContentActivity.this.startActivity(intent);
					finish();
					break;
				case 2:
					ToastUtils.show("导入失败，文件读取失败！");
					finish();
					break;
			}
		}
	};

	/**
	 * When the app is not yet initialized, the splash screen runs first;
	 * SplashActivity.navigateToMain passes the receiveFileName and mimetype extras on to
	 * MainActivity.
	 */
	public Class getLaunchClass() {
		Class launchClass;
		if (app.initialized) {
			launchClass = MainActivity.class;
		} else {
			launchClass = SplashActivity.class;
		}
		return launchClass;
	}

	/**
	 * Resolving symlinks and ".." lets the prefix checks compare real locations. If resolution
	 * throws, it falls back to the absolute path.
	 */
	private static String canonicalPath(String path) {
		File file = new File(path);
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

	private static boolean isInsideDir(String path, File dir) {
		if (path == null || dir == null) {
			return false;
		}
		String base = canonicalPath(dir.getAbsolutePath());
		String target = canonicalPath(path);
		// Appending the separator stops a sibling such as "/data/app2" from matching the base
		// "/data/app".
		return target.equals(base) || target.startsWith(base + File.separator);
	}

	private boolean isPrivateDataPath(String path) {
		String dataDir = getApplicationInfo().dataDir;
		return dataDir != null && isInsideDir(path, new File(dataDir));
	}

	public String getMimeType(Uri uri) {
		String mimeType;
		if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
			ContentResolver cr = getContentResolver();
			mimeType = cr.getType(uri);
		} else {
			String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
		}
		return mimeType;
	}

	public void handleIntent() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String action = intent.getAction();
		if (Intent.ACTION_SEND.equals(action)) {
			if (bundle != null && bundle.containsKey(Intent.EXTRA_STREAM)) {
				Uri uri = bundle.getParcelable(Intent.EXTRA_STREAM);
				importFromUri(uri);
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			if (bundle != null && bundle.containsKey(Intent.EXTRA_STREAM)) {
				// Each URI is copied in turn on one thread, and a failed copy only shows a toast
				// before the loop moves on.
				final ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				new Thread() {
					@Override
					public void run() {
						try {
							for (Uri u : uriList) {
								String path = DocumentFileUtils.getPathFromUri(ReceiveSharedContentActivity.this, u);
								// Skips paths that failed to resolve, paths already in the audio
								// folder, and the app's private data.
								if (FileUtils.isNotEmpty(path) && !path.contains(MyApplication.audioDir) && !isPrivateDataPath(path)) {
									// Keeps the text after the last slash, e.g.
									// "/sdcard/Music/a.mp3" gives "a.mp3".
									String fileName = RegexUtils.extractLastGroup(".*/(.*)", path);
									// Videos go to the video folder, as a single import sends them.
									if (!FileUtils.copyFile(path, FileUtils.resolveFilePath(String.valueOf(getMimeType(u)).contains("video") ? MyApplication.videoDir : MyApplication.audioDir, fileName))) {
										ToastUtils.show("导入失败，文件读取失败！");
									}
									// temporary copies in the external cache are removed after import
									if (isInsideDir(path, getExternalCacheDir())) {
										FileUtils.deleteFile(path);
									}
								}
							}
							// Runs once after all URIs are handled and passes a fixed label
							// instead of a file name, with no mimetype.
							Intent next = new Intent(ReceiveSharedContentActivity.this, getLaunchClass());
							next.putExtra("receiveFileName", "多个文件");
							ReceiveSharedContentActivity.this.startActivity(next);
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtils.show(e.getMessage());
							CrashHandler.getInstance().saveLogText(e.getMessage());
						}
					}
				}.start();
			}
		} else if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			importFromUri(uri);
		}
		// Every action ends here. An import opens the next screen later, once its copy thread
		// is done.
		finish();
	}

	public void importFromUri(Uri uri) {
		try {
			final String mimeType;
			if (uri == null) {
				Toast.makeText(this, "文件导入失败", Toast.LENGTH_SHORT).show();
				return;
			}
			// Audio is the default target; only video types switch it below.
			String importDir = MyApplication.audioDir;
			final String rawFilePath = DocumentFileUtils.getPathFromUri(this, uri);
			if (FileUtils.isEmpty(rawFilePath) || isPrivateDataPath(rawFilePath)) {
				ToastUtils.show("文件导入失败");
				return;
			}
			String type = getMimeType(uri);
			if (type != null && type.contains("video")) {
				importDir = MyApplication.videoDir;
				// Collapses every video subtype to "video", so the next screen sees only that
				// word. Other types pass through unchanged, possibly as null.
				type = "video";
			}
			mimeType = type;
			// A source already inside the target folder is refused as a duplicate import.
			if (rawFilePath.contains(importDir)) {
				ToastUtils.show("文件已存在，不能重复导入！");
				return;
			}
			ToastUtils.show("正在导入文件，请稍后。。");
			final String fileName = RegexUtils.extractLastGroup(".*/(.*)", rawFilePath);
			final String destName = FileUtils.resolveFilePath(importDir, fileName);
			Thread t = new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					boolean copied = FileUtils.copyFile(rawFilePath, destName);
					// The cache copy is removed whether or not the copy succeeded.
					if (isInsideDir(rawFilePath, getExternalCacheDir())) {
						FileUtils.deleteFile(rawFilePath);
					}
					if (copied) {
						msg.what = 1;
					} else {
						msg.what = 2;
					}
					Bundle data = new Bundle();
					data.putString("receiveFileName", fileName);
					data.putString("mimetype", mimeType);
					msg.setData(data);
					// The file name and type travel in the message Bundle, and the handler
					// forwards them on the main thread.
					handler.sendMessage(msg);
				}
			};
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.show(e.getMessage());
			CrashHandler.getInstance().saveLogText(e.getMessage());
		}
	}

	/**
	 * The dialog can't be dismissed by back or outside touches, so it ends only through grant,
	 * settings or cancel.
	 */
	public void showStoragePermissionDialog() {
		permissionDialog = new MessageDialog(ReceiveSharedContentActivity.this, MessageDialog.WARNING_TYPE)
			.setTitleText("授予存储权限")
			.setContentText("导入文件要读取和写入数据，需要开启存储权限！")
			.setConfirmText("授权")
			.setCancelText("取消")
			.setConfirmClickListener(new MessageDialog.DialogClickListener() {
				@Override
				public void onClick(MessageDialog dialog) {
					XXPermissions.with(ReceiveSharedContentActivity.this)
						.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
						.request(new OnPermissionCallback() {

							@Override
							public void onDenied(List<String> permissions, boolean doNotAskAgain) {
								// After the first permanent denial the dialog text turns into a
								// pointer to settings; the next tap on confirm opens the system
								// permission screen.
								if (doNotAskAgain) {
									if (settingsRequested) {
										XXPermissions.startPermissionActivity(ReceiveSharedContentActivity.this,
											Manifest.permission.WRITE_EXTERNAL_STORAGE);
									} else {
										permissionDialog.setContentText("没有权限应用将无法实现功能，我们将引导您到应用设置界面修改权限。");
										permissionDialog.setConfirmText("设置");
										permissionDialog.changeAlertType(MessageDialog.WARNING_TYPE);
										settingsRequested = true;
									}
								}
							}

							@Override
							public void onGranted(List<String> permissions, boolean all) {
								// Mirrors onCreate's granted branch: initialize once, then import.
								if (!app.initialized) {
									app.initApp();
								}
								handleIntent();
								permissionDialog.dismiss();

							}
						});
				}
			})
			.setCancelClickListener(new MessageDialog.DialogClickListener() {
				@Override
				public void onClick(MessageDialog dialog) {
					dialog.dismiss();
					finish();
				}
			});
		permissionDialog.setCancelable(false);
		permissionDialog.setCanceledOnTouchOutside(false);
		permissionDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// result of the permission settings screen
		if (requestCode == 0x401) {
			if (XXPermissions.isGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				handleIntent();
				if (permissionDialog != null) {
					permissionDialog.dismiss();
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.receive_shared_content_layout);
		app = MyApplication.getInstance();
		// A stored 0 means the privacy terms were never accepted; SplashActivity shows that dialog
		// when the flag is 0.
		if (app.getPrefs().getInt(MyApplication.showDiscKey, 0) == 0) {
			Intent intent = new Intent(ReceiveSharedContentActivity.this, SplashActivity.class);
			startActivity(intent);
			Toast.makeText(ReceiveSharedContentActivity.this, "您还没有同意隐私协议，请先查看隐私协议！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		if (!XXPermissions.isGranted(ReceiveSharedContentActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			showStoragePermissionDialog();
		} else {
			if (!app.initialized) {
				app.initApp();
			}
			handleIntent();
		}
	}

}
