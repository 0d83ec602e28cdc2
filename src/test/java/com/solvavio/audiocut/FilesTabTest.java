package com.solvavio.audiocut;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.solvavio.bean.AudioInfoBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import devlight.io.library.ntb.NavigationTabBar;

/**
 * The Files tab (MainActivity's second tab): the saved audio, video and image lists, batch
 * management, and the ways files come in (import by search or by browsing, share or open into the
 * app), on files each test makes in the app's folders or the device's storage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FilesTabTest {

    @Before
    public void grantStorage() {
        // The user has granted storage access (the Files tab shows a permission card until then).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A new process: the app's static flags start cleared (Robolectric keeps an app's statics between tests).
        MyApplication.showAudioTab = false;
        MyApplication.showVideoTab = false;
        MyApplication.showImageTab = false;
        MyApplication.filesChanged = false;
        MyApplication.migrationStarted = false;
    }

    // ---- helpers ----

    static File ffmpeg(File out, String... input) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(input));
        cmd.add(out.getPath());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return out;
    }

    static File tone(String dir, String name, int seconds) throws Exception {
        File f = ffmpeg(new File(dir, name), "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return f;
    }

    static void waitFor(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Texts of the shown views with this id under root, top to bottom. */
    static List<String> texts(View root, int id) {
        List<TextView> found = new ArrayList<>();
        collect(root, id, found);
        found.sort((x, y) -> Integer.compare(top(x), top(y)));
        List<String> out = new ArrayList<>();
        for (TextView v : found) {
            out.add(v.getText().toString());
        }
        return out;
    }

    private static int top(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at[1];
    }

    private static void collect(View v, int id, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v.getId() == id && v instanceof TextView) {
            out.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }

    static TextView findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the label: the nearest view from it up that listens for taps. */
    static void tapText(View root, String text) {
        View v = findText(root, text);
        assertNotNull("no view shows " + text, v);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row (a direct child of the list) that shows this text. */
    static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    static void tap(View v) {
        assertTrue(v.hasOnClickListeners());
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a tab of the Files tab's own tab row (0 audio, 1 video, 2 image). */
    static void selectTab(MainActivity main, int index) {
        TabLayout tabs = main.findViewById(R.id.tabs_layout);
        tabs.getTabAt(index).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static void confirmSweetDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        tap(dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button));
    }

    /** Starts the app, opens the Files tab and waits until the audio list has loaded. */
    static MainActivity openFilesTab() throws Exception {
        MainActivity main = (MainActivity) StartApp.launch(true);
        NavigationTabBar tabBar = main.findViewById(R.id.ntb_horizontal);
        tabBar.setModelIndex(1, true);
        waitFor("the audio list", () -> {
            View loading = main.findViewById(R.id.layout_loading);
            return loading != null && loading.getVisibility() != View.VISIBLE;
        });
        return main;
    }

    /** Starts the screen from the intent the app sent, as the system would (the extras go through a Parcel). */
    static <T extends Activity> T start(Class<T> type, Intent sent) {
        assertEquals(type.getName(), sent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        T activity = Robolectric.buildActivity(type, received).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The user comes back to MainActivity from another screen (paused, then resumed); with a new
     * intent when it is brought back by one (it is singleTask).
     */
    static void comeBack(MainActivity main, Intent newIntent) {
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
        if (newIntent != null) {
            ReflectionHelpers.callInstanceMethod(Activity.class, main, "performNewIntent", ClassParameter.from(Intent.class, newIntent));
        }
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another app shares; returns the screen ReceiveSharedContentActivity hands over to. */
    static Intent share(Intent shared) throws Exception {
        ReceiveSharedContentActivity receive = Robolectric.buildActivity(ReceiveSharedContentActivity.class, shared).setup().get();
        Intent[] next = new Intent[1];
        waitFor("the import", () -> (next[0] = shadowOf(receive).getNextStartedActivity()) != null);
        assertTrue(receive.isFinishing());
        return next[0];
    }

    /** A folder of the device's shared storage, outside the app's folders. */
    static String downloads() {
        File folder = new File(Environment.getExternalStorageDirectory(), "Download");
        folder.mkdirs();
        return folder.getPath();
    }

    /** A finger drag: down on the handle, moves, up (ItemTouchHelper reads these from the list). */
    static void drag(ViewGroup list, View handle, int dy) {
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        int steps = 10;
        for (int i = 1; i <= steps; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y + dy * 1.2f * i / steps, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y + dy * 1.2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    // ---- jobs ----

    /** Audio list: play, rename, delete through the tools popup, search. */
    @Test
    public void audioListPlaysRenamesDeletesAndSearches() throws Exception {
        File alpha = tone(MyApplication.audioDir, "alpha.mp3", 2);
        File beta = tone(MyApplication.audioDir, "beta.wav", 3);
        beta.setLastModified(alpha.lastModified() + 5000); // newest first: beta, alpha
        MainActivity main = openFilesTab();
        ViewGroup list = main.findViewById(R.id.view_pager).findViewById(R.id.rv_audio_list);
        assertEquals(Arrays.asList("beta", "alpha"), texts(list, R.id.tv_name));

        // Tap alpha: its row opens and its preview plays.
        tap(row(list, "alpha").findViewById(R.id.layout_content));
        waitFor("the preview", () -> row(list, "alpha").findViewById(R.id.avi_playing).getVisibility() == View.VISIBLE);

        // Rename alpha to gamma.
        tap(row(list, "alpha").findViewById(R.id.layout_edit));
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_input)).setText("gamma");
        tap(input.findViewById(R.id.btn_confirm));
        File gamma = new File(MyApplication.audioDir, "gamma.mp3");
        assertTrue(gamma.isFile());
        assertFalse(alpha.exists());
        assertEquals(Arrays.asList("beta", "gamma"), texts(list, R.id.tv_name));

        // Delete beta: open its row, then 工具 → 文件删除 → confirm.
        tap(row(list, "beta").findViewById(R.id.layout_content));
        tap(row(list, "beta").findViewById(R.id.layout_remove));
        tapText(latestPopup().getContentView(), "文件删除");
        confirmSweetDialog();
        assertFalse(beta.exists());
        assertEquals(Arrays.asList("gamma"), texts(list, R.id.tv_name));

        // Search: a name that matches nothing empties the list, clearing brings gamma back.
        tap(main.findViewById(R.id.search_iv));
        EditText search = main.findViewById(R.id.search_edit);
        search.setText("zzz");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(list, R.id.tv_name).isEmpty());
        search.setText("gam");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("gamma"), texts(list, R.id.tv_name));
    }

    /** Audio tools: 工具 opens both popups; a tool opens its screen with the file, ringtone sets the sound. */
    @Test
    public void audioToolsOpenToolScreensAndSetRingtone() throws Exception {
        File song = tone(MyApplication.audioDir, "song.mp3", 2);
        MediaStoreFake.register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        MainActivity main = openFilesTab();
        ViewGroup list = main.findViewById(R.id.view_pager).findViewById(R.id.rv_audio_list);

        // Share sends the file through the app's FileProvider.
        tap(row(list, "song").findViewById(R.id.layout_share));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/song.mp3"));

        // 工具 → 音频剪辑 opens the cut screen with this file.
        tap(row(list, "song").findViewById(R.id.layout_remove));
        tapText(latestPopup().getContentView(), "音频剪辑");
        Intent cut = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioCutActivity.class.getName(), cut.getComponent().getClassName());
        assertEquals(song.getPath(), ((AudioInfoBean) cut.getSerializableExtra("AudioInfoBean")).getPath());

        // 工具 → 设置铃声 → confirm (phone ringtone preselected): the sound goes into the media store
        // and becomes the phone's ringtone.
        tap(row(list, "song").findViewById(R.id.layout_remove));
        tapText(latestPopup().getContentView(), "设置铃声");
        Dialog ringtone = ShadowDialog.getLatestDialog();
        tap(ringtone.findViewById(R.id.btn_confirm));
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(set);
        assertArrayEquals(Files.readAllBytes(song.toPath()), main.getContentResolver().openInputStream(set).readAllBytes());
    }

    /** Video and image lists: play, share, rename (the suffix stays), the tools popup, view an image. */
    @Test
    public void videoAndImageListsPlayRenameAndOpenTools() throws Exception {
        File clip = ffmpeg(new File(MyApplication.videoDir, "clip.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=2", "-pix_fmt", "yuv420p");
        ffmpeg(new File(MyApplication.imageDir, "pic.png"), "-f", "lavfi", "-i", "color=c=red:s=64x48", "-frames:v", "1");
        MainActivity main = openFilesTab();
        selectTab(main, 1);
        ViewGroup videos = main.findViewById(R.id.view_pager).findViewById(R.id.recyclerView);
        waitFor("the video list", () -> texts(videos, R.id.name_text).contains("clip"));
        assertEquals(Arrays.asList("MP4"), texts(videos, R.id.suffix_text));

        // The cover plays the video.
        tap(row(videos, "clip").findViewById(R.id.thumbnail));
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(clip.getPath(), ((AudioInfoBean) play.getSerializableExtra("VideoInfoBean")).getPath());

        // 分享 sends it.
        tap(row(videos, "clip").findViewById(R.id.left_layout));
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/clip.mp4"));

        // 重命名 to "movie": the file keeps its suffix.
        tap(row(videos, "clip").findViewById(R.id.middle_layout));
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_input)).setText("movie");
        tap(input.findViewById(R.id.btn_confirm));
        File movie = new File(MyApplication.videoDir, "movie.mp4");
        assertTrue(movie.isFile());
        assertFalse(clip.exists());
        assertEquals(Arrays.asList("movie"), texts(videos, R.id.name_text));

        // 更多 → 视频转gif opens the GIF screen with the file.
        tap(row(videos, "movie").findViewById(R.id.right_layout));
        tapText(latestPopup().getContentView(), "视频转gif");
        Intent gif = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoToGifActivity.class.getName(), gif.getComponent().getClassName());
        assertEquals(movie.getPath(), ((AudioInfoBean) gif.getSerializableExtra("VideoInfoBean")).getPath());

        // Images: the picture opens in the viewer.
        selectTab(main, 2);
        ViewGroup images = main.findViewById(R.id.view_pager).findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("pic"), texts(images, R.id.name_text));
        tap(row(images, "pic").findViewById(R.id.thumbnail));
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        assertTrue(((TextView) viewer.findViewById(R.id.tv_info)).getText().toString().contains("64"));
        viewer.dismiss();

        // A reload, as after a new sort, changes the list the rows show on the main thread only.
        ffmpeg(new File(MyApplication.imageDir, "pic2.png"), "-f", "lavfi", "-i", "color=c=blue:s=64x48", "-frames:v", "1");
        com.solvavio.fragment.SavedImageFragment imageTab = ReflectionHelpers.getField(main.fragments.get(1), "imageFragment");
        imageTab.reloadImages();
        android.os.Handler loaded = ReflectionHelpers.getField(imageTab, "handler");
        long end = System.currentTimeMillis() + 10000;
        while (!loaded.hasMessages(1) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) images).getAdapter().getItemCount());
        waitFor("the reloaded images", () -> texts(images, R.id.name_text).size() == 2);

        // Deleting both when the first is already gone: the second goes, the rows and the selection follow.
        List<String> shown = texts(images, R.id.name_text);
        new File(MyApplication.imageDir, shown.get(0) + ".png").delete();
        row(images, shown.get(0)).findViewById(R.id.thumbnail).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(row(images, shown.get(1)).findViewById(R.id.thumbnail));
        tap(imageTab.getView().findViewById(R.id.delete_selection));
        confirmSweetDialog();
        assertFalse(new File(MyApplication.imageDir, shown.get(1) + ".png").exists());
        assertEquals(Arrays.asList(shown.get(0)), texts(images, R.id.name_text));
        assertEquals(View.GONE, imageTab.getView().findViewById(R.id.selection_bar).getVisibility());
    }

    /** Batch management: select all and share, convert a file the app can't play, delete, reorder and save; the list follows. */
    @Test
    public void batchManageSharesConvertsDeletesAndReorders() throws Exception {
        File a = tone(MyApplication.audioDir, "a.mp3", 1);
        File b = tone(MyApplication.audioDir, "b.mp3", 1);
        File c = tone(MyApplication.audioDir, "c.mp3", 1);
        File ogg = tone(MyApplication.audioDir, "d.ogg", 1);
        long now = System.currentTimeMillis();
        a.setLastModified(now - 1000);
        b.setLastModified(now - 2000);
        c.setLastModified(now - 3000);
        ogg.setLastModified(now - 4000);
        MainActivity main = openFilesTab();
        ViewGroup list = main.findViewById(R.id.view_pager).findViewById(R.id.rv_audio_list);
        assertEquals(Arrays.asList("a", "b", "c", "d"), texts(list, R.id.tv_name));

        // 导入 → 批量管理
        tap(main.findViewById(R.id.add_iv));
        tapText(latestPopup().getContentView(), "批量管理");
        MultipleFileManageActivity manage = start(MultipleFileManageActivity.class, shadowOf(main).getNextStartedActivity());
        ViewGroup rows = manage.findViewById(R.id.file_rv);
        TextView count = manage.findViewById(R.id.file_info_in_dialog_tv);

        // 全选 → 分享 sends all four.
        tap(manage.findViewById(R.id.selectall_tv));
        assertEquals("已选择 4 项", count.getText().toString());
        tap(manage.findViewById(R.id.share_line));
        Intent share = shadowOf(manage).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(4, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        tap(manage.findViewById(R.id.selectall_tv));
        assertEquals("已选择 0 项", count.getText().toString());

        // An ogg file can't be checked: 转码 opens the format converter with it.
        tap(row(rows, "d").findViewById(R.id.layout_normal));
        confirmSweetDialog();
        Intent convert = shadowOf(manage).getNextStartedActivity();
        assertEquals(AudioFormatConvertActivity.class.getName(), convert.getComponent().getClassName());
        List<?> toConvert = (List<?>) convert.getSerializableExtra("AudioInfoBeanList");
        assertEquals(ogg.getPath(), ((AudioInfoBean) toConvert.get(0)).getPath());
        ShadowDialog.getLatestDialog().dismiss();

        // Check c, 删除, confirm: the file goes.
        tap(row(rows, "c").findViewById(R.id.layout_normal));
        assertEquals("已选择 1 项", count.getText().toString());
        tap(manage.findViewById(R.id.delete_line));
        confirmSweetDialog();
        assertFalse(c.exists());
        assertEquals(Arrays.asList("a", "b", "d"), texts(rows, R.id.tv_name));

        // 编辑: drag a below b by its handle, then save the order.
        tap(manage.findViewById(R.id.edit_img));
        drag(rows, row(rows, "a").findViewById(R.id.iv_drag_handle), top(row(rows, "b")) - top(row(rows, "a")));
        assertEquals(Arrays.asList("b", "a", "d"), texts(rows, R.id.tv_edit_name));
        assertEquals(Arrays.asList("1.", "2.", "3."), texts(rows, R.id.tv_index));
        tap(manage.findViewById(R.id.edit_img));
        waitFor("the order to be saved", () -> b.lastModified() > a.lastModified() && a.lastModified() > ogg.lastModified());

        // Back in the Files tab the audio list shows the files as they now are.
        tap(manage.findViewById(R.id.back_img));
        assertTrue(manage.isFinishing());
        comeBack(main, null);
        waitFor("the reloaded list", () -> Arrays.asList("b", "a", "d").equals(texts(list, R.id.tv_name)));
    }

    /** Batch management: merge the checked files in the order shown. */
    @Test
    public void batchManageMergesCheckedFiles() throws Exception {
        File a = tone(MyApplication.audioDir, "a.mp3", 1);
        File b = tone(MyApplication.audioDir, "b.mp3", 2);
        b.setLastModified(a.lastModified() - 1000);
        MainActivity main = openFilesTab();
        tap(main.findViewById(R.id.add_iv));
        tapText(latestPopup().getContentView(), "批量管理");
        MultipleFileManageActivity manage = start(MultipleFileManageActivity.class, shadowOf(main).getNextStartedActivity());
        ViewGroup rows = manage.findViewById(R.id.file_rv);
        // One file is not enough to merge.
        tap(row(rows, "a").findViewById(R.id.layout_normal));
        tap(manage.findViewById(R.id.merge_line));
        assertFalse(manage.isFinishing());
        tap(row(rows, "b").findViewById(R.id.layout_normal));
        tap(manage.findViewById(R.id.merge_line));
        Intent merge = shadowOf(manage).getNextStartedActivity();
        assertEquals(AudioMergeActivity.class.getName(), merge.getComponent().getClassName());
        List<?> files = (List<?>) merge.getSerializableExtra("AudioInfoBeanList");
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), Arrays.asList(((AudioInfoBean) files.get(0)).getPath(), ((AudioInfoBean) files.get(1)).getPath()));
        assertTrue(manage.isFinishing());
    }

    /** Import by search: the device's audio by name, sorted, previewed and picked; the pick lands in the saved list. */
    @Test
    public void importSearchFindsPreviewsAndImportsDeviceAudio() throws Exception {
        MediaStoreFake.register();
        File zulu = tone(downloads(), "zulu.mp3", 1);
        File alpha = tone(downloads(), "alpha.mp3", 4);
        File mike = tone(downloads(), "mike.wav", 2);
        long now = System.currentTimeMillis();
        alpha.setLastModified(now - 30000);
        mike.setLastModified(now - 20000);
        zulu.setLastModified(now - 10000);
        for (File f : new File[]{zulu, alpha, mike}) {
            MediaStoreFake.addAudio(f, 1000);
        }
        MainActivity main = openFilesTab();
        tap(main.findViewById(R.id.add_iv));
        tapText(latestPopup().getContentView(), "导入搜索");
        Intent sent = shadowOf(main).getNextStartedActivity();
        ImportFileSearchActivity search = start(ImportFileSearchActivity.class, sent);
        ViewGroup rows = search.findViewById(R.id.recyclerView);
        waitFor("the device's audio", () -> texts(rows, R.id.name_text).size() == 3);
        // Newest first, then by name, then largest first.
        assertEquals(Arrays.asList("zulu", "mike", "alpha"), texts(rows, R.id.name_text));
        tap(search.findViewById(R.id.filterButton));
        tapText(latestPopup().getContentView(), "文件名");
        assertEquals(Arrays.asList("alpha", "mike", "zulu"), texts(rows, R.id.name_text));
        tap(search.findViewById(R.id.filterButton));
        tapText(latestPopup().getContentView(), "文件大小");
        assertEquals(Arrays.asList("mike", "alpha", "zulu"), texts(rows, R.id.name_text));

        // Search by name.
        ((EditText) search.findViewById(R.id.searchEdit)).setText("ik");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("mike"), texts(rows, R.id.name_text));

        // Preview plays it.
        tap(row(rows, "mike").findViewById(R.id.menu_layout));
        waitFor("the preview", () -> row(rows, "mike").findViewById(R.id.loading_view).getVisibility() == View.VISIBLE);

        // Pick it: it is copied into the saved audio and listed.
        tap(row(rows, "mike").findViewById(R.id.item_layout));
        assertTrue(search.isFinishing());
        shadowOf(main).receiveResult(sent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        File imported = new File(MyApplication.audioDir, "mike.wav");
        assertTrue(imported.isFile());
        assertEquals(mike.length(), imported.length());
        assertTrue(mike.exists());
        ViewGroup list = main.findViewById(R.id.view_pager).findViewById(R.id.rv_audio_list);
        waitFor("the imported file in the list", () -> texts(list, R.id.tv_name).contains("mike"));
    }

    /** Open or share into the app: a shared audio file is copied into the app and shows in the Files tab. */
    @Test
    public void sharedAudioIsImportedIntoTheFilesTab() throws Exception {
        MediaStoreFake.register();
        File song = tone(downloads(), "song.mp3", 2);
        Uri uri = MediaStoreFake.addAudio(song, 2000);
        MainActivity main = (MainActivity) StartApp.launch(true);
        assertEquals(0, main.viewPager.getCurrentItem());

        Intent next = share(new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, uri));
        File copy = new File(MyApplication.audioDir, "song.mp3");
        assertTrue(copy.isFile());
        assertEquals(song.length(), copy.length());
        assertTrue(song.exists());

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        comeBack(main, next);
        assertEquals(1, main.viewPager.getCurrentItem());
        ViewGroup list = main.findViewById(R.id.view_pager).findViewById(R.id.rv_audio_list);
        waitFor("the shared file in the list", () -> texts(list, R.id.tv_name).contains("song"));
    }

    /** Several files shared at once, and a video opened from a file manager, land in their folders and lists. */
    @Test
    public void severalSharedFilesAndAnOpenedVideoLandInTheirFolders() throws Exception {
        MediaStoreFake.register();
        File one = tone(downloads(), "one.mp3", 1);
        File two = tone(downloads(), "two.wav", 1);
        File film = ffmpeg(new File(downloads(), "film.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=1", "-pix_fmt", "yuv420p");
        File clip = ffmpeg(new File(downloads(), "clip.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=1", "-pix_fmt", "yuv420p");
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(MediaStoreFake.addAudio(one, 1000), MediaStoreFake.addAudio(two, 1000), MediaStoreFake.addVideo(film)));
        MainActivity main = (MainActivity) StartApp.launch(true);

        Intent next = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        assertTrue(new File(MyApplication.audioDir, "one.mp3").isFile());
        assertTrue(new File(MyApplication.audioDir, "two.wav").isFile());
        assertTrue(new File(MyApplication.videoDir, "film.mp4").isFile());
        assertFalse(new File(MyApplication.audioDir, "film.mp4").exists());
        comeBack(main, next);
        assertEquals("多个文件导入成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, main.viewPager.getCurrentItem());
        ViewGroup list = main.findViewById(R.id.view_pager).findViewById(R.id.rv_audio_list);
        waitFor("the shared files in the list", () -> texts(list, R.id.tv_name).containsAll(Arrays.asList("one", "two")));
        ViewGroup videos = main.findViewById(R.id.view_pager).findViewById(R.id.recyclerView);
        waitFor("the shared video in the video list", () -> texts(videos, R.id.name_text).contains("film"));

        // A video opened from a file manager (file Uri) goes to the video folder and its list.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        next = share(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(clip), "video/mp4"));
        assertTrue(new File(MyApplication.videoDir, "clip.mp4").isFile());
        comeBack(main, next);
        waitFor("the opened video in the video list", () -> texts(videos, R.id.name_text).contains("clip"));
        assertEquals(1, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
    }

    /** Before the privacy consent, a share goes to the consent and nothing is copied. */
    @Test
    public void shareBeforeConsentGoesToThePrivacyConsent() throws Exception {
        MediaStoreFake.register();
        File song = tone(downloads(), "song.mp3", 1);
        Uri uri = MediaStoreFake.addAudio(song, 1000);
        Intent next = share(new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, uri));
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(new File(MyApplication.audioDir, "song.mp3").exists());
    }

    /** With legacy storage, the first start moves the files of the old folders into the app's folders, once; what it can't move stays. */
    @Test
    public void firstStartMovesFilesFromTheOldFolders() throws Exception {
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The old folders, as migrateOldData names them: the storage root joined with the folder names.
        File oldAudio = new File(Environment.getExternalStorageDirectory() + "/" + MyApplication.audioDir);
        File oldVideo = new File(Environment.getExternalStorageDirectory() + "/" + MyApplication.videoDir);
        oldAudio.mkdirs();
        oldVideo.mkdirs();
        File song = tone(oldAudio.getPath(), "old.mp3", 1);
        ffmpeg(new File(oldVideo, "old.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=1", "-pix_fmt", "yuv420p");
        File kept = new File(oldVideo, "trip/kept.mp4");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), new byte[10]);
        long stamp = System.currentTimeMillis() - 86400000L;
        song.setLastModified(stamp);

        MainActivity main = openFilesTab();
        ViewGroup list = main.findViewById(R.id.view_pager).findViewById(R.id.rv_audio_list);
        waitFor("the moved file in the list", () -> texts(list, R.id.tv_name).contains("old"));
        File moved = new File(MyApplication.audioDir, "old.mp3");
        assertTrue(moved.isFile());
        assertEquals(stamp / 1000, moved.lastModified() / 1000);
        assertTrue(new File(MyApplication.videoDir, "old.mp4").isFile());
        assertFalse(oldAudio.exists());
        assertFalse(new File(oldVideo, "old.mp4").exists());
        assertTrue(kept.isFile());
        assertEquals(1, MyApplication.getInstance().getPrefs().getInt(MyApplication.moveOldDateKey, 0));
    }

    /** The sort popup orders the lists by the key each option names, and is kept for the next start. */
    @Test
    public void sortPopupOrdersByTheNamedKey() throws Exception {
        File small = tone(MyApplication.audioDir, "beta.mp3", 1);
        File big = tone(MyApplication.audioDir, "alpha.wav", 2);
        File mid = tone(MyApplication.audioDir, "gamma.wav", 1);
        long now = System.currentTimeMillis();
        big.setLastModified(now - 20000);
        small.setLastModified(now - 10000);
        mid.setLastModified(now);
        MainActivity main = openFilesTab();
        ViewGroup list = main.findViewById(R.id.view_pager).findViewById(R.id.rv_audio_list);
        assertEquals(Arrays.asList("gamma", "beta", "alpha"), texts(list, R.id.tv_name));

        tap(main.findViewById(R.id.sort_layout));
        tapText(latestPopup().getContentView(), "文件名称");
        assertEquals(Arrays.asList("alpha", "beta", "gamma"), texts(list, R.id.tv_name));
        tap(main.findViewById(R.id.sort_layout));
        tapText(latestPopup().getContentView(), "文件大小");
        assertEquals(Arrays.asList("alpha", "gamma", "beta"), texts(list, R.id.tv_name));
        tap(main.findViewById(R.id.sort_layout));
        tapText(latestPopup().getContentView(), "最近添加");
        assertEquals(Arrays.asList("gamma", "beta", "alpha"), texts(list, R.id.tv_name));
        // The same option again turns the order round.
        tap(main.findViewById(R.id.sort_layout));
        tapText(latestPopup().getContentView(), "最近添加");
        assertEquals(Arrays.asList("alpha", "beta", "gamma"), texts(list, R.id.tv_name));
        assertEquals("2:false", MyApplication.getInstance().getPrefs().getString(MyApplication.savedSortTypeKey, null));
    }

    /** Searching with no saved audio at all still filters the other tabs. */
    @Test
    public void searchWithNoSavedAudioFiltersTheVideoList() throws Exception {
        ffmpeg(new File(MyApplication.videoDir, "trip.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=1", "-pix_fmt", "yuv420p");
        ffmpeg(new File(MyApplication.videoDir, "party.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=1", "-pix_fmt", "yuv420p");
        MainActivity main = openFilesTab();
        selectTab(main, 1);
        ViewGroup videos = main.findViewById(R.id.view_pager).findViewById(R.id.recyclerView);
        waitFor("the video list", () -> texts(videos, R.id.name_text).size() == 2);
        tap(main.findViewById(R.id.search_iv));
        ((EditText) main.findViewById(R.id.search_edit)).setText("tri");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("trip"), texts(videos, R.id.name_text));
    }

    /** Import by browsing: a file picked in the system's file picker is copied in and listed. */
    @Test
    public void importBrowseCopiesThePickedFile() throws Exception {
        MediaStoreFake.register();
        File song = tone(downloads(), "picked.mp3", 1);
        Uri uri = MediaStoreFake.addAudio(song, 1000);
        MainActivity main = openFilesTab();
        tap(main.findViewById(R.id.add_iv));
        tapText(latestPopup().getContentView(), "导入浏览");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("audio/*", pick.getType());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(new File(MyApplication.audioDir, "picked.mp3").isFile());
        ViewGroup list = main.findViewById(R.id.view_pager).findViewById(R.id.rv_audio_list);
        waitFor("the picked file in the list", () -> texts(list, R.id.tv_name).contains("picked"));
    }
}
