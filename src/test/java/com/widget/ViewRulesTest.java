/*
 * Checks three editing views under Robolectric by what they return: SoundFile's frame gains read
 * from raw 16-bit mono PCM, RangeSeekBar's clamping, least interval and touch mapping, and a
 * three-column PickerView's reported rows. The first test needs ffmpeg on the path, run through
 * Media, to make its PCM; the other two build their views on a freshly set-up Activity.
 */
package com.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solvavio.util.Media;
import com.widget.audioview.SoundFile;
import com.widget.rangeseekbar.RangeSeekBar;

import com.solvavio.audiocut.R;
import com.solvavio.bean.PickerViewDataBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import picker.builder.PickerViewBuilder;
import picker.view.PickerView;

/** The rules of the editing views: the waveform read from PCM and the range bar's values. */
@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {

    @Test
    public void soundFileGainsFollowThePcm() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // one second of a loud tone, then one second of a quiet one, as AudioCutActivity extracts it
        File loud = Media.ffmpeg(new File(dir, "loud.pcm"), "-f", "lavfi", "-i", "sine=frequency=440:duration=1",
                "-af", "volume=0.9", "-f", "s16le", "-ac", "1", "-ar", "8000");
        File quiet = Media.ffmpeg(new File(dir, "quiet.pcm"), "-f", "lavfi", "-i", "sine=frequency=440:duration=1",
                "-af", "volume=0.05", "-f", "s16le", "-ac", "1", "-ar", "8000");
        // At 8000 samples a second and 2 bytes a sample each tone is 16000 bytes, so this file is
        // 32000 bytes, the loud half first.
        File pcm = new File(dir, "cut_temp.pcm");
        try (FileOutputStream out = new FileOutputStream(pcm)) {
            out.write(Files.readAllBytes(loud.toPath()));
            out.write(Files.readAllBytes(quiet.toPath()));
        }
        // Channel count 1 and rate 8000 must match ffmpeg's -ac and -ar above, or the frames would
        // not line up with the two halves.
        SoundFile sound = SoundFile.create(pcm.getPath(), 1, 8000, new SoundFile.ProgressListener() {
        });
        int[] gains = sound.getFrameGains();
        int frames = sound.getNumFrames();
        assertTrue(frames > 10);
        // The quarter and three-quarter points sit mid-way through each tone, clear of the join;
        // with 100 frames they are indices 25 and 75.
        int first = gains[frames / 4];
        int last = gains[frames * 3 / 4];
        // The volumes differ 0.9 / 0.05 = 18 times, so asking for only five times leaves slack;
        // the message shows both numbers on failure.
        assertTrue(first + " vs " + last, first > last * 5);
        // A path with no file gives null, here with no listener at all.
        assertEquals(null, SoundFile.create(new File(dir, "missing.pcm").getPath(), 1, 8000, null));
    }

    @Test
    public void rangeBarKeepsItsIntervalAndMapsTouchesToValues() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RangeSeekBar bar = new RangeSeekBar(activity);
        bar.setRange(0, 10000, 1000);
        // With a least interval of 1000, 4000 and 4500 are only 500 apart, so the right value is
        // pushed up to 5000 while the left stays.
        bar.setProgress(4000, 4500);
        // the least interval is kept
        assertEquals(4000, bar.getLeftSeekBar().getProgress(), 0.01);
        assertEquals(5000, bar.getRightSeekBar().getProgress(), 0.01);
        bar.setProgress(-50, 20000);
        assertEquals(0, bar.getLeftSeekBar().getProgress(), 0.01);
        assertEquals(10000, bar.getRightSeekBar().getProgress(), 0.01);

        bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 1000, 200);
        // a drag of the right thumb from the end to the middle of the track ends near the middle value
        long t = SystemClock.uptimeMillis();
        float y = 100;
        // The last pixel inside the right padding, where the right thumb sits at 10000 after the
        // clamping above, so the down event grabs that thumb.
        float right = bar.getWidth() - bar.getPaddingRight() - 1;
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten even steps from the right end; i = 10 lands exactly on 500.
            float x = right - (right - 500) * i / 10f;
            bar.onTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        bar.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 500, y, 0));
        assertEquals(0, bar.getLeftSeekBar().getProgress(), 0.01);
        // The left thumb is untouched; the 600 tolerance allows for padding moving pixel 500 off
        // the exact middle value.
        assertEquals(5000, bar.getRightSeekBar().getProgress(), 600);
    }

    @Test
    public void pickerReportsTheCentredRowOfEachColumn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An array the lambda can write into, since captured locals must be effectively final.
        final int[] picked = new int[3];
        PickerView picker = new PickerViewBuilder(activity, (o1, o2, o3, v) -> {
            picked[0] = o1;
            picked[1] = o2;
            picked[2] = o3;
        }).setLayoutRes(R.layout.pickerview_custom_time, v -> {
        }).build();
        List<PickerViewDataBean> minutes = new ArrayList<>();
        List<PickerViewDataBean> seconds = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            minutes.add(new PickerViewDataBean(i, String.format("%02d", i)));
            seconds.add(new PickerViewDataBean(i, String.format("%02d", i)));
        }
        picker.setPicker(minutes, seconds, seconds);
        picker.setSelectOptions(2, 45, 7);
        picker.show();
        // The listener runs before returnData returns, as the assertions right after read what it
        // wrote.
        picker.returnData();
        assertEquals(2, picked[0]);
        assertEquals(45, picked[1]);
        assertEquals(7, picked[2]);
    }
}
