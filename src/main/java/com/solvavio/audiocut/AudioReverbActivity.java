/*
 * Applies a reverb-style voice effect to the audio file passed in the launching intent. The user
 * picks an effect from a four-column grid, then either previews it (VoiceUtil.processVoice with no
 * output path) or saves it (processVoice writing a uniquely named WAV in the temp directory). Both
 * run on background threads and report back through the Handler: 1 when a preview ends, 2 when the
 * load-time ffmpeg conversion ends, and 3 when saving ends, with the path in msg.obj. Several
 * fields are shared between these paths: selectedType and selectedPosition, the previewing flag,
 * loadingDialog and countDownTimer. onNewIntent resets the selection and repopulates the screen
 * for a newly chosen file.
 */
package com.solvavio.audiocut;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.toast.ToastUtils;
import com.solvavio.audiocut.R;
import com.solvavio.adapter.VoiceChangeTypeAdapter;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.bean.VoiceChangeTypeBean;
import com.solvavio.util.FileUtils;
import com.solvavio.util.VoiceUtil;
import com.widget.rangeseekbar.RangeSeekBar;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.util.List;

import app.media.TimeFormatter;
import dialog.MessageDialog;

public class AudioReverbActivity extends BaseCloseActivity {

    VoiceChangeTypeAdapter typeAdapter;
    /**
     * Null means no effect is chosen; previewing then uses type 0 and saving refuses.
     */
    VoiceChangeTypeBean selectedType;
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == saveButton) {  // 点击保存
                saveReverbAudio();
            } else if (backButton == v) {   // 点击返回
                finish();
            } else if (fileSelectLayout == v) {
                Intent intent = new Intent(AudioReverbActivity.this, SelectFileActivity.class);
                intent.putExtra("goto", AudioReverbActivity.class.getName());
                intent.putExtra("title", "混响音效");
                startActivity(intent);
            } else if (previewLayout == v) {    // 点击播放
                // previewing stays true here. It is cleared only in handler case 1, which the
                // preview thread posts once processVoice returns.
                if (previewing) {
                    playIcon.setImageResource(R.drawable.svg_play);
                    playLabel.setText("点击试听");
                    VoiceUtil.stopPlay();
                } else {
                    playIcon.setImageResource(R.drawable.svg_pause);
                    playLabel.setText("停止播放");
                    previewing = true;

                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            // Falls back to type id 0 when nothing is selected.
                            int typeId = 0;
                            if (selectedType != null) typeId = selectedType.getTypeId();
                            // Passes null as the output path, unlike saveReverbAudio, which passes
                            // a file path.
                            VoiceUtil.processVoice(
                                    audioInfo.getPath(), null, null,
                                    typeId, 0, 0.0, 0.0, 1.0F,
                                    1.0F);
                            handler.sendEmptyMessage(1);
                        }
                    }.start();
                }
            }
        }
    };
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:     // preview done
                    // Resets the button only if nothing else has already cleared previewing.
                    if (previewing) {
                        previewing = false;
                        playIcon.setImageResource(R.drawable.svg_play);
                        playLabel.setText("点击试听");
                    }
                    break;
                case 2:     // 读取完毕
                    closeDialog();
                    break;
                case 3:     // 保存完毕
                    closeDialog();
                    // obj carries the output path that saveReverbAudio put in the message.
                    String path = (String) msg.obj;
                    File file = new File(path);
                    AudioInfoBean bean = new AudioInfoBean();
                    bean.setAddDate(System.currentTimeMillis());
                    // Duration is copied from the source rather than read from the saved file.
                    bean.setDuration(audioInfo.getDuration());
                    bean.setPath(path);
                    bean.setSize(file.length());

                    Intent intent = new Intent(AudioReverbActivity.this, PreviewActivity.class);
                    intent.putExtra("AudioInfoBean", bean);
                    startActivity(intent);
                    break;
            }
        }
    };
    /**
     * selectedIndex and selectedIcon remember which grid icon currently carries the overlay, so
     * the next highlightType call can restore its plain picture.
     */
    int selectedIndex;
    ImageView selectedIcon;
    MessageDialog loadingDialog;

    CountDownTimer countDownTimer;
    long durationMillis;
    String previewPath;
    boolean previewing;
    List<VoiceChangeTypeBean> types;
    /**
     * -1 means nothing is selected and stays paired with selectedType being null.
     */
    int selectedPosition = -1;

    AudioInfoBean audioInfo;

    TextView nameText, durationText;
    ImageView backButton;
    RecyclerView typeList;
    LinearLayout previewLayout, fileSelectLayout;
    ImageView playIcon;
    TextView playLabel;
    Button saveButton;

    // Overlays the selection mark on the tapped icon and restores the previously marked one
    private void highlightType(ImageView iconView, int itemSelectedIndex) {
        // A BitmapDrawable means the icon is unmarked: the old mark is cleared and the overlay is
        // layered onto this icon. A LayerDrawable means this icon is already marked, so it reverts
        // to its plain picture. For example, tapping item 2 and then item 5 restores item 2's
        // picture and marks 5; tapping 5 again unmarks it.
        if (iconView.getDrawable() instanceof BitmapDrawable) {
            Drawable inactiveOverlay = getResources().getDrawable(R.drawable.type_img_overlay_inactive);
            Resources resources = getResources();

            if (selectedIcon != null) {
                Drawable img = resources.getDrawable(types.get(selectedIndex).getPicResId());
                selectedIcon.setImageDrawable(img);
            }

            selectedIcon = iconView;
            selectedIndex = itemSelectedIndex;
            Drawable img = resources.getDrawable(types.get(itemSelectedIndex).getPicResId());

            // The picture is drawn first and the overlay on top.
            Drawable[] layers = {img, inactiveOverlay};
            iconView.setImageDrawable(new LayerDrawable(layers));
        } else if (iconView.getDrawable() instanceof LayerDrawable){
            iconView.setImageDrawable(getResources().getDrawable(types.get(selectedIndex).getPicResId()));
        }
    }

    public void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Replaces any existing timer with one that counts down from the source duration, used as an
     * estimate of the processing time, in 1000 ms steps. It is not started here; the save thread
     * starts it.
     */
    private CountDownTimer startCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countDownTimer = new CountDownTimer(durationMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    // The cast applies before the integer division, so 19 500 ms gives 19.
                    int secondsLeft = (int) millisUntilFinished / 1000;
                    if (secondsLeft < 1) {
                        loadingDialog.setTitleText("处理中，即将完成");
                        return;
                    }

                    // Only while more than 15 s remain, every fourth second shows the warning.
                    // secondsLeft = 20 warns, and secondsLeft = 19 shows "约还需19秒".
                    if (secondsLeft > 15 && secondsLeft % 4 == 0) {
                        loadingDialog.setTitleText("请勿锁屏或切屏，以防中断");
                    } else {
                        loadingDialog.setTitleText("处理中，约还需" + secondsLeft + "秒");
                    }
                }
            }

            @Override
            public void onFinish() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.setTitleText("处理中，即将完成");
                }
            }
        };
        return countDownTimer;
    }

    /**
     * Builds "-i input [-ar] [-ab] [-ac] [-acodec] output", leaving out each pair whose value
     * FileUtils.isNotEmpty rejects. With no -f, ffmpeg picks the container from the output file's
     * extension.
     */
    public static String[] buildReverbCommand(final String inputFilePath, final String outputFilePath,
                                         final String ar, final String ab, final String ac, final String acodec) {
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-i");
        cmdlist.append(inputFilePath);

        if (FileUtils.isNotEmpty(ar)) {
            cmdlist.append("-ar");
            cmdlist.append(ar);
        }

        if (FileUtils.isNotEmpty(ab)) {
            cmdlist.append("-ab");
            cmdlist.append(ab);
        }

        if (FileUtils.isNotEmpty(ac)) {
            cmdlist.append("-ac");
            cmdlist.append(ac);
        }

        if (FileUtils.isNotEmpty(acodec)) {
            cmdlist.append("-acodec");
            cmdlist.append(acodec);
        }


        cmdlist.append(outputFilePath);

        return cmdlist.build();
    }

    public void convertForPreview() {
        // Fixed name, so each load overwrites the previous file.
        previewPath = FileUtils.resolveFilePath(MyApplication.tempDir, "speedPitch.wav");
        // Produces 16 kHz mono; the bitrate and codec are null, so those options are omitted.
        String[] cmd = buildReverbCommand(audioInfo.getPath(), previewPath, String.valueOf(16000),
                null, "1", null);
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmd)
                .subscribe(new RxFFmpegSubscriber() {
                    @Override
                    public void onFinish() {
                        // Finish, cancel and error all post 2, which only closes the loading
                        // dialog.
                        handler.sendEmptyMessage(2);
                    }

                    @Override
                    public void onProgress(int progress, long progressTime) {

                    }

                    @Override
                    public void onCancel() {
                        handler.sendEmptyMessage(2);
                    }

                    @Override
                    public void onError(String message) {
                        handler.sendEmptyMessage(2);
                    }
                });
        showLoadingDialog("音频信息读取中...", false);
    }

    /**
     * Runs from both onCreate and onNewIntent. It rebuilds the adapter and type list for the
     * current audioInfo; onNewIntent clears the selection first.
     */
    public void populateData() {
        // Also sets the length of the save countdown.
        durationMillis = audioInfo.getDuration();
        nameText.setText(audioInfo.getDisplayNameNoSuffix());
        durationText.setText(TimeFormatter.formatDurationMillis(durationMillis));

        // Builds a fresh list and adapter on each call, replacing whatever the grid held before.
        types = VoiceUtil.getTypeList();
        typeAdapter = new VoiceChangeTypeAdapter(this, types);
        typeList.setLayoutManager(new GridLayoutManager(this, 4));
        typeList.setNestedScrollingEnabled(false);
        typeList.setAdapter(typeAdapter);
        typeAdapter.setClickListener(new VoiceChangeTypeAdapter.VoiceChangeItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping the selected item again clears the selection, and highlightType removes
                // its mark to match.
                if (position == selectedPosition) {
                    selectedPosition = -1;
                    selectedType = null;
                } else {
                    selectedPosition = position;
                    selectedType = types.get(position);
                }
                ImageView iconView = view.findViewById(R.id.item_icon);
                highlightType(iconView, position);

                // Switching effects stops playback; previewing itself is cleared later, when
                // message 1 arrives.
                if (previewing) {
                    playIcon.setImageResource(R.drawable.svg_play);
                    playLabel.setText("点击试听");
                    VoiceUtil.stopPlay();
                }
            }
        });

        convertForPreview();
    }

    public void bindViews() {
        previewLayout = findViewById(R.id.button_start);
        playIcon = findViewById(R.id.img_start);
        playLabel = findViewById(R.id.text_audio);
        fileSelectLayout = findViewById(R.id.button_open_audio);
        RangeSeekBar seekBarLoudness = findViewById(R.id.seekbar_loudness);
        RangeSeekBar seekBarSpeed = findViewById(R.id.seekbar_speed);
        nameText = findViewById(R.id.ttt_name);
        durationText = findViewById(R.id.tv_durationTextView);
        backButton = findViewById(R.id.back);
        TextView loudnessLabel = findViewById(R.id.tv_loudness);
        TextView speedLabel = findViewById(R.id.tv_speed);
        saveButton = findViewById(R.id.button_save);
        typeList = findViewById(R.id.list_voice_change_type);

        previewLayout.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        fileSelectLayout.setOnClickListener(clickListener);

        // Read here so that populateData, which onCreate calls right after, has the file to show.
        audioInfo = (AudioInfoBean) getIntent().getSerializableExtra("AudioInfoBean");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rev);

        bindViews();

        populateData();

    }

    public void closeDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void saveReverbAudio() {
        // Saving needs a chosen effect; without one, only a toast is shown.
        if (selectedType == null) {
            ToastUtils.show("请先选择一个混响音效！");
            return;
        }

        showLoadingDialog("正在保存中", false);

        // Stops any running preview before the save starts processing.
        if (previewing) {
            playIcon.setImageResource(R.drawable.svg_play);
            playLabel.setText("点击试听");
            VoiceUtil.stopPlay();
        }

        String fileName = MyApplication.buildUniqueFileName(audioInfo.getDisplayNameNoSuffix(), "wav");
        final String outputFilePath = FileUtils.resolveFilePath(MyApplication.tempDir, fileName);
        // The timer is assigned to the field so cancelCountdown on the save thread can stop it.
        countDownTimer = startCountdown();

        new Thread() {
            @Override
            public void run() {
                super.run();
                countDownTimer.start();
                VoiceUtil.processVoice(
                        audioInfo.getPath(), null, outputFilePath,
                        selectedType.getTypeId(), 0, 0.0, 0.0, 1.0F,
                        1.0F);

                // The countdown is cancelled as soon as processing returns, before message 3
                // closes the dialog.
                cancelCountdown();
                Message msg = new Message();
                msg.obj = outputFilePath;
                // 3 routes to the handler's save-complete branch, which opens PreviewActivity with
                // the path in obj.
                msg.what = 3;
                handler.sendMessage(msg);
            }
        }.start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen stops preview playback.
        if (previewing) {
            playIcon.setImageResource(R.drawable.svg_play);
            playLabel.setText("点击试听");
            VoiceUtil.stopPlay();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newly chosen file.
        setIntent(intent);

        audioInfo = (AudioInfoBean) intent.getSerializableExtra("AudioInfoBean");
        selectedPosition = -1;
        selectedType = null;
        // Cleared so highlightType does not try to restore an icon belonging to the grid being
        // replaced.
        selectedIcon = null;
        populateData();
    }

    public void showLoadingDialog(String msg, boolean isCancelable) {
        // Same single-dialog rule as in the other screens: any showing dialog is dismissed before
        // the new one replaces it.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new MessageDialog(this, MessageDialog.PROGRESS_TYPE);
        loadingDialog.setTitleText(msg);
        loadingDialog.show();
        loadingDialog.setCancelable(isCancelable);
    }
}
