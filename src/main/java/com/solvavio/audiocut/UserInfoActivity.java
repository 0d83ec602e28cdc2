/*
 * Shows the current account's details and account actions, reading the logged-in user from the
 * application object and closing whenever no user is stored. onCreate initialises the cloud SDK,
 * inflates the layout, binds views and listeners in init, then fills them in updateView. Every row
 * click goes through onClick, which leads to logout, password change, account deletion, the
 * binding dialog or a hidden error-log share. Binding launches the register screen with
 * REQUEST_BIND_ACCOUNT. onActivityResult then writes the returned username into the shared user
 * field and saves it back to the application object.
 */
package com.solvavio.audiocut;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import com.facebook.drawee.view.SimpleDraweeView;
import com.hjq.toast.ToastUtils;
import com.solvavio.bean.UserInfoBean;
import com.solvavio.util.FileUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import pay.ConfirmDialog;

import dialog.MessageDialog;

import payment.sdk.PaySdk;

public class UserInfoActivity extends AppCompatActivity implements View.OnClickListener {

    // Must be non-negative, otherwise no result is delivered to onActivityResult
    private static final int REQUEST_BIND_ACCOUNT = 1;

    ImageView backButton;

    CardView logoutCard;

    RelativeLayout passwordLayout;

    RelativeLayout bindLayout;

    RelativeLayout errorLogLayout;

    SimpleDraweeView avatarView;

    TextView nicknameText;

    TextView loginTypeText;

    TextView userIdText;

    TextView usernameText;

    ImageView bindArrow;

    TextView vipText;

    RelativeLayout deleteAccountLayout;

    /**
     * Process-wide application object that holds the logged-in user and VIP state; every read and
     * write of the account on this screen goes through it.
     */
    MyApplication app;

    /**
     * Current account, reloaded from app in onResume and updateView; null means nobody is logged
     * in and the screen closes.
     */
    UserInfoBean user;

    /**
     * Time of the last counted tap on the error-log row, used to require taps less than 350 ms
     * apart.
     */
    long lastClickTime;

    /**
     * Number of quick consecutive taps on the error-log row; it is reset to 0 by updateView, by a
     * slow tap and after the log dialog opens.
     */
    int clickCount;

    /**
     * Clears the stored account in the application object and closes this screen; no server
     * request is made here.
     */
    public void logout() {
        app.setUserInfo(null);
        finish();
    }

    public void showBindDialog() {
        ConfirmDialog builder = new ConfirmDialog(this);
       builder.setTitleText("关于账号绑定").setMessageText("1.绑定注册账号，可以更方便的在多个手机登录。\n2.最多支持2台设备同时登录，VIP会员特权共享。\n3.卸载软件请先【退出登录】，否则会占用账号登录通道，导致无法登录。\n");

        // An account that already has a username only gets an acknowledgement button; otherwise
        // the dialog offers to open the register flow to bind one.
        if (FileUtils.isNotEmpty(user.getUsername())){
            builder .setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder.dismiss();
                }
            });
        }else {
            builder .setPositiveButton("去绑定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            builder.dismiss();
                            // Passes the account's open ID so the register screen can bind the new
                            // username to it; the result comes back in onActivityResult under
                            // REQUEST_BIND_ACCOUNT.
                            Intent registerIntent = PaySdk.createRegisterIntent(UserInfoActivity.this, user.getOpenId(), "no-code");
                            startActivityForResult(registerIntent, REQUEST_BIND_ACCOUNT);
                        }
                    })
                    .setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            builder.dismiss();
                        }
                    });
        }


        builder.show();

    }

    public void sendErrorLog() {
        // The log file is looked up in the application's data directory; if it is absent the user
        // only sees an error dialog.
        String path = FileUtils.resolveFilePath(MyApplication.dataDir, "errorlog.dat");

        if (FileUtils.fileExists(path)) {
            Dialog dialog = new MessageDialog(this, MessageDialog.WARNING_TYPE).setTitleText("发送错误日志文件").setContentText("确认要发送错误日志文件吗？").setConfirmText("确认").setCancelText("取消").setConfirmClickListener(new MessageDialog.DialogClickListener() {
                @Override
                public void onClick(MessageDialog dialog) {
                    dialog.dismiss();

                    File f = new File(path);
                    Intent shareIntent = new Intent();
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.setAction(Intent.ACTION_SEND);

                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //适配
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        uri = FileProvider.getUriForFile(UserInfoActivity.this, UserInfoActivity.this.getPackageName() + ".fileprovider", f);
                    } else {  //7.0以下
                        uri = Uri.fromFile(f);
                    }

                    shareIntent.setType("text/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "错误日志 ");
                    shareIntent.putExtra(Intent.EXTRA_TITLE, "错误日志 ");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "错误日志");
                    startActivity(Intent.createChooser(shareIntent, "发送错误日志"));
                }
            }).setCancelClickListener(new MessageDialog.DialogClickListener() {
                @Override
                public void onClick(MessageDialog dialog) {
                    dialog.dismiss();
                }
            });
            // Only the two buttons can close the confirmation, not the back key or an outside
            // touch.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            showFailed("提示", "暂无错误日志");
        }


    }

    public void init() {
        backButton = findViewById(R.id.back_button);

        logoutCard = findViewById(R.id.logout_card);
        errorLogLayout = findViewById(R.id.error_log_layout);

        bindLayout = findViewById(R.id.bind_layout);
        passwordLayout = findViewById(R.id.password_layout);
        avatarView = findViewById(R.id.avatar_view);
        bindArrow = findViewById(R.id.bang_arrow);

        nicknameText = findViewById(R.id.nickname_text);
        userIdText = findViewById(R.id.user_id_text);
        usernameText = findViewById(R.id.username_text);


        deleteAccountLayout = findViewById(R.id.delete_account_layout);
        loginTypeText = findViewById(R.id.login_type_text);
        vipText = findViewById(R.id.vip_text);

        backButton.setOnClickListener(this);
        deleteAccountLayout.setOnClickListener(this);
        errorLogLayout.setOnClickListener(this);
        logoutCard.setOnClickListener(this);
        passwordLayout.setOnClickListener(this);
        bindLayout.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Only the binding request is handled; a null data intent, such as when the register
        // screen closes without a result, changes nothing.
        switch ( requestCode ) {
            case REQUEST_BIND_ACCOUNT :
                if (data == null) {
                    break;
                }
                String username=data.getStringExtra("username");

                // An empty username leaves the account unchanged; a non-empty one updates the bean
                // and the label, hides the arrow, then saves the bean through app so later reads
                // see the binding.
                if (FileUtils.isNotEmpty(username)){
                    if (user!=null){
                        user.setUsername(username);
                        usernameText.setText("已绑定:"+username);
                        bindArrow.setVisibility(View.GONE);
                        app.setUserInfo(user);
                        ToastUtils.show(username);
                    }
                }
                break;

                default: break;
        }
    }

    @Override
    public void onClick(View v) {

        if (v == deleteAccountLayout) {
            Intent it = new Intent(this, DeleteUserInfoActivity.class);
            startActivity(it);

        } else if (v == logoutCard) {
            logout();
        } else if (v == passwordLayout) {
            Intent it = new Intent(this, UserPasswordModifyActivity.class);
            startActivity(it);
        } else if (v == backButton) {
            finish();
        } else if (v == errorLogLayout) {
            // Hidden trigger: taps 2 to 5 must each follow the previous counted tap within 350 ms,
            // and the next tap after reaching 5 opens the send dialog, so six quick taps in all; a
            // slower tap resets the count to 0 without counting itself.
            if (clickCount >= 5) {
                sendErrorLog();
                clickCount = 0;
            } else if (clickCount == 0) {
                lastClickTime = System.currentTimeMillis();
                ++clickCount;
            } else if (System.currentTimeMillis() - lastClickTime < 350) {
                lastClickTime = System.currentTimeMillis();
                ++clickCount;
            } else {
                clickCount = 0;
            }
        } else if (v == bindLayout) {
            showBindDialog();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = MyApplication.getInstance();
        // The cloud SDK is initialised before the layout is built and any account data is read.
        app.initCloudSdk();
        setContentView(R.layout.activity_user_info);
        init();
        updateView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // The user field is refreshed on every resume, so if the stored account was cleared while
        // another screen was on top this screen closes; the labels themselves are only filled by
        // updateView from onCreate.
        user = app.getUserInfo();
        if (user == null) {
            finish();
        }
    }

    public void showFailed(String title, String content) {
        Dialog dialog = new MessageDialog(this,MessageDialog.ERROR_TYPE).setTitleText(title).setContentText(content).setConfirmText("确定").setConfirmClickListener(new MessageDialog.DialogClickListener() {
            @Override
            public void onClick(MessageDialog dialog) {
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public void updateView() {
        clickCount = 0;
        user = app.getUserInfo();
        if (user == null) {
            finish();
        } else {
            avatarView.setImageURI(user.getAvatarUrl());
            nicknameText.setText(user.getNickname());
            // The displayed ID is the stored user ID plus 58765, for example stored ID 12 is shown
            // as 58777.
            int userId = 58765 + user.getUserId();
            userIdText.setText(userId + "");


            // The login source decides which rows appear: "wx" and "qq" accounts get the binding
            // row and no password row, "yx" accounts get the reverse; any other non-empty value
            // changes no visibility, and an empty one hides the login-type label.
            if (FileUtils.isNotEmpty(user.getOauthClient())) {
                if ("wx".equals(user.getOauthClient())){
                    loginTypeText.setText("微信");
                    bindLayout.setVisibility(View.VISIBLE);
                    passwordLayout.setVisibility(View.GONE);
                }else if ("qq".equals(user.getOauthClient())){
                    loginTypeText.setText("QQ");
                    bindLayout.setVisibility(View.VISIBLE);
                    passwordLayout.setVisibility(View.GONE);
                }else if ("yx".equals(user.getOauthClient())){
                    loginTypeText.setText("手机号");
                    bindLayout.setVisibility(View.GONE);
                    passwordLayout.setVisibility(View.VISIBLE);
                }

            } else {
                loginTypeText.setVisibility(View.GONE);
            }

            // The arrow on the binding row is shown only while no username is bound.
            if (FileUtils.isNotEmpty(user.getUsername())) {
                usernameText.setText(user.getUsername() + "");
                bindArrow.setVisibility(View.GONE);
            } else {
                usernameText.setText("");
                bindArrow.setVisibility(View.VISIBLE);

            }
            if (app.isVip()) {
                vipText.setText("VIP会员");
            } else {
                vipText.setText("普通用户");
            }
        }
    }
}
