/*
 * Lets the user raise or lower the volume of a chosen audio file by -20 to +20 dB, preview it and
 * save it. The slider sets volumeDb, and both the play and apply buttons go through applyVolume.
 * That method runs an FFmpeg volume filter into a uniquely named file in the temp directory. The
 * playAfterApply flag, set before each call, decides whether the result plays in a MediaPlayer or
 * opens in PreviewActivity. A zero change skips FFmpeg, and mediaPlayer and isPlaying hold the
 * playback state for playPreview, stopPreview and releasePlayer.
 */
package com.solvavio.audiocut;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hjq.toast.ToastUtils;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.util.FileUtils;
import com.widget.rangeseekbar.RangeSeekBar;
import com.widget.rangeseekbar.OnRangeChangedListener;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;

import dialog.MessageDialog;

public class AudioVolumeActivity extends BaseCloseActivity{
    RangeSeekBar volumeSeekBar ;
    MessageDialog loadingDialog;
    Button applyButton;
    TextView volumeValueText,nameText;
    AudioInfoBean audioInfo;
    /**
     * playAfterApply must be set before each applyVolume call; it chooses between previewing and
     * saving.
     */
    boolean isPlaying,playAfterApply ;

    MediaPlayer mediaPlayer;
    ImageView backButton,playIcon;
    TextView playText;
    LinearLayout playLayout,selectFileLayout;
    /**
     * Gain in dB from the slider, from -20 to +20.
     */
    int volumeDb;
    /**
     * Slider maximum of 40, which makes 20 the 0 dB midpoint.
     */
    int volumeProgress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_volume);
        initViews();
        setupVolumeSeekBar();
    }

    /**
     * Applies the volume change to the current file. At 0 dB no new file is made: a preview plays
     * the source directly, while applying shows a hint and stops. Otherwise every press, whether
     * preview or apply, writes a new file through FFmpeg.
     */
    public void applyVolume(){
        if(volumeDb==0){
            if(playAfterApply){
                playPreview(audioInfo.getPath());
            }else{
                ToastUtils.show("请先移动进度条增减分贝。");
            }
            return;
        }
        String oldPath =audioInfo.getPath();
        // The output keeps the source suffix, so FFmpeg picks the output format from that
        // extension.
        String outputName = MyApplication.buildUniqueFileName(audioInfo.getDisplayNameNoSuffix() ,audioInfo.getSuffix());
        String outputPath = FileUtils.resolveFilePath(MyApplication.tempDir ,outputName);

        String[] cmdForTime =  buildVolumeCommand(oldPath, outputPath ,volumeDb);
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmdForTime).subscribe(new RxFFmpegSubscriber() {
            @Override
            public void onFinish() {
                File newFile = new File(outputPath);
                // FFmpeg can finish without a usable file. A missing or empty output goes through
                // onError, which shows the failure dialog and deletes it.
                if (newFile.exists() && newFile.length() > 0) {
                    closeDialog();
                    if (playAfterApply){
                        playPreview(outputPath);
                    }else{
                        AudioInfoBean audioInfoBean = new AudioInfoBean();
                        audioInfoBean.setAddDate(System.currentTimeMillis());
                        // The duration is copied from the source, since the gain filter leaves the
                        // length unchanged.
                        audioInfoBean.setDuration(audioInfo.getDuration());
                        audioInfoBean.setPath(outputPath);
                        audioInfoBean.setSize(newFile.length());
                        Intent intent = new Intent(AudioVolumeActivity.this, PreviewActivity.class);
                        intent.putExtra("AudioInfoBean", audioInfoBean);
                        startActivity(intent);
                    }
                }else{
                    this.onError("");
                }
            }
            @Override
            public void onProgress(int progress, long progressTime) {
                if(loadingDialog!=null&&loadingDialog.isShowing()){
                    // Only values from 1 to 100 are shown; other reports leave the last title in
                    // place.
                    if(progress>0&&progress<=100){
                        loadingDialog.setTitleText(progress +"%");
                    }
                }
            }
            @Override
            public void onCancel() {
                closeDialog();
                // Deletes whatever output a cancelled run left behind.
                FileUtils.deleteFile(outputPath);
            }
            @Override
            public void onError(String message) {
                closeDialog();
                showFailed("异常","如不能设置，请尝试其它格式和参数试试看。");
                FileUtils.deleteFile(outputPath);
            }
        });
        showLoadingDialog("音量调整中",false);
    }

    /**
     * Builds -i input -af volume=<n>dB out; -6 gives volume=-6dB and 10 gives volume=10dB.
     */
    public String[] buildVolumeCommand(String input,String out,int volumeDb) {
        RxFFmpegCommandList cmd = new RxFFmpegCommandList();
        cmd.append("-i");
        cmd.append(input);
        cmd.append("-af");
        cmd.append("volume=" + volumeDb + "dB");
        cmd.append(out);
        return cmd.build();
    }
    /**
     * Fills in the name and resets the slider to 0..40 at 20; runs from onCreate and again for
     * each new intent.
     */
    public void setupVolumeSeekBar(){
        nameText.setText(audioInfo.getDisplayNameNoSuffix());

        volumeProgress= 40;
        volumeSeekBar.setRange(0, volumeProgress,1);
        volumeSeekBar.setProgress(volumeProgress/2);
        CharSequence[] textArray = {"-20dB","-10dB","0dB","+10dB" ,"+20dB"};
        volumeSeekBar.setTickMarkTextArray(textArray);

        volumeSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                // Progress maps to gain by subtracting 20: 0 is -20 dB, 20 is 0 dB and 35 is +15
                // dB. Positive values get a plus sign; zero and negative ones do not.
                int minInt = (int)min;
                volumeDb = minInt -20;
                String value = volumeDb <= 0 ? String.valueOf(volumeDb):"+"+volumeDb;
                view.setIndicatorText(value);
                volumeValueText.setText(value +" dB");
            }
            @Override
            public void onRangeSeek(RangeSeekBar view, boolean isLeft) {}
            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {}
            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {}
        });
    }

    public void initViews(){
        playLayout = findViewById(R.id.layout_play);
        playText=findViewById(R.id.tv_preview);
        playIcon=findViewById(R.id.btn_play);
        selectFileLayout = findViewById(R.id.layout_select);
        nameText=findViewById(R.id.tv_name);
        backButton=findViewById(R.id.btn_back);
        volumeSeekBar=findViewById(R.id.seekbar_volume);
        volumeValueText=findViewById(R.id.tv_value);
        applyButton=findViewById(R.id.btn_save);
        playLayout.setOnClickListener(clickListener);
        applyButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        selectFileLayout.setOnClickListener(clickListener);

        audioInfo = (AudioInfoBean) getIntent().getSerializableExtra("AudioInfoBean");
    }
    /**
     * Pressing play while playing stops playback. Otherwise it sets playAfterApply and goes
     * through applyVolume, so each preview of a non-zero gain renders a new file first.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == backButton){
                finish();
            }else if (view == applyButton){
                playAfterApply = false;
                applyVolume();
            }else if (view == selectFileLayout){
                Intent intent = new Intent(AudioVolumeActivity.this, SelectFileActivity.class);
                intent.putExtra("goto", AudioVolumeActivity.class.getName());
                intent.putExtra("title", "音量调节");
                startActivity(intent);
            } else if (playLayout == view){
                if (isPlaying){
                    stopPreview();
                }else{
                    // The label shows a processing text until playPreview replaces it.
                    playText.setText("正在处理");
                    playAfterApply = true;
                    applyVolume();
                }
            }
        }
    };

    /**
     * Plays path asynchronously, stopping any earlier player first. The views switch to the pause
     * state at once, but isPlaying becomes true only in onPrepared, once the player is ready.
     */
    public void playPreview(String path) {
        try {
            if (mediaPlayer != null)
                stopPreview();
            playIcon.setImageResource(R.mipmap.ic_pause);
            playText.setText("停止播放");
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    stopPreview();
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    isPlaying = true;
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    stopPreview();
                    ToastUtils.show("播放错误，发生未知异常。");
                    // Returning false lets MediaPlayer also call the completion listener; its
                    // stopPreview then finds mediaPlayer already null and only resets the views.
                    return false;
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Failures from setDataSource or prepareAsync free the player and set the views
            // back to the play state.
            e.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            isPlaying = false;
            playIcon.setImageResource(R.mipmap.ic_play);
            playText.setText("点击试听");
            ToastUtils.show("播放错误，发生未知异常。");
        }
    }
    /**
     * Used from onDestroy: it stops the player only if it is still playing, releases it and clears
     * isPlaying without touching the views.
     */
    public void releasePlayer() {
        isPlaying = false;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            isPlaying = false;
        }
    }
    /**
     * Resets the views and frees the player. Runs on completion, on error, on pause and before a
     * new preview, and leaves the player alone when none exists.
     */
    public void stopPreview(){
        playIcon.setImageResource(R.mipmap.ic_play);
        playText.setText("点击试听");
        isPlaying = false;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    public void closeDialog(){
        if(loadingDialog!=null&&loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        audioInfo = (AudioInfoBean) intent.getSerializableExtra("AudioInfoBean");
        // A new file arrives through the intent, and the slider goes back to 0 dB for it.
        setupVolumeSeekBar();
    }
    /**
     * Error dialog with one confirm button that dismisses it; a tap outside also closes it.
     */
    public void showFailed(String title , String msg) {
        Dialog dialog = new MessageDialog(this,MessageDialog.ERROR_TYPE)
                .setTitleText(title)
                .setContentText(msg)
                .setConfirmText("确定")
                .setConfirmClickListener(new MessageDialog.DialogClickListener(){
            @Override
            public void onClick(MessageDialog dialog) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Keeps a single loading dialog: any one that is showing is dismissed before the reference is
     * replaced.
     */
    public void showLoadingDialog(String msg,boolean cancel){
        if(loadingDialog!=null&&loadingDialog.isShowing()){
            loadingDialog.dismiss();    }
        loadingDialog =new MessageDialog(this,MessageDialog.PROGRESS_TYPE).setTitleText(msg);
        loadingDialog.show();
        loadingDialog.setCancelable(cancel);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops when the screen is left; the player is released and is rebuilt on the
        // next play.
        if (isPlaying){
            stopPreview();
        }
    }

    @Override
    protected void onDestroy() {
        // releasePlayer frees any player still held when the activity is destroyed.
        super.onDestroy();
        releasePlayer();
    }
}
