/*
 * Lists the fixed output formats as radio buttons built in onCreate and checks the one matching
 * the current format. A confirm or cancel tap goes to the listener set for that button, which
 * reads the choice back with getSelectedFormat. Neither button dismisses the dialog itself, so the
 * listeners must call dismiss.
 */
package pay;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.solvavio.audiocut.R;

/** Chooses the output audio format; the current one is preselected. */
public class FormatDialog extends Dialog implements View.OnClickListener {

    public interface OnFormatClickListener {
        void onClick(FormatDialog dialog);
    }

    /**
     * The order here is the order of the buttons, and each entry is also the text a button shows
     * and the value getSelectedFormat returns.
     */
    public static final String[] FORMATS = {"mp3", "m4a", "wav", "wma", "flac", "amr", "aac", "ac3", "aiff"};

    private final String currentFormat;

    private RadioGroup rg_format;
    private Button btn_cancel;
    private Button btn_confirm;

    private OnFormatClickListener positiveListener;
    private OnFormatClickListener negativeListener;

    public FormatDialog(Context context, String currentFormat) {
        super(context);
        this.currentFormat = currentFormat;
    }

    public FormatDialog setPositiveListener(OnFormatClickListener listener) {
        this.positiveListener = listener;
        return this;
    }

    public FormatDialog setNegativeListener(OnFormatClickListener listener) {
        this.negativeListener = listener;
        return this;
    }

    /** The checked format, or the current one when nothing is checked. */
    public String getSelectedFormat() {
        if (rg_format != null) {
            RadioButton checked = rg_format.findViewById(rg_format.getCheckedRadioButtonId());
            if (checked != null) {
                // Returns the lower-case text from FORMATS, so a current format of "MP3" comes
                // back as "mp3" once the dialog is shown. A current format not in the list leaves
                // nothing checked and is returned unchanged.
                return checked.getText().toString();
            }
        }
        return currentFormat;
    }

    @Override
    public void onClick(View v) {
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
        setContentView(R.layout.dialog_format);

        rg_format = findViewById(R.id.rg_format);
        btn_cancel = findViewById(R.id.btn_cancel);
        btn_confirm = findViewById(R.id.btn_confirm);

        for (String format : FORMATS) {
            RadioButton button = new RadioButton(getContext());
            // Buttons made in code have no id, and RadioGroup checks and reports its buttons by
            // id; without ids, check and getCheckedRadioButtonId would not work.
            button.setId(View.generateViewId());
            button.setText(format);
            button.setTextColor(getContext().getResources().getColor(R.color.dialog_content_text));
            rg_format.addView(button, new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
            // Case-insensitive, so "MP3" or "Mp3" preselects mp3.
            if (format.equalsIgnoreCase(currentFormat)) {
                rg_format.check(button.getId());
            }
        }

        btn_cancel.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
    }
}
