/*
 * Lets the user choose a fade-in and a fade-out length for an audio file on two seek bars, then
 * renders the result with FFmpeg through RxFFmpeg. The AudioInfoBean comes from the launching
 * intent in bindViews, or from a later intent in onNewIntent. setupSeekBars turns the bean's
 * duration into bar ranges, tick labels and listeners that keep fadeInMs and fadeOutMs current. On
 * confirm, applyFade converts those values to seconds and builds an afade filter command with
 * buildFadeCommand. It runs the command behind a progress dialog, then either opens
 * PreviewActivity on the output or shows an error dialog and deletes the output.
 */
package com.solvavio.audiocut;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hjq.toast.ToastUtils;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.util.FileUtils;
import com.widget.rangeseekbar.OnRangeChangedListener;
import com.widget.rangeseekbar.RangeSeekBar;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;

import dialog.MessageDialog;
import app.media.MediaUtils;
import app.media.RatioFormatter;
import app.media.TimeFormatter;

public class AudioFadeActivity extends BaseCloseActivity {

    TextView titleText, totalTimeText, fadeInTimeText, fadeOutTimeText;
    ImageView backButton;
    LinearLayout selectFileLayout;
    RangeSeekBar fadeInBar,fadeOutBar;
    MessageDialog loadingDialog;
    Button confirmButton;

    AudioInfoBean audioInfo;
    /**
     * Full length of the audio in milliseconds, taken from the bean; applyFade also uses it to
     * place the start of the fade-out.
     */
    long durationMs = 0;
    /**
     * Longest fade either bar can select: durationMs capped at 10000 ms.
     */
    long rangeMs = 0;
    /**
     * Written by the bar listeners and read by applyFade; 0 means that fade is left out of the
     * filter.
     */
    long fadeInMs = 0;
    long fadeOutMs = 0;
    /**
     * Number of one-unit steps on each bar, equal to rangeMs/100; the listeners divide a bar value
     * by it to get back to milliseconds.
     */
    float percentValue ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_fade);
        // bindViews must run first, because it reads audioInfo from the intent, and setupSeekBars
        // reads the duration and writes into the views found there.
        bindViews();
        setupSeekBars();


    }
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == confirmButton){
                applyFade();
            }else if(backButton == v){
                finish();
            }else if(selectFileLayout == v){
                // Passes this class's name under "goto" and a screen title under "title" to
                // SelectFileActivity.
                Intent intent = new Intent(AudioFadeActivity.this, SelectFileActivity.class);
                intent.putExtra("goto", AudioFadeActivity.class.getName());
                intent.putExtra("title", "淡入淡出");
                startActivity(intent);
            }
        }
    };
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one the activity
        // was started with.
        setIntent(intent);
        // 重新选择文件后使用新传入的音频
        AudioInfoBean newInfo = (AudioInfoBean)intent.getSerializableExtra("AudioInfoBean");
        // If the new intent carries no bean, the previous audio stays selected, but the bars are
        // still rebuilt and reset below.
        if(newInfo != null){
            audioInfo = newInfo;
        }
        // This reinstalls the ranges and listeners, then moves both bars back to 0, which sets
        // fadeInMs and fadeOutMs to 0 for the new file.
        setupSeekBars();
        fadeInBar.setProgress(0);
        fadeOutBar.setProgress(0);
    }
    public void bindViews(){
        selectFileLayout = findViewById(R.id.select_file);
        fadeInBar = findViewById(R.id.fade_in_bar);
        backButton =  findViewById(R.id.back_button);
        titleText = findViewById(R.id.text_view_filename);
        totalTimeText = findViewById(R.id.text_view_total_time);
        fadeOutBar = findViewById(R.id.fade_out_bar);
        fadeInTimeText = findViewById(R.id.text_view_fade_in_time);
        fadeOutTimeText = findViewById(R.id.text_view_fade_out_time);
        confirmButton = findViewById(R.id.btn_confirm);

        confirmButton.setOnClickListener(buttonClickListener);
        backButton.setOnClickListener(buttonClickListener);
        selectFileLayout.setOnClickListener(buttonClickListener);

        // The launching intent must carry an AudioInfoBean under this key, because setupSeekBars
        // calls getDuration on it without a null check.
        audioInfo = (AudioInfoBean)getIntent().getSerializableExtra("AudioInfoBean");
    }



    public void setupSeekBars(){
        durationMs = audioInfo.getDuration();
        // Example: a 25000 ms file gives rangeMs 10000, so each fade can be at most 10 s; a 3456
        // ms file gives rangeMs 3456, the whole file.
        if(durationMs>10000){
            rangeMs = 10000;
        }else{
            rangeMs = durationMs;
        }
        titleText.setText(audioInfo.getDisplayNameNoSuffix());
        totalTimeText.setText(TimeFormatter.formatWithMillis(durationMs));
        // The long division happens before conversion to float. rangeMs 10000 gives 100 steps;
        // rangeMs 3456 gives 34, dropping the remainder.
        percentValue = rangeMs/100 ;
        // The tick labels mark 0, a quarter, a half, three quarters and all of rangeMs, each
        // passed to RatioFormatter with 1000 and the pattern "0.0".
        String text1 = RatioFormatter.formatRatio((int)(rangeMs/4),1000,"0.0");
        String text2 = RatioFormatter.formatRatio((int)(rangeMs/2),1000,"0.0");
        String text3 = RatioFormatter.formatRatio((int)(rangeMs*3/4),1000,"0.0");
        String text4 = RatioFormatter.formatRatio((int)(rangeMs),1000,"0.0");
        String text0 = "0.0";
        CharSequence[] charSequenceArray = new CharSequence[]{
                text0,text1,text2,text3,text4
        };
        // Both bars get the same range, 0 to percentValue with step 1, so one step stands for
        // rangeMs/percentValue milliseconds.
        fadeInBar.setRange(0f, percentValue, 1f);
        fadeInBar.setTickMarkTextArray(charSequenceArray);
        fadeOutBar.setRange(0f, percentValue, 1f);
        fadeOutBar.setTickMarkTextArray(charSequenceArray);

        fadeInBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // Maps the bar value back to milliseconds. With rangeMs 10000 and percentValue
                // 100, a value of 25 gives 10000*0.25 = 2500 ms. With rangeMs 3456 and
                // percentValue 34, the top value 34 gives 3456 ms.
                long left = (int)(rangeMs*(leftValue/ percentValue));
                String text = MediaUtils.formatDuration(left,"ss.SSS");
                view.setIndicatorText(text);
                // The same millisecond value is shown in the bar indicator through MediaUtils and
                // in the label through RatioFormatter with divisor 1000, with "秒" appended.
                String secondsLabel = RatioFormatter.formatRatio((int)left,1000,"0.000")+"秒";
                fadeInTimeText.setText(secondsLabel);
                // This is the only assignment to fadeInMs after construction, so applyFade uses
                // the value the bar reported last.
                fadeInMs = left;
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onRangeSeek(RangeSeekBar view, boolean isLeft) {

            }
        });

        fadeOutBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // Same mapping as the fade-in bar. The result is a fade length, which applyFade
                // turns into a start time counted back from the end of the file.
                long left = (int)(rangeMs*(leftValue/ percentValue));
                String text = MediaUtils.formatDuration(left,"ss.SSS");
                view.setIndicatorText(text);
                String secondsLabel = RatioFormatter.formatRatio((int)left,1000,"0.000")+"秒";
                fadeOutTimeText.setText(secondsLabel);
                fadeOutMs = left;
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onRangeSeek(RangeSeekBar view, boolean isLeft) {

            }
        });
    }


    public void applyFade(){
        String outputName,outputPath;
        // With both bars at 0 there would be no filter to build, so the user is asked to move a
        // bar first.
        if(fadeInMs<=0&&fadeOutMs<=0){
            ToastUtils.show("请先移动进度条设置好时间。");
            return;
        }
        String path = audioInfo.getPath();
        // The output goes to MyApplication.tempDir, under a file name built from the source's name
        // and suffix.
        outputName = MyApplication.buildUniqueFileName(audioInfo.getDisplayNameNoSuffix(),audioInfo.getSuffix());
        outputPath = FileUtils.resolveFilePath(MyApplication.tempDir,outputName);

        String fadeInDuration = null;
        String fadeOutDuration = null;
        String fadeOutStart = null;
        if(fadeInMs>0){
            // Fade values go to FFmpeg as seconds with three decimals, through RatioFormatter with
            // divisor 1000; a value left null tells buildFadeCommand to skip that fade.
            fadeInDuration = RatioFormatter.formatRatio((int)fadeInMs,1000,"0.000");
        }
        if(fadeOutMs>0){
            // The fade-out ends at the end of the file: with durationMs 25000 and fadeOutMs 3000,
            // it starts at 22000 ms ("22.000") and lasts "3.000".
            fadeOutStart = RatioFormatter.formatRatio((int)(durationMs-fadeOutMs),1000,"0.000");
            fadeOutDuration = RatioFormatter.formatRatio((int)fadeOutMs,1000,"0.000");
        }
        String[] command = buildFadeCommand(path,outputPath,fadeInDuration, fadeOutStart,fadeOutDuration);
        // Each completion callback below closes the loading dialog: onFinish on success, onError
        // on failure, and onCancel on cancel.
        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(command)
                .subscribe(new RxFFmpegSubscriber() {
                    @Override
                    public void onFinish() {
                        File file = new File(outputPath);
                        // A missing or empty output counts as a failure even when FFmpeg finished,
                        // and it goes through onError so the same dialog and cleanup apply.
                        if(file.exists()&&file.length()>0){
                            closeDialog();
                            AudioInfoBean audioInfoBean = new AudioInfoBean();
                            audioInfoBean.setAddDate(System.currentTimeMillis());
                            // Fading does not change the length, so the source duration is copied
                            // into the preview bean along with the new path, the size and the
                            // current time.
                            audioInfoBean.setDuration(audioInfo.getDuration());
                            audioInfoBean.setPath(outputPath);
                            audioInfoBean.setSize(file.length());
                            Intent intent = new Intent(AudioFadeActivity.this, PreviewActivity.class);
                            intent.putExtra("AudioInfoBean", audioInfoBean);
                            startActivity(intent);
                        }else {
                            onError("");
                        }
                    }

                    @Override
                    public void onProgress(int progress, long progressTime) {
                        if(loadingDialog!=null&&loadingDialog.isShowing()){
                            // Only values from 1 to 100 are shown, as a percentage in the dialog
                            // title; other values are ignored.
                            if(progress>0&&progress<=100){
                                loadingDialog.setTitleText(progress+"%");
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        closeDialog();
                        // A cancelled run can leave a partial file behind, so the output path is
                        // deleted.
                        FileUtils.deleteFile(outputPath);
                    }

                    @Override
                    public void onError(String message) {
                        closeDialog();
                        // The error message depends on whether MediaUtils finds an audio track in
                        // the source file.
                        if(MediaUtils.hasAudioTrack(audioInfo.getPath())){
                            showFailed("异常","如不能设置，请尝试其它格式和参数试试看。");
                        }else{
                            showFailed("异常","可能是版权方加密的音频，无法在第三方软件进行处理，请更换其它音频。");
                        }

                        FileUtils.deleteFile(outputPath);
                    }
                });
        // The dialog is shown after the subscription is made, and passing false keeps the user
        // from dismissing it during the run.
        showLoadingDialog("音频设置中",false);
    }

    /*
* @param inputPath      输入的音频路径
* @param outputPath     输出的音频路径
* @param fadeIn         淡入时长（秒），为空则不淡入
* @param fadeOutStart   淡出起始时间（秒），为空则不淡出
* @param fadeOutEnd     淡出时长（秒）
* */
    public String[] buildFadeCommand(String inputPath,String outputPath,String fadeIn,String fadeOutStart,String fadeOutEnd){
        String filterText = "";
        // Produces "-i input -filter_complex filter output". Fade-in "1.500" alone gives
        // "afade=t=in:st=0:d=1.500". Fade-out start "22.000" with length "3.000" alone gives
        // "afade=t=out:st=22.000:d=3.000". When both are given, they are joined by a comma with
        // the fade-in first.
        RxFFmpegCommandList cmd = new RxFFmpegCommandList();
        cmd.append("-i");
        cmd.append(inputPath);
        cmd.append("-filter_complex");
        String fadeInString = "";
        if(FileUtils.isNotEmpty(fadeIn)){
            fadeInString = "afade=t=in:st=0:d=" + fadeIn;
        }
        // This starts as the fade-in text, so that when there is no fade-out, the fade-in alone
        // becomes the filter. With neither fade it stays empty, a case applyFade rules out.
        String fadeOutString = fadeInString;
        if(FileUtils.isNotEmpty(fadeOutStart)){
            fadeOutString = "afade=t=out:st=" + fadeOutStart + ":d=" + fadeOutEnd;
            if(FileUtils.isNotEmpty(fadeInString)){
                fadeOutString = fadeInString+","+fadeOutString ;
            }
        }

        filterText =  fadeOutString;
        cmd.append(filterText);
        cmd.append(outputPath);
        return cmd.build();

    }







    public void closeDialog(){
        // Does nothing when no dialog was created or it is already closed, so every callback can
        // call it.
        if(loadingDialog!=null&&loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }

    public void showFailed(String title,String message){

        // Error dialogs are kept apart from loadingDialog; each one closes when confirmed or when
        // the user touches outside it.
        MessageDialog dialog = new MessageDialog(this, MessageDialog.ERROR_TYPE)
                .setTitleText(title)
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


    public void showLoadingDialog(String message,boolean isCancelable){
        // Any dialog still showing is dismissed before the field is replaced, so closeDialog only
        // has to track the latest one.
        if(loadingDialog!=null&&loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        loadingDialog = new MessageDialog(this, MessageDialog.PROGRESS_TYPE)
                .setTitleText(message);
        loadingDialog.show();
        loadingDialog.setCancelable(isCancelable);
    }



}
