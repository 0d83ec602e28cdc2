/*
 * Handles the redemption reply on the UI thread. It closes both dialogs first, then counts only a
 * JSON reply with a positive price as a success and passes that price and the code to the
 * ConvertListener. A null or unparsable reply lands in the catch and shows a failure message.
 */
package app.share;

import android.widget.Toast;

import app.util.ToastUtil;

import org.json.JSONObject;

import util.PrefsUtils;

class RedeemResultTask implements Runnable {
    final RedeemQueryTask queryTask;
    final String result;

    RedeemResultTask(RedeemQueryTask task, String result) {
        this.queryTask = task;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            queryTask.clickListener.progressDialog.dismiss();
            queryTask.clickListener.alertDialog.dismiss();
            if (result.contains("price")) {
                JSONObject json = new JSONObject(result);
                // A missing price becomes 0 and is treated as not found; a non-numeric price
                // throws and ends in the failure toast.
                float price = Float.parseFloat(json.optString("price", "0"));
                if (price > 0.0F) {
                    ToastUtil.show(queryTask.clickListener.activity, "兑换成功", Toast.LENGTH_SHORT);
                    queryTask.clickListener.listener.onConverted(price, queryTask.code);
                    // Only codes not starting with ALWAYS are marked used, so RedeemClickListener
                    // rejects them next time while ALWAYS codes stay reusable.
                    if (!queryTask.code.startsWith("ALWAYS")) {
                        PrefsUtils.setUsed(queryTask.clickListener.activity, queryTask.code, true);
                    }
                    return;
                }
            }
            ToastUtil.show(queryTask.clickListener.activity, "兑换码不存在", Toast.LENGTH_SHORT);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(queryTask.clickListener.activity, "兑换失败", Toast.LENGTH_SHORT);
        }
    }
}
