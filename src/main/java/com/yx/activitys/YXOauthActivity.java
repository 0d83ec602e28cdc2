/*
 * Presents a login screen that offers WeChat OAuth, QQ OAuth and account/password login, then
 * hands the outcome back to the caller through setResult and finish. For WeChat, startWxLogin
 * sends an authorization request, and WXLoginReceiver catches the returned code as a broadcast.
 * handleWxCode then exchanges that code for a token and user info over HTTP on a worker thread.
 * For QQ, onActivityResult forwards the Tencent result to QqLoginListener, which chains token,
 * user info and union-id lookups with 500 ms delays posted on handler2. Account login posts an
 * encrypted request on a worker thread and handles the decrypted reply on the UI thread. Successes
 * and cancels end in finishWithResult, failures are reported through the static loginListener, and
 * onResume runs a watchdog that treats a still-showing spinner as a failed authorization.
 */
package com.yx.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.tencent.connect.UnionInfo;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.Constants;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.yx.R;
import com.yx.base.BaseActivity;
import com.yx.infos.LoginRecord;
import com.yx.infos.AccessTokenInfo;
import com.yx.infos.OpenIdRequest;
import com.yx.infos.AccountLoginRequest;

import java.util.List;

import d5.BaseRequest;

import app.util.AppStorage;
import app.util.CacheStore;
import app.util.CryptoHelper;
import app.util.ToastUtil;

import app.pay.CommonData;
import app.pay.WxOauth2Token;
import app.pay.WxPayConfig;
import app.pay.WxUserInfo;

import app.pay2.PayConfig;
import app.pay2.QQOauthToken;
import app.pay2.QQUserInfo;

import payment.sdk.PaySdk;

import util.AppUtils;
import app.common.CryptoUtil;
import common.EncryptUtils;
import util.PrefsUtils;

import types.AgreementType;
import types.LoginStatus;
import paytype.PayType;

import callback.LoginCallback;
import callback.ResultCallback;

public class YXOauthActivity extends BaseActivity {
    /**
     * Replaced by each showLoadingDialog call; whether it is still showing is what the onResume
     * watchdog uses to decide that an authorization never came back.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by whichever login button was pressed, just before its flow starts. It goes into the
     * result extras and prefs, so a close or back press before any choice reports wx.
     */
    private PayType payType = PayType.wx;
    /**
     * Static and assigned from outside; every use is null-checked, and onDestroy clears it.
     */
    public static LoginCallback loginListener;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private WXLoginReceiver wxReceiver;
    private WxPayConfig wxConfig;
    /**
     * Secret from the launching intent, used only in the WeChat code-for-token exchange.
     */
    private String secret;
    /**
     * Passed to the register screen's intent.
     */
    private String registerCode;
    private PayConfig qqConfig;
    /**
     * Kept so onActivityResult can forward the Tencent result to the same listener that started
     * the login.
     */
    private QqLoginListener qqListener;
    /**
     * Created in startQqLogin; QqLoginListener stores the openid and token on it before building
     * QQToken.
     */
    private Tencent tencent;

    private ImageView wxIcon;
    private TextView appNameView;
    private ImageButton closeButton;

    private EditText usernameInput;
    private EditText passwordInput;
    private CheckBox showPasswordCheckBox;
    private CheckBox rememberPasswordCheckBox;
    private TextView registerButton;
    /**
     * Built on the thread that creates the activity, so its delayed posts run there; the QQ chain
     * and the resume watchdog both use it.
     */
    Handler handler2 = new Handler();
    private ConstraintLayout yxLoginButton;
    private ConstraintLayout wxLoginButton;
    private ConstraintLayout qqLoginButton;
    private ConstraintLayout inputLayout;
    private CheckBox agreeCheckBox;
    private TextView privacyView;
    private TextView protocolView;
    /**
     * Starts true and is toggled by onPause/onResume, so the watchdog only fires while the screen
     * is in front.
     */
    private boolean paused = true;
    private Button findPasswordButton;

    /**
     * If the package lookup fails, the name and icon keep their layout defaults and bindViews
     * still runs.
     */
    private void initViews() {
        wxIcon = findViewById(R.id.wx_oauth_icon);
        appNameView = findViewById(R.id.wx_oauth_appName);
        PackageManager packageManager = getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            appNameView.setText(packageManager.getApplicationLabel(applicationInfo));
            wxIcon.setImageDrawable(packageManager.getApplicationIcon(applicationInfo));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        bindViews();
    }

    /**
     * Called from the receiver on the main thread, so the HTTP work moves to a new thread. The
     * toast codes mark the stage that failed: -1 empty code, -2 token, -3 user info. Only -2 and
     * -3 also call notifyFailure.
     */
    private void handleWxCode(final String wxCode) {
        if (!TextUtils.isEmpty(wxCode)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Waits 500 ms before each of the two requests.
                    AppUtils.sleep(500);
                    WxOauth2Token token = fetchWxAccessToken(secret, wxCode);
                    // Both openid and access token must be non-empty before the user-info request
                    // is made.
                    if (token != null && !TextUtils.isEmpty(token.getOpenid()) && !TextUtils.isEmpty(token.getAccessToken())) {
                        AppUtils.sleep(500);
                        WxUserInfo userInfo = fetchWxUserInfo(token.getAccessToken(), token.getOpenid());
                        // A user info without a union id counts as a failure, even when it parsed.
                        if (userInfo != null && !TextUtils.isEmpty(userInfo.getUnionId())) {
                            finishWithResult(LoginStatus.success, token, userInfo);
                        } else {
                            showToast("授权登录失败：-3");
                            notifyFailure("Get wx userInfo failed");
                        }
                    } else {
                        showToast("授权登录失败：-2");
                        notifyFailure("Get wx token failed");
                    }
                }
            }).start();
        } else {
            showToast("授权登录失败：-1");
        }
    }

    /**
     * Runs on the UI thread because it touches dialogs and views. A null parse of the reply means
     * a network alert, code 200 means success, and any other code shows a copyable diagnostic
     * dialog.
     */
    private void handleYxLogin(final String yxUtils, final String username, final String password, final CacheStore cacheStore, final int errIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                com.yx.infos.UserInfo userInfo = com.yx.infos.UserInfo.getYXUserInfo(yxUtils);
                if (userInfo != null) {
                    if (userInfo.getCode() == 200) {
                        boolean isRememberPwd = rememberPasswordCheckBox.isChecked();
                        // Stores the credentials encoded with CryptoUtil, or blanks them, so that
                        // restoreSavedAccount refills the form only for a remembered login.
                        if (isRememberPwd) {
                            PrefsUtils.putString(activity, "yx_nk", CryptoUtil.encode(username));
                            PrefsUtils.putString(activity, "yx_np", CryptoUtil.encode(password));
                        } else {
                            PrefsUtils.putString(activity, "yx_nk", "");
                            PrefsUtils.putString(activity, "yx_np", "");
                        }
                        PrefsUtils.putBoolean(activity, "yx_remember_record", isRememberPwd); //记住密码
                        PrefsUtils.putInt(activity, "yx_login_model_id", userInfo.getAccountModelId());
                        PrefsUtils.putLong(activity, "yx_login_active_date", userInfo.getActiveDate()); //最近一次登录时间
                        String time = AppUtils.formatDate(userInfo.getActiveDate(), "yyyy-MM-dd HH:mm:ss");
                        PrefsUtils.putString(activity, "yx_login_time", time); //最近一次登录时间
                        // Account login has no OAuth token, so an empty AccessTokenInfo fills the
                        // result's "oauth2Token" slot.
                        AccessTokenInfo oauth2Token = new AccessTokenInfo();
                        finishWithResult(LoginStatus.success, oauth2Token, userInfo);
                    } else {
                        String msg = userInfo.getErrorMessage();
                        // Builds a record from the open id and model id; its description is
                        // appended to the error text so the user can copy it for support.
                        OpenIdRequest request = OpenIdRequest.create(activity, PaySdk.getOpenId(activity));
                        final LoginRecord record = LoginRecord.create(activity, request.openId, request.systemModelId);
                        if (!TextUtils.isEmpty(msg)) {
                            // Only failures that carry a server message raise the counter. Trace:
                            // an absent counter reads as 1, the first failure stores 2, and the
                            // fifth stores 6, so the next loginWithYx sees 6 > 5 and blocks.
                            cacheStore.putInt("yx_err_index", errIndex + 1, 60); //错误登录次数累加1
                            msg = msg + "\n-----------\n" + record.describe(activity, userInfo.getCode(), username);
                        } else {
                            msg = "网络连接异常，请稍后再试。\n-----------\n" + record.describe(activity, userInfo.getCode(), username);
                        }
                        // Final copy of the message for use inside the listener.
                        final String s = msg;
                        // The "复制信息" button copies the full message to the clipboard; "确定" only
                        // closes the dialog.
                        buildAlertDialog("登录失败", msg + "\n请复制信息，再联系在线客服。", "确定", null, "复制信息", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtils.copyToClipboard(activity, s);
                                ToastUtil.show(activity, "复制成功", Toast.LENGTH_SHORT);
                            }
                        }).show();
                    }
                } else {
                    showAlert("登录失败", "网络连接错误，请检查网络。");
                }
            }
        });
    }

    /**
     * Does nothing when no dialog exists or it is already hidden, so every result path can call it
     * unconditionally.
     */
    private void dismissLoadingDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Appends the token and openid as query parameters to the user-info URL; a failed request or
     * parse comes back as whatever getWXUserInfo returns, and handleWxCode treats null as failure.
     */
    private WxUserInfo fetchWxUserInfo(String accessToken, String openId) {
        String accessUrl = WxPayConfig.USERINFO;
        accessUrl = accessUrl + "?access_token=" + accessToken + "&openid=" + openId;
        String userInfoStr = AppUtils.httpGet(accessUrl);
        return WxUserInfo.getWXUserInfo(userInfoStr);
    }

    /**
     * Reads the launch extras; a missing extra leaves its field null, which startWxLogin and
     * startQqLogin then dereference for the appid.
     */
    private void init() {
        wxConfig = (WxPayConfig) getIntent().getSerializableExtra("wxConfig");
        secret = getIntent().getStringExtra("secret");
        qqConfig = (PayConfig) getIntent().getSerializableExtra("qqConfig");
        registerCode = getIntent().getStringExtra("registerCode");
    }

    /**
     * Authorization-code grant that combines the appId from the CommonData singleton with the
     * secret from the intent and the code from WeChat.
     */
    private WxOauth2Token fetchWxAccessToken(String secret, String code) {
        String accessUrl = WxPayConfig.ACCESS_TOKEN;
        CommonData res = CommonData.getInstance();
        accessUrl = accessUrl + "?appid=" + res.appId + "&secret=" + secret + "&code=" + code + "&grant_type=authorization_code";
        String oauth2TokenStr = AppUtils.httpGet(accessUrl);
        return WxOauth2Token.getWXOauth2Token(oauth2TokenStr);
    }

    /**
     * The "loginType" extra defaults to 0, which shows every login option.
     */
    private void bindViews() {
        int check = getIntent().getIntExtra("loginType", 0);
        closeButton = findViewById(R.id.wx_oauth_close);
        yxLoginButton = findViewById(R.id.wx_oauth_yx_button);
        wxLoginButton = findViewById(R.id.wx_oauth_wx_button);
        qqLoginButton = findViewById(R.id.wx_oauth_qq_button);
        inputLayout = findViewById(R.id.wx_oauth_input_layout);
        usernameInput = findViewById(R.id.wx_oauth_username);
        passwordInput = findViewById(R.id.wx_oauth_pwd);
        showPasswordCheckBox = findViewById(R.id.wx_oauth_pwd_checkBox);
        rememberPasswordCheckBox = findViewById(R.id.wx_oauth_remember_pwd);
        findPasswordButton = findViewById(R.id.wx_oauth_find_pwd);
        registerButton = findViewById(R.id.wx_oauth_register_button);
        agreeCheckBox = findViewById(R.id.wx_oauth_agree_checkBox);
        privacyView = findViewById(R.id.wx_oauth_privacy);
        protocolView = findViewById(R.id.wx_oauth_protocol);

        // Must run after the lookups above, because it sets the visibility of those views.
        applyLoginTypeVisibility(check);

        wxLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the three login buttons is gated on the agreement checkbox first, then
                // on its own preconditions.
                if (agreeCheckBox.isChecked()) {
                    if (CryptoUtil.isWeChatInstalled(activity)) {
                        // payType is set before the flow starts so that finishWithResult reports
                        // this channel.
                        payType = PayType.wx;
                        startWxLogin();
                    } else {
                        ToastUtil.show(activity, "未安装微信", Toast.LENGTH_SHORT);
                    }
                } else {
                    ToastUtil.show(activity, "请阅读并勾选下方协议", Toast.LENGTH_SHORT);
                }
            }
        });
        qqLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (agreeCheckBox.isChecked()) {
                    if (CryptoUtil.isQqInstalled(activity)) {
                        payType = PayType.qq;
                        startQqLogin();
                    } else {
                        ToastUtil.show(activity, "未安装QQ", Toast.LENGTH_SHORT);
                    }
                } else {
                    ToastUtil.show(activity, "请阅读并勾选下方协议", Toast.LENGTH_SHORT);
                }
            }
        });


        // Privacy and protocol taps are only forwarded to the listener as events; this screen
        // opens nothing itself.
        privacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginListener != null) {
                    loginListener.onLoginEvent(AgreementType.privacy);
                }
            }
        });
        protocolView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginListener != null) {
                    loginListener.onLoginEvent(AgreementType.protocol);
                }
            }
        });
        // Both fields accept only the characters listed in restrictInputCharset.
        restrictInputCharset(usernameInput);
        restrictInputCharset(passwordInput);
        restoreSavedAccount();
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setInputType resets the cursor, so the selection is saved first. The names are
                // swapped (s holds the end, e the start), which makes setSelection(e, s) restore
                // the same range.
                int s = passwordInput.getSelectionEnd();
                int e = passwordInput.getSelectionStart();
                int type = InputType.TYPE_CLASS_TEXT;
                // Checked shows the text through the visible-password variation; unchecked masks
                // it again.
                if (isChecked) {
                    type |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_VARIATION_NORMAL;
                } else {
                    type |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }
                passwordInput.setInputType(type);
                passwordInput.setSelection(e, s);
            }
        });

        yxLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (agreeCheckBox.isChecked()) {
                    payType = PayType.yx;
                    loginWithYx();
                } else {
                    ToastUtil.show(activity, "请阅读并勾选下方协议", Toast.LENGTH_SHORT);
                }
            }
        });

        // The find-password button is hidden and its handler does nothing.
        findPasswordButton.setVisibility(View.GONE);
        findPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the register screen; a returned username fills the username field with the
                // cursor at its end and clears the password.
                Intent intent = PaySdk.createRegisterIntent(activity, null, registerCode);
                startActivityForResult(intent, new ResultCallback() {
                    @Override
                    public void onResult(Intent data) {
                        String username = data.getStringExtra("username");
                        if (!TextUtils.isEmpty(username)) {
                            passwordInput.setText("");
                            usernameInput.setText(username);
                            usernameInput.setSelection(username.length());
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });

            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing reports a cancel through the normal result path.
                finishWithResult(LoginStatus.cancel, null, null);
            }
        });
    }

    /**
     * Builds a fresh non-cancelable spinner on each call. Its "取消" button has an empty handler, so
     * a tap only closes the dialog; any login request already running keeps going and its result
     * is still handled.
     */
    private void showLoadingDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在登录，请稍等...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        progressDialog.show();
    }

    /**
     * Checks the failure lockout, validates lengths, then sends the login request off the UI
     * thread.
     */
    private void loginWithYx() {
        final CacheStore cacheStore = CacheStore.getDefault(activity);
        // A missing counter reads as 1, meaning no recorded failures.
        final int errIndex = cacheStore.getInt("yx_err_index", 1);
        if (errIndex > 5) {
            showAlert("登录限制", "登录失败超过：" + errIndex + "次。\n请5分钟后再尝试登录");
            return;
        }
        final String username = usernameInput.getText().toString();
        final String password = passwordInput.getText().toString();
        // Both fields must be 6 to 16 characters. For example, a 5-character username goes
        // straight to the "输入有误！" toast without any request.
        if (username.length() >= 6 && username.length() <= 16 && password.length() >= 6 && password.length() <= 16) {
            showLoadingDialog();
            BaseRequest accountLoginRequest = AccountLoginRequest.create(activity, username, password);
            final String json = accountLoginRequest.serialize(accountLoginRequest);
            // The first argument later passed to postForm comes from CryptoUtil.decode of this
            // embedded constant.
            final String key = CryptoUtil.decode("R0lIRUhFSEFES0NQQ1BIR0dEQ09IS0dJR0ZIREdOQ09HREdQR05DUEdER1BHTkdOR1BHT0NQR01HUEdIR0pHT0ZQR0JHREdER1BIRkdPSEVDT0dLSERIQQ==");
            // The JSON is encrypted on the UI thread before the worker starts, so the worker only
            // does network and decryption.
            final String enc = EncryptUtils.encrypt(activity, json);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String dec = EncryptUtils.postForm(key, enc);
                    // Decrypts the reply with CryptoHelper's default IV and key; handleYxLogin
                    // deals with a result it cannot parse.
                    final String yxUtils = CryptoHelper.decryptAes(dec, CryptoHelper.defaultIv, CryptoHelper.defaultKey);
                    AppUtils.sleep(500);
                    handleYxLogin(yxUtils, username, password, cacheStore, errIndex);
                }
            }).start();
        } else {
            showToast("输入有误！");
        }
    }

    /**
     * Reports a failure without finishing the screen, so the user can retry another way.
     */
    final void notifyFailure(String reason) {
        if (loginListener != null) {
            loginListener.onFailure(reason);
        }
    }


    /**
     * DigitsKeyListener accepts typed or pasted characters only if they appear in this string; all
     * others are dropped.
     */
    private void restrictInputCharset(EditText editText) {
        String acceptedChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                "^[`~!@#\\$%^&*()_\\\\-+=<>?:\\\"{},.\\\\\\\\/;'\\\\[\\\\]]\\$";
        editText.setKeyListener(DigitsKeyListener.getInstance(acceptedChars));
    }

    /**
     * Always sets RESULT_OK; the real outcome travels in the "loginType" extra, and on cancel the
     * token and user info are null. Posting to the UI thread lets worker threads and SDK callbacks
     * call it.
     */
    private void finishWithResult(final LoginStatus loginStatus, final AccessTokenInfo serializable, final com.yx.infos.UserInfo userInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                Intent data = new Intent();
                Bundle extras = new Bundle();
                extras.putSerializable("payType", payType);
                extras.putSerializable("oauth2Token", serializable);
                extras.putSerializable("userInfo", userInfo);
                extras.putSerializable("loginType", loginStatus);
                data.putExtras(extras);
                // The encoded open id and platform name are saved only when a user was obtained,
                // so a cancel leaves the previous values.
                if (userInfo != null) {
                    String openId = CryptoUtil.encode(userInfo.getOpenId());
                    PrefsUtils.putString(activity, "oid", openId);
                    PrefsUtils.putString(activity, "yx_login_platform", payType.name());
                }
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * Chain: onComplete, then 500 ms, then handleQqToken sets the credentials on tencent, then 500
     * ms, then the user-info request. Its listener waits 500 ms and calls fetchQqUnionId, which
     * finishes on success.
     */
    class QqLoginListener implements IUiListener {

        private void handleQqToken(final Object response) {
            final QQOauthToken token = QQOauthToken.getQQOauth2Token(response.toString());
            if (token != null && !TextUtils.isEmpty(token.getOpenid()) && !TextUtils.isEmpty(token.getAccessToken())) {
                // tencent must hold the openid and token before getQQToken, because the UserInfo
                // and UnionInfo requests are built from that QQToken.
                tencent.setOpenId(token.getOpenid());
                // The expiry is passed as a string.
                tencent.setAccessToken(token.getAccessToken(), String.valueOf(token.getExpiresIn()));
                final QQToken qqToken = tencent.getQQToken();
                handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetchQqUserInfo(token, qqToken);
                    }
                }, 500);
            } else {
                // A response without an openid or token stops the chain with code -101.
                showToast("授权登录失败：-101");
                notifyFailure("Get qq token failed");
            }
        }

        /**
         * Combines the earlier user-info response with the union-id reply; success needs a
         * non-empty avatar URL, openid and union id.
         */
        final void fetchQqUnionId(final Object response, final QQToken qqToken, final QQOauthToken token) {
            UnionInfo unionInfo = new UnionInfo(activity, qqToken);
            unionInfo.getUnionId(new IUiListener() {
                @Override
                public void onComplete(Object o) {
                    com.yx.infos.UserInfo info = QQUserInfo.getQQUserInfo(response.toString(), o.toString());
                    if (info != null && !TextUtils.isEmpty(info.getAvatarUrl()) &&
                            !TextUtils.isEmpty(info.getOpenId()) && !TextUtils.isEmpty(info.getUnionId())) {
                        finishWithResult(LoginStatus.success, token, info);
                    } else {
                        showToast("授权登录失败：-103");
                        notifyFailure("Get qq unionInfo failed");
                    }
                }

                // Errors here notify the listener, but a cancel only shows a toast.
                @Override
                public void onError(UiError uiError) {
                    showToast("登录失败：-3");
                    notifyFailure(uiError.errorMessage);
                }

                @Override
                public void onCancel() {
                    showToast("登录取消：-3");
                }
            });
        }

        private void fetchQqUserInfo(final QQOauthToken token, final QQToken qqToken) {
            UserInfo userInfo = new UserInfo(activity, qqToken);
            userInfo.getUserInfo(new QqUserInfoListener(qqToken, token));
        }

        /**
         * Cancelling the QQ authorization itself is reported as a failure.
         */
        @Override
        public void onCancel() {
            showToast("登录取消：-1");
            notifyFailure("Click qq cancel");
        }

        @Override
        public void onComplete(final Object response) {
            // The token response is handled 500 ms later on handler2 instead of inside the SDK
            // callback.
            handler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleQqToken(response);
                }
            }, 500);
        }

        @Override
        public void onError(UiError error) {
            showToast("登录失败：-1");
            notifyFailure(error.errorMessage);
        }

        /**
         * Carries both tokens from the user-info step to the union-id step; its onError and
         * onCancel only show a toast and do not call notifyFailure.
         */
        class QqUserInfoListener implements IUiListener {
            private final QQToken qqToken;
            private final QQOauthToken token;

            QqUserInfoListener(QQToken qqToken, QQOauthToken token) {
                this.qqToken = qqToken;
                this.token = token;
            }

            @Override
            public void onComplete(Object o) {
                // A non-null user-info response is passed on after 500 ms; null stops with -102.
                if (o != null) {
                    handler2.postDelayed(new DeliverUserInfoTask(o), 500);
                } else {
                    showToast("授权登录失败：-102");
                    notifyFailure("Get qq userInfo failed");
                }
            }

            @Override
            public void onError(UiError uiError) {
                showToast("登录失败：-2");
            }

            @Override
            public void onCancel() {
                showToast("登录取消：-2");
            }

            /**
             * Passes the user-info response as the first argument of fetchQqUnionId, which parses
             * it together with the union-id reply.
             */
            class DeliverUserInfoTask implements Runnable {
                private final Object userInfo;

                DeliverUserInfoTask(Object userInfo) {
                    this.userInfo = userInfo;
                }

                @Override
                public void run() {
                    fetchQqUnionId(userInfo, qqToken, token);
                }
            }
        }
    }

    /**
     * Everything is hidden first, then each digit switches one option on. Example: 13 splits to
     * "1" and "3", which shows WeChat and the input form and leaves QQ gone. Digits other than 1
     * to 3 are ignored, and the input layout uses INVISIBLE, so it keeps its space when hidden.
     */
    private void applyLoginTypeVisibility(int loginType) {
        qqLoginButton.setVisibility(View.GONE);
        wxLoginButton.setVisibility(View.GONE);
        inputLayout.setVisibility(View.INVISIBLE);
        if (loginType == 0) {
            wxLoginButton.setVisibility(View.VISIBLE);
            qqLoginButton.setVisibility(View.VISIBLE);
            inputLayout.setVisibility(View.VISIBLE);
        } else {
            // 每一位数字代表一种登录方式：1 微信，2 QQ，3 账号密码
            String[] list = AppStorage.splitChars(String.valueOf(loginType));
            for (String s : list) {
                if (s.equals("1")) wxLoginButton.setVisibility(View.VISIBLE);
                if (s.equals("2")) qqLoginButton.setVisibility(View.VISIBLE);
                if (s.equals("3")) inputLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Decodes the remembered account and password. The remember box is checked only when a
     * password was stored.
     */
    private void restoreSavedAccount() {
        String account = PrefsUtils.getString(activity, "yx_nk");
        String password = PrefsUtils.getString(activity, "yx_np");
        if (!TextUtils.isEmpty(account)) {
            account = CryptoUtil.decode(account);
            usernameInput.setText(account);
        }
        if (!TextUtils.isEmpty(password)) {
            password = CryptoUtil.decode(password);
            passwordInput.setText(password);
            rememberPasswordCheckBox.setChecked(true);

            // Once the user clears the restored password, the show-password checkbox is made
            // visible.
            passwordInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    int len = s.length();
                    if (len == 0) {
                        showPasswordCheckBox.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    private void registerReceiver() {
        wxReceiver = new WXLoginReceiver();
        // The action carries CommonData's accessToken as a suffix, so only broadcasts built with
        // the same value match.
        IntentFilter intentFilter = new IntentFilter("wx_login_" + CommonData.getInstance().accessToken);
        // On API 33 and above, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this
        // receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(wxReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(wxReceiver, intentFilter);
        }
    }

    /**
     * Also dismisses the spinner, so each failure toast ends the loading state; it can be called
     * from any thread.
     */
    final void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                ToastUtil.show(activity, msg, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Shows the spinner, then starts the Tencent login with the "get_user_info" scope; the result
     * comes back through onActivityResult.
     */
    private void startQqLogin() {
        showLoadingDialog();
        tencent = Tencent.createInstance(qqConfig.appid, this);
        qqListener = new QqLoginListener();
        tencent.login(this, "get_user_info", qqListener);
    }

    /**
     * The code from this request is expected back as a broadcast caught by WXLoginReceiver; the
     * spinner stays up until then or until the resume watchdog fires.
     */
    private void startWxLogin() {
        showLoadingDialog();
        IWXAPI api = WXAPIFactory.createWXAPI(this, wxConfig.appid);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "snsapi_userinfo";
        api.sendReq(req);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the QQ login request is forwarded to the Tencent SDK, together with the listener
        // created in startQqLogin.
        if (requestCode == Constants.REQUEST_LOGIN) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Called on the UI thread, runOnUiThread runs the task at once, so the result is set and
        // finish is called before super.onBackPressed.
        finishWithResult(LoginStatus.cancel, null, null);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init must run before initViews, because the click handlers read the extras it loads; the
        // receiver is registered last.
        super.onCreate(savedInstanceState);
        setLightStatusBar();
        setContentView(R.layout.activity_wx_oauth);
        init();
        initViews();
        registerReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wxReceiver != null) {
            unregisterReceiver(wxReceiver);
        }
        // Clears the static listener so no callback outlives this screen.
        loginListener = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        // Watchdog: after 1.5 s and again after another 1.5 s, both checks need the screen resumed
        // and the spinner showing. For example, returning from WeChat without authorizing means no
        // broadcast, so about 3 s later the spinner closes and "WX oauth failed" is reported, for
        // QQ as well.
        super.onResume();
        paused = false;
        // 回到页面后加载框仍在显示，视为授权失败
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!paused && progressDialog != null && progressDialog.isShowing()) {

                    handler2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!paused && progressDialog != null && progressDialog.isShowing()) {
                                dismissLoadingDialog();
                                notifyFailure("WX oauth failed");
                            }
                        }
                    }, 1500);
                }

            }
        }, 1500);
    }

    /**
     * On API 23 and above, switches the status bar to dark icons.
     */
    public void setLightStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public class WXLoginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without an action is ignored, and the action is compared again because
            // the accessToken suffix is read at receive time.
            if (action == null) return;
            if (action.equals("wx_login_" + CommonData.getInstance().accessToken)) {
                String code = intent.getStringExtra("code");
                handleWxCode(code);
            }
        }
    }
}
