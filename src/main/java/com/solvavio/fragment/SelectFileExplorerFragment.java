/*
 * Browses external storage one folder at a time, showing the current folder's subfolders and audio
 * files, with an up row at index 0 in every folder below the root. loadRootFiles lists the storage
 * root on a background thread and then posts to handler. The handler's handleMessage calls
 * showFileList, which installs the adapter, the scroll tracking and the taps; when storage isn't
 * mounted the post happens at once and the empty view appears. Folder taps refill fileList in
 * place through listAudioFiles, saving the root list's scroll position on the way down and
 * restoring it on return. Other taps go to the AudioPlayerView given through setPlayer.
 */
package com.solvavio.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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

import com.solvavio.adapter.SelectFileExplorerAdapter;
import com.solvavio.audiocut.MyApplication;
import com.solvavio.audiocut.R;
import com.solvavio.bean.ExplorerFileInfoBean;
import com.solvavio.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import app.callback.AudioPlayerView;

import app.media.MediaUtils;
import app.media.RegexUtils;

public class SelectFileExplorerFragment extends Fragment {
    /**
     * Storage root, assigned on the background thread in loadRootFiles; isRootDir and the relative
     * path shown in the title compare against it.
     */
    File rootDir;
    TextView titleView;
    /**
     * Filled on the background thread and read by showFileList after the message; from then on it
     * is cleared and refilled in place, so the adapter keeps the same object.
     */
    List<ExplorerFileInfoBean> fileList;
    RecyclerView recyclerView;
    SelectFileExplorerAdapter adapter;
    LinearLayout emptyView;
    File selectedDir;
    AudioPlayerView player;
    public int selectedPosition;
    private boolean showSelect;
    /**
     * Scroll state of the root list, saved when leaving the root for a first-level folder and
     * reapplied when coming back to the root.
     */
    int savedOffset, savedPosition;
    /**
     * Position and top offset of the first visible row, updated by the scroll listener on each
     * scroll-state change.
     */
    int scrollTop, scrollPosition;
    /**
     * Built without a Looper argument, so it uses the Looper of the thread that creates the
     * fragment; any message, whatever its what value, runs showFileList.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showFileList();
        }
    };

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
        View view = inflater.inflate(R.layout.fragment_select_music_file_from_phone_explorer, container, false);
        titleView = view.findViewById(R.id.tv_exp_storage);
        Button btnUpDir = view.findViewById(R.id.btn_cut);
        Button btnSelectFromList = view.findViewById(R.id.btn_go);
        CardView historyCard = view.findViewById(R.id.choose_from_all);
        recyclerView = view.findViewById(R.id.rcv_music_file_lib);
        emptyView = view.findViewById(R.id.empty_music_view);
        loadRootFiles();
        return view;
    }

    /**
     * True only in the MEDIA_MOUNTED state; storage mounted read-only is treated as not mounted.
     */
    public boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * When fileList has rows, creates the adapter over that list, adds the scroll tracking and
     * wires the taps.
     */
    public void showFileList() {
        // the list stays unset when external storage is not mounted
        if (fileList == null || fileList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            titleView.setText("/内部存储");
            adapter = new SelectFileExplorerAdapter(getContext(), fileList, showSelect);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(adapter);
            // Saves the first attached child's position and offset each time scrolling starts or
            // stops.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (recyclerView.getLayoutManager() != null) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) SelectFileExplorerFragment.this.recyclerView.getLayoutManager();
                        View firstView = layoutManager.getChildAt(0);
                        if (firstView != null) {
                            scrollTop = firstView.getTop();
                            scrollPosition = layoutManager.getPosition(firstView);
                        }

                    }
                }
            });
            adapter.setClickListener(new SelectFileExplorerAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // 进入文件夹
                    if (view.getId() == R.id.folder_layout) {
                        selectedDir = new File(fileList.get(position).getPath());
                        // Removing the root path string gives the path shown: with root
                        // "/storage/emulated/0" and folder "/storage/emulated/0/Music/Pop" the
                        // title reads "/内部存储/Music/Pop". At the root the relative part is empty.
                        String relativePath = selectedDir.getPath().replace(rootDir.getAbsolutePath(), "");
                        titleView.setText("/内部存储" + relativePath);
                        // The title is set above this check, so it changes even when the folder
                        // can't be opened.
                        if (selectedDir != null && selectedDir.exists() && selectedDir.isDirectory()) {
                            List<ExplorerFileInfoBean> data = SelectFileExplorerFragment.this.listAudioFiles(selectedDir, MyApplication.audioExtensions);
                            // The root gets no up row; every deeper folder gets one at index 0
                            // pointing to its parent.
                            if (!isRootDir(selectedDir)) {
                                ExplorerFileInfoBean upFileInfo = new ExplorerFileInfoBean();
                                upFileInfo.setPath(selectedDir.getParentFile().getAbsolutePath());
                                data.add(0, upFileInfo);

                                // Going from the root into a first-level folder saves the root
                                // list's last scroll state before the rows are replaced.
                                if (isRootDir(selectedDir.getParentFile())) {
                                    savedOffset = scrollTop;
                                    savedPosition = scrollPosition;
                                }
                            }
                            fileList.clear();
                            fileList.addAll(data);

                            // Coming back to the root reapplies that saved position and offset.
                            if (isRootDir(selectedDir) && recyclerView.getLayoutManager() != null) {
                                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                                layoutManager.scrollToPositionWithOffset(savedPosition, savedOffset);
                            }
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }

                    // Every non-folder tap first stops playback. A repeat play tap on the row
                    // already selected ends here, acting as a stop toggle.
                    if (player.isPlaying()) {
                        player.stop();
                        if (view.getId() == R.id.play_layout && selectedPosition == position) {
                            return;
                        }
                    }
                    ExplorerFileInfoBean fileInfo = fileList.get(position);

                    // Play taps always go to applyName. Item and select taps go to buildParams in
                    // select mode and to play otherwise.
                    if (view.getId() == R.id.play_layout) {
                        selectedPosition = position;
                        player.applyName(fileInfo, SelectFileExplorerFragment.class.getName());
                    } else if (showSelect && (view.getId() == R.id.select_layout || view.getId() == R.id.attr_music_item)) {
                        player.buildParams(fileInfo);
                    } else if (view.getId() == R.id.attr_music_item || view.getId() == R.id.select_layout) {        // 无需选择时的单击
                        player.play(fileInfo);
                    }
                }
            });
        }
    }

    /**
     * Compares absolute path strings, so the same folder reached under another spelling doesn't
     * count; a missing or non-directory file is never the root.
     */
    public boolean isRootDir(File dir) {
        return dir.exists() && dir.isDirectory() && dir.getAbsolutePath().equals(rootDir.getAbsolutePath());
    }

    /**
     * Lists one level of dir only. The filter keeps every entry that isn't a file, folders
     * included. It keeps files whose lowercased last suffix is a pipe-delimited token in
     * extensions and rejects files whose names have no dot. When listFiles gives null, the result
     * is an empty list.
     */
    public List<ExplorerFileInfoBean> listAudioFiles(File dir, String extensions) {
        List<ExplorerFileInfoBean> list = new ArrayList<>();
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isFile()) {
                    if (!pathname.getName().contains(".")) {
                        return false;
                    }
                    String suffix = RegexUtils.extractLastGroup(".*\\.(.*)", pathname.getName());
                    if (FileUtils.isNotEmpty(suffix)) {
                        suffix = suffix.toLowerCase();
                    }
                    // Pipes bound the token: "Track.OGG" becomes "ogg" and matches only if "|ogg|"
                    // is present.
                    return extensions.contains("|" + suffix + "|");
                }
                return true;
            }
        });
        if (files != null) {
            for (File file : files) {
                // Hidden entries, such as names starting with a dot on Android, are dropped after
                // filtering.
                if (file.isHidden()) {
                    continue;
                }
                ExplorerFileInfoBean fileInfo = new ExplorerFileInfoBean();
                boolean isFile = file.isFile();
                fileInfo.setFile(isFile);
                if (isFile) {
                    // Files get sortByFile 0 and every other entry 1, which the comparator below
                    // uses to put folders first.
                    fileInfo.setSortByFile(0);
                    // A metadata failure leaves the duration at 0, and the file is still listed.
                    fileInfo.setDuration(MediaUtils.getMetadataDuration(file.getPath()));
                } else {
                    fileInfo.setSortByFile(1);
                }
                fileInfo.setPath(file.getAbsolutePath());
                fileInfo.setAddDate(file.lastModified());

                if (isFile) {// 如果是文件
                    String suffix = RegexUtils.extractLastGroup(".*\\.(.*)", file.getName());
                    // Greedy matching splits at the last dot: "live.set.mp3" gives title
                    // "live.set" and suffix "mp3".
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
            // Because the comparator returns o2 - o1, folders come before files. Within each
            // group, names are ordered by a Chinese-locale Collator on getDisplayNameNoSuffix.
            if (list.size() > 0) {
                Collator collator = Collator.getInstance(Locale.CHINA);
                Collections.sort(list, new Comparator<ExplorerFileInfoBean>() {
                    @Override
                    public int compare(ExplorerFileInfoBean o1, ExplorerFileInfoBean o2) {
                        if (o1.getSortByFile() != o2.getSortByFile()) {
                            return o2.getSortByFile() - o1.getSortByFile();
                        }
                        return collator.compare(o1.getDisplayNameNoSuffix(), o2.getDisplayNameNoSuffix());
                    }
                });
            }
        }
        return list;
    }

    /**
     * Both branches post the same empty message. On the mounted path, rootDir and fileList are
     * assigned before the post, so showFileList sees them.
     */
    public void loadRootFiles() {
        if (isExternalStorageMounted()) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    rootDir = Environment.getExternalStorageDirectory();
                    fileList = listAudioFiles(rootDir, MyApplication.audioExtensions);
                    handler.sendEmptyMessage(0);
                }
            }.start();
        } else {
            handler.sendEmptyMessage(0);
        }
    }

    /** The host hands in the player that the rows' play, select and item taps go to, as it does for the other tabs. */
    public void setPlayer(AudioPlayerView player) {
        this.player = player;
    }
}
