/*
 * Runs off the UI thread: it sends a request made of the prefix, the encoded code and package
 * parameters. It then waits 1.5 seconds and posts the response to RedeemResultTask on the UI
 * thread.
 */
package app.share;

import android.net.Uri;

import app.util.AppStorage;

import util.AppUtils;

class RedeemQueryTask implements Runnable {
    final RedeemClickListener clickListener;
    final String code;

    RedeemQueryTask(RedeemClickListener listener, String code) {
        this.clickListener = listener;
        this.code = code;
    }

    @Override
    public void run() {
        // Uri.encode escapes the code, so characters such as spaces or ampersands cannot change
        // the request's structure.
        String payload = clickListener.prefix + Uri.encode(code) + AppStorage.getPackageParams(clickListener.activity);
        String response = AppUtils.httpGet(payload);
        AppUtils.sleep(1500L);
        clickListener.activity.runOnUiThread(new RedeemResultTask(this, response));
    }
}
