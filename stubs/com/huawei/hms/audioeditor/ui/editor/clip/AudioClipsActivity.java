/* Stand-in for the Huawei HMS audio editor UI SDK (com.huawei.hms.audioeditor.ui), which no registry serves:
   the editor screen, kept minimal. It shows the draft's audio files, adds more through the app's audio
   picker (action com.huawei.hms.audioeditor.chooseaudio; the picker answers result 200 with the string list
   "audio_path_list"), and exports the draft (the files joined in order) as MP3 with Debian's ffmpeg into the
   export path. While it is open, HuaweiAudioEditor.getInstance() is its editor. Declare it in the manifest. */
package com.huawei.hms.audioeditor.ui.editor.clip;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.hms.audioeditor.sdk.HuaweiAudioEditor;
import com.huawei.hms.audioeditor.sdk.LocalAudioTool;
import com.huawei.hms.audioeditor.ui.api.DraftInfo;
import com.huawei.hms.audioeditor.ui.api.DraftStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AudioClipsActivity extends Activity {
    public static final String EXTRA_DRAFT_ID = "draftId";
    public static final String EXTRA_EXPORT_PATH = "exportPath";
    private static final String ACTION_CHOOSE_AUDIO = "com.huawei.hms.audioeditor.chooseaudio";
    private static final int REQUEST_CHOOSE_AUDIO = 1;
    private static final int RESULT_AUDIO_CHOSEN = 200;

    private String draftId;
    private String exportPath;
    private HuaweiAudioEditor editor;
    private TextView titleText;
    private LinearLayout fileList;
    private Button exportButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        draftId = getIntent().getStringExtra(EXTRA_DRAFT_ID);
        exportPath = getIntent().getStringExtra(EXTRA_EXPORT_PATH);
        if (DraftStore.get(draftId) == null) {
            Toast.makeText(this, "草稿不存在", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        buildViews();
        refresh();
    }

    private void buildViews() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        titleText = new TextView(this);
        titleText.setTextSize(20);
        root.addView(titleText);

        ScrollView scroll = new ScrollView(this);
        fileList = new LinearLayout(this);
        fileList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(fileList);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(this);
        Button addButton = new Button(this);
        addButton.setText("添加音频");
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseAudio();
            }
        });
        exportButton = new Button(this);
        exportButton.setText("导出");
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                export();
            }
        });
        Button closeButton = new Button(this);
        closeButton.setText("关闭");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        buttons.addView(addButton);
        buttons.addView(exportButton);
        buttons.addView(closeButton);
        root.addView(buttons);
        setContentView(root);
    }

    private void refresh() {
        DraftInfo draft = DraftStore.get(draftId);
        List<String> files = DraftStore.audioFiles(draftId);
        titleText.setText(draft == null ? "" : draft.getDraftName());
        fileList.removeAllViews();
        for (String file : files) {
            TextView item = new TextView(this);
            item.setText(new File(file).getName().replaceFirst("^\\d{3}_", ""));
            fileList.addView(item);
        }
        if (editor != null) {
            editor.close();
        }
        editor = HuaweiAudioEditor.open(files);
    }

    private void chooseAudio() {
        Intent intent = new Intent(ACTION_CHOOSE_AUDIO);
        intent.setPackage(getPackageName());
        if (getPackageManager().resolveActivity(intent, 0) == null) {
            Toast.makeText(this, "无法选择音频", Toast.LENGTH_SHORT).show();
            return;
        }
        startActivityForResult(intent, REQUEST_CHOOSE_AUDIO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CHOOSE_AUDIO || resultCode != RESULT_AUDIO_CHOSEN || data == null) {
            return;
        }
        ArrayList<String> paths = data.getStringArrayListExtra("audio_path_list");
        if (paths == null || paths.isEmpty()) {
            return;
        }
        try {
            DraftStore.addAudio(draftId, paths);
        } catch (IOException e) {
            Toast.makeText(this, "添加失败", Toast.LENGTH_SHORT).show();
        }
        refresh();
    }

    private void export() {
        final List<String> files = DraftStore.audioFiles(draftId);
        DraftInfo draft = DraftStore.get(draftId);
        if (files.isEmpty() || draft == null) {
            Toast.makeText(this, "没有可导出的音频", Toast.LENGTH_SHORT).show();
            return;
        }
        final File target = exportTarget(draft.getDraftName());
        exportButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = join(files, target);
                finishExport(ok, target);
            }
        }, "AudioClipsExport").start();
    }

    private File exportTarget(String draftName) {
        String path = TextUtils.isEmpty(exportPath) ? getExternalFilesDir(null).getAbsolutePath() : exportPath;
        if (path.toLowerCase(Locale.ROOT).matches(".*\\.(mp3|wav|m4a|aac|flac)$")) {
            return new File(path);
        }
        String stamp = new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
        return new File(path, draftName.replaceAll("[\\\\/:*?\"<>|]", "_") + "_" + stamp + ".mp3");
    }

    /** Joins the files in order: each resampled to 44.1 kHz stereo, concatenated, encoded by extension. */
    private static boolean join(List<String> files, File target) {
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        List<String> args = new ArrayList<>();
        StringBuilder graph = new StringBuilder();
        StringBuilder inputs = new StringBuilder();
        for (int i = 0; i < files.size(); i++) {
            args.add("-i");
            args.add(files.get(i));
            graph.append('[').append(i).append(":a]aresample=44100,aformat=sample_fmts=s16:channel_layouts=stereo[a")
                    .append(i).append("];");
            inputs.append("[a").append(i).append(']');
        }
        graph.append(inputs).append("concat=n=").append(files.size()).append(":v=0:a=1[out]");
        args.add("-filter_complex");
        args.add(graph.toString());
        args.add("-map");
        args.add("[out]");
        if (target.getName().toLowerCase(Locale.ROOT).endsWith(".mp3")) {
            args.add("-acodec");
            args.add("libmp3lame");
            args.add("-b:a");
            args.add("192k");
        }
        args.add(target.getAbsolutePath());
        try {
            LocalAudioTool.ffmpeg(args.toArray(new String[0]));
            return target.length() > 0;
        } catch (IOException e) {
            target.delete();
            return false;
        }
    }

    private void finishExport(final boolean ok, final File target) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                exportButton.setEnabled(true);
                if (ok) {
                    MediaScannerConnection.scanFile(AudioClipsActivity.this, new String[]{target.getAbsolutePath()},
                            null, null);
                    Toast.makeText(AudioClipsActivity.this, "已导出：" + target.getAbsolutePath(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AudioClipsActivity.this, "导出失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (editor != null) {
            editor.close();
            editor = null;
        }
        super.onDestroy();
    }
}
