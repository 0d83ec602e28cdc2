/*
 * Runs the fade, volume and noise reduction screens under Robolectric with files made by ffmpeg,
 * then checks the file each one hands to PreviewActivity by running ffmpeg and ffprobe on it. Each
 * test opens a screen with open, works its controls (tapBar sends real touch events to the seek
 * bars), clicks save, and uses waitForStarted, which idles the main looper until the background
 * run starts the preview. The measuring helpers go through run, which merges stderr into the
 * captured output so volumedetect's report can be parsed. A damaged input covers the failure
 * paths: an error dialog or toast, and no screen started.
 */
package com.solvavio.audiocut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solvavio.bean.AudioInfoBean;
import com.widget.rangeseekbar.RangeSeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Fade, volume and noise reduction: each tool screen opened with the AudioInfoBean that
 * SelectFileActivity sends for a picked file, its real controls, and the file it hands to
 * PreviewActivity, measured with ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FadeVolumeNoiseTest {

    /**
     * A fresh folder for each test holds the generated inputs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fadeInMakesTheStartQuieterThanTheMiddle() throws Exception {
        File in = ffmpegMake("tone.mp3", "-f", "lavfi", "-i", "sine=frequency=440:duration=4");
        AudioFadeActivity fade = open(AudioFadeActivity.class, in);
        RangeSeekBar fadeInBar = fade.findViewById(R.id.fade_in_bar);
        // About half of the bar: a fade-in of about 2 s.
        tapBar(fadeInBar, 0.5f);
        // The regex accepts 1.xxx or 2.xxx seconds, since the exact time depends on where the tap
        // lands on the bar.
        String shown = ((TextView) fade.findViewById(R.id.text_view_fade_in_time)).getText().toString();
        assertTrue(shown, shown.matches("[12]\\.\\d{3}秒"));

        fade.findViewById(R.id.btn_confirm).performClick();
        Intent preview = waitForStarted(fade);
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        String out = ((AudioInfoBean) preview.getSerializableExtra("AudioInfoBean")).getPath();
        // The result goes to tempDir and stays an MP3.
        assertTrue(out.startsWith(MyApplication.tempDir) && out.endsWith(".mp3"));
        // Fading must keep the length, within 100 ms.
        assertEquals(probeDurationMs(in.getPath()), probeDurationMs(out), 100);
        // The first 0.5 s is compared with 0.5 s starting at 2.5 s, after a fade of about 2 s; the
        // start must be more than 10 dB quieter.
        double start = meanVolume(out, "0", "0.5", null);
        double middle = meanVolume(out, "2.5", "0.5", null);
        assertTrue(start + " vs " + middle, start < middle - 10);

        // "Pick another file" asks the picker for this screen under the tool's own title.
        fade.findViewById(R.id.select_file).performClick();
        assertPicker(shadowOf(fade).getNextStartedActivity(), AudioFadeActivity.class, "淡入淡出");
    }

    @Test
    public void volumePreviewPlaysAndSaveChangesTheLevelByTheGain() throws Exception {
        // Every MediaPlayer source reports 3000 ms and no preparation delay, so the preview can
        // prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        File in = ffmpegMake("tone.mp3", "-f", "lavfi", "-i", "sine=frequency=440:duration=3");
        AudioVolumeActivity volume = open(AudioVolumeActivity.class, in);
        // Progress 10.5 of 0..40: -10 dB.
        tapBar(volume.findViewById(R.id.seekbar_volume), 10.5f / 40f);
        assertEquals("-10 dB", ((TextView) volume.findViewById(R.id.tv_value)).getText().toString());

        // Previewing plays in place and starts no other screen.
        volume.findViewById(R.id.layout_play).performClick();
        waitUntil(() -> volume.isPlaying);
        assertTrue(volume.mediaPlayer.isPlaying());
        assertEquals("停止播放", ((TextView) volume.findViewById(R.id.tv_preview)).getText().toString());
        assertNull(shadowOf(volume).getNextStartedActivity());

        volume.findViewById(R.id.btn_save).performClick();
        Intent preview = waitForStarted(volume);
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        String out = ((AudioInfoBean) preview.getSerializableExtra("AudioInfoBean")).getPath();
        assertTrue(out.startsWith(MyApplication.tempDir) && out.endsWith(".mp3"));
        // The whole-file mean volume must change by −10 dB, within 1 dB.
        double change = meanVolume(out, null, null, null) - meanVolume(in.getPath(), null, null, null);
        assertEquals(-10, change, 1);
    }

    @Test
    public void noiseReductionLowersTheNoiseAndKeepsTheTone() throws Exception {
        // A 440 Hz tone plus white noise at amplitude 0.02; normalize=0 keeps both inputs at full
        // level instead of scaling them down.
        File in = ffmpegMake("noisy.wav", "-f", "lavfi", "-i", "sine=frequency=440:duration=3",
                "-f", "lavfi", "-i", "anoisesrc=color=white:amplitude=0.02:duration=3",
                "-filter_complex", "amix=inputs=2:normalize=0");
        AudioReduceNoiseActivity noise = open(AudioReduceNoiseActivity.class, in);
        noise.findViewById(R.id.button_save).performClick();
        Intent preview = waitForStarted(noise);
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        String out = ((AudioInfoBean) preview.getSerializableExtra("AudioInfoBean")).getPath();
        // Noise reduction writes a WAV and keeps the length within 50 ms.
        assertTrue(out.startsWith(MyApplication.tempDir) && out.endsWith(".wav"));
        assertEquals(probeDurationMs(in.getPath()), probeDurationMs(out), 50);

        // At 16 kHz, the hiss band is what passes two 2 kHz high-pass filters, and the tone band
        // what passes a 600 Hz low-pass.
        String hiss = "aresample=16000,highpass=f=2000,highpass=f=2000";
        String tone = "aresample=16000,lowpass=f=600";
        // The hiss must fall by more than 5 dB while the tone stays within 2 dB.
        assertTrue(meanVolume(out, null, null, hiss) < meanVolume(in.getPath(), null, null, hiss) - 5);
        assertEquals(meanVolume(in.getPath(), null, null, tone), meanVolume(out, null, null, tone), 2);

        // The stronger level takes out much more of the hiss.
        noise.findViewById(R.id.card_level2).performClick();
        noise.findViewById(R.id.button_save).performClick();
        String strong = ((AudioInfoBean) waitForStarted(noise).getSerializableExtra("AudioInfoBean")).getPath();
        assertTrue(meanVolume(strong, null, null, hiss) < meanVolume(out, null, null, hiss) - 10);

        // The picker starts this screen anew (standard launch mode) with the file picked there.
        noise.findViewById(R.id.button_open_audio).performClick();
        assertPicker(shadowOf(noise).getNextStartedActivity(), AudioReduceNoiseActivity.class, "音频降噪");
    }

    /**
     * A file ffmpeg cannot read (listed with a length, then damaged): each tool reports the failure
     * and opens no preview.
     */
    @Test
    public void failedFfmpegRunReportsAndOpensNoPreview() throws Exception {
        // Random(1) gives the same 4096 bytes on every run.
        File bad = tmp.newFile("broken.mp3");
        byte[] junk = new byte[4096];
        new Random(1).nextBytes(junk);
        try (FileOutputStream os = new FileOutputStream(bad)) {
            os.write(junk);
        }

        // The length is given as 3000 ms, because probeDurationMs would fail its exit-code check
        // on this file.
        AudioFadeActivity fade = open(AudioFadeActivity.class, bad, 3000);
        tapBar(fade.findViewById(R.id.fade_out_bar), 0.5f);
        fade.findViewById(R.id.btn_confirm).performClick();
        assertErrorDialog(fade);

        AudioVolumeActivity volume = open(AudioVolumeActivity.class, bad, 3000);
        tapBar(volume.findViewById(R.id.seekbar_volume), 30.5f / 40f);
        volume.findViewById(R.id.btn_save).performClick();
        assertErrorDialog(volume);

        AudioReduceNoiseActivity noise = open(AudioReduceNoiseActivity.class, bad, 3000);
        noise.findViewById(R.id.button_save).performClick();
        // Noise reduction reports through a toast rather than a dialog; once it shows, the loading
        // dialog must be hidden and no screen started.
        waitUntil(() -> "处理失败，请先尝试转换为WAV格式再操作。".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(noise.loadingDialog.isShowing());
        assertNull(shadowOf(noise).getNextStartedActivity());
    }

    // ---- helpers ----

    /** The bean SelectFileActivity sends for a picked file (as its saved-files list builds it). */
    private <T extends Activity> T open(Class<T> screen, File file) throws Exception {
        // Uses the length ffprobe reports for the file.
        return open(screen, file, probeDurationMs(file.getPath()));
    }

    private <T extends Activity> T open(Class<T> screen, File file, long durationMs) {
        AudioInfoBean bean = new AudioInfoBean();
        bean.setDuration(durationMs);
        bean.setDisplayName(file.getName());
        // Title is the name up to the last dot and suffix what follows it; the name must contain a
        // dot.
        bean.setTitle(file.getName().substring(0, file.getName().lastIndexOf('.')));
        bean.setPath(file.getAbsolutePath());
        bean.setAddDate(file.lastModified());
        bean.setSuffix(file.getName().substring(file.getName().lastIndexOf('.') + 1));
        bean.setSize(file.length());
        Intent intent = new Intent(MyApplication.getInstance(), screen).putExtra("AudioInfoBean", bean);
        // Runs the activity through create, start and resume, then idles so the screen has loaded
        // the bean.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A tap on the bar's track at the given fraction of its length, as a finger does. */
    private static void tapBar(View bar, float fraction) {
        // 14 dp in pixels, 28 at the xhdpi density of 2, kept off each end of the track; at
        // fraction 0.5, x lands midway between left and right.
        float half = 14 * bar.getResources().getDisplayMetrics().density;
        float left = bar.getPaddingLeft() + half;
        float right = bar.getWidth() - bar.getPaddingRight() - half;
        assertTrue("bar not laid out", right > left);
        float x = left + fraction * (right - left);
        float y = bar.getHeight() / 2f;
        // Down and up share a position, 50 ms apart, and go straight to the bar; the idle lets its
        // listeners update the labels.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks that the intent opens the picker with goto set to the screen and the given title.
     */
    private static void assertPicker(Intent intent, Class<?> screen, String title) {
        assertEquals(SelectFileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(screen.getName(), intent.getStringExtra("goto"));
        assertEquals(title, intent.getStringExtra("title"));
    }

    private static void assertErrorDialog(Activity activity) throws Exception {
        // Waits until the latest dialog is a showing SweetAlertDialog of error type, then checks
        // its title and that no screen was started.
        waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof SweetAlertDialog && d.isShowing()
                    && ((SweetAlertDialog) d).getAlerType() == SweetAlertDialog.ERROR_TYPE;
        });
        assertEquals("异常", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static Intent waitForStarted(Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    interface Condition {
        boolean met() throws Exception;
    }

    /** Idles the main looper while ffmpeg works in the background, up to 30 s. */
    private static void waitUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    // ---- ffmpeg ----

    private File ffmpegMake(String name, String... args) throws Exception {
        File out = new File(tmp.getRoot(), name);
        // -v error keeps the output short and -y overwrites; the output path goes last.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getPath());
        assertEquals(0, run(cmd, new StringBuilder()));
        return out;
    }

    private static long probeDurationMs(String path) throws Exception {
        StringBuilder text = new StringBuilder();
        assertEquals(0, run(Arrays.asList("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", path), text));
        // csv=p=0 prints bare seconds, so "4.000000" becomes 4000 ms.
        return Math.round(Double.parseDouble(text.toString().trim()) * 1000);
    }

    /** mean_volume in dB of the file, or of the part from start for length, after filter. */
    private static double meanVolume(String path, String start, String length, String filter) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-nostats"));
        // -ss and -t before -i limit the input to that slice; length must be given whenever start
        // is.
        if (start != null) {
            cmd.addAll(Arrays.asList("-ss", start, "-t", length));
        }
        // An optional filter chain runs before volumedetect; the null output decodes without
        // writing a file.
        cmd.addAll(Arrays.asList("-i", path, "-af", (filter == null ? "" : filter + ",") + "volumedetect",
                "-f", "null", "-"));
        StringBuilder text = new StringBuilder();
        assertEquals(0, run(cmd, text));
        Matcher m = Pattern.compile("mean_volume: (-?[\\d.]+) dB").matcher(text);
        assertTrue(text.toString(), m.find());
        return Double.parseDouble(m.group(1));
    }

    private static int run(List<String> cmd, StringBuilder output) throws Exception {
        // stderr is merged into stdout, and the output is read to its end before waitFor, so the
        // process never stalls on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) {
                output.append(line).append('\n');
            }
        }
        // The exit code, which callers assert is 0.
        return p.waitFor();
    }
}
