/*
 * Collects a phone-number username, password, email and an optional registration code, checks them
 * locally, and submits a serialized, encrypted RegisterRequest on a background thread. The intent
 * extras openId and registerCode configure the screen: a non-empty openId switches it to account
 * binding, and the value no-code hides the code field and skips the code check. doRegister shows a
 * blocking progress dialog before starting RegisterTask; RegisterResultTask later dismisses it
 * and, on success, DialogOkListener calls finishWithResult, which returns the username and bind
 * flag to the caller.
 */
package com.yx.activitys;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.yx.R;
import com.yx.base.BaseActivity;
import com.yx.infos.RegisterRequest;

import d5.BaseRequest;

import app.util.ToastUtil;
import app.util.AppStorage;

import util.AppUtils;
import app.common.CryptoUtil;
import common.EncryptUtils;

public class YXRegisterActivity extends BaseActivity {

    /**
     * A non-empty value switches the screen to binding mode and makes the isBind result extra
     * true.
     */
    private String openId;
    /**
     * Expected registration code; the literal no-code turns off the code requirement. initViews
     * overwrites it from the intent, so a missing extra makes it null.
     */
    private String registerCode = "";
    private ImageButton closeButton;
    private TextView titleView;
    private ConstraintLayout registerButton;
    private TextView registerButtonText;
    private EditText usernameInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private EditText emailInput;
    private EditText registerCodeInput;
    private TextView registerCodeLabel;
    /**
     * Created anew by each showProgressDialog call; dismissProgressDialog closes whichever dialog
     * was created last.
     */
    private ProgressDialog progressDialog;
    private ImageView iconView;
    private TextView appNameView;

    /**
     * Called from RegisterResultTask on the UI thread; the null check covers a call before any
     * dialog was created.
     */
    final void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 加载应用信息
     */
    private void loadAppInfo() {
        iconView = findViewById(R.id.yx_register_icon);
        appNameView = findViewById(R.id.yx_register_appName);
        try {
            PackageManager pm = getPackageManager();
            // Reads the label and icon of this app's own package; NameNotFoundException is
            // checked, so it is caught and logged, leaving both views unfilled.
            ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            appNameView.setText(pm.getApplicationLabel(appInfo));
            iconView.setImageDrawable(pm.getApplicationIcon(appInfo));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        openId = getIntent().getStringExtra("openId");
        registerCode = getIntent().getStringExtra("registerCode");

        closeButton = findViewById(R.id.yx_register_close);
        titleView = findViewById(R.id.yx_register_title);
        registerButton = findViewById(R.id.yx_register_button);
        registerButtonText = findViewById(R.id.yx_register_button_text);
        usernameInput = findViewById(R.id.yx_register_username);
        passwordInput = findViewById(R.id.yx_register_pwd);
        confirmPasswordInput = findViewById(R.id.yx_register_confirm_pwd);
        emailInput = findViewById(R.id.yx_register_email);
        registerCodeInput = findViewById(R.id.yx_register_code);
        registerCodeLabel = findViewById(R.id.yx_register_code_label);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegister();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YXRegisterActivity.this.finish();
            }
        });

        // Binding mode only relabels the title and button; validation and submission stay the
        // same, apart from openId being sent in the request.
        if (!TextUtils.isEmpty(openId)) {
            titleView.setText("绑定账号");
            registerButtonText.setText("立即绑定");
        }

        // A null registerCode fails this test, so the code field stays visible.
        if ("no-code".equals(registerCode)) {
            registerCodeInput.setVisibility(View.GONE);
            registerCodeLabel.setVisibility(View.GONE);
        } else {
            Spanned label = Html.fromHtml("注册码<small>(限时开放注册)</small>");

            registerCodeLabel.setText(label);
            registerCodeInput.setHint("注册码联系客服获取");
        }
    }

    /**
     * 显示进度对话框
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在注册，请稍等...");
        // Back press and outside touches cannot cancel it, so the dialog stays up until
        // RegisterResultTask dismisses it.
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
     * 尝试注册
     */
    private void attemptRegister() {
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        String repeatPassword = confirmPasswordInput.getText().toString();
        String email = emailInput.getText().toString();

        String code = registerCodeInput.getText().toString();
        // Passes when the typed code is non-empty and equals the expected one, or when the screen
        // is in no-code mode; with a null registerCode every typed code falls through to the
        // alert.
        if ((!TextUtils.isEmpty(code) && code.equals(registerCode)) || "no-code".equals(registerCode)) {

            // Lengths are checked before any format check: username, password and repeat must each
            // be 6 to 16 characters and the email at least 5, so a 5-character password gets the
            // generic message here.
            if (username.length() < 6 || username.length() > 16 ||
                    password.length() < 6 || password.length() > 16 ||
                    repeatPassword.length() < 6 || repeatPassword.length() > 16 ||
                    email.length() < 5) {
                showToast("输入有误！");
                return;
            }
            if (!AppStorage.isPhone(username)) {
                showToast("手机号码输入有误！");
                return;
            }
            if (!password.equals(repeatPassword)) {
                showToast("密码输入有误！");
                return;
            }
            if (AppUtils.isQqNumber(email)) {
                email += "@qq.com";
            }

            if (!AppStorage.isEmail(email)) {
                showToast("邮箱输入有误！");
                return;
            }

            // activity is inherited from BaseActivity; openId may be null or empty here, and zh-cn
            // is passed as a fixed value.
            BaseRequest registerInfo = RegisterRequest.create(activity, openId, username, password, email, "zh-cn");

            // serialize receives the request itself; doRegister encrypts the resulting string,
            // while the raw username and password travel along for the success dialog.
            doRegister(registerInfo.serialize(registerInfo), username, password);

            AppUtils.hideSoftInput(activity);
        } else {
            // A mismatched or missing code shows a dialog rather than a toast and leaves the form
            // as typed.
            buildAlertDialog("注册码不正确",
                    "注册码请联系在线客服获取。\n名额有限，先到先得。",
                    "确定", null, null, null).show();
        }
    }

    /**
     * 执行注册
     */
    private void doRegister(String data, final String username, final String password) {
        // A fixed encoded value is decoded on every call and becomes RegisterTask's first
        // argument, which postForm receives together with the encrypted payload.
        final String decoded = CryptoUtil.decode("R0lIRUhFSEFES0NQQ1BIR0dEQ09IS0dJR0ZIREdOQ09HREdQR05DUEdER1BHTkdOR1BHT0NQSENHRkdIR0pIREhFR0ZIQ0ZQR1BIQ0ZQR0NHSkdPR0VGUEdCR0RHREdQSEZHT0hFQ09HS0hESEE=");
        String encryptData = EncryptUtils.encrypt(activity, data);

        // The dialog is shown before the thread starts, so it already exists when
        // RegisterResultTask tries to dismiss it.
        showProgressDialog();

        // Network and decryption run off the UI thread; RegisterTask posts its result back with
        // runOnUiThread.
        new Thread(new RegisterTask(this, decoded, encryptData, username, password)).start();
    }

    /**
     * 完成注册并返回结果
     */
    final void finishWithResult(final String username) {
        // Posted through runOnUiThread so callers on any thread can use it; from DialogOkListener
        // it is already on the UI thread and runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("username", username);
                // isBind is true exactly when an openId was supplied; a null or empty openId gives
                // false.
                intent.putExtra("isBind", !(TextUtils.isEmpty(openId)));

                setResult(RESULT_OK, intent);
                YXRegisterActivity.this.finish();
            }
        });
    }

    /**
     * 显示提示消息
     */
    private void showToast(final String message) {
        // Wrapped in runOnUiThread so it works from any thread; called from attemptRegister, it
        // runs immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.show(activity, message, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * 初始化
     */
    private void init() {
        initViews();
    }

    /**
     * 设置浅色状态栏
     */
    public void setLightStatusBar() {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23 on; older versions keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= 23) {
            View decorView = getWindow().getDecorView();

            int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // Replaces all current system UI flags with this single flag.
            decorView.setSystemUiVisibility(option);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setLightStatusBar();

        // This must come before loadAppInfo and init, because both look up views with
        // findViewById, which returns null before a layout is set.
        setContentView(R.layout.activity_yx_register);
        loadAppInfo();

        init();
    }
}
