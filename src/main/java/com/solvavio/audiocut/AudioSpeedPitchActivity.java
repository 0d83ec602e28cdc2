/*
 * Lets the user preview and save a copy of a chosen audio file with changed speed and pitch.
 * Opening the screen, or getting a new file through onNewIntent, runs setupControls. That method
 * resets both sliders to 1.0 and has FFmpeg convert the source into a 16 kHz mono WAV at tempPath,
 * which every later preview and save reads. Previews and saves run VoiceUtil.changeSpeedFitch on
 * worker threads. Those threads report back to the main thread through messageHandler with code 1
 * (preview done), 2 (conversion done) or 3 (saved file path), reading the pitch and speed fields
 * that the slider listeners write.
 */
package com.solvavio.audiocut;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hjq.toast.ToastUtils;
import com.solvavio.audiocut.R;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.util.FileUtils;
import com.solvavio.util.VoiceUtil;
import com.widget.rangeseekbar.RangeSeekBar;
import com.widget.rangeseekbar.OnRangeChangedListener;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;

import dialog.MessageDialog;
import app.media.RatioFormatter;
import app.media.TimeFormatter;

public class AudioSpeedPitchActivity extends BaseCloseActivity{
    RangeSeekBar speedSeekBar, pitchSeekBar;
    TextView speedValueText,pitchValueText;

    LinearLayout playLayout ;
    TextView playText ;
    ImageView playIcon,backButton;
    MessageDialog loadingDialog ;
    LinearLayout selectFileLayout;
    TextView nameText,durationText;
    Button saveButton;
    /**
     * Length of the source audio in milliseconds, taken from audioInfo; it also sets how long the
     * save countdown runs.
     */
    long durationMs;
    CountDownTimer progressTimer ;

    /**
     * Upper bound of both sliders, which run 0..200 with 100 as the 1.0 position.
     */
    int maxProgress;
    /**
     * Path of the 16 kHz mono WAV made by convertToWav; it is the input for every preview and
     * save.
     */
    String tempPath;
    /**
     * Set by the preview thread when it starts, and cleared when message 1 arrives.
     */
    boolean isPlaying ;
    /**
     * Current ratios parsed from the slider labels, 1.0 at the midpoint; the worker threads read
     * them when they make their call.
     */
    float pitch,speed;
    AudioInfoBean audioInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_pitch);
        // initViews must run first, because it reads audioInfo from the intent and setupControls
        // needs it.
        initViews();

        setupControls();
    }

    /**
     * Builds an FFmpeg argument list that reads input and writes out, adding -ar, -ab, -ac and
     * -acodec only for values that FileUtils.isNotEmpty accepts. All options sit between the input
     * and the output path, so FFmpeg applies them to the output. For example, convertToWav's call
     * yields -i <source> -ar 16000 -ac 1 <tempPath>.
     */
    public static String[] buildSpeedPitchCommand(String input, String out, String sampleRate, String bitRate, String channels, String codec) {
        RxFFmpegCommandList compressCmd = new RxFFmpegCommandList();
        compressCmd.append("-i");
        compressCmd.append(input);


        if(FileUtils.isNotEmpty(sampleRate)){
            compressCmd.append("-ar");
            compressCmd.append(sampleRate);
        }

        if(FileUtils.isNotEmpty(bitRate)){
            compressCmd.append("-ab");
            compressCmd.append(bitRate);
        }
        if(FileUtils.isNotEmpty(channels)){
            compressCmd.append("-ac");
            compressCmd.append(channels);
        }
        if(FileUtils.isNotEmpty(codec)){
            compressCmd.append("-acodec");
            compressCmd.append(codec);
        }
        compressCmd.append(out);
        return compressCmd.build();
    }

    /**
     * Created on the main thread while the activity is constructed, so handleMessage runs there
     * even when messages come from worker threads or FFmpeg callbacks.
     */
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1://播放结束
                    // Resets the views only if a preview is still marked as running; message 1 is
                    // sent each time a preview thread returns.
                    if (isPlaying){
                        isPlaying = false;
                        playIcon.setImageResource(R.mipmap.ic_play);
                        playText.setText("点击试听");
                    }
                    break;
                case 2://转码结束
                    closeDialog();
                    break;
                case 3://编辑结束
                    closeDialog();
                    // msg.obj carries the output path set by saveResult; the record holds only the
                    // date, path and file size when it is passed to PreviewActivity.
                    String saveFile = (String) msg.obj;
                    File file=new File(saveFile);
                    AudioInfoBean audioInfoBean = new AudioInfoBean();
                    audioInfoBean.setAddDate(System.currentTimeMillis());
                    audioInfoBean.setPath(saveFile);
                    audioInfoBean.setSize(file.length());
                    Intent intent = new Intent( AudioSpeedPitchActivity.this, PreviewActivity.class);
                    intent.putExtra("AudioInfoBean", audioInfoBean);
                    startActivity(intent);
                    break;
            }
        }
    };
    /**
     * Stops and drops the save countdown; does nothing when no timer exists.
     */
    public void cancelTimer() {
        if(progressTimer!=null){
            progressTimer.cancel();
            progressTimer=null;
        }
    }
    /**
     * Converts the selected file to a 16 kHz mono WAV under a fixed name in the temp directory, so
     * each new file reuses the same path. A non-cancellable dialog stays up until a callback sends
     * message 2.
     */
    public void convertToWav(){
        tempPath = FileUtils.resolveFilePath(MyApplication.tempDir ,"speedPitch.wav");//生成的新文件路径  wav格式
        // The 16000 here matches the sample rate given to VoiceUtil.changeSpeedFitch in the
        // preview and save threads.
        String[] wavCommand = buildSpeedPitchCommand(audioInfo.getPath() ,tempPath, String.valueOf(16000), null,"1",null);//wav 16k单声道
        RxFFmpegInvoke.getInstance().runCommandRxJava(wavCommand).subscribe(new RxFFmpegSubscriber() {
            @Override
            public void onFinish() {
                // Finish and cancel just close the dialog; an error also says so.
                messageHandler.sendEmptyMessage(2);
            }
            @Override
            public void onProgress(int progress, long progressTime) {}
            @Override
            public void onCancel() {
                messageHandler.sendEmptyMessage(2);
            }
            @Override
            public void onError(String message) {
                // The temp file of an earlier file must not be previewed or saved as this one.
                FileUtils.deleteFile(tempPath);
                messageHandler.sendEmptyMessage(2);
                ToastUtils.show("处理失败，请先尝试转换为WAV格式再操作。");
            }
        });
        showLoadingDialog("音频信息读取中...", false);
    }

    /**
     * Resets state for the current audioInfo: both ratios go back to 1.0 and both sliders to 100
     * of 200. The name and duration labels are refreshed, then convertToWav starts. Runs from
     * onCreate and again from onNewIntent.
     */
    public void setupControls(){
        maxProgress = 200;
        pitch = 1.0f;
        speed = 1.0f;
        durationMs = audioInfo.getDuration();
        nameText.setText(audioInfo.getDisplayNameNoSuffix());
        durationText.setText(TimeFormatter.formatDurationMillis(durationMs));

        // Five labels spread over 0..200, so each step of 50 in progress is 0.5 in ratio.
        CharSequence[] textArray = {"0.0","0.5","1.0","1.5","2.0"};
        speedSeekBar.setRange(0, maxProgress,1);
        speedSeekBar.setProgress(maxProgress/2);
        speedSeekBar.setTickMarkTextArray(textArray);
        pitchSeekBar.setRange(0, maxProgress,1);
        pitchSeekBar.setProgress(maxProgress/2);
        pitchSeekBar.setTickMarkTextArray(textArray);

        speedSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                // (int) min is doubled and passed with maxProgress, so the midpoint 100 passes 200
                // and 200, and the far end passes 400 and 200. The returned string is both shown
                // and parsed into speed with Float.parseFloat.
                String ratioStr = RatioFormatter.formatRatio((int) min*2,maxProgress,"0.00");
                view.setIndicatorText(ratioStr);
                speedValueText.setText(ratioStr +"x");
                speed = Float.parseFloat(ratioStr);
            }
            @Override
            public void onRangeSeek(RangeSeekBar view, boolean isLeft) {
            }
            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
            }
            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
            }
        });
        pitchSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                // Same mapping as the speed slider, stored into pitch; this label gets no x
                // suffix.
                String ratioStr = RatioFormatter.formatRatio((int) min*2,maxProgress,"0.00");
                view.setIndicatorText(ratioStr);
                pitchValueText.setText(ratioStr );
                pitch = Float.parseFloat(ratioStr);

            }
            @Override
            public void onRangeSeek(RangeSeekBar view, boolean isLeft) {
            }
            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
            }
            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
            }
        });

        convertToWav();
    }
    public void initViews(){
        playLayout = findViewById(R.id.layout_play);
        playIcon = findViewById(R.id.btn_play);
        playText = findViewById(R.id.tv_preview);
        selectFileLayout = findViewById(R.id.layout_select);
        speedSeekBar = findViewById(R.id.seekbar_speed);
        pitchSeekBar = findViewById(R.id.seekbar_pitch);
        nameText = findViewById(R.id.tv_name);
        durationText = findViewById(R.id.tv_duration);
        backButton = findViewById(R.id.btn_back);
        pitchValueText = findViewById(R.id.tv_pitch);
        speedValueText = findViewById(R.id.tv_speed);
        saveButton = findViewById(R.id.btn_save);

        playLayout.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        selectFileLayout.setOnClickListener(clickListener);

        // Audio record passed by the caller under the key AudioInfoBean; setupControls reads it
        // right after.
        audioInfo = (AudioInfoBean) getIntent().getSerializableExtra("AudioInfoBean");

    }

    /**
     * One listener serves all four views, which it tells apart by reference.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == saveButton){
                saveResult();
            }else if (backButton == view){
                finish();
            }else if (selectFileLayout == view){
                Intent intent = new Intent(AudioSpeedPitchActivity.this, SelectFileActivity.class);
                intent.putExtra("goto", AudioSpeedPitchActivity.class.getName());
                intent.putExtra("title", "音速音调");
                startActivity(intent);
            } else if (playLayout == view){
                // Stopping resets the views and calls VoiceUtil.stopPlay; isPlaying stays true
                // here until message 1 arrives after the preview thread's call returns.
                if (isPlaying){
                    playIcon.setImageResource(R.mipmap.ic_play);
                    playText.setText("点击试听");
                    VoiceUtil.stopPlay();
                }else{
                    playIcon.setImageResource(R.mipmap.ic_pause);
                    playText.setText("停止播放");

                    Thread changeSpeedPitchThread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            isPlaying = true;
                            // Previews pass a null output path; the call holds this thread until
                            // it returns, and then message 1 resets the views.
                            VoiceUtil.changeSpeedFitch(16000, tempPath, null, pitch, speed);
                            messageHandler.sendEmptyMessage(1);
                        }
                    };
                    changeSpeedPitchThread.start();
                }
            }
        }
    };

    /**
     * Saves with the current pitch and speed. Any running preview is stopped first, and the result
     * goes to a unique WAV name in the temp directory. A worker thread runs the change while the
     * countdown updates the dialog title, then message 3 carries the path.
     */
    public void saveResult(){
        showLoadingDialog("正在保存中",false);

        if (isPlaying){
            playIcon.setImageResource(R.mipmap.ic_play);
            playText.setText("点击试听");
            VoiceUtil.stopPlay();
        }
        String name = audioInfo.getDisplayNameNoSuffix();
        String saveFileName = MyApplication.buildUniqueFileName(name ,"wav");
        String outFile = FileUtils.resolveFilePath(MyApplication.tempDir ,saveFileName);
        progressTimer=createProgressTimer();
        Thread changeSpeedPitchThread = new Thread() {
            @Override
            public void run() {
                super.run();
                // The countdown starts on the worker thread and is cancelled as soon as the call
                // returns, whether or not its time ran out.
                progressTimer.start();
                VoiceUtil.changeSpeedFitch(16000, tempPath, outFile, pitch, speed);
                cancelTimer();

                Message msg = new Message();
                msg.obj = outFile;
                msg.what = 3;
                messageHandler.sendMessage(msg);
            }
        };
        changeSpeedPitchThread.start();
    }

    /**
     * Replaces any earlier timer with one that counts down durationMs in one-second ticks and only
     * rewrites the title of a loading dialog that is showing.
     */
    private CountDownTimer createProgressTimer() {
        if (progressTimer!=null){
            progressTimer.cancel();progressTimer=null;
        }
        progressTimer=new CountDownTimer(durationMs, 1000L) {
            @Override
            public void onTick(long ms) {
                if(loadingDialog!=null&&loadingDialog.isShowing()){
                    // The cast binds before the division: ms is cut to int and then divided, so
                    // 20999 ms gives 20. Above 15 seconds every multiple of 4 shows a warning
                    // title instead of the count, so 20 shows the warning and 19 the count. Below
                    // one second a closing title is shown.
                    int sec = (int) ms /1000;
                    if(sec>=1){
                        if(sec>15&& sec %4==0){
                            loadingDialog.setTitleText("请勿锁屏或切屏，以防中断");
                        }else{
                            loadingDialog.setTitleText("处理中，约还需"+sec +"秒");
                        }
                    }else{
                        loadingDialog.setTitleText("处理中，即将完成");
                    }
                }
            }
            @Override
            public void onFinish() {
                if(loadingDialog!=null&&loadingDialog.isShowing()){
                    loadingDialog.setTitleText("处理中，即将完成");
                }
            }
        };
        return  progressTimer;
    }
    /**
     * Dismisses any showing loading dialog before replacing the reference, so at most one tracked
     * dialog stays open; setCancelable is applied after show.
     */
    public void showLoadingDialog(String msg,boolean cancel){
        if(loadingDialog!=null&&loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        loadingDialog = new MessageDialog(this,MessageDialog.PROGRESS_TYPE).setTitleText(msg);
        loadingDialog.show();
        loadingDialog.setCancelable(cancel);
    }

    public void closeDialog(){
        if(loadingDialog!=null&&loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback and resets the views when the screen is left; isPlaying itself is cleared
        // by message 1.
        if (isPlaying){
            playIcon.setImageResource(R.mipmap.ic_play);
            playText.setText("点击试听");
            VoiceUtil.stopPlay();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        audioInfo = (AudioInfoBean) intent.getSerializableExtra("AudioInfoBean");
        setupControls();
    }
}
