/*
 * Runs one share request. init reads shareType and its extras from the launching intent, asks the
 * shared ShareManager to show the channel dialog, and passes itself in as the ShareListener.
 * Results are forwarded to the static shareListener, and the activity then finishes. If the user
 * comes back with a share started but no result yet, a 300 ms timeout reports failure unless a
 * success arrives first. onDestroy releases the manager.
 */
package com.yx.share;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.yx.R;
import com.yx.infos.ShareImage;

import payment.sdk.PaySdk;

import y4.ShareChannel;
import y4.ShareType;

import z4.ShareListener;

public class YXShareActivity extends AppCompatActivity implements ShareListener {
    /**
     * Static so a caller can assign it before launch. onDestroy resets it to null, so it must be
     * set again for each share.
     */
    public static ShareListener shareListener;

    private final Handler handler = new Handler();
    private ProgressDialog waitDialog;
    /**
     * Set by onShareStart and cleared on success or failure; onResume checks it to decide whether
     * to start the timeout.
     */
    private boolean waitingForResult;

    /**
     * Reports failure when no result has arrived within the delay posted in onResume.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(timeoutTask);
            onFailure("Not Select Share App.");
        }
    };

    private void showWaitDialog() {
        waitDialog = new ProgressDialog(this);
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitDialog.setMessage("等待响应...");
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setButton(DialogInterface.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Finishes without calling the listener; onDestroy then dismisses the dialog and
                // releases the manager.
                finish();
            }
        });
        waitDialog.show();
    }

    private void sendShareBroadcast(ShareManager manager) {
        String name = manager.getShareAction();
        Intent intent = new Intent();
        intent.putExtra(name, true);
        intent.setAction(name);
        sendBroadcast(intent);
    }

    private void init() {
        setTitle("");
        ShareManager manager = PaySdk.getShareManager(this);

        ShareType shareType = (ShareType) getIntent().getSerializableExtra("shareType");
        // An unknown or missing shareType shows no dialog, but the broadcast below is still sent.
        if (shareType == ShareType.text) {
            manager.shareText(this, getIntent().getStringExtra("description"), this);
        } else if (shareType == ShareType.url) {
            manager.shareUrl(this, getIntent().getStringExtra("url"), getIntent().getStringExtra("title"),
                    getIntent().getStringExtra("description"), (ShareImage) getIntent().getSerializableExtra("imageResource"), this);
        } else if (shareType == ShareType.image) {
            manager.shareImage(this, (ShareImage) getIntent().getSerializableExtra("imageResource"), this);
        } else if (shareType == ShareType.emoji) {
            manager.shareEmoji(this, (ShareImage) getIntent().getSerializableExtra("imageResource"), this);
        }
        sendShareBroadcast(manager);
    }

    @Override
    public void onSuccess(ShareChannel shareChannel) {
        waitingForResult = false;
        handler.removeCallbacks(timeoutTask);
        if (shareListener != null) {
            shareListener.onSuccess(shareChannel);
        }
        finish();
    }

    @Override
    public void onShareStart(ShareChannel shareChannel) {
        waitingForResult = true;
        if (shareListener != null) {
            shareListener.onShareStart(shareChannel);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PaySdk.getShareManager(this).handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.wx_bottom_in, 0);
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
        shareListener = null;
        PaySdk.getShareManager(this).release();
    }

    @Override
    public void onFailure(String errorMessage) {
        waitingForResult = false;
        if (shareListener != null) {
            shareListener.onFailure(errorMessage);
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: the user leaves for WeChat and comes back, so onResume posts the timeout. If
        // the WeChat broadcast reaches onSuccess within 300 ms, the timeout is removed; otherwise
        // onFailure reports "Not Select Share App.".
        if (waitingForResult) {
            handler.postDelayed(timeoutTask, 300);
            showWaitDialog();
        }
    }
}
