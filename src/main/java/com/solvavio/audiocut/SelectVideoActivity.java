/*
 * Lists the device's videos in a four-column grid where the user filters by parent folder and by a
 * search keyword, sorts, and picks one video or several before moving on to another activity. Once
 * storage access is granted, loadVideos queries on a worker thread. Back on the UI thread it fills
 * allVideos, builds the folder list, filters into videos, sorts, and calls showVideoList. Folder
 * and keyword changes re-run the filter through refreshVideoList, while sort changes reorder
 * videos in place. The path-keyed selectedVideos map is shared by the grid adapter, the selection
 * popup and the bottom bar.
 */
package com.solvavio.audiocut;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.OnPermissionCallback;
import com.solvavio.audiocut.R;
import com.solvavio.adapter.SelectVideoAdapter;
import com.solvavio.bean.AudioFolderBean;
import com.solvavio.bean.VideoInfoBean;
import com.solvavio.util.FileUtils;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.popup.AudioFolderPopup;
import app.popup.VideoSelectPopupWindow;

import app.media.MediaSorter;
import app.media.MediaUtils;
import app.media.WindowDimmer;

import dialog.MessageDialog;

public class SelectVideoActivity extends AppCompatActivity {
    /**
     * Fully qualified name of the activity opened when a video is tapped outside multi-select
     * mode. When extras exist but carry no goto key, onCreate falls back to VideoToAudioActivity.
     */
    String targetClassName;
    /**
     * Parent-folder filter. The empty string means every folder, because matchesFolder lets
     * everything through when the path is empty.
     */
    String folderPath = "";

    /**
     * Filtered, sorted list backing the grid. refreshVideoList refills this same instance in
     * place, while loadVideos assigns a new one.
     */
    List<VideoInfoBean> videos;
    SelectVideoAdapter adapter;
    /**
     * Name shown in the title bar: the most recently added video that is still selected, or empty
     * when nothing is selected.
     */
    String selectedName = "";
    /**
     * True only when selectType is addAny. It is read when the adapter is built, so bindViews has
     * to set it before the first list is shown.
     */
    boolean multiSelect;
    // 存储选择的视频
    LinkedHashMap<String, VideoInfoBean> selectedVideos;
    /**
     * Unfiltered query result. Every filter pass starts again from this list.
     */
    List<VideoInfoBean> allVideos = new ArrayList<>();
    /**
     * Folder choices for the popup: an all-videos entry first, then one entry per distinct parent
     * folder.
     */
    List<AudioFolderBean> folders = new ArrayList<>();
    /**
     * Index into SORTER_TYPES using the popup's option numbers (0 name, 1 duration, 2 size, 3
     * date). The initial value 2 selects the size option, ascending.
     */
    int sortType = 2;
    boolean sortAscending = true;
    /**
     * MediaSorter's codes for these (3 name, 1 duration, 0 size, 2 date); its flag sorts
     * descending when true.
     */
    static final int[] SORTER_TYPES = {3, 1, 0, 2};
    String selectType = "addAny";
    MessageDialog permissionDialog;
    /**
     * Set after the first permanent denial, so the next confirm tap opens the permission settings
     * instead of rewording the dialog again.
     */
    boolean settingsRequested;
    AudioFolderPopup folderPopup;
    VideoSelectPopupWindow videoPopup;
    PopupWindow sortPopup;
    /**
     * Created with the activity on the main thread, so the posted search runnables run on the UI
     * thread and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Keyword the filter applies. It changes only when the debounced runnable runs, not on every
     * keystroke.
     */
    String searchKeyword = "";
    /**
     * Pending debounced search, kept so that a newer keystroke, closeSearch or onDestroy can
     * cancel it.
     */
    private Runnable searchRunnable;
    /**
     * One listener serves all title-bar, search and bottom-bar controls, dispatching on view
     * identity.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == backButton) {
                finish();
            } else if (view == folderNameText || view == folderArrow) {
                showFolderPopup();
            } else if (view == sortButton) {
                showSortPopup();
            } else if (view == searchButton) {
                // Opening search swaps the title bar for the search bar and focuses the field so
                // the keyboard appears.
                searchLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.GONE);
                showKeyboard(searchEditText);
            } else if (view == closeSearchButton) {
                closeSearch();
            } else if (view == clearSearchButton) {
                clearSearchButton.setVisibility(View.GONE);
                // Clearing the text goes through the text watcher, which schedules the refresh
                // that drops the keyword filter.
                searchEditText.setText("");
                //　展开/收起
            } else if (view == pickerLayout || view == expandButton) {
                showVideoPopup();

               // 下一步
            } else if (view == nextButton) {
                // 判断是否有选择视频
                if (selectedVideos == null || selectedVideos.size() == 0) {
                    Toast.makeText(SelectVideoActivity.this, "请先选择视频", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // 获取选择的视频
                    ArrayList<VideoInfoBean> videoPathList = new ArrayList<>();
                    // Copies the map values in insertion order, so the next screen receives the
                    // videos in the order they were picked.
                    for (VideoInfoBean bean : selectedVideos.values()) {
                        videoPathList.add(bean);
                    }
                    //传递给VideoToAudioActivity
                    Intent intent = new Intent(SelectVideoActivity.this, VideoToAudioActivity.class);
                    // The whole selection travels as one list extra under VideoInfoBeanList. This
                    // screen then finishes, so back does not return to it.
                    intent.putExtra("VideoInfoBeanList", videoPathList);
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * View fields filled by bindViews. Most methods below assume it has already run.
     */
    AVLoadingIndicatorView loadingIndicator;
    RecyclerView recyclerView;
    LinearLayout contentLayout;
    LinearLayout loadingLayout;
    LinearLayout searchLayout;
    ImageView expandButton;
    RelativeLayout pickerLayout;
    RelativeLayout titleLayout;
    LinearLayout emptyLayout;
    TextView titleText;
    TextView statusText;
    TextView countText;
    ImageView backButton;
    Button nextButton;
    TextView folderNameText;
    ImageView folderArrow;
    ImageView sortButton;
    ImageView searchButton;
    ImageView closeSearchButton;
    EditText searchEditText;
    ImageView clearSearchButton;

    /**
     * Builds a dialog that can't be dismissed without a choice. Its confirm button requests
     * write-storage access and its cancel button closes the screen, since the list cannot load
     * without the permission.
     */
    public void showPermissionDialog() {
        permissionDialog = new MessageDialog(this, MessageDialog.NORMAL_TYPE).setTitleText("授予存储权限")
                .setContentText("获取音频文件列表，选择音频后才能操作，需要开启存储权限！")
                .setConfirmText("授权").setCancelText("取消").setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog messageDialog) {
                        XXPermissions.with(SelectVideoActivity.this).permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .request(new OnPermissionCallback() {
                                    @Override
                                    public void onDenied(List<String> permissions, boolean never) {
                                        if (never) {
                                            // The first time this branch runs, the dialog is
                                            // reworded, switched to type 3 and settingsRequested
                                            // is set. Every later time it calls XXPermissions.startPermissionActivity instead.
                                            if (settingsRequested) {
                                                XXPermissions.startPermissionActivity(SelectVideoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                            } else {
                                                permissionDialog.setContentText("没有权限应用将无法实现功能，我们将引导您到应用设置界面修改权限。");
                                                permissionDialog.setConfirmText("设置");
                                                permissionDialog.changeAlertType(MessageDialog.WARNING_TYPE);
                                                settingsRequested = true;
                                            }
                                        }

                                    }

                                    @Override
                                    public void onGranted(List<String> permissions, boolean allGranted) {
                                        // On grant, storage directories are set up before the
                                        // query starts, then the dialog is dismissed.
                                        MyApplication.getInstance().initStorageDirs();
                                        loadVideos();
                                        permissionDialog.dismiss();

                                    }
                                });
                    }
                }).setCancelClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog messageDialog) {
                        messageDialog.dismiss();
                        // Declining leaves the screen, because nothing can be listed.
                        finish();
                    }
                });
        // Neither back nor an outside tap closes the dialog, so the user must press one of its two
        // buttons.
        permissionDialog.setCancelable(false);
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1025 is handled here. On return the permission is checked again and
        // the list loads if it is now granted; if it is still missing, the dialog stays up.
        if (requestCode != 1025) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (XXPermissions.isGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            loadVideos();
            if (permissionDialog != null) {
                permissionDialog.dismiss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_audio_select);
        if (getIntent().getExtras() != null) {
            // Defaults apply per key: goto falls back to VideoToAudioActivity and selectType to
            // addAny.
            targetClassName = getIntent().getExtras().getString("goto", VideoToAudioActivity.class.getName());
            getIntent().getExtras().getString("title", "音频转视频");
            selectType = getIntent().getExtras().getString("selectType", "addAny");
        }
        // Views must be bound before loading, because bindViews sets multiSelect and the list code
        // uses the view fields.
        bindViews();
        if (!XXPermissions.isGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog();
        } else {
            loadVideos();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending search so it cannot run after destruction. It then dismisses all
        // three popups and undoes the window dim.
        if (searchRunnable != null) {
            handler.removeCallbacks(searchRunnable);
        }
        dismissVideoPopup();
        dismissFolderPopup();
        dismissSortPopup();
        WindowDimmer.restoreWindow(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the search bar is open, back closes it instead of leaving the screen.
        if (keyCode != KeyEvent.KEYCODE_BACK || searchLayout.getVisibility() != View.VISIBLE) {
            return super.onKeyDown(keyCode, event);
        }
        closeSearch();
        return false;
    }

    /**
     * Runs the media query on a new thread and hands the result to the UI thread. Each call starts
     * its own thread.
     */
    public void loadVideos() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Only the query runs off the UI thread. The shared lists and views are updated in
                // the runnable posted back with runOnUiThread.
                final List<VideoInfoBean> loaded = new ArrayList<VideoInfoBean>(MediaUtils.queryVideoFiles(SelectVideoActivity.this, null, null));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the contents of allVideos rather than the list object, so the
                        // folder list and filters rebuild from the same instance.
                        allVideos.clear();
                        allVideos.addAll(loaded);
                        buildFolderList();
                        // The current folder and keyword still apply, so a reload keeps the user's
                        // filter.
                        videos = getFilteredVideos();
                        MediaSorter.sort(videos, SORTER_TYPES[sortType], !sortAscending);
                        showVideoList();
                    }
                });
            }
        }.start();
    }

    /**
     * Hides the loader and starts an empty selection, so any earlier selection is dropped on every
     * call. The adapter and four-column grid are built only on first use.
     */
    public void showVideoList() {
        loadingLayout.setVisibility(View.GONE);
        selectedVideos = new LinkedHashMap<>();
        if (videos == null) {
            videos = new ArrayList<>();
        }
        contentLayout.setVisibility(View.VISIBLE);
        if (adapter == null) {
            adapter = new SelectVideoAdapter(this, videos, multiSelect);
            recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
            recyclerView.setAdapter(adapter);
        }
        // Shows the empty placeholder when nothing matched.
        updateEmptyView();

        if (videos.size() > 0) {
            contentLayout.setVisibility(View.VISIBLE);
            // The item listener is attached only when there is at least one video.
            adapter.setClickListener(new SelectVideoAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    VideoInfoBean videoInfo = videos.get(position);
                    // In single-select mode a tap opens the target class with the tapped video as
                    // the VideoInfoBean extra and finishes this screen.
                    if (!multiSelect) {
                        try {
                            Intent intent = new Intent(SelectVideoActivity.this, Class.forName(targetClassName));
                            intent.putExtra("VideoInfoBean", videoInfo);
                            startActivity(intent);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Tapping toggles: a selected path is removed, any other is added.
                    String path = videoInfo.getPath();
                    if (selectedVideos.containsKey(path)) {
                        selectedVideos.remove(path);
                        if (selectedVideos.size() > 0) {
                            // After a removal the loop leaves the name of the last remaining
                            // entry. For example, picking A, B, C and then removing C shows B.
                            for (VideoInfoBean bean : selectedVideos.values()) {
                                selectedName = bean.getDisplayNameNoSuffix();
                            }
                        } else {
                            selectedName = "";
                        }
                    } else {
                        selectedVideos.put(path, videoInfo);
                        selectedName = videoInfo.getDisplayNameNoSuffix();
                    }
                    // The bottom bar, the adapter's map and the single changed cell are updated in
                    // that order.
                    updateSelectionState();
                    adapter.setSelectedVideoMap(selectedVideos);
                    adapter.notifyItemChanged(position);
                }
            });
        }
    }

    /**
     * Looks up every view, fixes single or multi-select from selectType, and wires the listeners.
     * The picker bar is visible only in multi-select mode.
     */
    public void bindViews() {
        backButton = findViewById(R.id.backButton);
        nextButton = findViewById(R.id.next_button);
        statusText = findViewById(R.id.status_text);
        countText = findViewById(R.id.count_text);
        titleText = findViewById(R.id.source_text);
        expandButton = findViewById(R.id.expand_button);
        contentLayout = findViewById(R.id.contentLayout);
        recyclerView = findViewById(R.id.recyclerView);
        emptyLayout = findViewById(R.id.emptyLayout);
        loadingLayout = findViewById(R.id.loadingLayout);
        pickerLayout = findViewById(R.id.picker_layout);
        titleLayout = findViewById(R.id.titleLayout);
        folderNameText = findViewById(R.id.folder_name_text);
        loadingIndicator = findViewById(R.id.loading_indicator);
        searchLayout = findViewById(R.id.searchLayout);
        folderArrow = findViewById(R.id.folder_arrow);
        sortButton = findViewById(R.id.sort_button);
        searchButton = findViewById(R.id.serch_button);
        closeSearchButton = findViewById(R.id.close_serch_button);
        searchEditText = findViewById(R.id.Eidt_etSearch);
        clearSearchButton = findViewById(R.id.clear_serch_button);
        if ("addAny".equals(selectType)) {
            multiSelect = true;
            pickerLayout.setVisibility(View.VISIBLE);
        } else {
            multiSelect = false;
            pickerLayout.setVisibility(View.GONE);
        }
        folderNameText.setOnClickListener(clickListener);
        sortButton.setOnClickListener(clickListener);
        searchButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        pickerLayout.setOnClickListener(clickListener);
        expandButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        closeSearchButton.setOnClickListener(clickListener);
        clearSearchButton.setOnClickListener(clickListener);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // The spinner appears on every keystroke and hides only after the delayed filter
                // has run.
                loadingIndicator.setVisibility( View.VISIBLE);
                // Each change cancels the previous pending filter. Typing abc quickly therefore
                // triggers a single filter for abc, 500 ms after the last key.
                if (searchRunnable != null) {
                    handler.removeCallbacks(searchRunnable);
                }
                // Debounce: filter only after typing pauses
                searchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        searchKeyword = s.toString();
                        if (s.length() > 0) {
                            clearSearchButton.setVisibility( View.VISIBLE);
                            if (adapter != null) {
                                // The adapter's multi-select flag follows whether the keyword is
                                // non-empty. refreshVideoList then sets it back to the screen's mode.
                                adapter.setMultiSelect(true);
                                adapter.setKeyword(s.toString());
                            }
                        } else {
                            if (adapter != null) {
                                adapter.setMultiSelect( false);
                                adapter.setKeyword("");
                            }
                            clearSearchButton.setVisibility( View.GONE);
                        }
                        // Re-filters allVideos with the new keyword and resynchronises the adapter
                        // state.
                        refreshVideoList();
                        loadingIndicator.setVisibility( View.GONE);
                    }
                };
                handler.postDelayed(searchRunnable, 500);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * The pending search is cancelled first. Clearing the text afterwards goes through the watcher
     * and schedules a refresh with an empty keyword, so the full list returns once the bar closes.
     */
    public void closeSearch() {
        if (searchRunnable != null) {
            handler.removeCallbacks(searchRunnable);
        }
        // Guards against calls made before bindViews has set the views.
        if (searchLayout != null) {
            searchLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
            clearSearchButton.setVisibility(View.GONE);
            searchEditText.setText("");
            searchEditText.clearFocus();
            hideKeyboard();
        }
    }

    public void showKeyboard(EditText editText) {
        // Focus has to move to the field first so the input method has a target.
        editText.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    protected void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // peekDecorView returns null when the window has no decor yet, and then there is no token
        // to hide the keyboard with.
        View peekDecorView = getWindow().peekDecorView();
        if (peekDecorView != null) {
            inputMethodManager.hideSoftInputFromWindow(peekDecorView.getWindowToken(), 0);
        }
    }

    /**
     * Keeps the videos that pass both the folder test and the keyword test, in allVideos order.
     * Sorting is left to the caller.
     */
    private List<VideoInfoBean> getFilteredVideos() {
        List<VideoInfoBean> filtered = new ArrayList<>();
        if (allVideos == null) {
            return filtered;
        }
        for (VideoInfoBean video : allVideos) {
            if (!matchesFolder(video) || !matchesKeyword(video)) {
                continue;
            }
            filtered.add(video);
        }
        return filtered;
    }

    private boolean matchesFolder(VideoInfoBean video) {
        if (FileUtils.isEmpty(folderPath)) {
            return true;
        }
        // Exact match on the absolute parent path, the same form buildFolderList stores. So
        // /sdcard/DCIM/a.mp4 matches /sdcard/DCIM but not /sdcard.
        return folderPath.equals(getParentFolderPath(video));
    }

    private boolean matchesKeyword(VideoInfoBean video) {
        if (FileUtils.isEmpty(searchKeyword)) {
            return true;
        }
        // The keyword is lowercased once, and each field is lowercased per comparison. Example:
        // the keyword Trip matches the path /DCIM/trip.mp4 through the path check, even when the
        // name and title differ.
        String lowerKeyword = searchKeyword.toLowerCase();
        return containsIgnoreCase(video.getDisplayName(), lowerKeyword)
                || containsIgnoreCase(video.getTitle(), lowerKeyword)
                || containsIgnoreCase(video.getPath(), lowerKeyword);
    }

    private boolean containsIgnoreCase(String value, String lowerKeyword) {
        // Null fields never match.
        return value != null && value.toLowerCase().contains(lowerKeyword);
    }

    private String getParentFolderPath(VideoInfoBean video) {
        // Videos without a path map to the empty string, which buildFolderList skips.
        if (video == null || FileUtils.isEmpty(video.getPath())) {
            return "";
        }
        File parentFile = new File(video.getPath()).getParentFile();
        // A bare file name has no parent, which also gives the empty string.
        return parentFile == null ? "" : parentFile.getAbsolutePath();
    }

    private void buildFolderList() {
        folders.clear();
        // Counts videos per parent path in one pass. For example, three files under /sdcard/DCIM
        // and one under /sdcard/Movies give counts 3 and 1.
        Map<String, Integer> folderCount = new HashMap<>();
        for (VideoInfoBean video : allVideos) {
            String parentPath = getParentFolderPath(video);
            if (FileUtils.isEmpty(parentPath)) {
                continue;
            }
            Integer count = folderCount.get(parentPath);
            folderCount.put(parentPath, count == null ? 1 : count + 1);
        }

        List<AudioFolderBean> actualFolders = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : folderCount.entrySet()) {
            String folderPath = entry.getKey();
            actualFolders.add(new AudioFolderBean(getDisplayFolderName(folderPath), folderPath, entry.getValue(), false));
        }
        // Orders folders by display name ignoring case, and by full path when two folders share a
        // name, so /a/Camera comes before /b/Camera.
        Collections.sort(actualFolders, new Comparator<AudioFolderBean>() {
            @Override
            public int compare(AudioFolderBean left, AudioFolderBean right) {
                int nameCompare = left.getFolderName().compareToIgnoreCase(right.getFolderName());
                if (nameCompare != 0) {
                    return nameCompare;
                }
                return left.getFolderPath().compareToIgnoreCase(right.getFolderPath());
            }
        });

        // The all entry is added first, with an empty path and a count of every video. That count
        // includes videos whose path yields no parent folder and which therefore have no folder
        // entry of their own.
        folders.add(new AudioFolderBean(getString(R.string.audio_all_audio), "", allVideos.size(), true));
        folders.addAll(actualFolders);
    }

    private String getDisplayFolderName(String folderPath) {
        if (FileUtils.isEmpty(folderPath)) {
            return "未知文件夹";
        }
        File folder = new File(folderPath);
        String folderName = folder.getName();
        // A path whose last segment is empty, such as the root /, shows the full path instead.
        return FileUtils.isEmpty(folderName) ? folderPath : folderName;
    }

    /**
     * Rebuilds the visible list from allVideos using the current folder, keyword and sort,
     * refilling the existing videos list in place. It then resyncs the adapter's mode, keyword and
     * selection before a full redraw.
     */
    private void refreshVideoList() {
        if (videos == null) {
            videos = new ArrayList<VideoInfoBean>();
        }
        List<VideoInfoBean> filteredVideos = getFilteredVideos();
        MediaSorter.sort(filteredVideos, SORTER_TYPES[sortType], !sortAscending);
        videos.clear();
        videos.addAll(filteredVideos);
        if (adapter != null) {
            // Restores the screen's own multi-select mode after the search watcher changed it.
            adapter.setMultiSelect(multiSelect);
            adapter.setKeyword(searchKeyword);
            adapter.setSelectedVideoMap(selectedVideos);
            adapter.notifyDataSetChanged();
        }
        updateEmptyView();
    }

    private void updateEmptyView() {
        // Skipped before bindViews has run or before the first load.
        if (emptyLayout == null || videos == null) {
            return;
        }
        emptyLayout.setVisibility(videos.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Refreshes the title, the count and the next button's look from the current selection, and
     * keeps the expand arrow in step.
     */
    private void updateSelectionState() {
        if (selectedVideos == null) {
            return;
        }
        int selectedCount = selectedVideos.size();
        titleText.setText(selectedName);
        if (selectedCount > 0) {
            statusText.setText("已选择");
            countText.setVisibility(View.VISIBLE);
            countText.setText(String.valueOf(selectedCount));
            nextButton.setBackgroundResource(R.drawable.bg_confirm_button);
            nextButton.setText("下一步");
            nextButton.setTextColor(getResources().getColor(R.color.white));
        } else {
            statusText.setText("请先选择");
            countText.setVisibility(View.GONE);
            nextButton.setText("未选择");
            nextButton.setBackgroundResource(R.drawable.go_audio_y);
            nextButton.setTextColor(getResources().getColor(R.color.black));
        }
        updateArrowIcon();
        // An empty selection closes the selection popup, since it has nothing to show.
        if (selectedCount == 0) {
            dismissVideoPopup();
        }
    }

    // Choosing the active option again flips the order; date (3) starts descending
    private void onSortOptionSelected(int sortOption) {
        // Example: from size ascending, tapping size gives size descending, and tapping name then
        // gives name ascending.
        if (sortType == sortOption) {
            sortAscending = !sortAscending;
        } else {
            sortType = sortOption;
            sortAscending = sortOption != 3;
        }
        resortVideos();
    }


    private void resortVideos() {
        // Reorders only the currently filtered list, in place, without filtering again.
        MediaSorter.sort(videos, SORTER_TYPES[sortType], !sortAscending);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Closing the popup also clears the dim through its dismiss listener.
        dismissSortPopup();
    }


    private void showSortPopup() {
        // Nothing opens while the sort button is hidden or not yet bound.
        if (sortButton == null || sortButton.getVisibility() != View.VISIBLE) {
            return;
        }
        // At most one of the folder and sort popups is open at a time.
        dismissFolderPopup();
        // A second tap on the sort button closes the open popup.
        if (sortPopup != null && sortPopup.isShowing()) {
            dismissSortPopup();
            return;
        }
        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_audio_sort, null);
        LinearLayout defaultSort = contentView.findViewById(R.id.sort_option_default);
        LinearLayout nameSort = contentView.findViewById(R.id.sort_option_name);
        LinearLayout durationSort = contentView.findViewById(R.id.sort_option_duration);
        LinearLayout sizeSort = contentView.findViewById(R.id.sort_option_size);
        TextView defaultText = contentView.findViewById(R.id.sort_default_text);
        TextView nameText = contentView.findViewById(R.id.sort_name_text);
        TextView durationText = contentView.findViewById(R.id.sort_duration_text);
        TextView sizeText = contentView.findViewById(R.id.sort_size_text);
        ImageView defaultArrow = contentView.findViewById(R.id.sort_default_arrow);
        ImageView nameArrow = contentView.findViewById(R.id.sort_name_arrow);
        ImageView durationArrow = contentView.findViewById(R.id.sort_duration_arrow);
        ImageView sizeArrow = contentView.findViewById(R.id.sort_size_arrow);
        // The first row is the date option, numbered 3.
        defaultText.setText(R.string.audio_date);
        updateSortOption(defaultSort, defaultText, defaultArrow, 3);
        updateSortOption(nameSort, nameText, nameArrow, 0);
        updateSortOption(durationSort, durationText, durationArrow, 1);
        updateSortOption(sizeSort, sizeText, sizeArrow, 2);
        defaultSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSortOptionSelected(3);
            }
        });
        nameSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSortOptionSelected(0);
            }
        });
        durationSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSortOptionSelected(1);
            }
        });
        sizeSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSortOptionSelected(2);
            }
        });
        // The popup is 170dp wide, converted to pixels.
        int popupWidth = dpToPx(170);
        sortPopup = new PopupWindow(contentView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        sortPopup.setFocusable(true);
        sortPopup.setTouchable(true);
        sortPopup.setOutsideTouchable(true);
        sortPopup.setBackgroundDrawable(new BitmapDrawable());
        // However the popup closes, the dim is undone and the field is cleared.
        sortPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowDimmer.restoreWindow(SelectVideoActivity.this);
                sortPopup = null;
            }
        });

        int[] location = new int[2];
        sortButton.getLocationOnScreen(location);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Centres the popup under the sort button, then clamps it 8dp inside both screen edges.
        // Example at density 2.75: width 468 px and margin 22 px. A 100 px button at x 1000 on a
        // 1080 px screen gives 816, which is clamped to 1080 - 468 - 22 = 590.
        int popupX = location[0] + sortButton.getWidth() / 2 - popupWidth / 2;
        popupX = Math.max(dpToPx(8), Math.min(popupX, screenWidth - popupWidth - dpToPx(8)));
        // The popup's top edge sits at the button's bottom edge.
        int popupY = location[1] + sortButton.getHeight();
        // The window is dimmed just before showing, and the dismiss listener undoes it.
        WindowDimmer.dimWindow(this);
        sortPopup.showAtLocation(getWindow().getDecorView(), Gravity.NO_GRAVITY, popupX, popupY);
    }

    /**
     * Styles one row. Every row gets the same background. The active row gets the highlight colour
     * and shows the descending arrow when the order is descending; all other rows show the
     * ascending arrow.
     */
    private void updateSortOption(LinearLayout optionLayout, TextView titleText, ImageView arrowView, int sortOption) {
        boolean selected = sortType == sortOption;
        optionLayout.setBackgroundColor(getResources().getColor(R.color.sort_select_mape));
        titleText.setTextColor(getResources().getColor(selected ? R.color.highlight_color : R.color.white));
        arrowView.setImageResource(selected && !sortAscending ? R.drawable.by_z : R.drawable.by_a);
        arrowView.setColorFilter(getResources().getColor(selected ? R.color.highlight_color : R.color.tab_text_n));
    }

    private void dismissSortPopup() {
        if (sortPopup != null) {
            if (sortPopup.isShowing()) {
                sortPopup.dismiss();
            }
            // Cleared even if the popup was already hidden, so the next open builds a fresh one.
            sortPopup = null;
        }
    }

    private void showVideoPopup() {
        // Opens only with a non-empty selection. A second tap while it is open closes it.
        if (selectedVideos == null || selectedVideos.size() == 0) {
            return;
        }
        if (videoPopup != null && videoPopup.isShowing()) {
            dismissVideoPopup();
            return;
        }
        dismissVideoPopup();
        // The popup gets a snapshot list of the selection plus the live map. Taps inside it toggle
        // selections through toggleVideoSelection, as grid taps do.
        videoPopup = new VideoSelectPopupWindow(
                this,
                getSelectedVideoList(),
                selectedVideos,
                new VideoSelectPopupWindow.VideoSelectListener() {
                    @Override
                    public void onVideoSelected(VideoInfoBean videoInfo) {
                        toggleVideoSelection(videoInfo);
                    }
                }
        );
        videoPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clearing the field on dismiss lets the arrow switch back to the collapsed icon.
                videoPopup = null;
                updateArrowIcon();
            }
        });
        videoPopup.showAnchored(pickerLayout);
        updateArrowIcon();
    }

    /**
     * Collects the map values in selection order.
     */
    private ArrayList<VideoInfoBean> getSelectedVideoList() {
        ArrayList<VideoInfoBean> list = new ArrayList<>();
        for (VideoInfoBean bean : selectedVideos.values()) {
            list.add(bean);
        }
        return list;
    }

    private void dismissVideoPopup() {
        if (videoPopup != null) {
            if (videoPopup.isShowing()) {
                videoPopup.dismiss();
            }
            videoPopup = null;
        }
        // The arrow is updated even when no popup existed.
        updateArrowIcon();
    }

    private void showFolderPopup() {
        if (folders == null || folders.size() == 0) {
            return;
        }
        dismissSortPopup();
        if (folderPopup != null && folderPopup.isShowing()) {
            dismissFolderPopup();
            return;
        }
        // The popup receives a copy of the folder list and the current folderPath, and reports a
        // choice back through onFolderSelected.
        folderPopup = new AudioFolderPopup(
                this,
                new ArrayList<AudioFolderBean>(folders),
                folderPath,
                "视频",
                new AudioFolderPopup.OnFolderSelectListener() {
                    @Override
                    public void onFolderSelected(AudioFolderBean folder) {
                        SelectVideoActivity.this.onFolderSelected(folder);
                    }
                }
        );
        folderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowDimmer.restoreWindow(SelectVideoActivity.this);
                folderPopup = null;
            }
        });
        // Dims the window before showing; the dismiss listener restores it.
        WindowDimmer.dimWindow(this);
        View parent = getWindow().getDecorView();
        folderPopup.showWithAnimation(parent);
    }

    private void dismissFolderPopup() {
        if (folderPopup != null) {
            if (folderPopup.isShowing()) {
                folderPopup.dismiss();
            }
            folderPopup = null;
        }
    }

    private void onFolderSelected(AudioFolderBean folder) {
        if (folder == null) {
            return;
        }
        // Choosing the all entry clears the path filter.
        folderPath = folder.isAllAudio() ? "" : folder.getFolderPath();
        updateFolderTitle(folder);
        refreshVideoList();
        // Jumps back to the top because the list contents changed.
        recyclerView.scrollToPosition(0);
    }

    private void updateFolderTitle(AudioFolderBean folder) {
        if (folderNameText == null) {
            return;
        }
        // Falls back to the all-videos label when the folder is the all entry or has no name.
        if (folder == null || folder.isAllAudio() || FileUtils.isEmpty(folder.getFolderName())) {
            folderNameText.setText(R.string.audio_all_audio);
        } else {
            folderNameText.setText(folder.getFolderName());
        }
    }

    /**
     * Toggles one video picked from the selection popup, then updates the title, the bottom bar
     * and the grid cell.
     */
    private void toggleVideoSelection(VideoInfoBean videoInfo) {
        if (videoInfo == null || selectedVideos == null) {
            return;
        }
        String videoPath = videoInfo.getPath();
        if (selectedVideos.containsKey(videoPath)) {
            selectedVideos.remove(videoPath);
            updateSelectedName();
        } else {
            selectedVideos.put(videoPath, videoInfo);
            selectedName = videoInfo.getDisplayNameNoSuffix();
        }
        updateSelectionState();
        if (adapter != null) {
            adapter.setSelectedVideoMap(selectedVideos);
            // The grid cell is refreshed only if the video is in the current filtered list. A
            // video selected while another folder or keyword was active may have no visible cell,
            // and then indexOfVideo returns -1.
            int videoPosition = indexOfVideo(videoInfo);
            if (videoPosition >= 0) {
                adapter.notifyItemChanged(videoPosition);
            }
        }
        // While the popup stays open with entries left, it is told about the change; an empty
        // selection closes it.
        if (videoPopup != null && videoPopup.isShowing()) {
            if (selectedVideos.size() == 0) {
                videoPopup.dismiss();
            } else {
                videoPopup.updateSelection(videoInfo, selectedVideos);
            }
        }
    }

    /**
     * Recomputes the title name after a removal: the last-inserted entry still selected, or empty
     * when none remain.
     */
    private void updateSelectedName() {
        if (selectedVideos == null || selectedVideos.size() == 0) {
            selectedName = "";
            return;
        }
        for (VideoInfoBean bean : selectedVideos.values()) {
            selectedName = bean.getDisplayNameNoSuffix();
        }
    }

    /**
     * Hides the expand arrow when nothing is selected. Otherwise it picks the expanded or
     * collapsed icon depending on whether the selection popup is showing.
     */
    private void updateArrowIcon() {
        if (expandButton == null || selectedVideos == null) {
            return;
        }
        boolean hasSelection = selectedVideos.size() > 0;
        expandButton.setVisibility(hasSelection ? View.VISIBLE : View.GONE);
        if (!hasSelection) {
            return;
        }
        boolean expanded = videoPopup != null && videoPopup.isShowing();
        expandButton.setImageResource(expanded ? R.drawable.input_ss : R.drawable.input_ss1);
    }

    /**
     * Linear search that matches by path rather than by object identity. Returns -1 when the video
     * is absent.
     */
    private int indexOfVideo(VideoInfoBean videoInfo) {
        if (videoInfo == null || videos == null) {
            return -1;
        }
        for (int i = 0; i < videos.size(); i++) {
            VideoInfoBean current = videos.get(i);
            if (current != null && videoInfo.getPath().equals(current.getPath())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rounds to the nearest pixel. For example, 8dp at density 2.75 is 22 + 0.5 = 22.5, which
     * truncates to 22.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
