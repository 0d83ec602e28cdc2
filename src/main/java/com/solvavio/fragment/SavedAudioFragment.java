/*
 * Lists the audio files saved in the app's audio directory and lets the user preview, share,
 * rename, delete, set as ringtone or open each one in an editing tool. A worker thread scans the
 * directory and posts the list to handler. The handler fills audioList, which is the list the
 * adapter shows, and savedAudioList, the unfiltered copy that filtering and sorting rebuild from.
 * selectedIndex marks the current row, which both preview and the popup tools act on; a long press
 * switches the adapter into multi-selection mode with a bottom bar. When a direct file operation
 * fails, the code falls back to a persisted document-tree grant and asks for that grant with
 * request code 1 if it is missing.
 */
package com.solvavio.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.toast.ToastUtils;
import com.huawei.hms.audioeditor.sdk.LaunchCallback;
import com.huawei.hms.audioeditor.ui.api.AudioEditorLaunchOption;
import com.huawei.hms.audioeditor.ui.api.AudioInfo;
import com.huawei.hms.audioeditor.ui.api.HAEUIManager;
import com.huawei.hms.audioeditor.ui.editor.clip.AudioClipsActivity;
import com.solvavio.adapter.PopupToolsAdapter;
import com.solvavio.adapter.SavedAudioInfoAdapter;
import com.solvavio.audiocut.AudioCutActivity;
import com.solvavio.audiocut.AudioFadeActivity;
import com.solvavio.audiocut.AudioFormatConvertActivity;
import com.solvavio.audiocut.AudioInfoActivity;
import com.solvavio.audiocut.AudioSpeedPitchActivity;
import com.solvavio.audiocut.AudioToVideoActivity;
import com.solvavio.audiocut.AudioVolumeActivity;
import com.solvavio.audiocut.DraftActivity;
import com.solvavio.audiocut.MyApplication;
import com.solvavio.audiocut.PreviewActivity;
import com.solvavio.audiocut.SelectFileActivity;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.bean.SavedAudioInfoBean;
import com.solvavio.bean.ToolsPopupBean;
import com.solvavio.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import app.callback.PlayerControl;
import app.media.DocumentFileUtils;
import app.media.MediaSorter;
import app.media.MediaUtils;
import media.MimeUtils;
import app.media.RegexUtils;
import app.popup.DualToolsPopupWindow;
import pay.InputDialog;
import pay.RingtoneDialog;

import dialog.MessageDialog;

public class SavedAudioFragment extends Fragment {
  Context context;
  MyApplication app;
  View rootView;
  RecyclerView recyclerView;
  List<ToolsPopupBean> manageItems;
  List<ToolsPopupBean> fileToolItems;
  List<ToolsPopupBean> audioToolItems;
  /**
   * Rows currently shown; the adapter holds this same list, so handler, filtering and deletes
   * change it in place and then call notifyDataSetChanged.
   */
  List<SavedAudioInfoBean> audioList;
  LinearLayout emptyView;
  SavedAudioInfoAdapter adapter;
  /**
   * Index in audioList of the current row: its bottom layout is shown, preview plays it, and the
   * file and audio tool popups act on it.
   */
  public int selectedIndex;
  /**
   * Set true only once the player has prepared and started, and cleared by stop, release or error,
   * so a player that is still preparing counts as not previewing.
   */
  public boolean previewing;
  MediaPlayer mediaPlayer;
  CardView draftCard;
  TextView draftText;
  LinearLayout loadingLayout;
  DualToolsPopupWindow popupWindow;
  MessageDialog progressDialog;
  PlayerControl listControl;
  /**
   * Unfiltered copy of the last load, holding the same bean objects as audioList; applyFilter
   * rebuilds audioList from it and deletes remove from both.
   */
  List<SavedAudioInfoBean> savedAudioList;
  LinearLayout bottomBar;
  TextView selectedCountText;
  TextView cancelText;
  TextView deleteText;
  /**
   * updatePlayState matches these values against SelectFileActivity.STATE_IDLE and STATE_PLAYING;
   * a value that matches neither only refreshes the list.
   */
  int stateStopped = 0;
  int statePlaying = 2;
  /**
   * Runs on the looper the handler was created with. Message 1 carries the list scanned by
   * loadAudioFiles' worker thread; messages 20 and 22 close the progress dialog that
   * confirmReverseAudio opens after handing this handler to MediaUtils.reverseAudio.
   */
  @SuppressLint("HandlerLeak")
  Handler handler = new Handler() {
    @Override
    public void handleMessage(@NonNull Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        // Load finished: obj holds the loaded items, which are copied into audioList here. The
        // adapter is created on the first load. Later loads reuse it and drop any multi-selection,
        // because the selected paths may be gone.
        case 1:
          if (msg.obj != null) {
            @SuppressWarnings("unchecked")
            List<SavedAudioInfoBean> loaded = (List<SavedAudioInfoBean>) msg.obj;
            if (audioList == null) {
              audioList = loaded;
            } else {
              audioList.clear();
              audioList.addAll(loaded);
              selectedIndex = 0;
            }
          }
          // An empty result clears savedAudioList as well, so a later filter cannot bring back
          // files that are gone.
          if (audioList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            if (savedAudioList != null) {
              savedAudioList.clear();
            }
            if (adapter != null) {
              exitSelectionMode();
              adapter.notifyDataSetChanged();
            }
          } else {
            emptyView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            if (adapter == null) {
              adapter = new SavedAudioInfoAdapter(context, audioList);
              recyclerView.setLayoutManager(new LinearLayoutManager(context));
              recyclerView.setAdapter(adapter);
              adapter.setListener(itemListener);
            } else {
              adapter.setItems(audioList);
              exitSelectionMode();
              adapter.notifyDataSetChanged();
            }
            if (savedAudioList != null) {
              savedAudioList.clear();
            } else {
              savedAudioList = new ArrayList<>();
            }
            savedAudioList.addAll(audioList);
            // When the number of saved files reaches MyApplication.freeSaveLimit, the current
            // count is written to MyApplication.freeSaveUsed; below the limit that field is left
            // as it was.
            if (savedAudioList.size() >= MyApplication.freeSaveLimit) {
              MyApplication.freeSaveUsed = savedAudioList.size();
            }
          }
          break;
        case 20:
          hideProgress();
          String path = (String) msg.obj;
          File f = new File(path);
          // A missing or zero-length output file counts as failure, so a reverse run that wrote
          // nothing shows the error dialog instead of opening an empty preview.
          if (f.exists() && f.length() > 0) {
            AudioInfoBean reversedAudio = new AudioInfoBean();
            reversedAudio.setAddDate(System.currentTimeMillis());
            reversedAudio.setPath(path);
            reversedAudio.setSize(f.length());
            // The greedy group takes everything before the last dot, so "clip.rev.mp3" gives the
            // title "clip.rev".
            reversedAudio.setTitle(RegexUtils.extractLastGroup("(.*)\\.", f.getName()));
            Intent intent = new Intent(context, PreviewActivity.class);
            intent.putExtra("AudioInfoBean", reversedAudio);
            startActivity(intent);
          } else {
            showErrorDialog("失败", "倒序转换失败，可能是不被支持的文件格式。");
          }
          break;
        case 22:
          hideProgress();
          showErrorDialog("失败", "倒序转换失败，可能不是被支持的文件格式。");
          break;
      }
    }
  };
  SavedAudioInfoAdapter.ItemInteractionListener itemListener = new SavedAudioInfoAdapter.ItemInteractionListener() {
    // Row clicks arrive here with the id of the clicked sub-view; in selection mode every click
    // only toggles that row's selection.
    @Override
    public void onItemClick(View view, int position) {
      // Guards against a stale position after the list has shrunk, for example when a delete has
      // finished before the adapter has been redrawn.
      if (position < 0 || position >= audioList.size()) return;
      if (adapter != null && adapter.isEditMode()) {
        selectItem(position);
        return;
      }
      SavedAudioInfoBean audioInfoBean;
      if (view.getId() == com.solvavio.audiocut.R.id.layout_content) {
        // Moves the bottom layout flag from the old current row to the clicked row, so only one
        // row shows its action bar.
        if (selectedIndex != position) {
          audioList.get(selectedIndex).setShowLayoutBottom(false);
          audioList.get(position).setShowLayoutBottom(true);
        }
        // Clicking the row that is already playing only stops it. Clicking another row stops the
        // current preview and falls through to start the new one. When nothing is previewing, a
        // click on the same row starts it again.
        if (previewing) {
          stopPreview();
          if (selectedIndex == position) return;
        }
        selectedIndex = position;
        startPreview(audioList.get(position).getPath());
      } else if (view.getId() == com.solvavio.audiocut.R.id.layout_share) {
        audioInfoBean = audioList.get(position);
        File file = new File(audioInfoBean.getPath());
        Intent shareIntent = new Intent();
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        String mime = MimeUtils.getMimeType(file.getName());
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
          shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          uri = FileProvider.getUriForFile(SavedAudioFragment.this.context, SavedAudioFragment.this.context.getPackageName() + ".fileprovider", file);
        } else {
          uri = Uri.fromFile(file);
        }
        shareIntent.setType(mime);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享音频 ");
        shareIntent.putExtra(Intent.EXTRA_TITLE, "分享音频 ");
        startActivity(Intent.createChooser(shareIntent, "分享音频"));
      } else if (view.getId() == com.solvavio.audiocut.R.id.layout_edit) {
        // Rename
        SavedAudioInfoBean audio = audioList.get(position);
        // The dialog starts with the current name without its suffix; the suffix is kept and
        // appended again to whatever the user types.
        new InputDialog(SavedAudioFragment.this.context, "修改名称", audio.getDisplayNameNoSuffix()).setNegativeListener(new InputDialog.ButtonClickListener() {
          @Override
          public void onClick(InputDialog dialog) {
            dialog.dismiss();
          }
        }).setPositiveListener(new InputDialog.ButtonClickListener() {
          @Override
          public void onClick(InputDialog dialog) {
            String name = dialog.getInputText();
            String oldPath = audio.getPath();
            // Builds the target path by replacing the old "name.suffix" text with the new one,
            // e.g. ".../audio/a.mp3" with input "b" becomes ".../audio/b.mp3". The path is
            // computed before validation but is used only after all the checks pass.
            String newPath = oldPath.replace(audio.getDisplayNameNoSuffix() + "." + audio.getSuffix(), name + "." + audio.getSuffix());
            // The checks run in order: empty name, then any of backslash, slash, colon, asterisk,
            // question mark, double quote, angle brackets or pipe, then a file already at the new
            // path. Each failure only shows a toast and leaves the dialog open for another try.
            if (FileUtils.isEmpty(name)) {
              ToastUtils.show("请输入需要修改的名称");
            } else if (RegexUtils.containsPattern("[\\\\\\\\/:*?\\\"<>|]", name)) {
              ToastUtils.show("不能包含特殊字符，如.\\ / : * ? \" < > |");
            } else if (FileUtils.fileExists(newPath)) {
              ToastUtils.show("不能重复，文件名已存在！");
            } else {
              // A plain rename can fail on shared storage the app does not own; in that case the
              // rename is retried through the document tree the user granted.
              boolean success = FileUtils.renameFile(oldPath, newPath);
              if (!success) {
                Uri treeUri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic%2FAudioCut");
                // Without a persisted grant, the folder picker opens with request code 1 and
                // success stays false, so the error toast shows and the dialog stays open;
                // onActivityResult stores the grant and the user then repeats the rename.
                if (!SavedAudioFragment.this.hasUriPermission(treeUri)) {
                  Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                  intent.putExtra("android.provider.extra.INITIAL_URI", Uri.parse("content://com.android.externalstorage.documents/document/primary%3AMusic%2FAudioCut"));
                  startActivityForResult(intent, 1);
                } else {
                  // Document names are resolved relative to the granted tree, so the file is
                  // addressed as "audio/<name>.<suffix>" inside it.
                  String old = "audio/" + audio.getDisplayNameNoSuffix() + "." + audio.getSuffix();
                  success = DocumentFileUtils.renameDocument(SavedAudioFragment.this.context, treeUri, old, name + "." + audio.getSuffix());
                }
              }
              // The bean is updated in place. Because savedAudioList holds the same objects, the
              // unfiltered copy picks up the new name too, and the media scan makes the media
              // store see the file under its new path.
              if (success) {
                MediaScannerConnection.scanFile(SavedAudioFragment.this.context, new String[]{newPath}, null, null);
                dialog.dismiss();
                audio.setTitle(name);
                audio.setPath(newPath);
                audio.setDisplayName(name + "." + audio.getSuffix());
                adapter.notifyDataSetChanged();
              } else {
                ToastUtils.show("文件不存在或无法访问");
              }
            }
          }
        }).show();
      } else if (view.getId() == com.solvavio.audiocut.R.id.layout_remove) {
        // Opens the two-section tools popup. Both tool listeners act on audioList at
        // selectedIndex.
        showToolsPopup(view);
      } else if (view.getId() == com.solvavio.audiocut.R.id.layout_more) {
        // Passes the whole bean to the info screen under the "AudioInfoBean" key, the same key the
        // audio tools use.
        Intent intent = new Intent(SavedAudioFragment.this.context, AudioInfoActivity.class);
        intent.putExtra("AudioInfoBean", audioList.get(position));
        startActivity(intent);
      }
    }

    // A long press on any valid row turns on multi-selection with that row already selected.
    @Override
    public void onItemLongClick(View view, int position) {
      if (position < 0 || position >= audioList.size()) return;
      enterSelectionMode(position);
    }
  };
  /**
   * Handles the file section of the popup; the tool's value string ("Delete", "RingingSet",
   * "ShowPath", "OpenType") picks the action.
   */
  PopupToolsAdapter.ToolClickListener fileToolListener = new PopupToolsAdapter.ToolClickListener() {
    @Override
    public void onToolClick(View view, int position) {
      popupWindow.dismiss();
      String type = fileToolItems.get(position).getValue();
      // The bean is captured before any dialog opens, so later changes to selectedIndex do not
      // change which file the dialog acts on.
      SavedAudioInfoBean audio = audioList.get(selectedIndex);
      if ("Delete".equals(type)) {
        MessageDialog dialog = new MessageDialog(SavedAudioFragment.this.context, MessageDialog.WARNING_TYPE).setTitleText("确定吗?").setContentText("删除此文件!").setConfirmText("确定").setConfirmClickListener(new MessageDialog.DialogClickListener() {
          @Override
          public void onClick(MessageDialog dialog) {
            // Preview is stopped before the delete so the player no longer holds the file open.
            if (SavedAudioFragment.this.previewing) {
              SavedAudioFragment.this.stopPreview();
            }
            dialog.dismiss();
            String path = audio.getPath();
            boolean success = FileUtils.deleteFile(path);
            // This uses the same fallback as rename: a document-tree delete with a persisted
            // grant, or a request for the grant. When the request is made, the method returns
            // without any result toast, and the user deletes again after granting.
            if (!success) {
              Uri treeUri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic%2FAudioCut");
              if (!SavedAudioFragment.this.hasUriPermission(treeUri)) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.putExtra("android.provider.extra.INITIAL_URI", Uri.parse("content://com.android.externalstorage.documents/document/primary%3AMusic%2FAudioCut"));
                startActivityForResult(intent, 1);
                return;
              } else {
                ToastUtils.show("正在删除");
                String docName = "audio/" + audio.getDisplayNameNoSuffix() + "." + audio.getSuffix();
                success = DocumentFileUtils.deleteDocument(SavedAudioFragment.this.context, treeUri, docName);
              }
            }
            // After a successful delete, the media scan lets the media store drop the entry. The
            // file is removed from both lists, and selection resets to the first row, which gets
            // the bottom layout; an emptied list switches to the empty view.
            if (success) {
              ToastUtils.show("删除成功");
              MediaScannerConnection.scanFile(SavedAudioFragment.this.context, new String[]{path}, null, null);
              removeFromSaved(path);
              audioList.remove(selectedIndex);
              if (audioList.size() > 0) {
                audioList.get(0).setShowLayoutBottom(true);
              }
              selectedIndex = 0;
              adapter.notifyDataSetChanged();
              if (audioList.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
              }
            } else {
              ToastUtils.show("删除失败");
            }
          }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
      } else if ("RingingSet".equals(type)) {
        // Ringtone setting
        new RingtoneDialog(SavedAudioFragment.this.context).setNegativeListener(new RingtoneDialog.ButtonClickListener() {
          @Override
          public void onClick(RingtoneDialog dialog) {
            dialog.dismiss();
          }
        }).setPositiveListener(new RingtoneDialog.ButtonClickListener() {
          @Override
          public void onClick(RingtoneDialog dialog) {
            // Writing ringtone settings needs the system write-settings permission. Without it the
            // user is sent to that settings screen, and the dialog stays open so they can confirm
            // again on return.
            if (!Settings.System.canWrite(SavedAudioFragment.this.context)) {
              ToastUtils.show("设置铃声需要开启权限！");
              Uri uri = Uri.parse("package:" + SavedAudioFragment.this.context.getPackageName());
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, uri);
              SavedAudioFragment.this.startActivity(intent);
            } else {
              // The checked radio button picks notification, alarm or phone ringtone; any other id
              // dismisses the dialog without setting anything.
              int checkedId = dialog.getCheckedId();
              if (com.solvavio.audiocut.R.id.rb_set_notify == checkedId) {
                MediaUtils.setAsNotificationSound(SavedAudioFragment.this.context, audio.getPath());
              } else if (com.solvavio.audiocut.R.id.rb_set_alarm == checkedId) {
                MediaUtils.setAsAlarm(SavedAudioFragment.this.context, audio.getPath());
              } else if (com.solvavio.audiocut.R.id.rb_set_ringtone == checkedId) {
                MediaUtils.setAsPhoneRingtone(SavedAudioFragment.this.context, audio.getPath());
              }
              dialog.dismiss();
            }
          }
        }).show();
      } else if ("ShowPath".equals(type)) {
        // Show path
        MessageDialog dialog = new MessageDialog(SavedAudioFragment.this.context, MessageDialog.NORMAL_TYPE).setTitleText("文件路径").setContentText(audio.getPath()).setConfirmText("确定!").setConfirmClickListener(new MessageDialog.DialogClickListener() {
          @Override
          public void onClick(MessageDialog dialog) {
            dialog.dismiss();
          }
        });
        dialog.show();
      } else if ("OpenType".equals(type)) {
        // Open with external app
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri;
        File file = new File(audio.getPath());
        if (Build.VERSION.SDK_INT >= 24) {
          uri = FileProvider.getUriForFile(SavedAudioFragment.this.context, SavedAudioFragment.this.context.getPackageName() + ".fileprovider", file);
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
          uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "audio/*");
        SavedAudioFragment.this.context.startActivity(intent);
      }
    }
  };
  /**
   * Handles the audio section of the popup, whose values are either activity class names or the
   * key "ReverseAudio" (see initFileTools).
   */
  PopupToolsAdapter.ToolClickListener audioToolListener = new PopupToolsAdapter.ToolClickListener() {
    @Override
    public void onToolClick(View view, int position) {
      popupWindow.dismiss();
      String name = audioToolItems.get(position).getValue();
      SavedAudioInfoBean audio = audioList.get(selectedIndex);
      // Defaults to editable when the suffix is null. Files from loadAudioFiles already match
      // audioExtensions, so for them only an ogg suffix fails this check.
      boolean canDirectEdit = true;
      if (audio != null && audio.getSuffix() != null) {
        canDirectEdit = !audio.getSuffix().toLowerCase().equals("ogg") && MyApplication.audioExtensions.contains(audio.getSuffix().toLowerCase());
      }
      // Every tool except format conversion is blocked for a file that cannot be edited directly
      // and offers transcoding instead, so conversion stays reachable for every file.
      if (!name.equals(AudioFormatConvertActivity.class.getName()) && !canDirectEdit) {
        confirmTranscode("转码后编辑", "当前格式暂不支持直接编辑，请先转码后再进行操作，优先wav格式）", audio);
      } else if ("ReverseAudio".equals(name)) {
        confirmReverseAudio(audio);
      } else if (!AudioClipsActivity.class.getName().equals(name)) {
        // The converter takes a list under "AudioInfoBeanList", so the single bean is wrapped in a
        // one-element list.
        if (AudioFormatConvertActivity.class.getName().equals(name)) {
          ArrayList<AudioInfoBean> list = new ArrayList<>();
          list.add(audio);
          Intent intent = new Intent(SavedAudioFragment.this.context, AudioFormatConvertActivity.class);
          intent.putExtra("AudioInfoBeanList", list);
          startActivity(intent);
        } else {
          // The remaining tools are started by reflecting the class name stored in the tool item,
          // each with the bean under "AudioInfoBean"; a class that cannot be loaded is only
          // logged.
          try {
            Intent intent = new Intent(SavedAudioFragment.this.context, Class.forName(name));
            intent.putExtra("AudioInfoBean", audio);
            startActivity(intent);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      } else {
        // The professional editor is launched through the SDK's HAEUIManager, with menu lists from
        // the application, this file as input, and MyApplication.audioDir, created if missing, as
        // the export location. Launch failures come back through onFailed as a toast.
        ArrayList<AudioInfo> list = new ArrayList<>();
        AudioInfo audioInfo = new AudioInfo(audio.getPath());
        audioInfo.setAudioName(audio.getDisplayNameNoSuffix());
        list.add(audioInfo);
        AudioEditorLaunchOption option = new AudioEditorLaunchOption.Builder().setCustomMenuList(SavedAudioFragment.this.app.getPermissionCodes()).setSecondMenuList(SavedAudioFragment.this.app.getFunctionCodes()).setFilePaths(list).setExportPath(FileUtils.ensureDirectory(MyApplication.audioDir)).build();
        try {
          HAEUIManager.getInstance().launchEditorActivity(SavedAudioFragment.this.getActivity(), option, new LaunchCallback() {
            @Override
            public void onFailed(int code, String msg) {
              Toast.makeText(SavedAudioFragment.this.getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
          });
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  };
  MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
    // Playback starts only after the asynchronous prepare finishes, and only then is previewing
    // set and the row marked as playing.
    @Override
    public void onPrepared(MediaPlayer mp) {
      SavedAudioFragment.this.mediaPlayer.start();
      SavedAudioFragment.this.previewing = true;
      SavedAudioFragment.this.updatePlayState(statePlaying);
    }
  };
  /**
   * Marks the row as stopped, then decides between the transcode prompt (wma or an unlisted
   * suffix) and a generic "file may be incomplete" toast.
   */
  MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
      SavedAudioFragment.this.previewing = false;
      SavedAudioFragment.this.updatePlayState(stateStopped);
      boolean supported = true;
      SavedAudioInfoBean audio = audioList.get(selectedIndex);
      if (audio != null && audio.getSuffix() != null) {
        supported = !audio.getSuffix().toLowerCase().equals("wma") && MyApplication.audioExtensions.contains(audio.getSuffix().toLowerCase());
      }
      if (!supported) {
        confirmTranscode("转码后播放", "当前格式暂不支持直接播放，请先转码后再进行操作，优先MP3格式）", audio);
      } else {
        ToastUtils.show("播放错误，请确认文件是否完整。");
      }
      // Returning false makes MediaPlayer also call the completion listener, which releases the
      // player after the error.
      return false;
    }
  };
  /**
   * Natural end of playback releases the player and clears the row's playing mark.
   */
  MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
    @Override
    public void onCompletion(MediaPlayer mp) {
      SavedAudioFragment.this.releasePlayer();
      SavedAudioFragment.this.updatePlayState(stateStopped);
    }
  };

  public static SavedAudioFragment newInstance() {
    return new SavedAudioFragment();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Context and application are read once in onCreate; every later method uses these fields.
    context = getActivity();
    app = MyApplication.getInstance();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // The root view is built only once and reused when the fragment's view is created again, so
    // list state and the adapter survive. The tool lists and the first load are set up only on
    // that first build.
    if (rootView == null) {
      rootView = inflater.inflate(com.solvavio.audiocut.R.layout.fragment_saved_audio, container, false);
      loadingLayout = rootView.findViewById(com.solvavio.audiocut.R.id.layout_loading);
      draftCard = rootView.findViewById(com.solvavio.audiocut.R.id.card_draft);
      draftText = rootView.findViewById(com.solvavio.audiocut.R.id.tv_draft);
      CardView listCard = rootView.findViewById(com.solvavio.audiocut.R.id.card_list);
      Button btnFilter = rootView.findViewById(com.solvavio.audiocut.R.id.btn_filter);
      recyclerView = rootView.findViewById(com.solvavio.audiocut.R.id.rv_audio_list);
      emptyView = rootView.findViewById(com.solvavio.audiocut.R.id.layout_empty);
      bottomBar = rootView.findViewById(com.solvavio.audiocut.R.id.layout_selection_bar);
      selectedCountText = rootView.findViewById(com.solvavio.audiocut.R.id.tv_selected_count);
      cancelText = rootView.findViewById(com.solvavio.audiocut.R.id.tv_cancel_select);
      deleteText = rootView.findViewById(com.solvavio.audiocut.R.id.tv_delete_selected);
      cancelText.setOnClickListener(this::onCancelClick);
      deleteText.setOnClickListener(this::onDeleteClick);
      initManageTools();
      initFileTools();
      refreshContent();
    }
    // A cached view may still be attached to its previous container, and a view with a parent
    // cannot be added again, so it is detached before being returned.
    ViewGroup parent = (ViewGroup) rootView.getParent();
    if (parent != null) {
      try {
        parent.removeView(rootView);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    releasePlayer();
  }

  @Override
  public void onPause() {
    super.onPause();
    if (previewing) {
      stopPreview();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refreshes the draft count each time the screen returns, since drafts can change in the
    // editor; before the view exists draftCard is null and the check is skipped.
    List<?> drafts = HAEUIManager.getInstance().getDraftList();
    if (draftCard != null) {
      if (drafts.size() > 0) {
        draftCard.setVisibility(View.VISIBLE);
        draftText.setText("查看音频编辑草稿箱【" + drafts.size() + "】");
      } else {
        draftCard.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Updates the draft card and wires it to DraftActivity, then loads files. Nothing loads until
   * setListControl has been called; getPosition() is passed as the sort field and isPlayable() as
   * the ascending flag.
   */
  public void refreshContent() {
    List<?> drafts = HAEUIManager.getInstance().getDraftList();
    if (drafts.size() > 0) {
      draftCard.setVisibility(View.VISIBLE);
      draftText.setText("查看音频编辑草稿箱【" + drafts.size() + "】");
    } else {
      draftCard.setVisibility(View.GONE);
    }
    draftCard.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(SavedAudioFragment.this.getActivity(), DraftActivity.class));
      }
    });
    if (listControl == null) return;
    if (savedAudioList == null) {
      savedAudioList = new ArrayList<>();
    }
    loadAudioFiles(listControl.getPosition(), listControl.isPlayable());
  }

  /**
   * Shows the loading view, scans on a new thread, and hands the result to handler message 1,
   * which swaps the loading view for the list or the empty view. It returns early before the view
   * exists.
   */
  public void loadAudioFiles(int sortField, boolean ascending) {
    if (loadingLayout == null) return;
    loadingLayout.setVisibility(View.VISIBLE);
    recyclerView.setVisibility(View.GONE);
    emptyView.setVisibility(View.GONE);
    new Thread() {
      @Override
      public void run() {
        super.run();
        List<SavedAudioInfoBean> items = new ArrayList<>();
        File saveDir = new File(FileUtils.resolveFilePath(FileUtils.rootDir, MyApplication.audioDir));
        if (saveDir.exists() && saveDir.isDirectory()) {
          // Keeps only visible regular files whose extension after the last dot, lowercased,
          // appears in MyApplication.audioExtensions; "Song.MP3" passes if "mp3" is listed.
          File[] files = saveDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
              String name = pathname.getName();
              if (pathname.isHidden() || !pathname.isFile() || !name.contains(".")) {
                return false;
              }
              String ext = RegexUtils.extractLastGroup(".*\\.(.*)", pathname.getName());
              return FileUtils.isNotEmpty(ext) && MyApplication.audioExtensions.contains(ext.toLowerCase());
            }
          });
          if (files == null || files.length == 0) {
            // Message 1 empties audioList and shows the empty view.
            handler.obtainMessage(1, items).sendToTarget();
            return;
          }
          for (File file : files) {
            SavedAudioInfoBean audioInfo = new SavedAudioInfoBean();
            // The duration is read from the first track's "durationUs". A missing key, an
            // unreadable file or a non-positive value all give 0, and the extractor is released in
            // every case.
            MediaExtractor extractor = new MediaExtractor();
            try {
              extractor.setDataSource(file.getPath());
              MediaFormat format = extractor.getTrackFormat(0);
              long durationUs = format.getLong("durationUs");
              if (durationUs > 0) {
                // Microseconds to milliseconds, e.g. 185,000,000 µs becomes 185,000 ms.
                audioInfo.setDuration(durationUs / 1000);
              } else {
                audioInfo.setDuration(0L);
              }
            } catch (Exception e) {
              audioInfo.setDuration(0L);
            } finally {
              extractor.release();
            }
            String displayName = file.getName();
            audioInfo.setPath(file.getAbsolutePath());
            audioInfo.setAddDate(file.lastModified());
            // The greedy pattern takes the text after the last dot, so "my.song.mp3" gives the
            // suffix "mp3" and, after the ".mp3" is removed, the title "my.song".
            String ext = RegexUtils.extractLastGroup(".*\\.(.*)", file.getName());
            audioInfo.setDisplayName(file.getName());
            if (FileUtils.isNotEmpty(ext)) {
              audioInfo.setTitle(displayName.replace("." + ext, ""));
              audioInfo.setSuffix(ext);
            } else {
              audioInfo.setTitle(displayName);
            }
            audioInfo.setSize(file.length());
            items.add(audioInfo);
          }
          // Sorting happens on the worker thread with the same parameters later used by
          // reapplyListParams, and the first row after sorting starts as the current row.
          if (items.size() > 0) {
            sortList(items, sortField, ascending);
            items.get(0).setShowLayoutBottom(true);
          }
        }
        // Also reached when the directory does not exist, in which case the empty list makes the
        // handler show the empty view.
        handler.obtainMessage(1, items).sendToTarget();
      }
    }.start();
  }

  /**
   * Reloads with the current sort settings; unlike refreshContent it expects listControl to be set
   * already.
   */
  public void reloadAudioFiles() {
    loadAudioFiles(listControl.getPosition(), listControl.isPlayable());
  }

  /**
   * Each call releases any previous player, including one still preparing, and creates a new one.
   */
  public void startPreview(String path) {
    try {
      if (mediaPlayer != null) {
        mediaPlayer.release();
      }
      mediaPlayer = new MediaPlayer();
      mediaPlayer.setDataSource(path);
      // The listeners are attached right after prepareAsync; the prepared, error and completion
      // callbacks arrive later on the main thread.
      mediaPlayer.prepareAsync();
      mediaPlayer.setOnPreparedListener(preparedListener);
      mediaPlayer.setOnErrorListener(errorListener);
      mediaPlayer.setOnCompletionListener(completionListener);
    } catch (Exception e) {
      e.printStackTrace();
      releasePlayer();
      previewing = false;
      ToastUtils.show("播放错误");
    }
  }

  /**
   * Releases without touching the row's playing mark; callers that need the UI updated call
   * updatePlayState, as completionListener does.
   */
  public void releasePlayer() {
    if (mediaPlayer != null) {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
      }
      mediaPlayer.release();
      mediaPlayer = null;
      previewing = false;
    }
  }

  /**
   * Asks for confirmation, then starts MediaUtils.reverseAudio into a unique name in
   * MyApplication.tempDir; the result arrives as handler message 20 or 22.
   */
  public void confirmReverseAudio(AudioInfoBean audioInfo) {
    final AudioInfoBean info = audioInfo;
    MessageDialog dialog = new MessageDialog(context, MessageDialog.WARNING_TYPE).setTitleText("音频倒放").setContentText("确认要对此音频进行倒放操作吗？").setConfirmText("确认").setCancelText("取消").setConfirmClickListener(new MessageDialog.DialogClickListener() {
      @Override
      public void onClick(MessageDialog dialog) {
        String path = info.getPath();
        String outputPath = MyApplication.buildUniqueFileName(info.getDisplayNameNoSuffix(), info.getSuffix());
        String outPath = FileUtils.resolveFilePath(MyApplication.tempDir, outputPath);
        MediaUtils.reverseAudio(path, outPath, handler);
        dialog.dismiss();
        // The progress dialog cannot be cancelled and stays up until the handler's hideProgress on
        // message 20 or 22.
        showProgress("处理中", false);
      }
    }).setCancelClickListener(new MessageDialog.DialogClickListener() {
      @Override
      public void onClick(MessageDialog dialog) {
        dialog.dismiss();
      }
    });
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }

  /**
   * Matches titles against the keyword with regex metacharacters quoted, so "a.b" matches only the
   * literal text "a.b". It also clears the bottom layout flag on every saved item, and applyFilter
   * then sets it on the first row.
   */
  public List<SavedAudioInfoBean> filterByTitle(String keyword) {
    List<SavedAudioInfoBean> filtered = new ArrayList<>();
    for (SavedAudioInfoBean audio : savedAudioList) {
      String name = audio.getTitle();
      audio.setShowLayoutBottom(false);
      if (RegexUtils.containsPattern(".*(" + Pattern.quote(keyword) + ").*", name)) {
        filtered.add(audio);
      }
    }
    return filtered;
  }

  /**
   * Rebuilds the shown list from savedAudioList: a non-empty keyword keeps the matching titles and
   * calls seekTo(0) on listControl, while an empty keyword restores every file and calls
   * seekTo(8).
   */
  public void applyFilter(String keyword) {
    if (previewing) {
      stopPreview();
    }
    // The adapter exists only after a non-empty load, and that same load creates savedAudioList,
    // so passing this check means filterByTitle has a list to read.
    if (audioList == null || adapter == null) return;
    exitSelectionMode();
    audioList.clear();
    if (keyword.length() > 0) {
      audioList.addAll(filterByTitle(keyword));
      listControl.seekTo(0);
    } else {
      listControl.seekTo(8);
      audioList.addAll(savedAudioList);
    }
    selectedIndex = 0;
    if (audioList.size() == 0) {
      emptyView.setVisibility(View.VISIBLE);
    } else {
      for (SavedAudioInfoBean audio : audioList) {
        audio.setShowLayoutBottom(false);
      }
      audioList.get(0).setShowLayoutBottom(true);
      emptyView.setVisibility(View.GONE);
    }
    adapter.notifyDataSetChanged();
  }

  /**
   * Must be called before refreshContent can load anything; it supplies the sort parameters and
   * receives the filter's seekTo calls.
   */
  public void setListControl(PlayerControl control) {
    listControl = control;
  }

  public void showErrorDialog(String title, String message) {
    MessageDialog dialog = new MessageDialog(context, MessageDialog.ERROR_TYPE).setTitleText(title).setContentText(message).setConfirmText("确定").setConfirmClickListener(new MessageDialog.DialogClickListener() {
      @Override
      public void onClick(MessageDialog dialog) {
        dialog.dismiss();
      }
    });
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  /**
   * Marks or unmarks only the row at selectedIndex, then refreshes the whole list.
   */
  public void updatePlayState(int state) {
    if (audioList.size() > selectedIndex) {
      if (state == SelectFileActivity.STATE_IDLE) {
        audioList.get(selectedIndex).setPlaying(false);
      } else if (state == SelectFileActivity.STATE_PLAYING) {
        audioList.get(selectedIndex).setPlaying(true);
      }
    }
    adapter.notifyDataSetChanged();
  }

  /**
   * Dismisses any dialog still showing first, so at most one progress dialog is tracked in
   * progressDialog.
   */
  public void showProgress(String message, boolean cancelable) {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    progressDialog = new MessageDialog(context, MessageDialog.PROGRESS_TYPE).setTitleText(message);
    progressDialog.show();
    progressDialog.setCancelable(cancelable);
  }

  /**
   * Offers to send a single file to AudioFormatConvertActivity; both the play error and the edit
   * tools use it for formats they cannot handle.
   */
  public void confirmTranscode(String title, String message, final AudioInfoBean audio) {
    MessageDialog dialog = new MessageDialog(context, MessageDialog.NORMAL_TYPE).setTitleText(title).setContentText(message).setConfirmText("转码").setCancelText("取消").setConfirmClickListener(new MessageDialog.DialogClickListener() {
      @Override
      public void onClick(MessageDialog dialog) {
        dialog.dismiss();
        ArrayList<AudioInfoBean> list = new ArrayList<>();
        list.add(audio);
        Intent intent = new Intent(SavedAudioFragment.this.context, AudioFormatConvertActivity.class);
        intent.putExtra("AudioInfoBeanList", list);
        startActivity(intent);
      }
    }).setCancelClickListener(new MessageDialog.DialogClickListener() {
      @Override
      public void onClick(MessageDialog dialog) {
        dialog.dismiss();
      }
    });
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
    dialog.setConfirmButtonBackground(com.solvavio.audiocut.R.drawable.bg_confirm_button);
  }

  /**
   * Builds a new popup on each call with both tool sections and shows it at the bottom centre of
   * the anchor's window; the separate click listener only dismisses it.
   */
  public void showToolsPopup(View anchorView) {
    popupWindow = new DualToolsPopupWindow(getActivity(), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        popupWindow.dismiss();
      }
    }, fileToolListener, fileToolItems, audioToolListener, audioToolItems);
    popupWindow.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
  }

  /**
   * Re-sorts both lists with the current settings and keeps the same file selected by path. For
   * example, if "b.mp3" is current at index 0 and sorts to index 1, selectedIndex becomes 1.
   */
  public void reapplyListParams() {
    if (audioList == null || audioList.size() <= 0) return;
    String currentPath = getCurrentPath();
    sortList(audioList, listControl.getPosition(), listControl.isPlayable());
    if (savedAudioList != null) {
      sortList(savedAudioList, listControl.getPosition(), listControl.isPlayable());
    }
    selectByPath(currentPath);
    adapter.notifyDataSetChanged();
  }

  /**
   * Sorting is delegated to MediaSorter, which sorts the list in place; callers rely on that,
   * since no result is returned.
   */
  public void sortList(List<SavedAudioInfoBean> items, int sortBy, boolean ascending) {
    MediaSorter.sort(items, sortBy, ascending);
  }

  /**
   * Unlike releasePlayer, this also resets previewing and clears the row's playing mark even when
   * no player exists.
   */
  public void stopPreview() {
    if (mediaPlayer != null) {
      mediaPlayer.stop();
      mediaPlayer.release();
      mediaPlayer = null;
    }
    previewing = false;
    updatePlayState(stateStopped);
  }

  /**
   * Falls back to index 0 when the path is empty or not found, and leaves only the chosen row
   * showing its bottom layout.
   */
  private void selectByPath(String path) {
    selectedIndex = 0;
    for (int i = 0; i < audioList.size(); i++) {
      SavedAudioInfoBean audioInfo = audioList.get(i);
      audioInfo.setShowLayoutBottom(false);
      if (FileUtils.isNotEmpty(path) && path.equals(audioInfo.getPath())) {
        selectedIndex = i;
      }
    }
    if (audioList.size() > 0) {
      audioList.get(selectedIndex).setShowLayoutBottom(true);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 1 is the folder picker used by rename and delete. A cancelled pick, or any
    // other request code, shows the failure toast.
    if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
      Uri treeUri = data.getData();
      // Persisting read and write access makes the grant survive restarts, and hasUriPermission
      // finds it through getPersistedUriPermissions on later attempts.
      context.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      ToastUtils.show("授权成功，请继续进行操作！");
    } else {
      ToastUtils.show("授权失败");
    }
  }

  /**
   * Rows are icon, label and value, where the value is the key a listener dispatches on.
   */
  public void initManageTools() {
    manageItems = new ArrayList<>();
    Object[][] items = {
        {com.solvavio.audiocut.R.mipmap.ic_tool_manage, "批量管理", "MultipleManage"},
        {com.solvavio.audiocut.R.mipmap.ic_tool_folder, "导入文件", "ImportFile"},
        {com.solvavio.audiocut.R.mipmap.ic_tool_share, "导入分享 ", "ImportShared"}
    };
    for (Object[] item : items) {
      manageItems.add(new ToolsPopupBean((Integer) item[0], item[1].toString(), item[2].toString()));
    }
  }

  /**
   * The values of the file tools are the action keys read by fileToolListener. Most audio tool
   * values are activity class names for audioToolListener to start, and "ReverseAudio" is handled
   * as its own case.
   */
  public void initFileTools() {
    fileToolItems = new ArrayList<>();
    Object[][] items = {
        {com.solvavio.audiocut.R.mipmap.ic_tool_manage, "设置铃声", "RingingSet"},
        {com.solvavio.audiocut.R.mipmap.ic_tool_folder, "查看路径", "ShowPath"},
        {com.solvavio.audiocut.R.mipmap.ic_tool_share, "打开方式", "OpenType"},
        {com.solvavio.audiocut.R.mipmap.ic_tool_delete, "文件删除", "Delete"}
    };
    for (Object[] item : items) {
      fileToolItems.add(new ToolsPopupBean((Integer) item[0], item[1].toString(), item[2].toString()));
    }
    audioToolItems = new ArrayList<>();
    Object[][] audioItems = {
        {com.solvavio.audiocut.R.mipmap.ic_tool_clips, "专业编辑", AudioClipsActivity.class.getName()},
        {com.solvavio.audiocut.R.mipmap.ic_tool_cut, "音频剪辑", AudioCutActivity.class.getName()},
        {com.solvavio.audiocut.R.mipmap.ic_tool_fade, "淡入淡出", AudioFadeActivity.class.getName()},
        {com.solvavio.audiocut.R.mipmap.ic_tool_volume, "音量调节", AudioVolumeActivity.class.getName()},
        {com.solvavio.audiocut.R.mipmap.ic_tool_format, "格式转换", AudioFormatConvertActivity.class.getName()},
        {com.solvavio.audiocut.R.mipmap.ic_tool_reverse, "音频倒放", "ReverseAudio"},
        {com.solvavio.audiocut.R.mipmap.ic_tool_to_video, "生成视频", AudioToVideoActivity.class.getName()},
        {com.solvavio.audiocut.R.mipmap.ic_tool_speed_pitch, "音调音速", AudioSpeedPitchActivity.class.getName()}
    };
    for (Object[] item : audioItems) {
      audioToolItems.add(new ToolsPopupBean((Integer) item[0], item[1].toString(), item[2].toString()));
    }
  }

  public void hideProgress() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  /**
   * Selection is keyed by file path as well as position, and the bottom bar is refreshed after
   * every toggle.
   */
  private void selectItem(int position) {
    adapter.toggleSelection(audioList.get(position).getPath(), position);
    updateSelectionBar();
  }

  /**
   * Preview stops before entering selection mode, since clicks there only toggle selection and
   * could no longer stop it.
   */
  private void enterSelectionMode(int position) {
    if (previewing) {
      stopPreview();
    }
    adapter.setEditMode(true);
    selectItem(position);
  }

  /**
   * Safe to call before the view or adapter exists; each part is skipped while null.
   */
  private void exitSelectionMode() {
    if (adapter != null) {
      adapter.setEditMode(false);
    }
    if (bottomBar != null) {
      bottomBar.setVisibility(View.GONE);
    }
  }

  private void updateSelectionBar() {
    if (adapter == null || bottomBar == null) return;
    int count = adapter.getSelectedCount();
    // Deselecting the last item leaves selection mode entirely, which also hides the bar.
    if (count == 0) {
      exitSelectionMode();
      return;
    }
    bottomBar.setVisibility(View.VISIBLE);
    selectedCountText.setText("已选 " + count + " 个");
  }

  /**
   * Walks backwards so that removing an entry does not shift the ones still to be checked; every
   * entry with the path is removed.
   */
  private void removeFromSaved(String path) {
    if (savedAudioList == null) return;
    for (int i = savedAudioList.size() - 1; i >= 0; i--) {
      if (path.equals(savedAudioList.get(i).getPath())) {
        savedAudioList.remove(i);
      }
    }
  }

  /** Deletes the file directly or through the granted document tree. Returns 1 if deleted, 0 if not, -1 if authorization is needed. */
  private int deleteAudioFile(SavedAudioInfoBean audio) {
    String path = audio.getPath();
    if (FileUtils.deleteFile(path)) {
      return 1;
    }
    Uri treeUri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic%2FAudioCut");
    if (!hasUriPermission(treeUri)) {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
      intent.putExtra("android.provider.extra.INITIAL_URI", Uri.parse("content://com.android.externalstorage.documents/document/primary%3AMusic%2FAudioCut"));
      startActivityForResult(intent, 1);
      return -1;
    }
    String docName = "audio/" + audio.getDisplayNameNoSuffix() + "." + audio.getSuffix();
    return DocumentFileUtils.deleteDocument(context, treeUri, docName) ? 1 : 0;
  }

  /**
   * Deletes the selected files one by one through deleteAudioFile, then updates the lists, leaves
   * selection mode and reports the counts.
   */
  private void deleteSelectedFiles() {
    List<String> paths = adapter.getSelectedPaths();
    int deleted = 0;
    int failed = 0;

    // Iterates from the end so that removing index i does not shift the indexes not yet visited;
    // rows are matched by path against the adapter's selection.
    for (int i = audioList.size() - 1; i >= 0; i--) {
      SavedAudioInfoBean audio = audioList.get(i);
      if (!paths.contains(audio.getPath())) continue;

      int result = deleteAudioFile(audio);
      // A missing folder grant stops the loop at once; files already deleted stay deleted and the
      // rest keep their place in the list.
      if (result < 0) {
        ToastUtils.show("请先完成目录授权后再删除");
        break;
      }
      if (result > 0) {
        MediaScannerConnection.scanFile(context, new String[]{audio.getPath()}, null, null);
        removeFromSaved(audio.getPath());
        audioList.remove(i);
        deleted++;
      } else {
        failed++;
      }
    }

    // Deleting can remove the current row, so selection resets to the first row as in the single
    // delete.
    if (audioList.size() > 0) {
      audioList.get(0).setShowLayoutBottom(true);
    }
    selectedIndex = 0;

    exitSelectionMode();
    adapter.notifyDataSetChanged();
    updateEmptyState();
    showDeleteResult(deleted, failed);
  }

  /**
   * For example, 3 deleted and 1 failed gives "删除成功 3 个，失败 1 个". When nothing was deleted,
   * including a stop for authorization before any file, it shows the plain failure toast.
   */
  private void showDeleteResult(int deleted, int failed) {
    if (deleted > 0 && failed == 0) {
      ToastUtils.show("删除成功");
    } else if (deleted > 0) {
      ToastUtils.show("删除成功 " + deleted + " 个，失败 " + failed + " 个");
    } else {
      ToastUtils.show("删除失败");
    }
  }

  /**
   * Only switches to the empty view; a non-empty list keeps whatever visibility it already had.
   */
  private void updateEmptyState() {
    if (audioList.size() == 0) {
      emptyView.setVisibility(View.VISIBLE);
      recyclerView.setVisibility(View.GONE);
    }
  }

  /**
   * Requires an exact Uri match with a persisted grant, so a grant for a different or parent tree
   * does not count.
   */
  private boolean hasUriPermission(Uri uri) {
    List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
    for (UriPermission permission : permissions) {
      if (permission.getUri().equals(uri)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true when the back press was used up to leave selection mode, so the host should not
   * handle it further.
   */
  public boolean handleBack() {
    if (adapter != null && adapter.isEditMode()) {
      exitSelectionMode();
      return true;
    }
    return false;
  }

  /**
   * Does nothing with no selection; otherwise asks for confirmation and shows the number of files
   * about to be deleted.
   */
  private void confirmDeleteSelected() {
    if (adapter == null || adapter.getSelectedCount() == 0) return;
    int count = adapter.getSelectedCount();
    MessageDialog dialog = new MessageDialog(context, MessageDialog.WARNING_TYPE)
        .setTitleText("确定吗?")
        .setContentText("删除选中的 " + count + " 个文件!")
        .setConfirmText("确定")
        .setConfirmClickListener(new MessageDialog.DialogClickListener() {
          @Override
          public void onClick(MessageDialog dialog) {
            dialog.dismiss();
            deleteSelectedFiles();
          }
        });
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  private void onDeleteClick(View view) {
    confirmDeleteSelected();
  }

  private void onCancelClick(View view) {
    exitSelectionMode();
  }

  /**
   * Returns an empty string when there is no valid current row, which selectByPath treats as no
   * match and falls back to index 0.
   */
  private String getCurrentPath() {
    if (audioList == null || audioList.size() == 0 || selectedIndex >= audioList.size()) return "";
    return audioList.get(selectedIndex).getPath();
  }
}
