/*
 * Shows a non-cancelable dialog for entering a redemption code. Its submit button is handled by
 * RedeemClickListener, and its close button only dismisses the dialog. The spinner and the alert
 * dialog are both passed to the listener, so RedeemResultTask can dismiss both once the reply
 * arrives.
 */
package app.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.yx.R;

import callback.ConvertListener;

public class RedeemDialog {

    /**
     * Not cancelable by back press or outside touch, so the user cannot hide it while the query
     * runs; RedeemResultTask dismisses it.
     */
    private static ProgressDialog createProgressDialog(Activity activity) {
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage("验证中...");
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        return progress;
    }

    /**
     * ersamKey becomes the listener's prefix, the start of the request that RedeemQueryTask
     * appends the encoded code to.
     */
    public static void showRedeemDialog(Activity activity, float amount, String ersamKey, ConvertListener converter) {
        final ProgressDialog progressDialog = createProgressDialog(activity);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.wx_input_dialog, null);
        final EditText codeInput = dialogView.findViewById(R.id.wx_convert_editText);
        Button submitButton = dialogView.findViewById(R.id.wx_convert_button);
        Button closeButton = dialogView.findViewById(R.id.wx_convert_close);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        submitButton.setOnClickListener(new RedeemClickListener(codeInput, activity, amount, progressDialog, ersamKey, dialog, converter));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
