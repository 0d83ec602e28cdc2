/*
 * Lets the user pick, reorder, share, merge, mix or delete a list of saved audio files handed in
 * through the launching intent. onCreate binds the views first, and then initData wires up the
 * adapter, drag support and click handlers. Taps on items and on the select-all label flip each
 * bean's checked flag and update selectedCount by hand; the toolbar actions then read that count
 * and those flags. Leaving edit mode calls sortAndSave, which rewrites add dates on a worker
 * thread so they follow the dragged order. The loading dialog and the convert dialog share one
 * dialog field.
 */
package com.solvavio.audiocut;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.toast.ToastUtils;
import com.solvavio.adapter.MultipleFileManageAdapter;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.bean.SavedAudioInfoBean;
import com.solvavio.util.FileUtils;
import com.widget.dragsort.ToucheCallBcak;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dialog.MessageDialog;

public class MultipleFileManageActivity extends BaseCloseActivity {

    ImageView backButton;
    ImageView editButton;
    RecyclerView recyclerView;
    MultipleFileManageAdapter adapter;
    List<SavedAudioInfoBean> savedAudioList;

    TextView selectedCountText;
    TextView selectAllText;
    LinearLayout shareLayout;
    LinearLayout mergeLayout;
    LinearLayout mixLayout;
    LinearLayout deleteLayout;
    LinearLayout emptyLayout;
    LinearLayout editLayout;
    LinearLayout toolbarLayout;
    /**
     * Count of checked beans. It is adjusted alongside every flag change rather than recomputed.
     * Merge and mix need at least 2, and share and delete need at least 1.
     */
    int selectedCount;
    /**
     * Holds whichever of the loading or convert dialogs was shown last, so closeDialog dismisses
     * that one.
     */
    MessageDialog dialog;
    /**
     * True while the list is in reordering mode; the edit button toggles it.
     */
    boolean editMode;
    ItemTouchHelper itemTouchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_file_manage);
        bindViews();
        initData();
    }
    /**
     * Builds a new list of the checked beans in the current list order, so merge and mix receive
     * them in the order the user arranged.
     */
    public List<SavedAudioInfoBean> getCheckedBeans(){
        List<SavedAudioInfoBean> checkedList = new ArrayList<>();
        for (SavedAudioInfoBean infoBean : savedAudioList){
            if (infoBean.isChecked()){
                checkedList.add(infoBean);
            }
        }
        return checkedList;
    }

    /**
     * Add date of the first item when the screen opened, and of the new first item after each
     * save. sortAndSave compares against it to tell whether a different item was dragged to the
     * top.
     */
    long lastAddDate;

    public void initData() {
        // The list arrives as a serializable extra. When it is null or empty, no click listeners
        // are attached and the edit button is hidden, so none of the toolbar actions respond.
        savedAudioList = (List<SavedAudioInfoBean>) getIntent().getSerializableExtra("savedInfoBeanList");
        if (savedAudioList != null && savedAudioList.size() > 0){
            lastAddDate = savedAudioList.get(0).getAddDate();
            selectAllText.setOnClickListener(clickListener);
            backButton.setOnClickListener(clickListener);
            shareLayout.setOnClickListener(clickListener);
            mergeLayout.setOnClickListener(clickListener);
            deleteLayout.setOnClickListener(clickListener);
            mixLayout.setOnClickListener(clickListener);
            editButton.setOnClickListener(clickListener);

            adapter = new MultipleFileManageAdapter(MultipleFileManageActivity.this, savedAudioList);
            recyclerView.setLayoutManager(new LinearLayoutManager(MultipleFileManageActivity.this));
            recyclerView.setAdapter(adapter);
            // The adapter is handed to ToucheCallBcak for the drag gestures. The adapter's drag
            // listener below starts a drag through this helper.
            itemTouchHelper = new ItemTouchHelper(new ToucheCallBcak(adapter));
            itemTouchHelper.attachToRecyclerView(recyclerView);
            adapter.setTouchListener(new MultipleFileManageAdapter.DragStartListener() {
                @Override
                public void onDragStart(RecyclerView.ViewHolder viewHolder) {
                    itemTouchHelper.startDrag(viewHolder);
                }
            });

            adapter.setClickListener(new MultipleFileManageAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position       ) {
                    SavedAudioInfoBean bean = savedAudioList.get(position);
                    if (bean != null && bean.getSuffix() != null){
                        String suffix = bean.getSuffix().toLowerCase();
                        // Ogg files, and any suffix not in the application's extension set, cannot
                        // be selected. The tap opens the convert dialog instead and returns before
                        // the checked state changes.
                        if (suffix.equals("ogg") || !MyApplication.audioExtensions.contains(suffix) ){
                            showConvertDialog("转码后编辑","当前格式暂不支持直接编辑，请先转码后再进行操作，优先wav格式）",bean);
                            return;
                        }
                    }

                    // Flipping the flag moves selectedCount by one in the same direction. For
                    // example, checking a third item while two are selected shows 3.
                    boolean checked = bean.isChecked();
                    boolean newCheck;
                    if (checked) {
                        selectedCount--;
                        newCheck =  false;
                    }else{
                        selectedCount++;
                        newCheck = true;
                    }
                    bean.setChecked(newCheck);
                    adapter.notifyDataSetChanged();
                    selectedCountText.setText("已选择 "+selectedCount+" 项");
                }
            });
        }else{
            editButton.setVisibility(View.GONE);
        }
    }

    public void bindViews(){
        backButton = findViewById(R.id.back_img);
        editButton = findViewById(R.id.edit_img);
        recyclerView = findViewById(R.id.file_rv);
        selectedCountText = findViewById(R.id.file_info_in_dialog_tv);
        selectAllText = findViewById(R.id.selectall_tv);
        shareLayout = findViewById(R.id.share_line);
        mergeLayout = findViewById(R.id.merge_line);
        mixLayout = findViewById(R.id.mix_line);
        deleteLayout = findViewById(R.id.delete_line);
        emptyLayout = findViewById(R.id.empty_line);
        editLayout = findViewById(R.id.edit_line);
        toolbarLayout = findViewById(R.id.toolbar_ll);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // All toolbar views share this listener, which tells them apart by comparing view
            // identity.
            if (v == backButton){
                finish();
            }else if (v == editButton){
                // Leaving edit mode restores the selection toolbar and saves the dragged order
                // through sortAndSave. Entering it hides the select-all label and the toolbar and
                // shows the edit layout.
                if(editMode) {
                    adapter.setEditMode(false);
                    editButton.setImageResource(R.mipmap.edit);
                    selectAllText.setVisibility(View.VISIBLE);
                    toolbarLayout.setVisibility(View.VISIBLE);
                    editLayout.setVisibility(View.GONE);
                    editMode = false;
                    sortAndSave();
                }else{
                    editButton.setImageResource(R.mipmap.save);
                    editLayout.setVisibility(View.VISIBLE);
                    adapter.setEditMode(true);
                    toolbarLayout.setVisibility(View.GONE);
                    selectAllText.setVisibility(View.GONE);
                    editMode = true;
                }
                adapter.notifyDataSetChanged();
            }
            else if (v == selectAllText){
                        // The label text decides the direction. While it reads the select-all
                        // text, every bean is checked and the count is set to the list size.
                        // Otherwise all beans are cleared and the count is reset to 0.
                        if (selectAllText.getText().toString().equals("全选")) {
                            for (SavedAudioInfoBean bean:savedAudioList){
                                bean.setChecked(true);
                            }
                            selectedCount = savedAudioList.size();
                            selectAllText.setText("取消");
                        }else{
                            for (SavedAudioInfoBean bean:savedAudioList){
                                bean.setChecked(false);
                            }
                            selectedCount = 0;
                            selectAllText.setText("全选");
                        }
                adapter.notifyDataSetChanged();
                selectedCountText.setText("已选择 "+selectedCount+" 项");
            }
            else if (v == mergeLayout){
                // Merge and mix pass only the checked beans and finish this screen after launching
                // the next one.
                if (selectedCount<=1){
                    ToastUtils.show("请至少选择两个音频才能合并。");
                }else{
                    Intent intent = new Intent(MultipleFileManageActivity.this,AudioMergeActivity.class);
                    intent.putExtra("AudioInfoBeanList", (Serializable) getCheckedBeans());
                    startActivity(intent);
                    finish();
                }
            }else if (v == mixLayout){
                if (selectedCount<=1){
                    ToastUtils.show("请至少选择两个音频才能混合。");
                }else{
                    Intent intent = new Intent(MultipleFileManageActivity.this,AudioMixActivity.class);
                    intent.putExtra("AudioInfoBeanList", (Serializable) getCheckedBeans());
                    startActivity(intent);
                    finish();
                }
            }else if (v == shareLayout){
                if (selectedCount<=0){
                    ToastUtils.show("请至少选择一项。");
                }else{
                    // Each checked file becomes a stream URI. From Android N on, a FileProvider
                    // content URI with a read grant is used, since exposing file URIs to other
                    // apps is rejected there.
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    ArrayList<Uri> imageUris = new ArrayList();
                    for (SavedAudioInfoBean bean : savedAudioList){
                        if (bean.isChecked()){
                            File file = new File(bean.getPath());
                            Uri uri;
                            // 7.0代表7.0及以上
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // 加入uri权限
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // authority参数需要和manifest里provider的authorities属性值一致
                                uri = FileProvider.getUriForFile(MultipleFileManageActivity.this,getPackageName()+".fileprovider", file);
                            } else {
                                uri = Uri.fromFile(file);
                            }
                            imageUris.add(uri);
                        }
                    }
                    intent.setType("audio/*");
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "分享音频 ");
                    intent.putExtra(Intent.EXTRA_TITLE, "分享音频 ");
                    startActivity(Intent.createChooser(intent, "分享音频"));
                }
            }
            else if (v == deleteLayout){
                if (selectedCount <=0){
                    ToastUtils.show("请至少选择一项。");
                }else{
                    MessageDialog confirmDialog;
                    confirmDialog = new MessageDialog(MultipleFileManageActivity.this, MessageDialog.WARNING_TYPE)
                            .setTitleText("确定吗?")
                            .setContentText("批量删除" + selectedCount + "个文件!")
                            .setConfirmText("确定")
                            .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                                        @Override
                                        public void onClick(MessageDialog messageDialog) {
                                            messageDialog.dismiss();
                                        // Removal goes through the iterator so the list can shrink
                                        // while it is being walked. Each deleted path is scanned
                                        // afterwards so the media store can update its entry.
                                        for (Iterator<SavedAudioInfoBean> it = savedAudioList.iterator();it.hasNext();){
                                            SavedAudioInfoBean bean = it.next();
                                            if (bean.isChecked()){
                                                selectedCount--;
                                                String path = bean.getPath();
                                                FileUtils.deleteFile(path);
                                                it.remove();
                                                MediaScannerConnection.scanFile(MultipleFileManageActivity.this,new String[]{path}, null, null);
                                            }
                                        }
                                        adapter.notifyDataSetChanged();
                                        // When nothing is left, the empty placeholder replaces the
                                        // list.
                                        if (savedAudioList.size() == 0){
                                            emptyLayout.setVisibility(View.VISIBLE);
                                            recyclerView.setVisibility(View.GONE);
                                        }
                                        // Keeps the displayed count from going below 0.
                                        if (selectedCount <= 0){
                                            selectedCount = 0;
                                        }

                                        selectedCountText.setText("已选择 "+selectedCount+" 项");
                                        // Sets the application-wide showAudioTab flag, as
                                        // sortAndSave also does after saving.
                                        MyApplication.showAudioTab = true;
                                        ToastUtils.show("删除成功！");
                                        }
                                    });
                    confirmDialog.setCanceledOnTouchOutside(true);
                    confirmDialog.show();
                }
            }
        }
    };


    /**
     * 显示加载提示框
     *
     * @param content
     *            提示内容
     * @param whetherCancel
     *            是否可以取消
     */
    public void showLoadingDialog(String content, boolean whetherCancel) {
        // Any dialog still held in the shared field is dismissed before it is replaced, so the
        // previous one is not left on screen.
        if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
        }
        dialog = new MessageDialog(this, MessageDialog.PROGRESS_TYPE).setTitleText(content);
        dialog.show();
        // sortAndSave passes false here, so the loading dialog cannot be dismissed while dates are
        // being rewritten.
        dialog.setCancelable(whetherCancel);
    }
    /**
     * Turns the list order into non-rising add dates on a worker thread, then copies each changed
     * date onto the file's last-modified time.
     */
    public void sortAndSave(){
        showLoadingDialog("排序处理中",false);
        new Thread() {
            @Override
            public void run() {
                super.run();
                long previousAddDate = 0;
                int i = 0;
                for (SavedAudioInfoBean bean:savedAudioList){
                    boolean needChange =false;
                    // The top item keeps its date unless the date differs from lastAddDate, which
                    // means another item was dragged above it. In that case it gets the current
                    // time, which makes it the newest.
                    if (i == 0){
                        if (lastAddDate != bean.getAddDate()){
                            bean.setAddDate(System.currentTimeMillis());
                            needChange = true;
                            lastAddDate = bean.getAddDate();
                        }
                    }else{
                        // Each later item must not be newer than the one above it, so a larger
                        // date is set to one millisecond below its predecessor. Example: dates
                        // 100, 300, 50 with lastAddDate 100 become 100, 99, 50. Equal dates are
                        // left as they are.
                        if (bean.getAddDate()>previousAddDate){
                            bean.setAddDate(previousAddDate-1);
                            needChange = true;
                        }
                    }
                    previousAddDate = bean.getAddDate();
                    i++;
                    // Only changed items touch the file system, and only when the file still
                    // exists.
                    if (needChange){
                        File file = new File(bean.getPath());
                        if (file.exists()){
                            file.setLastModified(bean.getAddDate());
                        }
                    }
                }
                // Dialog and toast work is posted back to the UI thread. The audio directory is
                // rescanned so the new modification times can be picked up.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeDialog();
                        MediaScannerConnection.scanFile(MultipleFileManageActivity.this,new String[]{FileUtils.resolveDirPath(MyApplication.audioDir)}, null, null);
                        MyApplication.showAudioTab = true;
                        ToastUtils.show("排序保存成功！");
                    }
                });
            }
        }.start();
    }

    /**
     * 显示提醒框
     *
     */
    public void showConvertDialog(String title, String content, AudioInfoBean audioInfo) {

        // The convert dialog also lands in the shared dialog field. It cannot be closed by the
        // back key or an outside touch, only by its two buttons. Confirming passes the single bean
        // to AudioFormatConvertActivity under the same extra key that merge and mix use.
        dialog = new MessageDialog(this, MessageDialog.NORMAL_TYPE).setTitleText(title).setContentText(content).setConfirmText("转码").setCancelText("取消").setConfirmClickListener(new MessageDialog.DialogClickListener() {
            @Override
            public void onClick(MessageDialog messageDialog) {
                messageDialog.dismiss();
                List<AudioInfoBean> list = new ArrayList<AudioInfoBean>();
                list.add(audioInfo);
                Intent intent = new Intent(MultipleFileManageActivity.this, AudioFormatConvertActivity.class);
                intent.putExtra("AudioInfoBeanList", (Serializable) list);
                startActivity(intent);
            }
        }).setCancelClickListener(new MessageDialog.DialogClickListener() {
            @Override
            public void onClick(MessageDialog messageDialog) {
                messageDialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setCustomImage(R.mipmap.icon_des);
    }

    /**
     * 关闭弹出框
     */
    public void closeDialog() {
        // Does nothing when no dialog has been created or it is already hidden.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

}
