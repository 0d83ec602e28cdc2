/*
 * Lets the user browse device audio on three tabbed pages (a scanned list, saved files, other
 * sources), preview a file with a MediaPlayer, and either pick one file or build an ordered
 * multi-selection that is handed to a target activity, returned as a result, or opened in the
 * Huawei audio editor. The target comes from the "goto" extra in gotoClassName, and it decides
 * whether multi-select is on and what the next button does. Selection state lives in the
 * path-keyed selectedAudios map; every change is pushed back to the scan and saved fragments. The
 * adapter keeps fragment references current and hands each page itemCallback. initViews only runs
 * once storage permission is granted, so most view fields stay null until then.
 */
package com.solvavio.audiocut;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.ToastUtils;
import com.huawei.hms.audioeditor.sdk.HuaweiAudioEditor;
import com.huawei.hms.audioeditor.sdk.LaunchCallback;
import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;
import com.huawei.hms.audioeditor.sdk.lane.HAELane;
import com.huawei.hms.audioeditor.ui.api.AudioEditorLaunchOption;
import com.huawei.hms.audioeditor.ui.api.AudioInfo;
import com.huawei.hms.audioeditor.ui.api.HAEUIManager;
import com.huawei.hms.audioeditor.ui.editor.clip.AudioClipsActivity;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.fragment.SelectFileOtherFragment;
import com.solvavio.fragment.SelectFileSavedFragment;
import com.solvavio.fragment.SelectFileScanFragment;
import com.solvavio.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.popup.AudioSelectPopupWindow;

import dialog.MessageDialog;

import app.callback.AudioPlayerView;

import app.media.MediaUtils;
import app.media.RegexUtils;
import app.media.WindowDimmer;

public class SelectFileActivity extends BaseCloseActivity {
    /**
     * Values passed to setPlayState: STATE_IDLE clears the playing path, and any other value marks
     * playingBean as playing.
     */
    public static int STATE_IDLE = 0;
    public static int STATE_PLAYING = 2;
    /**
     * Number of audios the caller already holds: read from the "currentAudioCount" extra, or
     * counted from the editor timeline for the choose-audio action, then added to the selection
     * size in every limit check.
     */
    int currentAudioCount;
    /**
     * True when the activity was started with the editor's choose-audio intent action; it turns on
     * the selection limit and replaces the title.
     */
    boolean isChooseAudioAction;
    Button nextButton;
    ImageView refreshButton;
    /**
     * Selected audios keyed by file path, so picking the same file twice toggles it instead of
     * adding a duplicate; LinkedHashMap keeps the order of selection, which is the order handed
     * on. Only created in initViews when multi-select is on.
     */
    LinkedHashMap<String, AudioInfoBean> selectedAudios;
    String playingPath;
    ImageView filterButton;
    ViewPager viewPager;
    ImageView backButton;
    /**
     * Set after the first permanent permission denial, so the next tap on the permission dialog
     * opens the system settings page instead of changing the text again.
     */
    boolean settingsRequested;
    TabLayout tabLayout;
    boolean isPlaying;
    boolean multiSelect;
    SelectFileScanFragment scanFragment;
    /**
     * Tag of the list view that started the current preview; it is stored but not read anywhere in
     * this activity.
     */
    String previewTag;
    AudioInfoBean playingBean;
    /**
     * Name shown in the bottom bar: the most recently added audio, or, after a removal, the last
     * entry left in insertion order.
     */
    String selectedDisplayName = "";
    TextView selectedNameText;
    TextView countBadge;
    SelectFileAdapter pagerAdapter;
    /**
     * Fully qualified class name of the next screen, or a marker string such as "ReverseAudio";
     * empty means return the selection as a result.
     */
    String gotoClassName;
    String title = "音频文件";
    SelectFileSavedFragment savedFragment;
    SelectFileOtherFragment otherFragment;
    AudioSelectPopupWindow listPopup;
    ImageView selectedListButton;
    PopupWindow filterPopup;
    MediaPlayer mediaPlayer;
    RelativeLayout bottomBar;
    ImageView helpButton;
    TextView selectedLabel;
    TextView titleText;
    MessageDialog promptDialog;
    MessageDialog loadingDialog;
    MyApplication app;
    String allTabTitle = "所有音频";
    /**
     * Shared click handler for the toolbar and bottom bar. The next button checks, in this order:
     * the selection is not empty, the selection limit, then which target to open. With a merge
     * target and one file selected it shows a toast asking for at least two files. The convert
     * target and selectType "addAny" accept a single file.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == backButton) {
                finish();
            } else if (view == helpButton) {
                Intent intent = new Intent(SelectFileActivity.this, HelpItemsActivity.class);
                intent.putExtra("url", "http://help.example/myhtml.jsp?id=98");
                startActivity(intent);
            } else if (view == refreshButton) {
                homeTab();
            } else if (view == filterButton) {
                showFilterPopup();
            } else if (view == bottomBar || view == selectedListButton) {
                showSelectedListPopup();
            } else if (view == nextButton) {
                if (selectedAudios.size() == 0) {
                    ToastUtils.show("请先在上面选择音频");
                } else {
                    // When checkVipForMultiAudio returns true for the already-held count plus the
                    // selection size, nothing else happens on this tap.
                    if (isSelectionLimited() && checkVipForMultiAudio(currentAudioCount + selectedAudios.size())) {
                        return;
                    }
                    if (FileUtils.isEmpty(gotoClassName)) {
                        finishWithResult();
                    } else if (AudioClipsActivity.class.getName().equals(gotoClassName)) {
                        launchEditor();
                    } else if (selectedAudios.size() == 1
                            && !AudioFormatConvertActivity.class.getName().equals(gotoClassName)
                            && !"addAny".equals(selectType)) {
                        ToastUtils.show("至少需要选择两个音频");
                    } else {
                        try {
                            ArrayList<AudioInfoBean> list = new ArrayList<>();
                            for (AudioInfoBean item : selectedAudios.values()) {
                                list.add(item);
                            }
                            // The target is loaded by name through reflection, so a bad class name
                            // only prints a stack trace and leaves this screen open.
                            Intent intent = new Intent(SelectFileActivity.this, Class.forName(gotoClassName));
                            intent.putExtra("AudioInfoBeanList", list);
                            startActivity(intent);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };
    /**
     * Callback the fragments use for single-pick, multi-select toggling and preview playback; they
     * register it through setPlayer or setListener in instantiateItem.
     */
    AudioPlayerView itemCallback = new AudioPlayerView() {
        @Override
        public void stop() {
            stopAndResetPlaybackAll();
        }

        @Override
        public void play(AudioInfoBean audioInfoBean) {
            // A duration of 0 is treated as an unreadable file, and nothing is opened.
            if (audioInfoBean == null || audioInfoBean.getDuration() == 0) {
                showFailed("无效音频", "错误的文件，未检测到该音频的有效信息。");
                return;
            }
            String suffix = null;
            if (audioInfoBean.getSuffix() != null) {
                suffix = audioInfoBean.getSuffix().toLowerCase();
                // Outside the convert flow, ogg, wma and any suffix missing from
                // MyApplication.audioExtensions are routed to the conversion prompt instead of the
                // target. A file with no suffix skips this check.
                if (!(AudioFormatConvertActivity.class.getName().equals(gotoClassName)) &&
                        (suffix.equals("ogg") || suffix.equals("wma") || !MyApplication.audioExtensions.contains(suffix))) {
                    showConvertDialog("转换后编辑", "当前格式暂不支持直接编辑，请先转码后再进行操作，优先wav格式）", audioInfoBean);
                    return;
                }
            }
            if ("ReverseAudio".equals(gotoClassName)) {
                showReverseDialog(audioInfoBean);
            } else {
                // Single-pick counts as adding one file to those already held, so the limit is
                // checked with currentAudioCount + 1.
                if (isSelectionLimited() && checkVipForMultiAudio(currentAudioCount + 1)) {
                    return;
                }
                try {
                    Intent intent = new Intent(SelectFileActivity.this, Class.forName(SelectFileActivity.this.gotoClassName));
                    intent.putExtra("AudioInfoBean", audioInfoBean);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The activity finishes even when the target class could not be started.
                finish();
            }
        }

        @Override
        public LinkedHashMap buildParams(AudioInfoBean audioInfoBean) {
            if (audioInfoBean != null && audioInfoBean.getSuffix() != null) {
                String suffix = audioInfoBean.getSuffix().toLowerCase();
                if (gotoClassName != null && !gotoClassName.equals(AudioFormatConvertActivity.class.getName()) &&
                            (suffix.equals("ogg") || suffix.equals("wma") || !MyApplication.audioExtensions.contains(suffix))) {
                    showConvertDialog("转换后编辑", "当前格式暂不支持直接编辑，请先转换后再进行操作，优先wav格式）", audioInfoBean);
                    return selectedAudios;
                }
                if (audioInfoBean.getDuration() == 0) {
                    showFailed("无效音频", "错误的文件，未检测到该音频的有效信息。");
                    return selectedAudios;
                }
            }
            String audioPath = audioInfoBean.getPath();

            // Removing a file makes the last remaining entry the displayed name. For example,
            // after selecting A, B, C and removing C, the name becomes B's.
            if (selectedAudios.containsKey(audioPath)) {
                selectedAudios.remove(audioPath);
                if (selectedAudios.size() > 0) {
                    for (AudioInfoBean item : selectedAudios.values()) {
                        selectedDisplayName = item.getDisplayNameNoSuffix();
                    }
                } else {
                    selectedDisplayName = "";
                }
            } else {
                // The limit is checked with the file that is about to be added: with 2 held and 3
                // selected the count passed is 6.
                if (isSelectionLimited() && checkVipForMultiAudio(currentAudioCount + selectedAudios.size() + 1)) {
                    return selectedAudios;
                }
                selectedAudios.put(audioPath, audioInfoBean);
                selectedDisplayName = audioInfoBean.getDisplayNameNoSuffix();
            }
            selectedNameText.setText(selectedDisplayName);
            updateSelectionUi();
            scanFragment.updateSelectionMap(selectedAudios);
            savedFragment.updateStates(selectedAudios);
            return selectedAudios;
        }

        @Override
        public void applyName(AudioInfoBean audioInfoBean, String listViewTag) {
            previewTag = listViewTag;
            playingBean = audioInfoBean;
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(audioInfoBean.getPath());
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(preparedListener);
                mediaPlayer.setOnErrorListener(errorListener);
                mediaPlayer.setOnCompletionListener(completionListener);
            } catch (Exception e) {
                e.printStackTrace();
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                ToastUtils.show("播放错误，请确认文件是否完整。");
            }
        }

        @Override
        public boolean isPlaying() {
            return isPlaying;
        }
    };
    @SuppressLint("HandlerLeak")
    Handler convertHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            boolean convertSucceeded = message.what == 20;
            if (convertSucceeded) {
                closeDialog();
                String tempPath = (String) message.obj;
                File tempFile = new File(tempPath);
                // A missing or zero-length output counts as a failure even when success was
                // reported.
                if (tempFile.exists() && tempFile.length() > 0) {
                    AudioInfoBean convertedAudio = new AudioInfoBean();
                    convertedAudio.setAddDate(System.currentTimeMillis());
                    convertedAudio.setPath(tempPath);
                    convertedAudio.setSize(tempFile.length());
                    // The title is the file name matched by a pattern that captures the text
                    // before a dot, so the extension is dropped.
                    convertedAudio.setTitle(RegexUtils.extractLastGroup("(.*)\\.", tempFile.getName()));
                    Intent intent = new Intent(SelectFileActivity.this, PreviewActivity.class);
                    intent.putExtra("AudioInfoBean", convertedAudio);
                    startActivity(intent);
                } else {
                    showFailed("失败", "倒序转换失败，可能是不被支持的文件格式。");
                }
            } else if (message.what == 22) {
                closeDialog();
                showFailed("失败", "倒序转换失败，可能是不被支持的文件格式。");
            }
        }
    };
    /**
     * Called once asynchronous preparation finishes; only then is it valid to start the player and
     * mark playingBean as playing in both fragments.
     */
    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            SelectFileActivity.this.mediaPlayer.start();
            setPlayState(SelectFileActivity.STATE_PLAYING);
        }
    };
    /**
     * Resets the play state first. If the format is one that cannot be played directly (wma, or a
     * suffix not listed), the user is offered conversion; otherwise a generic playback-error toast
     * is shown. Returning false makes MediaPlayer then call completionListener, which releases the
     * player.
     */
    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            boolean playbackReady = true;
            SelectFileActivity.this.setPlayState(SelectFileActivity.STATE_IDLE);
            AudioInfoBean currentAudio = SelectFileActivity.this.playingBean;
            if (currentAudio != null && currentAudio.getSuffix() != null) {
                String suffix = currentAudio.getSuffix().toLowerCase();
                if (suffix.equals("wma") || !MyApplication.audioExtensions.contains(suffix)) {
                    playbackReady = false;
                    showConvertDialog("转码后播放", "当前格式暂不支持直接播放，请先转码后再进行操作，优先MP3格式）", currentAudio);
                }
            }
            if (playbackReady) {
                ToastUtils.show("播放错误，请确认文件是否完整。");
            }
            return false;
        }
    };
    /**
     * Releases the player, then calls setPlayState(STATE_IDLE) so the fragments clear their
     * playing highlight; stopAndResetPlayback alone does not notify them.
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            SelectFileActivity.this.stopAndResetPlayback();
            SelectFileActivity.this.setPlayState(SelectFileActivity.STATE_IDLE);
        }
    };
    /**
     * Value of the "selectType" extra; "addOne" turns off multi-select for the mix target, and
     * "addAny" lets one file pass the next button for other targets.
     */
    String selectType = "";
    /**
     * Sort key shared by both fragments and the filter menu: 0 time, 1 size, 2 name, 3 the default
     * row. It starts as 2 (name) with ascending order.
     */
    int tabType = 2;
    boolean sortAscending = true;


    /**
     * Pushes the current sort to whichever fragments exist and closes the filter menu. Pages not
     * created yet get the sort in getItem.
     */
    private void refreshFragments() {
        if (scanFragment != null) scanFragment.setSort(tabType, sortAscending);
        if (savedFragment != null) {
            savedFragment.sortFiles(tabType, sortAscending);
        }
        dismissFilterPopup();
    }

    /**
     * Colors one filter row. The arrow points down only on the active row in descending order;
     * inactive rows show an up arrow in the inactive color.
     */
    private void styleFilterItem(LinearLayout root, TextView label, ImageView arrow, int type) {
        boolean active = tabType == type;
        root.setBackgroundColor(getResources().getColor(R.color.colorBg));
        label.setTextColor(getResources().getColor(active ? R.color.colorTheme : R.color.colorBlack));
        arrow.setImageResource(active && !sortAscending ? R.drawable.arrows_solid_down_gray : R.drawable.arrows_solid_up_gray);
        arrow.setColorFilter(getResources().getColor(active ? R.color.colorTheme : R.color.colorBlack3));
    }

    private void dismissFilterPopup() {
        if (filterPopup != null && filterPopup.isShowing()) {
            filterPopup.dismiss();
        }
        // The reference is cleared even when the popup was already closed, so the next filter tap
        // builds a new one.
        filterPopup = null;
    }

    private void dismissListPopup() {
        if (listPopup != null && listPopup.isShowing()) listPopup.dismiss();
        listPopup = null;
        // Refreshes the arrow on the selected-list button, because it reflects whether listPopup
        // is showing.
        updateSelectedButton();
    }

    /**
     * Rounds dp to the nearest pixel: at density 2.75, 72 dp gives 198 + 0.5 = 198.5, which
     * truncates to 198.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Counts every asset on every audio lane of the current editor timeline, used as the
     * already-held count for the choose-audio action. A missing editor, timeline or lane list, or
     * any exception, gives 0.
     */
    private int countTimelineAssets() {
        try {
            if (HuaweiAudioEditor.getInstance() == null || HuaweiAudioEditor.getInstance().getTimeLine() == null) {
                return 0;
            }
            List<HAEAudioLane> audioLaneList = HuaweiAudioEditor.getInstance().getTimeLine().getAllAudioLane();
            if (audioLaneList == null) {
                return 0;
            }
            int count = 0;
            for (HAELane lane : audioLaneList) {
                if (lane != null && lane.getAssets() != null) {
                    count += lane.getAssets().size();
                }
            }
            return count;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Copies the map values in selection order for the list popup.
     */
    private ArrayList<AudioInfoBean> getSelectedList() {
        ArrayList<AudioInfoBean> list = new ArrayList<>();
        for (AudioInfoBean item : selectedAudios.values()) {
            list.add(item);
        }
        return list;
    }

    private TextView getTabTextView(int index) {
        TabLayout.Tab tab = tabLayout == null ? null : tabLayout.getTabAt(index);
        // Returns null unless setupTabs has installed a TextView as the tab's custom view.
        if (tab == null || !(tab.getCustomView() instanceof TextView)) return null;
        return (TextView) tab.getCustomView();
    }

    /**
     * The selection limit applies to the merge, mix and clip targets and to the editor
     * choose-audio action; other targets accept any count.
     */
    private boolean isSelectionLimited() {
        return AudioMergeActivity.class.getName().equals(gotoClassName)
                || AudioMixActivity.class.getName().equals(gotoClassName)
                || AudioClipsActivity.class.getName().equals(gotoClassName)
                || isChooseAudioAction;
    }

    /**
     * Syncs the bottom bar with the selection size: the label, the count badge, and the next
     * button's text and style. When the selection is empty it also closes the list popup.
     */
    private void updateSelectionUi() {
        if (selectedAudios == null) return;
        int count = selectedAudios.size();
        if (count > 0) {
            selectedLabel.setText("已选择");
            countBadge.setVisibility(View.VISIBLE);
            countBadge.setText(count + "");
            nextButton.setBackgroundResource(R.drawable.rounded_btn2);
            nextButton.setText("下一步");
            nextButton.setTextColor(getResources().getColor(R.color.colorBlack));
        } else {
            selectedLabel.setText("请先选择");
            countBadge.setVisibility(View.GONE);
            nextButton.setText("未选择");
            nextButton.setBackgroundResource(R.drawable.rounded_btn);
            nextButton.setTextColor(getResources().getColor(R.color.black));
        }
        updateSelectedButton();
        if (count == 0) dismissListPopup();
    }

    /**
     * Page 2 has no sorting, so the filter button is hidden there and an open filter menu is
     * closed. The refresh button exists only on page 0, and leaving page 0 closes the scan
     * fragment's folder popup.
     */
    private void onTabChanged(int position) {
        if (filterButton == null) return;
        boolean fileTab = position == 2;
        filterButton.setVisibility(fileTab ? View.GONE : View.VISIBLE);
        if (refreshButton != null) refreshButton.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        if (position != 0 && scanFragment != null) scanFragment.dismissFolderPopup();
        if (fileTab) dismissFilterPopup();
    }

    /**
     * Colors tab labels by the current selected position; it is called on every page change and
     * once after setup.
     */
    private void updateTabColors() {
        if (tabLayout == null) return;
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TextView tabText = getTabTextView(i);
            if (tabText != null) {
                boolean selected = i == tabLayout.getSelectedTabPosition();
                tabText.setTextColor(getResources().getColor(selected ? R.color.colorBlack : R.color.colorGray));
            }
        }
    }

    /**
     * Returns the selected paths in selection order under "audio_path_list" with result code 200.
     * Durations are summed only for the one-time warning below.
     */
    private void finishWithResult() {
        ArrayList<String> paths = new ArrayList<>();

        long totalTs = 0;
        for (AudioInfoBean item : selectedAudios.values()) {
            paths.add(item.getPath());
            totalTs += item.getDuration();
        }
        Intent intent = new Intent();
        intent.putExtra("audio_path_list", paths);
        setResult(200, intent);
        // warn once when several audios longer than 40 minutes in total are added
        if (!MyApplication.longAudioTipShown && selectedAudios.size() > 1 && totalTs > 2400000L) {
            MyApplication.longAudioTipShown = true;
            ToastUtils.show("批量添加多个较长的音频可能会导致加载卡顿并闪退，如卡顿建议分多次添加。");
        }
        finish();
    }

    /**
     * Tapping the active row flips the direction. Tapping another row selects it, ascending for
     * rows 0 to 2 but descending for row 3. For example, with name ascending, a tap on time gives
     * time ascending, and a second tap gives time descending.
     */
    private void selectFilterOption(int type) {
        if (tabType == type) {
            sortAscending = !sortAscending;
        } else {
            tabType = type;
            sortAscending = type != 3;
        }
        refreshFragments();
    }

    /**
     * Opens the Huawei editor with the selected files in selection order, their display names,
     * menu lists from the application object, and an export folder that is created if needed. The
     * activity finishes whether or not the launch throws.
     */
    public void launchEditor() {
        ArrayList<AudioInfo> audioInfoList = new ArrayList<>();

        long totalTs = 0;
        for (AudioInfoBean item : selectedAudios.values()) {
            AudioInfo info = new AudioInfo(item.getPath());
            info.setAudioName(item.getDisplayNameNoSuffix());
            audioInfoList.add(info);
            totalTs += item.getDuration();
        }
        AudioEditorLaunchOption option = new AudioEditorLaunchOption.Builder()
                .setCustomMenuList(app.getPermissionCodes())
                .setSecondMenuList(app.getFunctionCodes())
                .setFilePaths(audioInfoList)
                .setExportPath(FileUtils.ensureDirectory(MyApplication.audioDir))
                .build();
        try {
            HAEUIManager.getInstance().launchEditorActivity(this, option, new LaunchCallback() {
                @Override
                public void onFailed(int errorCode, String message) {
                    // Launch failures reported by the editor SDK are only shown as a toast.
                    Toast.makeText(SelectFileActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
            // Same long-batch warning as in finishWithResult; the shared static flag limits it to
            // once for both paths.
            if (!MyApplication.longAudioTipShown && selectedAudios.size() > 1 && totalTs > 2400000L) {
                MyApplication.longAudioTipShown = true;
                ToastUtils.show("批量添加多个较长的音频可能会导致加载卡顿并闪退，如卡顿建议分多次添加。");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * Replaces each tab's default view with a fixed-width, single-line, ellipsized TextView. The
     * first tab is allowed to be wider because its label can change to a folder name.
     */
    private void setupTabs() {
        if (tabLayout == null || pagerAdapter == null) return;
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null) continue;
            TextView tabText = new TextView(this);
            tabText.setLayoutParams(new ViewGroup.LayoutParams(dpToPx(72), ViewGroup.LayoutParams.MATCH_PARENT));
            tabText.setGravity(Gravity.CENTER);
            tabText.setSingleLine(true);
            tabText.setEllipsize(TextUtils.TruncateAt.END);
            tabText.setTextSize(14);
            tabText.setMinWidth(0);
            tabText.setMinimumWidth(0);
            tabText.setPadding(0, 0, 0, 0);
            tabText.setMaxWidth(dpToPx(i == 0 ? 86 : 76));
            tabText.setText(i == 0 ? allTabTitle : pagerAdapter.getPageTitle(i));
            final int position = i;
            tabText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This is read before setCurrentItem, so it tells whether page 0 was already
                    // showing when the tab was tapped.
                    boolean clickingCurrentTab = viewPager.getCurrentItem() == 0;
                    viewPager.setCurrentItem(position);
                    // Tapping the first tab again opens the folder chooser. The call is posted so
                    // it runs after the page change has been handled.
                    if (position == 0 && clickingCurrentTab) {
                        viewPager.post(new Runnable() {
                            @Override
                            public void run() {
                                homeTab();
                            }
                        });
                    }
                }
            });
            tab.setCustomView(tabText);
        }
    }

    /**
     * Makes sure page 0 is showing, then opens the scan fragment's folder popup; the refresh
     * button and a repeat tap on the first tab both use this.
     */
    private void homeTab() {
        if (scanFragment == null) return;
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0);
        }
        scanFragment.showFolderPopup();
    }

    private void showFilterPopup() {
        // The menu can only open while the filter button is visible, that is, off page 2; tapping
        // it while the menu is open closes it.
        if (filterButton == null || filterButton.getVisibility() != View.VISIBLE) return;
        if (filterPopup != null && filterPopup.isShowing()) {
            dismissFilterPopup();
            return;
        }
        View filterMenu = LayoutInflater.from(this).inflate(R.layout.activity_select_file_filter, null);
        LinearLayout sortRow = filterMenu.findViewById(R.id.ll_sort_default);
        LinearLayout timeRow = filterMenu.findViewById(R.id.ll_sort_time);
        LinearLayout sizeRow = filterMenu.findViewById(R.id.ll_sort_size);
        LinearLayout nameRow = filterMenu.findViewById(R.id.ll_sort_name);
        TextView sortText = filterMenu.findViewById(R.id.tv_sort_default);
        TextView timeText = filterMenu.findViewById(R.id.tv_sort_time);
        TextView sizeText = filterMenu.findViewById(R.id.tv_sort_size);
        TextView nameText = filterMenu.findViewById(R.id.tv_sort_name);
        ImageView sortArrow = filterMenu.findViewById(R.id.iv_sort_default);
        ImageView timeArrow = filterMenu.findViewById(R.id.iv_sort_time);
        ImageView sizeArrow = filterMenu.findViewById(R.id.iv_sort_size);
        ImageView nameArrow = filterMenu.findViewById(R.id.iv_sort_name);

        styleFilterItem(sortRow, sortText, sortArrow, 3);
        styleFilterItem(timeRow, timeText, timeArrow, 0);
        styleFilterItem(sizeRow, sizeText, sizeArrow, 1);
        styleFilterItem(nameRow, nameText, nameArrow, 2);

        sortRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFilterOption(3);
            }
        });
        timeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFilterOption(0);
            }
        });
        sizeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFilterOption(1);
            }
        });
        nameRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFilterOption(2);
            }
        });

        int width = dpToPx(170);
        filterPopup = new PopupWindow(filterMenu, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        filterPopup.setFocusable(true);
        filterPopup.setTouchable(true);
        filterPopup.setOutsideTouchable(true);
        // A background drawable is set together with outside-touchable so taps outside close the
        // popup; the dismiss listener then restores the dimmed window.
        filterPopup.setBackgroundDrawable(new BitmapDrawable());
        filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowDimmer.restoreWindow(SelectFileActivity.this);
                filterPopup = null;
            }
        });

        int[] location = new int[2];
        filterButton.getLocationOnScreen(location);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Centers the menu under the button, then clamps it to an 8 dp margin. For example, at
        // density 3 on a 1080 px screen the width is 510 px, so a centered x of 793 is clamped to
        // 1080 - 510 - 24 = 546.
        int popupX = location[0] + filterButton.getWidth() / 2 - width / 2;
        popupX = Math.max(dpToPx(8), Math.min(popupX, screenWidth - width - dpToPx(8)));
        int popupY = location[1] + filterButton.getHeight();
        WindowDimmer.dimWindow(this);
        filterPopup.showAtLocation(getWindow().getDecorView(), Gravity.NO_GRAVITY, popupX, popupY);
    }

    /**
     * Toggles the popup that lists the current selection; with an empty selection nothing opens.
     */
    private void showSelectedListPopup() {
        if (selectedAudios == null || selectedAudios.size() == 0) return;
        if (listPopup != null && listPopup.isShowing()) {
            dismissListPopup();
            return;
        }
        // Clears any stale, non-showing popup reference before building a new one.
        dismissListPopup();
        ArrayList<AudioInfoBean> list = getSelectedList();
        listPopup = new AudioSelectPopupWindow(this, list, selectedAudios, new AudioSelectPopupWindow.AudioSelectListener() {
            @Override
            public void onAudioSelected(AudioInfoBean bean) {
                toggleSelection(bean);
            }
        });
        listPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                listPopup = null;
                updateSelectedButton();
            }
        });
        listPopup.showAnchored(bottomBar);
        updateSelectedButton();
    }

    /**
     * Toggle used by the selected-list popup: it updates the shared map and every view that shows
     * it. The popup itself is refreshed in place, or closed once the last item is removed.
     */
    private void toggleSelection(AudioInfoBean bean) {
        if (bean == null || selectedAudios == null) return;
        if (selectedAudios.containsKey(bean.getPath())) {
            selectedAudios.remove(bean.getPath());
            updateSelectedName();
        } else {
            selectedAudios.put(bean.getPath(), bean);
            selectedDisplayName = bean.getDisplayNameNoSuffix();
        }
        selectedNameText.setText(selectedDisplayName);
        updateSelectionUi();
        scanFragment.updateSelectionMap(selectedAudios);
        savedFragment.updateStates(selectedAudios);
        if (listPopup != null && listPopup.isShowing()) {
            if (selectedAudios.size() == 0) listPopup.dismiss();
            else listPopup.updateSelection(bean, selectedAudios);
        }
    }

    /**
     * The first tab shows the chosen folder name, or the default label when all folders are chosen
     * or the name is empty. If the custom view is not installed yet, the plain tab text is set
     * instead.
     */
    private void updateAllTabTitle(String title, boolean isAllFolders) {
        allTabTitle = isAllFolders || FileUtils.isEmpty(title) ? "所有音频" : title;
        TextView tabText = getTabTextView(0);
        if (tabText != null) tabText.setText(allTabTitle);
        else {
            TabLayout.Tab tab = tabLayout == null ? null : tabLayout.getTabAt(0);
            if (tab != null) tab.setText(allTabTitle);
        }
    }

    /**
     * Mirrors the removal branch of buildParams: it leaves the last entry's name in insertion
     * order, or an empty string.
     */
    private void updateSelectedName() {
        if (selectedAudios == null || selectedAudios.size() == 0) {
            selectedDisplayName = "";
            return;
        }
        for (AudioInfoBean item : selectedAudios.values()) {
            selectedDisplayName = item.getDisplayNameNoSuffix();
        }
    }

    /**
     * The button is hidden with no selection; its arrow points up while the list popup is open and
     * down otherwise.
     */
    private void updateSelectedButton() {
        if (selectedListButton == null || selectedAudios == null) return;
        boolean hasSelection = selectedAudios.size() > 0;
        selectedListButton.setVisibility(hasSelection ? View.VISIBLE : View.GONE);
        if (!hasSelection) return;
        if (listPopup != null && listPopup.isShowing()) {
            selectedListButton.setImageResource(R.drawable.arrows_solid_up_purple);
        } else {
            selectedListButton.setImageResource(R.drawable.arrows_solid_down_purple);
        }
    }

    /**
     * Runs only after storage permission is granted, either from onCreate or from the permission
     * callback. Multi-select, the bottom bar and selectedAudios are set up before the adapter
     * exists, because getItem passes multiSelect to the new fragments.
     */
    public void initViews() {
        helpButton = findViewById(R.id.iv_help);
        backButton = findViewById(R.id.iv_back);
        bottomBar = findViewById(R.id.rl_bottom);
        nextButton = findViewById(R.id.btn_next);
        selectedLabel = findViewById(R.id.tv_tips);
        countBadge = findViewById(R.id.tv_count);
        selectedNameText = findViewById(R.id.tv_name);
        selectedListButton = findViewById(R.id.iv_selected_list);
        titleText = findViewById(R.id.tv_title);
        refreshButton = findViewById(R.id.iv_refresh);
        filterButton = findViewById(R.id.iv_sort);
        viewPager = findViewById(R.id.vp_content);
        // Multi-select targets: convert, clips, merge, mix (unless selectType is "addOne"), and an
        // empty target.
        if (AudioFormatConvertActivity.class.getName().equals(gotoClassName)
                || AudioClipsActivity.class.getName().equals(gotoClassName)
                || FileUtils.isEmpty(gotoClassName)
                || AudioMergeActivity.class.getName().equals(gotoClassName)
                || (AudioMixActivity.class.getName().equals(gotoClassName) && !"addOne".equals(selectType))) {
            multiSelect = true;
            bottomBar.setVisibility(View.VISIBLE);
            selectedAudios = new LinkedHashMap<>();
        }
        pagerAdapter = new SelectFileAdapter(getSupportFragmentManager(), this);
        // Keeps all other pages alive; with 3 pages the limit is 2. This way the fragment
        // references stay valid for selection and playback updates.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.mainTabLayout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabIndicatorFullWidth(false);
        setupTabs();
        backButton.setOnClickListener(clickListener);
        helpButton.setOnClickListener(clickListener);
        refreshButton.setOnClickListener(clickListener);
        filterButton.setOnClickListener(clickListener);
        bottomBar.setOnClickListener(clickListener);
        selectedListButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        if (FileUtils.isEmpty(title)) {
            title = "音频文件";
        }
        // The title is prefixed to the text already in the layout, so calling this a second time
        // would prefix it again.
        titleText.setText(title + "-" + titleText.getText());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onTabChanged(position);
                updateTabColors();
            }

            @Override
            public void onPageScrolled(int position, float offset, int pixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Page change listeners do not fire for the starting page, so its button visibility and
        // tab colors are applied here directly.
        onTabChanged(viewPager.getCurrentItem());
        updateTabColors();
    }

    /**
     * Releases the player and clears isPlaying without notifying the fragments; callers that need
     * the highlight cleared also call setPlayState.
     */
    public void stopAndResetPlayback() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            isPlaying = false;
        }
    }

    /**
     * Supplies the three pages. getItem only creates pages, while instantiateItem re-links both
     * new and restored pages to this activity.
     */
    public class SelectFileAdapter extends FragmentPagerAdapter {
        private final String[] pageTitles = {"所有音频", "我的保存", "其它方式"};
        public final int pageCount = pageTitles.length;

        public SelectFileAdapter(FragmentManager fm, Context ctx) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Sort settings chosen before a page is first created are applied here;
                    // instantiateItem hands every page, new or restored, its listeners.
                    scanFragment = SelectFileScanFragment.newInstance(multiSelect);
                    scanFragment.setSort(tabType, sortAscending);
                    return scanFragment;
                case 1:
                    savedFragment = SelectFileSavedFragment.newInstance(multiSelect);
                    savedFragment.sortFiles(tabType, sortAscending);
                    return savedFragment;
                case 2:
                    return SelectFileOtherFragment.newInstance(multiSelect);
                default:
                    return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter can return a fragment restored by the FragmentManager without
            // calling getItem, so the fields and callbacks are reassigned here on every call.
            Object item = super.instantiateItem(container, position);
            if (item instanceof SelectFileScanFragment) {
                scanFragment = (SelectFileScanFragment) item;
                scanFragment.setPlayer(itemCallback);
                scanFragment.setFilterListener(new SelectFileScanFragment.OnFilterListener() {
                    @Override
                    public void onFilterChanged(String title, boolean isAllFolders) {
                        updateAllTabTitle(title, isAllFolders);
                    }
                });
            } else if (item instanceof SelectFileSavedFragment) {
                savedFragment = (SelectFileSavedFragment) item;
                savedFragment.setPlayer(itemCallback);
            } else if (item instanceof SelectFileOtherFragment) {
                otherFragment = (SelectFileOtherFragment) item;
                otherFragment.setListener(itemCallback);
            }
            return item;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Popups are closed and the player released so nothing outlives the activity window.
        dismissListPopup();
        dismissFilterPopup();
        stopAndResetPlayback();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_select_file);
        this.app = MyApplication.getInstance();
        // For the editor's choose-audio action, the title is replaced and the already-held count
        // comes from the live timeline instead of the extras.
        isChooseAudioAction = "com.huawei.hms.audioeditor.chooseaudio".equals(getIntent().getAction());
        if (getIntent().getExtras() != null) {
            this.title = getIntent().getExtras().getString("title", "音频文件");
            // When extras are present and "goto" is missing, the target defaults to the
            // format-convert activity.
            this.gotoClassName = getIntent().getExtras().getString("goto", AudioFormatConvertActivity.class.getName());
            selectType = getIntent().getExtras().getString("selectType", "");
            currentAudioCount = getIntent().getExtras().getInt("currentAudioCount", 0);
        }
        if (isChooseAudioAction) {
            title = "音频编辑";
            currentAudioCount = countTimelineAssets();
        }
        // Without storage permission, view setup is skipped and the permission dialog runs
        // initViews later on grant.
        if (!XXPermissions.isGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showStoragePermissionDialog();
            return;
        }
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops any preview and clears the fragments' playing highlight.
        if (isPlaying) {
            stopAndResetPlaybackAll();
        }
    }

    public void showFailed(String title, String msg) {
        MessageDialog dialog = new MessageDialog(this, MessageDialog.ERROR_TYPE).setTitleText(title)
                .setContentText(msg)
                .setConfirmText("确定")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Only the loading dialog is closed here; prompt dialogs are dismissed by their own buttons.
     */
    public void closeDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Asks the user to confirm reversal. On confirm, the output goes to a uniquely named file in
     * the temp directory, and a non-cancelable loading dialog stays up until convertHandler
     * reports back.
     */
    public void showReverseDialog(AudioInfoBean audioInfoBean) {
        MessageDialog dialog = new MessageDialog(this, MessageDialog.WARNING_TYPE).setTitleText("音频倒放")
                .setContentText("确认要对此音频进行倒放操作吗？")
                .setConfirmText("确认")
                .setCancelText("取消")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        String path = audioInfoBean.getPath();
                        String fileName = MyApplication.buildUniqueFileName(audioInfoBean.getDisplayNameNoSuffix(), audioInfoBean.getSuffix());
                        String resultPath = FileUtils.resolveFilePath(MyApplication.tempDir, fileName);
                        // The result arrives later on convertHandler. The loading dialog shown
                        // below is closed there when code 20 or 22 arrives.
                        MediaUtils.reverseAudio(path, resultPath, convertHandler);
                        dialog.dismiss();
                        showLoadingDialog("处理中", false);
                    }
                })
                .setCancelClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Updates isPlaying and playingPath and pushes the path to both fragments. Any state other
     * than STATE_IDLE reads the path from playingBean, so that must be set first.
     */
    public void setPlayState(int index) {
        if (index == STATE_IDLE) {
            isPlaying = false;
            playingPath = "";
        } else {
            isPlaying = true;
            playingPath = playingBean.getPath();
        }
        scanFragment.setPlayingPath(playingPath);
        savedFragment.highlightPlaying(playingPath);
    }

    /**
     * Asks for write-storage permission. A normal denial leaves the dialog open for another try.
     * The first permanent denial rewrites it as a settings prompt, and the next permanent denial
     * opens the app settings. Cancel closes the activity.
     */
    public void showStoragePermissionDialog() {
        promptDialog = new MessageDialog(this, MessageDialog.NORMAL_TYPE).setTitleText("授予存储权限")
                .setContentText("获取音频文件列表，选择音频后才能下一步操作，需要开启存储权限！")
                .setConfirmText("授权")
                .setCancelText("取消")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        XXPermissions.with(SelectFileActivity.this)
                                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .request(new OnPermissionCallback() {
                                    @Override
                                    public void onDenied(List<String> list, boolean never) {
                                        if (never) {
                                            if (settingsRequested) {
                                                XXPermissions.startPermissionActivity(SelectFileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                            } else {
                                                promptDialog.setContentText("没有权限应用将无法实现功能，我们将引导您到应用设置界面修改权限。");
                                                promptDialog.setConfirmText("设置");
                                                promptDialog.changeAlertType(MessageDialog.WARNING_TYPE);
                                                settingsRequested = true;
                                            }
                                        }
                                    }

                                    @Override
                                    public void onGranted(List<String> list, boolean allGranted) {
                                        // Storage folders are created before initViews because the
                                        // fragments list files from them.
                                        app.initStorageDirs();
                                        initViews();
                                        promptDialog.dismiss();
                                    }
                                });
                    }
                })
                .setCancelClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
        promptDialog.setCancelable(false);
        promptDialog.setCanceledOnTouchOutside(false);
        promptDialog.show();
    }

    /**
     * Offers conversion by opening the convert activity with a one-item list for this file; this
     * activity stays open underneath.
     */
    public void showConvertDialog(String title, String messageText, AudioInfoBean audioInfoBean) {
        promptDialog = new MessageDialog(this, MessageDialog.NORMAL_TYPE).setTitleText(title)
                .setContentText(messageText)
                .setConfirmText("转码")
                .setCancelText("取消")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        ArrayList<AudioInfoBean> selectedList = new ArrayList<>();
                        selectedList.add(audioInfoBean);
                        Intent intent = new Intent(SelectFileActivity.this, AudioFormatConvertActivity.class);
                        intent.putExtra("AudioInfoBeanList", selectedList);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                })
                .setCancelClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                });
        promptDialog.setCancelable(false);
        promptDialog.setCanceledOnTouchOutside(false);
        promptDialog.show();
        promptDialog.setConfirmButtonBackground(R.drawable.rounded_btn2);
    }

    /**
     * Unlike stopAndResetPlayback, this calls stop without checking isPlaying and always resets
     * the play state, so the fragments clear their highlight even with no player.
     */
    public void stopAndResetPlaybackAll() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        setPlayState(STATE_IDLE);
    }

    /**
     * Replaces any loading dialog already showing, so only one is tracked in loadingDialog at a
     * time.
     */
    public void showLoadingDialog(String title, boolean cancelable) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new MessageDialog(this, MessageDialog.PROGRESS_TYPE).setTitleText(title);
        loadingDialog.show();
        loadingDialog.setCancelable(cancelable);
    }
}
