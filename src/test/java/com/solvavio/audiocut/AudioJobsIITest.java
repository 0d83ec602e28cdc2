/*
 * Drives the app's audio tools end to end under Robolectric, using the host's ffmpeg and ffprobe
 * both to make input files and to check the outputs. Most tests build a source file in
 * MyApplication.audioDir. They open the screen directly with an AudioInfoBeanList or AudioInfoBean
 * extra, or through the launcher's tiles and Files tab, and tap the same views a user would. Then
 * they pump the main looper until the screen starts a preview and probe the result in
 * MyApplication.tempDir. Failure cases check the dialog text, that no screen started and, for
 * conversion, that tempDir stays empty.
 */
package com.solvavio.audiocut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.solvavio.bean.AudioInfoBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio jobs II: format convert, blank audio, music tags, audio info, reverse. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AudioJobsIITest {

    /**
     * Set afresh in setUp before each test.
     */
    Application app;

    @Before
    public void setUp() {
        FileProviderCache.clear();
        app = RuntimeEnvironment.getApplication();
        // Granted up front so screens that check this permission go on without a request dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // ---- helpers ----

    static String run(String... command) throws Exception {
        // redirectErrorStream merges stderr into stdout, so one read drains both and the merged
        // text goes into any failure message.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            // The output is read to the end before waitFor, because a process blocked on a full
            // pipe would never exit.
            in.transferTo(out);
        }
        int rc = p.waitFor();
        // A non-zero exit fails the test with the command, the exit code and everything the tool
        // printed.
        if (rc != 0) {
            throw new AssertionError(String.join(" ", command) + " -> " + rc + "\n" + out);
        }
        // Trimmed so one-value answers such as 44100 compare directly with the expected strings.
        return out.toString("UTF-8").trim();
    }

    static String ffmpeg(String... args) throws Exception {
        // -v error keeps ffmpeg quiet unless something fails, and -y overwrites an existing output
        // instead of asking on stdin.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        return run(cmd.toArray(new String[0]));
    }

    /** ffprobe's value of one stream entry of the first audio stream, e.g. "sample_rate". */
    static String probe(String path, String entry) throws Exception {
        // -of default=nw=1:nk=1 prints the bare value with no section wrapper or key name, for
        // example 22050 for sample_rate.
        return run("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries", "stream=" + entry,
                "-of", "default=nw=1:nk=1", path);
    }

    /**
     * The container's duration in seconds, for example about 2.0 for the two-second tone.
     */
    static double probeDuration(String path) throws Exception {
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1:nk=1", path));
    }

    /** A bean as the picker's "saved" list builds it for a file. */
    static AudioInfoBean bean(File file, long durationMs) {
        // The file name must contain a dot. For tone.wav, the title becomes tone and the suffix
        // wav; a name with no dot makes substring(0, -1) throw.
        AudioInfoBean bean = new AudioInfoBean();
        String name = file.getName();
        bean.setDisplayName(name);
        bean.setTitle(name.substring(0, name.lastIndexOf('.')));
        bean.setPath(file.getAbsolutePath());
        bean.setAddDate(file.lastModified());
        bean.setSuffix(name.substring(name.lastIndexOf('.') + 1));
        bean.setSize(file.length());
        bean.setDuration(durationMs);
        return bean;
    }

    static void idle() {
        // Runs every task already due on the main looper, such as posted dialog or popup shows,
        // without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the activity starts another screen (ffmpeg runs meanwhile). */
    static Intent waitForStarted(Activity activity, long timeoutMs) throws InterruptedException {
        // Under Robolectric's paused looper, SystemClock follows the looper clock, which idleFor
        // moves 50 ms per round. A 20000 ms timeout therefore allows about 400 rounds.
        long end = SystemClock.uptimeMillis() + timeoutMs;
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Each started intent is returned once, so a second call sees the next one or null.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // Real wall time, so work running on other threads, such as ffmpeg, can progress
            // between rounds.
            Thread.sleep(50);
        }
        // Null means nothing started within the timeout, and callers assert against that.
        return null;
    }

    /** Taps the row showing {@code label} in the option popup shown last (TitledListPopup). */
    void pickOption(String label) {
        // The click that opens the popup only posts it, so the looper must run before the latest
        // popup is read.
        idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RecyclerView list = popup.getContentView().findViewById(R.id.recycler_options);
        // The list is measured at an exact 720 px width with unbounded height, then laid out, so
        // every row gets a bound view holder. Without this, findViewHolderForAdapterPosition
        // returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 720, list.getMeasuredHeight());
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // contentEquals compares with any CharSequence, so styled row text still matches the
            // plain label.
            if (label.contentEquals(((TextView) row.findViewById(R.id.tv_item_name)).getText())) {
                // The tap goes to the row's child with id layout, not to the row view itself.
                row.findViewById(R.id.layout).performClick();
                idle();
                // Choosing an option must also close the popup.
                assertTrue(!popup.isShowing());
                return;
            }
        }
        throw new AssertionError("no option " + label);
    }

    /** Starts the app as the launcher does and taps the Tools tab's function tile titled {@code title}. */
    Intent tapToolTile(String title) {
        // The first fragment of the main screen holds the grid of function tiles.
        MainActivity main = (MainActivity) StartApp.launch(true);
        RecyclerView grid = main.fragments.get(0).getView().findViewById(R.id.recyclerView);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Each round scrolls to tile i and lays the grid out again at 720 by 1280, so a tile
            // lower down also gets a bound holder.
            grid.scrollToPosition(i);
            grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 720, 1280);
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
            TextView text = holder.itemView.findViewById(R.id.title_item_mf_layout);
            if (title.contentEquals(text.getText())) {
                holder.itemView.findViewById(R.id.layout_item_mf_layout).performClick();
                idle();
                // Returns the intent the tile started, or null if the tap started nothing.
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("no tile " + title);
    }

    // ---- 1. format convert ----

    @Test
    public void convertOneFileToChosenFormatRateBitrateChannels() throws Exception {
        File src = new File(MyApplication.audioDir, "tone.wav");
        // A two-second 440 Hz tone at 44.1 kHz in stereo, so the chosen format, rate, bitrate and
        // channel count all differ from the source.
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-ar", "44100", "-ac", "2", src.getPath());
        ArrayList<AudioInfoBean> list = new ArrayList<>();
        list.add(bean(src, 2000));
        Intent intent = new Intent(app, AudioFormatConvertActivity.class).putExtra("AudioInfoBeanList", list);
        AudioFormatConvertActivity activity = Robolectric.buildActivity(AudioFormatConvertActivity.class, intent).setup().get();

        activity.findViewById(R.id.layout_format).performClick();
        pickOption("mp3");
        activity.findViewById(R.id.layout_sample_rate).performClick();
        pickOption("22.050 Khz");
        activity.findViewById(R.id.layout_bitrate).performClick();
        pickOption("64 kbps");
        activity.findViewById(R.id.layout_channel).performClick();
        pickOption("单声道");
        activity.findViewById(R.id.btn_convert).performClick();

        // Conversion runs while the looper is pumped; up to 20000 ms of looper time is allowed
        // before giving up.
        Intent next = waitForStarted(activity, 20000);
        assertNotNull(next);
        assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
        AudioInfoBean out = (AudioInfoBean) next.getSerializableExtra("AudioInfoBean");
        // The output keeps the source's base name, takes the new format's extension and lands in
        // tempDir.
        assertEquals(new File(MyApplication.tempDir, "tone.mp3").getPath(), out.getPath());
        assertEquals("mp3", probe(out.getPath(), "codec_name"));
        assertEquals("22050", probe(out.getPath(), "sample_rate"));
        assertEquals("1", probe(out.getPath(), "channels"));
        // ffprobe reports bits per second, so 64 kbps reads as 64000.
        assertEquals("64000", probe(out.getPath(), "bit_rate"));
    }

    /** A signed-in member as the server reports one: membership ends in a day. */
    static void signInAsVip() {
        // The Gson adapter turns a JSON number into a Date taken as epoch milliseconds. The
        // membership end is now plus 86,400,000 ms, which is 24 hours.
        com.solvavio.bean.UserInfoBean user = new com.google.gson.GsonBuilder()
                .registerTypeAdapter(java.util.Date.class, (com.google.gson.JsonDeserializer<java.util.Date>)
                        (json, type, context) -> new java.util.Date(json.getAsLong()))
                .create().fromJson("{\"userId\":7,\"login\":true,\"oauthClient\":\"wx\",\"expireVipDate\":"
                        + (System.currentTimeMillis() + 86400000L) + "}", com.solvavio.bean.UserInfoBean.class);
        // Takes effect for later checks in the same test; the activity is not restarted.
        MyApplication.getInstance().setUserInfo(user);
    }

    @Test
    public void batchConvertIsForMembersOnlyAndOpensTheListPreview() throws Exception {
        ArrayList<AudioInfoBean> list = new ArrayList<>();
        for (String name : new String[]{"a.wav", "b.mp3"}) {
            File f = new File(MyApplication.audioDir, name);
            // Two one-second tones with different extensions, which both end up as ac3.
            ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=1", f.getPath());
            list.add(bean(f, 1000));
        }
        Intent intent = new Intent(app, AudioFormatConvertActivity.class).putExtra("AudioInfoBeanList", list);
        AudioFormatConvertActivity activity = Robolectric.buildActivity(AudioFormatConvertActivity.class, intent).setup().get();
        activity.findViewById(R.id.layout_format).performClick();
        pickOption("ac3");

        // Not a member: the upsell dialog, no conversion.
        activity.findViewById(R.id.btn_convert).performClick();
        // A real pause followed by idle gives any background work time to post before the checks.
        Thread.sleep(1000);
        idle();
        // With two files and no member signed in, the tap shows a dialog whose title is read
        // through the SweetAlert title view.
        assertEquals("批量处理是会员功能", ((TextView) ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // This relies on tempDir being empty before the test; no file means no conversion ran.
        assertEquals(0, new File(MyApplication.tempDir).list().length);

        // A member converts both and gets the list preview.
        ShadowDialog.getLatestDialog().dismiss();
        signInAsVip();
        activity.findViewById(R.id.btn_convert).performClick();
        // The same activity is tapped again after sign-in, so the list and the ac3 choice are
        // still set.
        Intent next = waitForStarted(activity, 20000);
        assertNotNull(next);
        assertEquals(PreviewMultipleActivity.class.getName(), next.getComponent().getClassName());
        List<com.solvavio.bean.AudioPreviewBean> outs = (List<com.solvavio.bean.AudioPreviewBean>) next.getSerializableExtra("audioPreviewBeanList");
        assertEquals(2, outs.size());
        // Outputs follow the input order, each named after its source with the ac3 extension.
        assertEquals(new File(MyApplication.tempDir, "a.ac3").getPath(), outs.get(0).getPath());
        assertEquals(new File(MyApplication.tempDir, "b.ac3").getPath(), outs.get(1).getPath());
        for (com.solvavio.bean.AudioPreviewBean out : outs) {
            assertEquals("ac3", probe(out.getPath(), "codec_name"));
            // Each output keeps the one-second length, within 0.1 s.
            assertEquals(1.0, probeDuration(out.getPath()), 0.1);
        }
    }

    @Test
    public void failedConversionShowsWhyInsteadOfOpeningPreview() throws Exception {
        File bad = new File(MyApplication.audioDir, "bad.mp3");
        // Nine bytes of plain text under an mp3 name, which no decoder can read.
        java.nio.file.Files.write(bad.toPath(), "not audio".getBytes());
        File good = new File(MyApplication.audioDir, "good.wav");
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=1", good.getPath());
        // The readable file is also registered with the shadow media extractor, so it looks like
        // audio to the app.
        registerTrack(good);
        // An unreadable file: told it may be protected audio.
        // A readable file the chosen encoder refuses (no AMR-NB encoder in this host's ffmpeg): its name and the hint.
        String[] expected = {"可能是版权方加密的音频，无法在第三方软件进行处理，请更换其它音频。", "good，如不能转换，请尝试其它格式和参数试试看。"};
        File[] inputs = {bad, good};
        for (int i = 0; i < 2; i++) {
            ArrayList<AudioInfoBean> list = new ArrayList<>();
            list.add(bean(inputs[i], 1000));
            Intent intent = new Intent(app, AudioFormatConvertActivity.class).putExtra("AudioInfoBeanList", list);
            AudioFormatConvertActivity activity = Robolectric.buildActivity(AudioFormatConvertActivity.class, intent).setup().get();
            activity.findViewById(R.id.layout_format).performClick();
            // mp3 is chosen for the unreadable file and amr for the readable one, so each fails
            // for a different reason.
            pickOption(i == 0 ? "mp3" : "amr");
            activity.findViewById(R.id.btn_convert).performClick();
            long end = SystemClock.uptimeMillis() + 15000;
            // Pumps the looper until the loading dialog closes, with a cap of 15000 ms of looper
            // time.
            while (activity.loadingDialog.isShowing() && SystemClock.uptimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            assertTrue(!activity.loadingDialog.isShowing());
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The dialog body must show the message matching that failure.
            assertEquals(expected[i], ((TextView) dialog.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // Neither failure may leave a partial output in tempDir.
        assertEquals(0, new File(MyApplication.tempDir).list().length);
    }

    // ---- 2. blank audio ----

    @Test
    public void blankAudioTileMakesSilentFileOfPickedLength() throws Exception {
        // Reaches the blank-audio screen through its tile on the Tools tab, as a user would.
        Intent intent = tapToolTile("空白音频");
        assertEquals(MakeEmptyAudioActivity.class.getName(), intent.getComponent().getClassName());
        MakeEmptyAudioActivity activity = Robolectric.buildActivity(MakeEmptyAudioActivity.class, intent).setup().get();

        activity.findViewById(R.id.format_layout).performClick();
        pickOption("wav");
        activity.findViewById(R.id.sampling_rate_layout).performClick();
        // The 8 kHz, one-channel options keep a file longer than an hour small.
        pickOption("8.000 kHz");
        activity.findViewById(R.id.channel_layout).performClick();
        pickOption("单声道");
        activity.findViewById(R.id.time_layout).performClick();
        // Runs the posted show of the time picker so its wheels exist.
        idle();
        ((com.contrarywind.view.WheelView) activity.findViewById(R.id.options1)).setCurrentItem(60); // past an hour
        ((com.contrarywind.view.WheelView) activity.findViewById(R.id.options2)).setCurrentItem(3);
        ((com.contrarywind.view.WheelView) activity.findViewById(R.id.options3)).setCurrentItem(10); // 500 ms
        // Wheel positions 60, 3 and 10 give 60 minutes, 3 seconds and 500 ms, which the time field
        // shows as 60:03.500.
        activity.findViewById(R.id.tvConfirm).performClick();
        assertEquals("60:03.500", ((TextView) activity.findViewById(R.id.tv_time)).getText().toString());
        activity.findViewById(R.id.rename_lay).performClick();
        idle();
        // The rename dialog is the latest dialog, and its input becomes the output's base name.
        pay.InputDialog input = (pay.InputDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_input)).setText("quiet");
        input.findViewById(R.id.btn_confirm).performClick();
        activity.findViewById(R.id.btn_ok).performClick();

        Intent next = waitForStarted(activity, 20000);
        assertNotNull(next);
        assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
        AudioInfoBean out = (AudioInfoBean) next.getSerializableExtra("AudioInfoBean");
        assertEquals(new File(MyApplication.tempDir, "quiet.wav").getPath(), out.getPath());
        // The duration in ms is 60 × 60000 + 3 × 1000 + 500 = 3,603,500.
        assertEquals(3603500, out.getDuration());
        // The file itself lasts 3603.5 s within 0.01 s, so minutes past 59 were not wrapped or
        // dropped.
        assertEquals(3603.5, probeDuration(out.getPath()), 0.01);
        assertEquals("8000", probe(out.getPath(), "sample_rate"));
        assertEquals("1", probe(out.getPath(), "channels"));
        // A peak below -90 dB over the first 3.5 s shows the file holds silence.
        assertTrue(maxVolume(out.getPath(), 0, 3.5) < -90);
    }

    // ---- 3. music tags ----

    static String tag(String path, String key) throws Exception {
        // format_tags=key prints that container tag's value, or nothing when the tag is absent.
        return run("ffprobe", "-v", "error", "-show_entries", "format_tags=" + key, "-of", "default=nw=1:nk=1", path);
    }

    static void setField(Activity activity, int layoutId, String text) {
        ((com.google.android.material.textfield.TextInputLayout) activity.findViewById(layoutId)).getEditText().setText(text);
    }

    static String field(Activity activity, int layoutId) {
        // Reads the text field inside the TextInputLayout with that id.
        return ((com.google.android.material.textfield.TextInputLayout) activity.findViewById(layoutId)).getEditText().getText().toString();
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // pictures decode as on a device
    public void musicTagsReadEditAndSaveAsCopyOrInPlace() throws Exception {
        File src = new File(MyApplication.audioDir, "song.mp3");
        // The source carries ID3v2.3 title, artist and album tags for the screen to load.
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-id3v2_version", "3",
                "-metadata", "title=Old Title", "-metadata", "artist=Old Artist", "-metadata", "album=Old Album", src.getPath());
        Intent intent = new Intent(app, MusicTagActivity.class).putExtra("AudioInfoBean", bean(src, 2000));
        // The controller is kept so that newIntent can later hand the same activity another file.
        org.robolectric.android.controller.ActivityController<MusicTagActivity> controller =
                Robolectric.buildActivity(MusicTagActivity.class, intent).setup();
        MusicTagActivity activity = controller.get();
        // The fields are filled from the file's own tags when the screen opens.
        assertEquals("Old Title", field(activity, R.id.title_input_layout));
        assertEquals("Old Artist", field(activity, R.id.artist_input_layout));
        assertEquals("Old Album", field(activity, R.id.album_input_layout));

        // A new cover: the picked image goes through the crop step, whose app writes the JPEG.
        activity.findViewById(R.id.pick_cover).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // Picking a cover first opens a content picker.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picked = new File(app.getCacheDir(), "picked.jpg");
        // A 64 by 64 red JPEG stands for the image the user picks.
        ffmpeg("-f", "lavfi", "-i", "color=c=red:s=64x64", "-frames:v", "1", picked.getPath());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
        // The picker's result starts a crop request.
        org.robolectric.shadows.ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop request names the file where the crop app must write its picture.
        android.net.Uri output = crop.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The test plays the crop app and writes a 720 by 720 blue image at that path.
        ffmpeg("-f", "lavfi", "-i", "color=c=blue:s=720x720", "-frames:v", "1", output.getPath());
        // The result intent is empty, so the cover must be read from the EXTRA_OUTPUT file.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        // As a copy (switch off): the source keeps its tags.
        setField(activity, R.id.title_input_layout, "New Title");
        setField(activity, R.id.artist_input_layout, "New Artist");
        // The year field is stored as the date tag, as checked below.
        setField(activity, R.id.year_input_layout, "2021");
        activity.findViewById(R.id.save_button).performClick();
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
        // A copy is flagged toSave for the preview.
        assertTrue(next.getBooleanExtra("toSave", false));
        String copy = ((AudioInfoBean) next.getSerializableExtra("AudioInfoBean")).getPath();
        // The copy goes to tempDir as song(1).mp3, so the source name stays free.
        assertEquals(new File(MyApplication.tempDir, "song(1).mp3").getPath(), copy);
        assertEquals("New Title", tag(copy, "title"));
        assertEquals("New Artist", tag(copy, "artist"));
        // Fields left untouched keep their loaded values in the copy.
        assertEquals("Old Album", tag(copy, "album"));
        assertEquals("2021", tag(copy, "date"));
        // The source file is not modified when saving as a copy.
        assertEquals("Old Title", tag(src.getPath(), "title"));
        assertEquals(2.0, probeDuration(copy), 0.1);
        // The cover is attached as a video stream that ffprobe names mjpeg.
        assertEquals("mjpeg", run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=codec_name",
                "-of", "default=nw=1:nk=1", copy));

        // In place (switch on), after that copy: the source itself changes and the preview does not save again.
        activity.findViewById(R.id.previewSwitch).performClick();
        setField(activity, R.id.album_input_layout, "New Album");
        activity.findViewById(R.id.save_button).performClick();
        idle();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
        // An in-place save is flagged not to be saved again by the preview.
        assertTrue(!next.getBooleanExtra("toSave", true));
        assertEquals(src.getPath(), ((AudioInfoBean) next.getSerializableExtra("AudioInfoBean")).getPath());
        assertEquals("New Title", tag(src.getPath(), "title"));
        assertEquals("New Album", tag(src.getPath(), "album"));

        // Another file from the picker: the lyrics typed and the cover cropped for the first don't go into it, and a
        // crop left without a picture keeps it saving.
        setField(activity, R.id.lyrics_input_layout, "Old lyrics");
        File other = new File(MyApplication.audioDir, "other.mp3");
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=330:duration=1", "-id3v2_version", "3", other.getPath());
        // The same activity receives the new file and must reset the per-file state.
        controller.newIntent(new Intent(app, MusicTagActivity.class).putExtra("AudioInfoBean", bean(other, 1000)));
        assertEquals("", field(activity, R.id.lyrics_input_layout));
        activity.findViewById(R.id.pick_cover).performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
        crop = shadowOf(activity).getNextStartedActivityForResult();
        // An empty file at the crop path stands for a crop that wrote nothing.
        new File(((android.net.Uri) crop.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath()).createNewFile();
        // A cancelled crop must not replace the cover or stop the save.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_CANCELED, new Intent());
        activity.findViewById(R.id.save_button).performClick();
        idle();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(other.getPath(), ((AudioInfoBean) next.getSerializableExtra("AudioInfoBean")).getPath());
        // ffprobe lists one codec per stream, so a lone mp3 shows no cover stream was added to
        // this file.
        assertEquals("mp3", run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "default=nw=1:nk=1",
                other.getPath()));
    }

    // ---- 4. audio info ----

    /** Gives the host's media extractor the file's first audio track as ffprobe reads it. */
    static void registerTrack(File file) throws Exception {
        // The MIME type is always audio/mpeg, while the rate and channel count come from ffprobe.
        android.media.MediaFormat format = android.media.MediaFormat.createAudioFormat("audio/mpeg",
                Integer.parseInt(probe(file.getPath(), "sample_rate")), Integer.parseInt(probe(file.getPath(), "channels")));
        // MediaFormat durations are in microseconds, so 3.0 s becomes 3,000,000.
        format.setLong(android.media.MediaFormat.KEY_DURATION, (long) (probeDuration(file.getPath()) * 1000000));
        // The track is keyed by the file path and carries no sample data.
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(
                org.robolectric.shadows.util.DataSource.toDataSource(file.getPath()), format, new byte[0]);
    }

    /** The Files tab's audio list after the app starts, laid out. */
    RecyclerView filesTabList(MainActivity main) throws InterruptedException {
        devlight.io.library.ntb.NavigationTabBar tabBar = main.findViewById(R.id.ntb_horizontal);
        // Tab index 1 selects the Files tab, whose fragment is the second in the list.
        tabBar.setModelIndex(1, true);
        idle();
        com.solvavio.fragment.SavedBaseFragment files = (com.solvavio.fragment.SavedBaseFragment) main.fragments.get(1);
        RecyclerView list = null;
        // Waits up to 10000 ms of looper time for the list to show at least one row. If it never
        // does, the measure below fails on a null or empty list.
        long end = SystemClock.uptimeMillis() + 10000;
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            list = files.getView().findViewById(R.id.rv_audio_list);
            if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0) break;
            Thread.sleep(50);
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    @Test
    public void audioInfoFromFilesTabShowsDetailsPlaysLoopsSharesAndSetsRingtone() throws Exception {
        File src = new File(MyApplication.audioDir, "info.mp3");
        // A three-second tone at 32 kHz, mono, 64 kbps, so each value on the info screen can be
        // predicted.
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-ar", "32000", "-ac", "1", "-b:a", "64k", src.getPath());
        registerTrack(src);
        // The shadow metadata retriever reports the bitrate that ffprobe measured.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(src.getPath(),
                android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE, probe(src.getPath(), "bit_rate"));
        // The shadow player treats the file as 3000 ms long with no preparation delay.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(src.getPath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        MainActivity main = (MainActivity) StartApp.launch(true);
        RecyclerView list = filesTabList(main);
        // The first row's more button opens the info screen for that file.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_more).performClick();
        idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioInfoActivity.class.getName(), intent.getComponent().getClassName());
        AudioInfoActivity activity = Robolectric.buildActivity(AudioInfoActivity.class, intent).setup().get();
        assertEquals("info", text(activity, R.id.tv_audio_info_name));
        assertEquals("mp3", text(activity, R.id.tv_audio_info_suffix));
        // 64000 bit/s is shown as 64kbps, and 32000 Hz below as 32.000kHz.
        assertEquals("比特率 64kbps", text(activity, R.id.tv_audio_info_bitrate));
        assertEquals("采样率 32.000kHz", text(activity, R.id.tv_audio_info_sample));
        assertEquals("单声道", text(activity, R.id.tv_audio_info_channel));
        // 3000 ms is shown as minutes and seconds, 00:03.
        assertEquals("00:03", text(activity, R.id.tv_main_total_time));

        // Play (the player starts once its seek lands), loop, pause.
        activity.findViewById(R.id.btn_main_play).performClick();
        // Tasks run one at a time, up to 50, until the player reports playing.
        for (int k = 0; k < 50 && !(activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()); k++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(activity.mediaPlayer.isPlaying());
        activity.findViewById(R.id.ll_audio_info_loop).performClick();
        assertTrue(activity.mediaPlayer.isLooping());
        // The same button pressed again pauses playback.
        activity.findViewById(R.id.btn_main_play).performClick();
        assertTrue(!activity.mediaPlayer.isPlaying());
        idle();

        // Share: a chooser over ACTION_SEND with the file through the app's FileProvider.
        activity.findViewById(R.id.ll_audio_info_share).performClick();
        // The started intent is a chooser, and the ACTION_SEND intent sits in its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        android.net.Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.solvavio.audiocut.fileprovider", stream.getAuthority());
        // Reading the content URI yields as many bytes as the source file holds.
        assertEquals(src.length(), app.getContentResolver().openInputStream(stream).readAllBytes().length);

        // Set as ringtone: the sound goes into the media store and becomes the default ringtone.
        activity.findViewById(R.id.ll_audio_info_more).performClick();
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) dialog.findViewById(R.id.rb_set_ringtone)).setChecked(true);
        dialog.findViewById(R.id.btn_confirm).performClick();
        idle();
        // The system setting holds the URI of the media store row that was made for the sound.
        String ringtone = android.provider.Settings.System.getString(app.getContentResolver(), android.provider.Settings.System.RINGTONE);
        assertNotNull(ringtone);
        android.net.Uri row = android.net.Uri.parse(ringtone);
        try (android.database.Cursor c = app.getContentResolver().query(row,
                new String[]{android.provider.MediaStore.Audio.Media.IS_RINGTONE}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The row is flagged as a ringtone.
            assertEquals(1, c.getInt(0));
        }
        // The media store row holds exactly the source's bytes.
        assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(src.toPath()),
                app.getContentResolver().openInputStream(row).readAllBytes()));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // ---- 5. reverse ----

    /** max_volume in dB of the part of the file between from and to seconds. */
    static double maxVolume(String path, double from, double to) throws Exception {
        // atrim keeps from..to seconds, volumedetect measures them, and -f null - discards the
        // audio. The report goes to stderr, which run merges into its output.
        String out = run("ffmpeg", "-hide_banner", "-nostats", "-i", path, "-af",
                "atrim=" + from + ":" + to + ",volumedetect", "-f", "null", "-");
        // Takes the peak level from a line such as max_volume: -18.1 dB.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("max_volume: (-?[0-9.]+) dB").matcher(out);
        // If the line is missing, the whole ffmpeg output becomes the failure message.
        assertTrue(out, m.find());
        return Double.parseDouble(m.group(1));
    }

    /** On the Files tab, opens the first file's tools and confirms "音频倒放" (reverse). */
    void reverseFirstFileOfFilesTab(MainActivity main) throws InterruptedException {
        RecyclerView list = filesTabList(main);
        // The row's tools button opens a popup of tools for that file.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_remove).performClick();
        idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        RecyclerView tools = popup.getContentView().findViewById(R.id.sub_recyclerview);
        // Measured and laid out like the option popup, so every tool row has a bound holder.
        tools.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        tools.layout(0, 0, 720, tools.getMeasuredHeight());
        for (int i = 0; i < tools.getAdapter().getItemCount(); i++) {
            View item = tools.findViewHolderForAdapterPosition(i).itemView;
            // The loop keeps going after a match, so a second tool with the same name would also
            // be tapped.
            if ("音频倒放".contentEquals(((TextView) item.findViewById(R.id.tv_name)).getText())) {
                item.findViewById(R.id.card_view).performClick();
            }
        }
        idle();
        // The tool asks for confirmation in a SweetAlert dialog before it starts.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    @Test
    public void reverseFromFilesTabToolsTurnsToneThenSilenceIntoSilenceThenTone() throws Exception {
        File src = new File(MyApplication.audioDir, "rev.wav");
        // A 1 s tone padded with silence to 2 s total, so reversing it must swap the two halves.
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-af", "apad=whole_dur=2", "-ar", "44100", src.getPath());
        // Margins of 0.1 s keep each window clear of the boundary between tone and silence.
        assertTrue(maxVolume(src.getPath(), 0.1, 0.9) > -20);
        assertTrue(maxVolume(src.getPath(), 1.1, 1.9) < -80);
        registerTrack(src);
        MainActivity main = (MainActivity) StartApp.launch(true);
        reverseFirstFileOfFilesTab(main);
        Intent next = waitForStarted(main, 20000);
        assertNotNull(next);
        assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
        String out = ((AudioInfoBean) next.getSerializableExtra("AudioInfoBean")).getPath();
        // The result goes to tempDir as rev(1).wav.
        assertEquals(new File(MyApplication.tempDir, "rev(1).wav").getPath(), out);
        // Reversing keeps the two-second length, within 0.05 s.
        assertEquals(2.0, probeDuration(out), 0.05);
        assertTrue(maxVolume(out, 0.1, 0.9) < -80);
        assertTrue(maxVolume(out, 1.1, 1.9) > -20);
    }

    @Test
    public void failedReverseClosesTheProgressAndSaysSo() throws Exception {
        // Nine bytes of text under an mp3 name, the only file the test adds to the Files tab.
        java.nio.file.Files.write(new File(MyApplication.audioDir, "broken.mp3").toPath(), "not audio".getBytes());
        MainActivity main = (MainActivity) StartApp.launch(true);
        reverseFirstFileOfFilesTab(main);
        // Right after confirming, the latest dialog is the progress dialog.
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        long end = SystemClock.uptimeMillis() + 10000;
        // Waits until a newer dialog replaces the progress dialog, with a cap of 10000 ms of
        // looper time.
        while (ShadowDialog.getLatestDialog() == progress && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // The progress dialog must be closed, not just covered by the error.
        assertTrue(!progress.isShowing());
        assertEquals("倒序转换失败，可能不是被支持的文件格式。",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString());
        // A failed reverse opens no preview.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
