/*
 * Shows the materials of one column as a list and acts on row clicks: play a preview, open the
 * audio editor, or save a copy to the audio folder. When a row's file is not on disk yet, the
 * click starts a download through DownloadUrlCallback, ResourceDownloadCallback and
 * DownloadCompleteRunnable, which then finishes the same action. Playback goes through the
 * MaterialsPlayerView callback set by the parent page, which reports back through updatePlayState.
 * contents backs the adapter and is indexed by row position throughout, and playingPosition names
 * the row that play-state updates and the play-error dialog act on. The manager and the callback
 * must be set before the view is created.
 */
package com.solvavio.fragment;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.toast.ToastUtils;
import com.huawei.hms.audioeditor.sdk.HAEMaterialsManageFile;
import com.huawei.hms.audioeditor.sdk.LaunchCallback;
import com.huawei.hms.audioeditor.sdk.materials.bean.MaterialsCutContent;
import com.huawei.hms.audioeditor.sdk.materials.network.MaterialsCallBack;
import com.huawei.hms.audioeditor.ui.api.AudioEditorLaunchOption;
import com.huawei.hms.audioeditor.ui.api.AudioInfo;
import com.huawei.hms.audioeditor.ui.api.HAEUIManager;
import com.solvavio.adapter.MaterialsAdapter;
import com.solvavio.audiocut.MyApplication;
import com.solvavio.audiocut.R;
import com.solvavio.bean.MyMaterialsCutContent;
import com.solvavio.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.callback.MaterialsPlayerView;
import dialog.MessageDialog;
import app.media.RegexUtils;

public class MaterialsThirdFragment extends Fragment {
    Context context;
    MyApplication app;

    View rootView;
    LinearLayout loadingView;
    RecyclerView recyclerView;
    MaterialsAdapter adapter;
    List<MyMaterialsCutContent> contents;

    /**
     * Stays -1 until a row is played; updatePlayState and showPlayError index contents with it, so
     * it must name a row before they are called.
     */
    public int playingPosition = -1;
    /**
     * The downloading state is compared only against other states, and the action codes only
     * against DownloadUrlCallback's action, so their shared value 3 does not clash.
     */
    int STATE_DOWNLOADING = 3;
    int ACTION_SAVE = 1;
    int ACTION_EDIT = 2;
    int ACTION_DOWNLOAD = 3;

    /**
     * 父栏目id
     */
    String fatherId;
    /**
     * 子栏目id
     */
    String columnId;

    /**
     * 素材管理
     */
    HAEMaterialsManageFile materialsManager;

    MaterialsPlayerView callback;

    public static MaterialsThirdFragment newInstance(String parentId, String childId) {
        MaterialsThirdFragment fragment = new MaterialsThirdFragment();
        Bundle args = new Bundle();
        args.putString("fatherId", parentId);
        args.putString("columnId", childId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        if (getArguments() != null) {
            fatherId = getArguments().getString("fatherId", "sound_effect");
            columnId = getArguments().getString("columnId", "transitions");
        }
        app = MyApplication.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and list are built once and reused on later view creations; the reused view is
        // detached from its old parent before it is returned.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.materials_third, container, false);
            loadingView = rootView.findViewById(R.id.loading_view);
            recyclerView = rootView.findViewById(R.id.recycler_view);
            loadMaterials();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            try {
                parent.removeView(rootView);
            } catch (Exception ignored) {

            }
        }
        return rootView;
    }

    //获取音频列表
    public void loadMaterials() {
        // The list and adapter start out empty, so clicks and refreshes work while the fetch is
        // still running.
        contents = new ArrayList<>();
        adapter = new MaterialsAdapter(getContext(), contents);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        adapter.setItemListener(new MaterialsAdapter.MaterialsItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                MyMaterialsCutContent contentsBean = contents.get(position);
                // A row whose download is in progress ignores clicks, so the same file is not
                // fetched twice.
                if (contentsBean.isDowning()) {//在下载
                    ToastUtils.show("下载中..");
                    return;
                }
                File file = new File(FileUtils.resolveFilePath(MyApplication.materialsDir, contentsBean.getFileName()));
                // A row without a path gets the expected local path in the materials folder, which
                // play and edit then use.
                if (FileUtils.isEmpty(contentsBean.getPath())) {
                    contentsBean.setPath(file.getAbsolutePath());
                }
                // Play area: if the file exists, clicking the row already playing stops it, and
                // clicking another row stops the current clip and plays this one; otherwise the
                // file is downloaded first and then played.
                if (view.getId() == R.id.top_layout_item_draft_layout || view.getId() == R.id.click_view) {//播放
                    if (file.exists()) {
                        if (callback.isPlaying()) {
                            if (contentsBean.isPlaying()) {//音频正在播放此项
                                callback.stop();
                                return;
                            } else {//其他项正在播放，停止播放当前项
                                callback.stop();
                            }
                        }
                        // playingPosition is set before play so the player's state callbacks
                        // update this row.
                        playingPosition = position;
                        callback.play(contentsBean, MaterialsThirdFragment.this);

                    } else {//下载
                        downloadContent(position, ACTION_DOWNLOAD);
                    }
                } else if (view.getId() == R.id.menu_layout_item_materials_layout) {
                    if (file.exists()) {
                        openEditor(contentsBean);
                    } else {//下载
                        downloadContent(position, ACTION_EDIT);
                    }
                } else if (view.getId() == R.id.action_layout_item_materials_layout) {
                    if (file.exists()) {
                        saveToLocal(contentsBean, position);
                    } else {//下载
                        downloadContent(position, ACTION_SAVE);
                    }
                }
            }
        });
        // Fetches the first page of the column: offset 0, up to 50 items.
        materialsManager.getMaterialsByColumnId(fatherId, columnId, 0, 50, new MaterialsCallBack<List<MaterialsCutContent>>() {
            @Override
            public void onFinish(List<MaterialsCutContent> materialsCutContents) {
                // Each SDK item is copied into a MyMaterialsCutContent, which also carries the
                // row's playing, downloading and saved flags.
                contents.clear();
                for (MaterialsCutContent cutContent : materialsCutContents) {
                    MyMaterialsCutContent content = new MyMaterialsCutContent();
                    content.setPlaying(false);
                    content.setDowning(false);
                    content.setContentId(cutContent.getContentId());
                    content.setContentName(cutContent.getContentName());
                    content.setDuration(cutContent.getDuration());
                    content.setMaterialDuration(cutContent.getMaterialDuration());
                    content.setMaterialSize(cutContent.getMaterialSize());
                    String fileName = cutContent.getFileId();
                    // The suffix defaults to wav when the file id has no dot. Otherwise the
                    // symbols in the pattern are stripped, and the greedy pattern's group keeps
                    // the text after the last dot, so clip.v2.mp3 gives mp3. The local file name
                    // is then the content name plus that suffix.
                    String suffix = "wav";
                    if (FileUtils.isNotEmpty(fileName) && fileName.contains(".")) {
                        fileName = fileName.replaceAll("[`~!@#$%^&*()+=|{}':;',\\\\[\\\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]", "");
                        fileName = RegexUtils.extractLastGroup(".*\\.(.*)", fileName);
                        suffix = fileName;
                    }
                    String name = content.getContentName() + "." + suffix;
                    content.setFileName(name);
                    content.setSuffix(suffix);
                    File file = new File(FileUtils.resolveFilePath(MyApplication.audioDir, content.getFileName()));
                    // A row counts as saved when a file with that name already exists in the audio
                    // folder.
                    content.setSaved(file.exists());
                    contents.add(content);
                }
                loadingView.setVisibility(View.GONE);
                // refreshList posts to the UI thread when this callback is not running on it.
                refreshList();
            }

            @Override
            public void onError(int errorCode) {
                loadingView.setVisibility(View.GONE);
                ToastUtils.show("素材加载失败：" + errorCode);
            }
        });
    }

    public void refreshList() {
        if (null == adapter) {
            return;
        }
        // RecyclerView adapters must be notified on the main thread, so calls from SDK callback
        // threads are posted to it.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            adapter.notifyDataSetChanged();
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Moves the material's local file into the audio folder. The saved and idle flags are set
     * before copying, and the copy counts as done only if the target exists afterwards. The source
     * is then deleted, the timestamp refreshed and the media scanner told so other apps see the
     * file; on failure the saved flag is reset.
     */
    public void saveToLocal(MyMaterialsCutContent content, int position) {
        String filePath = FileUtils.resolveFilePath(MyApplication.audioDir, content.getFileName());
        File file = new File(filePath);
        if (file.exists()) {
            ToastUtils.show("音频已保存，无需重复保存");
            return;
        }
        content.setSaved(true);
        updateDownloadState(MaterialsSecondFragment.STATE_IDLE, position);
        String srcPath = content.getPath();
        FileUtils.copyFile(srcPath, filePath);
        if (file.exists()) {
            FileUtils.deleteFile(srcPath);
            file.setLastModified(System.currentTimeMillis());
            MediaScannerConnection.scanFile(context, new String[]{filePath}, null, null);
            ToastUtils.show("音频[" + content.getContentName() + "]已保存");
            MyApplication.showAudioTab = true;
        } else {
            content.setSaved(false);
            refreshList();
            ToastUtils.show("保存失败！");
        }
    }

    public void downloadContent(int position, int action) {
        MyMaterialsCutContent contentsBean = contents.get(position);
        // The file is saved under the root directory's materials folder using the content name;
        // ResourceDownloadCallback later stores the actual path and name of the downloaded file on
        // the row.
        String saveDirPath = FileUtils.resolveFilePath(FileUtils.rootDir, MyApplication.materialsDir);//文件下载目录
        String saveFileName = contentsBean.getContentName();
        materialsManager.getDownLoadUrlById(contentsBean.getContentId(), new DownloadUrlCallback(this, position, saveDirPath, saveFileName, contentsBean, action));
    }

    public void setMaterialsManager(HAEMaterialsManageFile materialsManager) {
        this.materialsManager = materialsManager;
    }

    public void openEditor(MyMaterialsCutContent contentsBean) {
        ArrayList<AudioInfo> audioInfoList = new ArrayList<>();
        // Sends a single audio to the editor, with menus taken from the application's permission
        // and function codes; exports go to the audio folder, whose directory is ensured first.
        AudioInfo audioInfo = new AudioInfo(contentsBean.getPath());
        audioInfo.setAudioName(contentsBean.getContentName());
        audioInfoList.add(audioInfo);
        AudioEditorLaunchOption option = new AudioEditorLaunchOption.Builder()
                .setCustomMenuList(app.getPermissionCodes())//设置首级菜单
                .setSecondMenuList(app.getFunctionCodes())//设置二级菜单
                .setFilePaths(audioInfoList)
                .setExportPath(FileUtils.ensureDirectory(MyApplication.audioDir)).build();
        try {
            // Launch failures reported by the SDK are shown as a toast with its message, while an
            // IOException from the launch is only printed.
            HAEUIManager.getInstance().launchEditorActivity(context, option, new LaunchCallback() {
                @Override
                public void onFailed(int errorCode, String errorMsg) {
                    Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public void setCallback(MaterialsPlayerView callback) {
        this.callback = callback;
    }

    /**
     * Only the idle and downloading states change the row; any other value just refreshes the
     * list.
     */
    public void updateDownloadState(int state, int position) {
        if (state == MaterialsSecondFragment.STATE_IDLE) {
            contents.get(position).setDowning(false);
        } else if (state == STATE_DOWNLOADING) {
            contents.get(position).setDowning(true);
        }
        refreshList();
    }

    /**
     * Acts on the row at playingPosition, not on a position argument.
     */
    public void updatePlayState(int state) {
        if (state == MaterialsSecondFragment.STATE_IDLE) {
            contents.get(playingPosition).setPlaying(false);
        } else if (state == MaterialsSecondFragment.STATE_PLAYING) {
            contents.get(playingPosition).setPlaying(true);
        }
        refreshList();
    }

    public void showPlayError() {
        // The dialog cannot be cancelled by back or an outside touch. Confirming deletes the
        // playing row's local file, if it is a regular file, and downloads it again with the play
        // action so it plays once the new download completes.
        Dialog messageDialog = new MessageDialog(context, MessageDialog.NORMAL_TYPE).setTitleText("播放错误").setContentText("文件可能未下载完整，是否尝试重新下载？").setConfirmText("下载").setCancelText("取消").setConfirmClickListener(new MessageDialog.DialogClickListener() {
            @Override
            public void onClick(MessageDialog messageDialog) {
                messageDialog.dismiss();
                File file = new File(contents.get(playingPosition).getPath());
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
                downloadContent(playingPosition, ACTION_DOWNLOAD);
            }
        }).setCancelClickListener(new MessageDialog.DialogClickListener() {
            @Override
            public void onClick(MessageDialog messageDialog) {
                messageDialog.dismiss();
            }
        });
        messageDialog.setCancelable(false);
        messageDialog.setCanceledOnTouchOutside(false);
        messageDialog.show();
    }
}
