package com.solvavio.audiocut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.contrarywind.view.WheelView;
import com.solvavio.bean.AudioInfoBean;
import com.widget.rangeseekbar.RangeSeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Merge and mix through their screens, started with the AudioInfoBeanList that SelectFileActivity sends for the
 * files picked after the merge/mix tile; the files are made with ffmpeg and the output is probed with ffprobe.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AudioMergeMixTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Merge: play and pause a row, delete a clip (row's delete), trim one (end-time picker), fade one in, merge. */
    @Test
    public void mergeJoinsTheClipsRangesWithTheirFades() throws Exception {
        ArrayList<AudioInfoBean> picked = new ArrayList<>(Arrays.asList(
                tone("a.mp3", 440, 2), tone("b.mp3", 660, 3), tone("c.mp3", 880, 1)));
        AudioMergeActivity merge = Robolectric.buildActivity(AudioMergeActivity.class,
                new Intent().putExtra("AudioInfoBeanList", picked)).setup().get();
        idle();
        RecyclerView list = merge.findViewById(R.id.recycle_video);
        assertEquals(3, list.getAdapter().getItemCount());

        // a row's play area plays its clip; a second tap pauses it
        AudioInfoBean a = merge.audioInfos.get(0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.getPath()),
                new ShadowMediaPlayer.MediaInfo((int) a.getDuration(), 0));
        row(list, 0).findViewById(R.id.action_layout_item_mergeaudio_layout).performClick();
        idle();
        assertTrue(a.isPlaying() && merge.mediaPlayer.isPlaying());
        row(list, 0).findViewById(R.id.action_layout_item_mergeaudio_layout).performClick();
        idle();
        assertTrue(!merge.mediaPlayer.isPlaying() && merge.mergeInfos.get(0).isPause());

        row(list, 2).findViewById(R.id.delete_item_mergeaudio_layout).performClick();
        idle();
        assertEquals(2, list.getAdapter().getItemCount());

        // b: end time 00:02.000 through the picker the end-time label opens
        row(list, 1).findViewById(R.id.endtime_item_mergeaudio_layout).performClick();
        idle();
        ((WheelView) merge.findViewById(R.id.options2)).setCurrentItem(2);
        ((WheelView) merge.findViewById(R.id.options3)).setCurrentItem(0);
        merge.findViewById(R.id.tvConfirm).performClick();
        idle();
        assertEquals(2000L, merge.mergeInfos.get(1).getEndTimeLong());

        // a: a 1 s fade-in through the popup its fade-in label opens
        row(list, 0).findViewById(R.id.lefttime_item_mergeaudio_layout).performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        RangeSeekBar fadeIn = popup.getContentView().findViewById(R.id.rb_select_fade_in);
        fadeIn.setProgress(fadeIn.getMaxProgress() / 2, fadeIn.getMaxProgress());
        popup.dismiss();
        assertEquals(1000, merge.mergeInfos.get(0).getFadeInTime(), 50);

        merge.findViewById(R.id.tv_cut).performClick();
        Intent preview = waitForStart(merge);
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        String out = ((AudioInfoBean) preview.getSerializableExtra("AudioInfoBean")).getPath();
        assertTrue(out.startsWith(MyApplication.tempDir));
        double dur = probeDuration(out);
        assertEquals(picked.get(0).getDuration() / 1000.0 + 2.0, dur, 0.2);
        // the fade-in: the first 0.1 s is far quieter than the clip's full level
        assertTrue(maxVolume(out, 0, 0.1) < maxVolume(out, 1.2, 0.5) - 15);
    }

    /**
     * Mix: two clips on the timeline, the first moved to start at 1 s, a background picked, the second clip's and
     * the background's volume lowered in the volume popup, export.
     */
    @Test
    public void mixExportsTheClipsOverTheBackground() throws Exception {
        ArrayList<AudioInfoBean> picked = new ArrayList<>(Arrays.asList(tone("a.mp3", 440, 2), tone("b.mp3", 660, 3)));
        ActivityController<AudioMixActivity> controller = Robolectric.buildActivity(AudioMixActivity.class,
                new Intent().putExtra("AudioInfoBeanList", picked));
        AudioMixActivity mix = controller.setup().get();
        idle();
        RecyclerView list = mix.findViewById(R.id.rv_audio_list);
        assertEquals(2, list.getChildCount());

        // the first clip moves to start at 1 s on the timeline (as a drag of its range does)
        long aLen = picked.get(0).getDuration();
        RangeSeekBar aBar = row(list, 0).findViewById(R.id.rsb_mix_range);
        aBar.setProgress(1000, 1000 + aLen);
        assertEquals(1000, mix.mixBeans.get(0).getStartTimeInt());

        // the background: the picker (addOne) hands a single AudioInfoBean back through onNewIntent
        mix.findViewById(R.id.ll_add_one).performClick();
        Intent pick = shadowOf(mix).getNextStartedActivity();
        assertEquals("addOne", pick.getStringExtra("selectType"));
        controller.newIntent(new Intent().putExtra("AudioInfoBean", tone("bg.mp3", 220, 1)));
        idle();
        assertNotNull(mix.extraBean);

        // volume popup: the second clip -20 dB (its row), the background -10 dB (the background card), confirm
        String bPath = mix.mixBeans.get(1).getPath();
        mix.findViewById(R.id.fl_add_volume).performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView rows = popup.getContentView().findViewById(R.id.recycler_volume_list);
        ((RangeSeekBar) row(rows, 1).findViewById(R.id.rsb_volume)).setProgress(0);
        ((RangeSeekBar) popup.getContentView().findViewById(R.id.rb_select_volume)).setProgress(10);
        popup.dismiss();
        idle();
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        long end = System.currentTimeMillis() + 15000;
        while (mix.loadingDialog.isShowing() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        String quieter = mix.mixBeans.get(1).getPath();
        assertTrue(quieter.startsWith(MyApplication.tempDir));
        assertEquals(maxVolume(bPath, 0, 3) - 20, maxVolume(quieter, 0, 3), 1.5);
        assertTrue(mix.extraBean.getPath().startsWith(MyApplication.tempDir));

        mix.findViewById(R.id.btn_convert).performClick();
        Intent preview = waitForStart(mix);
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        String out = ((AudioInfoBean) preview.getSerializableExtra("AudioInfoBean")).getPath();
        // as long as the longest clip's end on the timeline; the looped 1 s background runs under all of it
        double expected = Math.max(1000 + aLen, picked.get(1).getDuration()) / 1000.0;
        assertEquals(expected, probeDuration(out), 0.2);
        assertTrue(maxVolume(out, expected - 0.4, 0.3) > -30);
    }

    /** A user who is not VIP is stopped with the upsell at a fourth clip, on merge and on mix. */
    @Test
    public void moreThanThreeClipsNeedVip() throws Exception {
        assertTrue(!MyApplication.getInstance().isVip());
        ArrayList<AudioInfoBean> four = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            four.add(tone("t" + i + ".mp3", 300 + 100 * i, 1));
        }
        List<Class<? extends Activity>> screens = Arrays.asList(AudioMergeActivity.class, AudioMixActivity.class);
        for (Class<? extends Activity> screen : screens) {
            Activity activity = Robolectric.buildActivity(screen, new Intent().putExtra("AudioInfoBeanList", four))
                    .setup().get();
            idle();
            ShadowDialog.reset();
            activity.findViewById(screen == AudioMergeActivity.class ? R.id.tv_cut : R.id.btn_convert).performClick();
            idle();
            Dialog upsell = ShadowDialog.getLatestDialog();
            assertNotNull(upsell);
            assertTrue(upsell.isShowing());
            Thread.sleep(500);
            idle();
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    /** A damaged file: the failed ffmpeg run closes the progress dialog, shows the error and starts no preview. */
    @Test
    public void aFailedRunShowsTheErrorAndNoPreview() throws Exception {
        AudioInfoBean damaged = tone("d.mp3", 500, 2);
        java.nio.file.Files.write(new File(damaged.getPath()).toPath(), new byte[4096]);
        ArrayList<AudioInfoBean> picked = new ArrayList<>(Arrays.asList(tone("a.mp3", 440, 1), damaged));
        List<Class<? extends Activity>> screens = Arrays.asList(AudioMergeActivity.class, AudioMixActivity.class);
        for (Class<? extends Activity> screen : screens) {
            Activity activity = Robolectric.buildActivity(screen, new Intent().putExtra("AudioInfoBeanList", picked))
                    .setup().get();
            idle();
            activity.findViewById(screen == AudioMergeActivity.class ? R.id.tv_cut : R.id.btn_convert).performClick();
            long end = System.currentTimeMillis() + 15000;
            while (!"异常".equals(title(ShadowDialog.getLatestDialog())) && System.currentTimeMillis() < end) {
                idle();
                Thread.sleep(50);
            }
            assertEquals("异常", title(ShadowDialog.getLatestDialog()));
            // the progress dialogs are closed: the error is the one dialog left showing
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                assertEquals(dialog == ShadowDialog.getLatestDialog(), dialog.isShowing());
            }
            ShadowDialog.reset();
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    // ---- helpers ----

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString();
    }

    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A tone made with ffmpeg, as the picker describes a file (SelectFileSavedFragment's fields). */
    private AudioInfoBean tone(String name, int frequency, int seconds) throws Exception {
        File file = new File(folder.getRoot(), name);
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=" + frequency + ":duration=" + seconds,
                file.getPath());
        AudioInfoBean bean = new AudioInfoBean();
        bean.setDuration(Math.round(probeDuration(file.getPath()) * 1000));
        bean.setDisplayName(name);
        bean.setTitle(name.substring(0, name.lastIndexOf('.')));
        bean.setPath(file.getAbsolutePath());
        bean.setAddDate(file.lastModified());
        bean.setSuffix("mp3");
        bean.setSize(file.length());
        return bean;
    }

    private static Intent waitForStart(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen started");
    }

    private static double probeDuration(String path) throws Exception {
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                path).trim());
    }

    /** max_volume (dB) of a stretch of the file, from ffmpeg's volumedetect. */
    private static double maxVolume(String path, double start, double length) throws Exception {
        String log = run("ffmpeg", "-hide_banner", "-ss", String.valueOf(start), "-t", String.valueOf(length), "-i", path,
                "-af", "volumedetect", "-f", "null", "-");
        String value = log.replaceAll("(?s).*max_volume: (-?[0-9.inf]+) dB.*", "$1");
        return value.contains("inf") ? -200 : Double.parseDouble(value);
    }

    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
        }
        assertEquals(out.toString(), 0, process.waitFor());
        return out.toString();
    }
}
