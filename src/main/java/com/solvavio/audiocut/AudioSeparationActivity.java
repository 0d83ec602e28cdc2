/*
 * Lets the user choose which stems to extract from one audio file, then runs on-device separation
 * and hands the results to AudioSeparationResultActivity. onCreate binds the views and reads the
 * AudioInfoBean extra. setupContent then builds one checkable row per entry of the parallel
 * separationLabels and stemNames arrays. The separate button gathers the checked stem values,
 * shows a progress dialog and starts the SDK task. Its onFinish wraps every non-empty output file
 * in a result bean and opens the result screen. When a new intent arrives, onNewIntent swaps in
 * its AudioInfoBean and rebuilds the rows.
 */
package com.solvavio.audiocut;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.toast.ToastUtils;
import com.huawei.hms.audioeditor.sdk.AudioSeparationCallBack;
import com.huawei.hms.audioeditor.sdk.HAELocalAudioSeparationFile;
import com.huawei.hms.audioeditor.sdk.bean.SeparationBean;
import com.solvavio.adapter.AudioSeparationTypeAdapter;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.bean.AudioSeparationBean;
import com.solvavio.bean.AudioSeparationTypeBean;
import com.solvavio.util.FileUtils;

import app.media.CrashHandler;
import app.media.TimeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dialog.MessageDialog;

public class AudioSeparationActivity extends BaseCloseActivity {
    ImageView backButton;
    TextView durationText;
    LinearLayout fileSelectLayout;
    RecyclerView typeList;
    MessageDialog loadingDialog;
    TextView nameText;
    Button separateButton;
    /**
     * The file being separated. setupContent and startSeparation both read it directly, so the
     * extra must be present before they run.
     */
    AudioInfoBean audioInfo;
    /**
     * One row per separation type, in the same index order as MyApplication.separationLabels and
     * stemNames. The adapter is given this same list, so toggling a bean's checked flag changes
     * what startSeparation sends.
     */
    List<AudioSeparationTypeBean> typeBeans;
    AudioSeparationTypeAdapter typeAdapter;

    public void setupContent() {
        nameText.setText(audioInfo.getDisplayNameNoSuffix());
        durationText.setText(TimeFormatter.formatWithMillis(audioInfo.getDuration()));
        // Rebuilt from scratch on each call, so any checks made before onNewIntent are reset to
        // the defaults.
        typeBeans = new ArrayList<>();
        // Assumes stemNames has at least as many entries as separationLabels. The label is what
        // the row shows; the stem value is what the SDK receives.
        for (int i = 0; i < MyApplication.separationLabels.length; i++) {
            AudioSeparationTypeBean bean = new AudioSeparationTypeBean();
            bean.setName(MyApplication.separationLabels[i]);
            bean.setValue(MyApplication.stemNames[i]);
            // Only these two labels start checked, so an untouched list requests those two stems
            // when both are present.
            if ("人声分离".equals(MyApplication.separationLabels[i]) || "伴奏提取".equals(MyApplication.separationLabels[i])) {
                bean.setChecked(true);
            } else {
                bean.setChecked(false);
            }
            typeBeans.add(bean);
        }
        typeAdapter = new AudioSeparationTypeAdapter(this, typeBeans);
        typeList.setLayoutManager(new LinearLayoutManager(this));
        typeList.setAdapter(typeAdapter);
        typeAdapter.setOnItemClickListener(new AudioSeparationTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Flips the tapped row and redraws the whole list. Nothing else here tracks how
                // many rows are checked.
                AudioSeparationTypeBean bean = typeBeans.get(position);
                bean.setChecked(!bean.isChecked());
                typeAdapter.notifyDataSetChanged();
            }
        });
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == backButton) {
                finish();
            } else if (view == separateButton) {
                startSeparation();
            } else if (view == fileSelectLayout) {
                Intent intent = new Intent(AudioSeparationActivity.this, SelectFileActivity.class);
                // The goto extra carries this class name for the picker.
                intent.putExtra("goto", AudioSeparationActivity.class.getName());
                intent.putExtra("title", "人声分离");
                startActivity(intent);
            }
        }
    };

    public void bindViews() {
        durationText = findViewById(R.id.separation_tv_duration);
        fileSelectLayout = findViewById(R.id.separation_layout_select);
        nameText = findViewById(R.id.separation_tv_name);
        backButton = findViewById(R.id.separation_iv_back);
        separateButton = findViewById(R.id.separation_bt_completed);
        typeList = findViewById(R.id.separation_rv_selected);

        separateButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        fileSelectLayout.setOnClickListener(clickListener);

        // Read here so that setupContent, which onCreate calls next, can show the name and
        // duration.
        audioInfo = (AudioInfoBean) getIntent().getSerializableExtra("AudioInfoBean");
    }

    public void startSeparation() {
        // Duration is compared in milliseconds: a 3999 ms clip is refused, while a 4000 ms clip
        // goes on to separation.
        if (audioInfo.getDuration() < 4000) {
            ToastUtils.show("只支持对4秒以上的音频文件进行分离！");
            return;
        }

        List<String> instruments = new ArrayList<>();
        for (AudioSeparationTypeBean bean : typeBeans) {
            if (bean.isChecked()) {
                instruments.add(bean.getValue());
            }
        }
        if (instruments.size() == 0) {
            Toast.makeText(this, "请至少选择一项分离", Toast.LENGTH_SHORT).show();
            return;
        }

        // Not cancelable, so back can't dismiss it while the task runs. The onFinish and onFail
        // callbacks close it.
        showLoadingDialog("人声分离中", false);
        String inputAudioPath = audioInfo.getPath();
        // Outputs go to the shared temp directory, which AudioSeparationResultActivity deletes
        // recursively in its onDestroy. The source name without its suffix is used as the output
        // base name.
        String outputAudioDir = FileUtils.ensureDirectory(MyApplication.tempDir);
        String outputAudioName = audioInfo.getDisplayNameNoSuffix();
        // The engine is a shared instance that holds the instrument list, so the list is set just
        // before each task starts.
        HAELocalAudioSeparationFile audioSeparationFile = HAELocalAudioSeparationFile.getInstance();
        audioSeparationFile.setInstruments(instruments);
        audioSeparationFile.startSeparationTask(inputAudioPath, outputAudioDir, outputAudioName, new AudioSeparationCallBack() {
            @Override
            public void onFinish(List<SeparationBean> separationBeanList) {
                ArrayList<AudioSeparationBean> audioSeparationBeanList = new ArrayList<>();
                // Skips outputs that are missing or empty. For example, three returned beans with
                // one zero-length file give a two-item result list.
                for (SeparationBean separationBean : separationBeanList) {
                    File file = new File(separationBean.getOutAudioPath());
                    if (file.exists() && file.length() > 0) {
                        closeDialog();
                        AudioSeparationBean audioSeparationBean = new AudioSeparationBean();
                        audioSeparationBean.setTitle(audioInfo.getTitle());
                        audioSeparationBean.setDisplayName(audioInfo.getDisplayName());
                        audioSeparationBean.setDuration(audioInfo.getDuration());
                        audioSeparationBean.setPath(separationBean.getOutAudioPath());
                        audioSeparationBean.setSize(file.length());
                        // The suffix is always set to wav. The type keeps the stem value, which
                        // the result screen maps back to a label when it names the saved file.
                        audioSeparationBean.setSuffix("wav");
                        audioSeparationBean.setType(separationBean.getInstrument());
                        audioSeparationBeanList.add(audioSeparationBean);
                    }
                }

                // Closes the dialog again for the case where no output passed the check. The
                // result screen then opens even when the list is empty.
                closeDialog();

                Intent intent = new Intent(AudioSeparationActivity.this, AudioSeparationResultActivity.class);
                // ArrayList is Serializable, so the list travels as a serializable extra that the
                // result screen casts back.
                intent.putExtra("audioSeparationBeanList", audioSeparationBeanList);
                intent.putExtra("name", audioInfo.getDisplayNameNoSuffix());
                startActivity(intent);
            }

            @Override
            public void onResult(SeparationBean separationBean) {
            }

            @Override
            public void onFail(int errorCode) {
                closeDialog();
                // On failure the dialog is dismissed and the error code is written to the crash
                // log; no message is shown to the user.
                CrashHandler.getInstance().saveLogText("separationAudio/errorCode:" + errorCode);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    public void closeDialog() {
        // Dismisses only a dialog that is showing, so onFinish can call this on several paths
        // without side effects.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_separation);
        bindViews();
        setupContent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps later getIntent calls in step with the newly delivered file.
        setIntent(intent);
        audioInfo = (AudioInfoBean) intent.getSerializableExtra("AudioInfoBean");
        setupContent();
    }


    /**
     * Dismisses any earlier loading dialog first, so at most one is open. cancelable decides whether back
     * can dismiss it.
     */
    public void showLoadingDialog(String title, boolean cancelable) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        this.loadingDialog = new MessageDialog(this, MessageDialog.PROGRESS_TYPE).setTitleText(title);
        this.loadingDialog.show();
        this.loadingDialog.setCancelable(cancelable);
    }
}
