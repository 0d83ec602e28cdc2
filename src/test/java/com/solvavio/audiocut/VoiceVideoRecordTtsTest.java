/*
 * Drives the app's voice screens end to end under Robolectric. Each test either builds a screen
 * directly with the bean a file picker would hand on, or launches the app and taps a home tile. It
 * then works the screen's widgets and follows the intent to PreviewActivity, or scans the video
 * folder, to measure the written file with ffprobe, duration and loudness. Real work runs on
 * background threads, so waitUntil alternates between idling the paused main looper and sleeping.
 * Audio-to-video tests first set membership on the shared MyApplication instance through signIn.
 */
package com.solvavio.audiocut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.bean.UserInfoBean;
import com.solvavio.util.Media;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.BooleanSupplier;

import cafe.adriel.androidaudiorecorder.AudioRecorderActivity;
import devlight.io.library.ntb.NavigationTabBar;

/**
 * Issue 10's voice jobs through their screens: reverb, speed and pitch, audio to video, recording
 * and text to speech, each checked by the file it writes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VoiceVideoRecordTtsTest {

    /**
     * Gives each test a fresh directory for its generated tones and extracted frame rows; JUnit
     * deletes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        // The deadline is 30 seconds of wall-clock time, long enough for ffmpeg work on background
        // threads.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // idleFor advances the paused main looper by 100 ms so posted and delayed callbacks
            // run, and the real sleep gives worker threads time to progress between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }

    /** Waits for the screen to start another one and returns that intent. */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        // A one-element array lets the lambda store what it found, since captured locals must be
        // effectively final; getNextStartedActivity removes the intent it returns, so the next
        // call sees a later one.
        Intent[] next = new Intent[1];
        waitUntil("a started activity", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The bean the picker hands on for a file (MediaUtils' fields from the media store). */
    private static AudioInfoBean picked(File file) throws Exception {
        String name = file.getName();
        AudioInfoBean bean = new AudioInfoBean();
        bean.setDisplayName(name);
        // Title and suffix split at the last dot, so "voice.mp3" gives "voice" and "mp3"; a name
        // without a dot makes substring throw.
        bean.setTitle(name.substring(0, name.lastIndexOf('.')));
        bean.setPath(file.getPath());
        bean.setSize(file.length());
        bean.setSuffix(name.substring(name.lastIndexOf('.') + 1));
        // The duration is measured in seconds and stored as whole milliseconds, so a 3-second tone
        // gives 3000.
        bean.setDuration(Math.round(Media.duration(file) * 1000));
        bean.setAddDate(file.lastModified());
        return bean;
    }

    private static <T extends Activity> T start(Class<T> screen, AudioInfoBean bean) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("AudioInfoBean", bean);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and are laid out before the test touches them.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static File previewFile(Intent intent) {
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
        // The key "AudioInfoBean" is the same one start() uses to hand a file to a screen.
        File file = new File(((AudioInfoBean) intent.getSerializableExtra("AudioInfoBean")).getPath());
        assertTrue(file + " written", file.length() > 0);
        return file;
    }

    private static String probe(File file, String entries) throws Exception {
        // nw=1:nk=1 drops section wrappers and key names, so each value sits on its own line: two
        // streams give "h264\naac", and width then height gives "720\n1280"; trim removes the
        // trailing newline.
        return Media.run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "default=nw=1:nk=1",
                file.getPath()).trim();
    }

    private static View row(RecyclerView list, int position) {
        // A RecyclerView only binds holders for rows it has laid out, so scrolling and then idling
        // makes the holder exist; without this, findViewHolderForAdapterPosition returns null for
        // off-screen rows.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private File tone(String name, int seconds) throws Exception {
        // The lavfi sine source makes a 440 Hz tone lasting the given number of seconds.
        return Media.ffmpeg(new File(folder.getRoot(), name), "-f", "lavfi", "-i",
                "sine=frequency=440:duration=" + seconds);
    }

    @Test
    public void reverbSavesTheChosenEffectAtTheAudiosLength() throws Exception {
        AudioReverbActivity screen = start(AudioReverbActivity.class, picked(tone("voice.mp3", 3)));
        // The loading dialog shows while the screen reads the input audio, so its closing marks
        // the audio as ready.
        waitUntil("the audio read", () -> !screen.loadingDialog.isShowing());

        View hall = row(screen.typeList, 3);
        hall.findViewById(R.id.item_root).performClick();
        // Row position 3 carries type id 4.
        assertEquals(4, screen.selectedType.getTypeId());
        // the tapped icon carries the selection mark
        assertTrue(((ImageView) hall.findViewById(R.id.item_icon)).getDrawable() instanceof LayerDrawable);

        screen.saveButton.performClick();
        File out = previewFile(nextStarted(screen));
        assertTrue(out.getName().endsWith(".wav"));
        // the hall's echoes (up to 300 ms) ring on after the end
        assertEquals(3.3, Media.duration(out), 0.1);
    }

    @Test
    public void doubleSpeedHalvesTheLength() throws Exception {
        AudioSpeedPitchActivity screen = start(AudioSpeedPitchActivity.class, picked(tone("talk.mp3", 3)));
        waitUntil("the audio read", () -> !screen.loadingDialog.isShowing());

        // A progress of 200 reads as "2.00x", so the bar counts hundredths of a speed; at 2x the
        // 3-second tone should come out at 1.5 s.
        screen.speedSeekBar.setProgress(200);
        assertEquals("2.00x", screen.speedValueText.getText().toString());
        screen.saveButton.performClick();
        File out = previewFile(nextStarted(screen));
        assertEquals(1.5, Media.duration(out), 0.1);

        // A next file that can't be read leaves nothing of this one to preview or save, and says so.
        File broken = new File(folder.getRoot(), "broken.mp3");
        Files.write(broken.toPath(), "not audio".getBytes("UTF-8"));
        AudioInfoBean bean = picked(tone("next.mp3", 1));
        // The bean keeps a real file's other fields, but its path now points at a file holding
        // plain text bytes.
        bean.setPath(broken.getPath());
        screen.onNewIntent(new Intent().putExtra("AudioInfoBean", bean));
        waitUntil("the failed read", () -> !screen.loadingDialog.isShowing());
        // The temp output of the earlier job must be gone after the failed read.
        assertFalse(new File(screen.tempPath).exists());
        assertEquals("处理失败，请先尝试转换为WAV格式再操作。", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    private static void signIn(long vipUntil) {
        // Gson fills only openId and login; the expiry date set next decides whether the user
        // counts as VIP.
        UserInfoBean info = new Gson().fromJson("{\"openId\":\"o1\",\"login\":true}", UserInfoBean.class);
        info.setExpireVipDate(new Date(vipUntil));
        MyApplication.getInstance().setUserInfo(info);
        // as a successful config fetch leaves it (the app's server is not reachable here)
        MyApplication.loginPrepared = true;
    }

    private static File[] videos() {
        // listFiles returns null when the folder does not exist yet; that case becomes an empty
        // array, so the counts below read 0.
        File[] files = new File(MyApplication.videoDir).listFiles((dir, name) -> name.endsWith(".mp4"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void audioToVideoExportsAVideoOfTheAudiosLength() throws Exception {
        // One day ahead (86,400,000 ms) makes the user a member, so export is not stopped.
        signIn(System.currentTimeMillis() + 86_400_000L);
        AudioToVideoActivity screen = start(AudioToVideoActivity.class, picked(tone("song.wav", 2)));

        // 9:16 from the ratio list
        screen.ratioButton.performClick();
        RecyclerView options = screen.ratioPopup.getContentView().findViewById(R.id.recycler_options);
        // Row 1 of the ratio popup is the 9:16 entry.
        row(options, 1).findViewById(R.id.layout).performClick();
        assertEquals("9:16", screen.ratioButton.getText().toString());
        // no title, but the waveform
        screen.fileNameCheckBox.performClick();
        assertTrue(screen.waveformCheckBox.isChecked());

        screen.exportButton.performClick();
        // The screen finishing is the sign that the export has completed.
        waitUntil("the export", screen::isFinishing);
        File[] out = videos();
        assertEquals(1, out.length);
        assertEquals("h264\naac", probe(out[0], "stream=codec_name"));
        // 9:16 at 720 px wide gives 1280 px high.
        assertEquals("720\n1280", probe(out[0], "stream=width,height"));
        assertEquals(2.0, Media.duration(out[0]), 0.15);
        // ffmpeg's waveform strip (160 px high, from 69 % of the height) has a light centre line
        assertTrue(rowLuma(out[0], 962) > 2 * rowLuma(out[0], 850));
    }

    @Test
    public void audioToVideoOnTheWaveTemplateExportsAStillCover() throws Exception {
        signIn(System.currentTimeMillis() + 86_400_000L);
        AudioToVideoActivity screen = start(AudioToVideoActivity.class, picked(tone("tune.mp3", 2)));
        // a swipe to the right goes back from the first template to the last, the wave picture
        View cover = screen.previewView;
        // Down at x=100 and up at x=500 on the same row, 50 ms apart, makes a fast 400 px swipe to
        // the right.
        cover.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        cover.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 500, 300, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // the fourth dot is the lit one
        GradientDrawable dot = (GradientDrawable) screen.indicatorLayout.getChildAt(3).getBackground();
        // The lit indicator dot is the one whose background is white.
        assertEquals(Color.WHITE, dot.getColor().getDefaultColor());

        screen.exportButton.performClick();
        waitUntil("the export", screen::isFinishing);
        File[] out = videos();
        assertEquals(1, out.length);
        // The wave template exports a square 720×720 video, unlike the 9:16 ratio above.
        assertEquals("720\n720", probe(out[0], "stream=width,height"));
        assertEquals(2.0, Media.duration(out[0]), 0.15);
    }

    /** Mean luma of one pixel row of the video's frame at 1 s. */
    private double rowLuma(File video, int y) throws Exception {
        // -ss 1 seeks to 1 s, format=gray leaves one byte per pixel, crop=iw:1:0:y keeps only row
        // y, and rawvideo writes bare bytes, so the file holds one luma value per pixel of the
        // width.
        File raw = Media.ffmpeg(new File(folder.getRoot(), "row" + y + ".gray"), "-ss", "1", "-i", video.getPath(),
                "-frames:v", "1", "-vf", "format=gray,crop=iw:1:0:" + y, "-f", "rawvideo");
        byte[] pixels = Files.readAllBytes(raw.toPath());
        double sum = 0;
        for (byte b : pixels) {
            // & 0xff reads each byte as 0 to 255 instead of a signed value.
            sum += b & 0xff;
        }
        return sum / pixels.length;
    }

    @Test
    public void audioToVideoStopsANonMember() throws Exception {
        // An expiry one second in the past means the user is not VIP.
        signIn(System.currentTimeMillis() - 1000L);
        AudioToVideoActivity screen = start(AudioToVideoActivity.class, picked(tone("song.mp3", 2)));
        screen.exportButton.performClick();
        // Idling runs the work posted by the click, so the dialog is showing before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog upsell = ShadowDialog.getLatestDialog();
        assertTrue(upsell.isShowing());
        assertEquals("会员权益", ((TextView) upsell.findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
        // The screen stays open and no video is written, because the export was stopped.
        assertFalse(screen.isFinishing());
        assertEquals(0, videos().length);
    }

    private static void tapTile(MainActivity main, String title) {
        // Fragment 0 is the home page that holds the tool tiles.
        RecyclerView tiles = main.fragments.get(0).getView().findViewById(R.id.recyclerView);
        for (int i = 0; i < tiles.getAdapter().getItemCount(); i++) {
            // Each tile is bound through row() in turn, since a tile may be off screen.
            View tile = row(tiles, i);
            if (title.equals(((TextView) tile.findViewById(R.id.title_item_mf_layout)).getText().toString())) {
                tile.findViewById(R.id.layout_item_mf_layout).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no tile " + title);
    }

    /** Records about a second through the record tile and returns the file PreviewActivity gets. */
    private static File record(MainActivity main) throws Exception {
        tapTile(main, "音频录音");
        // Tapping the record tile opens the third-party recorder screen.
        Intent recorderIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioRecorderActivity.class.getName(), recorderIntent.getComponent().getClassName());
        AudioRecorderActivity recorder = Robolectric.buildActivity(AudioRecorderActivity.class, recorderIntent)
                .setup().get();
        // A real-time pause lets the recorder's thread capture about a second from the paced
        // source.
        Thread.sleep(1000);
        View done = findText(recorder.getWindow().getDecorView(), "完成");
        done.performClick();
        assertTrue(recorder.isFinishing());
        // The recorder's result code is handed back to the main screen with no data; the main
        // screen then starts PreviewActivity with the saved file.
        shadowOf(main).receiveResult(recorderIntent, shadowOf(recorder).getResultCode(), null);
        return previewFile(nextStarted(main));
    }

    private static View findText(View view, String text) {
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        assertFalse("no view with " + text, found.isEmpty());
        return found.get(0);
    }

    @Test
    public void recordingTakesTheFormatTheSettingsChoose() throws Exception {
        // a microphone that delivers silence in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Pacing at 64000 bytes per second makes reads behave like a live microphone;
                    // a 6400-byte read takes 100 ms.
                    Thread.sleep(size * 1000L / 64000);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Returning size reports the whole requested buffer as read.
                return size;
            }
        });
        try {
            recordInBothFormats();
        } finally {
            // The source is a static setting, so it is cleared even on failure to keep it from
            // reaching later tests.
            ShadowAudioRecord.clearSource();
        }
    }

    private void recordInBothFormats() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Recording needs both storage and microphone permission, so no permission dialog
        // interrupts the flow.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        MainActivity main = (MainActivity) StartApp.launch(true);

        // the default format, mp3: the WAV is converted
        File mp3 = record(main);
        assertTrue(mp3.getName().endsWith(".mp3"));
        assertEquals("mp3", probe(mp3, "format=format_name"));
        // Startup and stop timing leave a 0.4 s margin around the one-second recording.
        assertEquals(1.0, Media.duration(mp3), 0.4);

        // wav chosen in the Me tab's format setting: the recording stays a WAV
        NavigationTabBar tabs = main.findViewById(R.id.ntb_horizontal);
        // Tab index 2 shows the Me page that holds the format setting.
        tabs.setModelIndex(2, true);
        shadowOf(Looper.getMainLooper()).idle();
        main.fragments.get(2).getView().findViewById(R.id.formatLayout).performClick();
        Dialog formats = ShadowDialog.getLatestDialog();
        RadioGroup group = formats.findViewById(R.id.rg_format);
        ((RadioButton) findText(group, "wav")).setChecked(true);
        formats.findViewById(R.id.btn_confirm).performClick();
        // Going back to tab 0 makes the home tiles the visible page again for tapTile.
        tabs.setModelIndex(0, true);
        shadowOf(Looper.getMainLooper()).idle();

        File wav = record(main);
        assertTrue(wav.getName().endsWith(".wav"));
        assertEquals("wav", probe(wav, "format=format_name"));
        // A WAV recording is handed on from tempDir, not moved into a save folder.
        assertEquals(wav.getParent(), new File(MyApplication.tempDir).getPath());
    }

    @Test
    public void textToSpeechPreviewsAndSavesSpeech() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without the storage permission, 取消 in the permission dialog leaves the screen.
        TtsActivity refused = Robolectric.buildActivity(TtsActivity.class, new Intent(app, TtsActivity.class)).setup().get();
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        assertTrue(refused.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = (MainActivity) StartApp.launch(true);
        tapTile(main, "文字转音");
        Intent intent = shadowOf(main).getNextStartedActivity();
        TtsActivity screen = Robolectric.buildActivity(TtsActivity.class, intent).setup().get();

        screen.inputText.setText("今天天气很好");
        // a voice tap plays the text with that voice
        View voice = row(screen.typeList, 1);
        voice.findViewById(R.id.item_root).performClick();
        assertTrue(((ImageView) voice.findViewById(R.id.item_icon)).getDrawable() instanceof LayerDrawable);
        assertEquals(View.VISIBLE, screen.controlPanel.getVisibility());
        // Both checks must hold: the hint shows the preview was spoken, and synthesizing being
        // false means no synthesis is still running when save is tapped.
        waitUntil("the spoken preview", () -> screen.countHint.getText().toString().startsWith("已合成播放")
                && !screen.synthesizing);

        screen.submitButton.performClick();
        File wav = previewFile(nextStarted(screen));
        // The saved file name starts with the chosen voice's label followed by an underscore.
        assertTrue(wav.getName().startsWith("合普通男声_"));
        assertEquals("wav", probe(wav, "format=format_name"));
        byte[] data = Files.readAllBytes(wav.toPath());
        assertTrue(Media.duration(wav) > 0.5);
        // RMS is taken from byte 44 on to skip a 44-byte WAV header; above 300 means real speech
        // rather than silence.
        assertTrue("speech, not silence", Media.rms(data, 44, data.length) > 300);
    }
}
