/*
 * Shows a list of audio files passed in through the launching intent, lets the user play each one
 * with a seekable progress bar and tick the ones to keep, then copies the ticked files into the
 * app's audio directory. Playback uses one MediaPlayer at a time, tracked by currentIndex and the
 * playing flag, and a Timer posts message 0 to the handler every 5 ms so the row's progress is
 * refreshed on the main thread. Saving passes through a chain of checks on the application object:
 * config loaded, logged in, daily limit, and membership for batches. The login callbacks report
 * back through handler messages, one of which re-clicks the save button. Copying runs on a worker
 * thread and then finishes the activity from the UI thread.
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
import com.solvavio.audiocut.R;
import com.solvavio.adapter.AudioPreviewAdapter;
import com.solvavio.adapter.AudioSeparationResultAdapter;
import com.solvavio.bean.AudioPreviewBean;
import com.solvavio.bean.UserInfoBean;
import com.solvavio.util.FileUtils;
import com.yx.activitys.YXBasePayActivity;

import app.callback.StatusCallback;
import app.callback.TaskCallback;
import app.media.RegexUtils;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import dialog.MessageDialog;

public class PreviewMultipleActivity extends YXBasePayActivity implements View.OnClickListener {

    RecyclerView recyclerView;
    ImageView backButton;
    Button saveButton;
    TextView selectAllText;

    AudioPreviewAdapter previewAdapter;
    List<AudioPreviewBean> audioList;
    /**
     * Number of ticked rows. Each row toggle recomputes it with a full scan, and select-all sets
     * it directly. The save button's label and the save checks both read it.
     */
    int selectedCount;
    /**
     * True only between the seek completion that starts the player and the next pause, stop,
     * release or error. It gates updateProgress and the pause when a seek-bar drag begins.
     */
    boolean playing;
    MediaPlayer mediaPlayer;
    /**
     * Row whose bean the player and the progress updates refer to. It starts at 0, so onPause has
     * a valid row even before anything has played.
     */
    int currentIndex;

    MyApplication app;
    UserInfoBean userInfo;
    MessageDialog loadingDialog;

    /**
     * Recreated on every playback start and nulled by cancelTimer, because a cancelled Timer
     * cannot be scheduled again.
     */
    public Timer playbackTimer = new Timer();

    /**
     * Can be called repeatedly: once the field is null, later calls do nothing.
     */
    public void cancelTimer() {
        if (playbackTimer != null) {
            playbackTimer.cancel();
            playbackTimer.purge();
            playbackTimer = null;
        }
    }


    /**
     * Runs on the Timer's own thread, so it only posts message 0 and leaves all view work to the
     * handler.
     */
    class PlaybackTimerTask extends TimerTask {

        @Override
        public void run() {
            handler.sendEmptyMessage(0); // 调用handler更新UI
        }
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {

                case 0:
                    updateProgress();
                    break;

                case 1:
                    closeDialog();
                    // The config is now loaded, so replaying the save click gets past the config
                    // check and continues to the login check.
                    saveButton.performClick();
                    break;

                case 2:
                    closeDialog();
                    showFailed("\u767b\u5f55\u5931\u8d25", "\u4fdd\u5b58\u6587\u4ef6\u4e4b\u524d\u9700\u8981\u5148\u767b\u5f55\u8f6f\u4ef6\uff01");
                    break;

                case 15:
                    closeDialog();
                    ToastUtils.show("\u767b\u5f55\u6210\u529f\uff01");
                    // Refreshes the cached user info after a successful login.
                    userInfo = app.getUserInfo();
                    break;

                case 17:
                    closeDialog();
                    showFailed("\u767b\u5f55\u5931\u8d25", "\u8d26\u53f7\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u4f5c\u8005\u5904\u7406\uff01");
                    break;

                case 16:
                    // Code 16 carries an optional message in obj; when obj is null, the fixed
                    // fallback text is shown instead.
                    String errorMsg = msg.obj == null ? "\u670d\u52a1\u5668\u83b7\u53d6\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002" : (String) msg.obj;
                    closeDialog();
                    showFailed("\u767b\u5f55\u5931\u8d25", errorMsg);
                    break;
            }
        }
    };

    /**
     * Passed to fetchAppConfig. On completion it marks the config as loaded globally before asking
     * the handler to retry the save.
     */
    StatusCallback loginCallback = new StatusCallback() {

        @Override
        public void onFailure(String status) {
            handler.sendEmptyMessage(2);
        }

        @Override
        public void onComplete() {
            MyApplication.configLoaded = true;
            handler.sendEmptyMessage(1);
        }
    };

    /**
     * Passed to loginByThirdParty. Most callbacks become handler messages so dialogs are touched
     * on the main thread; onFinish and onCancel act directly.
     */
    TaskCallback loginListener = new TaskCallback() {

        @Override
        public void onStart() {
            handler.sendEmptyMessage(15);
        }

        @Override
        public void onProgress() {
            handler.sendEmptyMessage(17);
        }

        @Override
        public void onFailure(String errorMsg) {
            // The message is trimmed before the emptiness check, so a whitespace-only message also
            // sends code 16 without obj and shows the default text.
            if (TextUtils.isEmpty(errorMsg.trim()))
                handler.sendEmptyMessage(16);
            else {
                Message msg = new Message();
                msg.what = 16;
                msg.obj = errorMsg;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onFinish() {
            showLoadingDialog("\u767b\u5f55\u4e2d\u3002\u3002", false);
        }

        @Override
        public void onCancel() {
            ToastUtils.show("\u8bf7\u5148\u767b\u5f55");
        }
    };

    public void showFailed(String title, String msg) {
        MessageDialog dialog = new MessageDialog(this, MessageDialog.ERROR_TYPE)
                .setTitleText(title)
                .setContentText(msg)
                .setConfirmText("\u786e\u5b9a").setConfirmClickListener(new MessageDialog.DialogClickListener() {

                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Dismisses any visible loading dialog before creating a new one, so closeDialog only ever has
     * to dismiss the one held in loadingDialog.
     */
    public void showLoadingDialog(String msg, boolean canBack) {

        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();

        loadingDialog = new MessageDialog(this, MessageDialog.PROGRESS_TYPE).setTitleText(msg);
        loadingDialog.show();
        // Passing false keeps the back key from dismissing the dialog while work is pending.
        loadingDialog.setCancelable(canBack);
    }

    public void closeDialog() {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    /**
     * Confirm opens PayActivity and then dismisses the dialog; cancel only dismisses it.
     */
    public void showMembershipDialog(String msg) {

        MessageDialog dialog = new MessageDialog(this, MessageDialog.CUSTOM_IMAGE_TYPE)
                .setTitleText("\u4f1a\u5458\u6743\u76ca")
                .setContentText(msg)
                .setConfirmText("\u786e\u5b9a").setConfirmClickListener(new MessageDialog.DialogClickListener() {

                    @Override
                    public void onClick(MessageDialog dialog) {

                        Intent intent = new Intent(PreviewMultipleActivity.this, PayActivity.class);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                }).setCancelText("\u53d6\u6d88").setCancelClickListener(new MessageDialog.DialogClickListener() {

                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                });

        dialog.setCustomImage(R.mipmap.icon_dialog_vip);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.setConfirmButtonBackground(R.drawable.bg_confirm_button);
    }

    /**
     * Both branches set background, text colour and text, so the button matches selectedCount
     * whatever state it was in before.
     */
    public void updateSaveButton() {
        if (selectedCount <= 0) {
            saveButton.setBackgroundResource(R.drawable.bg_button_disabled);
            saveButton.setTextColor(getResources().getColor(R.color.black));
            saveButton.setText("\u8bf7\u5148\u9009\u4e2d\u4e00\u4e2a\u97f3\u9891");
        } else {
            saveButton.setBackgroundResource(R.drawable.bg_confirm_button);
            saveButton.setTextColor(getResources().getColor(R.color.white));
            saveButton.setText("\u4fdd\u5b58\u9009\u4e2d\u7684\u97f3\u9891");
        }
    }

    public void initList() {
        app = MyApplication.getInstance();
        // The list is deserialized from the intent extra. The adapter is given this same list
        // instance, so flags set on beans here are what the rows render.
        audioList = (List<AudioPreviewBean>) getIntent().getSerializableExtra("audioPreviewBeanList");
        previewAdapter = new AudioPreviewAdapter(this, audioList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(previewAdapter);
        previewAdapter.setOnItemActionListener(new AudioPreviewAdapter.OnItemActionListener() {

            @Override
            public void onItemClick(View v, int position) {
                // play button toggles playback, anything else toggles selection
                if (v.getId() == R.id.preview_iv_play) {
                    togglePlayback(position);
                } else {
                    AudioPreviewBean bean = audioList.get(position);
                    bean.setCheck(!bean.isCheck());
                    // A payload-based notify rebinds only the check mark; the payload constants
                    // are taken from AudioSeparationResultAdapter.
                    previewAdapter.notifyItemChanged(position, AudioSeparationResultAdapter.PAYLOAD_CHECKED);

                    // Recounts from scratch rather than adding or subtracting one, so the count
                    // stays correct after select-all has changed every row.
                    int num = 0;
                    for (AudioPreviewBean item : audioList)
                        if (item.isCheck())
                            num++;

                    selectedCount = num;
                    updateSaveButton();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pauses while the user drags the seek bar. When onSeekChanged follows, playing is
                // false, so togglePlayback restarts the row from its stored time.
                if (playing)
                    pausePlayback(currentIndex);
            }

            @Override
            public void onSeekChanged(SeekBar seekBar, int position) {
                // Since playing was cleared by the drag pause, togglePlayback takes its else
                // branch and builds a new player for this row.
                togglePlayback(position);
            }
        });

        selectAllText.setOnClickListener(this);
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        updateSaveButton();

    }

    public void initViews() {
        selectAllText = findViewById(R.id.tv_select_all);
        recyclerView = findViewById(R.id.rv_preview_list);
        backButton = findViewById(R.id.iv_preview_back);
        saveButton = findViewById(R.id.btn_preview_save);
    }

    /**
     * Builds a fresh player for each start. Preparation is asynchronous: onPrepared seeks to the
     * bean's saved time, and only seek completion marks the row playing and starts the audio and
     * the timer. For example, a bean paused at 12000 ms resumes there, while a finished one was
     * reset to 0 and starts over. If setting the source throws, the exception is printed and
     * playing stays false.
     */
    public void startPlayback(final AudioPreviewBean bean) {

        try {

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(bean.getPath());
            mediaPlayer.setOnCompletionListener(completionListener);

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    seekTo((int) bean.getPlayingTimeLong());
                }
            });

            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                public void onSeekComplete(MediaPlayer mp) {

                    bean.setPlaying(true);

                    if (previewAdapter != null)
                        previewAdapter.notifyItemChanged(currentIndex, AudioSeparationResultAdapter.PAYLOAD_PLAY_STATE);

                    mediaPlayer.start();
                    playbackTimer = new Timer();
                    // No initial delay and a 5 ms period, so the row's time is read about 200
                    // times a second while playing.
                    playbackTimer.schedule(new PlaybackTimerTask(), 0, 5);
                    playing = true;
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {

                    ToastUtils.show("\u64ad\u653e\u9519\u8bef\uff0c\u53d1\u751f\u672a\u77e5\u5f02\u5e38\u3002");

                    bean.setPlaying(false);
                    playing = false;
                    cancelTimer();
                    // Returning false makes MediaPlayer also call the completion listener, which
                    // releases the player and resets the row to 0.
                    return false;
                }
            });

            mediaPlayer.prepareAsync();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Releases the player and resets the finished row's time to 0, so the next play starts from
     * the beginning.
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {

            releasePlayer();
            audioList.get(currentIndex).setPlayingTimeLong(0);
            audioList.get(currentIndex).setPlaying(false);
            previewAdapter.notifyItemChanged(currentIndex, AudioSeparationResultAdapter.PAYLOAD_PLAY_STATE);
        }
    };

    /**
     * Three cases. If the same row is playing, it is only paused. If another row is playing, that
     * row is paused, currentIndex moves, and a new player starts for the new row. If nothing is
     * playing, any existing player is discarded and the row at currentIndex restarts from its
     * saved time. For example, with row 2 playing and row 5 tapped, row 2 keeps its position and
     * row 5 starts.
     */
    public void togglePlayback(int index) {

        if (playing) {

            pausePlayback(currentIndex);

            if (currentIndex != index) {
                currentIndex = index;

                if (mediaPlayer != null)
                    stopPlayback();

                startPlayback(audioList.get(currentIndex));
            }
        } else {

            if (mediaPlayer != null)
                stopPlayback();

            if (currentIndex != index)
                currentIndex = index;

            startPlayback(audioList.get(currentIndex));
        }
    }

    /**
     * Discards the player; unlike pausePlayback, it leaves the bean's playing flag and saved time
     * untouched.
     */
    public void stopPlayback() {
        playing = false;
        cancelTimer();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Keeps the bean's saved time, so a later togglePlayback restarts from there. It clears only
     * this row's playing flag and rebinds its play-state payload.
     */
    private synchronized void pausePlayback(int position) {

        playing = false;
        cancelTimer();

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }

        audioList.get(position).setPlaying(false);
        if (previewAdapter != null)
            previewAdapter.notifyItemChanged(position, AudioSeparationResultAdapter.PAYLOAD_PLAY_STATE);
    }

    /**
     * Used on completion and on destroy; stop is called only while the player is actually playing.
     */
    public void releasePlayer() {
        playing = false;
        cancelTimer();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @SuppressLint("WrongConstant")
    public void seekTo(int msec) {

		/* Below OreO use default params */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mediaPlayer.seekTo(msec, MediaPlayer.SEEK_CLOSEST);
        else
            mediaPlayer.seekTo(msec);
    }

    /**
     * Called on each timer tick. It copies the player position in milliseconds into the bean and
     * rebinds only that row's progress payload.
     */
    public void updateProgress() {
        if (mediaPlayer != null && playing) {
            int pos = mediaPlayer.getCurrentPosition();
            audioList.get(currentIndex).setPlayingTimeLong(pos);
            if (previewAdapter != null)
                previewAdapter.notifyItemChanged(currentIndex, AudioSeparationResultAdapter.PAYLOAD_PROGRESS);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_multiple);
        initViews();
        // initViews must run first, because initList attaches listeners to the views it finds.
        initList();
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == selectAllText) {

            // The label text holds the toggle state. If it matches the fixed select-all text,
            // every row is ticked and the label swaps; otherwise every row is cleared.
            if ("\u5168\u9009".equals(selectAllText.getText().toString())) {
                for (AudioPreviewBean bean : audioList)
                    bean.setCheck(true);
                selectedCount = audioList.size();
                selectAllText.setText("\u5168\u4e0d\u9009");
            } else {
                for (AudioPreviewBean bean : audioList)
                    bean.setCheck(false);
                selectAllText.setText("\u5168\u9009");
                selectedCount = 0;
            }
            // A full rebind is used because every row's check state changed.
            previewAdapter.notifyDataSetChanged();
            updateSaveButton();
        } else if (v == saveButton) {

            if (selectedCount <= 0) {
                ToastUtils.show("\u8bf7\u5148\u70b9\u51fb\u3010\u53f3\u8fb9\u3011\u7684\u5706\u5708\u9009\u4e2d\u8981\u4fdd\u5b58\u7684\u97f3\u9891");
                return;
            }

            app.getUserInfo();

            // The check order matters. Config comes first, and its callback re-clicks save; then
            // login, then the daily limit, then batch membership. Each failing check returns
            // without saving.
            if (!MyApplication.configLoaded) {
                showLoadingDialog("\u767b\u5f55\u51c6\u5907\u4e2d\u3002\u3002", false);
                app.fetchAppConfig(loginCallback);
                return;
            }

            if (!app.isLoggedIn()) {
                app.loginByThirdParty(this, loginListener);
                return;
            }

            // When isSaveLimitReached() returns true, the daily-limit dialog is shown and nothing is
            // saved.
            if (app.isSaveLimitReached()) {
                showMembershipDialog("\u666e\u901a\u7528\u6237\u4e00\u5929\u53ea\u80fd\u514d\u8d39\u4fdd\u5b58" + MyApplication.getSaveCountLimit() + "\u6b21\uff0c\u5f00\u901a\u4f1a\u5458\u540e\u89e3\u9664\u9650\u5236\u3002");
                return;
            }

            // Non-members can save only one file per click; for example, three ticked rows without
            // membership show the dialog.
            if (!app.isVip() && selectedCount > 1) {
                showMembershipDialog("\u6279\u91cf\u6587\u4ef6\u4fdd\u5b58\u662f\u9ad8\u7ea7\u529f\u80fd\uff0c\u9700\u8981\u5f00\u901a\u4f1a\u5458\uff0c\u5f00\u901a\u540e\u89e3\u9664\u6240\u6709\u9650\u5236\u3002");
                return;
            }

            // Releases the player before the source files are copied and deleted.
            stopPlayback();
            showLoadingDialog("\u5904\u7406\u4e2d", false);
            new Thread() {

                public void run() {

                    super.run();

                    for (AudioPreviewBean bean : audioList) {
                        if (bean.isCheck()) {

                            String srcPath = bean.getPath();
                            // The last group is everything after the final slash; for example,
                            // "/a/b/track.wav" gives "track.wav".
                            String name = RegexUtils.extractLastGroup(".*/(.*)", srcPath);
                            String dstPath = FileUtils.resolveFilePath(MyApplication.audioDir, name);

                            // stemNames and separationLabels are used as parallel arrays. When the
                            // bean's type equals stemNames[j], that text in the destination path
                            // is replaced by separationLabels[j].
                            for (int j = 0; j < MyApplication.separationLabels.length; j++) {
                                if (MyApplication.stemNames[j].equals(bean.getType()))
                                    dstPath = dstPath.replace(MyApplication.stemNames[j], MyApplication.separationLabels[j]);
                            }

                            FileUtils.copyFile(srcPath, dstPath);

                            File file = new File(dstPath);
                            // The source is deleted only when a file exists at dstPath, so a
                            // failed copy leaves the original in place.
                            if (file.exists())
                                FileUtils.deleteFile(srcPath);

                            bean.setPath(dstPath);

                            // Both paths are scanned so the media index adds the new file and
                            // notices the removed one.
                            MediaScannerConnection.scanFile(PreviewMultipleActivity.this, new String[]{dstPath}, null, null);
                            MediaScannerConnection.scanFile(PreviewMultipleActivity.this, new String[]{srcPath}, null, null);
                        }
                    }

                    // Dialog, toast, finish and broadcast calls run on the main thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            closeDialog();

                            MyApplication.showAudioTab = true;
                            finish();
                            ToastUtils.show("\u4fdd\u5b58\u6210\u529f!");

                            // Broadcasts the fixed action for any registered receiver, then
                            // records one use of the daily free count for the whole batch.
                            Intent intent = new Intent("receiver_action_finish_a");
                            sendBroadcast(intent);
                            app.saveDailyFreeCount();
                        }
                    });
                }
            }.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the player and timer, then recursively deletes the directory that
        // ensureDirectory returns for tempDir.
        super.onDestroy();
        releasePlayer();
        cancelTimer();

        FileUtils.deleteRecursively(FileUtils.ensureDirectory(MyApplication.tempDir));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Uses currentIndex, which is 0 if nothing has played, so row 0's playing flag is cleared
        // and rebound even then.
        pausePlayback(currentIndex);
    }

}
