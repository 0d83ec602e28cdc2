/*
 * Reacts to the download service's status broadcasts, which carry a "result" extra and, for
 * progress, a "progess" percentage. The progress dialog handed in at construction is updated on
 * "update" and dismissed on any other result. "success" then asks whether to install the
 * downloaded package and starts the system installer. Every other value, including the service's
 * "faild", offers to open a download web page instead.
 */
package com.solvavio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.core.content.FileProvider;

import com.solvavio.audiocut.MyApplication;
import com.solvavio.util.FileUtil;

import java.io.File;

import dialog.MessageDialog;
import pay.ConfirmDialog;

/**
 * 新版本软件更新前台界面
 */
public class DownBroadcastReceiver extends BroadcastReceiver {
    //进度条
    MessageDialog progressDialog;


    public DownBroadcastReceiver(MessageDialog progressDialog){
        this.progressDialog = progressDialog;
    }

    /**释放进度条**/
    public void dismissProgress(){
        // Setting the field to null after dismissing makes a second call do nothing.
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String result = intent.getStringExtra("result");
        if("success".equals(result)){
            //下载完成
            dismissProgress();

            ConfirmDialog addPop=new ConfirmDialog(context,"下载完成","安装包已下载完成，是否立即安装？","安装","取消");
            addPop.setNegativeListener(new ConfirmDialog.ButtonListener() {
                @Override
                public void onButtonClick(ConfirmDialog dlg) {
                    dlg.dismiss();
                }
            }).setPositiveListener(new ConfirmDialog.ButtonListener() {
                @Override
                public void onButtonClick(ConfirmDialog dlg) {
                    // The path uses the same "download" folder and "audiocut.apk" name that the
                    // download service passes to FileUtil, so it names the package the service
                    // just saved.
                    File apkFile = new File(FileUtil.getFilePath(FileUtil.appContext,"download","audiocut.apk"));
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri;
                    //判断版本是否在7.0以上
                    if (Build.VERSION.SDK_INT >= 24) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
                    } else uri = Uri.fromFile(apkFile);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    //安装程序
                    context.startActivity(intent);
                }
            });
            addPop.show();
            // With cancelling and outside touches turned off, the dialog closes only through its
            // two buttons.
            addPop.setCancelable(false);
            addPop.setCanceledOnTouchOutside(false);
        }else if("update".equals(result)){
            //下载更新
            int progress = intent.getIntExtra("progess",0);
            // The dialog is null here once a success or failure result has dismissed it, or if
            // none was passed in, so late progress broadcasts are ignored.
            if(progressDialog != null){
            	progressDialog.setContentText("下载中..."+progress+"%");
            }
        }else{
            //下载失败
            dismissProgress();

            ConfirmDialog alertBuilder = new ConfirmDialog(context);
            alertBuilder.setTitleText("下载失败").setMessageText("发生了异常，下载失败，点击跳转到网页下载！")
                    .setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertBuilder.dismiss();
                            // The fallback page opens in whichever app handles this URI for
                            // ACTION_VIEW.
                            Uri uri = Uri.parse(MyApplication.downloadPageUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(intent);
                        }
                    }).setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertBuilder.dismiss();
                        }
                    });
            alertBuilder.show();
            alertBuilder.setCancelable(false);
        }
    }
}
