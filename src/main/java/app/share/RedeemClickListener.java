/*
 * Validates a redemption code typed into the dialog and, if it passes local checks, starts a
 * background query. onClick rejects empty, too short, already used or wrongly prefixed codes, and
 * codes that ask for more than the paid amount. Otherwise it shows the spinner and hands itself to
 * RedeemQueryTask, whose result task later reads these fields.
 */
package app.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.util.ToastUtil;

import util.AppUtils;
import util.PrefsUtils;

import callback.ConvertListener;

final class RedeemClickListener implements View.OnClickListener {
    final EditText text;
    final Activity activity;
    final float amount;
    final ProgressDialog progressDialog;
    final String prefix;
    final AlertDialog alertDialog;
    final ConvertListener listener;

    RedeemClickListener(EditText text, Activity activity, float amount, ProgressDialog progressDialog, String prefix, AlertDialog alertDialog, ConvertListener listener) {
        this.text = text;
        this.activity = activity;
        this.amount = amount;
        this.progressDialog = progressDialog;
        this.prefix = prefix;
        this.alertDialog = alertDialog;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        String code = text.getText().toString();
        if (TextUtils.isEmpty(code)) {
            ToastUtil.show(activity, "兑换码不能为空", Toast.LENGTH_SHORT);
            return;
        }

        boolean used = PrefsUtils.isUsed(activity, code);
        // A code must start with ONE or ALWAYS and be longer than three characters; codes marked
        // in preferences by RedeemResultTask count as used.
        if (code.length() <= 3 || used || (!code.startsWith("ONE") && !code.startsWith("ALWAYS"))) {
            ToastUtil.show(activity, "兑换码不存在", Toast.LENGTH_SHORT);
            return;
        }

        if (code.contains("-")) {
            String[] parts = code.split("-");
            // For ONE-10-5-X, parts[2] is 5, so an amount of 3 is refused and 6 passes; codes with
            // fewer than four parts or a non-numeric third part skip this check.
            if (parts.length >= 4) {
                String priceStr = parts[2];
                if (AppUtils.isNumeric(priceStr)) {
                    float required = Float.parseFloat(priceStr);
                    if (required > amount) {
                        String message = "支付金额大于【" + required + "元】才符合要求";
                        AppUtils.showAlertDialog(activity, "兑换码不符合要求", message);
                        return;
                    }
                }
            }
        }

        progressDialog.show();
        new Thread(new RedeemQueryTask(this, code)).start();
    }
}
