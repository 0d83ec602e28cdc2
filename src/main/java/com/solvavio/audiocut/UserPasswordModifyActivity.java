/*
 * Lets a logged-in user who has a username change their password. onCreate binds the views, and
 * checkLogin closes the screen if there is no stored user or username. On submit, the three inputs
 * are validated locally, a non-cancelable loading dialog is shown, and app.modifyPassword is
 * called. Its callback closes the loading dialog and shows either an error dialog or a success
 * dialog that ends the screen.
 */
package com.solvavio.audiocut;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.hjq.toast.ToastUtils;
import com.solvavio.bean.UserInfoBean;
import com.solvavio.util.FileUtils;
import com.umeng.analytics.MobclickAgent;

import dialog.MessageDialog;

import app.callback.UploadCallback;

public class UserPasswordModifyActivity extends AppCompatActivity implements View.OnClickListener {
   
    MyApplication app;
    
    EditText oldPasswordInput;
    EditText newPasswordInput;
    EditText confirmPasswordInput;

    ConstraintLayout submitLayout;
    
    CheckBox showPasswordCheckBox;
    
    ImageButton backButton;
    
    UserInfoBean user;

    /**
     * Progress dialog shown while the change request is running; showLoadingDialog replaces it and
     * closeDialog dismisses it.
     */
    MessageDialog loadingDialog;

    /**
     * The back key and outside touches cannot dismiss this dialog; its confirm button is the only
     * way out and also closes this screen.
     */
    public void showSuccessDialog(String title,String content) {
       Dialog dialog= new MessageDialog(this,MessageDialog.NORMAL_TYPE).setTitleText(title).setContentText(content).setConfirmText("确定").setConfirmClickListener(new MessageDialog.DialogClickListener() {
            @Override
            public void onClick(MessageDialog dialog) {
                dialog.dismiss();
                finish();
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void closeDialog(){
        // Does nothing when no loading dialog was ever created or it is already dismissed.
        if (loadingDialog!=null&&loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }
    
    public void init()
    {
        backButton = findViewById(R.id.btn_back);
        oldPasswordInput = findViewById(R.id.old_password_input);
        newPasswordInput = findViewById(R.id.new_password_input);
        confirmPasswordInput = findViewById(R.id.confirm_password_input);
        showPasswordCheckBox = findViewById(R.id.show_password_check_box);
        submitLayout = findViewById(R.id.submit_layout);
        
        backButton.setOnClickListener(this);
        submitLayout.setOnClickListener(this);
        showPasswordCheckBox.setOnClickListener(this);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            default:
                break;
        }
    }
    
    @Override
    public void onClick(View v)
    {
        if(v == backButton)
        {
            finish();
        }
        else if(v == showPasswordCheckBox)
        {
            // Switches all three fields together between visible-password and masked-password
            // input.
            if(showPasswordCheckBox.isChecked())
            {
                oldPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                newPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                confirmPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
            else
            {
                oldPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                newPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                confirmPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            // Changing the input type can move the cursor, so each field's cursor is put back at
            // the end of its text.
            oldPasswordInput.setSelection(oldPasswordInput.getText().length());
            newPasswordInput.setSelection(newPasswordInput.getText().length());
            confirmPasswordInput.setSelection(confirmPasswordInput.getText().length());
        }
        else if(v == submitLayout)  //提交
        {
            final String oldPassword = oldPasswordInput.getText().toString();
            final String newPassword = newPasswordInput.getText().toString();
            final String confirmPassword = confirmPasswordInput.getText().toString();

            // Checks run in order and only the first failing one is reported: old password
            // non-empty, new and confirm lengths each between 6 and 16 inclusive, both equal, and
            // new different from old; for example a 5-character new password stops at the second
            // check even if the confirmation does not match.
            if(FileUtils.isEmpty(oldPassword))
            {
                ToastUtils.show("旧密码不能为空！");
            }
            else if(newPassword .length() < 6 || newPassword.length() > 16)
            {
                ToastUtils.show("输入错误！新密码长度要求在6到16个字符之间");
            }
            else if(confirmPassword.length() < 6 || confirmPassword.length() > 16)
            {
                ToastUtils.show("输入错误！确认密码长度要求在6到16个字符之间");
            }
            else if(!newPassword.equals(confirmPassword))
            {
                ToastUtils.show("确认密码与新密码输入不一致!");
            }
            else if(oldPassword.equals(newPassword))
            {
                ToastUtils.show("新密码不能与旧密码相同！");
            }
            else
            {
                // Not cancelable, so the dialog stays up until the callback closes it.
                showLoadingDialog("修改中...", false);
                
              app.modifyPassword(oldPassword, newPassword, new UploadCallback() {
                  private void handleFailure(String errorMessage) {
                      closeDialog();
                      showFailed("修改失败",errorMessage);
                  }

                  private void handleSuccess(String password) {
                      closeDialog();
                      // The success message shows the stored username and the password passed to
                      // the callback.
                      showSuccessDialog("修改成功", "用户名：" + user.getUsername() + "\n新密码：" + password + "\n建议截图保存！");
                  }

                  @Override
                  public void onFailure(String errorMessage) {
                      // Both callbacks hand their work to runOnUiThread, so dialog handling runs
                      // on the UI thread whichever thread calls back.
                      runOnUiThread(() -> handleFailure(errorMessage));
                  }

                  @Override
                  public void onSuccess(String password) {
                      runOnUiThread(() -> handleSuccess(password));
                  }
              });
            }
        }
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_password_modify);
        app = MyApplication.getInstance();

        init();

        checkLogin();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);;

    }

    public void showFailed(String title,String content) {
       Dialog dialog= new MessageDialog(this,MessageDialog.ERROR_TYPE).setTitleText(title).setContentText(content).setConfirmText("确定").setConfirmClickListener(new MessageDialog.DialogClickListener() {
            @Override
            public void onClick(MessageDialog dialog) {
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    public void showLoadingDialog(String title,boolean isCancelable)
    {
        // Any dialog still showing is dismissed first so only one loading dialog is tracked at a
        // time.
        if (loadingDialog!=null&&loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        loadingDialog = new MessageDialog(this,MessageDialog.PROGRESS_TYPE).setTitleText(title);
        loadingDialog.show();
        loadingDialog.setCancelable(isCancelable);
    }

    public void checkLogin(){
        user = app.getUserInfo();
        // The screen requires an account with a username; a null user or username shows a prompt
        // and closes the screen, which handleSuccess relies on when it reads the username.
        if(user == null || user.getUsername() == null)
        {
            ToastUtils.show("请先登录！");
            finish();
        }
    }
    
    
}
