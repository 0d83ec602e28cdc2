/*
 * Drives a video trim screen: a two-thumb range seek bar, start, duration and end labels, and a
 * three-column minute/second/millisecond picker, all tied to one range in milliseconds. setVideo
 * must come first; it sets the duration, resets the range to the whole video, builds the picker
 * columns, refreshes the labels and configures the seek bar. Dragging updates startMs and endMs
 * through the seek bar's onRangeChanged. A confirmed picker choice is checked against the other
 * end and written to the seek bar with setProgress. startSelected records which end was used last,
 * and that end's time is what onSelectedTimeChanged reports.
 */
package video.trim;

import android.app.Activity;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.hjq.toast.ToastUtils;
import com.solvavio.R;
import com.solvavio.bean.PickerViewDataBean;
import com.widget.rangeseekbar.RangeSeekBar;
import com.widget.rangeseekbar.OnRangeChangedListener;
import com.widget.videoview.VideoFrameRangeSelectorView;

import java.util.ArrayList;
import java.util.List;

import picker.listener.OnOptionsSelectListener;
import picker.listener.OnViewInflatedListener;

import picker.builder.PickerViewBuilder;

import picker.view.PickerView;

import app.media.TimeFormatter;

public class VideoTrimController
{
    private final Activity activity;
    private final VideoFrameRangeSelectorView rangeSelectorView;
    private final RangeSeekBar rangeSeekBar;
    private final TextView startTimeView;
    private final TextView durationView;
    private final TextView endTimeView;
    /**
     * May be null; every use is null-checked.
     */
    private final RangeChangeListener callback;
    private PickerView pickerView;
    /**
     * The three picker columns, rebuilt on each setVideo. Entry i holds value i, and the
     * millisecond column shows i*10 as its text.
     */
    private List<PickerViewDataBean> minuteItems;
    private List<PickerViewDataBean> secondItems;
    private List<PickerViewDataBean> millisecondItems;
    /**
     * Never negative, because setVideo clamps it. Zero disables the seek bar and makes showPicker
     * refuse to open.
     */
    private long durationMs;
    private long startMs;
    private long endMs;
    /**
     * True between the seek bar's start-touch and stop-touch callbacks, and passed along with
     * onSelectedTimeChanged during a drag.
     */
    private boolean dragging;
    /**
     * Which end was touched or picked last. getSelectedTime returns startMs when true and endMs
     * otherwise; it starts on the start end.
     */
    private boolean startSelected = true;

    public VideoTrimController(
        Activity activity,
        VideoFrameRangeSelectorView rangeSelectorView,
        RangeSeekBar rangeSeekBar,
        TextView startTimeView,
        TextView durationView,
        TextView endTimeView,
        RangeChangeListener callback)
    {
        this.activity = activity;
        this.rangeSelectorView = rangeSelectorView;
        this.rangeSeekBar = rangeSeekBar;
        this.startTimeView = startTimeView;
        this.durationView = durationView;
        this.endTimeView = endTimeView;
        this.callback = callback;
        // Click handlers and thumb images are bound once here. The seek bar's range listener waits
        // for setVideo, because it depends on the duration.
        bindListeners();
    }

    /**
     * 初始化时间选择器数据
     */
    private void buildTimeOptions(long videoDurationMs)
    {
        // The minute column runs from 0 to the whole minutes of the video; for example, 125000 ms
        // gives 2, so the entries are 0, 1 and 2.
        int maxMinutes = (int) (videoDurationMs / 60 / 1000);
        minuteItems = new ArrayList<>();
        PickerViewDataBean data1;
        for (int i = 0; i <= maxMinutes; i++)
        {
            data1 = new PickerViewDataBean(i, i + "");
            // add(i, ...) on a list of size i appends, so each index equals the value stored at
            // it, and the picker positions from showPicker address the right entries.
            minuteItems.add(i, data1);
        }

        int maxSeconds = 59;
        // A video under a minute limits the second column to its whole seconds, for example 42500
        // ms offers 0 to 42. Longer videos offer 0 to 59.
        if (videoDurationMs < 60000)
        {
            maxSeconds = (int) (videoDurationMs / 1000);
        }
        secondItems = new ArrayList<>();
        PickerViewDataBean data2;
        for (int i = 0; i <= maxSeconds; i++)
        {
            data2 = new PickerViewDataBean(i, i + "");
            secondItems.add(i, data2);
        }

        millisecondItems = new ArrayList<>();
        PickerViewDataBean data3;
        for (int i = 0; i <= 99; i++)
        {
            // 100 entries whose text is i*10, so index 34 shows 340 and means 340 ms. The
            // centisecond value from getCentiseconds is therefore a direct index here.
            data3 = new PickerViewDataBean(i, i * 10 + "");
            millisecondItems.add(i, data3);
        }
    }

    /**
     * 显示时间选择器
     */
    private void showTimePicker(
        final boolean isStart,
        final String title,
        int minute,
        int second,
        int centis)
    {
        // 弹出时间选择器
        pickerView = new PickerViewBuilder(activity, new OnOptionsSelectListener()
        {
            @Override
            public void onOptionsSelect(int minuteIndex, int secondIndex, int millisIndex, View v)
            {
                // The time is rebuilt from the displayed texts, not the indices; for example, 1, 5
                // and 340 give 60000 + 5000 + 340 = 65340 ms.
                String minuteText = minuteItems.get(minuteIndex).getPickerViewText();
                String secondText = secondItems.get(secondIndex).getPickerViewText();
                String millisText = millisecondItems.get(millisIndex).getPickerViewText();
                long pickedTimeMs = Integer.valueOf(minuteText) * 60L * 1000L
                    + Integer.valueOf(secondText) * 1000L
                    + Integer.valueOf(millisText);
                // The columns allow times past the end, such as 2 minutes 59 seconds on a 125000
                // ms clip. Such a sum, 179000, is clamped to 125000 before the gap check.
                applyPickedTime(isStart, clampToDuration(pickedTimeMs));
            }
        })
            .setLayoutRes(R.layout.utils_picker_login, new OnViewInflatedListener()
            {
                @Override
                public void onViewInflated(View view)
                {
                    TextView tvTitle = view.findViewById(R.id.tv_title);
                    TextView tvTimeConfirm = view.findViewById(R.id.tv_time_confirm);
                    TextView tvTimeCancel = view.findViewById(R.id.tv_time_cancel);
                    tvTitle.setText(title);
                    tvTimeConfirm.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Confirm hands the wheel selection back through returnData before
                            // closing. Cancel only closes, so no time is applied.
                            pickerView.returnData();
                            pickerView.dismiss();
                        }
                    });
                    tvTimeCancel.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            pickerView.dismiss();
                        }
                    });
                }
            })
            .setCyclic(false)
            .setCenterLabel(true)
            .setLabels("分", "秒", "毫秒")
            .setTextColorCenter(activity.getResources().getColor(R.color.start_time_color))
            .setTitleColor(activity.getResources()
                .getColor(R.color.range_picker_common_title_end))
            .setDividerColor(activity.getResources().getColor(R.color.picker_center_color))
            .build();

        // The columns must be set before setSelectOptions, because minute, second and centis are
        // positions within these three lists.
        pickerView.setPicker(minuteItems, secondItems, millisecondItems);
        pickerView.setSelectOptions(minute, second, centis);
        pickerView.show();
    }

    private void bindListeners()
    {
        startTimeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPicker(true);
            }
        });
        endTimeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPicker(false);
            }
        });
        // 给TextView添加下划线
        startTimeView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        startTimeView.getPaint().setAntiAlias(true);
        endTimeView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        endTimeView.getPaint().setAntiAlias(true);

        // The two thumbs get distinct start and end drawables.
        rangeSeekBar.getLeftSeekBar().setThumbDrawableId(R.drawable.ic_start_new);
        rangeSeekBar.getRightSeekBar().setThumbDrawableId(R.drawable.ic_end_new);
    }

    private void setupRangeSeekBar()
    {
        // With zero duration the bar is disabled and no range listener is attached, so the range
        // stays at 0 to 0.
        if (durationMs <= 0)
        {
            rangeSeekBar.setEnabled(false);
            return;
        }

        rangeSeekBar.setEnabled(true);
        rangeSeekBar.setOnRangeChangedListener(new OnRangeChangedListener()
        {
            @Override
            public void onRangeSeek(RangeSeekBar view, boolean left)
            {
                // left is true for the start thumb, so it opens the start-time picker.
                showPicker(left);
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean left)
            {
                dragging = true;
                startSelected = left;
            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean left)
            {
                // When the finger lifts, the final selected time is reported with dragging false.
                dragging = false;
                startSelected = left;
                if (callback != null)
                {
                    callback.onSelectedTimeChanged(getSelectedTime(), false);
                }
            }

            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean fromUser)
            {
                // Seek bar floats are rounded to whole milliseconds and clamped; for example,
                // 12345.6 becomes 12346, and any value above durationMs is cut to it.
                startMs = clampToDuration(Math.round(min));
                endMs = clampToDuration(Math.round(max));
                updateTimeLabels();
                if (callback != null)
                {
                    callback.onRangeChanged(startMs, endMs);
                }
                // onRangeChanged is reported for every change. onSelectedTimeChanged is sent only
                // for user moves, together with whether a drag is in progress.
                if (fromUser && callback != null)
                {
                    callback.onSelectedTimeChanged(getSelectedTime(), dragging);
                }
            }
        });
        // Progress, range and step all use the same millisecond units as startMs and endMs.
        rangeSeekBar.setMaxProgress(durationMs);
        rangeSeekBar.setRange(0, durationMs, getSeekBarStep());
        // The thumbs start at the current range, which setVideo sets to 0 and durationMs.
        rangeSeekBar.setProgress(startMs, endMs);
    }

    private void showPicker(final boolean start)
    {
        // A zero duration would leave the columns with only a 0 entry, so a toast is shown and the
        // picker is not opened.
        if (durationMs <= 0)
        {
            ToastUtils.show("视频时长异常，无法选择时间");
            return;
        }
        // Splits the current time into picker positions: minute, second and centis.
        // For example, 65340 ms gives 1, 5 and 34.
        long time = start ? startMs : endMs;
        final int minute = getMinutes(time);
        int second = getSeconds(time);
        int centis = getCentiseconds(time);
        showTimePicker(
            start,
            start ? "设置开始时间" : "设置结束时间",
            minute,
            second,
            centis);
    }

    private void updateTimeLabels()
    {
        String startText = TimeFormatter.formatWithMillis(startMs);
        String endText = TimeFormatter.formatWithMillis(endMs);
        startTimeView.setText(startText);
        endTimeView.setText(endText);
        // The label shows the span between the thumbs, for example start 2000 and end 7500 give
        // 5500 ms; it never goes below 0.
        durationView.setText(TimeFormatter.formatWithMillis(Math.max(0, endMs - startMs)));
        // The same texts also label each thumb's indicator.
        rangeSeekBar.getLeftSeekBar().setIndicatorText(startText);
        rangeSeekBar.getRightSeekBar().setIndicatorText(endText);
    }

    private void applyPickedTime(boolean start, long pickedTimeMs)
    {
        // The gap is 10 ms, or the whole duration for videos shorter than that.
        long minGap = getMinGapMs();
        if (start)
        {
            // The start must sit at least minGap before the current end. With end 8000, picking
            // 7995 is rejected and 7990 is accepted.
            if (endMs - pickedTimeMs < minGap)
            {
                ToastUtils.show("开始时间必须小于结束时间");
                return;
            }
            startSelected = true;
            // startMs is not assigned here. The seek bar progress is set, and the picked value
            // goes straight to the callback.
            rangeSeekBar.setProgress(pickedTimeMs, endMs);
            if (callback != null)
            {
                callback.onSelectedTimeChanged(pickedTimeMs, false);
            }
        }
        else
        {
            // The end must sit at least minGap after the current start. With start 3000, picking
            // 3005 is rejected and 3010 is accepted.
            if (pickedTimeMs - startMs < minGap)
            {
                ToastUtils.show("结束时间必须大于开始时间");
                return;
            }
            startSelected = false;
            rangeSeekBar.setProgress(startMs, pickedTimeMs);
            if (callback != null)
            {
                callback.onSelectedTimeChanged(pickedTimeMs, false);
            }
        }
    }

    private long clampToDuration(long timeMs)
    {
        // Limits a time to 0 through durationMs; for a 125000 ms video, -5 becomes 0 and 130000
        // becomes 125000.
        return Math.max(0, Math.min(durationMs, timeMs));
    }

    private long getSelectedTime()
    {
        return startSelected ? startMs : endMs;
    }

    private long getMinGapMs()
    {
        // Gives 10 for durations of 10 ms or more, the duration itself for 1 to 9 ms, and 1 for 0.
        return Math.min(10, Math.max(1, durationMs));
    }

    private int getCentiseconds(long timeMs)
    {
        // Milliseconds within the second divided by 10; for example, 65347 gives 347 and then 34.
        return (int) (Math.max(0, timeMs) % 1000L / 10L);
    }

    private int getMinutes(long timeMs)
    {
        // Negative times count as 0; 125000 ms gives 2 whole minutes.
        return (int) (Math.max(0, timeMs) / 60 / 1000);
    }

    private int getSeconds(long timeMs)
    {
        // Seconds within the minute; for example, 65340 gives 65 whole seconds and then 5.
        return (int) (Math.max(0, timeMs) / 1000L % 60L);
    }

    private float getSeekBarStep()
    {
        // The 10 ms step matches the 10 ms grain of the millisecond picker column. Videos of 10 ms
        // or less get 0.
        return durationMs > 10 ? 10.0F : 0.0F;
    }

    public void release()
    {
        // Only the frame range selector view is released here.
        rangeSelectorView.release();
    }

    public void setVideo(String videoPath, long duration)
    {
        // Negative durations become 0. The range is reset before the seek bar is configured,
        // because setupRangeSeekBar applies startMs and endMs.
        durationMs = Math.max(0, duration);
        startMs = 0;
        endMs = durationMs;
        buildTimeOptions(durationMs);
        updateTimeLabels();
        setupRangeSeekBar();
        rangeSelectorView.setDrawRangeOverlay(false);
        rangeSelectorView.setSource(videoPath, durationMs);
    }

    /**
     * Both methods receive milliseconds that are already clamped to 0 through the video duration.
     */
    public interface RangeChangeListener
    {
        void onSelectedTimeChanged(long timeMs, boolean dragging);
        void onRangeChanged(long startTimeMs, long endTimeMs);
    }
}
