/*
 * Shows the separated stems so the user can listen to, check and save them. initData reads the
 * bean list and name from the intent. Row taps either play one item or toggle its check and
 * recount checkedCount. A single MediaPlayer prepares asynchronously, seeks to the bean's saved
 * time, then starts along with a Timer that posts handler message 0 to refresh progress. Saving
 * must pass checks for selection, loaded config, login and VIP. A background thread then moves
 * each checked file from temp into the audio directory, naming it with the stem's label. Config
 * and login callbacks report through handler message codes.
 */
package com.solvavio.audiocut;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.toast.ToastUtils;
import com.solvavio.adapter.AudioSeparationResultAdapter;
import com.solvavio.bean.AudioSeparationBean;
import com.solvavio.bean.UserInfoBean;
import com.solvavio.util.FileUtils;
import com.yx.activitys.YXBasePayActivity;

import app.callback.StatusCallback;
import app.callback.TaskCallback;
import app.media.MediaUtils;
import app.media.RegexUtils;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import dialog.MessageDialog;

public class AudioSeparationResultActivity extends YXBasePayActivity implements View.OnClickListener {
    RecyclerView recyclerView;
    ImageView backButton;
    TextView titleText;
    TextView selectAllText;
    Button saveButton;
    MessageDialog loadingDialog;

    /**
     * These are the same objects the adapter displays. Each bean's check, playing flag and playing
     * time are read by the adapter on its payload rebinds.
     */
    List<AudioSeparationBean> audioList;
    AudioSeparationResultAdapter resultAdapter;
    /**
     * Index of the row the current player belongs to; it starts at 0.
     */
    int playingIndex;
    /**
     * Set true only in onSeekComplete, once audio actually starts. Pause, stop, release and error
     * all set it false.
     */
    boolean isPlaying;
    MediaPlayer mediaPlayer;
    /**
     * Cached number of checked beans. Row toggles recount it and select-all sets it directly; it
     * alone decides whether saving may proceed.
     */
    int checkedCount;
    MyApplication app;
    UserInfoBean userInfo;

    public void findViews() {
        selectAllText = findViewById(R.id.separation_tv_selectAll);
        recyclerView = findViewById(R.id.separation_rv_bottom);
        titleText = findViewById(R.id.separation_tv_name);
        backButton = findViewById(R.id.separation_iv_back);
        saveButton = findViewById(R.id.separation_bt_save);
    }

    public void initData() {
        app = MyApplication.getInstance();
        // Unchecked cast of the list that AudioSeparationActivity sent under the
        // audioSeparationBeanList key.
        audioList = (List<AudioSeparationBean>) getIntent().getSerializableExtra("audioSeparationBeanList");
        String name = getIntent().getStringExtra("name");
        titleText.setText(name);
        resultAdapter = new AudioSeparationResultAdapter(this, audioList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(resultAdapter);
        resultAdapter.setOnItemActionListener(new AudioSeparationResultAdapter.OnItemActionListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The play icon goes to playItem. A tap on any other view in the row toggles the
                // check.
                if (view.getId() == R.id.separation_iv_play) {
                    playItem(position);
                } else {
                    AudioSeparationBean audioSeparationBean = audioList.get(position);
                    audioSeparationBean.setCheck(!audioSeparationBean.isCheck());
                    // The PAYLOAD_CHECKED payload tells the adapter to rebind only the check mark
                    // of that row.
                    resultAdapter.notifyItemChanged(position, AudioSeparationResultAdapter.PAYLOAD_CHECKED);

                    // 重新计算选中数量
                    int newCheckedCount = 0;
                    for (AudioSeparationBean bean : audioList) {
                        if (bean.isCheck()) {
                            newCheckedCount++;
                        }
                    }
                    // A full recount, rather than adding or subtracting one, stays correct after
                    // select-all has changed every bean.
                    checkedCount = newCheckedCount;
                    updateSaveButton();
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int newRate) {
                // newRate is passed to playItem as a row index.
                playItem(newRate);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching a seek bar while audio plays pauses that row and stops the progress
                // timer.
                if (isPlaying) {
                    pausePlayback(playingIndex);
                }
            }
        });
        selectAllText.setOnClickListener(this);
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        updateSaveButton();
    }

    /**
     * Builds a new player for the bean, so the caller must release any previous one first.
     * Starting is deferred: prepareAsync, then onPrepared seeks to the saved time, and only
     * onSeekComplete marks the bean playing, starts audio and starts the timer. A resume saved at
     * 12000 ms therefore prepares, seeks to 12000, then plays.
     */
    public void startPlaying(AudioSeparationBean audioBean) {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(audioBean.getPath());
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    seekTo((int) audioBean.getPlayingTimeLong());
                }
            });
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    audioBean.setPlaying(true);
                    if (resultAdapter != null) {
                        resultAdapter.notifyItemChanged(playingIndex, AudioSeparationResultAdapter.PAYLOAD_PLAY_STATE);
                    }
                    mediaPlayer.start();
                    // A fresh Timer is needed on each start because cancelTimer cancels and nulls
                    // the old one, and a cancelled java.util.Timer can't schedule again.
                    playbackTimer = new Timer();
                    playbackTimer.schedule(new PlaybackTimerTask(), 0, 5); // 每5毫秒更新一次
                    isPlaying = true;
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    ToastUtils.show("播放错误，发生未知异常。");
                    audioBean.setPlaying(false);
                    isPlaying = false;
                    cancelTimer();
                    // Returning false makes MediaPlayer also call the completion listener, which
                    // releases the player and resets the row to 0.
                    return false;
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception ex) {
            // A bad data source or prepare setup lands here; the stack trace is printed and no
            // playback flag changes.
            ex.printStackTrace();
        }
    }

    @SuppressLint("WrongConstant")
    public void seekTo(int position) {
        // On API 26 and later, SEEK_CLOSEST seeks to the exact position rather than a nearby sync
        // frame. Older releases use the one-argument seek.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaPlayer.seekTo(position, MediaPlayer.SEEK_CLOSEST);
        } else {
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * While playing, the current row is always paused first. Tapping that same row stops there,
     * which acts as a pause. Tapping another row releases the player and starts the new row. When
     * idle, any kept player is released and the chosen row restarts from its saved time. For
     * example, tapping row 1 twice pauses it; a third tap builds a new player and seeks to row 1's
     * saved time.
     */
    public void playItem(int position) {
        if (isPlaying) {
            pausePlayback(playingIndex);
            if (playingIndex != position) {
                playingIndex = position;
                if (mediaPlayer != null) {
                    stopAndReleasePlayer();
                }
                AudioSeparationBean audioBean = audioList.get(playingIndex);
                startPlaying(audioBean);
            }
        } else {
            if (mediaPlayer != null) {
                stopAndReleasePlayer();
            }
            if (playingIndex != position) {
                playingIndex = position;
            }
            AudioSeparationBean audioBean = audioList.get(playingIndex);
            startPlaying(audioBean);
        }
    }

    public void stopAndReleasePlayer() {
        // Calls stop without checking the player state. playItem and the save path use this
        // method.
        isPlaying = false;
        cancelTimer();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void releasePlayer() {
        // Calls stop only while audio is actually playing, then releases. The completion listener
        // and onDestroy use this method.
        isPlaying = false;
        cancelTimer();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * At the end of a track, releases the player and resets the row's time to 0, so the next play
     * starts from the beginning.
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            releasePlayer();
            audioList.get(playingIndex).setPlayingTimeLong(0);
            audioList.get(playingIndex).setPlaying(false);
            resultAdapter.notifyItemChanged(playingIndex, AudioSeparationResultAdapter.PAYLOAD_PLAY_STATE);
        }
    };

    /**
     * Keeps the player but marks the row not playing. The bean's playing time stays as the last
     * timer tick left it, and the next playItem seeks a new player back to it.
     */
    private synchronized void pausePlayback(int position) {
        isPlaying = false;
        cancelTimer();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        audioList.get(position).setPlaying(false);
        if (resultAdapter != null) {
            resultAdapter.notifyItemChanged(position, AudioSeparationResultAdapter.PAYLOAD_PLAY_STATE);
        }
    }

    /**
     * Replaced on each playback start and set to null by cancelTimer.
     */
    public Timer playbackTimer = new Timer();

    public void cancelTimer() {
        if (playbackTimer != null) {
            playbackTimer.cancel();
            playbackTimer.purge();
            playbackTimer = null;
        }
    }

    /**
     * Runs on the Timer thread, so it only posts message 0. The handler then reads the player and
     * updates the adapter on the main thread.
     */
    class PlaybackTimerTask extends TimerTask {
        @Override
        public void run() {
            handler.sendEmptyMessage(0);
        }
    }

    public void updatePlaybackProgress() {
        // Skipped once isPlaying is false, so a tick that arrives late can't overwrite the
        // position saved at the pause.
        if (mediaPlayer != null && isPlaying) {
            int newAudioTime = mediaPlayer.getCurrentPosition();
            audioList.get(playingIndex).setPlayingTimeLong(newAudioTime);
            if (resultAdapter != null) {
                resultAdapter.notifyItemChanged(playingIndex, AudioSeparationResultAdapter.PAYLOAD_PROGRESS);
            }
        }
    }

    public void updateSaveButton() {
        // Only restyles the button; the save click checks checkedCount again itself.
        if (checkedCount <= 0) {
            saveButton.setBackgroundResource(R.drawable.common_btn_black_radius);
            saveButton.setTextColor(getResources().getColor(R.color.black));
            saveButton.setText("请先选中一个音频");
        } else {
            saveButton.setBackgroundResource(R.drawable.common_btn_blue_radius);
            saveButton.setTextColor(getResources().getColor(R.color.white));
            saveButton.setText("保存选中的音频");
        }
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            finish();
        } else if (view == selectAllText) {
            // The label text doubles as the toggle state. While it shows the select-all text, a
            // tap checks every bean and flips the label.
            if ("全选".equals(selectAllText.getText().toString())) {

                for (AudioSeparationBean bean : audioList) {
                    bean.setCheck(true);

                }
                // Set straight to the list size, so a list of 3 rows gives a count of 3.
                checkedCount = audioList.size();
                selectAllText.setText("全不选");
            } else {
                for (AudioSeparationBean bean : audioList) {
                    bean.setCheck(false);
                }
                checkedCount = 0;
                selectAllText.setText("全选");
            }
            resultAdapter.notifyDataSetChanged();
            updateSaveButton();
        } else if (view == saveButton) {
            // The checks run in order, each returning early: selection, loaded config, login, then
            // VIP. After the config loads, handler case 1 clicks save again, which restarts this
            // chain from the top.
            if (checkedCount <= 0) {
                ToastUtils.show("请先点击【右边】的圆圈选中要保存的音频");
                return;
            }
            app.getUserInfo();
            if (!MyApplication.configLoaded) {
                showLoadingDialog("登录准备中。。", false);
                // On success loginCallback marks the config loaded and posts 1; on failure it
                // posts 2.
                app.fetchAppConfig(loginCallback);
                return;
            }
            if (!app.isLoggedIn()) {
                // loginListener reports through handler codes 15 to 17. None of those codes clicks
                // save again.
                app.loginByThirdParty(this, loginListener);
                return;
            }
            if (!app.isVip()) {
                String tips = "人声分离是高级功能，需升级为会员，开通后解锁全部限制。";
                showVipDialog(tips);
                return;
            }

            // Releases the player before the background thread moves the files it might be
            // reading.
            stopAndReleasePlayer();
            showLoadingDialog("处理中", false);

            // The copying runs off the main thread; the UI is touched again only through
            // runOnUiThread.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    for (AudioSeparationBean bean : audioList) {
                        if (bean.isCheck()) {
                            String oldPath = bean.getPath();
                            // The greedy first group runs to the last slash, so the path
                            // /a/b/song-x.wav yields song-x.wav.
                            String nickName = RegexUtils.extractLastGroup(".*/(.*)", oldPath);
                            // Finds the index whose stem value equals this bean's type and uses
                            // the label at that same index.
                            for (int i = 0; i < MyApplication.separationLabels.length; i++) {
                                if (MyApplication.stemNames[i].equals(bean.getType())) {
                                    // Swaps only the last occurrence of the stem value in the
                                    // file name for its label. For example, with value "x" and
                                    // label "y", "song-x.wav" becomes "song-y.wav".
                                    int stemIndex = nickName.lastIndexOf(MyApplication.stemNames[i]);
                                    if (stemIndex >= 0) {
                                        nickName = nickName.substring(0, stemIndex) + MyApplication.separationLabels[i]
                                                + nickName.substring(stemIndex + MyApplication.stemNames[i].length());
                                    }
                                }
                            }
                            String newPath = FileUtils.resolveFilePath(MyApplication.audioDir, nickName);
                            // The original is deleted only once the copy exists, so a failed copy
                            // leaves it in the temp directory.
                            FileUtils.copyFile(oldPath, newPath);
                            File newFile = new File(newPath);
                            if (newFile.exists()) {
                                //删除原来的文件
                                FileUtils.deleteFile(oldPath);
                            }
                            bean.setPath(newPath);
                            MediaUtils.notifyMediaScanner(AudioSeparationResultActivity.this, bean);
                            // The old path is scanned as well, so the media store can notice that
                            // the file was removed.
                            MediaScannerConnection.scanFile(AudioSeparationResultActivity.this, new String[]{oldPath}, null, null);
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeDialog();
                            // Runs once, after every checked bean has been processed.
                            MyApplication.filesChanged = true;
                            finish();
                            ToastUtils.show("保存成功!");

                            Intent intent = new Intent("receiver_action_finish_a");
                            sendBroadcast(intent);
                            app.saveDailyFreeCount();
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Passed to fetchAppConfig. Success sets configLoaded and posts 1 so that save is retried;
     * failure posts 2.
     */
    StatusCallback loginCallback = new StatusCallback() {
        @Override
        public void onFailure(String msg) {
            handler.sendEmptyMessage(2);
        }

        @Override
        public void onComplete() {
            MyApplication.configLoaded = true;
            handler.sendEmptyMessage(1);
        }
    };
    TaskCallback loginListener = new TaskCallback() {

        @Override
        public void onFailure(String errorMessage) {
            // A blank message posts 16 with no obj, so the handler shows its default text.
            // Otherwise the text travels in msg.obj.
            if (TextUtils.isEmpty(errorMessage.trim())) {
                handler.sendEmptyMessage(16);
                return;
            }
            Message msg = new Message();
            msg.what = 16;
            msg.obj = errorMessage;
            handler.sendMessage(msg);
        }

        @Override
        public void onStart() {
            handler.sendEmptyMessage(15);
        }

        @Override
        public void onProgress() {
            handler.sendEmptyMessage(17);
        }

        @Override
        public void onFinish() {
            // The loading dialog shown here is closed by closeDialog in handler cases 1, 2, 15, 16
            // and 17.
            showLoadingDialog("登录中。。", false);
        }

        @Override
        public void onCancel() {
            ToastUtils.show("请先登录");
        }
    };

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    updatePlaybackProgress();
                    break;
                case 1:
                    closeDialog();
                    //重新点击保存
                    saveButton.performClick();
                    break;
                case 2:
                    closeDialog();
                    showFailed("登录失败", "保存文件之前需要先登录软件！");
                    break;
                case 15:
                    closeDialog();
                    ToastUtils.show("登录成功！");
                    userInfo = app.getUserInfo();
                    break;
                case 16:
                    String msgStr = "服务器获取失败，请稍后再试。";
                    // Uses the callback's text when there is one, otherwise the default message.
                    if (msg.obj != null) {
                        msgStr = (String) msg.obj;
                    }
                    closeDialog();
                    showFailed("登录失败", msgStr);

                    break;
                case 17:
                    closeDialog();
                    showFailed("登录失败", "账号异常，请联系作者处理！");
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_separation_result);
        findViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        cancelTimer();
        // Deletes the whole temp directory, including any separated files that weren't saved.
        // Saved files were already moved to audioDir.
        FileUtils.deleteRecursively(FileUtils.ensureDirectory(MyApplication.tempDir));

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the current row when the screen leaves the foreground. The player is kept until
        // the next play or onDestroy.
        pausePlayback(playingIndex);
    }

    public void showFailed(String title, String message) {
        // Error dialog whose confirm button only dismisses it; touching outside also closes it.
        MessageDialog messageDialog = new MessageDialog(this, MessageDialog.ERROR_TYPE).setTitleText(title).setContentText(message).setConfirmText("确定").setConfirmClickListener(new MessageDialog.DialogClickListener() {
            @Override
            public void onClick(MessageDialog dialog) {
                dialog.dismiss();
            }
        });
        messageDialog.setCanceledOnTouchOutside(true);
        messageDialog.show();
    }

    public void showVipDialog(String message) {
        // Confirm opens PayActivity and then dismisses; cancel only dismisses.
        MessageDialog messageDialog = new MessageDialog(this, MessageDialog.CUSTOM_IMAGE_TYPE)
                .setTitleText("会员权益").setContentText(message)
                .setConfirmText("确定")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        //跳转到充值页面
                        Intent intent = new Intent(AudioSeparationResultActivity.this, PayActivity.class);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                }).setCancelText("取消")
                .setCancelClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                });
        messageDialog.setCustomImage(R.mipmap.icon_dialog_vip);
        messageDialog.setCanceledOnTouchOutside(true);
        messageDialog.show();
        messageDialog.setConfirmButtonBackground(R.drawable.common_btn_blue_radius);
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

    public void closeDialog() {
        // Dismisses only a dialog that is showing, so handler cases can call it whether or not one
        // is open.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
