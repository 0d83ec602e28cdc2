/*
 * Downloads an update package on a background thread, from the URL in the start intent's "link"
 * extra to a fixed file, and reports progress in one notification and in broadcasts for an
 * on-screen receiver. The worker thread posts messages to a Handler bound to the service's
 * creating thread: what 2 carries a percentage in arg1, 0 means finished and 1 means failed. The
 * Handler updates notification id 0 through one shared builder and broadcasts "update", "success"
 * or "faild", and on success also starts the installer. onStartCommand must run first, because it
 * sets the URL, file, manager and builder that the thread and Handler read.
 */
package com.solvavio.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import com.solvavio.audiocut.MainActivity;
import com.solvavio.audiocut.R;
import com.solvavio.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载服务
 */
@SuppressLint("NewApi")
public class DownloadService extends Service {
	
	private String downloadUrl = "";
	private File downloadDir = null;
	private File apkFile = null;
	private NotificationManager nManager = null;
	private Notification notification = null;
	private Intent mainActivityIntent = null;
	private PendingIntent contentIntent = null;
	
	/**
	 * 通过Handler来控制
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				Intent it = new Intent(Intent.ACTION_VIEW);
				Uri apkUri;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
					  it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				      apkUri = FileProvider.getUriForFile(DownloadService.this, getPackageName() + ".fileprovider", apkFile);
				}else{
					apkUri = Uri.fromFile(apkFile);
				}
				it.setDataAndType(apkUri, "application/vnd.android.package-archive");
				// Replacing contentIntent makes a tap on the finished notification open the
				// installer rather than the main screen set in onStartCommand.
				contentIntent = PendingIntent.getActivity(DownloadService.this, 0, it, 0);
				//下载完成
				notificationBuilder = getNotificationBuilder();
				notificationBuilder.setContentInfo("下载完成");
				notificationBuilder.setContentText("点击安装");
				notificationBuilder.setContentTitle("下载完成");
				notificationBuilder.setTicker("新消息");
				notificationBuilder.setContentIntent(contentIntent);
				nManager.notify(0, notificationBuilder.build());
				stopService(mainActivityIntent);
				// The receiver dismisses its progress dialog on this result and offers an install,
				// while installApk below also starts the installer directly.
				sendResult("success",100);
				
				installApk(apkFile);
				
				break;
			case 1:
				notificationBuilder = getNotificationBuilder();
				notificationBuilder.setContentInfo("下载失败  ");
				notificationBuilder.setContentText("下载失败  ");
				notificationBuilder.setContentTitle("下载失败  ");
				notificationBuilder.setTicker("新消息");
				notificationBuilder.setContentIntent(contentIntent);
				nManager.notify(0, notificationBuilder.build());
				stopService(mainActivityIntent);
				sendResult("faild",0);
				break;
			case 2:
				int progress = msg.arg1;
				notificationBuilder = getNotificationBuilder();
				//下载进度提示语
				notificationBuilder.setContentInfo("正在下载");
				notificationBuilder.setContentText(progress + "%");
				notificationBuilder.setContentTitle("正在下载");
				notificationBuilder.setTicker("正在下载");
				notificationBuilder.setContentIntent(contentIntent);
				nManager.notify(0, notificationBuilder.build());
				sendResult("update",progress);

				break;
			default:
				stopService(mainActivityIntent);
				break;
			}
		}
	};
	
	/**
	 * 安装应用程序
	 */
	private void installApk(File file){
		Intent intent = new Intent();  
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
        intent.setAction(Intent.ACTION_VIEW);  
        Uri uri;  
      //判断版本是否在7.0以上  
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  
            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);  
        } else {  
            uri = Uri.fromFile(file);  
        }  
        intent.setDataAndType(uri, "application/vnd.android.package-archive");  
        startActivity(intent);
	}
	
	
	private Notification.Builder notificationBuilder;
	/**
	 * Builds the builder once with auto-cancel, icon, channel and timestamp, and later calls
	 * return that same object. Each caller therefore only overwrites the text fields, and every
	 * notify with id 0 replaces one notification rather than adding another.
	 */
	public Notification.Builder getNotificationBuilder(){
		if(notificationBuilder == null){
			notificationBuilder = new Notification.Builder(DownloadService.this);
			notificationBuilder.setAutoCancel(true);
			notificationBuilder.setSmallIcon(R.mipmap.ic_notify_download);
			// On Android O and later a notification shows only if its channel exists, so this id
			// must match the one createChannel registers.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationBuilder.setChannelId("audioCut100");
			}
			notificationBuilder.setWhen(System.currentTimeMillis());
		}
		return notificationBuilder;
	}

	/**
	 * 创建通知栏的渠道
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	public void createChannel(NotificationManager notificationManager){
		// The same id is set on the builder. Recreating an existing channel with the same values
		// does nothing, so calling this on every start is harmless.
		String channelId = "audioCut100";
		int importance = NotificationManager.IMPORTANCE_HIGH;
		String channelName = "audioCut";
		NotificationChannel notificationChannel=new NotificationChannel(channelId,channelName, importance);
		notificationManager.createNotificationChannel(notificationChannel);
	}

	
	/**
	 * 下载文件的方法
	 */
	public long downloadFile(String downUrl,File saveFile) throws Exception{
		long downSize = 0;
		HttpURLConnection conn = null;
		InputStream inStream = null;
		FileOutputStream outStream = null;
		
		try {
			conn = (HttpURLConnection)new URL(downUrl).openConnection();
			conn.setRequestProperty("User-Agent", "PacificHttpClient");
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(20 * 1000);
			
			//获取下载长度
			long fileSize = conn.getContentLength();
			if(conn.getResponseCode() == 404){
				throw new Exception("fail!");
			}
			
			inStream = conn.getInputStream();
			outStream = new FileOutputStream(saveFile,false);
			byte buf[] = new byte[4096];
			int len;
			boolean firstUpdate = true;
			int progress =0 ;
			// 已发送的进度消息数
			int sentCount = 0;
			while((len = inStream.read(buf)) > 0){
				outStream.write(buf, 0, len);
				downSize+=len;
				// Example: 2,048,000 bytes of a 4,096,000-byte file gives 2048000*100/4096000 =
				// 50. The multiply is done in long, so large files don't overflow int.
				progress = (int)(downSize * 100 / fileSize);
				
				//避免频繁的更新Notification，造成卡顿
				if(firstUpdate ||  progress - 1 > sentCount){
					sentCount++;
					Message message = handler.obtainMessage();
					message.what = 2;
					message.arg1 = progress;
					handler.sendMessage(message);
					
					firstUpdate = false;
				}
			}
		} catch (Throwable e) {
			// Each resource is closed only if it was opened before the failure, then the original
			// error is rethrown for DownloadTask to report.
			if(conn != null)
				conn.disconnect();
			if(inStream != null)
				inStream.close();
			if(outStream != null)
				outStream.close();
			throw e;
		}
		conn.disconnect();
		inStream.close();
		outStream.close();
		
		return downSize;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	@SuppressLint("NewApi")
	public int onStartCommand(Intent intent, int flags, int startId) {
		downloadUrl = intent.getStringExtra("link");
		downloadDir = new File(FileUtil.getDirPath(FileUtil.appContext,"download"));

		apkFile = FileUtil.getFile(FileUtil.appContext,"download","audiocut.apk");
		nManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createChannel(nManager);
			Notification.Builder builder=new Notification.Builder(getApplicationContext(), "audioCut100");
			notification = builder.build();
		}else{
			notification = new Notification();
		}
		//创建点击通知后然的返回首页的意图
		mainActivityIntent = new Intent(DownloadService.this,MainActivity.class);  //点击后转到主页面
		mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Until the download finishes, tapping the notification brings up MainActivity, and
		// SINGLE_TOP reuses that activity if it is already on top.
		contentIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, 0);

		notificationBuilder = getNotificationBuilder();
		notificationBuilder.setContentInfo("软件更新");
		notificationBuilder.setContentText("0%");
		notificationBuilder.setContentTitle("软件更新");
		notificationBuilder.setTicker("软件更新");
		notificationBuilder.setWhen(System.currentTimeMillis());
		Notification notification = notificationBuilder.build();
		nManager.notify(0, notification);

		//开启下载线程
		new Thread(new DownloadTask()).start();
		// After a kill the system starts the service again with this intent, so the link is there.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * 下载任务
	 */
	class DownloadTask implements Runnable{
		
		/**
		 * The message is obtained when the task is built and is sent once: what 0 after a download
		 * of more than zero bytes, what 1 after any exception. A download that returns zero bytes
		 * sends nothing, so no final notification or broadcast follows.
		 */
		Message message = handler.obtainMessage();
		@Override
		public void run() {
			message.what = 0;
			try {
				if(!downloadDir.exists()) downloadDir.mkdirs();

				if(!apkFile.exists()) apkFile.createNewFile();

				long downSize = downloadFile(downloadUrl,apkFile);

				if(downSize > 0) handler.sendMessage(message);
			} catch (Exception e) {
				e.printStackTrace();
				message.what = 1;
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * The extra keys must match what DownBroadcastReceiver reads, including the "progess"
	 * spelling, and a receiver has to register for this action string to get these updates.
	 */
	public void sendResult(String result,int progress) {
		Intent intent = new Intent("org.load.action.MSG");
		intent.putExtra("result", result);
		intent.putExtra("progess", progress);
		super.sendBroadcast(intent);
	}
}
