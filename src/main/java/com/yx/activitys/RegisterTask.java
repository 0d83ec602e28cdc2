/*
 * Background job for one registration request: it sends the encrypted payload, decrypts the reply
 * with CryptoHelper's default key and IV, waits half a second, then hands the result to
 * RegisterResultTask on the UI thread.
 */
package com.yx.activitys;

import app.util.CryptoHelper;

import util.AppUtils;
import common.EncryptUtils;

class RegisterTask implements Runnable {
    final YXRegisterActivity activity;
    final String decoded, token, username, password;

    RegisterTask(YXRegisterActivity activity, String decoded, String token, String username, String password) {
        this.activity = activity;
        this.decoded = decoded;
        this.token = token;
        this.username = username;
        this.password = password;
    }

    @Override
    public void run() {
        String data = EncryptUtils.postForm(decoded, token);

        String result = CryptoHelper.decryptAes(data, CryptoHelper.defaultIv, CryptoHelper.defaultKey);
        AppUtils.sleep(500L);

        activity.runOnUiThread(new RegisterResultTask(this, result));
    }
}
