package dialog;

import android.content.Context;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * The app's message, confirm and progress dialog, built on SweetAlertDialog. The alert types are
 * SweetAlertDialog's: 0 normal, 1 error, 2 success, 3 warning, 4 custom image, 5 progress.
 * The setters are SweetAlertDialog's, overridden only to return MessageDialog so that chains keep
 * their type.
 */
public class MessageDialog extends SweetAlertDialog {

    /** A button listener that receives the MessageDialog itself. */
    public interface DialogClickListener extends OnSweetClickListener {
        void onClick(MessageDialog dialog);

        @Override
        default void onClick(SweetAlertDialog dialog) {
            onClick((MessageDialog) dialog);
        }
    }

    public MessageDialog(Context context, int alertType) {
        super(context, alertType);
    }

    @Override
    public MessageDialog setTitleText(String text) {
        super.setTitleText(text);
        return this;
    }

    @Override
    public MessageDialog setContentText(String text) {
        super.setContentText(text);
        return this;
    }

    @Override
    public MessageDialog setConfirmText(String text) {
        super.setConfirmText(text);
        return this;
    }

    @Override
    public MessageDialog setCancelText(String text) {
        super.setCancelText(text);
        return this;
    }

    @Override
    public MessageDialog setConfirmClickListener(OnSweetClickListener listener) {
        super.setConfirmClickListener(listener);
        return this;
    }

    @Override
    public MessageDialog setCancelClickListener(OnSweetClickListener listener) {
        super.setCancelClickListener(listener);
        return this;
    }

    /** Applies a style to the dialog's theme. Call it before show(): the window reads its attributes then. */
    public void setStyle(int styleRes) {
        getContext().getTheme().applyStyle(styleRes, true);
    }

    /** Sets the confirm button's background. Call it after show(): the button exists from then on. */
    public void setConfirmButtonBackground(int resId) {
        View button = findViewById(cn.pedant.SweetAlert.R.id.confirm_button);
        if (button != null) {
            button.setBackgroundResource(resId);
        }
    }
}
