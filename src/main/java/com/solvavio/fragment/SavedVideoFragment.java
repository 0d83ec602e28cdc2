package com.solvavio.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.toast.ToastUtils;
import com.solvavio.adapter.PopupToolsAdapter;
import com.solvavio.adapter.SavedVideoInfoAdapter;
import com.solvavio.audiocut.AudioToVideoActivity;
import com.solvavio.audiocut.MyApplication;
import com.solvavio.audiocut.R;
import com.solvavio.audiocut.SelectFileActivity;
import com.solvavio.audiocut.VideoFormatConvertActivity;
import com.solvavio.audiocut.VideoPlayActivity;
import com.solvavio.audiocut.VideoToAudioActivity;
import com.solvavio.audiocut.VideoToGifActivity;
import com.solvavio.bean.ToolsPopupBean;
import com.solvavio.bean.VideoInfoBean;
import com.solvavio.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import pay.InputDialog;

import app.popup.DualToolsPopupWindow;

import dialog.MessageDialog;

import app.callback.PlayerControl;
import app.media.DocumentFileUtils;
import app.media.MediaSorter;
import app.media.RegexUtils;

public class SavedVideoFragment extends Fragment {

    Context context;
    LinearLayout emptyView;
    TextView createVideoView;
    RecyclerView recyclerView;
    LinearLayout loadingView;
    View rootView;
    SavedVideoInfoAdapter adapter;
    /**
     * The list the RecyclerView shows. Once it exists, later loads and filters refill this same
     * instance in place instead of replacing it.
     */
    List<VideoInfoBean> videoList;
    /**
     * Full unfiltered copy of the last load, holding the same bean objects as videoList.
     * applyFilter rebuilds videoList from it and searchVideos scans it.
     */
    List<VideoInfoBean> allVideos;
    PlayerControl listConfig;
    /**
     * Index in videoList of the row whose right_layout opened the action popup; both popup menu
     * listeners act on this row. It is reset to 0 whenever the list contents change.
     */
    public int selectedPosition;
    /**
     * Entries for the action half of the popup. The value field of each entry ("ShowPath",
     * "OpenType", "Delete") selects the branch in actionMenuListener.
     */
    List<ToolsPopupBean> actionMenuItems;
    /**
     * Entries for the convert half of the popup. The value field of each entry is the class name
     * of the activity to start.
     */
    List<ToolsPopupBean> convertMenuItems;
    // 控制弹窗
    DualToolsPopupWindow popupWindow;
    /**
     * Bar shown while multi-select is active. updateSelectionBar shows it with the current count,
     * and exitSelectionMode hides it.
     */
    LinearLayout selectionBar;
    TextView selectionCountText;
    TextView cancelSelectionView;
    TextView deleteSelectedView;
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            // What 1 is the only message handled; it means a scan has finished and videoList holds
            // its result.
            if(msg.what ==1){
                if(videoList.size()==0){
                    //recyclerView空数据
                    if(allVideos != null){
                        // Clearing allVideos on an empty result keeps a later search or filter
                        // from bringing back files that are gone.
                        allVideos.clear();
                    }
                    emptyView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                }else{
                    emptyView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // The first non-empty load creates the adapter and layout manager. Later loads
                    // pass the list to the existing adapter, leave multi-select so no stale
                    // selection survives, and redraw.
                    if(adapter == null){
                        adapter = new SavedVideoInfoAdapter(context, videoList);
                        recyclerView.setLayoutManager(new LinearLayoutManager(context));
                        recyclerView.setAdapter(adapter);
                        adapter.setOnItemClickListener(itemClickListener);
                    }else{
                        adapter.setItems(videoList);
                        exitSelectionMode();
                        adapter.notifyDataSetChanged();
                    }
                    if(allVideos != null){
                        allVideos.clear();
                    }else{
                        allVideos = new ArrayList<>();
                    }
                    // allVideos is refilled from videoList after every non-empty load, so clearing
                    // a filter restores exactly what was last loaded.
                    allVideos.addAll(videoList);
                }

            }
        }
    };
    SavedVideoInfoAdapter.VideoItemListener itemClickListener = new SavedVideoInfoAdapter.VideoItemListener() {
        @Override
        public void onItemClick(View view, int position) {
            // The bounds check guards against a click that arrives after the list shrank, for
            // example after a delete or a filter.
            if(position<0 || position>=videoList.size()) return;

            // In multi-select mode every tap toggles the row. Otherwise the clicked child view
            // decides the action: thumbnail or content plays, left shares, middle renames, right
            // opens the action popup.
            if (adapter != null && adapter.isSelectMode()){
                toggleSelection(position);
            }else{
                VideoInfoBean videoInfoBean = videoList.get(position);
                if (view.getId()==R.id.thumbnail || view.getId() == R.id.content_layout) {
                    Intent intent =new Intent(context,VideoPlayActivity.class);
                    intent.putExtra("VideoInfoBean",videoInfoBean);
                    startActivity(intent);
                }else if(view.getId() == R.id.left_layout){
                    File f = new File(videoInfoBean.getPath());
                    Intent intent = new Intent();
                    Uri myUri;
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_SEND);
                    if (Build.VERSION.SDK_INT >= 24) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        myUri = FileProvider.getUriForFile(context, context.getPackageName()+".fileprovider", f);
                    }else{
                        myUri = Uri.fromFile(f);
                    }
                    intent.setType("video/*");
                    intent.putExtra(Intent.EXTRA_STREAM, myUri);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "分享视频 ");
                    intent.putExtra(Intent.EXTRA_TITLE, "分享视频 ");
                    startActivity(Intent.createChooser(intent,"分享视频"));
                }else if (view.getId() == R.id.middle_layout){
                    InputDialog dialog = new InputDialog(context,"修改名称",videoInfoBean.getDisplayNameNoSuffix());
                    dialog.setNegativeListener(new InputDialog.ButtonClickListener(){

                        @Override
                        public void onClick(InputDialog dialog) {
                            dialog.dismiss();
                        }
                    }).setPositiveListener(new InputDialog.ButtonClickListener() {

                        @Override
                        public void onClick(InputDialog dialog) {
                            String path = videoInfoBean.getPath();
                            String newName = dialog.getInputText();
                            // The target path swaps "name.suffix" for "newName.suffix" inside the
                            // current path. For example, .../video/clip.mp4 renamed to "trip"
                            // becomes .../video/trip.mp4, and the suffix is never changed.
                            String finalPath = path.replace(videoInfoBean.getDisplayNameNoSuffix()+"."+videoInfoBean.getSuffix(),newName+"."+videoInfoBean.getSuffix());
                            // Checks run in order: blank name, then forbidden characters, then an
                            // existing file at the target. Only when all three pass is the rename
                            // attempted.
                            if(FileUtils.isBlank(newName)){
                                ToastUtils.show("请输入需要修改的名称");
                            }else if(RegexUtils.containsPattern("[\\\\\\\\/:*?\\\"<>|]",newName)){
                                ToastUtils.show("不能包含特殊字符，如.\\ / : * ? \" < > |");
                            }else if(FileUtils.fileExists(finalPath)){
                                ToastUtils.show("不能重复，文件名已存在！");
                            }else{
                                // The plain file rename is tried first. If it fails, the rename
                                // goes through the Movies/AudioCut document tree, but only when
                                // that tree's grant is already persisted.
                                boolean isSuccess = FileUtils.renameFile(path,finalPath);
                                if(!isSuccess){
                                    String treeStr = "content://com.android.externalstorage.documents/tree/primary%3AMovies%2FAudioCut";
                                    Uri treeUri = Uri.parse(treeStr);
                                    if(!hasUriPermission(treeUri)){
                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                        String initialUri = treeStr.replace("tree", "document");
                                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialUri));
                                        // The folder picker is only started here, so isSuccess
                                        // stays false, the failure toast shows and the dialog
                                        // stays open. The user has to confirm again after granting
                                        // access.
                                        startActivityForResult(intent, 1);
                                    }else{
                                        // Inside the granted tree the file is looked up as
                                        // video/<name>.<suffix>.
                                        String documentPath = "video/"+videoInfoBean.getDisplayNameNoSuffix()+"."+videoInfoBean.getSuffix();
                                        isSuccess = DocumentFileUtils.renameDocument(context,treeUri,documentPath,newName+"."+videoInfoBean.getSuffix());
                                    }
                                }
                                if(isSuccess){
                                    // The media scanner is told about the new path. The bean is
                                    // updated in place, and since allVideos holds the same bean
                                    // objects, the new name also shows up in searches without a
                                    // reload.
                                    MediaScannerConnection.scanFile(context, new String[]{finalPath}, null, null);
                                    dialog.dismiss();
                                    videoInfoBean.setTitle(newName);
                                    videoInfoBean.setPath(finalPath);
                                    videoInfoBean.setDisplayName(newName+"."+videoInfoBean.getSuffix());
                                    adapter.notifyDataSetChanged();
                                }else{
                                    ToastUtils.show("文件不存在或无法访问");
                                }
                            }
                        }
                    }).show();
                }else if(view.getId() == R.id.right_layout){
                    selectedPosition = position;
                    showActionPopup(view);
                }

            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
            if(position < 0 || position >= videoList.size()) return;
            // A long press starts multi-select with the pressed row already selected.
            enterSelectionMode(position);
        }
    };
    PopupToolsAdapter.ToolClickListener actionMenuListener = new PopupToolsAdapter.ToolClickListener() {
        @Override
        public void onToolClick(View view, int position) {
            // The popup is dismissed first. The chosen entry's value then picks the action on the
            // row at selectedPosition.
            popupWindow.dismiss();
            String value = actionMenuItems.get(position).getValue();
            VideoInfoBean videoInfoBean = videoList.get(selectedPosition);
            if("Delete".equals(value)){
                // Deleting asks for confirmation first, then uses the same fallback as rename:
                // plain file delete, then document delete if the tree grant exists, otherwise the
                // folder picker.
                Dialog msgDialog = new MessageDialog(context, MessageDialog.WARNING_TYPE).setTitleText("确定吗?").setContentText("删除此文件!").setConfirmText("确定").setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        String path = videoInfoBean.getPath();
                        boolean isDelete = FileUtils.deleteFile(path);
                        dialog.dismiss();
                        if(!isDelete){
                            String treeStr = "content://com.android.externalstorage.documents/tree/primary%3AMovies%2FAudioCut";
                            Uri treeUri = Uri.parse(treeStr);
                            if(!hasUriPermission(treeUri)){
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                String initialUri = treeStr.replace("tree", "document");
                                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialUri));
                                startActivityForResult(intent, 1);
                            }else{
                                ToastUtils.show("正在删除");
                                String documentPath = "video/"+videoInfoBean.getDisplayNameNoSuffix()+"."+videoInfoBean.getSuffix();
                                isDelete = DocumentFileUtils.deleteDocument(context,treeUri,documentPath);
                            }
                        }
                        if(isDelete){
                            ToastUtils.show("删除成功");
                            //告诉媒体库删除了对应video
                            MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
                            removeFromAllVideos(path);
                            videoList.remove(selectedPosition);
                            selectedPosition = 0;
                            adapter.notifyDataSetChanged();
                            // Only the empty case changes visibility here, because the list view
                            // is already showing when rows remain.
                            if(videoList.size()==0){
                                emptyView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }
                        }else {
                            ToastUtils.show("删除失败");
                        }
                    }
                });
                msgDialog.setCanceledOnTouchOutside(true);
                msgDialog.show();
            }else if("ShowPath".equals(value)){
                Dialog msgDialog = new MessageDialog(context, MessageDialog.NORMAL_TYPE).setTitleText("文件路径").setContentText(videoInfoBean.getPath()).setConfirmText("确定!").setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                });
                msgDialog.show();
            }else if("OpenType".equals(value)){
                // Opens the file in another app with the same FileProvider rule as sharing. It is
                // started from context with FLAG_ACTIVITY_NEW_TASK.
                Intent it = new Intent(Intent.ACTION_VIEW);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.setAction(Intent.ACTION_VIEW);
                File file = new File(videoInfoBean.getPath());
                Uri data;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    data = FileProvider.getUriForFile(context,context.getPackageName()+".fileprovider",file);
                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }else{
                    data = Uri.fromFile(file);
                }
                it.setDataAndType(data,"video/*");
                context.startActivity(it);
            }
        }
    };
    PopupToolsAdapter.ToolClickListener convertMenuListener = new PopupToolsAdapter.ToolClickListener() {
        @Override
        public void onToolClick(View view, int position) {
            popupWindow.dismiss();
            String value = convertMenuItems.get(position).getValue();
            VideoInfoBean bean = videoList.get(selectedPosition);
            // The GIF and format-convert screens take one bean under "VideoInfoBean". Any other
            // target, such as audio extraction, gets a one-element ArrayList under
            // "VideoInfoBeanList".
            if (VideoToGifActivity.class.getName().equals(value) || VideoFormatConvertActivity.class.getName().equals(value)) {
                try {
                    // Class.forName resolves the class name stored in the menu entry. A failure is
                    // caught and printed, and nothing starts.
                    Intent intent = new Intent(context, Class.forName(value));
                    intent.putExtra("VideoInfoBean", bean);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Intent intent = new Intent(context, Class.forName(value));
                    ArrayList<VideoInfoBean> selectedVideos = new ArrayList<>();
                    selectedVideos.add(bean);
                    intent.putExtra("VideoInfoBeanList", selectedVideos);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    public static SavedVideoFragment newInstance() {
        // Takes no arguments. The sort settings arrive later through setListConfig.
        SavedVideoFragment fragment = new SavedVideoFragment();
        return fragment;
    }

    private void removeFromAllVideos(String path) {
        if(allVideos == null) return;
        // Walking backwards means removing index i never shifts an entry that has not been visited
        // yet, and every entry with a matching path is removed.
        for(int i = allVideos.size() - 1; i >= 0; i--){
            if(path.equals(allVideos.get(i).getPath())){
                allVideos.remove(i);
            }
        }
    }

    private void showDeleteResult(int deletedCount, int failedCount){
        // Three outcomes: all deleted, partial, or none deleted. For example, 2 deleted and 1
        // failed shows the partial message with both counts.
        if(deletedCount>0 && failedCount == 0){
            ToastUtils.show("删除成功");
        }else if(deletedCount>0){
            ToastUtils.show("删除成功 "+deletedCount+" 个，失败 "+failedCount+" 个");
        }else{
            ToastUtils.show("删除失败");
        }
    }

    /**
     * 删除选中的 video：先二次确认，再执行删除
     */
    private void confirmDeleteSelected(){
        // Does nothing when there is no adapter or no selection. The count is read before the
        // dialog opens so the prompt can show it.
        if(adapter == null || adapter.getSelectedCount() == 0) return;
        final int size = adapter.getSelectedCount();
        Dialog msgDialog = new MessageDialog(context, MessageDialog.WARNING_TYPE).setTitleText("确定吗?")
                .setContentText("删除选中的 "+size+" 个文件!")
                .setConfirmText("确定")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                        deleteSelectedFiles();
                    }
                });
        msgDialog.setCanceledOnTouchOutside(true);
        msgDialog.show();
    }

    private void toggleSelection(int position){
        // The adapter keys the selection by path and also gets the row position. When the count
        // falls to zero, updateSelectionBar leaves selection mode.
        adapter.toggleSelection(videoList.get(position).getPath(), position);
        updateSelectionBar();
    }

    private void updateEmptyView(){
        // Only switches to the empty view. It never hides the empty view again when rows remain.
        if(videoList.size()==0){
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void updateSelectionBar(){
        if(adapter == null || selectionBar == null) return;
        int count = adapter.getSelectedCount();
        // Clearing the last selected row leaves multi-select entirely instead of showing a count
        // of 0.
        if(count == 0){
            exitSelectionMode();
        }else{
            selectionBar.setVisibility(View.VISIBLE);
            selectionCountText.setText("已选 "+count+" 个");
        }
    }

    /**
     * Encodes as JPEG at quality 100, then re-encodes at 100, 90, 80 and so on down to 10 while
     * the size in whole KB exceeds rate. For example, with rate 100, 100.9 KB counts as 100 and
     * passes, and an image still too large at quality 10 is returned anyway.
     */
    private byte[] compressBitmap(Bitmap bitmap, long rate) {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, image);
        int quality = 100;
        // 循环判断如果压缩后图片是否大于rate kb,大于继续压缩
        while ( (image.toByteArray().length / 1024) > rate &&  quality>0) {
            image.reset();// 清空image
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, image);// 按当前质量压缩
            quality -= 10;
        }
        return image.toByteArray();
    }

    private void deleteSelectedFiles(){
        // The loop runs over videoList backwards so that removing index i leaves the indices still
        // to visit valid. A row is processed only if its path is among the selected paths.
        List<String> paths = adapter.getSelectedPaths();
        int deletedCount = 0;
        int failedCount = 0;
        for(int i = videoList.size() - 1; i >= 0; i--){
            VideoInfoBean bean = videoList.get(i);
            if(!paths.contains(bean.getPath())) continue;
            int result = deleteVideoFile(bean);
            // A result of -1 means the folder picker was just opened. The batch stops there, rows
            // already deleted stay removed, and no result summary is shown.
            if(result < 0){
                ToastUtils.show("请先完成目录授权后再删除");
                selectedPosition = 0;
                exitSelectionMode();
                adapter.notifyDataSetChanged();
                updateEmptyView();
                return;
            }else if(result > 0){
                MediaScannerConnection.scanFile(context, new String[]{bean.getPath()}, null, null);
                removeFromAllVideos(bean.getPath());
                videoList.remove(i);
                deletedCount++;
            }else{
                failedCount++;
            }
        }
        // Every path out of the batch resets the selected row, leaves multi-select, redraws and
        // updates the empty view.
        selectedPosition = 0;
        exitSelectionMode();
        adapter.notifyDataSetChanged();
        updateEmptyView();
        showDeleteResult(deletedCount, failedCount);
    }

    /**
     * @return 1删除成功 0删除失败 -1待授权
     */
    private int deleteVideoFile(VideoInfoBean bean){
        String path = bean.getPath();
        boolean isDelete = FileUtils.deleteFile(path);
        if(!isDelete){
            String treeStr = "content://com.android.externalstorage.documents/tree/primary%3AMovies%2FAudioCut";
            Uri treeUri = Uri.parse(treeStr);
            if(!hasUriPermission(treeUri)){
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                String initialUri = treeStr.replace("tree", "document");
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialUri));
                startActivityForResult(intent, 1);
                return -1;
            }
            String documentPath = "video/"+bean.getDisplayNameNoSuffix()+"."+bean.getSuffix();
            isDelete = DocumentFileUtils.deleteDocument(context,treeUri,documentPath);
        }
        return isDelete ? 1 : 0;
    }
    private void enterSelectionMode(int position){
        // Turning select mode on before the toggle means the first pressed row is recorded as
        // selected.
        adapter.setSelectMode(true);
        toggleSelection(position);
    }

    private void exitSelectionMode(){
        // Both null checks let this run before the adapter is created or the view is inflated.
        if(adapter != null){
            adapter.setSelectMode(false);
        }
        if(selectionBar != null){
            selectionBar.setVisibility(View.GONE);
        }
    }
    /**
     * Compares the tree URI with the grants persisted by onActivityResult. The match has to be
     * exact, so a grant on any other folder does not count.
     */
    private boolean hasUriPermission(Uri treeUri){
        ContentResolver contentResolver = context.getContentResolver();
        List<UriPermission> permissionList = contentResolver.getPersistedUriPermissions();
        for(UriPermission permission : permissionList){
            if(permission.getUri().equals(treeUri)){
                return true;
            }
        }
        return false;
    }
    private void onCancelSelectionClick(View view) {
        exitSelectionMode();
    }
    private void onDeleteSelectedClick(View view) {
        confirmDeleteSelected();
    }
    public void loadVideos(int sortType, boolean playable){
        // A null loadingView means onCreateView has not run yet, so nothing can be shown and no
        // scan starts.
        if(loadingView==null){
            return;
        }else{

            loadingView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }

        // The directory scan, metadata reads and thumbnail compression all run off the main
        // thread. Views and the list are updated only through messageHandler.
        new Thread(){
            @Override
            public void run(){
                super.run();
                List<VideoInfoBean> videoInfoBeanList = new ArrayList<>();
                File file = new File(FileUtils.resolveFilePath(FileUtils.rootDir, MyApplication.videoDir));
                if(file.exists() && file.isDirectory()){
                    FileFilter fileFilter = new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            String fileName = file.getName();
                            // Accepts non-hidden regular files whose names contain a dot. The
                            // greedy ".*" in the regex puts the text after the last dot into the
                            // group, so "a.b.mp4" yields "mp4", which must appear in
                            // MyApplication.videoExtensions.
                            if (!(file.isHidden()) && file.isFile() && fileName.contains(".")) {
                                String suffix = RegexUtils.extractLastGroup(".*\\.(.*)",file.getName());
                                return MyApplication.videoExtensions.contains(suffix);
                            }
                            return false;
                        }
                    };
                    File[] videos = file.listFiles(fileFilter);
                    // An empty or unreadable folder still sends message 1, so the empty view
                    // replaces the loading view.
                    if(videos == null || videos.length == 0) {
                        videoList = videoInfoBeanList;
                        messageHandler.sendEmptyMessage(1);
                        return;
                    }
                    for(File videoFile : videos){
                        VideoInfoBean videoInfoBean = new VideoInfoBean();
                        // A fresh retriever is used for each file. It gives a frame, compressed to
                        // about 100 KB, and the duration string in milliseconds. Any failure only
                        // leaves the cover or duration unset, and the retriever is released in
                        // finally.
                        MediaMetadataRetriever media = new MediaMetadataRetriever();
                        try{
                            media.setDataSource(videoFile.getPath());// 本地视频的路径
                            Bitmap bitmap = media.getFrameAtTime();
                            if(bitmap!=null){
                                byte[] bytesCover = compressBitmap(bitmap,100);
                                videoInfoBean.setBytesCover(bytesCover);
                            }
                            String time = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            // A missing or non-numeric duration is stored as 0.
                            if(FileUtils.isNumeric(time)){
                                videoInfoBean.setDuration(Long.parseLong(time));
                            }else{
                                videoInfoBean.setDuration(0);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }finally{
                            try {
                                media.release();
                            } catch (Exception ignored) {
                            }
                        }

                        String fileName = videoFile.getName();
                        videoInfoBean.setPath(videoFile.getAbsolutePath());
                        videoInfoBean.setAddDate(videoFile.lastModified());
                        String suffix = RegexUtils.extractLastGroup(".*\\.(.*)",videoFile.getName());
                        videoInfoBean.setDisplayName(videoFile.getName());
                        if(FileUtils.isNotEmpty(suffix)){
                            // The title is the file name with ".suffix" removed, so "clip.mp4"
                            // gives title "clip" and suffix "mp4". A name without a suffix keeps
                            // the full name as its title.
                            videoInfoBean.setTitle(fileName.replace("."+suffix,""));
                            videoInfoBean.setSuffix(suffix);
                        }else{
                            videoInfoBean.setTitle(fileName);
                        }
                        videoInfoBean.setSize(videoFile.length());
                        videoInfoBeanList.add(videoInfoBean);
                    }
                    if(videoInfoBeanList.size()>0){
                        // The list is sorted on this thread before it reaches the main thread.
                        // sortType and playable are passed through as the sort key and the
                        // direction flag.
                        sortVideos(videoInfoBeanList,sortType,playable);
                    }
                }

                // The first load assigns a new list. Later loads refill the same list instance,
                // which the adapter already holds, so that is done on the main thread, where the
                // list is read.
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The first load adopts the built list as videoList. Later loads copy into
                        // the existing instance and reset selectedPosition, because row indices
                        // may now point at different files.
                        if(videoList==null){
                            videoList = videoInfoBeanList;
                        }else{
                            videoList.clear();
                            videoList.addAll(videoInfoBeanList);
                            selectedPosition = 0;
                        }
                    }
                });
                // Queued after the posted hand-off on the same handler, so handleMessage runs with
                // the updated list.
                messageHandler.sendEmptyMessage(1);
            }
        }.start();
    }
    public void reloadVideos(){
        // Rescans using the sort key and direction currently held by listConfig.
        loadVideos(listConfig.getPosition(),listConfig.isPlayable());
    }
    public List<VideoInfoBean> searchVideos(String findStr){
        List<VideoInfoBean> list = new ArrayList<>();
        for(VideoInfoBean video:allVideos){
            String title = video.getTitle();
            // Pattern.quote makes the search text literal, so "a.b" matches only titles containing
            // "a.b" and not "axb". The surrounding ".*" lets the text appear anywhere in the
            // title.
            String patternStr = ".*(" + Pattern.quote(findStr) + ").*";
            if (RegexUtils.containsPattern(patternStr,title)){
                list.add(video);
            }
        }

        return list;
    }
    /**
     * 筛选并只显示符合条件的文件
     * @param filterStr
     */
    public void applyFilter(String filterStr) {
        if(videoList!=null && adapter!=null){
            // Leaves multi-select first, because the row positions change once the list is
            // rebuilt.
            exitSelectionMode();
            videoList.clear();
            // Non-empty text shows only the search results from allVideos and calls
            // listConfig.seekTo(0). Empty text restores everything in allVideos and calls
            // listConfig.seekTo(8).
            if(filterStr.length()>0){
                List<VideoInfoBean> list = searchVideos(filterStr);
                listConfig.seekTo(0);
                videoList.addAll(list);
            }else{
                listConfig.seekTo(8);
                videoList.addAll(allVideos);
            }
            selectedPosition = 0;
            if(videoList.size()==0){
                emptyView.setVisibility(View.VISIBLE);
            }else{
                emptyView.setVisibility(View.GONE);
            }
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * 设置列表配置
     * @param config
     */
    public void setListConfig(PlayerControl config) {
        // Must be set before the first onCreateView for the initial load to run. reloadVideos and
        // resortVideos also read it.
        listConfig=config;
    }
    public void showActionPopup(View anchor) {
        // A new popup is built on each call from the current menu lists. Tapping its close view
        // dismisses it, and it is shown at the bottom center over the anchor's window.
        popupWindow = new DualToolsPopupWindow(this.getActivity(),new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        },actionMenuListener,actionMenuItems,convertMenuListener,convertMenuItems);
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
    /**
     * 排序
     * @param list
     */
    public void sortVideos(List<VideoInfoBean> list,int listSort,boolean descending){
        // Sorts the given list in place through MediaSorter. Callers pass listConfig.isPlayable()
        // as the descending flag.
        MediaSorter.sort(list,listSort,descending);
    }
    /**
     * 排序
     */
    public void resortVideos(){
        // Both lists are re-sorted so that clearing a filter later brings back rows in the same
        // order. An empty videoList skips the work, including sorting allVideos.
        if(videoList!=null&&videoList.size()>0){
            sortVideos(videoList,listConfig.getPosition(),listConfig.isPlayable());
            if(allVideos!=null){
                sortVideos(allVideos,listConfig.getPosition(),listConfig.isPlayable());
            }
            selectedPosition = 0;
            adapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the folder picker. Taking persistable read and write grants lets
        // hasUriPermission find the tree later, and the user then repeats the rename or delete.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            ContentResolver contentResolver = context.getContentResolver();
            int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            contentResolver.takePersistableUriPermission(uri, takeFlags);
            ToastUtils.show("授权成功，请继续进行操作！");
        }else{
            // Any other request code or a cancelled picker shows the failure toast.
            ToastUtils.show("授权失败");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is the host activity and is used for dialogs, intents and the content resolver.
        context = this.getActivity();
        MyApplication.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only once and then cached in rootView. Later calls return
        // the same view, so the menus and the first load are not set up again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_main_categories_item_videos, container, false);
            loadingView = rootView.findViewById(R.id.loadingView);
            CardView commonActions = rootView.findViewById(R.id.commonActions);
            Button selectVideo = rootView.findViewById(R.id.selectVideo);
            recyclerView = rootView.findViewById(R.id.recyclerView);
            emptyView = rootView.findViewById(R.id.emptyView);
            createVideoView = rootView.findViewById(R.id.createVideo);
            selectionBar = rootView.findViewById(R.id.selectionBar);
            selectionCountText = rootView.findViewById(R.id.selectionCountText);
            cancelSelectionView = rootView.findViewById(R.id.cancelSelectionBtn);
            deleteSelectedView = rootView.findViewById(R.id.deleteSelectedBtn);
            cancelSelectionView.setOnClickListener(v -> onCancelSelectionClick(v));
            deleteSelectedView.setOnClickListener(v -> onDeleteSelectedClick(v));
            // Menu items are built before the first load, because the popup and its listeners read
            // these lists.
            initMenuItems();
            initVideoListAndListeners();
        }
        //缓存的rootView需要判断是否已经被加过parent， 如果有parent需要从parent删除，要不然会发生这个rootView已经有parent的错误。
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A cached rootView can still be attached to its old container, and adding a view that
        // already has a parent throws an exception, so it is detached first.
        if (parent != null) {
            try {
                parent.removeView(rootView);
            } catch (Exception e) {
            }
        }
        return rootView;
    }
    /**
     * 返回键处理：多选模式下回到普通模式
     */
    public boolean handleBackPressed(){
        // Returns true when the back press was used to leave multi-select, so the caller should
        // not handle it further.
        if(adapter != null && adapter.isSelectMode()){
            exitSelectionMode();
            return true;
        }
        return false;
    }
    // 初始化工具按钮数据
    public void initMenuItems() {
        actionMenuItems = new ArrayList<ToolsPopupBean>();
        // Each row holds an icon resource, a label and the value that actionMenuListener checks.
        Object[][] actionMenuData = {
                { R.mipmap.ic_action_info, "查看路径", "ShowPath" },
                { R.mipmap.ic_action_auto_cut, "打开方式", "OpenType" },
                { R.mipmap.ic_action_delete, "文件删除", "Delete" },
        };

        for (Object[] data : actionMenuData) {
            actionMenuItems.add(new ToolsPopupBean((int) data[0], data[1].toString(), data[2].toString()));
        }
        convertMenuItems = new ArrayList<ToolsPopupBean>();
        // The value of each row is the target activity's class name, which convertMenuListener
        // passes to Class.forName.
        Object[][] convertMenuData = {
                { R.mipmap.ic_convert_audio, "提取音频", VideoToAudioActivity.class.getName() },
                { R.mipmap.ic_convert_gif, "视频转gif", VideoToGifActivity.class.getName() },
                { R.mipmap.ic_convert_format, "视频压缩", VideoFormatConvertActivity.class.getName() },
        };

        for (Object[] data : convertMenuData) {
            convertMenuItems.add(new ToolsPopupBean((int) data[0], data[1].toString(), data[2].toString()));
        }
    }

    // 初始化视频列表数据
    public void initVideoListAndListeners() {
        // Without listConfig the sort settings are unknown, so neither the first load nor the
        // create-video click listener is set up.
        if(listConfig==null){
            return;
        }
        allVideos = new ArrayList<>();
        loadVideos(listConfig.getPosition(),listConfig.isPlayable());
        createVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v==createVideoView){
                    Intent intent =new Intent(context,SelectFileActivity.class);
                    // Opens the file picker with "goto" set to the audio-to-video screen, so the
                    // chosen file continues into that tool.
                    intent.putExtra("goto",AudioToVideoActivity.class.getName());
                    intent.putExtra("title","生成视频");
                    startActivity(intent);
                }
            }
        });

    }

}
