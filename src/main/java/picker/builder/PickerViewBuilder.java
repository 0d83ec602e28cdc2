package picker.builder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.contrarywind.view.WheelView;
import com.solvavio.audiocut.R;

import picker.listener.OnOptionsSelectListener;
import picker.listener.OnViewInflatedListener;
import picker.view.PickerView;

/**
 * Builds a three-column option picker. The layout given to setLayoutRes is the caller's own: it
 * must hold three WheelViews with the ids options1, options2 and options3, and may hold a
 * TextView tv_title (coloured by setTitleColor). Its buttons are wired by the caller in
 * OnViewInflatedListener, usually to PickerView.returnData and PickerView.dismiss.
 */
public class PickerViewBuilder {
    private final Context context;
    private final OnOptionsSelectListener selectListener;
    private int layoutRes;
    private OnViewInflatedListener inflatedListener;
    private String[] labels = new String[3];
    private boolean cyclic;
    private boolean centerLabel = true;
    private boolean outsideCancelable = true;
    private boolean dialogMode;
    /** null keeps the wheel's or the layout's own colour */
    private Integer dividerColor;
    private Integer textColorCenter;
    private Integer textColorOut;
    private Integer backgroundColor;
    private Integer titleColor;

    public PickerViewBuilder(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.selectListener = listener;
    }

    public PickerViewBuilder setLayoutRes(int layoutRes, OnViewInflatedListener listener) {
        this.layoutRes = layoutRes;
        this.inflatedListener = listener;
        return this;
    }

    /**
     * Units drawn after the item text of each column, e.g. "分", "秒", "毫秒". null for none.
     */
    public PickerViewBuilder setLabels(String label1, String label2, String label3) {
        labels = new String[]{label1, label2, label3};
        return this;
    }

    /**
     * With true (the default) a label follows only the centre item, with false every item.
     */
    public PickerViewBuilder setCenterLabel(boolean centerLabel) {
        this.centerLabel = centerLabel;
        return this;
    }

    /**
     * Whether all three columns wrap around from the last item to the first.
     */
    public PickerViewBuilder setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        return this;
    }

    /**
     * The colour of the lines above and below the centre item.
     */
    public PickerViewBuilder setDividerColor(int color) {
        this.dividerColor = color;
        return this;
    }

    /**
     * The colour of the centre (selected) item.
     */
    public PickerViewBuilder setTextColorCenter(int color) {
        this.textColorCenter = color;
        return this;
    }

    /**
     * The colour of the items above and below the centre.
     */
    public PickerViewBuilder setTextColorOut(int color) {
        this.textColorOut = color;
        return this;
    }

    /**
     * The background of the picker's layout.
     */
    public PickerViewBuilder setBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    /**
     * The colour of the layout's tv_title, if it has one.
     */
    public PickerViewBuilder setTitleColor(int color) {
        this.titleColor = color;
        return this;
    }

    /**
     * Whether a tap outside the picker closes it (default true).
     */
    public PickerViewBuilder setOutsideCancelable(boolean cancelable) {
        this.outsideCancelable = cancelable;
        return this;
    }

    /**
     * true shows the picker in a centred dialog; false (the default) slides it over the bottom of
     * the activity's content, over a dimmed backdrop.
     */
    public PickerViewBuilder setDialogMode(boolean dialogMode) {
        this.dialogMode = dialogMode;
        return this;
    }

    /**
     * Inflates the layout, applies the settings to its three wheels and hands the layout to the
     * OnViewInflatedListener. The picker is not shown yet.
     */
    public PickerView build() {
        View contentView = LayoutInflater.from(context).inflate(layoutRes, new FrameLayout(context), false);
        WheelView[] wheels = {
                contentView.findViewById(R.id.options1),
                contentView.findViewById(R.id.options2),
                contentView.findViewById(R.id.options3)
        };
        for (int i = 0; i < wheels.length; i++) {
            WheelView wheel = wheels[i];
            wheel.setCyclic(cyclic);
            wheel.setCenterLabel(centerLabel);
            wheel.setLabel(labels[i]);
            if (dividerColor != null) wheel.setDividerColor(dividerColor);
            if (textColorCenter != null) wheel.setTextColorCenter(textColorCenter);
            if (textColorOut != null) wheel.setTextColorOut(textColorOut);
        }
        if (backgroundColor != null) {
            contentView.setBackgroundColor(backgroundColor);
        }
        if (titleColor != null) {
            TextView title = contentView.findViewById(R.id.tv_title);
            if (title != null) title.setTextColor(titleColor);
        }
        if (inflatedListener != null) {
            inflatedListener.onViewInflated(contentView);
        }
        return new PickerView(context, contentView, wheels, selectListener, dialogMode, outsideCancelable);
    }
}
