/*
 * Runs the account-deletion screen. init wires the back button and the delete button; deletion
 * needs the agreement checkbox ticked and a network connection, then a confirmation dialog, which
 * VIP users must confirm a second time. deleteAccount posts the user's openId on a worker thread
 * and reports back through handler messages: what 1 for success, what 2 for failure, with obj
 * holding any server error text. On the main thread, handler closes the shared loadingDialog, then
 * either clears the app's user info and finishes or shows an error dialog.
 */
package com.solvavio.audiocut;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.media.NetworkUtil;

import com.solvavio.bean.UserInfoBean;
import com.solvavio.util.FileUtils;
import com.solvavio.util.VoiceUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;
import org.json.JSONTokener;

import dialog.MessageDialog;

/**
 * 删除用户信息
 */

public class DeleteUserInfoActivity extends AppCompatActivity {

    ImageView backButton;
    CheckBox agreeCheckBox;
    Button deleteButton;

    /**
     * Taken once from the application in onCreate; deleteAccount returns without doing anything
     * when it is null.
     */
    UserInfoBean userInfo;
    /**
     * Shared by showLoadingDialog and closeDialog; it holds only the most recently shown progress
     * dialog.
     */
    MessageDialog loadingDialog;
    MyApplication app;

    /**
     * Does the network call on a new thread, off the main thread. Results reach the UI only
     * through handler messages, never by a return value.
     */
    public void deleteAccount()
    {
        if (userInfo == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                super.run();

                // Values match the handler's cases: 1 means success and 2 means failure. An empty
                // msg makes the handler fall back to its default error text.
                int result = 1;
                String msg = "";

                try {

                    // Built as a query fragment with a leading ampersand; it goes through
                    // app.buildSignedParams before posting.
                    String params = "&openId=" + userInfo.getOpenId() ;

                    // The raw response body is passed through VoiceUtil.decode before JSON
                    // parsing. The request also carries app.buildEncryptedToken() and uses the
                    // utf-8 charset.
                    String ret = VoiceUtil.decode(FileUtils.httpPost("https://vc.service.example/audiocut/delete_user_ready.jsp", app.buildSignedParams(params), null, null, app.buildEncryptedToken(), "utf-8"));
                    // A blank or whitespace-only decoded body counts as failure, with no server
                    // message.
                    if (TextUtils.isEmpty(ret.trim())) {
                        //返回数据为空即失败
                        result = 2;
                    } else {
                        JSONTokener jsonParser = new JSONTokener(ret);
                        JSONObject jsonObj = new JSONObject(jsonParser);
                        // A missing code defaults to 0 and so falls to the failure branch. For
                        // example, {"code":500,"errorMessage":"busy"} gives result 2 and msg
                        // "busy".
                        int code = jsonObj.optInt("code", 0);
                        switch (code) {
                            case 200:
                                result = 1;
                                handler.sendEmptyMessage(1);
                                break;
                            default:
                                msg = jsonObj.optString("errorMessage", "");
                                result = 2;
                                break;
                        }
                    }

                } catch (Exception e) {
                    // Network, decode and JSON errors all end here. msg stays empty, so the user
                    // sees the default error text.
                    result = 2;
                    e.printStackTrace();
                }

                Message message = new Message();
                message.what = result;
                message.obj = msg;
                handler.sendMessage(message);
            }
        }.start();
    }

    /**
     * Created during field initialisation, so it is bound to the looper of the thread that
     * constructs the activity. That makes handleMessage run on the main thread, where the dialogs
     * can be touched.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    closeDialog();
                    logoutAndFinish();
                    break;
                case 2:
                    String errorMsg = "服务器通信异常，请稍后再试";
                    // The server's errorMessage replaces the default only when it is non-empty.
                    if (!TextUtils.isEmpty((String) msg.obj)) {
                        errorMsg = (String)msg.obj;
                    }
                    closeDialog();
                    showFailed("通信异常", errorMsg);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Does nothing when no loading dialog exists or it is already hidden, so the handler can call
     * it in every case.
     */
    public void closeDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 初始化
     */
    public void init() {
        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        agreeCheckBox = findViewById(R.id.agree_checkbox);
        deleteButton = findViewById(R.id.delete_btn);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox is only read at click time; when it is unticked, a toast asks the
                // user to tick it first.
                if (agreeCheckBox.isChecked()) {
                    // Network availability is checked before any dialog, so an offline user never
                    // reaches the confirmation.
                    if (!NetworkUtil.isNetworkAvailable(DeleteUserInfoActivity.this)) {
                        showFailed("网络异常", "注销账号需要先链接好网络");
                        return;
                    }
                    MessageDialog confirmDialog = new MessageDialog(DeleteUserInfoActivity.this, MessageDialog.WARNING_TYPE).setTitleText("确定吗?")
                            .setContentText("将删除账户的全部信息！").setConfirmText("确定!")
                            .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                                @Override
                                public void onClick(MessageDialog dialog) {
                                    // For VIP users, the same dialog is rewritten in place with a
                                    // warning about losing VIP and a new confirm listener, so
                                    // deletion needs a second confirm. Non-VIP users proceed on
                                    // the first confirm.
                                    if (app.isVip()) {
                                        dialog.setTitleText("VIP会被删除!").setContentText("注意：您的个人信息包括VIP信息，删除后会失去VIP，且不可恢复。")
                                                .setConfirmText("确定")
                                                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                                                    @Override
                                                    public void onClick(MessageDialog dialog) {
                                                        dialog.dismiss();
                                                        // The non-cancelable progress dialog stays up until
                                                        // the handler's closeDialog removes it.
                                                        showLoadingDialog("正在删账号信息", false);
                                                        //删除用户信息
                                                        deleteAccount();
                                                    }
                                                });
                                    } else {
                                        dialog.dismiss();
                                        showLoadingDialog("正在删账号信息", false);
                                        //删除用户信息
                                        deleteAccount();
                                    }
                                }
                            });
                    confirmDialog.setCanceledOnTouchOutside(true);
                    confirmDialog.show();
                }
                else {
                    Toast.makeText(DeleteUserInfoActivity.this, "请先勾选【我已阅读并充分理解以上内容】", Toast.LENGTH_SHORT).show();
                }
            }
        });
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_ui_info);
        app = MyApplication.getInstance();
        // Captured only here; later changes to the app's user info are not seen by deleteAccount.
        userInfo = app.getUserInfo();
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume so the analytics agent records this screen's session.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    public void showFailed(String title, String msg) {
        MessageDialog dialog = new MessageDialog(DeleteUserInfoActivity.this, MessageDialog.ERROR_TYPE)
                .setTitleText(title).setContentText(msg).setConfirmText("确定").setConfirmClickListener(new MessageDialog.DialogClickListener(){

                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public void showLoadingDialog(String title, boolean hasCancel) {
        // Dismisses any earlier progress dialog so at most one is showing; cancelability is set
        // after show().
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new MessageDialog(this, MessageDialog.PROGRESS_TYPE).setTitleText(title);
        loadingDialog.show();
        loadingDialog.setCancelable(hasCancel);
    }

    public void logoutAndFinish()
    {
        // Clearing the app-wide user info logs the user out before the screen closes.
        app.setUserInfo(null);
        finish();
    }

}
