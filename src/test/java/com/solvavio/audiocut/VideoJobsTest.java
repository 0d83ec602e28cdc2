/*
 * Runs the app's video screens on real media files. makeVideo renders each clip and registers its
 * duration, bitrate and size with Robolectric's shadow retriever and player; makeDeviceVideo also
 * adds a row to VideoStore, which setUp binds to the media authority so the app's MediaStore
 * queries read it. Tests tap through screens with the view-tree helpers, idle the main looper
 * between steps and poll with waitFor while conversions run off it. setUp records every created
 * MediaPlayer in players, read by playing() and the release checks; tearDown clears that listener
 * and MyApplication.configLoaded, which signIn sets.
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
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.contrarywind.view.WheelView;
import com.google.gson.Gson;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.bean.AudioPreviewBean;
import com.solvavio.bean.UserInfoBean;
import com.solvavio.bean.VideoInfoBean;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import app.media.MediaUtils;
import dialog.MessageDialog;

/**
 * The video jobs from the app's start: pick videos, extract their sound, make a GIF, convert the
 * format, play a saved video and a help video. Input videos are made with ffmpeg; what each job
 * writes is probed with ffprobe.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoJobsTest {

    /** The device's MediaStore video table (the host's part): answers the app's query from rows. */
    public static class VideoStore extends ContentProvider {
        /**
         * Static and shared across tests; setUp clears it so each test sees only its own videos.
         * Rows keep insertion order, and makeDeviceVideo derives each _ID from the current size.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Every row is returned whatever the selection, arguments and sort order, filled only with
         * the requested columns in the order asked; a column a row lacks comes back null. Any
         * sorting or folder filtering the tests see is therefore done by the app.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports video/mp4, the same MIME_TYPE makeDeviceVideo stores in each row.
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not served: insert gives no URI and delete and update below report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    MyApplication app;
    /**
     * One record per MediaPlayer created during the test, in creation order, so the last entry is
     * the newest player.
     */
    final List<MediaPlayerRecord> players = new ArrayList<>();

    /**
     * Holds only the shadow, which is all the state checks and playing() read.
     */
    static class MediaPlayerRecord {
        ShadowMediaPlayer shadow;
    }

    @Before
    public void setUp() {
        app = MyApplication.getInstance();
        // Write permission to external storage is granted before any screen starts, so the
        // screens' permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VideoStore.rows.clear();
        // media is the authority MediaStore content URIs use, so the app's queries reach
        // VideoStore.
        Robolectric.setupContentProvider(VideoStore.class, "media");
        // The listener runs for each MediaPlayer Robolectric creates and appends its shadow to
        // players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            MediaPlayerRecord record = new MediaPlayerRecord();
            record.shadow = shadow;
            players.add(record);
        });
    }

    @After
    public void tearDown() {
        // configLoaded is static and set by signIn, so it is cleared here; the create listener is
        // cleared too, because it appends to this test instance's players list.
        MyApplication.configLoaded = false;
        ShadowMediaPlayer.setCreateListener(null);
    }

    // ---- jobs ----

    /** Pick video: the extract card opens the picker on the device's videos; folder, several picks, popup, next. */
    @Test
    public void pickVideosByFolderAndReviewThemInThePopup() throws Exception {
        // Orders 1 to 3 give rising DATE_ADDED values; two clips sit in DCIM/Camera and one in
        // Movies, so choosing the Camera folder must leave 2 rows.
        makeDeviceVideo("DCIM/Camera", "b_walk", 1);
        makeDeviceVideo("DCIM/Camera", "a_park", 2);
        makeDeviceVideo("Movies", "c_film", 3);

        MainActivity main = (MainActivity) StartApp.launch(true);
        main.findViewById(R.id.card_video_extract).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectVideoActivity.class.getName(), pick.getComponent().getClassName());

        SelectVideoActivity picker = Robolectric.buildActivity(SelectVideoActivity.class, pick).setup().get();
        RecyclerView grid = picker.findViewById(R.id.recyclerView);
        // waitFor stops only on a non-null value, so the condition maps false to null to keep
        // polling while the picker loads.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3 ? true : null);

        picker.findViewById(R.id.folder_name_text).performClick();
        idle();
        View folders = latestPopup().getContentView();
        // Folder rows are labelled by the folder's last name, Camera, not its full path.
        clickText(folders, "Camera");
        idle();
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Camera", ((TextView) picker.findViewById(R.id.folder_name_text)).getText().toString());

        // Each tap selects one video; after two taps the count text shows 2.
        clickRow(grid, 0);
        clickRow(grid, 1);
        assertEquals("2", ((TextView) picker.findViewById(R.id.count_text)).getText().toString());

        picker.findViewById(R.id.picker_layout).performClick();
        idle();
        RecyclerView picked = latestPopup().getContentView().findViewById(R.id.selected_recyclerview);
        layout(picked);
        assertEquals(2, picked.getAdapter().getItemCount());
        // Path of the first video in the picker's list; after the popup's first row is deleted,
        // the one video passed on must have a different path.
        String first = picker.videos.get(0).getPath();
        picked.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.video_delete_icon).performClick();
        idle();
        assertEquals("1", ((TextView) picker.findViewById(R.id.count_text)).getText().toString());

        // Next sends what is left, as a serializable list under VideoInfoBeanList, to
        // VideoToAudioActivity and finishes the picker.
        picker.findViewById(R.id.next_button).performClick();
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(VideoToAudioActivity.class.getName(), next.getComponent().getClassName());
        List<?> list = (List<?>) next.getSerializableExtra("VideoInfoBeanList");
        assertEquals(1, list.size());
        VideoInfoBean kept = (VideoInfoBean) list.get(0);
        assertFalse(first.equals(kept.getPath()));
        assertTrue(kept.getPath().contains("/DCIM/Camera/"));
        assertTrue(picker.isFinishing());
    }

    /** Video to audio: one picked video, AC3 at high quality, into the preview screen. */
    @Test
    public void videoToAudioExtractsTheSoundIntoThePreview() throws Exception {
        makeDeviceVideo("DCIM/Camera", "clip", 1);
        VideoToAudioActivity screen = startVideoToAudio(1);

        clickRow((RecyclerView) screen.findViewById(R.id.format_recycler), 7);   // AC3
        clickRow((RecyclerView) screen.findViewById(R.id.quality_recycler), 1);  // 高品质
        // Extraction runs off the main looper, so the preview intent is polled with waitFor.
        screen.findViewById(R.id.btn_convert).performClick();

        Intent preview = waitFor(() -> shadowOf(screen).getNextStartedActivity());
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        AudioInfoBean audio = (AudioInfoBean) preview.getSerializableExtra("AudioInfoBean");
        assertTrue(audio.getPath().endsWith("clip.ac3"));
        // The output is named after the source with the chosen format's extension; probe checks 2
        // s within 0.15 s, the ac3 codec, 44100 Hz and 2 channels.
        Map<String, String> probe = probe(audio.getPath());
        assertEquals(2.0, Double.parseDouble(probe.get("duration")), 0.15);
        assertEquals("ac3", probe.get("codec_name"));
        assertEquals("44100", probe.get("sample_rate"));
        assertEquals("2", probe.get("channels"));
    }

    /** Video to GIF: the tile, a video, start by picker, end by drag, 180p at 6 fps, into imageDir. */
    @Test
    public void videoToGifWritesTheTrimmedGifAtTheChosenSize() throws Exception {
        makeDeviceVideo("DCIM/Camera", "clip", 1);
        VideoToGifActivity gif = (VideoToGifActivity) pickFromTile("视频转gif", VideoToGifActivity.class);
        // A signed-in non-member; the 180p GIF chosen below must still be saved.
        signIn(false);
        TextView left = gif.findViewById(R.id.tvLeftTime);
        TextView right = gif.findViewById(R.id.tvRightTime);
        TextView span = gif.findViewById(R.id.tvDuration);
        // The range starts as the whole clip, 0 to 2 s, in mm:ss.SSS form.
        assertEquals("00:00.000", left.getText().toString());
        assertEquals("00:02.000", right.getText().toString());

        // start by the picker: 0 min, 0 s, 50 (x10 ms)
        left.performClick();
        idle();
        // Only shown WheelViews are collected, so wheels of hidden layouts do not count; 50 on the
        // third wheel gives the 00:00.500 checked below.
        List<WheelView> wheels = new ArrayList<>();
        findAll(gif.getWindow().getDecorView(), WheelView.class, wheels);
        assertEquals(3, wheels.size());
        wheels.get(2).setCurrentItem(50);
        gif.findViewById(R.id.tv_time_confirm).performClick();
        idle();
        assertEquals("00:00.500", left.getText().toString());

        // end by dragging on the track at 3/4 of its width
        RangeSeekBar bar = gif.findViewById(R.id.seekBar);
        // 3/4 of the width on a 2 s clip is about 1500 ms; the touch moves 4 px left before
        // release, and only a range of 1 s to 1.9 s is asserted because the thumb's exact position
        // depends on the bar's padding and mapping.
        float x = bar.getWidth() * 0.75f;
        float y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, x, y);
        touch(bar, MotionEvent.ACTION_MOVE, x - 4, y);
        touch(bar, MotionEvent.ACTION_UP, x - 4, y);
        idle();
        long end = parseMillis(right.getText().toString());
        assertTrue("end " + end, end > 1000 && end < 1900);
        // The span is end minus the 500 ms start, for example an end of 1500 gives 1000, shown as
        // 00:01.000.
        assertEquals(end - 500, parseMillis(span.getText().toString()));

        gif.findViewById(R.id.rl_res).performClick();
        idle();
        // The size popup's row is found by its exact label; clickText taps its clickable ancestor
        // and idles.
        clickText(latestPopup().getContentView(), "180p");
        gif.findViewById(R.id.rl_quality).performClick();
        idle();
        clickText(latestPopup().getContentView(), "6");
        idle();

        gif.findViewById(R.id.bt_gif).performClick();
        // The screen finishes once the GIF is written; false is mapped to null so waitFor keeps
        // polling.
        waitFor(() -> gif.isFinishing() ? true : null);
        // Exactly one .gif must be in imageDir, named after the source; 180 wide gives 135 high
        // because the 160x120 source keeps its 4:3 ratio (180 × 120 / 160 = 135).
        File[] out = new File(MyApplication.imageDir).listFiles((d, n) -> n.endsWith(".gif"));
        assertEquals(1, out.length);
        assertEquals("clip.gif", out[0].getName());
        Map<String, String> probe = probe(out[0].getPath());
        assertEquals("gif", probe.get("codec_name"));
        assertEquals("180", probe.get("width"));
        assertEquals("135", probe.get("height"));
        // The GIF lasts the trimmed span, for example (1500 − 500) / 1000 = 1.0 s, within 0.2 s.
        assertEquals((end - 500) / 1000.0, Double.parseDouble(probe.get("duration")), 0.2);
    }

    /** Video format convert: the tile, a video, MKV, 800x480 and a low bitrate, into videoDir. */
    @Test
    public void videoFormatConvertWritesTheChosenFormatIntoVideoDir() throws Exception {
        makeDeviceVideo("Movies", "trip", 1);
        VideoFormatConvertActivity convert =
                (VideoFormatConvertActivity) pickFromTile("视频压缩", VideoFormatConvertActivity.class);
        // Before any choice the resolution label shows the source's own size, 160x120, read from
        // the metadata makeVideo registered.
        assertEquals("原始 160x120", ((TextView) convert.findViewById(R.id.resolution_view)).getText().toString());
        // Played and left before its player is prepared, the screen releases the player.
        org.robolectric.android.controller.ActivityController<VideoFormatConvertActivity> left =
                Robolectric.buildActivity(VideoFormatConvertActivity.class, convert.getIntent()).setup();
        // A second screen on the same intent is started playing and torn down at once; its player,
        // the newest one recorded, must be in END, the state after release.
        left.get().player.startPlayLogic();
        left.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).shadow.getState());

        clickRow((RecyclerView) convert.findViewById(R.id.format_recycler), 1);   // MKV
        convert.findViewById(R.id.resolution_layout).performClick();
        idle();
        // Resolution and bitrate rows are matched by their full labels, orientation word included.
        clickText(latestPopup().getContentView(), "横屏 800x480");
        convert.findViewById(R.id.bitrate_layout).performClick();
        idle();
        clickText(latestPopup().getContentView(), "很低 1500 kbps");
        idle();

        // Conversion runs off the main looper and the screen finishes when it is done, which is
        // what the poll waits for.
        convert.findViewById(R.id.convert_button).performClick();
        waitFor(() -> convert.isFinishing() ? true : null);
        // The result must be in videoDir and not left in tempDir, and showVideoTab must be set for
        // the Files tab.
        File saved = new File(MyApplication.videoDir, "trip.mkv");
        assertTrue(saved.exists());
        assertFalse(new File(MyApplication.tempDir, "trip.mkv").exists());
        assertTrue(MyApplication.showVideoTab);
        // Matroska container, scaled to 800x480, same 2 s length within 0.15 s.
        Map<String, String> probe = probe(saved.getPath());
        assertTrue(probe.get("format_name").contains("matroska"));
        assertEquals("800", probe.get("width"));
        assertEquals("480", probe.get("height"));
        assertEquals(2.0, Double.parseDouble(probe.get("duration")), 0.15);
    }

    /** Play: a saved video, sent as the Files tab sends it (VideoInfoBean alone), plays its file. */
    @Test
    public void playStartsASavedVideo() throws Exception {
        // makeVideo also registers the file with the shadow player, so the screen can prepare and
        // start it.
        File video = makeVideo(new File(MyApplication.videoDir), "saved", 2);
        VideoInfoBean bean = new VideoInfoBean();
        bean.setPath(video.getPath());
        bean.setDisplayName(video.getName());
        Intent intent = new Intent(app, VideoPlayActivity.class).putExtra("VideoInfoBean", bean);
        VideoPlayActivity play = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        // playing() gives the first recorded player in STARTED or null, so waitFor polls until
        // playback begins.
        ShadowMediaPlayer player = waitFor(() -> playing());
        assertEquals(DataSource.toDataSource(video.getPath()), player.getDataSource());
        assertFalse(play.isFinishing());
    }

    /** Play: a help page's video link opens the player on the bundled tutorial video. */
    @Test
    public void helpPageVideoLinkPlaysTheBundledTutorial() throws Exception {
        Intent help = new Intent(app, HelpItemsActivity.class)
                .putExtra("url", "http://app.example/audiocut/myhtml.jsp?id=97");
        HelpItemsActivity page = Robolectric.buildActivity(HelpItemsActivity.class, help).setup().get();
        WebView web = page.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "openactivityvideo://http://app.example/audiocut/video/audio_cut_single.mp4"));
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());

        // The tutorial is addressed by an android.resource URI for R.raw.audio_cut_single;
        // MediaInfo registers a 5000 ms duration and no preparation delay so the shadow player can
        // prepare it.
        Uri raw = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.audio_cut_single);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, raw), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Robolectric.buildActivity(VideoPlayActivity.class, intent).setup();
        ShadowMediaPlayer player = waitFor(() -> playing());
        // The player must be started on the bundled resource, not on the web URL in the link.
        assertEquals(DataSource.toDataSource(app, raw), player.getDataSource());
    }

    // ---- rules and branches the jobs rest on ----

    /** The sort popup's rows sort by what they name, in the direction their arrow shows. */
    @Test
    public void pickerSortRowsSortByTheirOwnField() throws Exception {
        // Names and dates are in different orders: DATE_ADDED ends in 300 for b_mid, 100 for
        // c_last and 200 for a_first, so newest first is b_mid, a_first, c_last while by name it
        // is a_first, b_mid, c_last.
        makeDeviceVideo("Movies", "b_mid", 3);
        makeDeviceVideo("Movies", "c_last", 1);
        makeDeviceVideo("Movies", "a_first", 2);
        Intent pick = new Intent(app, SelectVideoActivity.class).putExtra("title", "视频提音");
        // The title extra is the one the extract card sends; the picker is opened directly here.
        SelectVideoActivity picker = Robolectric.buildActivity(SelectVideoActivity.class, pick).setup().get();
        RecyclerView grid = picker.findViewById(R.id.recyclerView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3 ? true : null);

        picker.findViewById(R.id.sort_button).performClick();
        idle();
        // The first tap on the name row sorts ascending; the same row tapped again below reverses
        // the order.
        latestPopup().getContentView().findViewById(R.id.sort_option_name).performClick();
        idle();
        assertEquals(Arrays.asList("a_first", "b_mid", "c_last"), names(picker.videos));

        picker.findViewById(R.id.sort_button).performClick();
        idle();
        latestPopup().getContentView().findViewById(R.id.sort_option_name).performClick();
        idle();
        assertEquals(Arrays.asList("c_last", "b_mid", "a_first"), names(picker.videos));

        picker.findViewById(R.id.sort_button).performClick();
        idle();
        // sort_option_default is the date row.
        latestPopup().getContentView().findViewById(R.id.sort_option_default).performClick();
        idle();
        // the date row starts with the newest first
        assertEquals(Arrays.asList("b_mid", "a_first", "c_last"), names(picker.videos));
    }

    /** A row's cover plays its video and its delete icon removes it; several videos need a member. */
    @Test
    public void videoToAudioRowsPlayAndDeleteAndSeveralVideosNeedAMember() throws Exception {
        makeDeviceVideo("DCIM/Camera", "one", 1);
        makeDeviceVideo("DCIM/Camera", "two", 2);
        makeDeviceVideo("DCIM/Camera", "three", 3);
        // The screen opens with all three stored videos, in query order.
        VideoToAudioActivity screen = startVideoToAudio(3);
        RecyclerView rows = screen.findViewById(R.id.recycler);

        // Layout first so the row view holders exist for findViewHolderForAdapterPosition.
        layout(rows);
        // The action icon of row 0 starts VideoPlayActivity with that row's own bean.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ic_action).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(screen.videoList.get(0).getPath(),
                ((VideoInfoBean) play.getSerializableExtra("VideoInfoBean")).getPath());

        // Tapping row 2's image view removes that video from both the list and the adapter,
        // leaving 2.
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.image_view).performClick();
        idle();
        assertEquals(2, screen.videoList.size());
        assertEquals(2, rows.getAdapter().getItemCount());

        // a non-member is stopped at the batch dialog and nothing is extracted
        screen.findViewById(R.id.btn_convert).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog instanceof MessageDialog);
        // The sleep and second idle give any background extraction time to post a result, so no
        // started activity and no mp3 in tempDir show that nothing ran.
        Thread.sleep(300);
        idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(0, new File(MyApplication.tempDir).list((d, n) -> n.endsWith(".mp3")).length);
        dialog.dismiss();

        // a member gets both into the list preview
        signIn(true);
        screen.findViewById(R.id.btn_convert).performClick();
        Intent preview = waitFor(() -> shadowOf(screen).getNextStartedActivity());
        assertEquals(PreviewMultipleActivity.class.getName(), preview.getComponent().getClassName());
        // Several results go to PreviewMultipleActivity as a list under audioPreviewBeanList; each
        // file must probe as mp3.
        List<?> audios = (List<?>) preview.getSerializableExtra("audioPreviewBeanList");
        assertEquals(2, audios.size());
        for (Object o : audios) {
            AudioPreviewBean audio = (AudioPreviewBean) o;
            assertEquals("mp3", probe(audio.getPath()).get("codec_name"));
        }
    }

    /** GIF sizes above the free one keep their VIP mark; a non-member choosing one is stopped. */
    @Test
    public void gifSizeAboveTheFreeOneStopsANonMember() throws Exception {
        makeDeviceVideo("DCIM/Camera", "clip", 1);
        signIn(false);
        // queryVideoFiles with no filters reads VideoStore and returns the one stored video as a
        // bean.
        VideoInfoBean bean = MediaUtils.queryVideoFiles(app, null, null).get(0);
        Intent intent = new Intent(app, VideoToGifActivity.class).putExtra("VideoInfoBean", bean);
        // Left before its player is prepared, the screen releases the player.
        Robolectric.buildActivity(VideoToGifActivity.class, intent).create().start().resume().pause().stop().destroy();
        // The newest recorded player belongs to the screen just destroyed and must have been
        // released.
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).shadow.getState());
        VideoToGifActivity gif = Robolectric.buildActivity(VideoToGifActivity.class, intent).setup().get();

        gif.findViewById(R.id.rl_res).performClick();
        idle();
        View list = latestPopup().getContentView();
        View free = rowOf(list, "240p");
        View paid = rowOf(list, "320p");
        // The same view id is looked up in both rows: hidden in the 240p row, shown in the 320p
        // row.
        assertEquals(View.GONE, free.findViewById(2131296756).getVisibility());
        assertEquals(View.VISIBLE, paid.findViewById(2131296756).getVisibility());
        clickText(list, "320p");
        idle();
        // Choosing 320p shows the screen's iv_hint.
        assertEquals(View.VISIBLE, gif.findViewById(R.id.iv_hint).getVisibility());

        // Saving with the paid size as a non-member shows a MessageDialog; after the wait the
        // screen is still open and imageDir is empty, so nothing was written.
        gif.findViewById(R.id.bt_gif).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MessageDialog && dialog.isShowing());
        Thread.sleep(300);
        idle();
        assertFalse(gif.isFinishing());
        assertEquals(0, new File(MyApplication.imageDir).list().length);
    }

    // ---- helpers ----

    /** Starts the extract screen with the picker's Next extras for the first n stored videos. */
    VideoToAudioActivity startVideoToAudio(int n) {
        // subList(0, n) needs at least n stored videos; copying into an ArrayList gives putExtra a
        // Serializable list.
        ArrayList<VideoInfoBean> list = new ArrayList<>(
                MediaUtils.queryVideoFiles(app, null, null).subList(0, n));
        Intent intent = new Intent(app, VideoToAudioActivity.class).putExtra("VideoInfoBeanList", list);
        return Robolectric.buildActivity(VideoToAudioActivity.class, intent).setup().get();
    }

    /** From the start: taps the tools tile, then the picker's only video, and opens the screen it starts. */
    Activity pickFromTile(String tile, Class<? extends Activity> screen) throws Exception {
        MainActivity main = (MainActivity) StartApp.launch(true);
        RecyclerView tiles = main.fragments.get(0).getView().findViewById(R.id.recyclerView);
        int position = -1;
        // Tiles are scrolled into view one at a time because RecyclerView binds holders only near
        // the shown range; the first holder showing the exact tile text is tapped.
        for (int i = 0; i < tiles.getAdapter().getItemCount(); i++) {
            tiles.scrollToPosition(i);
            layout(tiles);
            RecyclerView.ViewHolder holder = tiles.findViewHolderForAdapterPosition(i);
            if (holder != null && findText(holder.itemView, tile) != null) {
                position = i;
                clickText(holder.itemView, tile);
                break;
            }
        }
        assertTrue(position >= 0);
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectVideoActivity.class.getName(), pick.getComponent().getClassName());
        SelectVideoActivity picker = Robolectric.buildActivity(SelectVideoActivity.class, pick).setup().get();
        RecyclerView grid = picker.findViewById(R.id.recyclerView);
        // The flow expects exactly one stored video, tapped as row 0.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1 ? true : null);
        clickRow(grid, 0);
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // A tile's screen gets one VideoInfoBean, not the list the extract card's flow sends.
        assertNotNull(next.getSerializableExtra("VideoInfoBean"));
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** A user as the login server returns one: a member (membership ending in a day) or not. */
    void signIn(boolean member) {
        // Parsed by Gson from the login answer's JSON; a member also gets an expiry 86400000 ms,
        // 24 h, from now.
        UserInfoBean user = new Gson().fromJson("{\"userId\":7,\"openId\":\"o7\",\"login\":true}", UserInfoBean.class);
        if (member) {
            user.setExpireVipDate(new Date(System.currentTimeMillis() + 86400000L));
        }
        app.setUserInfo(user);
        // the config answer the server gives before any gated save
        MyApplication.configLoaded = true;
    }

    /** Makes a video on the device's storage and lists it in the MediaStore. */
    File makeDeviceVideo(String folder, String name, int order) throws Exception {
        // Folder names are relative to the external storage root, so the rows' DATA paths contain
        // them, such as /DCIM/Camera/.
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        File video = makeVideo(dir, name, order);
        ContentValues row = new ContentValues();
        // _ID counts from 1 using the row count; ids are unique because setUp empties the rows for
        // each test.
        row.put(MediaStore.Video.VideoColumns._ID, VideoStore.rows.size() + 1);
        row.put(MediaStore.Video.VideoColumns.DATA, video.getPath());
        row.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
        row.put(MediaStore.Video.VideoColumns.SIZE, video.length());
        row.put(MediaStore.Video.VideoColumns.TITLE, name);
        row.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, video.getName());
        // 2000 ms matches the 2 s clips makeVideo renders.
        row.put(MediaStore.Video.VideoColumns.DURATION, 2000L);
        // DATE_ADDED is in seconds; order × 100 spaces the values so a higher order is newer, for
        // example order 3 gives 1700000300.
        row.put(MediaStore.Video.VideoColumns.DATE_ADDED, 1700000000L + order * 100L);
        VideoStore.rows.add(row);
        return video;
    }

    /**
     * A 2 s 160x120 H.264/AAC video; its metadata and playback info are registered with the host's
     * decoder (the retriever and the player), as a device would read them from the file.
     */
    File makeVideo(File dir, String name, int order) throws Exception {
        dir.mkdirs();
        File video = new File(dir, name + ".mp4");
        // A 160x120 test pattern at 25 fps for 2 s with a sine tone of 300 + 100 × order Hz, for
        // example 400 Hz for order 1, so clips differ in sound; -shortest ends the file with the
        // shorter stream.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25:duration=2",
                "-f", "lavfi", "-i", "sine=frequency=" + (300 + order * 100) + ":duration=2",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", video.getPath());
        Map<String, String> probe = probe(video.getPath());
        String path = video.getPath();
        // The probed duration in seconds is rounded to ms, for example 2.000 gives 2000, and
        // registered for the path with bitrate, width, height and rotation 0.
        long ms = Math.round(Double.parseDouble(probe.get("duration")) * 1000);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, probe.get("bit_rate"));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, probe.get("width"));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, probe.get("height"));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        // The same duration goes to ShadowMediaPlayer with no preparation delay, so a player on
        // this path can prepare and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
        return video;
    }

    /** ffprobe's first-stream and format fields (later keys keep the first value seen). */
    static Map<String, String> probe(String path) throws Exception {
        // Only the listed format and stream fields are asked for, as key=value lines without
        // section wrappers; errors are merged into the same stream.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "format=duration,format_name,bit_rate:stream=codec_name,width,height,sample_rate,channels",
                "-of", "default=noprint_wrappers=1", path).redirectErrorStream(true).start();
        Map<String, String> out = new HashMap<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) {
                int eq = line.indexOf('=');
                // Lines without = or starting with it are skipped; a key's first value wins, so
                // codec_name, width and height come from the stream printed first.
                if (eq > 0 && !out.containsKey(line.substring(0, eq))) {
                    out.put(line.substring(0, eq), line.substring(eq + 1));
                }
            }
        }
        // A non-zero exit status fails the test even when some fields were read.
        assertEquals(0, p.waitFor());
        return out;
    }

    static void run(String... command) throws Exception {
        // All output is read before waitFor so a full pipe cannot stall the process; it becomes
        // the failure message on a non-zero exit.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String text = new String(p.getInputStream().readAllBytes());
        assertEquals(text, 0, p.waitFor());
    }

    ShadowMediaPlayer playing() {
        for (MediaPlayerRecord record : players) {
            // The first started player in creation order is returned; null tells waitFor to keep
            // polling.
            if (record.shadow.getState() == ShadowMediaPlayer.State.STARTED) {
                return record.shadow;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the supplier gives a value (ffmpeg and loads run off it), at most 30 s. */
    static <T> T waitFor(Supplier<T> check) throws InterruptedException {
        // The deadline is read from SystemClock.uptimeMillis, the clock idleFor advances by 50 ms
        // each round; the real sleep lets background threads progress between checks.
        long end = SystemClock.uptimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            T value = check.get();
            if (value != null) {
                return value;
            }
            if (SystemClock.uptimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /**
     * Asserts a popup exists and is showing, so a tap that opened none fails here rather than on a
     * later lookup.
     */
    static PopupWindow latestPopup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        return popup;
    }

    /**
     * The whole root is measured and laid out with exact specs, using 720x1280 (360x640 dp at
     * xhdpi) when it has no size yet, so RecyclerView rows and popup contents get bounds; idling
     * then runs posted work.
     */
    static void layout(View view) {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() > 0 ? root.getWidth() : 720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight() > 0 ? root.getHeight() : 1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        idle();
    }

    /** Taps the row at position the way a finger does: its clickable view. */
    static void clickRow(RecyclerView list, int position) {
        // Scrolling and layout bind the row's holder first; a missing holder fails with the row
        // position as message.
        list.scrollToPosition(position);
        layout(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        clickable(holder.itemView).performClick();
        idle();
    }

    /**
     * Depth-first: the view itself if it has a click listener, else the first such descendant in
     * child order, or null when none has one.
     */
    static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = clickable(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given string; partial matches
     * do not count.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row (a clickable ancestor) that shows text. */
    static View rowOf(View root, String text) {
        // The root is laid out first so popup rows exist; the climb starts at the text view itself
        // and stops at the first view with a click listener.
        layout(root);
        View view = findText(root, text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    static void clickText(View root, String text) {
        rowOf(root, text).performClick();
        idle();
    }

    /**
     * Only views that are shown are collected, depth-first, so copies in hidden layouts are left
     * out.
     */
    static <T extends View> void findAll(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view) && view.isShown()) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                findAll(group.getChildAt(i), type, out);
            }
        }
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with the same down and event time and no meta state; it is
        // recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** "mm:ss.SSS" to ms. */
    static long parseMillis(String text) {
        // For example 01:02.345 splits into 1, 2 and 345, giving 60000 + 2000 + 345 = 62345; the
        // last part is taken as milliseconds as written, so it must have three digits.
        String[] parts = text.split("[:.]");
        return Long.parseLong(parts[0]) * 60000 + Long.parseLong(parts[1]) * 1000 + Long.parseLong(parts[2]);
    }

    /**
     * Display names without their suffix, in the list's current order, which is what the sort test
     * compares.
     */
    static List<String> names(List<VideoInfoBean> videos) {
        List<String> out = new ArrayList<>();
        for (VideoInfoBean video : videos) {
            out.add(video.getDisplayNameNoSuffix());
        }
        return out;
    }
}
