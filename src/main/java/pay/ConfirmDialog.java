/*
 * Shows a title, a message and up to three buttons in a custom layout, then sends each button
 * click to the listener set for that button. The constructors and chained setters only store text
 * and listeners in fields, and onCreate copies them into the inflated views. Values must therefore
 * be set before the dialog is first shown. A button whose text is null is hidden. Clicks never
 * close the dialog by themselves, so a listener has to call dismiss when it wants the dialog
 * closed.
 */
package pay;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.solvavio.audiocut.R;

public class ConfirmDialog extends Dialog implements View.OnClickListener {

    /**
     * Callback for one button; it receives this dialog so the listener can dismiss it or read its
     * state.
     */
    public interface ButtonListener {
        void onButtonClick(ConfirmDialog dialog) ;
    }

    private String title;
    /**
     * Kept as a CharSequence rather than a String so a Spanned message reaches the TextView with
     * its spans intact.
     */
    private CharSequence message;
    
    /**
     * Assigned only in onCreate, so they stay null until the dialog has been shown once.
     */
    private Button btn_postive;
    private Button btn_negative;
    private Button btn_neutral;
    
    private String positiveText;
    private String negativeText;
    /**
     * Final because no setter exists for it; a neutral button only appears when neutral text is
     * passed to the six-argument constructor.
     */
    private final String neutralText;
    
    private final Context context;

    private ButtonListener neutralListener;
    private ButtonListener positiveListener;
    private ButtonListener negativeListener;

    /**
     * Stores values only; nothing is inflated here, and null texts mean the matching buttons stay
     * hidden.
     */
    public ConfirmDialog(Context context, final String title, final String message, final String positive_text, final String neg_text, final String neutral_text) {
        super(context);

        this.context = context;
        this.title = title;
        this.message = message;
        this.positiveText = positive_text;
        this.negativeText = neg_text;
        this.neutralText = neutral_text;
    }

    public ConfirmDialog(Context context, final String title, final String message, final String positive_text, final String neg_text) {
        this(context, title, message, positive_text, neg_text, null);
    }

    /**
     * Every text is null, so all three buttons are hidden unless setters supply text before the
     * dialog is shown.
     */
    public ConfirmDialog(Context context) {
        this(context, null, null, null, null, null);
    }

    public ConfirmDialog setTitleText(String title) {
        this.title = title;
        return this;
    }

    /** A Spanned message keeps its ClickableSpans live. */
    public ConfirmDialog setMessageText(CharSequence message) {
        this.message = message;
        return this;
    }

    /**
     * Wraps a plain View.OnClickListener in a ButtonListener and passes the positive button view
     * to it, so callers do not need this class's callback type.
     */
    public ConfirmDialog setPositiveButton(String text, final View.OnClickListener listener) {
        this.positiveText = text;
        return setPositiveListener(new ButtonListener() {
            @Override
            public void onButtonClick(ConfirmDialog dialog) {
                // The button field is read at click time, so it is already set from onCreate by
                // then.
                listener.onClick(dialog.btn_postive);
            }
        });
    }

    public ConfirmDialog setNegativeButton(String text, final View.OnClickListener listener) {
        this.negativeText = text;
        return setNegativeListener(new ButtonListener() {
            @Override
            public void onButtonClick(ConfirmDialog dialog) {
                listener.onClick(dialog.btn_negative);
            }
        });
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before the int cast; for example 180dp at density
     * 2.0 gives 360.5, which becomes 360.
     */
    private int dpToPx(float dp) {
        return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public ConfirmDialog setNeutralListener(ButtonListener listener) {
        this.neutralListener = listener;
        return this;
    }

    public ConfirmDialog setPositiveListener(ButtonListener listener) {
        this.positiveListener = listener;
        return this;
    }

    public ConfirmDialog setNegativeListener(ButtonListener listener) {
        this.negativeListener = listener;
        return this;
    }

    /**
     * All three buttons share this handler; the view identity picks the listener, and a button
     * with no listener ignores the click.
     */
    @Override
    public void onClick(final View v) {
        if (v == btn_postive && positiveListener != null) {
            positiveListener.onButtonClick(this);
        } else if (v == btn_negative && negativeListener != null) {
            negativeListener.onButtonClick(this);
        } else if (v == btn_neutral && neutralListener != null) {
            neutralListener.onButtonClick(this);
        }
    }

    /**
     * Runs once per dialog instance and copies the stored texts into the views, so setters called
     * after the first show do not reach the screen.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, because window features cannot be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        final View mainView = View.inflate(this.context, com.solvavio.audiocut.R.layout.ym_layout_alert, null);
        this.setContentView(mainView);

        TextView tv_title = mainView.findViewById(com.solvavio.audiocut.R.id.tv_title);
        TextView tv_content = mainView.findViewById(R.id.tv_content);
        btn_postive = mainView.findViewById(com.solvavio.audiocut.R.id.btn_postive);
        btn_neutral = mainView.findViewById(com.solvavio.audiocut.R.id.btn_neutral);
        btn_negative = mainView.findViewById(com.solvavio.audiocut.R.id.btn_negative);

        tv_title.setText(this.title);
        tv_content.setText(this.message);
        // LinkMovementMethod makes ClickableSpans respond to taps; plain text gets
        // ScrollingMovementMethod instead, so a long message capped by the max height can still be
        // scrolled.
        tv_content.setMovementMethod(this.message instanceof Spanned ? LinkMovementMethod.getInstance() : ScrollingMovementMethod.getInstance());
        // Caps the message at 180dp, converted for the screen density.
        tv_content.setMaxHeight(dpToPx(180));
        btn_postive.setText(this.positiveText);
        btn_neutral.setText(this.neutralText);
        btn_negative.setText(this.negativeText);
        // A button without text is not offered.
        btn_postive.setVisibility(this.positiveText == null ? View.GONE : View.VISIBLE);
        btn_neutral.setVisibility(this.neutralText == null ? View.GONE : View.VISIBLE);
        btn_negative.setVisibility(this.negativeText == null ? View.GONE : View.VISIBLE);

        // Listeners are attached even to hidden buttons, but a GONE view cannot be clicked.
        btn_postive.setOnClickListener(this);
        btn_neutral.setOnClickListener(this);
        btn_negative.setOnClickListener(this);
    }
}
