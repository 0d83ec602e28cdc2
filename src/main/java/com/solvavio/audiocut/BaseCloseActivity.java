/*
 * Provides a base activity that closes itself when a broadcast with action
 * "receiver_action_finish_a" arrives, plus two membership checks that subclasses call before batch
 * or multi-audio work. The receiver is created and registered in onCreate and unregistered in
 * onDestroy, so a subclass that overrides these must call super. Each check returns true when it
 * blocked the action and showed an upsell dialog, and false when the caller may proceed.
 */
package com.solvavio.audiocut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import dialog.MessageDialog;

public class BaseCloseActivity extends AppCompatActivity {

    /**
     * Created in onCreate and kept for the activity's lifetime; onDestroy unregisters it only when
     * it is non-null.
     */
    private FinishReceiver finishReceiver;

    /**
     * 通知关闭广播
     */
    private class FinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents with any other action are ignored, so only this action closes the activity.
            if ("receiver_action_finish_a".equals(intent.getAction())) {
                finish();
            }
        }
    }

    private void registerFinishReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("receiver_action_finish_a");
        // Registered on this activity's context, so it receives broadcasts only while this
        // instance is between onCreate and onDestroy.
        registerReceiver(finishReceiver, filter);
    }

    /**
     * Returns true when it blocked the action. For example, fileCount 2 for a non-VIP user shows
     * the dialog and returns true; fileCount 1 returns false for anyone; a VIP user gets false for
     * any count.
     */
    protected boolean checkVipForBatch(int fileCount) {
        if (fileCount > 1 && !MyApplication.getInstance().isVip()) {
            MessageDialog vipDialog = new MessageDialog(this, MessageDialog.CUSTOM_IMAGE_TYPE).setTitleText("批量处理是会员功能")
                    .setContentText("批量处理可一次导出多个文件，开通会员后不限数量处理和保存。").setConfirmText("开通").
                    setConfirmClickListener(new MessageDialog.DialogClickListener() {

                        @Override
                        public void onClick(MessageDialog dialog) {
                            // Confirm opens PayActivity. The caller has already received true, so
                            // the blocked operation is not resumed after paying.
                            Intent intent = new Intent(BaseCloseActivity.this, PayActivity.class);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    }).setCancelText("取消").setCancelClickListener(new MessageDialog.DialogClickListener() {
                @Override
                public void onClick(MessageDialog dialog) {
                    dialog.dismiss();
                }
            });
            vipDialog.setCustomImage(R.mipmap.icon_dialog_vip);
            vipDialog.setCanceledOnTouchOutside(true);
            vipDialog.show();
            vipDialog.setConfirmButtonBackground(R.drawable.bg_confirm_button);
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver must exist before registerFinishReceiver runs, because registerReceiver is
        // given this field.
        finishReceiver = new FinishReceiver();
        registerFinishReceiver();
    }

    protected boolean checkVipForMultiAudio(int fileCount)
    {
        // The free limit here is three: a non-VIP user with fileCount 3 passes, and fileCount 4 is
        // blocked with the dialog.
        if (fileCount > 3 && !MyApplication.getInstance().isVip()) {
            MessageDialog vipDialog = new MessageDialog(this, MessageDialog.CUSTOM_IMAGE_TYPE).setTitleText("多音频处理是会员功能")
                    .setContentText("普通用户最多添加3个音频，开通会员后可不限数量处理。")
                    .setConfirmText("开通").
                    setConfirmClickListener(new MessageDialog.DialogClickListener() {

                        @Override
                        public void onClick(MessageDialog dialog) {
                            Intent intent = new Intent(BaseCloseActivity.this, PayActivity.class);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    }).setCancelText("取消").setCancelClickListener(new MessageDialog.DialogClickListener() {
                @Override
                public void onClick(MessageDialog dialog) {
                    dialog.dismiss();
                }
            });
            vipDialog.setCustomImage(R.mipmap.icon_dialog_vip);
            vipDialog.setCanceledOnTouchOutside(true);
            vipDialog.show();
            vipDialog.setConfirmButtonBackground(R.drawable.bg_confirm_button);
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
        }
        super.onDestroy();
    }

}
