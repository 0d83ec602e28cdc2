/*
 * Lets the user search the device's audio files and return one to the caller, with preview
 * playback and a sort menu. onCreate either asks for storage permission through a dialog that
 * cannot be dismissed, or, when the permission is already held, binds the views and queries
 * MediaStore on a background thread. The handler then builds the list on the main thread through
 * setupList. Row taps go through the callback object: the main area returns the chosen
 * AudioInfoBean as the activity result, the menu area previews the file with a single MediaPlayer,
 * and the check area toggles the file in selectedBeans. Typing re-queries by display name, and the
 * sort popup reorders audioList in place; both use the shared sortType and ascending fields.
 */
package com.solvavio.audiocut;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.solvavio.adapter.SelectAudioAdapter;
import com.solvavio.bean.AudioInfoBean;

import java.util.LinkedHashMap;
import java.util.List;

import app.callback.AudioPlayerView;
import dialog.MessageDialog;
import app.media.MediaSorter;
import app.media.MediaUtils;
import app.media.WindowDimmer;

public class ImportFileSearchActivity extends AppCompatActivity {
    /**
     * Playback states passed to setPlayState. Any value other than STATE_IDLE is treated as
     * playing.
     */
    public static int STATE_IDLE = 0;
    public static int STATE_PLAYING = 2;
    String selectedName = "";
    List<AudioInfoBean> audioList;
    LinearLayout contentLayout;
    LinearLayout progressLayout;
    LinearLayout clearContainer;
    LinearLayout emptyLayout;
    MessageDialog permissionDialog;
    boolean goToSettings;
    ImageView backButton;
    EditText searchEdit;
    ImageView clearButton;
    ImageView filterButton;
    android.widget.PopupWindow filterPopup;
    /**
     * Sort types are MediaSorter's: 0 size, 1 duration, 2 date, 3 name (the popup rows are labelled so).
     * The default is date, newest first.
     */
    int sortType = 2;
    /**
     * Direction passed to MediaSorter together with sortType. setSortType flips it when the
     * current type is picked again and resets it when a new type is chosen.
     */
    boolean ascending = true;
    RecyclerView recyclerView;
    SelectAudioAdapter adapter;
    String playingTag;
    MediaPlayer mediaPlayer;
    boolean playing;
    /**
     * Path of the file now playing, or empty when idle. It is handed to the adapter so the adapter
     * can mark that row.
     */
    String playingPath;
    /**
     * Checked files keyed by path, kept in insertion order, so the last value is the most recently
     * added one.
     */
    LinkedHashMap<String, AudioInfoBean> selectedBeans;
    TextView selectedNameView;
    /**
     * Row whose menu area started the last preview. While that preview plays, a second tap on the
     * same row's menu only stops it.
     */
    public int selectedPosition;
    AudioInfoBean currentBean;

    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (view == backButton) {
                finish();
            } else if (view == filterButton) {
                showFilterPopup();
            }
        }
    };

    AudioPlayerView callback = new AudioPlayerView() {
        public void stop() {
            ImportFileSearchActivity.this.stopPlayback();
        }

        // Returns the tapped file to the caller under the "AudioInfoBean" extra with RESULT_OK,
        // then closes the screen.
        public void play(AudioInfoBean bean) {
            try {
                Intent intent = new Intent();
                intent.putExtra("AudioInfoBean", bean);
                setResult(RESULT_OK, intent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }

        // Toggles the file in selectedBeans by its path. After an addition the label shows the new
        // file. After a removal it shows the last remaining entry in insertion order, or nothing
        // when the map is empty. For example, checking A, then B, then unchecking B leaves A
        // shown.
        public LinkedHashMap buildParams(AudioInfoBean bean) {
            String path = bean.getPath();
            if (selectedBeans.containsKey(path)) {
                selectedBeans.remove(path);
                if (selectedBeans.size() > 0) {
                    for (AudioInfoBean mapBean : selectedBeans.values()) {
                        selectedName = mapBean.getDisplayNameNoSuffix();
                    }
                } else {
                    selectedName = "";
                }
            } else {
                selectedBeans.put(path, bean);
                selectedName = bean.getDisplayNameNoSuffix();
            }
            selectedNameView.setText(selectedName);
            return selectedBeans;
        }

        // Starts a preview. Any earlier player is released first so that only one exists, and the
        // new one prepares asynchronously; playback itself begins in preparedListener, not here. A
        // failure in setDataSource, such as an unreadable path, is only logged, and the state
        // stays idle.
        public void applyName(AudioInfoBean bean, String tag) {
            playingTag = tag;
            currentBean = bean;
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(bean.getPath());
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(preparedListener);
                mediaPlayer.setOnErrorListener(errorListener);
                mediaPlayer.setOnCompletionListener(completionListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public boolean isPlaying() {
            return playing;
        }
    };

    @SuppressLint({"HandlerLeak"})
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == 1) {
                ImportFileSearchActivity.this.setupList();
            }
        }
    };
    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mediaPlayer) {
            // A player replaced by a later tap can still finish preparing. Comparing it with the
            // field makes those stale callbacks do nothing.
            if (mediaPlayer != ImportFileSearchActivity.this.mediaPlayer) {
                return;
            }
            ImportFileSearchActivity.this.mediaPlayer.start();
            setPlayState(STATE_PLAYING);
        }
    };
    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        // The state goes idle first. Files whose suffix is wma or is missing from
        // MyApplication.audioExtensions get a message that the format must be converted first.
        // Other failures, including a bean with no suffix, get a general playback-error message.
        // Returning false makes MediaPlayer call completionListener next, and that listener
        // releases the player.
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            setPlayState(STATE_IDLE);
            boolean canPlay = true;
            if (currentBean == null || currentBean.getSuffix() == null) {
                canPlay = true;
            } else if (currentBean.getSuffix().toLowerCase().equals("wma") || !MyApplication.audioExtensions.contains(currentBean.getSuffix().toLowerCase())) {
                canPlay = false;
                Toast.makeText(ImportFileSearchActivity.this, "此格式不能直接播放，请先转码后播放。", Toast.LENGTH_SHORT).show();
            }
            if (canPlay) {
                Toast.makeText(ImportFileSearchActivity.this, "播放错误，请确认文件是否完整。", Toast.LENGTH_SHORT).show();
                return false;
            }
            return false;
        }
    };
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        // Both a preview that ends normally and an unhandled error reach this point. It frees the
        // player and clears the highlighted row.
        public void onCompletion(MediaPlayer mediaPlayer) {
            releasePlayer();
            setPlayState(STATE_IDLE);
        }
    };

    private void refreshList() {
        // Sorts the shared list in place, so current search results keep their filter and change
        // only their order. The popup closes after every sort choice.
        MediaSorter.sort(audioList, sortType, ascending);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        dismissFilterPopup();
    }

    /**
     * Styles one popup row for sort type type. Only the active row gets the Alpha60 text and tint.
     * Its arrow is icon_sort_down while ascending and icon_sort_up while descending, and inactive
     * rows always show icon_sort_down. With sortType 2 and ascending false, the file size row
     * shows the up arrow and every other row the down arrow.
     */
    private void updateFilterItem(LinearLayout root, TextView labelView, ImageView iconView, int type) {
        boolean isSelected = sortType == type;

        // 设置背景颜色
        root.setBackgroundColor(getResources().getColor(R.color.Alpha5));

        // 设置文字颜色
        labelView.setTextColor(getResources().getColor(isSelected ? R.color.Alpha60 : R.color.Alpha100));

        // 设置图标资源
        int iconRes = R.mipmap.icon_sort_down; // 默认显示向下按钮
        if (isSelected) {
            iconRes = ascending ? R.mipmap.icon_sort_down : R.mipmap.icon_sort_up;
        }
        iconView.setImageResource(iconRes);

        // 应用颜色过滤器
        int tintColor = isSelected ? R.color.Alpha60 : R.color.iconNormal;
        iconView.setColorFilter(getResources().getColor(tintColor));
    }

    /**
     * Dismissing fires the popup's dismiss listener, which restores the dimmed window. The field
     * is cleared in every case, so a popup that is not showing is dropped as well.
     */
    private void dismissFilterPopup() {
        if (filterPopup != null && filterPopup.isShowing()) {
            filterPopup.dismiss();
        }
        filterPopup = null;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 170 dp at density 2.75 is 467.5
     * px, which becomes 468.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Picking the active type again only flips the direction. For example, with sortType 2
     * ascending, tapping type 2 sorts descending, tapping type 3 switches to it descending, and
     * tapping type 0 switches to it ascending.
     */
    private void setSortType(int type) {
        if (sortType == type) {
            ascending = !ascending;
        } else {
            sortType = type;
            // 类型 3 默认降序，其余默认升序
            ascending = type != 3;
        }
        refreshList();
    }

    private void showFilterPopup() {
        if (filterButton == null || filterButton.getVisibility() != View.VISIBLE) return;
        // The filter button also works as a toggle: a tap while the popup is showing closes it
        // instead of opening another.
        if (filterPopup != null && filterPopup.isShowing()) {
            dismissFilterPopup();
            return;
        }

        // 加载自定义布局
        View filterView = LayoutInflater.from(this).inflate(R.layout.layout_media_file_sort, null);
        LinearLayout fileNameItem = filterView.findViewById(R.id.fileNameItem);
        LinearLayout dateAddedItem = filterView.findViewById(R.id.dateAddedItem);
        LinearLayout dateModifiedItem = filterView.findViewById(R.id.dateModifiedItem);
        LinearLayout fileSizeItem = filterView.findViewById(R.id.fileSizeItem);
        TextView fileNameLabel = filterView.findViewById(R.id.fileNameLabel);
        TextView dateAddedLabel = filterView.findViewById(R.id.dateAddedLabel);
        TextView dateModifiedLabel = filterView.findViewById(R.id.dateModifiedLabel);
        TextView fileSizeLabel = filterView.findViewById(R.id.fileSizeLabel);
        ImageView fileNameOrder = filterView.findViewById(R.id.fileNameOrder);
        ImageView dateAddedOrder = filterView.findViewById(R.id.dateAddedOrder);
        ImageView dateModifiedOrder = filterView.findViewById(R.id.dateModifiedOrder);
        ImageView fileSizeOrder = filterView.findViewById(R.id.fileSizeOrder);

        // 设置初始选中状态
        updateFilterItem(fileNameItem, fileNameLabel, fileNameOrder, 3);
        updateFilterItem(dateAddedItem, dateAddedLabel, dateAddedOrder, 0);
        updateFilterItem(dateModifiedItem, dateModifiedLabel, dateModifiedOrder, 1);
        updateFilterItem(fileSizeItem, fileSizeLabel, fileSizeOrder, 2);

        // Each row tap re-sorts and closes the popup through setSortType and refreshList.
        // Reopening rebuilds the rows, so their styling matches the new state.
        fileNameItem.setOnClickListener(v -> setSortType(3));
        dateAddedItem.setOnClickListener(v -> setSortType(0));
        dateModifiedItem.setOnClickListener(v -> setSortType(1));
        fileSizeItem.setOnClickListener(v -> setSortType(2));

        // 设置 PopupWindow
        int width = dpToPx(170);
        filterPopup = new android.widget.PopupWindow(filterView, width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable with a background drawable set, the popup closes on
        // outside taps and on the back key. Each of these paths ends in the dismiss listener that
        // undims the window.
        filterPopup.setFocusable(true);
        filterPopup.setTouchable(true);
        filterPopup.setOutsideTouchable(true);
        filterPopup.setBackgroundDrawable(new android.graphics.drawable.BitmapDrawable());
        filterPopup.setOnDismissListener(new android.widget.PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowDimmer.restoreWindow(ImportFileSearchActivity.this);
                filterPopup = null;
            }
        });

        // 计算弹窗位置
        int[] location = new int[2];
        filterButton.getLocationOnScreen(location);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Centres the popup under the button, then clamps it so that 8 dp stay free at each screen
        // edge. With a 468 px popup, an 8 dp margin of 22 px, a 1080 px screen and a 110 px button
        // at x 1000, the centred offset 821 is clamped to 590.
        int xOffset = location[0] + filterButton.getWidth() / 2 - width / 2;
        xOffset = Math.max(dpToPx(8), Math.min(xOffset, screenWidth - width - dpToPx(8)));
        int yOffset = location[1] + filterButton.getHeight();

        // 显示弹窗并调暗主窗口
        WindowDimmer.dimWindow(this);
        filterPopup.showAtLocation(getWindow().getDecorView(), android.view.Gravity.NO_GRAVITY, xOffset, yOffset);
    }

    /**
     * Needs bindViews to have run and audioList to be filled, and it is reached only through the
     * handler after loadAudioFiles. Here the empty panel is only ever shown, for an empty first
     * result; later searches both show and hide it.
     */
    public void setupList() {
        progressLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        if (audioList.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        adapter = new SelectAudioAdapter(this, audioList, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new SelectAudioAdapter.AudioItemListener() {
            public void onItemClick(View view, int position) {
                // A tap while a preview plays stops the preview first. If the tap was on the menu
                // of the row that started it, handling ends there, so that menu acts as play and
                // stop; any other tap goes on to its own action.
                if (callback.isPlaying()) {
                    callback.stop();
                    if (view.getId() == R.id.menu_layout && selectedPosition == position) {
                        return;
                    }
                }
                AudioInfoBean bean = audioList.get(position);
                if (view.getId() == R.id.item_layout) {
                    callback.play(bean);
                } else if (view.getId() == R.id.menu_layout) {
                    selectedPosition = position;
                    callback.applyName(bean, ImportFileSearchActivity.class.getName());
                } else if (view.getId() == R.id.check_layout) {
                    callback.buildParams(bean);
                }
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each change queries MediaStore again on the main thread. Non-empty text matches
            // display names containing it through LIKE, and empty text brings back all files.
            // Results are sorted with the current settings and copied into audioList, the same
            // list object the adapter holds, so the adapter sees them.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                List<AudioInfoBean> results;
                if (s.length() > 0) {
                    clearContainer.setVisibility(View.VISIBLE);
                    results = MediaUtils.queryAudioFiles(ImportFileSearchActivity.this, MediaStore.Audio.Media.DISPLAY_NAME + " LIKE ?", new String[]{"%" + s + "%"});
                } else {
                    clearContainer.setVisibility(View.GONE);
                    results = MediaUtils.queryAudioFiles(ImportFileSearchActivity.this, null, null);
                }
                MediaSorter.sort(results, sortType, ascending);
                audioList.clear();
                audioList.addAll(results);
                adapter.notifyDataSetChanged();
                if (audioList.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
            }

            public void afterTextChanged(Editable editable) {
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Returning true consumes the search action, since results already update as the
                // text changes. Other actions get default handling.
                return actionId == EditorInfo.IME_ACTION_SEARCH;
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Setting empty text goes through onTextChanged, which hides this button and
                // reloads every file.
                searchEdit.setText("");
            }
        });
    }

    public void bindViews() {
        backButton = findViewById(R.id.backButton);
        searchEdit = findViewById(R.id.searchEdit);
        contentLayout = findViewById(R.id.contentLayout);
        // progressLayout is the loadingLayout view, and setupList hides it once the list is built.
        progressLayout = findViewById(R.id.loadingLayout);
        clearContainer = findViewById(R.id.clearContainer);
        clearButton = findViewById(R.id.clearButton);
        filterButton = findViewById(R.id.filterButton);
        recyclerView = findViewById(R.id.recyclerView);
        emptyLayout = findViewById(R.id.emptyLayout);
        backButton.setOnClickListener(clickListener);
        filterButton.setOnClickListener(clickListener);
    }

    /**
     * The query and sort run on a new thread, and the handler is messaged only afterwards, so
     * audioList is fully filled before setupList reads it.
     */
    public void loadAudioFiles() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                audioList = MediaUtils.queryAudioFiles(ImportFileSearchActivity.this, null, null);
                MediaSorter.sort(audioList, sortType, ascending);
                handler.sendEmptyMessage(1);
            }
        }.start();
    }

    public void updateAdapterPlaying(String playingPath) {
        if (this.adapter != null) {
            this.adapter.setSelectedPath(playingPath);
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Frees the player without changing playingPath or the adapter's highlighted row, unlike
     * stopPlayback. It does nothing when there is no player.
     */
    public void releasePlayer() {
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.release();
            this.mediaPlayer = null;
            this.playing = false;
        }
    }

    /**
     * A non-idle state reads its path from currentBean, so this may only be called after applyName
     * has set that field.
     */
    public void setPlayState(int state) {
        if (state == STATE_IDLE) {
            this.playing = false;
            this.playingPath = "";
        } else {
            this.playing = true;
            this.playingPath = this.currentBean.getPath();
        }
        updateAdapterPlaying(this.playingPath);
    }

    /**
     * Back and outside taps cannot dismiss the dialog. It ends with a grant, which runs the same
     * bindViews and loadAudioFiles pair as onCreate, or with cancel, which closes the screen. An
     * ordinary denial leaves the dialog up for another try.
     */
    public void requestStoragePermission() {
        MessageDialog messageDialog = new MessageDialog(this, MessageDialog.NORMAL_TYPE);
        this.permissionDialog = messageDialog.setTitleText("授予存储权限").setContentText("获取音频文件列表，选择音频后才能下一步操作，需要开启存储权限！").setConfirmText("授权").setCancelText("取消").setConfirmClickListener(new MessageDialog.DialogClickListener() {
            public void onClick(MessageDialog dialog) {
                XXPermissions.with(ImportFileSearchActivity.this).permission(Manifest.permission.WRITE_EXTERNAL_STORAGE).request(new OnPermissionCallback() {
                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // When never is true, the first denial turns the dialog into a settings
                        // prompt. The next tap on its positive button opens the permission
                        // settings.
                        if (never) {
                            if (goToSettings) {
                                XXPermissions.startPermissionActivity(ImportFileSearchActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                return;
                            }
                            permissionDialog.setContentText("没有权限应用将无法实现功能，我们将引导您到应用设置界面修改权限。");
                            permissionDialog.setConfirmText("设置");
                            permissionDialog.changeAlertType(MessageDialog.WARNING_TYPE);
                            goToSettings = true;
                        }
                    }

                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        bindViews();
                        loadAudioFiles();
                        permissionDialog.dismiss();
                    }
                });
            }
        }).setCancelClickListener(new MessageDialog.DialogClickListener() {
            public void onClick(MessageDialog dialog) {
                dialog.dismiss();
                ImportFileSearchActivity.this.finish();
            }
        });
        this.permissionDialog.setCancelable(false);
        this.permissionDialog.setCanceledOnTouchOutside(false);
        this.permissionDialog.show();
    }

    /**
     * Unlike releasePlayer, this calls stop whenever a player exists and always resets the play
     * state, which clears the adapter's highlighted row.
     */
    public void stopPlayback() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        setPlayState(STATE_IDLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_file_search);

        if (!XXPermissions.isGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestStoragePermission();
        } else {
            bindViews();
            loadAudioFiles();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here also removes the window dimming if the popup was open when the screen
        // closed.
        dismissFilterPopup();
        releasePlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Previews do not continue in the background. An active one is stopped and its row
        // highlight cleared, while an idle or still-preparing player is simply released.
        if (this.playing) {
            stopPlayback();
        } else {
            releasePlayer();
        }
    }
}
