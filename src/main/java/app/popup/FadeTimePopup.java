/*
 * Bottom sheet with two range seek bars that set the fade-in and fade-out lengths of a merged
 * clip, reporting each change as a time value through FadeListener. initView builds both bars from
 * the clip's total duration and from the MergeInfoBean's current fade times, and converts slider
 * positions back to time before each callback. The activity window is dimmed as soon as the popup
 * is built. The dismiss listener restores the window and then calls onDismissed. The constructor
 * stores every argument before calling initView, because initView reads duration, mergeInfo and
 * listener.
 */
package app.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import app.media.MediaUtils;
import app.media.RatioFormatter;

import com.solvavio.bean.MergeInfoBean;
import com.widget.rangeseekbar.RangeSeekBar;
import com.widget.rangeseekbar.OnRangeChangedListener;

/**
 * Adjust Audio Fade Time
 */
public class FadeTimePopup extends PopupWindow {

    /**
     * Each method is called without a null check, so the listener passed to the constructor must
     * not be null.
     */
    public interface FadeListener {
        void onDismissed();                           //Popup closed
        void onFadeInChanged(int fadeInTime);     //Fade-in time changed
        void onFadeOutChanged(int fadeOutTime);   //Fade-out ending time changed
    }


    /**
     * context and activity hold the same Activity: context is used for inflating, activity for
     * changing the window's dim attributes.
     */
    private Context context;
    private Activity activity;
    private View rootView;
    ImageView closeButton;
    RangeSeekBar fadeInSeekBar;
    RangeSeekBar fadeOutSeekBar;
    FadeListener listener;
    MergeInfoBean mergeInfo;
    /**
     * Total length in the same unit as the fade times; it sets both the slider range and the tick
     * labels.
     */
    long duration;

    public FadeTimePopup(Activity context,
                         FadeListener listener,
                         MergeInfoBean mergeInfo,
                         long totalDuration) {
        super(context);
        this.context = context;
        this.activity = context;
        this.listener = listener;
        this.mergeInfo = mergeInfo;
        this.duration = totalDuration;
        initView();
    }

    /**
     * Initialize views and configure the popup window
     */
    private void initView() {
        // Inflate content view
        rootView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.libmediafile_popup_window_audio_fade, null);

        // Find views
        fadeInSeekBar = rootView.findViewById(R.id.rb_select_fade_in);
        fadeOutSeekBar = rootView.findViewById(R.id.rb_select_fade_out);
        closeButton = rootView.findViewById(R.id.btn_cancel);

        // Both bars run from 0 to duration/100, so one whole slider step stands for 100 units of
        // time; with a duration of 8000 the range is 0 to 80.
        long dottedLine = duration/100;

        // Five tick labels at 0, a quarter, a half, three quarters and the whole duration, each
        // formatted by RatioFormatter with a divisor of 1000 and the pattern "0.0". The same array
        // labels both bars.
        CharSequence[] charSequence = {
                "0.0",
                RatioFormatter.formatRatio((int)(duration/4), 1000 ,"0.0"),
                RatioFormatter.formatRatio((int)(duration/2), 1000 ,"0.0"),
                RatioFormatter.formatRatio((int)(duration*3/4), 1000 ,"0.0"),
                RatioFormatter.formatRatio((int)duration, 1000 ,"0.0")
        };

        //Set fading time
        fadeInSeekBar.setRange(0, dottedLine,1.0f);
        // The stored fade time is divided by 100 to land on the slider scale, so a fade-in of 2500
        // starts the thumb at step 25.
        fadeInSeekBar.setProgress(mergeInfo.getFadeInTime()/100);
        fadeInSeekBar.setTickMarkTextArray(charSequence);
        // The indicator starts with the stored time itself, formatted as seconds and milliseconds.
        fadeInSeekBar.setIndicatorText(MediaUtils.formatDuration(mergeInfo.getFadeInTime(), "ss.SSS"));

        fadeOutSeekBar.setRange(0, dottedLine,1.0f);
        fadeOutSeekBar.setProgress(mergeInfo.getFadeOutTime()/100);
        fadeOutSeekBar.setIndicatorText(MediaUtils.formatDuration(mergeInfo.getFadeOutTime(), "ss.SSS"));
        fadeOutSeekBar.setTickMarkTextArray(charSequence);


        //Set callback to save data
        fadeInSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // Maps the slider back to time as duration × leftValue / dottedLine: duration
                // 8000, dottedLine 80 and leftValue 25 give 8000 × 0.3125 = 2500. leftValue is a
                // float, so the division happens in floating point and the cast truncates the
                // product.
                int sliderValue = (int) (duration * (leftValue / dottedLine));
                // isFromUser is not checked, so every change the bar reports, not only drags,
                // updates the indicator and reaches the listener.
                view.setIndicatorText(MediaUtils.formatDuration(sliderValue,"ss.SSS"));

                // Set data
                listener.onFadeInChanged(sliderValue);
            }

            // Only value changes are used; the seek and tracking callbacks are left empty.
            @Override
            public void onRangeSeek(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        fadeOutSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // Same step-to-time mapping as the fade-in bar; here the result goes to
                // onFadeOutChanged.
                int sliderValue = (int) (duration * (leftValue / dottedLine));
                view.setIndicatorText(MediaUtils.formatDuration(sliderValue,"ss.SSS"));

                // Set data
                listener.onFadeOutChanged(sliderValue);
            }

            @Override
            public void onRangeSeek(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        //Setup close button
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // PopupWindow configuration
        setContentView(rootView);
        // Show and hide transitions come from this window animation style.
        setAnimationStyle(R.style.PopupAnimBottom);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setFocusable(true);

        //Dim background
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Dimming is applied while the popup is being built, not when it is shown; only the
        // dismiss listener below clears the flag and resets alpha.
        lp.alpha = 0.4f;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(lp);

        setTouchable(true); // Set be touched
        setFocusable(true);

        setBackgroundDrawable(new BitmapDrawable());

        // Touch outside to dismiss
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Outside taps are caught on the root view. An ACTION_UP above the top edge of
                // pop_layout, measured in its parent's coordinates, dismisses the popup. Returning
                // true consumes every touch that reaches the root itself.
                int height = rootView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });

        // Return, close listener
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restore background
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                // The dimming is undone before the caller is told, so the window is back to full
                // opacity when onDismissed runs.
                lp.alpha=1f;
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                activity.getWindow().setAttributes(lp);

                // Notify the caller
                listener.onDismissed();
            }
        });

    }
}
