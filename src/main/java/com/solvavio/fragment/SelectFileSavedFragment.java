/*
 * Lists the supported audio files in the app's audio folder and lets the user play or select them
 * through an AudioPlayerView. loadAudioFiles scans and sorts the folder on a background thread,
 * assigns audioList and signals handler, whose updateView builds the adapter on the main thread.
 * sortFiles re-sorts a copy through FileSortThread, and each call increments loadVersion so
 * ApplySortResult discards results from older calls. highlightPlaying and updateStates only take
 * effect once updateView has created the adapter, and setPlayer must be called before rows are
 * tapped.
 */
package com.solvavio.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvavio.adapter.SelectAudioAdapter;
import com.solvavio.audiocut.MyApplication;
import com.solvavio.audiocut.R;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.callback.AudioPlayerView;

import app.media.MediaSorter;
import app.media.MediaUtils;
import app.media.RegexUtils;

public class SelectFileSavedFragment extends Fragment {

    /**
     * 排序与结果校验
     */
    int sortType = 2;
    /**
     * Both sort settings are read by loadAudioFiles and by FileSortThread when they run; setting
     * them alone does not re-sort anything.
     */
    boolean sortAscending = true;

    /**
     * Incremented by every sortFiles call. With two quick calls getting versions 1 and 2, only
     * version 2's result is applied, whichever thread finishes first.
     */
    int loadVersion = 0;

    public void sortFiles(int type, boolean ascending) {
        sortType = type;
        sortAscending = ascending;

        // Before the first scan finishes there is no list to sort, but the new settings are
        // already stored, so loadAudioFiles uses them when it sorts.
        if (audioList == null) return;

        int thisVersion = ++loadVersion;                       // 新增一个版本
        // The worker sorts this copy, so the list the adapter shows is never reordered off the
        // main thread; ApplySortResult later copies the result back into it.
        List<AudioInfoBean> listCopy = new ArrayList<>(audioList); // 拷贝原列表以免干扰 UI 层
        new com.solvavio.fragment.FileSortThread(this, listCopy, thisVersion).start();
    }

    /**
     * 播放器
     */
     AudioPlayerView player;
    /**
     * 文件列表
     */
    List<AudioInfoBean> audioList;
    /**
     * recyclerView 从适配器
     */
    SelectAudioAdapter adapter;
    /**
     * 是否是选择文件播放
     */
    private boolean showSelect;
    /**
     * 上下文
     */
    Context context;
    /**
     * RecyclerView 相关
     */
    RecyclerView recyclerView;
    LinearLayout emptyView;
    LinearLayout loadingView;

    /**
     * Same argument-based mode flag as SelectFileOtherFragment; onCreate reads it back.
     */
    public static SelectFileSavedFragment newInstance(boolean showSelect) {
        SelectFileSavedFragment fragment = new SelectFileSavedFragment();
        Bundle args = new Bundle();
        args.putBoolean("isShowSelect", showSelect);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            showSelect = getArguments().getBoolean("isShowSelect", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getContext();
        View view = inflater.inflate(R.layout.fragment_select_file_saved, container, false);
        // 实例化 RecyclerView, 空视图, 加载视图
        recyclerView = view.findViewById(R.id.recyclerView2);
        loadingView = view.findViewById(R.id.loading_view);
        emptyView = view.findViewById(R.id.recyclerview_empty);
        // A rescan starts every time the view is created, and the list appears only after the
        // handler receives its message.
        loadAudioFiles();
        return view;
    }

    // 关键：接收更新通知
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any message, whatever its what value, triggers a full view rebuild.
            updateView(); // 数据加载完成，更新 UI
        }
    };

    /**
     * 更新界面
     */
    public void updateView() {
        // The loading view is hidden whether or not files were found.
        loadingView.setVisibility(View.GONE);
        if (audioList.size() == 0) {
            // 显示空图片
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            // 显示列表数据
            adapter = new SelectAudioAdapter(context, audioList, showSelect);
            // Each rebuild makes a new adapter and layout manager, replacing any earlier ones.
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(new SelectAudioAdapter.AudioItemListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Tapping the menu area of the row that is already playing only stops
                    // playback. Any other tap stops playback and then goes on to act on the tapped
                    // row.
                    if (player.isPlaying()) { // 正在播放其它音乐，停止
                        player.stop();
                        // 点击的地方是播放按钮，并且是同一条数据
                        if (view.getId() == R.id.menu_layout && selectedPosition == position) {
                            return;
                        }
                    }
                    // position indexes audioList, the same object the adapter shows;
                    // ApplySortResult refills that object in place and notifies the adapter, so
                    // the indices stay in step.
                    AudioInfoBean audio = audioList.get(position);
                    // A row tap selects or plays depending on showSelect. The check area always
                    // builds parameters.
                    if (view.getId() == R.id.item_layout) {
                        if (showSelect) {
                            // 选择剪辑
                            player.buildParams(audio);
                        } else {
                            // 直接播放
                            selectedPosition = position;
                            player.play(audio);
                        }
                    } else if (view.getId() == R.id.menu_layout) {
                        // The row is recorded as selected before it is handed to applyName along
                        // with this class's name.
                        selectedPosition = position;
                        player.applyName(audio, SelectFileSavedFragment.class.getName());
                    } else if (view.getId() == R.id.check_layout) {
                        player.buildParams(audio);
                    }
                }
            });
        }
    }

    /**
     * 加载文件
     */
    public List<AudioInfoBean> scanAudioFiles() {
        // Returns an empty list when the folder is missing, is not a directory or cannot be
        // listed.
        List<AudioInfoBean> audioList = new ArrayList<>();
        File dir = new File(FileUtils.resolveFilePath(FileUtils.rootDir, MyApplication.audioDir));
        if (dir.exists() && dir.isDirectory()) {
            // 过滤只保留支持的格式文件
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String fileName = file.getName();
                    // 以 . 开头或者没有 . 号的隐藏文件，不能显示
                    if (file.isHidden() || !file.isFile() || !fileName.contains(".")) {
                        return false;
                    }
                    // A file passes only if FileUtils accepts its suffix and the lowercased suffix
                    // is also listed in MyApplication.audioExtensions.
                    String suffix = RegexUtils.extractLastGroup(".*\\.(.*)", file.getName());
                    if (FileUtils.isSupportedSuffix(suffix)) {
                        if (MyApplication.audioExtensions.contains(suffix.toLowerCase())) {
                            return true;
                        }
                    }
                    return false;
                }
            });

            // listFiles returns null when the directory cannot be read; an empty list is returned
            // in that case.
            if (files == null) return audioList;
            for (File file : files) {
                // 循环创建对象
                AudioInfoBean audio = new AudioInfoBean();

                // 设置时长
                // If the metadata cannot be read, the duration stays 0, so that one bad file does
                // not stop the scan.
                audio.setDuration(MediaUtils.getMetadataDuration(file.getPath()));
                // 设置显示名
                audio.setDisplayName(file.getName());
                // 设置名字
                audio.setTitle(RegexUtils.extractLastGroup("(.*)\\.", file.getName()));
                // 设置路径
                audio.setPath(file.getAbsolutePath());
                // 设置添加日期
                audio.setAddDate(file.lastModified());
                // 设置类型
                String suffix = RegexUtils.extractLastGroup(".*\\.(.*)", file.getName());
                if (FileUtils.isSupportedSuffix(suffix)) {
                    audio.setSuffix(suffix);
                }
                // 设置大小
                audio.setSize(file.length());

                // 把音频信息对象添加到集合中
                audioList.add(audio);
            }
        }
        return audioList;
    }

    public void loadAudioFiles() {
        // The scan and the metadata reads run off the main thread. audioList is assigned only
        // after the sorted list is complete, so updateView never sees a half-filled list.
        new Thread() {
            @Override
            public void run() {
                super.run();
                List<AudioInfoBean> scanned = scanAudioFiles();
                // Uses whatever sort settings are in effect when the scan finishes.
                MediaSorter.sort(scanned, sortType, sortAscending);
                audioList = scanned;
                // The message value only signals; the handler rebuilds the whole view.
                handler.sendEmptyMessage(0);//通知 UI 更新
            }
        }.start();
    }

    /**
     * 正在执行的播放或者剪辑
     */
    public int selectedPosition;
    /**
     * Passes the keyword to the adapter as its selected path and redraws every row; before
     * updateView has created an adapter, the call does nothing.
     */
    public void highlightPlaying(String keyword) {
        if (adapter != null) {
            adapter.setSelectedPath(keyword);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 更新某些条目状态
     */
    public void updateStates(LinkedHashMap playItems) {
        // Before the first list is shown, the states are dropped rather than kept for later.
        if (adapter != null) {
            adapter.setSelectedItems(playItems);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Must be called before any row is tapped, because the click listener calls player without a
     * null check.
     */
    public void setPlayer(AudioPlayerView player) {
        this.player = player;
    }

}
