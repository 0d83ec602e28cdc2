/*
 * Runs on the UI thread once a registration request returns: it closes the progress dialog, parses
 * the decrypted reply, and shows either a success dialog whose OK button finishes the activity or
 * a failure alert.
 */
package com.yx.activitys;

import android.text.TextUtils;

import com.yx.infos.ResultMessage;

class RegisterResultTask implements Runnable {
    final RegisterTask registerTask;
    final String response;

    RegisterResultTask(RegisterTask registerTask, String response) {
        this.registerTask = registerTask;
        this.response = response;
    }

    @Override
    public void run() {
        registerTask.activity.dismissProgressDialog();

        ResultMessage result = ResultMessage.getResultMessage(response);

        // Only code 200 counts as success; every other code shows the server's error message, or a
        // fixed fallback text when that message is null or empty.
        if (result.getCode() == 200) {
            registerTask.activity.buildAlertDialog("注册成功",
                    "\n用户名：" + registerTask.username +
                            "\n\n密码：" + registerTask.password +
                            "\n\n建议截图保存", "确定", new DialogOkListener(this), null, null).show();
        } else {
            String errorMessage = result.getErrorMessage();
            if (!TextUtils.isEmpty(errorMessage)) {
                registerTask.activity.showAlert("注册失败", errorMessage);
            } else {
                registerTask.activity.showAlert("注册失败", "账号注册失败，请稍后重新。\n如需帮助请联系在线客服（9:00~22:00）");
            }
        }
    }
}
