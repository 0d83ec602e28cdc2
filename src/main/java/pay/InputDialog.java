/*
 * Shows a title and a single text field prefilled with the given text, with the keyboard up. A
 * confirm or cancel tap passes the dialog to that button's listener, which reads getInputText and
 * must dismiss the dialog, since the buttons do not close it.
 */
package pay;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solvavio.audiocut.R;

/** A one-line text input dialog (rename, new name) with cancel and confirm buttons. */
public class InputDialog extends Dialog implements View.OnClickListener {

    public interface ButtonClickListener {
        void onClick(InputDialog dialog);
    }

    private final String title;
    /**
     * Initial value of the field; null leaves the field empty.
     */
    private final String text;

    private EditText et_input;
    private Button btn_cancel;
    private Button btn_confirm;

    private ButtonClickListener positiveListener;
    private ButtonClickListener negativeListener;

    public InputDialog(Context context, String title, String text) {
        super(context);
        this.title = title;
        this.text = text;
    }

    public InputDialog setPositiveListener(ButtonClickListener listener) {
        this.positiveListener = listener;
        return this;
    }

    public InputDialog setNegativeListener(ButtonClickListener listener) {
        this.negativeListener = listener;
        return this;
    }

    /** The text in the field, or the initial text before the dialog is shown. */
    public String getInputText() {
        // Before onCreate the field does not exist, so the initial text, possibly null, is
        // returned.
        return et_input == null ? text : et_input.getText().toString();
    }

    @Override
    public void onClick(View v) {
        // Each button calls only its own listener, and a missing listener makes the tap do
        // nothing.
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
        setContentView(R.layout.dialog_input);

        TextView tv_title = findViewById(R.id.tv_title);
        et_input = findViewById(R.id.et_input);
        btn_cancel = findViewById(R.id.btn_cancel);
        btn_confirm = findViewById(R.id.btn_confirm);

        tv_title.setText(title);
        if (text != null) {
            et_input.setText(text);
            // Puts the cursor after the prefilled text so that typing appends, e.g. at position 4
            // after "song".
            et_input.setSelection(text.length());
        }
        et_input.requestFocus();
        // Together with the focus on the field above, asks for the keyboard to show when the
        // window appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        btn_cancel.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
    }
}
