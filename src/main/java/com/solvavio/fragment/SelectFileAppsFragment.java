/*
 * Shows six music-app download folders as root rows. Tapping a root replaces the rows with every
 * matching audio file found anywhere below that folder, flattened into one sorted list.
 * onCreateView inflates the layout and calls loadAppList. loadAppList fills fileList and rootList
 * with the same root beans, puts the adapter over fileList, tracks scrolling and wires row taps.
 * Folder taps change fileList in place and call notifyDataSetChanged, so the adapter keeps the
 * same list object; buildFileList and listMatchingFiles do the file-system work. Play, select and
 * item taps go to the AudioPlayerView, which setPlayer must supply before any such tap.
 */
package com.solvavio.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.toast.ToastUtils;
import com.solvavio.adapter.SelectFileAppsAdapter;
import com.solvavio.audiocut.MyApplication;
import com.solvavio.audiocut.R;
import com.solvavio.bean.AppsFileInfoBean;
import com.solvavio.util.FileUtils;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import app.callback.AudioPlayerView;

import app.media.MediaUtils;
import app.media.RegexUtils;

public class SelectFileAppsFragment extends Fragment {
    /**
     * scrollPosition and scrollTop hold the adapter position and top pixel offset of the first
     * visible row, saved on each scroll-state change and used to reposition the list when going
     * back to the roots.
     */
    int scrollPosition;
    int scrollTop;
    /**
     * Root rows kept apart from fileList, so they can be copied back after fileList has been
     * overwritten with a folder's contents.
     */
    List<AppsFileInfoBean> rootList;
    TextView titleView;
    /**
     * The list object the adapter holds; it is cleared and refilled rather than replaced, so every
     * change shows after notifyDataSetChanged.
     */
    List<AppsFileInfoBean> fileList;
    RecyclerView recyclerView;
    SelectFileAppsAdapter adapter;
    LinearLayout emptyView;
    File currentDir;
    int savedOffset = 0;
    AudioPlayerView player;
    /**
     * Position of the row whose menu was last tapped; tapping that same menu again while playing
     * only stops playback.
     */
    public int selectedPosition;
    /**
     * Read from the "isShowSelect" argument in onCreate; when true, item and check taps go to
     * buildParams instead of play.
     */
    private boolean showSelect;

    int savedPosition;

    /**
     * Walks dir recursively and returns each non-directory entry whose lowercased extension
     * appears as a pipe-delimited token in extensions. With extensions "|mp3|flac|", "Song.MP3"
     * gives "MP3", lowered to "mp3", and "|mp3|" is found, so it is kept; "notes.txt" is dropped.
     * Directories are never added themselves, and a name without any dot is skipped.
     */
    public static List<File> listMatchingFiles(File dir, String extensions) {
        List<File> files = new ArrayList<>();
        if (dir.isDirectory()) {
            // listFiles returns null when the directory can't be read, and that case adds nothing.
            File[] fileArr = dir.listFiles();
            if (fileArr != null) {
                for (File file : fileArr) {
                    files.addAll(SelectFileAppsFragment.listMatchingFiles(file, extensions));
                }
            }
        } else {
            String name = dir.getName();
            if (name.contains(".")) {
                // The greedy .* makes the capture the text after the last dot, so "a.b.flac" gives
                // "flac".
                String substring = RegexUtils.extractLastGroup(".*\\.(.*)", name);
                if (FileUtils.isNotEmpty(substring)) {
                    substring = substring.toLowerCase();
                }

                // Wrapping the suffix in pipes stops partial matches: "mp" is not found inside
                // "|mp3|".
                if (extensions.contains("|" + substring + "|")) {
                    files.add(dir);
                }
            }
        }
        return files;
    }

    /**
     * Each row is {title, path passed to FileUtils.resolveDirPath}. Rows pair by index with imageIds,
     * so both arrays must keep the same length and order.
     */
    String[][] appRoots = new String[][]{{"QQ音乐", "qqmusic/song"}, {"网易云音乐", "netease/cloudmusic/music"}, {"QQ浏览器", "QQBrowser/音乐"},
            {"酷狗音乐", "kgmusic"}, {"酷我音乐", "KuwoMusic/music"}, {"咪咕音乐", "12530/download"}};
    int[] imageIds = new int[]{R.mipmap.file_qq, R.mipmap.file_163, R.mipmap.file_qq_br, R.mipmap.file_kugou, R.mipmap.file_kuwo, R.mipmap.file_migu};

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            showSelect = getArguments().getBoolean("isShowSelect", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = getContext();
        View view = inflater.inflate(R.layout.fragment_select_music_file_from_phone, container, false);
        titleView = view.findViewById(R.id.tv_exp_storage);
        Button btnUpDir = view.findViewById(R.id.btn_cut);
        Button btnSelectFromList = view.findViewById(R.id.btn_go);
        CardView chooseCard = view.findViewById(R.id.choose_from_all);
        recyclerView = view.findViewById(R.id.rcv_music_file_lib);
        emptyView = view.findViewById(R.id.empty_music_view);
        // Must come after the views are looked up, since loadAppList writes to titleView,
        // emptyView and recyclerView.
        loadAppList();
        return view;
    }

    /**
     * Builds one root bean per appRoots row, with index j pairing it with its icon in imageIds.
     * Each bean goes into both fileList and rootList. The method then installs the adapter, the
     * scroll tracking and the tap handling.
     */
    public void loadAppList() {
        fileList = new ArrayList<>();
        rootList = new ArrayList<>();
        int j = 0;
        for (String[] appRoot : appRoots) {
            AppsFileInfoBean fileInfo = new AppsFileInfoBean();
            fileInfo.setFile(false);
            fileInfo.setTitle(appRoot[0]);
            fileInfo.setAppRoot(true);
            fileInfo.setImageId(imageIds[j]);
            // A folder that doesn't exist still gets a row, only without a modification time;
            // tapping it shows the not-found toast.
            fileInfo.setPath(FileUtils.resolveDirPath(appRoot[1]));
            File file = new File(FileUtils.resolveDirPath(appRoot[1]));
            if (file.exists()) {
                fileInfo.setAddDate(file.lastModified());
            }
            fileList.add(fileInfo);
            rootList.add(fileInfo);
            j++;
        }
        if (fileList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            titleView.setText("/应用列表");
            // The adapter is given fileList itself, so later in-place edits of that list appear
            // after notifyDataSetChanged.
            adapter = new SelectFileAppsAdapter(getContext(), fileList, showSelect);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(adapter);
            // Whenever scrolling starts or stops, the first attached child's position and top
            // offset are saved.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (recyclerView.getLayoutManager() != null) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) SelectFileAppsFragment.this.recyclerView.getLayoutManager();
                        View firstView = layoutManager.getChildAt(0);
                        if (firstView != null) {
                            scrollTop = firstView.getTop();
                            scrollPosition = layoutManager.getPosition(firstView);
                        }

                    }
                }
            });
            adapter.setOnItemClickListener(new SelectFileAppsAdapter.FileAppsItemListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // 进入文件夹
                    if (view.getId() == R.id.folder_layout) {
                        AppsFileInfoBean fileInfo = fileList.get(position);
                        // Root rows open their folder. Any row not flagged as an app root, such as
                        // the parent entry added below, brings back the root list.
                        if (fileInfo.isAppRoot) {
                            currentDir = new File(fileInfo.getPath());
                            if (currentDir != null && currentDir.exists() && currentDir.isDirectory()) {
                                // Holds only matching files from the whole subtree, with no
                                // subfolder rows, because listMatchingFiles adds no directories.
                                List<AppsFileInfoBean> data = buildFileList(currentDir, MyApplication.audioExtensions);
                                // The count is taken before the parent entry is inserted: with 12
                                // matching files the title ends in "共12个" while the list holds 13
                                // rows.
                                titleView.setText("/" + fileInfo.getTitle() + " 共" + data.size() + "个");
                                // Unlike the root beans, this row gets no setAppRoot(true), title
                                // or file flag; only the parent path and the app's icon are set.
                                AppsFileInfoBean parentEntry = new AppsFileInfoBean();
                                parentEntry.setPath(currentDir.getParentFile().getAbsolutePath());
                                parentEntry.setImageId(fileInfo.getImageId());
                                data.add(0, parentEntry);
                                fileList.clear();
                                fileList.addAll(data);
                            } else {
                                ToastUtils.show("未找到此应用的目录");
                            }
                        } else {
                            titleView.setText("/应用列表");
                            fileList.clear();
                            fileList.addAll(rootList);

                            if (recyclerView.getLayoutManager() != null) {
                                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                                // Uses the position and offset last saved by the scroll listener,
                                // which come from the most recent scroll and may come from inside
                                // the folder.
                                layoutManager.scrollToPositionWithOffset(scrollPosition, scrollTop);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        return;
                    }

                    // Every non-folder tap first stops current playback. A repeat menu tap on the
                    // row already selected ends here, so it works as a stop toggle.
                    if (player.isPlaying()) {
                        player.stop();
                        if (view.getId() == R.id.menu_layout && selectedPosition == position) {
                            return;
                        }
                    }
                    AppsFileInfoBean fileInfo = fileList.get(position);

                    // Menu taps always go to applyName. Item and check taps go to buildParams in
                    // select mode and to play otherwise.
                    if (view.getId() == R.id.menu_layout) {
                        selectedPosition = position;
                        player.applyName(fileInfo, SelectFileAppsFragment.class.getName());
                    } else if (showSelect && (view.getId() == R.id.check_layout || view.getId() == R.id.item_layout)) {
                        player.buildParams(fileInfo);
                    } else if (view.getId() == R.id.item_layout || view.getId() == R.id.check_layout) {        // 无需选择时的单击
                        player.play(fileInfo);
                    }
                }
            });
        }
    }

    // 构建目录下的文件列表
    public List<AppsFileInfoBean> buildFileList(File dir, String extensions) {
        // Turns the flattened matches into beans, skipping hidden files. Files get sortByFile 0
        // and any other entry gets 1.
        List<AppsFileInfoBean> list = new ArrayList<>();
        List<File> files = listMatchingFiles(dir, extensions);
        for (File file : files) {
            if (file.isHidden()) {
                continue;
            }
            AppsFileInfoBean fileInfo = new AppsFileInfoBean();
            boolean isFile = file.isFile();
            fileInfo.setFile(isFile);
            if (isFile) {
                fileInfo.setSortByFile(0);
                // Any failure reading metadata, including a non-numeric duration, leaves the
                // duration at 0. METADATA_KEY_DURATION is given in milliseconds.
                fileInfo.setDuration(MediaUtils.getMetadataDuration(file.getPath()));
            } else {
                fileInfo.setSortByFile(1);
            }
            fileInfo.setPath(file.getAbsolutePath());
            fileInfo.setAddDate(file.lastModified());

            if (isFile) {// 如果是文件
                // The suffix is the text after the last dot and the title the text before it:
                // "live.set.mp3" gives suffix "mp3" and title "live.set".
                String suffix = RegexUtils.extractLastGroup(".*\\.(.*)", file.getName());
                fileInfo.setTitle(RegexUtils.extractLastGroup("(.*)\\.", file.getName()));
                if (FileUtils.isNotEmpty(suffix)) {
                    fileInfo.setSuffix(suffix);
                }
                fileInfo.setSize(file.length());
            } else {// 目录或其他类型文件
                fileInfo.setTitle(file.getName());
            }

            fileInfo.setDisplayName(file.getName());
            list.add(fileInfo);
        }
        // Because the comparator returns o2 - o1, entries with sortByFile 1 come before files with
        // 0. Within each group, names are ordered by a Chinese-locale Collator on
        // getDisplayNameNoSuffix.
        if (list.size() > 0) {
            Collator collator = Collator.getInstance(Locale.CHINA);
            Collections.sort(list, new Comparator<AppsFileInfoBean>() {
                @Override
                public int compare(AppsFileInfoBean o1, AppsFileInfoBean o2) {
                    if (o1.getSortByFile() != o2.getSortByFile()) {
                        return o2.getSortByFile() - o1.getSortByFile();
                    }
                    return collator.compare(o1.getDisplayNameNoSuffix(), o2.getDisplayNameNoSuffix());
                }
            });
        }
        return list;
    }

    /** The host hands in the player that the rows' play, select and item taps go to, as it does for the other tabs. */
    public void setPlayer(AudioPlayerView player) {
        this.player = player;
    }
}
