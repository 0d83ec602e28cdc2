/*
 * Lists the device's audio files for selection, with a folder filter, a keyword search and a sort
 * order. loadAudios queries the audio on a background thread and passes the list to handler, which
 * stores it in allAudios, builds the folder groups, filters and sorts into audioList, marks the
 * scan done and calls setupList to bind the adapter and the search listeners. Later folder or
 * keyword changes rerun applyFilter at once on the calling thread, while setSort filters and then
 * sorts on a SortAndPostThread. requestId links the two paths so a stale background sort never
 * overwrites a newer result. Row taps are passed to the AudioPlayerView given through setPlayer.
 */
package com.solvavio.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.AudioPlayerView;
import app.media.MediaSorter;
import app.media.MediaUtils;
import app.media.WindowDimmer;
import app.popup.AudioFolderPopup;

import com.solvavio.R;
import com.solvavio.adapter.SelectAudioAdapter;
import com.solvavio.bean.AudioFolderBean;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelectFileScanFragment extends Fragment {
    Context context;

    /**
     * Read from the isShowSelect argument; when true, a tap on a row's body builds selection
     * params instead of playing, and the flag is also given to the adapter.
     */
    private boolean showSelect;

    EditText searchEdit;
    LinearLayout listLayout;
    LinearLayout loadingLayout;

    LinearLayout clearLayout;
    ImageView clearIcon;

    RecyclerView recyclerView;
    SelectAudioAdapter adapter;
    LinearLayout emptyLayout;


    /**
     * Every audio file from the last scan, never filtered; filterAudios and buildFolderList both
     * read from it.
     */
    List<AudioInfoBean> allAudios = new ArrayList<>();
    /**
     * The filtered, sorted list on screen. applyFilter and ApplySortedRunnable clear and refill
     * this same object rather than replace it, so the list handed to the adapter in setupList
     * stays the one being changed; the handler replaces it only just before setupList builds a new
     * adapter.
     */
    List<AudioInfoBean> audioList;
    List<AudioFolderBean> folders = new ArrayList<>();

    /**
     * Passed unchanged to MediaSorter.sort together with sortDesc; setSort may change both before
     * the scan finishes, and the handler then uses them for the first sort.
     */
    int sortMode = 2;
    boolean sortDesc = true;
    /**
     * False from loadAudios until the handler has run; while false, setSort only records the sort
     * and the empty view stays hidden.
     */
    private boolean scanned;
    /**
     * Absolute path of the chosen folder, or empty for all audio; matchesFolder compares it with
     * each file's parent path by exact string equality.
     */
    private String folderPathFilter = "";
    String keyword = "";

    /**
     * Bumped by each setSort and applyFilter. ApplySortedRunnable drops any result whose id no
     * longer matches, so only the newest sort or filter is applied.
     */
    int requestId;

    AudioPlayerView player;
    /**
     * Index in audioList of the row whose menu_layout was last tapped, or -1; reset whenever
     * audioList is refilled because old indexes no longer line up.
     */
    public int playingPosition;


    private AudioFolderPopup folderPopup;

    private OnFilterListener filterListener;

    public static SelectFileScanFragment newInstance(boolean isShowSelect) {
        SelectFileScanFragment fragment = new SelectFileScanFragment();
        Bundle args = new Bundle();
        args.putBoolean("isShowSelect", isShowSelect);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Reports the current folder to the listener. The all-audio entry, or no entry at all before
     * the scan, is reported with the flag true.
     */
    private void updateFolderTitle() {
        if (filterListener == null) return;

        AudioFolderBean folder = findSelectedFolder();
        if (folder == null || folder.isAllAudio()) {
            filterListener.onFilterChanged("所有音频", true);
            return;
        }

        filterListener.onFilterChanged(folder.getFolderName(), false);
    }

    /**
     * Groups allAudios by parent directory. For /a/x.mp3, /a/y.mp3 and /b/z.mp3 the counter holds
     * /a=2 and /b=1, giving the all-audio entry with 3, then a with 2, then b with 1. Files with
     * no path or no parent count only toward the all-audio total.
     */
    private void buildFolderList() {
        folders.clear();

        Map<String, Integer> counter = new HashMap<>();
        for (AudioInfoBean info : allAudios) {
            String folderPath = getFolderPathOf(info);
            if (FileUtils.isEmpty(folderPath)) {
                continue;
            }

            Integer count = counter.get(folderPath);
            counter.put(folderPath, count == null ? 1 : count + 1);
        }

        List<AudioFolderBean> groups = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counter.entrySet()) {
            String folderPath = entry.getKey();
            groups.add(new AudioFolderBean(
                    folderDisplayName(folderPath),
                    folderPath,
                    entry.getValue(),
                    false
            ));
        }

        // HashMap order is arbitrary, so groups are sorted by name, then by full path so that
        // same-named folders such as /a/music and /b/music keep a fixed order.
        Collections.sort(groups, new Comparator<AudioFolderBean>() {
            @Override
            public int compare(AudioFolderBean a, AudioFolderBean b) {
                int result = a.getFolderName().compareToIgnoreCase(b.getFolderName());
                if (result != 0) {
                    return result;
                }

                return a.getFolderPath().compareToIgnoreCase(b.getFolderPath());
            }
        });

        // The all-audio entry always goes first, which is what findSelectedFolder relies on when
        // it falls back to index 0.
        folders.add(new AudioFolderBean("全部音频", "", allAudios.size(), true));
        folders.addAll(groups);
    }

    /**
     * Filters and sorts on the calling thread, so folder and keyword changes show their result at
     * once.
     */
    private void applyFilter() {
        if (audioList == null) {
            audioList = new ArrayList<>();
        }

        List<AudioInfoBean> filtered = filterAudios();
        MediaSorter.sort(filtered, sortMode, sortDesc);

        audioList.clear();
        audioList.addAll(filtered);
        // Bumping the id makes any SortAndPostThread still running from an earlier setSort drop
        // its result, which would otherwise replace this newer filter.
        requestId++;
        playingPosition = -1;
        updateFolderTitle();
        updateEmptyView();

        if (adapter != null) {
            adapter.setKeyword(keyword);
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * The empty view stays hidden while the scan is pending or the loading layout shows, so an
     * empty list during loading is not shown as having no results.
     */
    final void updateEmptyView() {
        if (emptyLayout == null || audioList == null) {
            return;
        }

        if (!scanned || (loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE)) {
            emptyLayout.setVisibility(View.GONE);
            return;
        }

        emptyLayout.setVisibility(audioList.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * A null selection leaves the filter unchanged. Scrolling to the top is needed because the old
     * position may lie past the end of the new list.
     */
    private void onFolderSelected(AudioFolderBean folder) {
        if (folder == null) {
            return;
        }

        folderPathFilter = folder.isAllAudio() ? "" : folder.getFolderPath();
        applyFilter();
        recyclerView.scrollToPosition(0);
    }

    private List<AudioInfoBean> filterAudios() {
        List<AudioInfoBean> result = new ArrayList<>();
        if (allAudios == null) {
            return result;
        }

        for (AudioInfoBean info : allAudios) {
            if (matchesFolder(info) && matchesKeyword(info)) {
                result.add(info);
            }
        }

        return result;
    }

    private boolean containsIgnoreCase(String value, String lowerKeyword) {
        return value != null && value.toLowerCase().contains(lowerKeyword);
    }

    /**
     * Returns null only when no folders exist yet. An empty filter picks the all-audio entry,
     * otherwise the entry with the same path; a path no longer listed falls back to the first
     * entry.
     */
    private AudioFolderBean findSelectedFolder() {
        if (folders == null || folders.size() == 0) {
            return null;
        }

        for (AudioFolderBean folder : folders) {
            if (FileUtils.isEmpty(folderPathFilter) && folder.isAllAudio()) {
                return folder;
            }
            if (folderPathFilter.equals(folder.getFolderPath())) {
                return folder;
            }
        }

        return folders.get(0);
    }

    /**
     * Returns an empty string for a missing path or a path with no parent, such as a bare file
     * name; callers treat that as no folder.
     */
    private String getFolderPathOf(AudioInfoBean info) {
        if (info == null || FileUtils.isEmpty(info.getPath())) {
            return "";
        }

        File parent = new File(info.getPath()).getParentFile();
        return parent == null ? "" : parent.getAbsolutePath();
    }

    /**
     * File.getName of the root path "/" is empty, so the full path "/" is shown instead.
     */
    private String folderDisplayName(String folderPath) {
        if (FileUtils.isEmpty(folderPath)) {
            return "未知文件夹";
        }

        String displayName = new File(folderPath).getName();
        return FileUtils.isEmpty(displayName) ? folderPath : displayName;
    }

    private boolean matchesFolder(AudioInfoBean info) {
        if (FileUtils.isEmpty(folderPathFilter)) {
            return true;
        }

        String folderPath = getFolderPathOf(info);
        return folderPathFilter.equals(folderPath);
    }

    /**
     * Case-insensitive substring match on display name, title or path. With keyword "Rock", a
     * title "My ROCK Song" lowers to "my rock song", which contains "rock" and matches; an empty
     * keyword matches every file.
     */
    private boolean matchesKeyword(AudioInfoBean info) {
        if (FileUtils.isEmpty(keyword)) {
            return true;
        }

        String lowerKeyword = keyword.toLowerCase();
        String displayName = info.getDisplayName();
        String title = info.getTitle();
        String path = info.getPath();

        return containsIgnoreCase(displayName, lowerKeyword)
                || containsIgnoreCase(title, lowerKeyword)
                || containsIgnoreCase(path, lowerKeyword);
    }

    /**
     * Marks the row with this path by passing it to the adapter, then redraws the whole list.
     */
    public void setPlayingPath(String path) {
        if (adapter != null) {
            adapter.setSelectedPath(path);
            adapter.notifyDataSetChanged();
        }
    }

    public void updateSelectionMap(LinkedHashMap selectedMap) {
        if (adapter != null) {
            adapter.setSelectedItems(selectedMap);
            adapter.notifyDataSetChanged();
        }
    }
    public void setFilterListener(OnFilterListener listener) {
        filterListener = listener;
    }

    public void setPlayer(AudioPlayerView player) {
        this.player = player;
    }

    /**
     * Works as a toggle: if the popup is already showing, this call only dismisses it. It does
     * nothing while detached or before the scan has built folders. The popup gets a copy of
     * folders, so a later rebuild does not alter the list it was given.
     */
    public void showFolderPopup() {
        Activity activity = getActivity();
        if (activity == null || folders.size() == 0) {
            return;
        }

        if (folderPopup != null && folderPopup.isShowing()) {
            folderPopup.dismiss();
            return;
        }

        folderPopup = new AudioFolderPopup(
                activity,
                new ArrayList<>(folders),
                folderPathFilter,
                new AudioFolderPopup.OnFolderSelectListener() {
                    @Override
                    public void onFolderSelected(AudioFolderBean folderBean) {
                        SelectFileScanFragment.this.onFolderSelected(folderBean);
                    }
                }
        );
        // Undoes the dim and clears the field however the popup closes, so the next call opens a
        // fresh popup.
        folderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowDimmer.restoreWindow(activity);
                folderPopup = null;
            }
        });

        WindowDimmer.dimWindow(activity);
        folderPopup.showWithAnimation(activity.getWindow().getDecorView());
    }

    /**
     * Only the sort moves to a background thread; filtering still runs here. Before the scan
     * finishes the new mode is only stored, and the handler uses it for the first list.
     */
    public void setSort(int sortMode, boolean sortDesc) {
        this.sortMode = sortMode;
        this.sortDesc = sortDesc;

        if (!scanned || allAudios == null) {
            return;
        }

        // The id is captured before the thread starts; ApplySortedRunnable compares it with the
        // fragment's requestId, so any later setSort or applyFilter causes this result to be
        // dropped.
        int currentRequestId = ++requestId;
        List<AudioInfoBean> filteredAudios = filterAudios();
        new SortAndPostThread(this, filteredAudios, currentRequestId).start();
    }




    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            showSelect = getArguments().getBoolean("isShowSelect", false);
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        // Views are looked up before loadAudios starts so setupList, reached later through the
        // handler, finds them set.
        View view = inflater.inflate(R.layout.fragment_select_audio_tab1, container, false);

        searchEdit = view.findViewById(R.id.search_edit);
        listLayout = view.findViewById(R.id.list_layout);
        loadingLayout = view.findViewById(R.id.loading_layout);

        clearLayout = view.findViewById(R.id.clear_layout);
        clearIcon = view.findViewById(R.id.clear_icon);

        recyclerView = view.findViewById(R.id.recycler_view);

        emptyLayout = view.findViewById(R.id.empty_layout);
        emptyLayout.setVisibility(View.GONE);

        loadingLayout.setVisibility(View.VISIBLE);
        loadAudios();
        return view;
    }

    /**
     * Dismissing here fires the popup's dismiss listener; the window is restored again anyway so
     * no dim outlasts the view.
     */
    @Override
    public void onDestroyView() {
        if (folderPopup != null && folderPopup.isShowing()) {
            folderPopup.dismiss();
        }
        folderPopup = null;
        if (getActivity() != null) {
            WindowDimmer.restoreWindow(getActivity());
        }
        super.onDestroyView();
    }
    public void dismissFolderPopup() {
        if (folderPopup != null && folderPopup.isShowing()) {
            folderPopup.dismiss();
        }
        folderPopup = null;
    }

    /**
     * Called from the handler once the scan is done and needs the views from onCreateView. Each
     * call builds a new adapter and adds the search and click listeners again.
     */
    public void setupList() {
        loadingLayout.setVisibility(View.GONE);
        listLayout.setVisibility(View.VISIBLE);

        if (audioList == null) {
            audioList = new ArrayList<>();
        }
        updateFolderTitle();
        updateEmptyView();

        adapter = new SelectAudioAdapter(context, audioList, showSelect);
        adapter.setKeyword(keyword);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new SelectAudioAdapter.AudioItemListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Any playback is stopped first. A tap on menu_layout of the row already playing
                // then only stops it.
                if (player.isPlaying()) {
                    player.stop();
                    // 点击正在播放的播放按钮，则停止播放
                    if (v.getId() == R.id.menu_layout && playingPosition == position) {
                        return;
                    }
                }

                AudioInfoBean audioInfoBean = audioList.get(position);
                // item_layout builds params in select mode and plays otherwise; menu_layout
                // records the row as playing and passes this class name to applyName; check_layout
                // always builds params.
                if (v.getId() == R.id.item_layout) {
                    if (showSelect) {
                        player.buildParams(audioInfoBean);
                    } else {
                        player.play(audioInfoBean);
                    }
                } else if (v.getId() == R.id.menu_layout) {
                    playingPosition = position;
                    player.applyName(audioInfoBean, SelectFileScanFragment.class.getName());
                } else if (v.getId() == R.id.check_layout) {
                    player.buildParams(audioInfoBean);
                }
            }

        });


        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke refilters at once; clearing the text empties keyword, so
                // applyFilter shows the whole folder again.
                keyword = s.toString();
                if (s.length() > 0) {
                    clearLayout.setVisibility(View.VISIBLE);
                } else {
                    clearLayout.setVisibility(View.GONE);
                }
                applyFilter();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done only hides the keyboard, since filtering already happened as the text
                // changed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which hides the clear button and
                // refilters.
                searchEdit.setText("");
            }
        });


    }





    /**
     * The query runs on a new thread and only its result comes back through handler, so the
     * fragment's lists are changed only on the handler's thread.
     */
    public void loadAudios() {
        scanned = false;
        new Thread() {
            @Override
            public void run() {
                super.run();
                List<AudioInfoBean> list = MediaUtils.queryAudioFiles(context, null, null);
                Message message = new Message();
                message.what = 0;
                message.obj = list;
                // The handler ignores what and checks only that obj is a List.
                handler.sendMessage(message);
            }
        }.start();
    }


    /**
     * The no-argument constructor binds it to the Looper of the thread that creates the fragment.
     * A result that is not a List still sets scanned and calls setupList, leaving the lists
     * unchanged.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.obj instanceof List) {

                allAudios.clear();
                allAudios.addAll((List<AudioInfoBean>) msg.obj);
                buildFolderList();

                audioList = filterAudios();
                MediaSorter.sort(audioList, sortMode, sortDesc);
                playingPosition = -1;
            }
            scanned = true;
            setupList();
        }
    };

    /**
     * Receives the folder title and whether it is the all-audio entry whenever the filter or the
     * list changes.
     */
    public interface OnFilterListener {
        void onFilterChanged(String title, boolean isAll);
    }
}
