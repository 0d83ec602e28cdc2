/*
 * Lists the audio editor's saved drafts and lets the user open, rename, copy or delete them.
 * Drafts can be deleted one at a time from a popup, all at once, or as a multi-selection. onCreate
 * checks the storage permission first, and initViews and initList run only once it is granted,
 * either straight away or from the permission callback. draftList is shared by reference with
 * DraftAdapter, so each change here is followed by notifyDataSetChanged and updateEmptyView. Edit
 * mode lives in the adapter: a long press enters it, and exitEditMode restores the toolbar when
 * the selection empties, is deleted or is cancelled.
 */
package com.solvavio.audiocut;

import android.Manifest;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.ToastUtils;
import com.huawei.hms.audioeditor.sdk.DraftCallback;
import com.huawei.hms.audioeditor.sdk.LaunchCallback;
import com.huawei.hms.audioeditor.ui.api.AudioEditorLaunchOption;
import com.huawei.hms.audioeditor.ui.api.DraftInfo;
import com.huawei.hms.audioeditor.ui.api.HAEUIManager;
import com.solvavio.adapter.DraftAdapter;
import com.solvavio.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dialog.MessageDialog;
import pay.InputDialog;
import app.popup.OptionsPopup;
import app.media.RegexUtils;

/**
 * 草稿箱
 */
public class DraftActivity extends AppCompatActivity {
    /**
     * The same list instance is handed to DraftAdapter and is changed in place with clear, remove
     * and addAll, never replaced, so the adapter always sees the current contents. It stays null
     * until initList runs, which happens only after the storage permission is held.
     */
    List<DraftInfo> draftList;
    DraftAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Kept as a field so the permission callbacks can reword, retype and dismiss the same dialog
     * that launched the request.
     */
    MessageDialog permissionDialog;
    MyApplication app;
    /**
     * Holds the most recently opened item popup so its option handlers can dismiss it once an
     * action finishes.
     */
    OptionsPopup popupMenu;
    LinearLayout emptyView;
    ImageView backView;
    TextView deleteAllView;
    LinearLayout selectionBar;
    TextView selectedCountView;
    TextView cancelView;
    TextView deleteSelectedView;
    /**
     * Set after the first denial that comes with "do not ask again". The next confirm tap then
     * opens the system permission screen instead of rewording the dialog a second time.
     */
    boolean needSettings;
    /**
     * One listener serves the four toolbar views and picks the branch by comparing the clicked
     * view against the fields assigned in initViews.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backView) {
                // In edit mode, back only leaves selection. A second press closes the activity.
                if (isEditMode()) {
                    exitEditMode();
                } else {
                    finish();
                }
            } else if (v == deleteAllView) {
                // Delete-all is hidden while editing, and this guard also ignores any tap that
                // still reaches it in that mode.
                if (isEditMode()) return;
                if (draftList==null||draftList.size()==0){
                    ToastUtils.show("没有记录需要删除");
                    return;
                }
                Dialog confirmDialog = new MessageDialog(DraftActivity.this, MessageDialog.WARNING_TYPE).setTitleText("确定吗?").setContentText("删除全部编辑草稿记录!").setConfirmText("删除").setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        List<String> ids = new ArrayList<>();
                        for (DraftInfo draft : draftList) {
                            ids.add(draft.getDraftId());
                        }
                        // Success is judged only by the returned count. The callback just shows
                        // the failure data as a toast, and a zero count simply closes the
                        // confirmation dialog.
                        int deletedCount = HAEUIManager.getInstance().deleteDrafts(ids, new DraftCallback() {
                            @Override
                            public void onFailed(Object data) {
                                ToastUtils.show("删除失败" + data);
                            }
                        });
                        // On success the same dialog is turned into a success notice whose confirm
                        // button finishes the activity, since no drafts are left to show.
                        if (deletedCount > 0) {
                            draftList.clear();
                            adapter.notifyDataSetChanged();
                            updateEmptyView();
                            dialog.setTitleText("完成!").setContentText("已全部清空!").setConfirmText("确定").setConfirmClickListener(new MessageDialog.DialogClickListener() {
                                @Override
                                public void onClick(MessageDialog dialog) {
                                    finish();
                                }
                            }).changeAlertType(MessageDialog.SUCCESS_TYPE);
                        } else dialog.dismiss();
                    }
                });
                confirmDialog.setCanceledOnTouchOutside(true);
                confirmDialog.show();
            } else if (v == cancelView) {
                exitEditMode();
            } else if (v == deleteSelectedView) {
                confirmDeleteSelected();
            }
        }
    };

    @Override
    public void onBackPressed() {
        if (isEditMode()) {
            exitEditMode();
        } else super.onBackPressed();

    }

    /**
     * Deletes every draft the adapter reports as selected, then drops the matching entries from
     * draftList. It is only reached through the confirmation in confirmDeleteSelected. An empty
     * selection just leaves edit mode.
     */
    private void deleteSelectedDrafts() {
        List<String> selectedIds = adapter.getSelectedIds();
        if (selectedIds.isEmpty()) {
            exitEditMode();
            return;
        }
        int result = HAEUIManager.getInstance().deleteDrafts(selectedIds, new DraftCallback() {
            @Override
            public void onFailed(Object data) {
                ToastUtils.show("删除失败" + data);
            }
        });
        if (result > 0) {
            // The set gives constant-time lookups, and walking from the end keeps the unvisited
            // indexes valid while removing. For example, with five items and indexes 1 and 3
            // selected, index 3 is removed before index 1, so index 1 has not shifted when it is
            // reached.
            Set<String> selected = new HashSet<>(selectedIds);
            for (int i = draftList.size() - 1; i >= 0; i--) {
                if (selected.contains(draftList.get(i).getDraftId())) {
                    draftList.remove(i);
                }
            }
            // Leaving edit mode before the refresh means the single rebind already sees edit mode
            // switched off.
            exitEditMode();
            adapter.notifyDataSetChanged();
            updateEmptyView();
            ToastUtils.show("删除成功");
        } else {
            ToastUtils.show("删除失败");
        }
    }

    /**
     * The adapter switches mode and delete-all is hidden only on the first long press. Every long
     * press, including later ones, then toggles the pressed row.
     */
    private void enterEditMode(int position) {
        if (!isEditMode()) {
            adapter.setEditMode(true);
            deleteAllView.setVisibility(View.GONE);
        }
        toggleItemSelection(position);
    }

    /**
     * The null checks let this run before initViews and initList have assigned these fields.
     */
    private void exitEditMode() {
        if (adapter != null) adapter.setEditMode(false);
        if (selectionBar != null) selectionBar.setVisibility(View.GONE);
        if (deleteAllView != null) deleteAllView.setVisibility(View.VISIBLE);
    }

    private boolean isEditMode() {
        return adapter != null && adapter.isEditMode();
    }

    /**
     * Rejects positions outside the current list, for example -1 or a position equal to the size
     * after a removal.
     */
    private boolean isValidPosition(int position) {
        return draftList != null && position >= 0 && position < draftList.size();
    }

    /**
     * Asks for confirmation, showing the number of selected drafts. With nothing selected, it just
     * leaves edit mode.
     */
    private void confirmDeleteSelected() {
        if (!isEditMode()) return;
        int selectedCount = adapter.getSelectedCount();
        if (selectedCount <= 0) {
            exitEditMode();
            return;
        }

        Dialog confirmDialog = new MessageDialog(DraftActivity.this, MessageDialog.WARNING_TYPE)
                .setTitleText("确定吗?")
                .setContentText("删除选中的 " + selectedCount + " 个草稿!").setConfirmText("删除")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                        deleteSelectedDrafts();
                    }
                });
        confirmDialog.setCanceledOnTouchOutside(true);
        confirmDialog.show();
    }

    /**
     * Opens a popup titled with the draft's name whose options rename (option_layout1), copy
     * (option_layout2) or delete (option_layout3) the draft. The position is captured when the
     * popup opens and is used by every option.
     */
    private void showItemPopup(View itemView, final int position) {
        popupMenu = new OptionsPopup(DraftActivity.this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.option_layout3) {
                    List<String> delList = new ArrayList<>();
                    // deleteDrafts takes a list of ids, so the single id is wrapped in a
                    // one-element list.
                    delList.add(draftList.get(position).getDraftId());
                    int deletedCount = HAEUIManager.getInstance().deleteDrafts(delList, new DraftCallback() {
                        @Override
                        public void onFailed(Object data) {
                            ToastUtils.show("操作失败");
                        }
                    });
                    if (deletedCount > 0) {
                        draftList.remove(position);
                        adapter.notifyDataSetChanged();
                        updateEmptyView();
                        ToastUtils.show("删除成功");
                    }
                    // Dismissed whether or not the deletion reported a count above zero.
                    popupMenu.dismiss();
                } else if (v.getId() == R.id.option_layout1) {
                    DraftInfo draft = draftList.get(position);
                    InputDialog inputDialog = new InputDialog(DraftActivity.this, "修改名称", draft.getDraftName()).setNegativeListener(new InputDialog.ButtonClickListener() {
                        @Override
                        public void onClick(InputDialog dialog) {
                            dialog.dismiss();
                        }
                    }).setPositiveListener(new InputDialog.ButtonClickListener() {
                        @Override
                        public void onClick(InputDialog dialog) {
                            String input = dialog.getInputText();
                            // Empty input or input matching the forbidden-character pattern only
                            // shows a toast and leaves the input dialog open. Only an accepted
                            // name dismisses it and calls updateProjectName.
                            if (FileUtils.isEmpty(input)) {
                                ToastUtils.show("请输入需要修改的名称");
                            } else if (RegexUtils.containsPattern("[\\\\.\\\\/:\\*\\?\\\"<>\\|]", input)) {
                                ToastUtils.show("不能包含特殊字符，如. s / \\\\ \\\" : | * ? < > ");
                            } else {
                                dialog.dismiss();
                                boolean renamed = HAEUIManager.getInstance().updateProjectName(draft.getDraftId(), input, new DraftCallback() {
                                    @Override
                                    public void onFailed(Object data) {
                                        ToastUtils.show("操作失败");
                                    }
                                });
                                if (renamed) {
                                    // The local DraftInfo is renamed only when the SDK reports
                                    // success, so the displayed name matches the stored one.
                                    draft.setDraftName(input);
                                    adapter.notifyDataSetChanged();
                                    ToastUtils.show("修改成功");
                                }
                            }
                            // The popup closes after every positive tap, including rejected input,
                            // while the input dialog stays open in those rejected cases.
                            popupMenu.dismiss();
                        }
                    });
                    inputDialog.show();
                } else if (v.getId() == R.id.option_layout2) {
                    DraftInfo draft = draftList.get(position);
                    // A non-empty returned string is treated as success, and failures are reported
                    // only through the callback toast.
                    String result = HAEUIManager.getInstance().copyProjectById(draft.getDraftId(), "", new DraftCallback() {
                        @Override
                        public void onFailed(Object data) {
                            ToastUtils.show("操作失败");
                        }
                    });
                    if (!TextUtils.isEmpty(result)) {
                        // The copy is not inserted locally. Instead, the list is reloaded in place
                        // from getDraftList, so the new draft appears in whatever order that call
                        // returns.
                        draftList.clear();
                        draftList.addAll(HAEUIManager.getInstance().getDraftList());
                        adapter.notifyDataSetChanged();
                        updateEmptyView();
                        ToastUtils.show("复制成功");
                    }
                    popupMenu.dismiss();
                }
            }
        }, draftList.get(position).getDraftName());
        popupMenu.showAtLocation(itemView, Gravity.CENTER, 0, 0);
    }

    /**
     * Toggles the draft by id and position in the adapter, then refreshes the selection bar, which
     * leaves edit mode if the count has dropped to zero.
     */
    private void toggleItemSelection(int position) {
        DraftInfo draft = draftList.get(position);
        adapter.toggleSelection(draft.getDraftId(), position);
        updateSelectionBar();
    }

    private void updateEmptyView() {
        if (draftList == null || draftList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The bar is visible only while at least one draft is selected. For example, long-pressing a
     * row selects it (count 1), and tapping the same row again drops the count to 0 and exits edit
     * mode.
     */
    private void updateSelectionBar() {
        int selectedCount = adapter.getSelectedCount();
        if (selectedCount <= 0) {
            exitEditMode();
            return;
        }
        selectionBar.setVisibility(View.VISIBLE);
        selectedCountView.setText("已选 " + selectedCount + " 个");
    }

    /**
     * Loads the drafts, binds the adapter and wires the row listeners. It must run after
     * initViews, because it uses emptyView and recyclerView.
     */
    public void initList() {
        app = MyApplication.getInstance();
        draftList = HAEUIManager.getInstance().getDraftList();
        // The empty view is only hidden here when drafts exist. Otherwise its visibility is left
        // as the layout set it.
        if (draftList.size() > 0) emptyView.setVisibility(View.GONE);
        adapter = new DraftAdapter(this, draftList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setItemListener(new DraftAdapter.DraftItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (!isValidPosition(position)) return;
                // While editing, every tap toggles selection, whichever child view of the row was
                // tapped.
                if (adapter.isEditMode()) {
                    toggleItemSelection(position);
                    return;
                }
                // Taps on the edit, play or content views open the editor, and any other row view
                // opens the options popup.
                if (view.getId() == R.id.opt_edit || view.getId() == R.id.play_button || view.getId() == R.id.content) {
                    String projectId = draftList.get(position).getDraftId();
                    // Reopens this draft in SAVE_DRAFT mode with the application's menu codes. The
                    // export path is whatever FileUtils.ensureDirectory returns for
                    // MyApplication.audioDir.
                    AudioEditorLaunchOption option = new AudioEditorLaunchOption.Builder().setCustomMenuList(app.getPermissionCodes()).setSecondMenuList(app.getFunctionCodes()).setDraftId(projectId).setDraftMode(AudioEditorLaunchOption.DraftMode.SAVE_DRAFT).setExportPath(FileUtils.ensureDirectory(MyApplication.audioDir)).build();

                    try {
                        // Launch failures arrive in two ways: through the callback, shown as its
                        // error message, and as an IOException, shown as a generic toast.
                        HAEUIManager.getInstance().launchEditorActivity(DraftActivity.this, option, new LaunchCallback() {
                            @Override
                            public void onFailed(int errorCode, String errorMsg) {
                                Toast.makeText(DraftActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                            }

                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        ToastUtils.show("打开失败");
                    }
                } else {
                    showItemPopup(view, position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (!isValidPosition(position)) return;
                enterEditMode(position);
            }
        });


    }

    /**
     * Binds the view fields and attaches the shared clickListener. It must run before initList,
     * which reads emptyView and recyclerView.
     */
    public void initViews() {
        recyclerView = findViewById(R.id.list);
        backView = findViewById(R.id.back);
        emptyView = findViewById(R.id.empty);
        deleteAllView = findViewById(R.id.del_all);
        selectionBar = findViewById(R.id.selection_bar);
        selectedCountView = findViewById(R.id.selected_count);
        cancelView = findViewById(R.id.cancel);
        deleteSelectedView = findViewById(R.id.del_selected);
        deleteAllView.setOnClickListener(clickListener);
        backView.setOnClickListener(clickListener);
        cancelView.setOnClickListener(clickListener);
        deleteSelectedView.setOnClickListener(clickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_draft_list);

        // Without the permission, only the dialog is shown over the bare layout, and no views or
        // list are set up.
        if (!XXPermissions.isGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestStoragePermission();
        } else {
            initViews();
            initList();
        }


    }

    /**
     * Shows a dialog that cannot be dismissed. Confirm requests the permission, and cancel
     * finishes the activity. On grant, the storage directories are initialized and then the same
     * view and list setup runs as when onCreate finds the permission already held.
     */
    public void requestStoragePermission() {
        //允许使用存储
        permissionDialog = new MessageDialog(this, MessageDialog.NORMAL_TYPE).setTitleText("授予存储权限").setContentText("获取音频文件列表，需要开启存储权限！").setConfirmText("授权").setCancelText("取消").setConfirmClickListener(new MessageDialog.DialogClickListener() {
            @Override
            public void onClick(MessageDialog dialog) {
                XXPermissions.with(DraftActivity.this).permission(Manifest.permission.WRITE_EXTERNAL_STORAGE).request(new OnPermissionCallback() {
                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        // A plain denial without "do not ask again" leaves the dialog unchanged,
                        // so tapping confirm requests the permission again.
                        if (doNotAskAgain) {
                            if (needSettings) {
                                XXPermissions.startPermissionActivity(DraftActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            } else {
                                permissionDialog.setContentText("没有权限应用将无法实现功能，我们将引导您到应用设置界面修改权限。");
                                permissionDialog.setConfirmText("设置");
                                permissionDialog.changeAlertType(MessageDialog.WARNING_TYPE);
                                needSettings = true;//下次点击是打开设置界面
                            }
                        }
                    }

                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        permissionDialog.dismiss();
                        MyApplication.getInstance().initStorageDirs();
                        initViews();
                        initList();
                    }
                });
            }
        }).setCancelClickListener(new MessageDialog.DialogClickListener() {
            @Override
            public void onClick(MessageDialog dialog) {
                dialog.dismiss();
                finish();//取消后关闭Activity
            }
        });
        // Both flags are set, so back presses and outside taps cannot close it, leaving confirm or
        // cancel as the only exits.
        permissionDialog.setCancelable(false);
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.show();
    }


}
