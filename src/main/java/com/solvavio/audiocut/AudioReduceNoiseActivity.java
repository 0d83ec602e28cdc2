/*
 * Denoises an audio file in two stages. First, ffmpeg decodes the file passed in the launching
 * intent into raw 16 kHz mono signed 16-bit little-endian PCM in the temp directory. Then a
 * background thread runs NoiseUtil.reduceNoise at the selected level and wraps the result as a WAV
 * with AudioConverter. The stages hand off through the Handler: message 2 from ffmpeg's finish
 * starts denoising, message 3 reports a failed or cancelled decode, and message 5 opens the WAV in
 * PreviewActivity. Each stage sets the path fields the next one reads, so decodeToPcm must run
 * before startDenoise.
 */
package com.solvavio.audiocut;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.hjq.toast.ToastUtils;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.util.AudioConverter;
import com.solvavio.util.FileUtils;
import com.solvavio.util.NoiseUtil;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;

import app.media.TimeFormatter;
import dialog.MessageDialog;

public class AudioReduceNoiseActivity extends BaseCloseActivity {

    TextView nameText;
    TextView durationText;

    LinearLayout fileSelectLayout;

    CardView option0Card, option2Card;
    Button processButton;

    MessageDialog loadingDialog;

    RxFFmpegSubscriber ffmpegSubscriber;

    AudioInfoBean audioInfo;

    /**
     * Passed as the level argument of NoiseUtil.reduceNoise. The cards only ever set 0 or 2, and
     * the default 0 matches the card that initAudioInfo highlights.
     */
    int selectedOption;
    /**
     * decodeToPcm sets tempPcmPath, and startDenoise sets the other two before its thread reads
     * them; handler case 5 then reads outputPath.
     */
    String tempPcmPath, denoisedPcmPath, outputPath;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only decoding starts here; denoising begins when the decode's onFinish posts message
            // 2.
            if (v == processButton) {
                decodeToPcm();
            } else if (fileSelectLayout == v) {
                Intent intent = new Intent(AudioReduceNoiseActivity.this, SelectFileActivity.class);
                intent.putExtra("goto", AudioReduceNoiseActivity.class.getName());
                intent.putExtra("title", "音频降噪");
                startActivity(intent);
            } else if (v == option0Card) {
                // The chosen card gets colorPrimary and the other gets text_btn_bg, so exactly one
                // card looks selected.
                selectedOption = 0;
                option0Card.setCardBackgroundColor(getResources().getColor(R.color.colorPrimary));
                option2Card.setCardBackgroundColor(getResources().getColor(R.color.text_btn_bg));
            } else if (v == option2Card) {
                selectedOption = 2;
                option0Card.setCardBackgroundColor(getResources().getColor(R.color.text_btn_bg));
                option2Card.setCardBackgroundColor(getResources().getColor(R.color.colorPrimary));
            }
        }
    };

    /**
     * Built during construction on the main thread, so handleMessage runs there and can touch
     * views for the ffmpeg callbacks and the denoise thread.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Only a successful ffmpeg finish gets here; errors and cancels post 3 instead.
                case 2: // decode PCM done
                    startDenoise();
                    break;
                case 3:
                    closeDialog();
                    ToastUtils.show("处理失败，请先尝试转换为WAV格式再操作。");
                    break;
                case 4:
                    closeDialog();
                    ToastUtils.show("转换完成");
                    break;
                case 5:    // 降噪完成
                    closeDialog();
                    File outputFile = new File(outputPath);
                    // The denoise thread posts 5 however its calls end, so an existing, non-empty
                    // output file is the only test of success.
                    if (outputFile.exists() && outputFile.length() > 0) {
                        AudioInfoBean audioOfReduceNoise = new AudioInfoBean();
                        audioOfReduceNoise.setAddDate(System.currentTimeMillis());
                        // Reuses the source duration rather than measuring the output.
                        audioOfReduceNoise.setDuration(audioInfo.getDuration());
                        audioOfReduceNoise.setPath(outputPath);
                        audioOfReduceNoise.setSize(outputFile.length());
                        Intent intent = new Intent(AudioReduceNoiseActivity.this, PreviewActivity.class);
                        intent.putExtra("AudioInfoBean", audioOfReduceNoise);
                        startActivity(intent);
                    } else {
                        showFailed("失败", "转换失败，发生未知异常");
                    }
                    break;
            }
        }
    };

    public void decodeToPcm() {
        // Fixed name, so every run overwrites the previous decode.
        tempPcmPath = FileUtils.resolveFilePath(MyApplication.tempDir, "temp.pcm");

        // "16000" and "1" give 16 kHz mono. These must match the 16000 sample rate and single
        // channel that startDenoise passes to reduceNoise and pcmToWav.
        String[] cmd = buildFfmpegCommand(audioInfo.getPath(), tempPcmPath, String.valueOf(16000), "1");
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmd)
                .subscribe(ffmpegSubscriber = new RxFFmpegSubscriber() {
                    @Override
                    public void onFinish() {
                        handler.sendEmptyMessage(2);
                    }

                    @Override
                    public void onProgress(int progress, long progressTime) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            // Only values strictly between 0 and 100 update the text; for example,
                            // 37 shows "预处理中：37%". Progress arriving before the dialog is shown is
                            // dropped by the isShowing check.
                            if (progress > 0 && progress < 100) {
                                loadingDialog.setContentText("预处理中：" + progress + "%");
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        handler.sendEmptyMessage(3);
                    }

                    @Override
                    public void onError(String message) {
                        handler.sendEmptyMessage(3);
                    }
                });
        showLoadingDialog("音频信息读取中...", false);
    }

    /**
     * Builds "-i input [-ar ar] [-ac ac] -acodec pcm_s16le -f s16le output", leaving out each
     * optional pair that FileUtils.isNotEmpty rejects. With ar "16000" and ac "1", the output is
     * headerless 16-bit PCM at 16 kHz mono.
     */
    public String[] buildFfmpegCommand(String inputFilePath, String outputFilePath, String ar, String ac) {
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-i");
        cmdlist.append(inputFilePath);

        if (FileUtils.isNotEmpty(ar)) {
            cmdlist.append("-ar");
            cmdlist.append(ar);
        }

        if (FileUtils.isNotEmpty(ac)) {
            cmdlist.append("-ac");
            cmdlist.append(ac);
        }

        cmdlist.append("-acodec");
        cmdlist.append("pcm_s16le");
        cmdlist.append("-f");
        cmdlist.append("s16le");
        cmdlist.append(outputFilePath);
        return cmdlist.build();
    }

    public void initAudioInfo() {
        audioInfo = (AudioInfoBean) getIntent().getSerializableExtra("AudioInfoBean");
        nameText.setText(audioInfo.getDisplayNameNoSuffix());
        durationText.setText(TimeFormatter.formatDurationMillis(audioInfo.getDuration()));

        // The starting highlight matches the default selectedOption of 0.
        option0Card.setCardBackgroundColor(getResources().getColor(R.color.colorPrimary));
        option2Card.setCardBackgroundColor(getResources().getColor(R.color.text_btn_bg));
    }

    public void bindViews() {
        nameText = findViewById(R.id.ttt_name);
        durationText = findViewById(R.id.tv_durationTextView);
        fileSelectLayout = findViewById(R.id.button_open_audio);
        option0Card = findViewById(R.id.card_level0);
        option2Card = findViewById(R.id.card_level2);
        processButton = findViewById(R.id.button_save);

        processButton.setOnClickListener(clickListener);
        fileSelectLayout.setOnClickListener(clickListener);
        option0Card.setOnClickListener(clickListener);
        option2Card.setOnClickListener(clickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reduce_noise);

        // Must come before initAudioInfo, which writes into the views bound here.
        bindViews();

        initAudioInfo();
    }

    @Override
    protected void onDestroy() {
        // Disposing stops further ffmpeg callbacks, and removing messages keeps the handler from
        // acting on views after destruction.
        if (ffmpegSubscriber != null && !ffmpegSubscriber.isDisposed()) {
            ffmpegSubscriber.dispose();
        }
        handler.removeCallbacksAndMessages(null);
        closeDialog();
        super.onDestroy();
    }

    public void startDenoise() {
        denoisedPcmPath = FileUtils.resolveFilePath(MyApplication.tempDir, "temp_ns.pcm");
        String fileName = MyApplication.buildUniqueFileName(audioInfo.getDisplayNameNoSuffix(), "wav");
        outputPath = FileUtils.resolveFilePath(MyApplication.tempDir, fileName);

        // reduceNoise and pcmToWav run one after the other on this thread, and message 5 is posted
        // only after both return.
        new Thread() {
            @Override
            public void run() {
                super.run();
                NoiseUtil.reduceNoise(selectedOption, 16000,
                        tempPcmPath, denoisedPcmPath);

                AudioConverter.pcmToWav(denoisedPcmPath, outputPath,
                        16000, 1, 16);
                handler.sendEmptyMessage(5);
            }
        }.start();
        showLoadingDialog("降噪处理中...", false);
    }

    public void closeDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Error dialog that closes from its confirm button or a touch outside.
     */
    public void showFailed(String title, String msg) {
        MessageDialog dlg = new MessageDialog(this, MessageDialog.ERROR_TYPE);
        dlg.setTitleText(title).setContentText(msg).setConfirmText("确定")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                });
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    public void showLoadingDialog(String msg, boolean isCancelable) {
        // Dismisses any showing dialog first, so loadingDialog always refers to the one on screen.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new MessageDialog(this, MessageDialog.PROGRESS_TYPE);
        loadingDialog.setTitleText(msg);
        loadingDialog.show();
        // Cancelability is applied after show; callers here pass false so the user cannot dismiss
        // it mid-task.
        loadingDialog.setCancelable(isCancelable);
    }
}
