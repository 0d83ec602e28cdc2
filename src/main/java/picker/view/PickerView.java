package picker.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.contrarywind.adapter.ArrayWheelAdapter;
import com.contrarywind.view.WheelView;

import java.util.List;

import picker.listener.OnOptionsSelectListener;

/**
 * A three-column option picker made by PickerViewBuilder. Each column is an independent list;
 * returnData reports the centred position of each column to the OnOptionsSelectListener.
 */
public class PickerView {
    private final Context context;
    private final View contentView;
    private final WheelView[] wheels;
    private final OnOptionsSelectListener selectListener;
    /** the dimmed backdrop holding contentView, when not in dialog mode */
    private FrameLayout overlay;
    private Dialog dialog;
    private boolean showing;

    public PickerView(Context context, View contentView, WheelView[] wheels, OnOptionsSelectListener listener,
                      boolean dialogMode, final boolean outsideCancelable) {
        this.context = context;
        this.contentView = contentView;
        this.wheels = wheels;
        this.selectListener = listener;
        if (dialogMode || !(context instanceof Activity)) {
            dialog = new Dialog(context);
            dialog.setContentView(contentView);
            dialog.setCanceledOnTouchOutside(outsideCancelable);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    showing = false;
                }
            });
        } else {
            overlay = new FrameLayout(context);
            overlay.setBackgroundColor(0x60000000);
            // Clickable, so taps outside the picker never reach the screen below.
            overlay.setClickable(true);
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (outsideCancelable) dismiss();
                }
            });
            // Taps on the picker itself must not count as outside taps.
            contentView.setClickable(true);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            overlay.addView(contentView, params);
        }
    }

    /**
     * Fills the three columns. A null list hides its column.
     */
    public void setPicker(List<?> options1Items, List<?> options2Items, List<?> options3Items) {
        List<?>[] lists = {options1Items, options2Items, options3Items};
        for (int i = 0; i < wheels.length; i++) {
            if (lists[i] == null) {
                wheels[i].setVisibility(View.GONE);
            } else {
                wheels[i].setAdapter(new ArrayWheelAdapter<>(lists[i]));
                wheels[i].setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Centres the given position of each column; call after setPicker.
     */
    public void setSelectOptions(int option1, int option2, int option3) {
        int[] options = {option1, option2, option3};
        for (int i = 0; i < wheels.length; i++) {
            wheels[i].setCurrentItem(options[i]);
        }
    }

    public void show() {
        if (showing) {
            return;
        }
        showing = true;
        if (dialog != null) {
            dialog.show();
        } else {
            ViewGroup root = ((Activity) context).findViewById(android.R.id.content);
            root.addView(overlay, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void dismiss() {
        if (!showing) {
            return;
        }
        showing = false;
        if (dialog != null) {
            dialog.dismiss();
        } else if (overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }

    /**
     * Reports the centred position of each column to the listener.
     */
    public void returnData() {
        if (selectListener != null) {
            selectListener.onOptionsSelect(wheels[0].getCurrentItem(), wheels[1].getCurrentItem(),
                    wheels[2].getCurrentItem(), contentView);
        }
    }
}
