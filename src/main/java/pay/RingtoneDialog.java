/*
 * Offers the three uses of a sound as a radio group from the dialog_ringtone layout. A confirm or
 * cancel tap hands the dialog to that button's listener, which reads getCheckedId and compares it
 * with the R.id values. The buttons do not dismiss the dialog themselves.
 */
package pay;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;

import com.solvavio.audiocut.R;

/**
 * Asks what to set a sound as: phone ringtone (R.id.rb_set_ringtone, preselected), alarm
 * (R.id.rb_set_alarm) or notification sound (R.id.rb_set_notify).
 */
public class RingtoneDialog extends Dialog implements View.OnClickListener {

    public interface ButtonClickListener {
        void onClick(RingtoneDialog dialog);
    }

    private RadioGroup rg_ringtone;
    private Button btn_cancel;
    private Button btn_confirm;

    private ButtonClickListener positiveListener;
    private ButtonClickListener negativeListener;

    public RingtoneDialog(Context context) {
        super(context);
    }

    public RingtoneDialog setPositiveListener(ButtonClickListener listener) {
        this.positiveListener = listener;
        return this;
    }

    public RingtoneDialog setNegativeListener(ButtonClickListener listener) {
        this.negativeListener = listener;
        return this;
    }

    /** The id of the checked option, or -1 when none is checked or the dialog was not shown. */
    public int getCheckedId() {
        // Before onCreate the group is null, hence -1, the same value RadioGroup reports when
        // nothing is checked.
        return rg_ringtone == null ? -1 : rg_ringtone.getCheckedRadioButtonId();
    }

    @Override
    public void onClick(View v) {
        // A tap on a button with no listener set is ignored.
        if (v == btn_confirm && positiveListener != null) {
            positiveListener.onClick(this);
        } else if (v == btn_cancel && negativeListener != null) {
            negativeListener.onClick(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ringtone);

        rg_ringtone = findViewById(R.id.rg_ringtone);
        btn_cancel = findViewById(R.id.btn_cancel);
        btn_confirm = findViewById(R.id.btn_confirm);

        // The listener fields are read at tap time, so listeners set before or after show() both
        // take effect.
        btn_cancel.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
    }
}
