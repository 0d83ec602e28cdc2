/*
 * Drives the app's audio-editor screens from start to finish under Robolectric, with real media
 * made and measured by ffmpeg through Media. Each test starts from the intent the app itself sends
 * (a tile, the picker, the drafts or materials screen), opens the target activity with start,
 * clicks its real views, and waits with waitUntil while background work runs, idling the main
 * looper between checks. The drafts held by HAEUIManager and the MyApplication.configLoaded flag
 * are static, so setUp and tearDown clear the drafts and restore the flag around every test. Order
 * matters inside a test: grantStorage runs before a screen opens unless the test wants the
 * permission prompt, and a user is set before any save that checks membership.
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
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.huawei.hms.audioeditor.ui.api.DraftInfo;
import com.huawei.hms.audioeditor.ui.api.HAEUIManager;
import com.huawei.hms.audioeditor.ui.editor.clip.AudioClipsActivity;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.bean.AudioSeparationBean;
import com.solvavio.bean.UserInfoBean;
import com.solvavio.fragment.MainFragment;
import com.solvavio.util.Media;

import org.junit.After;
import org.junit.Before;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * The jobs on the audio editor SDK (its stand-in in stubs/): vocal separation from the tools tile, the
 * editor launched from the picker, the drafts screen, and the sound materials screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorSdkJobsTest {

    /**
     * A fresh folder for each test holds the generated songs and clips; JUnit deletes it after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The flag's value from before the test, put back in tearDown because the tests set it to
     * true.
     */
    private boolean configLoaded;

    @Before
    public void setUp() {
        // Every MediaPlayer source reports 5000 ms and no preparation delay, so the stem previews
        // can prepare and play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        configLoaded = MyApplication.configLoaded;
        // Clearing here as well starts each test with no drafts, whatever ran before it.
        clearDrafts();
    }

    /** Static state outlives a test here: the config flag, and the stand-in's one drafts folder. */
    @After
    public void tearDown() {
        MyApplication.configLoaded = configLoaded;
        clearDrafts();
    }

    /**
     * Collects every draft id first, then removes them all with a single deleteDrafts call and no
     * callback; with no drafts the id list is simply empty.
     */
    private static void clearDrafts() {
        List<String> ids = new ArrayList<>();
        for (DraftInfo draft : HAEUIManager.getInstance().getDraftList()) {
            ids.add(draft.getDraftId());
        }
        HAEUIManager.getInstance().deleteDrafts(ids, null);
    }

    /**
     * A stereo song whose centre is a 440 Hz tone and whose sides are a 1 kHz tone: the tile, the
     * picker, both stems separated and previewed, and the checked one saved by a member.
     */
    @Test
    public void separationSplitsCentreFromSidesAndSavesTheCheckedStem() throws Exception {
        // 5 s is above the 4 s floor that the next test checks.
        File song = stereoSong("duet.mp3", 5);
        grantStorage();
        MainActivity main = (MainActivity) StartApp.launch(true);
        // The home fragment is the first entry in MainActivity.fragments.
        MainFragment home = (MainFragment) main.fragments.get(0);
        RecyclerView tiles = home.getView().findViewById(R.id.recyclerView);
        tapTile(tiles, "人声分离");
        // The tile starts the picker rather than the separation screen; its goto extra names the
        // screen the picker forwards the picked file to.
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectFileActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(AudioSeparationActivity.class.getName(), pick.getStringExtra("goto"));

        // pickIn picks the song in the picker, and start fails unless the intent it returns
        // targets AudioSeparationActivity.
        AudioSeparationActivity separation = start(pickIn(pick, song), AudioSeparationActivity.class);
        // The name shown is the bean's title, the file name up to its last dot.
        assertEquals("duet", ((TextView) separation.findViewById(R.id.separation_tv_name)).getText().toString());
        // Two stem types, both checked by default, so both stems are produced.
        assertEquals(2, separation.typeBeans.size());
        assertTrue(separation.typeBeans.get(0).isChecked() && separation.typeBeans.get(1).isChecked());
        separation.findViewById(R.id.separation_bt_completed).performClick();
        // Separation runs off the main thread; waitForStarted idles until the results screen is
        // started, by which time the loading dialog must be dismissed.
        Intent result = waitForStarted(separation);
        assertEquals(AudioSeparationResultActivity.class.getName(), result.getComponent().getClassName());
        assertFalse(separation.loadingDialog.isShowing());

        @SuppressWarnings("unchecked")
        List<AudioSeparationBean> stems = (List<AudioSeparationBean>) result.getSerializableExtra("audioSeparationBeanList");
        assertEquals(2, stems.size());
        File vocals = new File(stems.get(0).getPath());
        File accomp = new File(stems.get(1).getPath());
        // Each stem is a WAV in tempDir named after the source title plus _vocals or _accomp.
        assertEquals(new File(MyApplication.tempDir, "duet_vocals.wav"), vocals);
        assertEquals(new File(MyApplication.tempDir, "duet_accomp.wav"), accomp);
        assertEquals(5.0, Media.duration(vocals), 0.1);
        // the centre keeps the 440 Hz tone, the sides the 1 kHz tone
        assertTrue(level(vocals, 440) > level(vocals, 1000) + 30);
        assertTrue(level(accomp, 1000) > level(accomp, 440) + 30);

        AudioSeparationResultActivity results = start(result, AudioSeparationResultActivity.class);
        RecyclerView rows = results.findViewById(R.id.separation_rv_bottom);
        // preview each stem: the second play pauses the first
        row(rows, 0).findViewById(R.id.separation_iv_play).performClick();
        // Waits, idling the looper, until the screen flags playback before checking the player.
        waitUntil(() -> results.isPlaying);
        assertTrue(results.audioList.get(0).isPlaying && results.mediaPlayer.isPlaying());
        row(rows, 1).findViewById(R.id.separation_iv_play).performClick();
        // The second tap moves playingIndex to 1 and clears row 0's flag, so only one stem plays
        // at a time.
        waitUntil(() -> results.isPlaying && results.playingIndex == 1);
        assertFalse(results.audioList.get(0).isPlaying);
        assertTrue(results.audioList.get(1).isPlaying);

        // Tapping row 0 itself, not its play icon, checks that stem; the save button's label is
        // asserted right after.
        row(rows, 0).performClick();
        assertEquals("保存选中的音频", results.saveButton.getText().toString());
        MyApplication.configLoaded = true; // as Splash sets it once the server's config came in
        // Membership ends 86_400_000 ms (24 h) from now, so the membership check passes.
        MyApplication.getInstance().setUserInfo(user(System.currentTimeMillis() + 86_400_000L));
        results.saveButton.performClick();
        // The results screen finishes once saving is done.
        waitUntil(results::isFinishing);
        // The saved name is the source title, an underscore and the stem's label; only the checked
        // vocal stem is saved, its temp file is removed, and no accompaniment file appears.
        File saved = new File(MyApplication.audioDir, "duet_人声分离.wav");
        assertTrue(saved.isFile());
        assertEquals(5.0, Media.duration(saved), 0.1);
        assertFalse(vocals.exists());
        assertFalse(new File(MyApplication.audioDir, "duet_伴奏提取.wav").exists());
        assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());
    }

    /** A source under 4 s is refused; a signed-in user who is not a member is stopped before saving. */
    @Test
    public void separationNeedsFourSecondsAndSavingNeedsMembership() throws Exception {
        grantStorage();
        // 3 s is below the 4 s floor.
        AudioSeparationActivity shortOne = start(pickIn(separationPick(), stereoSong("short.mp3", 3)),
                AudioSeparationActivity.class);
        shortOne.findViewById(R.id.separation_bt_completed).performClick();
        assertEquals("只支持对4秒以上的音频文件进行分离！", ShadowToast.getTextOfLatestToast());
        // The check fails before any loading dialog is created, so the field stays null and no
        // screen is started.
        assertNull(shortOne.loadingDialog);
        assertNull(shadowOf(shortOne).getNextStartedActivity());

        // 4.5 s passes, which places the floor at 4 s rather than 5.
        AudioSeparationActivity separation = start(pickIn(separationPick(), stereoSong("long.mp3", 4.5)),
                AudioSeparationActivity.class);
        separation.findViewById(R.id.separation_bt_completed).performClick();
        AudioSeparationResultActivity results = start(waitForStarted(separation), AudioSeparationResultActivity.class);
        // All stems are selected before saving.
        results.findViewById(R.id.separation_tv_selectAll).performClick();
        MyApplication.configLoaded = true;
        // Membership ended 1 s ago: signed in, but no longer a member.
        MyApplication.getInstance().setUserInfo(user(System.currentTimeMillis() - 1000L));
        results.saveButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The membership dialog replaces the save: the screen stays open, the temp stem stays, and
        // nothing reaches audioDir.
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("会员权益", dialog.getTitleText());
        assertTrue(dialog.isShowing());
        assertFalse(results.isFinishing());
        assertTrue(new File(MyApplication.tempDir, "long_vocals.wav").isFile());
        assertFalse(new File(MyApplication.audioDir, "long_人声分离.wav").exists());
    }

    /**
     * The "音频编辑" card's picker hands two files to the editor with the app's menus and export path;
     * the editor keeps them as a draft, which the drafts screen lists, and exports them joined.
     */
    @Test
    public void editorFromThePickerRecordsADraftAndExportsIntoTheAudioFolder() throws Exception {
        grantStorage();
        // A 2 s MP3 and a 3 s WAV: two formats whose join lasts 2 + 3 = 5 s.
        File first = Media.ffmpeg(tmp.newFile("intro.mp3"), "-f", "lavfi", "-i", "sine=f=440:d=2");
        File second = Media.ffmpeg(tmp.newFile("outro.wav"), "-f", "lavfi", "-i", "sine=f=660:d=3");
        // launchEditor picks both files and taps next; the editor intent carries the export folder
        // and the new draft's id.
        Intent editor = launchEditor(first, second);
        assertEquals(AudioClipsActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(MyApplication.audioDir, editor.getStringExtra(AudioClipsActivity.EXTRA_EXPORT_PATH));

        // Storage is already granted, so DraftActivity loads its list without asking.
        DraftActivity drafts = Robolectric.buildActivity(DraftActivity.class).setup().get();
        assertEquals(1, drafts.draftList.size());
        DraftInfo draft = drafts.draftList.get(0);
        // The draft takes the first file's title as its name and the summed length, 2000 + 3000 =
        // 5000 ms.
        assertEquals("intro", draft.getDraftName());
        assertEquals(5000, draft.getDraftDuration(), 100);
        assertEquals(draft.getDraftId(), editor.getStringExtra(AudioClipsActivity.EXTRA_DRAFT_ID));

        AudioClipsActivity clips = start(editor, AudioClipsActivity.class);
        // A snapshot of audioDir before exporting; the wait ends as soon as one more file appears
        // there.
        File[] before = new File(MyApplication.audioDir).listFiles();
        // findButton searches the whole decor view for a Button with the export label.
        findButton(clips.getWindow().getDecorView(), "导出").performClick();
        waitUntil(() -> new File(MyApplication.audioDir).listFiles().length > before.length);
        // The export is named after the draft with an underscore suffix; the .mp3 type and 5 s
        // length show both clips were joined.
        File exported = new File(MyApplication.audioDir).listFiles((dir, name) -> name.startsWith("intro_"))[0];
        assertTrue(exported.getName().endsWith(".mp3"));
        assertEquals(5.0, Media.duration(exported), 0.15);
    }

    /**
     * The drafts screen asks for storage first, then opens, renames, copies and deletes drafts: one from
     * its menu, several by long-press selection, then all.
     */
    @Test
    public void draftsOpenRenameCopyAndDelete() throws Exception {
        // Three 1 s clips, each becoming its own draft below.
        File a = Media.ffmpeg(tmp.newFile("a.mp3"), "-f", "lavfi", "-i", "sine=f=440:d=1");
        File b = Media.ffmpeg(tmp.newFile("b.mp3"), "-f", "lavfi", "-i", "sine=f=550:d=1");
        File c = Media.ffmpeg(tmp.newFile("c.mp3"), "-f", "lavfi", "-i", "sine=f=660:d=1");
        grantStorage();
        launchEditor(a);
        launchEditor(b);
        launchEditor(c);
        // Storage is taken back once the drafts exist, so DraftActivity has to ask for it.
        shadowOf(MyApplication.getInstance()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        DraftActivity drafts = Robolectric.buildActivity(DraftActivity.class).setup().get();
        // Without the permission the list is never loaded.
        assertNull(drafts.draftList);
        SweetAlertDialog ask = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("授予存储权限", ask.getTitleText());
        // Confirming the dialog starts the permission request; answerPermission then plays the
        // system's reply.
        ask.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        answerPermission(drafts);
        assertFalse(ask.isShowing());
        RecyclerView list = drafts.findViewById(R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        // Rows follow the manager's draft order: a, b, c.
        assertEquals(Arrays.asList("a", "b", "c"), rowNames(list));

        // a tap on the row opens the draft in the editor
        row(list, 0).performClick();
        // The editor intent carries the tapped draft's id.
        Intent editor = shadowOf(drafts).getNextStartedActivity();
        assertEquals(AudioClipsActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(drafts.draftList.get(0).getDraftId(), editor.getStringExtra(AudioClipsActivity.EXTRA_DRAFT_ID));

        // rename
        popupOption(drafts, row(list, 0).findViewById(R.id.top_layout_item_draft_layout), R.id.option_layout1);
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_input)).setText("序曲");
        input.findViewById(R.id.btn_confirm).performClick();
        // A rename must reach both the adapter rows and the names the manager stores.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("序曲", "b", "c"), rowNames(list));
        assertEquals(Arrays.asList("序曲", "b", "c"), sdkNames());

        // copy
        popupOption(drafts, row(list, 1).findViewById(R.id.middle_layout_item_draft_layout), R.id.option_layout2);
        assertEquals(Arrays.asList("序曲", "b", "c", "b_副本"), rowNames(list));
        assertEquals(Arrays.asList("序曲", "b", "c", "b_副本"), sdkNames());

        // delete one
        popupOption(drafts, row(list, 2).findViewById(R.id.bottom_layout_item_draft_layout), R.id.option_layout3);
        assertEquals(Arrays.asList("序曲", "b", "b_副本"), rowNames(list));
        assertEquals(Arrays.asList("序曲", "b", "b_副本"), sdkNames());

        // delete several: long-press one, tap another, delete the selection
        row(list, 0).performLongClick();
        row(list, 2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已选 2 个", ((TextView) drafts.findViewById(R.id.selected_count)).getText().toString());
        drafts.findViewById(R.id.del_selected).performClick();
        // The selection is deleted only after the confirm dialog's button is pressed.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("b"), rowNames(list));
        assertEquals(Arrays.asList("b"), sdkNames());

        // delete all
        drafts.findViewById(R.id.del_all).performClick();
        // Delete all also goes through a confirmation dialog, whose title changes once the work is
        // done.
        SweetAlertDialog confirm = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("完成!", confirm.getTitleText());
        assertTrue(sdkNames().isEmpty());
        // With no drafts left, the empty view is shown.
        assertEquals(View.VISIBLE, drafts.findViewById(R.id.empty).getVisibility());
    }

    /**
     * The materials screen asks for storage first, shows the columns as tabs and a column's items,
     * then plays, saves and edits items, each downloaded on first use.
     */
    @Test
    public void materialsDownloadPreviewSaveAndEdit() throws Exception {
        // No grantStorage here, so the screen asks for storage first.
        MaterialsActivity materials = Robolectric.buildActivity(MaterialsActivity.class).setup().get();
        SweetAlertDialog ask = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("授予存储权限", ask.getTitleText());
        ask.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        answerPermission(materials);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("在线音效库", "在线音段库"), tabTitles(materials.findViewById(R.id.tablayout)));

        // The first top tab's fragment holds the effect columns as inner tabs.
        View effects = materials.fragments.get(0).getView();
        assertEquals(Arrays.asList("提示音", "环境音"), tabTitles(effects.findViewById(R.id.tab_view)));
        ViewPager columns = effects.findViewById(R.id.view_pager);
        // currentPage picks the visible page of the columns pager.
        RecyclerView list = currentPage(columns).findViewById(R.id.recycler_view);
        shadowOf(Looper.getMainLooper()).idle();
        // The first column lists three items; each row shows the item's name and its upper-case
        // suffix.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("叮咚", text(row(list, 0), R.id.name_item_draft_layout));
        assertEquals("WAV", text(row(list, 0), R.id.suffix_item_materials_layout));

        // preview: downloaded, then played
        row(list, 1).findViewById(R.id.top_layout_item_draft_layout).performClick();
        waitUntil(() -> row(list, 1).findViewById(R.id.playing_item_materials_layout).getVisibility() == View.VISIBLE);
        File beep = new File(MyApplication.materialsDir, "哔声.wav");
        // The 0.5 s length shows the download was written in full.
        assertEquals(0.5, Media.duration(beep), 0.05);

        // save a copy into the audio folder (downloaded first)
        row(list, 0).findViewById(R.id.action_layout_item_materials_layout).performClick();
        File saved = new File(MyApplication.audioDir, "叮咚.wav");
        waitUntil(saved::isFile);
        assertEquals(1.0, Media.duration(saved), 0.05);
        assertEquals("音频[叮咚]已保存", ShadowToast.getTextOfLatestToast());

        // open in the editor (downloaded first): a draft of it
        row(list, 2).findViewById(R.id.menu_layout_item_materials_layout).performClick();
        Intent editor = waitForStarted(materials);
        assertEquals(AudioClipsActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Arrays.asList("低音提示"), sdkNames());
        // The one draft lasts 1500 ms, within 50 ms.
        assertEquals(1500, HAEUIManager.getInstance().getDraftList().get(0).getDraftDuration(), 50);
    }

    // ---- the app's paths ----

    /** The intent the tools tile "人声分离" sends to the picker. */
    private static Intent separationPick() {
        // The same goto and title extras that the tile sends.
        return new Intent(MyApplication.getInstance(), SelectFileActivity.class)
                .putExtra("goto", AudioSeparationActivity.class.getName()).putExtra("title", "人声分离");
    }

    /**
     * The picker opened with the given intent, the file picked as its list rows pick one
     * (AudioPlayerView.play with the file's AudioInfoBean); returns the screen it starts.
     */
    private static Intent pickIn(Intent pick, File file) throws Exception {
        // itemCallback.play is the path a list row takes; with goto set, the picker starts that
        // screen, whose intent getNextStartedActivity returns, or null if none was started.
        SelectFileActivity picker = start(pick, SelectFileActivity.class);
        picker.itemCallback.play(bean(file));
        return shadowOf(picker).getNextStartedActivity();
    }

    /** The "音频编辑" card's picker: the files selected, then "下一步"; returns the editor's intent. */
    private static Intent launchEditor(File... files) throws Exception {
        // The extras the card sends to the picker.
        Intent pick = new Intent(MyApplication.getInstance(), SelectFileActivity.class)
                .putExtra("goto", AudioClipsActivity.class.getName()).putExtra("title", "音频编辑")
                .putExtra("selectType", "addAny");
        SelectFileActivity picker = start(pick, SelectFileActivity.class);
        for (File file : files) {
            // Files are added to the selection in order, which makes the first file's title the
            // draft's name.
            picker.itemCallback.buildParams(bean(file));
        }
        // Next finishes the picker and starts the editor.
        picker.nextButton.performClick();
        assertTrue(picker.isFinishing());
        return shadowOf(picker).getNextStartedActivity();
    }

    /** The bean the picker's lists build for a file. */
    private static AudioInfoBean bean(File file) throws Exception {
        String name = file.getName();
        AudioInfoBean bean = new AudioInfoBean();
        // Media.duration gives seconds, rounded here to ms: 2.0 s becomes 2000.
        bean.setDuration(Math.round(Media.duration(file) * 1000));
        bean.setDisplayName(name);
        // Title is the name up to the last dot and suffix is what follows it; a name without a dot
        // makes substring(0, -1) throw.
        bean.setTitle(name.substring(0, name.lastIndexOf('.')));
        bean.setPath(file.getAbsolutePath());
        bean.setAddDate(file.lastModified());
        bean.setSuffix(name.substring(name.lastIndexOf('.') + 1));
        bean.setSize(file.length());
        return bean;
    }

    /**
     * Scans the rows for one whose title text matches and clicks its clickable layout; fails with
     * AssertionError when no row has that title, and row fails on a row that isn't laid out.
     */
    private static void tapTile(RecyclerView tiles, String title) {
        for (int i = 0; i < tiles.getAdapter().getItemCount(); i++) {
            View tile = row(tiles, i);
            if (title.equals(text(tile, R.id.title_item_mf_layout))) {
                tile.findViewById(R.id.layout_item_mf_layout).performClick();
                return;
            }
        }
        throw new AssertionError("no tile " + title);
    }

    /** The user's info as the server reports a signed-in user, a member until expire. */
    private static UserInfoBean user(long expire) {
        // Gson builds a signed-in user from JSON; the membership end is set afterwards through its
        // setter.
        UserInfoBean info = new Gson().fromJson("{\"openId\":\"o1\",\"oauthClient\":\"qq\",\"login\":true}",
                UserInfoBean.class);
        info.setExpireVipDate(new Date(expire));
        return info;
    }

    // ---- the host's part ----

    private static void grantStorage() {
        // The application shadow grants the permission, so later permission checks report it
        // granted.
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The system's answer to the permission request: the user allows it. */
    private static void answerPermission(Activity activity) {
        // Granting first means any check made while the reply is handled sees the permission.
        grantStorage();
        // The request goes through a headless framework fragment with this tag; the reply is
        // handed straight to it.
        android.app.Fragment asker = activity.getFragmentManager().findFragmentByTag("com.hjq.permissions.RequestFragment");
        assertNotNull(asker);
        // Request code 1024 and result 0 (PERMISSION_GRANTED) for the single permission.
        asker.onRequestPermissionsResult(1024, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        shadowOf(Looper.getMainLooper()).idle();
        // the request itself, as the activity started it
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Fails on a null intent or one aimed at another screen, then takes the activity through
     * create, start and resume, and idles so posted work runs.
     */
    private static <T extends Activity> T start(Intent intent, Class<T> screen) {
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View row(RecyclerView list, int position) {
        // Idling first lets pending adapter changes get laid out; positions that aren't laid out
        // give a null holder and fail with the row number.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Reads every adapter position, so all rows must be laid out at once.
     */
    private static List<String> rowNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(text(row(list, i), R.id.name_item_draft_layout));
        }
        return names;
    }

    /**
     * Names straight from the manager, checked against the rows on screen.
     */
    private static List<String> sdkNames() {
        List<String> names = new ArrayList<>();
        for (DraftInfo draft : HAEUIManager.getInstance().getDraftList()) {
            names.add(draft.getDraftName());
        }
        return names;
    }

    /** Taps the row part, which opens the row's menu, then the option. */
    private static void popupOption(DraftActivity drafts, View rowPart, int option) {
        // The tap opens the popup, which drafts.popupMenu holds.
        rowPart.performClick();
        PopupWindow popup = drafts.popupMenu;
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Custom tab views keep their text in tv_text; plain tabs use getText.
     */
    private static List<String> tabTitles(TabLayout tabs) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            titles.add(tab.getCustomView() != null
                    ? text(tab.getCustomView(), R.id.tv_text) : String.valueOf(tab.getText()));
        }
        return titles;
    }

    /**
     * The visible page is the child whose left edge equals the pager's scroll offset; fails when
     * no child matches.
     */
    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX()) {
                return child;
            }
        }
        throw new AssertionError("no page");
    }

    /**
     * Depth-first search for the first Button whose text equals label; returns null when there is
     * none.
     */
    private static View findButton(View view, String label) {
        if (view instanceof android.widget.Button && label.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findButton(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Intent waitForStarted(Activity activity) throws Exception {
        // The one-element array lets the lambda keep the intent; getNextStartedActivity removes
        // each intent it returns, so the one seen has to be stored.
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Like a boolean supplier, but allowed to throw, so conditions can read files or run ffmpeg.
     */
    interface Condition {
        boolean met() throws Exception;
    }

    /** Idles the main looper while ffmpeg works in the background, up to 30 s. */
    private static void waitUntil(Condition condition) throws Exception {
        // The condition is checked first, so one already met returns at once; each miss fails
        // after 30 s, else advances the looper 100 ms and sleeps 50 ms of real time for background
        // threads.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    // ---- media ----

    /** Stereo: a 440 Hz tone in the centre (the same in both channels), a 1 kHz tone in the sides (opposite). */
    private File stereoSong(String name, double seconds) throws Exception {
        // amerge puts the 440 Hz tone in channel 0 and the 1 kHz tone in channel 1; pan makes left
        // 440 + 1000 and right 440 − 1000, so (L+R)/2 is the 440 Hz tone and (L−R)/2 the 1 kHz
        // one.
        return Media.ffmpeg(new File(tmp.getRoot(), name),
                "-f", "lavfi", "-i", "sine=f=440:d=" + seconds, "-f", "lavfi", "-i", "sine=f=1000:d=" + seconds,
                "-filter_complex", "[0][1]amerge=inputs=2,pan=stereo|c0=c0+c1|c1=c0-c1", "-b:a", "192k");
    }

    /** mean_volume in dB of the file's band around the frequency. */
    private static double level(File file, int hz) throws Exception {
        // A 100 Hz wide band around hz, filtered twice for a steeper cut before volumedetect
        // measures it.
        String band = "bandpass=f=" + hz + ":w=100";
        String out = Media.run("ffmpeg", "-hide_banner", "-nostats", "-i", file.getPath(), "-af",
                band + "," + band + ",volumedetect", "-f", "null", "-");
        // Takes the signed decimal from volumedetect's report; the whole output is the failure
        // message when it is missing.
        Matcher m = Pattern.compile("mean_volume: (-?[\\d.]+) dB").matcher(out);
        assertTrue(out, m.find());
        return Double.parseDouble(m.group(1));
    }
}
