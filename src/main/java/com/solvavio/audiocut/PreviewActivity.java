/*
 * Previews one audio file handed over in the launching intent: it shows the file's name, suffix,
 * size, duration and embedded cover, plays it with a MediaPlayer tied to a seek bar, and offers
 * save, share, rename, ringtone, loop and hand-off to editing, cutting or noise-reduction screens.
 * Playback state is held in mediaPlayer, isPaused and playbackStarted. A Timer posts message 4 to
 * uiHandler so the main thread moves the time label and seek bar. Save and share first pass a gate
 * (config loaded, logged in, daily save limit), and asynchronous results come back as uiHandler
 * message codes. bindViews must run before initFromIntent, which writes into the views and builds
 * the cover animator.
 */
package com.solvavio.audiocut;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.ImageViewCompat;

import com.hjq.toast.ToastUtils;
import com.huawei.hms.audioeditor.sdk.DraftCallback;
import com.huawei.hms.audioeditor.sdk.LaunchCallback;
import com.huawei.hms.audioeditor.ui.api.AudioEditorLaunchOption;
import com.huawei.hms.audioeditor.ui.api.AudioInfo;
import com.huawei.hms.audioeditor.ui.api.DraftInfo;
import com.huawei.hms.audioeditor.ui.api.HAEUIManager;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.bean.UserInfoBean;
import com.solvavio.util.FileUtils;
import com.yx.activitys.YXBasePayActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.callback.StatusCallback;
import app.callback.TaskCallback;

import app.media.MediaUtils;
import app.media.RegexUtils;
import app.media.TimeFormatter;

import pay.ConfirmDialog;
import pay.InputDialog;
import pay.RingtoneDialog;

import dialog.MessageDialog;

public class PreviewActivity extends YXBasePayActivity implements View.OnClickListener {
    /**
     * Target for embedded artwork. initFromIntent sets it to a timestamp-named png in the temp
     * directory, and extractCoverArt writes to it.
     */
    String coverPath;
    MediaPlayer mediaPlayer;
    /**
     * Set only by pausePlayback and cleared when playback starts or the player is released; the
     * play button resumes from the seek bar position only while this is true.
     */
    boolean isPaused;
    /**
     * Becomes true only in the seek-complete listener, when playback actually starts. onPause and
     * startPlayback use it to decide whether a pause is needed.
     */
    boolean playbackStarted;
    /**
     * Kept outside the player so the choice survives releasePlayer: toggleLoop applies it to the
     * live player, and startPlayback applies it to each new one.
     */
    boolean looping;
    /**
     * Endless 6-second linear spin of coverImage. It is paused rather than ended, so a later
     * resume continues from the current angle.
     */
    ObjectAnimator discAnimator;
    /**
     * The value "SuperAudioCut" turns on the help row, the return to MainActivity after saving,
     * and renaming of the newest editor draft.
     */
    String sourceTag;
    MyApplication app;
    UserInfoBean userInfo;
    MessageDialog loadingDialog;
    String fileName;
    CardView editCard;
    CardView cutCard;
    CardView noiseCard;
    ImageView backButton;
    ImageView coverImage;
    ImageView discImage;
    ImageView playButton;
    ImageView loopButton;
    LinearLayout renameLayout;
    LinearLayout shareLayout;
    LinearLayout ringtoneLayout;
    LinearLayout loopLayout;
    LinearLayout helpLayout;
    TextView helpLink;
    AudioInfoBean audioInfo;
    TextView nameText;
    TextView suffixText;
    TextView sizeText;
    TextView currentTimeText;
    TextView totalTimeText;
    SeekBar seekBar;
    Button saveButton;
    /**
     * Defaults to true when the intent omits "toSave". When false, the save button is relabelled,
     * back exits without a prompt, and saving only rescans the existing path.
     */
    boolean shouldSave = true;
    /**
     * Once set by initFromIntent it is never cleared, so a later intent from another source still
     * returns to the main screen after saving.
     */
    boolean returnToMain = false;
    /**
     * Length in milliseconds, used as the seek bar maximum after a cast to int.
     */
    long durationMs;
    /**
     * Result of app.fetchAppConfig. configLoaded is set before message 1 is posted, so the
     * repeated save click passes the config check instead of fetching again.
     */
    StatusCallback loginPrepareListener = new StatusCallback() {
        @Override
        public void onFailure(String error) {
            uiHandler.sendEmptyMessage(2);// 未登录
        }
        @Override
        public void onComplete() {
            MyApplication.configLoaded = true;
            uiHandler.sendEmptyMessage(1); // 登录配置信息获取成功

        }
    };
    /**
     * Maps the login callbacks onto handler codes by what the code does: onStart posts success
     * (15), onProgress posts the account-problem case (17), onFailure posts 16, onFinish opens a
     * loading dialog, and onCancel shows a toast.
     */
    TaskCallback loginCallback = new TaskCallback() {
        @Override
        public void onFailure(String error) {
            // A blank error posts a bare 16, so the handler falls back to its default text; any
            // other error text travels in msg.obj.
            if (TextUtils.isEmpty(error.trim())){
                uiHandler.sendEmptyMessage(16);
            } else {
                Message msg = new Message();
                msg.what = 16;
                msg.obj = error;
                uiHandler.sendMessage(msg);
            }
        }
        @Override
        public void onStart() {
            uiHandler.sendEmptyMessage(15); // 登录成功
        }
        @Override
        public void onProgress() {
            uiHandler.sendEmptyMessage(17); // 登录账号异常，请联系作者处理！
        }
        @Override
        public void onFinish() {
            // Called directly rather than through uiHandler, so the loading dialog is opened on
            // whatever thread delivers this callback.
            PreviewActivity.this.showLoadingDialog("登录中。。", false);
        }
        @Override
        public void onCancel() {
            ToastUtils.show("请先登录");
        }
    };
    /**
     * Set by the time-sync thread after a successful fetch. Later clicks that hit the limit then
     * skip syncing and go straight to the member dialog.
     */
    boolean timeSyncing = false;
    /**
     * Every result from callbacks and background threads is routed here, so dialogs and views are
     * changed on the thread that created the activity. Codes not listed in the switch are ignored.
     */
    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // 加载配置信息成功，触发保存按钮点击事件
                    closeDialog();
                    // Re-enters onClick for the save button, which now passes the config check and
                    // goes on to the login and limit checks.
                    saveButton.performClick();
                    break;
                case 2:
                    // 未登录
                    closeDialog();
                    showFailed("登录失败","保存文件之前需要先登录软件！");
                    break;
                case 4:
                    // 更新进度
                    updateProgress();
                    break;
                case 6:
                    // 网络时间同步成功
                    closeDialog();
                    ToastUtils.show("时间数据获取成功，请重试。");
                    break;
                case 7:
                    // 网络时间同步失败
                    closeDialog();
                    ToastUtils.show("时间数据获取失败，网络异常。");
                    break;
                case 15:
                    // 登录成功
                    closeDialog();
                    ToastUtils.show("登录成功！");
                    // Refreshes the cached user after login so later checks see the new account.
                    userInfo = app.getUserInfo();
                    break;
                case 16:
                    // 登录失败
                    String errorMessage = "服务器获取失败，请稍后再试。";
                    // Uses the server-supplied text when onFailure carried one, otherwise the
                    // generic message above.
                    if(msg.obj != null)errorMessage = (String) msg.obj;
                    closeDialog();
                    showFailed("登录失败",errorMessage);
                    break;
                case 17:
                    // 登录异常
                    closeDialog();
                    showFailed("登录失败","账号异常，请联系作者处理！");
                    break;
            }
        }
    };

    /**
     * Cancels any running view animation first, so quick play and pause toggles start from the
     * current angle rather than queueing. Each swing takes 220 ms.
     */
    private void animateDiscRotation(float targetAngle) {
        if (discImage == null) return;
        discImage.animate().cancel();
        discImage.animate()
                .rotation(targetAngle)
                .setDuration(220)
                .start();
    }

    /**
     * Rest angle, matching the start angle set in initDiscPivot. The move to the playing angle is
     * a 12-degree swing.
     */
    private void rotateDiscToRest() {
        animateDiscRotation(-42f);
    }

    private void rotateDiscToPlaying() {
        animateDiscRotation(-30f);
    }

    /**
     * Posted so it runs after layout, when width and height are known. The pivot sits 86% across
     * and 18% down; on a 200×200 view that is (172, 36).
     */
    private void initDiscPivot() {
        if (discImage == null) return;
        discImage.post(new Runnable() {
            @Override
            public void run() {
                discImage.setPivotX(discImage.getWidth() * 0.86f);
                discImage.setPivotY(discImage.getHeight() * 0.18f);
                discImage.setRotation(-42f);
            }
        });
    }

    /**
     * The first matching state set wins, so pressed or selected gets the primary colour. The empty
     * set matches everything and must stay last to act as the default dark colour.
     */
    private void updateLoopButton() {
        if (loopButton == null) return;
        loopButton.setSelected(looping);
        int primary = ContextCompat.getColor(this, R.color.colorPrimary);
        int normal = ContextCompat.getColor(this, R.color.colorPrimaryDark);
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_selected},
                new int[]{}
        };
        int[] colors = new int[]{primary, primary, normal};
        ImageViewCompat.setImageTintList(loopButton, new ColorStateList(states, colors));
    }

    /**
     * Works with or without a live player, because startPlayback reads the flag whenever it
     * creates a player.
     */
    private void toggleLoop() {
        looping = !looping;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
        updateLoopButton();
        ToastUtils.show(looping ? "已开启循环播放" : "已关闭循环播放");
    }

    /**
     * Made non-cancelable after show, so only the two buttons close it; the positive button opens
     * the help page inside HelpItemsActivity.
     */
    private void showTutorialDialog(){
        ConfirmDialog confirmDialog = new ConfirmDialog(this, "提示", "注意：剪切后的空白段会没有声音，如果不需要留空，可以按住音频向左拖动去除，具体操作查看教程。", "查看教程", "取消");
        confirmDialog.setNegativeListener(new ConfirmDialog.ButtonListener() {
            @Override
            public void onButtonClick(ConfirmDialog confirmDialog) {
                confirmDialog.dismiss();
            }
        }).setPositiveListener(new ConfirmDialog.ButtonListener() {
            @Override
            public void onButtonClick(ConfirmDialog confirmDialog) {
                confirmDialog.dismiss();
                Intent intent = new Intent(PreviewActivity.this, HelpItemsActivity.class);
                intent.putExtra("url","http://help.example/docs/page.jsp?id=103");
                PreviewActivity.this.startActivity(intent);
            }
        }).show();
        confirmDialog.setCancelable(false);
    }

    /**
     * From API 26, SEEK_CLOSEST lands on the exact millisecond; the older call may stop at a
     * nearby sync frame. mediaPlayer must be non-null. Because the seek-complete listener starts
     * playback, every call here also resumes playing.
     */
    public void seekTo(int positionMs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaPlayer.seekTo(positionMs, MediaPlayer.SEEK_CLOSEST);
        } else {
            mediaPlayer.seekTo(positionMs);
        }
    }

    /**
     * A cancelled Timer cannot take new tasks, so it is dropped to null and startPlayback builds a
     * new one. purge clears the cancelled task from its queue.
     */
    public void cancelProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }
    }

    // 将文件克隆到工作目录
    public AudioInfoBean cloneToWorkDir(AudioInfoBean audioInfoBean){
        String workPath = audioInfoBean.getPath().replace(MyApplication.tempDir, MyApplication.tempTempDir);
        FileUtils.copyFile(audioInfoBean.getPath(), workPath);
        AudioInfoBean infoBean = new AudioInfoBean();
        infoBean.setAddDate(System.currentTimeMillis());
        infoBean.setDuration(audioInfoBean.getDuration());
        infoBean.setPath(workPath);
        infoBean.setSize(audioInfoBean.getSize());
        infoBean.setTitle(audioInfoBean.getTitle());
        infoBean.setSuffix(audioInfoBean.getSuffix());
        return infoBean;
    }

    /**
     * Runs on the Timer's own thread and only posts message 4, leaving the view updates to
     * uiHandler.
     */
    class PlaybackTickTask extends TimerTask {
        @Override
        public void run() {
            uiHandler.sendEmptyMessage(4);
        }
    }
    /**
     * Created with the activity and replaced on each playback start, after cancelProgressTimer has
     * dropped the old one.
     */
    public Timer progressTimer = new Timer();

    /**
     * Writes the cover only when the file has embedded art; otherwise coverImage keeps its layout
     * image. Errors are printed and swallowed, and the finally block closes the stream and
     * releases the retriever on every path.
     */
    private void extractCoverArt(String audioPath) {
        FileOutputStream fos = null;
        MediaMetadataRetriever mmr = null;
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(audioPath);
            byte[] art = mmr.getEmbeddedPicture();
            if (art != null) {
                File coverFile = new File(coverPath);
                fos = new FileOutputStream(coverFile);
                fos.write(art);
                coverImage.setImageURI(Uri.fromFile(new File(coverPath)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (mmr != null) {
                try {
                    mmr.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs from onCreate and again from onNewIntent, reading every value from the current intent.
     * If the audio file is missing it shows the storage permission dialog and returns early,
     * leaving the labels, the seek listener and the cover unset.
     */
    @SuppressLint("ResourceType")
    public void initFromIntent() {
        app.getUserInfo();
        // Built from the current time, so each call writes its cover to a new file.
        coverPath = FileUtils.resolveFilePath(MyApplication.tempDir, System.currentTimeMillis() + ".png");
        // The spin animates coverImage; discImage is moved separately by the rotateDisc methods.
        discAnimator = ObjectAnimator.ofFloat(coverImage, "rotation", 0f, 360f);
        discAnimator.setDuration(6000);
        discAnimator.setInterpolator(new LinearInterpolator());
        discAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        discAnimator.setRepeatMode(ObjectAnimator.RESTART);
        audioInfo = (AudioInfoBean) getIntent().getSerializableExtra("AudioInfoBean");
        shouldSave = getIntent().getBooleanExtra("toSave", true);
        if(shouldSave == false) saveButton.setText("查看");
        sourceTag = getIntent().getStringExtra("from");
        if("SuperAudioCut".equals(sourceTag)){
            if(returnToMain == false) returnToMain = true;
            helpLayout.setVisibility(View.VISIBLE);
            // 下划线处理
            helpLink.setPaintFlags(helpLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // The pref counts how many times the tutorial was shown. It is shown only while the
            // count is 0, and commit writes 1 at once so it appears once per install.
            int showCount = app.getPrefs().getInt(MyApplication.showSuperCutHelpKey, 0);
            if(showCount == 0){
                showTutorialDialog();
                app.getPrefs().edit().putInt(MyApplication.showSuperCutHelpKey, 1).commit();
            }
        }
        File audioFile = new File(audioInfo.getPath());
        if (!audioFile.exists()) {
            app.showStoragePermissionDialog(this);
            return;
        }
        fileName = audioFile.getName();
        if (FileUtils.isBlank(audioInfo.getTitle())) {
            // The greedy group in this pattern captures everything before the last dot; for
            // "a.b.mp3" the title would be "a.b", and the suffix pattern below would give "mp3".
            audioInfo.setTitle(RegexUtils.extractLastGroup("(.*)\\.", audioFile.getName()));
        }
        if (FileUtils.isBlank(audioInfo.getSuffix())) {
            audioInfo.setSuffix(RegexUtils.extractLastGroup(".*\\.(.*)",audioFile.getName()));
        }
        suffixText.setText(audioInfo.getSuffix());
        // Size and duration are filled in only when the intent carried no positive value.
        if (audioInfo.getSize() <= 0) {
            audioInfo.setSize(audioFile.length());
        }
        sizeText.setText(MediaUtils.formatFileSize(audioInfo.getSize()));
        // 设置时长
        if (audioInfo.getDuration() <= 0) {
            audioInfo.setDuration(MediaUtils.getAudioDuration(audioInfo.getPath()));
        }
        durationMs = audioInfo.getDuration();
        // Milliseconds are used directly as seek bar units, so progress and player position share
        // one scale.
        seekBar.setMax((int) durationMs);
        nameText.setText(audioInfo.getDisplayNameNoSuffix());
        String durationText = TimeFormatter.formatDurationMillis(durationMs);
        currentTimeText.setText("00:00");
        totalTimeText.setText(durationText);
        // 进度条变化监听
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While the user drags, only the label follows the thumb; the player seeks once
                // the thumb is released.
                if(fromUser){
                    currentTimeText.setText(TimeFormatter.formatDurationMillis(progress));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing also cancels the progress timer, so ticks stop moving the thumb while
                // the user drags it.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    pausePlayback();
                }
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Resumes from the released position: an existing player seeks there, and a
                // missing one is created and starts there.
                startPlayback(audioInfo.getPath(), seekBar.getProgress());
            }
        });
        extractCoverArt(audioInfo.getPath());
    }

    /**
     * Bind view
     */
    public void bindViews(){
        // Binds every view and registers this activity as the single click listener; onClick tells
        // the views apart by identity.
        editCard = findViewById(R.id.card_edit);
        cutCard = findViewById(R.id.card_cut);
        noiseCard = findViewById(R.id.card_noise);
        backButton = findViewById(R.id.imv_back);
        helpLayout = findViewById(R.id.ly_help_item);
        playButton = findViewById(R.id.play_btn);
        saveButton = findViewById(R.id.save_btn);
        coverImage = findViewById(R.id.conver);
        discImage = findViewById(R.id.disc);
        // Called once discImage is bound, because the posted pivot setup reads its size.
        initDiscPivot();
        helpLink = findViewById(R.id.tv_help_link);
        renameLayout = findViewById(R.id.ly_rename);
        shareLayout = findViewById(R.id.ly_share);
        ringtoneLayout = findViewById(R.id.ly_ringtone);
        loopLayout = findViewById(R.id.ly_loop);
        loopButton = findViewById(R.id.loop_img);
        suffixText = findViewById(R.id.tv_suffix);
        sizeText = findViewById(R.id.tv_size);
        currentTimeText = findViewById(R.id.tv_curtime);
        totalTimeText = findViewById(R.id.toTime);
        nameText = findViewById(R.id.tv_name);
        seekBar = findViewById(R.id.seekBar);
        playButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        ringtoneLayout.setOnClickListener(this);
        loopLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        renameLayout.setOnClickListener(this);
        editCard.setOnClickListener(this);
        cutCard.setOnClickListener(this);
        noiseCard.setOnClickListener(this);
        // Applies the initial tint for the current loop flag.
        updateLoopButton();
    }

    /**
     * Playback always starts from the seek-complete listener. A new player goes prepareAsync, then
     * onPrepared seeks to position, then onSeekComplete starts it with the animation and timer. An
     * existing player is paused if started and then seeks, which starts it again. Any exception
     * releases the player.
     */
    public void startPlayback(String audioPath, int position) {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(audioPath);
                mediaPlayer.setLooping(looping);
                mediaPlayer.setOnCompletionListener(playbackCompletionListener);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        seekTo(position);
                    }
                });
                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {
                        playButton.setImageResource(R.mipmap.pre_play);
                        playbackStarted = true;
                        isPaused = false;
                        mediaPlayer.start();
                        rotateDiscToPlaying();
                        // Resume keeps the angle where the last pause left it; start is used the
                        // first time or after the animator was never paused.
                        if (discAnimator.isPaused()) {
                            discAnimator.resume();
                        } else {
                            discAnimator.start();
                        }
                        cancelProgressTimer();
                        progressTimer = new Timer();
                        // Fires at once and then every 5 ms, each tick posting message 4.
                        progressTimer.schedule(new PlaybackTickTask(), 0, 5);
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        playButton.setImageResource(R.mipmap.pre_stop);
                        playbackStarted = false;
                        isPaused = false;
                        rotateDiscToRest();
                        cancelProgressTimer();
                        // 检查文件格式
                        boolean canPlay = true;
                        if(PreviewActivity.this.audioInfo != null && PreviewActivity.this.audioInfo.getSuffix()!=null){
                            String suffix = PreviewActivity.this.audioInfo.getSuffix().toLowerCase();
                            // wma 及不在支持列表中的格式无法直接播放
                            if(suffix.equals("wma") || !MyApplication.audioExtensions.contains(suffix)){
                                canPlay = false;
                                PreviewActivity.this.showUnsupportedDialog("播放失败");
                            }
                        }
                        if(canPlay) ToastUtils.show("播放错误，发生未知异常。");
                        // Returning false means MediaPlayer also calls the completion listener,
                        // which runs releasePlayer.
                        return false;
                    }
                });
                mediaPlayer.prepareAsync();
            } else {
                if (playbackStarted) {
                    pausePlayback();
                }
                seekTo(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
            releasePlayer();
        }
    }

    /**
     * Sets isPaused even if the player was not playing. The timer is cancelled so the seek bar
     * freezes at the paused position, and the icon switches to pre_stop, which this file shows
     * while not playing.
     */
    private synchronized void pausePlayback() {
        isPaused = true;
        discAnimator.pause();
        rotateDiscToRest();
        cancelProgressTimer();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        playButton.setImageResource(R.mipmap.pre_stop);
    }

    /**
     * Full teardown used on completion, errors, exceptions and onDestroy. After it, mediaPlayer is
     * null, so the next play builds a new player at position 0.
     */
    public void releasePlayer(){
        cancelProgressTimer();
        discAnimator.pause();
        rotateDiscToRest();
        playbackStarted = false;
        isPaused = false;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            playbackStarted = false;
        }
        playButton.setImageResource(R.mipmap.pre_stop);
    }

    /**
     * Releasing on completion makes the next play start over from 0. With looping on, MediaPlayer
     * does not report completion, so the player stays alive.
     */
    MediaPlayer.OnCompletionListener playbackCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            releasePlayer();
        }
    };

    /**
     * Sends the same action that saving sends directly.
     */
    public void sendFinishBroadcast(){
        sendBroadcast(new Intent("receiver_action_finish_a"));
    }

    /**
     * Confirm finishes the activity without saving; cancel or a touch outside keeps the user here.
     */
    public void showExitConfirm(){
        MessageDialog messageDialog = new MessageDialog(this, MessageDialog.WARNING_TYPE);
        messageDialog.setTitleText("放弃保存").setContentText("当前制作的音频尚未保存，是否确定返回？")
                .setConfirmText("确定")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog messageDialog) {
                        messageDialog.dismiss();
                        PreviewActivity.this.finish();
                    }
                })
                .setCancelText("取消")
                .setCancelClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog messageDialog) {
                        messageDialog.dismiss();
                    }
                });
        messageDialog.setCanceledOnTouchOutside(true);
        messageDialog.show();
    }

    /**
     * Shown when the free daily save limit is reached. The text reads the limit from
     * MyApplication, and confirm opens PayActivity.
     */
    public void showMemberDialog(){
        String message = "普通用户一天只能免费保存" + MyApplication.getSaveCountLimit() + "次，开通会员后解除限制。";
        MessageDialog messageDialog = new MessageDialog(this, MessageDialog.CUSTOM_IMAGE_TYPE);
        messageDialog.setTitleText("会员权益").setContentText(message)
                .setConfirmText("确定")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog messageDialog) {
                        Intent intent = new Intent(PreviewActivity.this, PayActivity.class);
                        PreviewActivity.this.startActivity(intent);
                        messageDialog.dismiss();
                    }
                })
                .setCancelText("取消")
                .setCancelClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog messageDialog) {
                        messageDialog.dismiss();
                    }
                });
        messageDialog.setCustomImage(R.mipmap.icon_dialog_vip);
        messageDialog.setCanceledOnTouchOutside(true);
        messageDialog.show();
        messageDialog.setConfirmButtonBackground(R.drawable.bg_custom_dialog_v);
    }

    /**
     * Non-cancelable, so only the confirm button closes it.
     */
    public void showUnsupportedDialog(String title){
        MessageDialog messageDialog = new MessageDialog(this, MessageDialog.WARNING_TYPE);
        messageDialog.setTitleText(title).setContentText("当前格式暂不支持直接播放，可保存后在其它专用播放器上播放。")
                .setConfirmText("确定")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog messageDialog) {
                        messageDialog.dismiss();
                    }
                });
        messageDialog.setCancelable(false);
        messageDialog.setCanceledOnTouchOutside(false);
        messageDialog.show();
    }

    // 重置播放器，停止音频
    public void stopAndReset() {
        playbackStarted = false;
        rotateDiscToRest();
        if(mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playButton.setImageResource(R.mipmap.pre_stop);
    }

    @Override
    public void onClick(View v) {
        // Save and share must pass three checks in order: config loaded, logged in, and daily
        // limit. Any failing check returns before the per-view branches below run.
        if(v == saveButton || v == shareLayout){
            // 保存判断登录、判断是否当日、判断保存次数
            app.getUserInfo();
            if(MyApplication.configLoaded == false){
                // 未获取配置信息，先获取配置
                this.showLoadingDialog("登录准备中。。",false);
                app.fetchAppConfig(loginPrepareListener);
                return;
            }
            if(app.isLoggedIn() == false){
                // 未登录需要登录
                app.loginByThirdParty(this, loginCallback);
                return;
            }
            // Over the limit, a one-time background sync of network time runs when isToday reports
            // false; the user is then asked to retry. Otherwise the member dialog explains the
            // limit.
            if(app.isSaveLimitReached()){
                if(!timeSyncing && !app.isToday()){
                    // 同步网络时间
                    this.showLoadingDialog("时间数据更新中。。",false);
                    // 开启线程
                    Thread thread = new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            // A return of 0 is treated as a failed fetch.
                            long currTime = FileUtils.fetchNetworkTime("http://www.baidu.com");
                            if(currTime != 0){
                                // 同步成功，发消息
                                MyApplication.serverTime = currTime;
                                timeSyncing = true;
                                uiHandler.sendEmptyMessage(6);
                            } else {
                                // 同步失败，发消息
                                uiHandler.sendEmptyMessage(7);
                            }
                        }
                    };
                    thread.start();
                } else {
                    showMemberDialog();
                }
                return;
            }
        }
        if (v == backButton){
            if(shouldSave){
                showExitConfirm();
            } else {
                finish();
            }
        }
        else if(v == saveButton) {
            // The player is stopped and released before the temp file is copied and deleted.
            stopAndReset();
            if(shouldSave){
                String tempPath = audioInfo.getPath();
                // 保存文件并通知视图刷新
                String audioPath = FileUtils.resolveFilePath(MyApplication.audioDir, fileName);
                if(tempPath.equals(audioPath) == false){
                    // 复制到输出目录并删除原来的
                    FileUtils.copyFile(tempPath, audioPath);
                    File file = new File(audioPath);
                    // The copy counts as successful only if the target file exists afterwards;
                    // otherwise the temp file is kept and a dialog shows the path.
                    if(!file.exists()){
                        showTipDialog("保存失败", audioPath);
                        return;
                    }
                    FileUtils.deleteFile(tempPath);
                }
                audioInfo.setPath(audioPath);
                MediaUtils.addToMediaStore(this, audioInfo);
                MediaScannerConnection.scanFile(this, new String[]{tempPath}, null, null);
            } else {
                MediaScannerConnection.scanFile(this, new String[]{audioInfo.getPath()}, null, null);
            }
            // Flags the audio tab to be shown and broadcasts the finish action.
            MyApplication.showAudioTab = true;
            sendBroadcast(new Intent("receiver_action_finish_a"));
            // Only non-VIP users use up a free daily save.
            if(app.isVip() == false) app.saveDailyFreeCount();
            // 保存成功后提示
            if("SuperAudioCut".equals(sourceTag)){
                ToastUtils.show("已保存并生成新草稿!");
                renameDraft(audioInfo.getTitle());
            } else ToastUtils.show("保存成功!");
            // Set when the preview came from the "SuperAudioCut" flow.
            if(returnToMain){
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }
            finish();
        }
        else if(v == renameLayout){
            // Renames the working file in place. The new path swaps "name.suffix" in the old path,
            // e.g. /t/song.mp3 renamed to "tune" becomes /t/tune.mp3. The checks run in order:
            // blank name, forbidden characters, then a clash in the output directory. Only when
            // all pass are the file, fileName and audioInfo updated.
            InputDialog inputDialog = new InputDialog(this, "修改名称", audioInfo.getDisplayNameNoSuffix());
            inputDialog.setNegativeListener(new InputDialog.ButtonClickListener() {
                @Override
                public void onClick(InputDialog dialog) {
                    dialog.dismiss();
                }
            }).setPositiveListener(new InputDialog.ButtonClickListener() {
                @Override
                public void onClick(InputDialog dialog) {
                    String newName = dialog.getInputText().trim();
                    // 新的路径
                    String oldPath = PreviewActivity.this.audioInfo.getPath();
                    String newPath = oldPath.replace(PreviewActivity.this.audioInfo.getDisplayNameNoSuffix()+"."+PreviewActivity.this.audioInfo.getSuffix(), newName + "."+PreviewActivity.this.audioInfo.getSuffix());
                    if (FileUtils.isBlank(newName)) {
                        ToastUtils.show("请输入需要修改的名称");
                    }
                    else if (RegexUtils.containsPattern("[\\\\.\\\\/:\\*\\?\\\"<>\\|]", newName)) {
                        ToastUtils.show("不能包含特殊字符，如. s / \\\\ \\\" : | * ? < >");
                    } else if (FileUtils.fileExists(newPath.replace(MyApplication.tempDir, MyApplication.audioDir))) {
                        ToastUtils.show("不能重复，文件名已存在！");
                    } else {
                        // 重命名文件
                        PreviewActivity.this.fileName = newName + "." + PreviewActivity.this.audioInfo.getSuffix();
                        FileUtils.renameFile(oldPath, newPath);
                        dialog.dismiss();
                        PreviewActivity.this.audioInfo.setTitle(newName);
                        PreviewActivity.this.audioInfo.setPath(newPath);
                        // 实际文件名
                        PreviewActivity.this.audioInfo.setDisplayName(PreviewActivity.this.fileName);
                        PreviewActivity.this.nameText.setText(newName);
                    }
                }
            }).show();
        }
        else if (v == playButton) {
            // Three states: no player starts from 0, playing pauses, and paused resumes at the
            // seek bar position. A player that exists but is neither playing nor paused (still
            // preparing, for example) ignores the tap.
            if (mediaPlayer == null) {
                startPlayback(audioInfo.getPath(), 0);
            } else if (mediaPlayer.isPlaying()) {
                pausePlayback();
            } else if (isPaused) {
                startPlayback(audioInfo.getPath(), seekBar.getProgress());
            }
        }
        else if (v == loopLayout) {
            toggleLoop();
        }
        else if (v == shareLayout) {
            File audioFile = new File(audioInfo.getPath());
            Intent shareIntent = new Intent();
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.setAction(Intent.ACTION_SEND);
            Uri fileUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Use FileProvider to give temporary access to URI
                fileUri = FileProvider.getUriForFile(
                        PreviewActivity.this,
                        getPackageName() + ".fileprovider",
                        audioFile);
            } else {
                fileUri = Uri.fromFile(audioFile);
            }
            shareIntent.setType("audio/*");// 任意音频文件
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享音频 ");// 标题
            shareIntent.putExtra(Intent.EXTRA_TITLE, "分享音频 ");// 分享界面标题
            startActivity(Intent.createChooser(shareIntent, "分享音频"));
        }
        else if (v == ringtoneLayout) {
            RingtoneDialog optionDialog = new RingtoneDialog(PreviewActivity.this);
            optionDialog.setNegativeListener(new RingtoneDialog.ButtonClickListener() {
                @Override
                public void onClick(RingtoneDialog dialog) {
                    dialog.dismiss();
                }
            }).setPositiveListener(new RingtoneDialog.ButtonClickListener() {
                @Override
                public void onClick(RingtoneDialog dialog) {
                    // Setting ringtones needs the WRITE_SETTINGS grant. Without it the settings
                    // page for this package opens, and the user must tap again after granting.
                    if (!Settings.System.canWrite(PreviewActivity.this)) {
                        // do not have permission
                        ToastUtils.show("设置铃声需要开启权限！");
                        Uri selfPackageUri = Uri.parse("package:" + getPackageName());
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, selfPackageUri);
                        startActivity(settingsIntent);
                        return;
                    }
                    // Only the three known radio ids act; any other id just closes the dialog.
                    int id = dialog.getCheckedId();
                    if (R.id.rb_set_ringtone == id) {
                        MediaUtils.setAsPhoneRingtone(PreviewActivity.this, audioInfo.getPath());
                    } else if (R.id.rb_set_alarm == id) {
                        MediaUtils.setAsAlarm(PreviewActivity.this, audioInfo.getPath());
                    } else if (R.id.rb_set_notify == id) {
                        MediaUtils.setAsNotificationSound(PreviewActivity.this, audioInfo.getPath());
                    }
                    dialog.dismiss();
                }
            }).show();
        }
        else if(v == helpLayout){
            // 跳转到教程界面
            Intent intent = new Intent(this, HelpItemsActivity.class);
            intent.putExtra("url","http://help.example/docs/page.jsp?id=103");
            startActivity(intent);
        }
        else if(v == editCard){
            // Opens the SDK editor on a working copy, with menus from the app's permission and
            // function codes and export into the audio directory. The finish broadcast is sent
            // whether or not the launch succeeded.
            AudioInfoBean infoBean = cloneToWorkDir(audioInfo);
            List<AudioInfo> adoEditPaths = new ArrayList<>();
            AudioInfo adoInfo = new AudioInfo(infoBean.getPath());
            adoInfo.setAudioName(infoBean.getDisplayNameNoSuffix());
            adoEditPaths.add(adoInfo);
            // 设置编辑器菜单和导出路径
            AudioEditorLaunchOption option = new AudioEditorLaunchOption.Builder()
                    .setCustomMenuList(app.getPermissionCodes())
                    .setSecondMenuList(app.getFunctionCodes())
                    .setFilePaths(adoEditPaths)
                    .setExportPath(FileUtils.ensureDirectory(MyApplication.audioDir))
                    .build();
            try {
                HAEUIManager.getInstance().launchEditorActivity(this, option, new LaunchCallback() {
                    @Override
                    public void onFailed(int code, String errorMsg) {
                        Toast.makeText(PreviewActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
            sendFinishBroadcast();
        }
        else if(v == cutCard){
            // In the "SuperAudioCut" flow the newest draft is renamed before leaving.
            if("SuperAudioCut".equals(sourceTag)){
                renameDraft(audioInfo.getTitle());
            }
            AudioInfoBean infoBean = cloneToWorkDir(audioInfo);
            Intent intent = new Intent(this, AudioCutActivity.class);
            intent.putExtra("AudioInfoBean", infoBean);
            startActivity(intent);
            sendFinishBroadcast();
        }
        else if(v == noiseCard){
            if("SuperAudioCut".equals(sourceTag)){
                renameDraft(audioInfo.getTitle());
            }
            Intent intent = new Intent(this, AudioReduceNoiseActivity.class);
            intent.putExtra("AudioInfoBean", cloneToWorkDir(audioInfo));
            startActivity(intent);
            sendFinishBroadcast();
        }
    }

    /**
     * 重命名最新的草稿
     *
     * @param title Title
     */
    public void renameDraft(String title) {
        String draftName = title + "_" + MediaUtils.formatTime(System.currentTimeMillis(), "HHmmss");
        // 获取草稿列表
        List<DraftInfo> draftList = HAEUIManager.getInstance().getDraftList();
        if (draftList.size() > 0) {
            DraftInfo draftInfo = draftList.get(draftList.size() - 1);
            HAEUIManager.getInstance().updateProjectName(draftInfo.getDraftId(), draftName, new DraftCallback() {
                @Override
                public void onFailed(Object data) {
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app must be set before initFromIntent, which reads prefs and user info through it.
        app = MyApplication.getInstance();
        app.initCloudSdk();
        setContentView(R.layout.activity_channel_view_i);
        bindViews();
        initFromIntent();
    }

    /**
     * Releases the player, then deletes both temp directories, including the cover image and
     * working copies. Errors are printed and ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        // 删除临时目录
        try {
            FileUtils.deleteRecursively(FileUtils.getDirectory(MyApplication.tempDir));
            FileUtils.deleteRecursively(FileUtils.getDirectory(MyApplication.tempTempDir));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    // 返回键处理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Skipping super while saving is pending stops the default back handling, so only the
        // dialog can close the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(shouldSave){
                showExitConfirm();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes initFromIntent read the new extras instead of the ones that started the
        // activity.
        setIntent(intent);
        initFromIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing in the background keeps the seek bar position, so playback can resume from
        // there.
        if (playbackStarted) {
            pausePlayback();
        }
    }

    /**
     * 显示失败弹窗
     */
    public void showFailed(String title, String content){
        // Error-style dialog shared by the login and config failure paths in uiHandler.
        MessageDialog messageDialog = new MessageDialog(this, MessageDialog.ERROR_TYPE);
        messageDialog.setTitleText(title).setContentText(content)
                .setConfirmText("确定")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog messageDialog) {
                        messageDialog.dismiss();
                    }
                });
        messageDialog.setCanceledOnTouchOutside(true);
        messageDialog.show();
    }

    /**
     * 显示加载弹窗
     */
    public void showLoadingDialog(String message, boolean cancelable){
        if(null != loadingDialog && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        loadingDialog = new MessageDialog(PreviewActivity.this, MessageDialog.PROGRESS_TYPE).setTitleText(message);
        loadingDialog.show();
        loadingDialog.setCancelable(cancelable);
    }

    /**
     * 关闭弹窗
     */
    public void closeDialog(){
        // Safe to call when no loading dialog exists, as each handler case does.
        if(null != loadingDialog && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }

    /**
     * Called on the main thread for every tick. setProgress reports fromUser as false, so the
     * label is set here rather than by the seek listener.
     */
    public void updateProgress(){
        if(mediaPlayer != null){
            //更新值
            int progress = mediaPlayer.getCurrentPosition();
            currentTimeText.setText(TimeFormatter.formatDurationMillis(progress));
            // 设置进度条
            seekBar.setProgress(progress);
        }
    }
}
