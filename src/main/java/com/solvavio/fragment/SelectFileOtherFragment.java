/*
 * Lets the user pick an audio file through the system content chooser, turns the returned URI into
 * a file path, builds an AudioInfoBean from that file and hands it to the AudioPlayerView
 * listener. The flag passed to newInstance and read in onCreate decides whether the bean goes to
 * buildParams or to play. setListener must be called before a file is picked, because
 * onActivityResult calls the listener directly. An unresolved path or any exception shows an error
 * dialog, while a resolved path that is not a readable regular file is ignored without a message.
 */
package com.solvavio.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.hjq.toast.ToastUtils;
import com.solvavio.audiocut.HelpItemsActivity;
import com.solvavio.audiocut.R;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.util.FileUtils;

import java.io.File;

import dialog.MessageDialog;

import app.callback.AudioPlayerView;

import app.media.MediaUtils;
import app.media.RegexUtils;
import app.media.DocumentFileUtils;

public class SelectFileOtherFragment extends Fragment {

    CardView selectButton;
    CardView helpButton;
    Context context;
    /**
     * Read from the arguments in onCreate; it stays false when there are no arguments.
     */
    private boolean showSelect;

    AudioPlayerView listener;

    /**
     * The mode is stored in the fragment arguments rather than a field, so it is still there when
     * the system recreates the fragment.
     */
    public static SelectFileOtherFragment newInstance(boolean showSelect) {
        SelectFileOtherFragment fragment = new SelectFileOtherFragment();
        Bundle args = new Bundle();
        args.putBoolean("isShowSelect", showSelect);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,Intent data) {
        // Request code 10 matches the one passed to startActivityForResult in clickListener, and
        // only a non-null result intent is processed.
        if (requestCode == 10) {
            if (data != null) {
                Uri uri = data.getData();
                try {
                    // DocumentFileUtils is tried first; when it gives null or an empty string, the
                    // raw URI path is used instead.
                    String path = DocumentFileUtils.getPathFromUri(context, uri);
                    if (path == null || "".equals(path)) {
                        path = uri.getPath();
                        // For QQBrowser paths, the leading part is cut off and the rest is
                        // resolved under external storage. If that file does not exist, path
                        // becomes null and the failure dialog is shown.
                        if (path.contains("QQBrowser")) {
                            File sdcard = Environment.getExternalStorageDirectory();
                            // 拼接
                            path = path.substring(10, path.length());
                            File file = new File(sdcard, path);
                            if (!file.exists()) {
                                path = null;
                            } else {
                                path = file.toString();
                            }
                        }
                    }
                    if (path != null) {
                        File file = new File(path);
                        // A missing, unreadable or non-regular file ends here with no dialog and
                        // no callback.
                        if (file.exists() && file.isFile() && file.canRead()) {
                            AudioInfoBean audio = new AudioInfoBean();
                            // 设置时长
                            audio.setDuration(MediaUtils.getMetadataDuration(path));
                            // 设置添加日期
                            audio.setAddDate(file.lastModified());
                            // 设置路径
                            audio.setPath(path);
                            // 设置大小
                            audio.setSize(file.length());
                            // Both patterns are greedy, so the suffix is the text after the last
                            // dot and the title is everything before it: for song.live.mp3 the
                            // suffix is mp3 and the title is song.live.
                            String suffix = RegexUtils.extractLastGroup(".*\\.(.*)", file.getName());
                            // 设置名字
                            audio.setTitle(RegexUtils.extractLastGroup("(.*)\\.", file.getName()));
                            // 设置类型
                            if (FileUtils.isSupportedSuffix(suffix)) {
                                // An unsupported suffix only leaves the suffix unset; the file is
                                // still passed on.
                                audio.setSuffix(suffix);
                            }
                            // 设置显示名
                            audio.setDisplayName(file.getName());
                            // listener must already be set; there is no null check before either
                            // call.
                            if (showSelect) {
                                listener.buildParams(audio);
                            } else {
                                listener.play(audio);
                            }
                        }
                    } else {
                        showDialog("导入失败", "选择文件时，请使用系统自带的文件管理工具，不要选择其它选项。");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while resolving the path or reading metadata shows the same
                    // message as an unresolved path.
                    showDialog("导入失败", "选择文件时，请使用系统自带的文件管理工具，不要选择其它选项。");
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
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
        // Inflate the layout for this fragment
        context = getContext();

        // context is captured just above and later used by showDialog and the help intent, so both
        // depend on the view having been created.
        View view = inflater.inflate(R.layout.fragment_select_file_other, container, false);

        selectButton = view.findViewById(R.id.cardView3001);
        helpButton = view.findViewById(R.id.cardView2001);

        setListeners();
        return view;
    }

    /* 点击事件 */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == selectButton) {
                // 选择音频
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for audio that can be opened as a
                // stream, and the chooser lets the user pick the app that supplies it.
                intent.setType("audio/*"); //选择音频
                //注意就是"image/*"或者"video/*"或者"audio/*"等
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    // The picked file comes back in onActivityResult under request code 10.
                    startActivityForResult(Intent.createChooser(intent, "选择音频"), 10);
                } catch (ActivityNotFoundException ex) {
                    // Thrown when no installed app can handle the intent; a toast is shown instead
                    // of a crash.
                    ToastUtils.show("亲，木有文件管理器啊-_-!!");
                }
            } else if (v == helpButton) {
                // The help page address is passed to HelpItemsActivity under the url extra.
                Intent intent = new Intent(context, HelpItemsActivity.class);
                intent.putExtra("url", "http://app.example/audiocut/myhtml.jsp?id=98");
                startActivity(intent);
            }
        }
    };

    /**
     * Must run after both cards are looked up in onCreateView, since the fields are null before
     * that.
     */
    public void setListeners() {
        selectButton.setOnClickListener(clickListener);
        helpButton.setOnClickListener(clickListener);
    }

    /**
     * Sets the receiver for picked files; onActivityResult uses it without a null check.
     */
    public void setListener(AudioPlayerView listener) {
        this.listener = listener;
    }



    /**
     * Error-style dialog whose single confirm button dismisses it; a touch outside the dialog also
     * closes it.
     */
    public void showDialog(String title, String message) {
        Dialog dialog = new MessageDialog(context, MessageDialog.ERROR_TYPE).setTitleText(title)
                .setContentText(message)
                .setConfirmText("确定")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
