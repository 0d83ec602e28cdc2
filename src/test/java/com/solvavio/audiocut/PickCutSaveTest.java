/*
 * Tests that drive picking, cutting and saving audio through the real screens under Robolectric,
 * using MP3 tones made by the host's ffmpeg and checked afterwards with ffprobe and ffmpeg's
 * volumedetect. MediaStoreProvider stands in for the device's media store: the app's audio queries
 * list the files a test puts in its audio list, and its inserts are recorded in the inserted list.
 * Because ffmpeg work runs in the background, the helpers poll by advancing the main looper and
 * sleeping until a condition holds or 30 s pass. Each test starts from emptied provider lists, and
 * tearDown puts back the MyApplication statics the tests change.
 */
package com.solvavio.audiocut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.contrarywind.view.WheelView;
import com.google.android.material.tabs.TabLayout;

import com.google.gson.Gson;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.bean.AudioPreviewBean;
import com.solvavio.bean.UserInfoBean;
import com.widget.rangeseekbar.RangeSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dialog.MessageDialog;

/**
 * Pick audio, cut it and save the result: the Tools tab's tiles, SelectFileActivity (the scan of
 * the device's audio, the saved files, the folder popup, the selection popup), AudioCutActivity
 * and PreviewActivity with its daily free-save quota, on short tones made with ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PickCutSaveTest {

    /** The device's media store as the host gives it: the audio rows the test puts in, and the inserts. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Files listed by every query, in list order; a file's _ID is its position counted from 1,
         * worked out again on each query.
         */
        static final List<File> audio = new ArrayList<>();
        /**
         * The ContentValues passed to insert, kept as the same objects in call order; the save
         * test reads DATA from the first one.
         */
        static final List<ContentValues> inserted = new ArrayList<>();

        /**
         * Has nothing to set up, because the rows live in the static lists.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the Uri, selection, args and sort order, so every table and every filter gets
         * all the files in audio.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Columns of the projection that the if-chain below does not know stay null in the
            // row.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Ids start at 1, so two listed files get ids 1 and 2.
            int id = 1;
            for (File file : audio) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    // DURATION runs ffprobe once per file on each query, TITLE drops the last
                    // extension ("long tone.mp3" gives "long tone"), and DATE_MODIFIED is in
                    // seconds (lastModified in ms divided by 1000).
                    if (MediaStore.Audio.Media._ID.equals(column)) row[i] = id;
                    else if (MediaStore.Audio.Media.ALBUM_ID.equals(column)) row[i] = 0;
                    else if (MediaStore.Audio.Media.DISPLAY_NAME.equals(column)) row[i] = file.getName();
                    else if (MediaStore.Audio.Media.SIZE.equals(column)) row[i] = file.length();
                    else if (MediaStore.Audio.Media.DATA.equals(column)) row[i] = file.getAbsolutePath();
                    else if (MediaStore.Audio.Media.TITLE.equals(column)) row[i] = file.getName().replaceAll("\\.[^.]*$", "");
                    else if (MediaStore.Audio.Media.DURATION.equals(column)) row[i] = durationMs(file);
                    else if (MediaStore.Audio.Media.MIME_TYPE.equals(column)) row[i] = "audio/mpeg";
                    else if (MediaStore.Audio.Media.DATE_MODIFIED.equals(column)) row[i] = file.lastModified() / 1000;
                }
                cursor.addRow(row);
                id++;
            }
            return cursor;
        }

        /**
         * Reports no MIME type for any Uri.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Keeps the caller's ContentValues object and answers with the Uri plus the new count, so
         * the first insert into a table Uri gets ".../1".
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(inserted.size()));
        }

        /**
         * Removes nothing and reports zero rows; update does the same.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Runs before each test: static state outlives a test, so the lists are emptied before the
     * provider is registered again.
     */
    @Before
    public void setUp() {
        FileProviderCache.clear();
        MediaStoreProvider.audio.clear();
        MediaStoreProvider.inserted.clear();
        // Registering under MediaStore.AUTHORITY routes the app's media-store queries and inserts
        // to MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Grants the storage write permission, so the app sees it as already held when it scans
        // and saves.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The app's statics outlive a test's application; put back those the tests change. */
    @After
    public void tearDown() {
        MyApplication.configLoaded = false;
        MyApplication.serverTime = 0;
        // Saves set this flag, and the save tests assert that it is true.
        MyApplication.showAudioTab = false;
    }

    /**
     * Runs a host command and returns its trimmed output. Stderr is merged into stdout, so a
     * single reader drains both before waitFor and the assertion message shows all of it.
     */
    static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) out.append(line).append('\n');
        }
        // A non-zero exit fails the test, with the command's full output as the message.
        assertEquals(out.toString(), 0, process.waitFor());
        return out.toString().trim();
    }

    /** A tone of the given length made with ffmpeg in the device's Music folder. */
    static File makeTone(String name, int seconds) throws Exception {
        // Tones go under the Music folder of the emulated external storage.
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        dir.mkdirs();
        File file = new File(dir, name);
        // Creates any subfolder in the name, so "a/one.mp3" lands in Music/a.
        file.getParentFile().mkdirs();
        // lavfi's sine source makes a 440 Hz tone of the given seconds, encoded by libmp3lame at
        // 64 kb/s. -y overwrites an existing file, and -v error limits output to errors.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                "-c:a", "libmp3lame", "-b:a", "64k", file.getAbsolutePath());
        return file;
    }

    /**
     * Turns ffprobe's duration in seconds into rounded milliseconds; a reply of 1.5 gives 1500.
     * Checked exceptions are wrapped so the provider's query can call it.
     */
    static long durationMs(File file) {
        try {
            return Math.round(Double.parseDouble(probe(file, "format=duration")) * 1000);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * default=nw=1:nk=1 prints the bare value, with no section wrapper and no key, so asking for
     * format=format_name yields just the name, such as "mp3".
     */
    static String probe(File file, String entry) throws Exception {
        return run("ffprobe", "-v", "error", "-show_entries", entry, "-of", "default=nw=1:nk=1", file.getAbsolutePath());
    }

    /**
     * Advances the main looper's clock by 50 ms, running every task that falls due in that time.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Idles the main looper until the condition holds, at most 30 s (ffmpeg runs in the background). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The 30 s limit uses wall-clock time. Each round moves the looper 50 ms and then sleeps
        // 20 ms of real time, so background threads running ffmpeg can progress between checks.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // Fails with the description of what was awaited, not just a false assertion.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            idle();
            Thread.sleep(20);
        }
    }

    /**
     * getNextStartedActivity takes the intent off the queue, so the lambda keeps the one it finds
     * in an array the method can return.
     */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        final Intent[] next = new Intent[1];
        waitFor("a screen started by " + activity.getClass().getSimpleName(), () -> {
            next[0] = shadowOf(activity).getNextStartedActivity();
            return next[0] != null;
        });
        return next[0];
    }

    /** The row of a list whose text view shows the given name, once the list holds it. */
    static View rowOf(RecyclerView list, int textId, String name) throws InterruptedException {
        final View[] row = new View[1];
        waitFor("a row showing " + name, () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(textId);
                if (text != null && name.equals(text.getText().toString())) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return row[0];
    }

    /**
     * The scan tab's list, found through the fragment's own view.
     */
    static RecyclerView scanList(SelectFileActivity picker) {
        return picker.scanFragment.getView().findViewById(R.id.recycler_view);
    }

    /** The names the scan tab's list shows now. */
    static List<String> scanNames(SelectFileActivity picker) {
        // Uses the same 720×1280 layout as rowOf, then reads name_text from each bound child in
        // the order shown.
        RecyclerView list = scanList(picker);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name_text)).getText().toString());
        }
        return names;
    }

    /** A tile of the Tools tab opens the picker with the extras MainFragment sends. */
    static SelectFileActivity openPicker(int tileId, Class<?> tool) throws InterruptedException {
        // Fails unless the tile starts SelectFileActivity with a "goto" extra naming the expected
        // tool class.
        MainActivity main = (MainActivity) StartApp.launch(true);
        main.findViewById(tileId).performClick();
        Intent intent = nextStarted(main);
        assertEquals(SelectFileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(tool.getName(), intent.getStringExtra("goto"));
        SelectFileActivity picker = Robolectric.buildActivity(SelectFileActivity.class, intent).setup().get();
        idle();
        return picker;
    }

    static AudioCutActivity openCut(Intent intent) throws InterruptedException {
        // Returns once the cut screen reports its waveform ready, which may take up to waitFor's
        // 30 s.
        AudioCutActivity cut = Robolectric.buildActivity(AudioCutActivity.class, intent).setup().get();
        waitFor("the waveform", () -> cut.waveformReady);
        return cut;
    }

    /** A signed-in user who is not VIP, as the server's login reply gives it. */
    static UserInfoBean signedIn() {
        // The JSON carries no VIP data, and the tests assert that isVip() is false for this user.
        return new Gson().fromJson("{\"userId\":7,\"username\":\"tester\",\"openId\":\"test-open-id\",\"login\":true}",
                UserInfoBean.class);
    }

    /** The AudioInfoBean the scan tab hands on for a file (what MediaUtils.queryAudioFiles reads). */
    static Intent cutIntentFor(File file) {
        // Built by hand rather than through the picker. The suffix is always "mp3", and addDate is
        // in milliseconds, unlike the provider's DATE_MODIFIED in seconds.
        AudioInfoBean bean = new AudioInfoBean();
        bean.setDisplayName(file.getName());
        bean.setPath(file.getAbsolutePath());
        bean.setSize(file.length());
        bean.setTitle(file.getName().replaceAll("\\.[^.]*$", ""));
        bean.setSuffix("mp3");
        bean.setAddDate(file.lastModified());
        bean.setDuration(durationMs(file));
        return new Intent(RuntimeEnvironment.getApplication(), AudioCutActivity.class).putExtra("AudioInfoBean", bean);
    }

    /** Sets a time through the time picker that a tap on the start or end time opens. */
    static void pickTime(AudioCutActivity cut, int viewId, int minute, int second, int tenMillis) {
        // The three wheels set minutes, seconds and tens of milliseconds, so (0, 3, 50) gives 3 s
        // + 50 × 10 ms = 3500 ms, which the time-picker test checks.
        cut.findViewById(viewId).performClick();
        idle();
        // The wheels are looked up from the root view of the picker's OK button.
        View picker = cut.findViewById(R.id.picker_view_ok).getRootView();
        ((WheelView) picker.findViewById(R.id.options1)).setCurrentItem(minute);
        ((WheelView) picker.findViewById(R.id.options2)).setCurrentItem(second);
        ((WheelView) picker.findViewById(R.id.options3)).setCurrentItem(tenMillis);
        cut.findViewById(R.id.picker_view_ok).performClick();
        idle();
    }

    /** Chooses the output format in the format dialog of the cut screen. */
    static void chooseFormat(AudioCutActivity cut, String format) {
        // Clicks the radio button whose label equals the format. If none matches, confirm is still
        // pressed and the label assertion at the end fails.
        cut.findViewById(R.id.layout_edit_audio_format).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup group = dialog.findViewById(R.id.rg_format);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            // Only the matching button is clicked; the others are left as they are.
            if (format.equals(button.getText().toString())) button.performClick();
        }
        dialog.findViewById(R.id.btn_confirm).performClick();
        idle();
        assertEquals(format, ((TextView) cut.findViewById(R.id.tv_format_save)).getText().toString());
    }

    /** Mean level in dB of a stretch of the file, by ffmpeg's volumedetect. */
    static double meanVolume(File file, double start, double length) throws Exception {
        // -ss placed before -i seeks the input and -t limits the span. The null muxer discards the
        // audio, and volumedetect's report on stderr reaches the output through run's merged
        // stream.
        String out = run("ffmpeg", "-hide_banner", "-ss", String.valueOf(start), "-t", String.valueOf(length),
                "-i", file.getAbsolutePath(), "-af", "volumedetect", "-f", "null", "-");
        // The pattern accepts negative decimal levels, such as "mean_volume: -20.5 dB".
        Matcher m = Pattern.compile("mean_volume: (-?[0-9.]+) dB").matcher(out);
        assertTrue(out, m.find());
        return Double.parseDouble(m.group(1));
    }

    /** A cut result in tempDir and the PreviewActivity the cut screen opens for it. */
    static PreviewActivity openPreview(File tone, String name) throws Exception {
        // Files.copy refuses an existing target, so each call in a test needs a fresh name; the
        // quota test uses free0, free1 and so on.
        File temp = new File(MyApplication.tempDir, name);
        Files.copy(tone.toPath(), temp.toPath());
        // Only date, duration, path and size are set; the name and title are left for
        // PreviewActivity to work out.
        AudioInfoBean audio = new AudioInfoBean();
        audio.setAddDate(System.currentTimeMillis());
        audio.setDuration(durationMs(temp));
        audio.setPath(temp.getAbsolutePath());
        audio.setSize(temp.length());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class).putExtra("AudioInfoBean", audio);
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        idle();
        return preview;
    }

    /** Chooses a folder in the popup that the refresh icon (or a second tap on the first tab) opens. */
    static void tapFolder(SelectFileActivity picker, String folder) throws InterruptedException {
        // The refresh icon opens the folder popup, which is then taken as the application's latest
        // popup window.
        picker.findViewById(R.id.iv_refresh).performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RecyclerView folders = popup.getContentView().findViewById(R.id.recyclerView);
        rowOf(folders, R.id.folder_item_name, folder).performClick();
        idle();
    }

    /** Opens the sort menu and returns its row whose label is text. */
    static View sortRow(SelectFileActivity picker, String text) throws InterruptedException {
        // Looks through the four sort labels and returns the first label's parent whose text
        // equals the wanted label.
        picker.findViewById(R.id.iv_sort).performClick();
        idle();
        // The menu comes from the picker's filterPopup field, not from the application's latest
        // popup.
        View menu = picker.filterPopup.getContentView();
        for (int id : new int[]{R.id.tv_sort_default, R.id.tv_sort_time, R.id.tv_sort_size, R.id.tv_sort_name}) {
            TextView label = menu.findViewById(id);
            if (text.equals(label.getText().toString())) return (View) label.getParent();
        }
        throw new AssertionError("no sort row " + text);
    }

    @Test
    public void pickSeveralThroughFoldersTabsAndTheSelectionPopup() throws Exception {
        // The two tones sit in Music/a and Music/b, which gives the folder popup rows named "a"
        // and "b"; one lasts 1 s and two lasts 2 s.
        File one = makeTone("a/one.mp3", 1);
        File two = makeTone("b/two.mp3", 2);
        MediaStoreProvider.audio.add(one);
        MediaStoreProvider.audio.add(two);
        // kept is a copy of the 1-s tone placed in audioDir, so it appears on the saved tab and
        // not in the provider's scan.
        File kept = new File(MyApplication.audioDir, "kept.mp3");
        Files.copy(one.toPath(), kept.toPath());
        // What the device's metadata retriever and player report for the saved file.
        ShadowMediaMetadataRetriever.addMetadata(kept.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(durationMs(kept)));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(kept.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo((int) durationMs(kept), 0));
        // The merge tile lets the user select several files, which the selection count and popup
        // below rely on.
        SelectFileActivity picker = openPicker(R.id.card_merge, AudioMergeActivity.class);
        rowOf(scanList(picker), R.id.name_text, "one");

        // Each row of the sort menu sorts by the key it names: 时长 puts the longer first, 名称 orders by name.
        sortRow(picker, "时长").performClick();
        // PayTest.waitFor fails through an assertion rather than with a described message. Sorting
        // by 时长 puts the 2-s tone first.
        PayTest.waitFor(() -> Arrays.asList("two", "one").equals(scanNames(picker)));
        sortRow(picker, "名称").performClick();
        PayTest.waitFor(() -> Arrays.asList("one", "two").equals(scanNames(picker)));

        // The folder popup narrows the scan tab to one folder and names the tab after it.
        tapFolder(picker, "b");
        // Folder b holds only two.mp3.
        assertEquals(Arrays.asList("two"), scanNames(picker));
        assertEquals("b", ((TextView) ((TabLayout) picker.findViewById(R.id.mainTabLayout))
                .getTabAt(0).getCustomView()).getText().toString());
        // Selecting inside folder b and then switching back to all audio keeps that choice, so one
        // more tap makes the count 2.
        rowOf(scanList(picker), R.id.name_text, "two").findViewById(R.id.check_layout).performClick();
        tapFolder(picker, "全部音频");
        rowOf(scanList(picker), R.id.name_text, "one").findViewById(R.id.check_layout).performClick();
        assertEquals("2", ((TextView) picker.findViewById(R.id.tv_count)).getText().toString());

        // The saved tab lists audioDir: a tap on the play area previews the file and marks its
        // row as playing; a tap on the check area selects it.
        ((ViewPager) picker.findViewById(R.id.vp_content)).setCurrentItem(1);
        idle();
        RecyclerView savedList = picker.savedFragment.getView().findViewById(R.id.recyclerView2);
        rowOf(savedList, R.id.name_text, "kept").findViewById(R.id.menu_layout).performClick();
        // One task at a time: the playing row's indicator animates, and a full idle would run the
        // frames (and the host's clock) on to the end of the preview.
        for (int i = 0; i < 100 && !picker.isPlaying; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(picker.isPlaying);
        assertEquals(View.VISIBLE, rowOf(savedList, R.id.name_text, "kept").findViewById(R.id.loading_view).getVisibility());
        // Tapping the check area stops the preview, and the count becomes 3 with kept added.
        rowOf(savedList, R.id.name_text, "kept").findViewById(R.id.check_layout).performClick();
        assertFalse(picker.isPlaying);
        assertEquals("3", ((TextView) picker.findViewById(R.id.tv_count)).getText().toString());

        // The selection popup lists the three; removing one there takes it out of the selection.
        picker.findViewById(R.id.rl_bottom).performClick();
        idle();
        RecyclerView selected = picker.listPopup.getContentView().findViewById(R.id.selected_recyclerview);
        // Removing "one" in the popup leaves two and kept, in both the count and the popup's own
        // list.
        rowOf(selected, R.id.audio_name, "one").findViewById(R.id.audio_delete_icon).performClick();
        idle();
        assertEquals("2", ((TextView) picker.findViewById(R.id.tv_count)).getText().toString());
        assertEquals(2, selected.getAdapter().getItemCount());

        picker.findViewById(R.id.btn_next).performClick();
        Intent merge = nextStarted(picker);
        assertEquals(AudioMergeActivity.class.getName(), merge.getComponent().getClassName());
        // The list follows the order of selection with the removed entry left out: two first, then
        // kept.
        List<AudioInfoBean> list = (List<AudioInfoBean>) merge.getSerializableExtra("AudioInfoBeanList");
        assertEquals(2, list.size());
        assertEquals(two.getAbsolutePath(), list.get(0).getPath());
        assertEquals(kept.getAbsolutePath(), list.get(1).getPath());
    }

    @Test
    public void pickCutKeepSelectionAndSave() throws Exception {
        // A 5-s tone; toneMs is its probed length, which the picked bean must carry unchanged.
        File tone = makeTone("tone.mp3", 5);
        MediaStoreProvider.audio.add(tone);
        long toneMs = durationMs(tone);

        // Pick: the scan tab lists the device's audio; a tap on the row opens the cut screen.
        SelectFileActivity picker = openPicker(R.id.card_cut, AudioCutActivity.class);
        rowOf(scanList(picker), R.id.name_text, "tone").findViewById(R.id.item_layout).performClick();
        Intent cutIntent = nextStarted(picker);
        assertEquals(AudioCutActivity.class.getName(), cutIntent.getComponent().getClassName());
        AudioInfoBean picked = (AudioInfoBean) cutIntent.getSerializableExtra("AudioInfoBean");
        assertEquals(tone.getAbsolutePath(), picked.getPath());
        assertEquals(toneMs, picked.getDuration());
        // The picker closes once it has handed the file on.
        assertTrue(picker.isFinishing());

        // Cut: the waveform comes from the extracted PCM; keep the default selection (the middle
        // three fifths).
        AudioCutActivity cut = openCut(cutIntent);
        assertNotNull(cut.soundFile);
        cut.findViewById(R.id.btn_trim_head).performClick();
        Intent previewIntent = nextStarted(cut);
        assertEquals(PreviewActivity.class.getName(), previewIntent.getComponent().getClassName());
        AudioInfoBean result = (AudioInfoBean) previewIntent.getSerializableExtra("AudioInfoBean");
        File cutFile = new File(result.getPath());
        // The cut result goes to tempDir and keeps the source's name.
        assertEquals(new File(MyApplication.tempDir).getAbsolutePath(), cutFile.getParentFile().getAbsolutePath());
        assertEquals("tone.mp3", cutFile.getName());
        assertEquals("mp3", probe(cutFile, "format=format_name"));
        // With the default selection of three fifths kept, a 5000 ms tone gives 3000 ms, checked
        // to within 100 ms.
        long expected = toneMs * 3 / 5;
        assertEquals(expected, durationMs(cutFile), 100);

        // Preview and save: a signed-in user who is not VIP saves it into audioDir with a media
        // scan, and that uses one of today's free saves.
        MyApplication app = MyApplication.getInstance();
        // configLoaded is set before the user so that the save goes by the user's account;
        // tearDown sets it back.
        MyApplication.configLoaded = true;
        app.setUserInfo(signedIn());
        assertFalse(app.isVip());
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, previewIntent).setup().get();
        idle();
        preview.findViewById(R.id.save_btn).performClick();
        idle();
        File saved = new File(MyApplication.audioDir, "tone.mp3");
        assertTrue(saved.exists());
        // The save moves the file: the tempDir copy is gone once it is in audioDir.
        assertFalse(cutFile.exists());
        assertEquals(expected, durationMs(saved), 100);
        // Exactly one insert, the media-store record of the saved file, whose DATA is the saved
        // path.
        assertEquals(1, MediaStoreProvider.inserted.size());
        assertEquals(saved.getAbsolutePath(), MediaStoreProvider.inserted.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(preview.isFinishing());
        assertTrue(MyApplication.showAudioTab);
    }

    @Test
    public void removeSelectionSetByTimePickerWithFadeInAsWav() throws Exception {
        // The name contains a space, which must survive through to "long tone.wav".
        File tone = makeTone("long tone.mp3", 6);
        long toneMs = durationMs(tone);
        AudioCutActivity cut = openCut(cutIntentFor(tone));

        pickTime(cut, R.id.tv_edit_audio_start_time, 0, 1, 0);
        pickTime(cut, R.id.tv_edit_audio_end_time, 0, 3, 50);
        // The two picks give a selection from 1000 to 3500 ms, that is 2500 ms.
        assertEquals(1000, cut.selectedStartMillis);
        assertEquals(3500, cut.selectedEndMillis);

        // A fade-in of half a second: 5 of the popup's 50 steps of 100 ms.
        cut.findViewById(R.id.tv_edit_audio_fade_in).performClick();
        idle();
        RangeSeekBar fadeIn = cut.fadePopup.getContentView().findViewById(R.id.rb_select_fade_in);
        // Progress 5 at 100 ms per step gives the 500 ms checked below.
        fadeIn.setProgress(5);
        cut.fadePopup.dismiss();
        assertEquals(500, cut.fadeInMillis);
        chooseFormat(cut, "wav");

        // Trimming the tail removes the selection, so the 6-s tone loses 2500 ms; both the probed
        // file and the bean's duration must show this.
        cut.findViewById(R.id.btn_trim_tail).performClick();
        Intent previewIntent = nextStarted(cut);
        AudioInfoBean result = (AudioInfoBean) previewIntent.getSerializableExtra("AudioInfoBean");
        File out = new File(result.getPath());
        assertEquals("long tone.wav", out.getName());
        assertEquals("wav", probe(out, "format=format_name"));
        assertEquals(toneMs - 2500, durationMs(out), 100);
        assertEquals(toneMs - 2500, result.getDuration());
        // The fade-in: the first tenth of a second is far quieter than the tone after it.
        assertTrue(meanVolume(out, 0, 0.1) < meanVolume(out, 1.5, 0.5) - 10);
    }

    @Test
    public void failedFfmpegRunInCutShowsTheErrorAndLeavesNoFile() throws Exception {
        // The format is set to amr before the cut runs, so the ffmpeg run fails.
        File tone = makeTone("tone.mp3", 3);
        AudioCutActivity cut = openCut(cutIntentFor(tone));
        // The host's ffmpeg has no AMR-NB encoder, so the cut to amr fails.
        chooseFormat(cut, "amr");
        cut.findViewById(R.id.btn_trim_head).performClick();
        waitFor("the error dialog", () -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest instanceof MessageDialog && latest.isShowing()
                    && "异常".equals(((MessageDialog) latest).getTitleText());
        });
        // A failed cut opens no preview screen.
        assertNull(shadowOf(cut).getNextStartedActivity());
        // No partial .amr output may be left in tempDir.
        File[] left = new File(MyApplication.tempDir).listFiles((dir, name) -> name.endsWith(".amr"));
        assertEquals(0, left.length);
        // Confirming the error dialog closes the cut screen.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertTrue(cut.isFinishing());
    }

    @Test
    public void aUserWhoIsNotVipCannotSavePastTheDailyFreeSaves() throws Exception {
        // The quota test uses a 1-s tone and a signed-in user who is not VIP.
        File tone = makeTone("tone.mp3", 1);
        MyApplication app = MyApplication.getInstance();
        MyApplication.configLoaded = true;
        app.setUserInfo(signedIn());
        // The limit comes from the app itself; the loop uses up exactly that many saves, each
        // under its own name.
        int limit = MyApplication.getSaveCountLimit();
        assertTrue(limit > 0);
        for (int i = 0; i < limit; i++) {
            PreviewActivity preview = openPreview(tone, "free" + i + ".mp3");
            preview.findViewById(R.id.save_btn).performClick();
            idle();
            assertTrue(new File(MyApplication.audioDir, "free" + i + ".mp3").exists());
        }
        assertTrue(app.isSaveLimitReached());

        // The network time as the app's time sync stores it (there is no network here).
        MyApplication.serverTime = System.currentTimeMillis();
        PreviewActivity preview = openPreview(tone, "one more.mp3");
        preview.findViewById(R.id.save_btn).performClick();
        idle();
        // The refused file stays in tempDir, and the preview screen stays open with the offer
        // dialog.
        assertFalse(new File(MyApplication.audioDir, "one more.mp3").exists());
        assertTrue(new File(MyApplication.tempDir, "one more.mp3").exists());
        assertFalse(preview.isFinishing());
        MessageDialog offer = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The offer text contains the same limit number that the loop used up.
        assertEquals("普通用户一天只能免费保存" + limit + "次，开通会员后解除限制。", offer.getContentText());
        offer.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Confirming the offer opens PayActivity.
        assertEquals(PayActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void previewPlaysGoesOnToCutRenamesSharesAndSavesUnderTheNewName() throws Exception {
        // The player's media info is registered for the tempDir path before openPreview copies the
        // tone there, so the preview's player knows its length.
        File tone = makeTone("tone.mp3", 2);
        File temp = new File(MyApplication.tempDir, "tone.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(temp.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo((int) durationMs(tone), 0));
        PreviewActivity preview = openPreview(tone, "tone.mp3");
        MyApplication.configLoaded = true;
        MyApplication.getInstance().setUserInfo(signedIn());

        preview.findViewById(R.id.play_btn).performClick();
        // Runs single tasks, at most 100, until the screen reports playback started, instead of
        // idling through the whole clip.
        for (int i = 0; i < 100 && !preview.playbackStarted; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(preview.mediaPlayer.isPlaying());
        // A second tap on the play button pauses playback.
        preview.findViewById(R.id.play_btn).performClick();
        assertFalse(preview.mediaPlayer.isPlaying());

        // Going on to the cut screen hands it a working copy outside tempDir.
        preview.findViewById(R.id.card_cut).performClick();
        Intent cut = shadowOf(preview).getNextStartedActivity();
        assertEquals(AudioCutActivity.class.getName(), cut.getComponent().getClassName());
        File copy = new File(((AudioInfoBean) cut.getSerializableExtra("AudioInfoBean")).getPath());
        // The cut screen gets a copy in tempTempDir, and the tempDir file stays for the rename and
        // save below.
        assertEquals(new File(MyApplication.tempTempDir, "tone.mp3"), copy);
        assertTrue(copy.exists());

        preview.findViewById(R.id.ly_rename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_input)).setText("ring");
        rename.findViewById(R.id.btn_confirm).performClick();
        assertEquals("ring", ((TextView) preview.findViewById(R.id.tv_name)).getText().toString());
        // The rename moves the file in tempDir to the new name and keeps the .mp3 extension.
        assertTrue(new File(MyApplication.tempDir, "ring.mp3").exists());

        preview.findViewById(R.id.ly_share).performClick();
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is a FileProvider Uri under external_files/temp, naming the renamed
        // file.
        assertEquals(Uri.parse("content://com.solvavio.audiocut.fileprovider/external_files/temp/ring.mp3"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        preview.findViewById(R.id.save_btn).performClick();
        idle();
        File saved = new File(MyApplication.audioDir, "ring.mp3");
        assertTrue(saved.exists());
        // The saved file keeps the tone's length, to within 50 ms.
        assertEquals(durationMs(tone), durationMs(saved), 50);
    }

    @Test
    public void severalResultsAreSavedOneAtATimeByAUserWhoIsNotVip() throws Exception {
        // Two results are copied into tempDir as first.mp3 and second.mp3, each with a bean like
        // those the convert screens pass on.
        File tone = makeTone("tone.mp3", 1);
        ArrayList<AudioPreviewBean> results = new ArrayList<>();
        for (String name : new String[]{"first", "second"}) {
            File out = new File(MyApplication.tempDir, name + ".mp3");
            Files.copy(tone.toPath(), out.toPath());
            // What the convert and video-to-audio screens hand on for each output.
            AudioPreviewBean bean = new AudioPreviewBean();
            bean.setAddDate(System.currentTimeMillis());
            bean.setDuration(durationMs(out));
            bean.setPath(out.getAbsolutePath());
            bean.setSuffix("mp3");
            bean.setTitle(name);
            bean.setSize(out.length());
            results.add(bean);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewMultipleActivity.class)
                .putExtra("audioPreviewBeanList", results);
        PreviewMultipleActivity preview = Robolectric.buildActivity(PreviewMultipleActivity.class, intent).setup().get();
        MyApplication.configLoaded = true;
        MyApplication.getInstance().setUserInfo(signedIn());
        RecyclerView list = preview.findViewById(R.id.rv_preview_list);

        // Both checked: saving several at once is for VIP users.
        rowOf(list, R.id.preview_item_name, "first").performClick();
        rowOf(list, R.id.preview_item_name, "second").performClick();
        preview.findViewById(R.id.btn_preview_save).performClick();
        MessageDialog offer = (MessageDialog) ShadowDialog.getLatestDialog();
        assertEquals("批量文件保存是高级功能，需要开通会员，开通后解除所有限制。", offer.getContentText());
        assertFalse(new File(MyApplication.audioDir, "first.mp3").exists());

        // One checked: it moves into audioDir and uses one free save.
        rowOf(list, R.id.preview_item_name, "second").performClick();
        preview.findViewById(R.id.btn_preview_save).performClick();
        // The screen closes when the save is done, which is what the test waits for.
        waitFor("the save", preview::isFinishing);
        assertTrue(new File(MyApplication.audioDir, "first.mp3").exists());
        assertFalse(new File(MyApplication.tempDir, "first.mp3").exists());
        // The unchecked result stays in tempDir and is not moved.
        assertFalse(new File(MyApplication.audioDir, "second.mp3").exists());
        assertTrue(new File(MyApplication.tempDir, "second.mp3").exists());
        assertTrue(MyApplication.showAudioTab);
    }
}
