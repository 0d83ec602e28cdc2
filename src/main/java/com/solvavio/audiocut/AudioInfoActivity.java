/*
 * Shows the details of one audio file passed in the launching Intent, and plays it with a single
 * MediaPlayer. loadAudioInfo fills the labels from the bean, falling back to the file itself,
 * MediaExtractor and MediaMetadataRetriever, and saves any embedded cover to a temp file. Playback
 * always goes prepareAsync, then onPrepared seeks, then onSeekComplete starts the player, the
 * spinning cover, the needle and a 5 ms Timer. That Timer sends message 4 to the main-thread
 * Handler, which moves the seek bar and clock. The mediaPlayer, started, paused and looping fields
 * decide what the play button and seek bar do next.
 */
package com.solvavio.audiocut;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.ImageViewCompat;

import com.hjq.toast.ToastUtils;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.util.FileUtils;
import com.yx.activitys.YXBasePayActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import pay.RingtoneDialog;

import dialog.MessageDialog;

import app.media.MediaUtils;
import app.media.RatioFormatter;
import app.media.RegexUtils;
import app.media.TimeFormatter;

public class AudioInfoActivity
        extends YXBasePayActivity
        implements View.OnClickListener {
    /**
     * Null before the first play and after stopPlayback; startPlayback builds a new player when
     * this is null and only seeks when it is not.
     */
    MediaPlayer mediaPlayer;
    /**
     * Length in milliseconds; it becomes the seek bar maximum, so seek bar progress is also in
     * milliseconds.
     */
    long duration;
    /**
     * Set true only once a seek has completed and playback has begun; startPlayback reads it to
     * decide whether to pause before seeking.
     */
    boolean started;
    /**
     * Set true only by pausePlayback; onClick resumes from the seek bar position only when this is
     * true.
     */
    boolean paused;
    /**
     * Kept on the activity so a newly built player gets the same looping setting in startPlayback.
     */
    boolean looping;
    ObjectAnimator rotationAnimator;
    /**
     * cancelTimer nulls this because a cancelled Timer cannot schedule again, so onSeekComplete
     * creates a fresh one for each start.
     */
    public Timer timer = new Timer();
    MyApplication myApplication;
    ImageView backButton;
    TextView dateText;
    TextView nameText;
    TextView suffixText;
    TextView sizeText;
    TextView bitrateText;
    TextView sampleRateText;
    TextView channelText;
    TextView currentTimeText;
    TextView totalTimeText;
    ImageView playButton;
    ImageView loopButton;
    ImageView coverImage;
    ImageView needleImage;
    SeekBar seekBar;
    LinearLayout shareLayout, moreLayout, loopLayout;
    AudioInfoBean audioInfo;
    String coverPath;
    @SuppressLint("HandlerLeak")
    Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4:
                    updateProgress();
                    break;
            }
        }
    };
    /**
     * When the track ends, the player is released and the UI is reset. A later play tap then
     * builds a new player from position 0.
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            stopPlayback();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_info);
        bindViews();
        loadAudioInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player and stops the progress timer. loadAudioInfo creates rotationAnimator
        // before any early return, so this call can rely on it existing.
        stopPlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Cancels any running needle animation first, so a quick pause and play swings from the
     * needle's current angle instead of two animations competing.
     */
    private void animateNeedle(final float angle) {
        if (needleImage == null) return;
        needleImage.animate().cancel();
        needleImage.animate().rotation(angle).setDuration(220).start();
    }

    private void moveNeedleOn() {
        animateNeedle(-30f);
    }

    private void moveNeedleOff() {
        animateNeedle(-42f);
    }

    /**
     * Pauses the cover and stops progress updates without resetting the animator, so a later
     * resume keeps the cover's angle.
     */
    private synchronized void pausePlayback() {
        paused = true;
        rotationAnimator.pause();
        moveNeedleOff();
        cancelTimer();
        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        playButton.setImageResource(R.drawable.playmusic_play_music_button);
    }

    /**
     * On API 26 and above, SEEK_CLOSEST lands on the exact millisecond. The older seekTo may snap
     * to a nearby sync point. It needs a non-null mediaPlayer.
     */
    public void seekPlayer(int position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaPlayer.seekTo(position, MediaPlayer.SEEK_CLOSEST);
        } else {
            mediaPlayer.seekTo(position);
        }
    }

    class ProgressTask
            extends TimerTask {
        public void run() {
            progressHandler.sendEmptyMessage(4);
        }
    }

    /**
     * Safe to call repeatedly: after the first call the timer is null and nothing happens.
     */
    public void cancelTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
    }

    /**
     * Posting waits until layout has given the needle a size. For a 100×200 px image, the pivot
     * becomes (86, 36), and the needle starts at the -42° off angle.
     */
    private void initNeedlePivot() {
        if (needleImage == null) return;
        needleImage.post(new Runnable() {
            @Override
            public void run() {
                needleImage.setPivotX(needleImage.getWidth() * 0.86f);
                needleImage.setPivotY(needleImage.getHeight() * 0.18f);
                needleImage.setRotation(-42f);
            }
        });
    }

    private void shareAudio() {
        File file = new File(audioInfo.getPath());
        Intent shareIntent = new Intent();
        Uri uri = null;
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setAction(Intent.ACTION_SEND);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //如果 版本大于Android 7.0
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            //传入一个Context  & 与清单文件中provider中的Android:authorities组件值一致  &创建的共享目录
            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        } else {
            //版本小于Android 7.0
            uri = Uri.fromFile(file);
        }
        shareIntent.setType("audio/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享音频 ");
        shareIntent.putExtra(Intent.EXTRA_TITLE, "分享音频 ");
        startActivity(Intent.createChooser(shareIntent, "分享音频"));
    }

    private void showOptionsDialog() {
        final RingtoneDialog optionsDialog = new RingtoneDialog(AudioInfoActivity.this);
        optionsDialog.setNegativeListener(new RingtoneDialog.ButtonClickListener() {
            @Override
            public void onClick(RingtoneDialog optionsDialog) {
                optionsDialog.dismiss();
            }
        });
        optionsDialog.setPositiveListener(new RingtoneDialog.ButtonClickListener() {
            @Override
            public void onClick(RingtoneDialog optionsDialog) {
                // Writing a ringtone, alarm or notification sound needs the WRITE_SETTINGS grant.
                // Without it the user is sent to this app's settings page, and the dialog stays
                // open.
                boolean canWriteSettings = Settings.System.canWrite(AudioInfoActivity.this);
                if (!canWriteSettings) {
                    //跳转设置权限
                    ToastUtils.show("设置铃声需要开启权限！");
                    Uri uri = Uri.parse("package:" + getPackageName());
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, uri);
                    startActivity(intent);
                    return;
                }
                // Only the three radio ids are acted on; any other checked id just dismisses the
                // dialog.
                int selectId = optionsDialog.getCheckedId();
                if (R.id.rb_set_ringtone == selectId) {
                    MediaUtils.setAsPhoneRingtone(AudioInfoActivity.this, audioInfo.getPath());
                } else if (R.id.rb_set_alarm == selectId) {
                    MediaUtils.setAsAlarm(AudioInfoActivity.this, audioInfo.getPath());
                } else if (R.id.rb_set_notify == selectId) {
                    MediaUtils.setAsNotificationSound(AudioInfoActivity.this, audioInfo.getPath());
                }
                optionsDialog.dismiss();
            }
        });
        optionsDialog.show();
    }

    /**
     * Applies the new value to the current player at once. When no player exists, startPlayback
     * applies it later.
     */
    private void toggleLoop() {
        looping = !looping;
        if (null != mediaPlayer) {
            mediaPlayer.setLooping(looping);
        }
        updateLoopButton();
        ToastUtils.show(looping ? "已开启循环播放" : "已关闭循环播放");
    }

    /**
     * ColorStateList uses the first state set that matches, so pressed and selected get the
     * primary colour, and the empty set at the end is the default.
     */
    private void updateLoopButton() {
        if (loopButton == null) return;
        loopButton.setSelected(looping);
        int highlight = ContextCompat.getColor(this, R.color.colorPrimary);
        int normal = ContextCompat.getColor(this, R.color.color333);
        int[][] states = new int[][]{
                {android.R.attr.state_pressed},
                {android.R.attr.state_selected},
                {}
        };
        int[] colors = new int[]{highlight, highlight, normal};
        ColorStateList tintList = new ColorStateList(states, colors);
        ImageViewCompat.setImageTintList(loopButton, tintList);
    }

    /**
     * 加载音频原信息
     */
    @SuppressLint("ResourceType")
    public void loadAudioInfo() {
        // Needs bindViews to have run first, since it writes to the views. The cover path is named
        // with the current time in milliseconds, so each opening writes a new file.
        myApplication = MyApplication.getInstance();
        //从音频文件中抽取出的封面的保存路径
        coverPath = FileUtils.resolveFilePath(MyApplication.tempDir, System.currentTimeMillis() + ".png");
        //设置CD转动
        rotationAnimator = ObjectAnimator.ofFloat(coverImage, "rotation", 0, 360f);
        rotationAnimator.setDuration(6000);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.setRepeatMode(ValueAnimator.RESTART);

        // The caller must put an AudioInfoBean under this key; its path is used everywhere below.
        audioInfo = (AudioInfoBean) getIntent().getSerializableExtra("AudioInfoBean");
        File file = new File(audioInfo.getPath());
        // When the file is missing, the labels, seek bar listener and metadata stay unset, and
        // only the storage permission dialog is shown.
        if (!file.exists()) {
            myApplication.showStoragePermissionDialog(this);
            return;
        }
        String fileName = file.getName();
        if (FileUtils.isBlank(audioInfo.getTitle())) {
            // The greedy group takes everything before the last dot, so "live.take2.mp3" gives
            // "live.take2".
            audioInfo.setTitle(RegexUtils.extractLastGroup("(.*)\\.", file.getName()));
        }
        if (FileUtils.isBlank(audioInfo.getSuffix())) {
            // The greedy ".*" before the dot leaves only the text after the last dot, so
            // "live.take2.mp3" gives "mp3".
            audioInfo.setSuffix(RegexUtils.extractLastGroup(".*\\.(.*)", file.getName()));
        }
        dateText.setText(MediaUtils.formatTime(audioInfo.getAddDate(), "yyyy-MM-dd HH:mm"));
        suffixText.setText(audioInfo.getSuffix());
        if (audioInfo.getSize() <= 0) {
            audioInfo.setSize(file.length());
        }
        sizeText.setText(MediaUtils.formatFileSize(audioInfo.getSize()));

        // A duration of zero or less in the bean is replaced by one read from the file, so the
        // seek bar gets a real maximum.
        if (audioInfo.getDuration() <= 0) {
            audioInfo.setDuration(MediaUtils.getAudioDuration(audioInfo.getPath()));
        }
        duration = audioInfo.getDuration();
        seekBar.setMax((int) duration);
        //歌名
        nameText.setText(audioInfo.getDisplayNameNoSuffix());
        String totalDuration = TimeFormatter.formatDurationMillis(duration);
        currentTimeText.setText("00:00");
        totalTimeText.setText(totalDuration);
        //播放进度的拖动监听
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set by updateProgress is not from the user and already updates the
                // clock itself, so only drags update it here.
                if (fromUser) {
                    currentTimeText.setText(TimeFormatter.formatDurationMillis(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                    pausePlayback();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //移动到新的位置后自动播放音频
                startPlayback(audioInfo.getPath(), seekBar.getProgress());
            }
        });
        extractCover(audioInfo.getPath());
        // Track 0 is read as the audio track. If it has no sample rate or channel count,
        // getInteger throws and both labels show unknown.
        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            mediaExtractor.setDataSource(audioInfo.getPath());
            MediaFormat mediaFormat = mediaExtractor.getTrackFormat(0);
            int sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            //显示音频属性(采样率和声道)
            sampleRateText.setText("采样率 " + RatioFormatter.formatRatio(sampleRate, 1000, "0.000") + "kHz");
            // Only a count of 1 is mono; any other count, including 6, is labelled stereo.
            String channel = (channelCount == 1) ? "单声道" : "立体声";
            channelText.setText(channel);
        } catch (Exception e) {
            e.printStackTrace();
            sampleRateText.setText("采样率 未知");
            channelText.setText("未知");
        } finally {
            mediaExtractor.release();
        }
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(audioInfo.getPath());
            //获取比特率
            int bitrate = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            bitrateText.setText("比特率 " + bitrate / 1000 + "kbps");
        } catch (Exception e) {
            e.printStackTrace();
            bitrateText.setText("比特率 未知");
        } finally {
            // An exception from release is swallowed so it cannot leave this method.
            try {
                mediaMetadataRetriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 绑定视图
     */
    public void bindViews() {
        // The needle pivot is set as soon as the view is found. updateLoopButton at the end
        // applies the initial unselected tint.
        backButton = findViewById(R.id.btn_actionbar_back);
        dateText = findViewById(R.id.tv_audio_info_date);
        playButton = findViewById(R.id.btn_main_play);
        coverImage = findViewById(R.id.iv_main_cover);
        needleImage = findViewById(R.id.iv_audio_info_needle);
        initNeedlePivot();
        shareLayout = findViewById(R.id.ll_audio_info_share);
        moreLayout = findViewById(R.id.ll_audio_info_more);
        loopLayout = findViewById(R.id.ll_audio_info_loop);
        loopButton = findViewById(R.id.btn_audio_info_loop);
        suffixText = findViewById(R.id.tv_audio_info_suffix);
        sizeText = findViewById(R.id.tv_audio_info_size);
        bitrateText = findViewById(R.id.tv_audio_info_bitrate);
        sampleRateText = findViewById(R.id.tv_audio_info_sample);
        channelText = findViewById(R.id.tv_audio_info_channel);
        currentTimeText = findViewById(R.id.tv_audio_info_clock);
        totalTimeText = findViewById(R.id.tv_main_total_time);
        nameText = findViewById(R.id.tv_audio_info_name);
        seekBar = findViewById(R.id.seekBar);
        playButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        moreLayout.setOnClickListener(this);
        loopLayout.setOnClickListener(this);
        updateLoopButton();
    }

    /**
     * 开始播放
     *
     * @param path    音频文件的绝对路径
     * @param position 播放的位置。 毫秒
     */
    public void startPlayback(String path, int position) {
        // With an existing player, playback is paused if it had started and then seeked.
        // onSeekComplete then restarts it, so resuming and seeking share one path.
        try {
            if (mediaPlayer != null) {
                if (started) pausePlayback();
                seekPlayer(position);
                return;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            mediaPlayer.setLooping(looping);
            mediaPlayer.setOnCompletionListener(completionListener);
            // The seek waits for preparation, and the player is started only after the seek
            // finishes. This way playback never begins at 0 before jumping to the requested
            // position.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    seekPlayer(position);
                }
            });
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mediaPlayer) {
                    playButton.setImageResource(R.drawable.playmusic_pause_music_button);
                    started = true;
                    paused = false;
                    AudioInfoActivity.this.mediaPlayer.start();
                    moveNeedleOn();
                    //设置CD转动
                    if (rotationAnimator.isPaused()) {
                        rotationAnimator.resume();
                    } else {
                        rotationAnimator.start();
                    }
                    //每5毫秒更新一下播放位置
                    cancelTimer();
                    timer = new Timer();
                    // A 5 ms period with no delay, so the first progress update happens at once.
                    timer.schedule(new ProgressTask(), 0L, 5L);
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

                    // Returning false makes MediaPlayer call the completion listener next, which
                    // runs stopPlayback and releases the failed player.
                    playButton.setImageResource(R.drawable.playmusic_play_music_button);
                    started = false;
                    paused = false;
                    moveNeedleOff();
                    cancelTimer();
                    boolean tip = true;
                    if (null != audioInfo && null != audioInfo.getSuffix()) {
                        String suffix = audioInfo.getSuffix().toLowerCase();
                        // WMA, or any suffix missing from MyApplication.audioExtensions, gets the
                        // unsupported-format dialog. The generic toast is shown only otherwise.
                        if (suffix.equals("wma") || !MyApplication.audioExtensions.contains(suffix)) {
                            showUnsupportedDialog("播放失败");
                            tip=false;
                        }
                    }
                    if(tip)
                    ToastUtils.show("播放错误，发生未知异常。");
                    return false;
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            stopPlayback();
            ToastUtils.show("播放错误，发生未知异常。");
        }
    }

    /**
     * 停止播放
     */
    public void stopPlayback() {
        // Works whether or not a player exists. It resets the timer, cover, needle, flags and
        // button even when mediaPlayer is null.
        cancelTimer();
        rotationAnimator.pause();
        moveNeedleOff();
        started = false;
        paused = false;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            started = false;
        }
        playButton.setImageResource(R.drawable.playmusic_play_music_button);
    }

    /** 显示不支持的提示。 */
    public void showUnsupportedDialog(String title){
        MessageDialog dlg = new MessageDialog(this, MessageDialog.WARNING_TYPE);
        dlg.setTitleText(title)
                .setContentText("当前格式暂不支持直接播放，可保存后在其它专用播放器上播放。")
                .setConfirmText("确定")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                });
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /**
     * 更新播放进度
     */
    public void updateProgress() {
        // The position is in milliseconds, matching the seek bar maximum set from duration. At
        // 83500 ms, the bar sits at 83500 and the clock shows that time.
        if (null != mediaPlayer) {
            int position = mediaPlayer.getCurrentPosition();
            currentTimeText.setText(TimeFormatter.formatDurationMillis(position));
            seekBar.setProgress(position);
        }
    }

    /**
     * 把音频内的封面图片保存到本地并显示
     */
    private void extractCover(String sourcePath) {
        // When the file has no embedded picture, nothing is written and the cover image keeps its
        // layout default.
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        FileOutputStream out = null;
        try {
            metadataRetriever.setDataSource(sourcePath);
            //从音频文件里获取封面
            byte[] bytes = metadataRetriever.getEmbeddedPicture();
            if (null != bytes) {
                File outFile = new File(coverPath);
                out = new FileOutputStream(outFile);
                out.write(bytes);
                coverImage.setImageURI(Uri.fromFile(new File(coverPath)));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed after the cover is shown; the write has already finished by
            // then.
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                metadataRetriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The play button has three cases: no player starts from 0, playing pauses, and paused
        // resumes from the seek bar. A player that exists but is neither playing nor paused, such
        // as one still preparing, ignores the tap.
        if (view == backButton) {
            finish();
        } else if (view == playButton) {
            if (null == mediaPlayer) {
                startPlayback(audioInfo.getPath(), 0);
            } else if (mediaPlayer.isPlaying()) {
                pausePlayback();
            } else if (paused) {
                startPlayback(audioInfo.getPath(), seekBar.getProgress());
            }
        } else if (view == loopLayout) {
            toggleLoop();
        } else if (view == shareLayout) {
            shareAudio();
        } else if (view == moreLayout) {
            showOptionsDialog();
        }
    }
}
