/*
 * Lets the user pick a time range of one video, preview it, choose an output width and frame rate,
 * and convert that range to a GIF with FFmpeg. onCreate runs initViews, then initData, then
 * initPlayer only when a video was found. The trim controller writes the chosen range into
 * startTime and endTime and sends the selected time to seekPreview. seekPreview seeks the player,
 * or keeps the time in pendingSeekTime until the player is prepared. The GIF button checks config,
 * login and VIP state before startGifConversion runs FFmpeg, and the async config and login
 * callbacks report back through the handler.
 */
package com.solvavio.audiocut;

import app.callback.LockClickCallback;
import app.callback.PlayCallback;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.hjq.toast.ToastUtils;
import com.solvavio.adapter.PopupWindowAdapter;
import com.solvavio.bean.PopupWindowBean;
import com.solvavio.bean.VideoInfoBean;
import com.solvavio.util.FileUtils;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.widget.rangeseekbar.RangeSeekBar;
import com.widget.videoview.VideoFrameRangeSelectorView;
import com.yx.activitys.YXBasePayActivity;

import app.tracking.EventTracker;
import app.tracking.UrlSourceEvent;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.popup.TitledListPopup;

import dialog.MessageDialog;

import video.trim.VideoTrimController;

import app.callback.StatusCallback;
import app.callback.TaskCallback;

import app.media.MediaUtils;

import app.utils.ActivityUtils;

/**
 * Each async callback reports to the UI through the handler or runOnUiThread, and the single
 * loadingDialog field holds whichever progress dialog is currently shown.
 */
public class VideoToGifActivity extends YXBasePayActivity {

    Button btnGif;
    ImageView ivBack;
    MessageDialog loadingDialog;
    MyApplication app;
    LinearLayout llAddFile;
    VideoInfoBean videoInfo;
    ImageView ivThumbnail;
    TextView tvName, tvLength, tvSize, tvSuffix, tvClock;
    RelativeLayout rlResolution, rlFrameRate;
    TitledListPopup popup;
    /**
     * Each PopupWindowBean's name is shown in the popup and its value is what ends up in the
     * FFmpeg filter; a non-zero icon id marks an option that needs VIP.
     */
    List<PopupWindowBean> resolutionList, frameRateList;
    TextView tvResolution, tvFrameRate;
    /**
     * 分辨率
     */
    String resolution;
    /**
     * 帧率（帧频）
     */
    String frameRate;
    ScrollView contentView;
    ImageView ivVipHint;
    StandardGSYVideoPlayer videoPlayer;
    VideoTrimController trimController;
    ImageView thumbImageView;
    /**
     * Range bounds in milliseconds, written by the trim controller; initData resets them to 0 and
     * the full duration.
     */
    long startTime;
    long endTime;
    /**
     * Total length in ms from loadDuration; 0 when it could not be read, which makes the initial
     * range empty.
     */
    long duration;
    /**
     * Time of the last seek accepted by seekPreview, used to throttle seeks while dragging; -1
     * means no seek yet.
     */
    long lastSeekTime = -1;
    /**
     * Most recent requested preview time, replayed by onVideoPrepared when a seek arrived before
     * the player could seek; -1 means none.
     */
    long pendingSeekTime = -1;
    /**
     * Set once in onVideoPrepared; onResume reads playerPrepared, seekPreview reads canSeek.
     */
    private boolean playerPrepared;
    private boolean canSeek;
    /**
     * True between onPause and the next onResume, so onResume only resumes playback after a real
     * pause.
     */
    private boolean paused;
    /**
     * Kept as one field instance so resumePlayback can remove an earlier pending pause before it
     * posts a new one.
     */
    private final Runnable pauseRunnable = this::pausePlayback;

    /**
     * Converts ms to seconds with three decimals for FFmpeg, clamping negatives to 0; e.g. 1500
     * gives "1.500". Locale.US forces a dot as the decimal separator whatever the device locale.
     */
    private String formatSeconds(long timeMs) {
        return String.format(Locale.US, "%.3f", Math.max(0, timeMs) / 1000f);
    }

    /**
     * Any player exception is swallowed, so a call before the player exists does nothing.
     */
    private void pausePlayback() {
        try {
            videoPlayer.getCurrentPlayer().onVideoPause();
        } catch (Exception ignored) {
        }
    }

    /**
     * Plays for about 120 ms and then pauses, so a seek shows its new frame without the preview
     * running on. Removing the earlier runnable first means two seeks 50 ms apart produce one
     * pause, 120 ms after the second.
     */
    private void resumePlayback() {
        try {
            videoPlayer.removeCallbacks(pauseRunnable);
            videoPlayer.getCurrentPlayer().onVideoResume(false);
            videoPlayer.postDelayed(pauseRunnable, 120);
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the bean's duration when positive; otherwise reads the metadata duration from the file
     * path. It returns 0 when the value is not numeric or reading fails. The retriever is released
     * in finally on every path.
     */
    private long loadDuration() {
        if (videoInfo.getDuration() > 0) {
            return videoInfo.getDuration();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoInfo.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (FileUtils.isNumeric(duration)) {
                return Long.parseLong(duration);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return 0;
    }

    /**
     * Throttled only during touch: with lastSeekTime 1000, a drag to 1150 is dropped and a drag to
     * 1250 seeks. Calls with anyTouch false always pass. Before the player is prepared, the time
     * is handed to setSeekOnStart instead of seeking.
     */
    private void seekPreview(long timeMs, boolean anyTouch) {
        // while dragging, skip seeks closer than 200 ms to the previous one
        if (anyTouch && lastSeekTime >= 0 && Math.abs(timeMs - lastSeekTime) < 200) {
            return;
        }
        lastSeekTime = timeMs;
        pendingSeekTime = timeMs;
        try {
            if (canSeek) {
                videoPlayer.getCurrentPlayer().seekTo(timeMs);
                resumePlayback();
            } else {
                videoPlayer.setSeekOnStart(timeMs);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Rejects an empty or inverted range, which includes the case where the duration could not be
     * read and both bounds are 0. The output goes to a unique name in the app image directory.
     */
    public void startGifConversion() {
        if (endTime <= startTime) {
            ToastUtils.show("\u8bf7\u9009\u62e9\u6709\u6548\u7684\u89c6\u9891\u8303\u56f4");
            return;
        }
        String video = videoInfo.getPath();
        String nameNoSuffix = MyApplication.buildUniqueFileName(videoInfo.getDisplayNameNoSuffix(), "gif");
        final File toFile = FileUtils.getFile(FileUtils.rootDir, MyApplication.imageDir, nameNoSuffix);
        final String outputPath = toFile.getAbsolutePath();
        String[] cmd = buildFfmpegArgs(video, outputPath, frameRate, resolution, startTime, endTime);
        // The subscriber is attached before the loading dialog is shown; every terminal callback
        // closes that dialog, and error or cancel deletes the partial output file.
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmd).subscribe(new RxFFmpegSubscriber() {
            @Override
            public void onError(String message) {
                closeDialog();
                showFailed("\u5f02\u5e38",
                        "\u5982\u4e0d\u80fd\u8bbe\u7f6e\uff0c\u8bf7\u5c1d\u8bd5\u5176\u5b83\u683c\u5f0f\u548c\u53c2\u6570\u8bd5\u8bd5\u770b\u3002");
                FileUtils.deleteFile(outputPath);
            }

            @Override
            public void onFinish() {
                // A missing or zero-length output counts as failure and goes through onError,
                // which closes the dialog, shows the error and deletes the file.
                File outputFile = new File(outputPath);
                if (outputFile.exists() && outputFile.length() > 0) {
                    closeDialog();
                    ToastUtils.show("gif\u56fe\u7247\u751f\u6210\u6210\u529f");
                    MyApplication.showImageTab = true;
                    finish();
                } else {
                    onError("");
                }
            }

            // Progress can arrive off the main thread, so the dialog title is updated inside
            // runOnUiThread and only for values from 1 to 100.
            @Override
            public void onProgress(final int progress, long progressTime) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            if (loadingDialog.isShowing() & progress > 0 && progress <= 100) {
                                loadingDialog.setTitleText(progress + "%");
                            }
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
                closeDialog();
                FileUtils.deleteFile(outputPath);
            }
        });
        // Shown non-cancelable, so the user cannot dismiss it while FFmpeg is still writing.
        showLoadingDialog("gif\u751f\u6210\u4e2d", false);
    }

    /**
     * Builds the FFmpeg arguments. Placing -ss after -i makes FFmpeg decode from the beginning and
     * discard frames up to the start time. Example: start 2000, end 5500, fps "10", width "240"
     * gives -ss 2.000 -t 3.500 -vf fps=10,scale=240:-1:flags=lanczos. The resolution value is used
     * as the width, and -1 keeps the aspect ratio for the height.
     */
    public String[] buildFfmpegArgs(String inputPath, String outputPath,
                                    String fps, String width, long startMs, long endMs) {
        return new RxFFmpegCommandList()
                .append("-i")
                .append(inputPath)
                .append("-ss")
                .append(formatSeconds(startMs))
                .append("-t")
                .append(formatSeconds(endMs - startMs))
                .append("-vf")
                .append("fps=" + fps
                        + ",scale=" + width + ":-1:flags=lanczos")
                .append(outputPath)
                .build();
    }

    /**
     * Takes the video from the intent extra first, then from the app's current video. With
     * neither, only the add-file area is shown and the rest of setup, including the button
     * listener and the trim controller, is skipped.
     */
    public void initData() {
        videoInfo = (VideoInfoBean) getIntent().getSerializableExtra("VideoInfoBean");
        if (videoInfo == null) {
            videoInfo = app.getCurrentVideo();
        }

        if (videoInfo == null) {//如果没有则要求选择文件
            contentView.setVisibility(View.GONE);
            llAddFile.setVisibility(View.VISIBLE);
            return;
        } else {
            contentView.setVisibility(View.VISIBLE);
            llAddFile.setVisibility(View.GONE);
        }

        // The embedded cover bytes take priority. Otherwise a thumbnail is loaded from the content
        // URI: at 360x360 on API 29 and above, or by image id through MediaStore on older
        // versions. An IOException only logs and leaves the image empty.
        if (videoInfo.getBytesCover() != null) {
            Bitmap coverBitmap =
                    BitmapFactory.decodeByteArray(videoInfo.getBytesCover(), 0, videoInfo.getBytesCover().length);
            ivThumbnail.setImageBitmap(coverBitmap);
        } else {
            if (FileUtils.isNotEmpty(videoInfo.getUriString())) {
                try {
                    Bitmap bitmap;
                    if (Build.VERSION.SDK_INT >= 29) {
                        bitmap = getContentResolver().loadThumbnail(
                                Uri.parse(videoInfo.getUriString()), new Size(360, 360), null);
                    } else {
                        bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), videoInfo.getImgId(),
                                MediaStore.Images.Thumbnails.MINI_KIND, null);
                    }
                    ivThumbnail.setImageBitmap(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        tvName.setText(videoInfo.getDisplayNameNoSuffix());
        tvLength.setText(MediaUtils.formatDuration(videoInfo.getDuration(), "HH.mm.ss"));
        tvSize.setText(MediaUtils.formatFileSize(videoInfo.getSize()));
        tvClock.setText(MediaUtils.formatTime(videoInfo.getAddDate(),
                "yyyy-MM-dd HH:mm:ss"));
        tvSuffix.setText(videoInfo.getSuffix());

        resolutionList = new ArrayList<>();
        frameRateList = new ArrayList<>();
        String names[][] = {
                {"180p", "180"},
                {"240p", "240"},
                {"320p", "320"},
                {"480p", "480"},
                {"540p", "540"},
                {"640p", "640"},
                {"720p", "720"}
        };
        // Entries whose value is above 240 (320p to 720p) get the VIP icon; 180p and 240p do not.
        // The same threshold is used by the check on the GIF button.
        for (int i = 0; i < names.length; i++) {
            String value = names[i][1];
            if (FileUtils.isNumeric(value) && Integer.parseInt(value) > 240) {
                resolutionList.add(new PopupWindowBean(names[i][0], names[i][1],
                        R.mipmap.vip_icon));
            } else {
                resolutionList.add(new PopupWindowBean(names[i][0], names[i][1], 0));
            }
        }
        // Frame rate options run from 6 to 30 in steps of 4; name and value are the same string.
        String nameF[][] = {
                {"6", "6"},
                {"10", "10"},
                {"14", "14"}, {"18", "18"},
                {"22", "22"}, {"26", "26"},
                {"30", "30"}
        };
        for (int i = 0; i < nameF.length; i++) {
            frameRateList.add(new PopupWindowBean(nameF[i][0], nameF[i][1]));
        }
        // Index 1 selects 240p and 10 fps by default, so a non-VIP user can convert without
        // changing anything.
        resolution = resolutionList.get(1).getValue();
        frameRate = frameRateList.get(1).getValue();
        tvResolution.setText(resolutionList.get(1).getName());
        tvFrameRate.setText(frameRateList.get(1).getName());

        // The full video is the initial range; the trim controller gets the same duration, so its
        // range callbacks stay within 0 to duration.
        duration = loadDuration();
        startTime = 0;
        endTime = duration;
        trimController.setVideo(videoInfo.getPath(), duration);
        btnGif.setOnClickListener(clickListener);
    }

    /**
     * Must run after initData, because it copies the thumbnail drawable from ivThumbnail and plays
     * videoInfo's path. startPlayLogic begins loading, and setStartAfterPrepared makes playback
     * start once it is ready.
     */
    public void initPlayer() {
        EventTracker.trackEvent(UrlSourceEvent.class);
        thumbImageView = new ImageView(this);
        thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (ivThumbnail.getDrawable() != null) {
            thumbImageView.setImageDrawable(ivThumbnail.getDrawable());
        }

        videoPlayer.getTitleTextView().setVisibility(View.GONE);
        videoPlayer.getBackButton().setVisibility(View.GONE);

        new GSYVideoOptionBuilder()
                .setIsTouchWiget(true)
                .setRotateViewAuto(false)
                .setLockLand(false)
                .setAutoFullWithSize(false)
                .setShowFullAnimation(true)
                .setNeedLockFull(true)
               .setUrl(videoInfo.getPath())
                .setCacheWithPlay(false)
                .setThumbImageView(thumbImageView)
                .setStartAfterPrepared(true)
                .setNeedOrientationUtils(false)
                .setVideoAllCallBack(new PlayCallback() {
                    @Override
                    public void onPlayStateEvent(String url, Object... objects) {
                        super.onPlayStateEvent(url, objects);
                    }

                    @Override
                    public void onVideoPrepared(String url, Object... objects) {
                        super.onVideoPrepared(url, objects);
                        playerPrepared = true;
                        canSeek = true;
                        if (pendingSeekTime >= 0) {
                            seekPreview(pendingSeekTime, false);
                        }
                    }
                })
                .setLockClickListener(new LockClickCallback() {
                    @Override
                    public void onLockClick(View view, boolean lock) {
                    }
                }).build(videoPlayer);
        // Opens fullscreen for this activity; the boolean arguments are passed to the player
        // library as they stand.
        videoPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoPlayer.startWindowFullscreen(VideoToGifActivity.this,
                        false, true);
            }
        });
        videoPlayer.startPlayLogic();
    }

    /**
     * One listener serves every clickable view and tells them apart by reference, so each new
     * clickable view needs its own branch here.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == btnGif) {
                if (videoInfo == null) {
                    ToastUtils.show("\u8bf7\u5148\u6dfb\u52a0\u6587\u4ef6");
                    return;
                }
                // When config has not been fetched yet, the click stops here. configCallback later
                // posts message 1, which closes the dialog and clicks the button again to re-run
                // these checks.
                if (!MyApplication.configLoaded) {//未获取到配置信息
                    showLoadingDialog("\u767b\u5f55\u51c6\u5907\u4e2d\u3002\u3002", false);
                    app.fetchAppConfig(configCallback);
                    return;
                }
                // Login is async and the click ends here, so the user has to tap again after
                // logging in.
                if (!app.isLoggedIn()) {
                    app.loginByThirdParty(VideoToGifActivity.this, loginCallback);
                    return;
                }
                // Non-VIP users are limited to widths of 240 or less; a non-numeric resolution
                // passes this check.
                if (!app.isVip() && FileUtils.isNumeric(resolution) && Integer.parseInt(resolution) > 240) {
                    showVipDialog();
                    return;
                }
                startGifConversion();
            } else if (v == ivThumbnail) {
                Intent intent = new Intent(VideoToGifActivity.this,
                        VideoPlayActivity.class);
                intent.putExtra("VideoInfoBean", videoInfo);
                startActivity(intent);
            } else if (v == ivBack) {
                finish();
            } else if (v == llAddFile) {
                Intent intent = new Intent(VideoToGifActivity.this, SelectVideoActivity.class);
                intent.putExtra("goto", VideoToGifActivity.class.getName());
                intent.putExtra("selectType", "addOne");
                intent.putExtra("title", "\u89c6\u9891\u8f6cgif");
                startActivity(intent);
            } else if (v == rlResolution) {//分辨率选择
                showPopupList(v, resolutionList, "\u9009\u62e9\u5206\u8fa8\u7387",
                        new PopupWindowAdapter.PopupItemClickListener() {

                    @Override
                    public void onPopupItemClick(View view, int position) {
                        PopupWindowBean bean = resolutionList.get(
                                position);
                        tvResolution.setText(bean.getName());
                        resolution = bean.getValue();
                        if (bean.getIconId() != 0) {
                            ivVipHint.setVisibility(View.VISIBLE);
                        } else {
                            ivVipHint.setVisibility(View.GONE);
                        }
                        popup.dismiss();
                    }
                });
            } else if (v == rlFrameRate) {//帧率选择
                showPopupList(v, frameRateList, "\u9009\u62e9\u5e27\u7387",
                        new PopupWindowAdapter.PopupItemClickListener() {

                    @Override
                    public void onPopupItemClick(View view, int position) {
                        tvFrameRate.setText(frameRateList.get(
                                position).getName());
                        frameRate = frameRateList.get(position).getValue();
                        popup.dismiss();
                    }
                });
            }
        }

    };
    /**
     * Created during field initialisation, so it runs on the thread that builds the activity. Code
     * 1 retries the GIF click after config loads, and 16 shows msg.obj when present, otherwise a
     * default text. The other codes close the dialog and show a fixed message.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    closeDialog();
                    btnGif.performClick();
                    break;
                case 2:
                    closeDialog();
                    showFailed("\u767b\u5f55\u5931\u8d25",
                            "\u4f7f\u7528\u529f\u80fd\u4e4b\u524d\u9700\u8981\u5148\u767b\u5f55\u8f6f\u4ef6\uff01");
                    break;
                case 6:
                    closeDialog();
                    ToastUtils.show("\u65f6\u95f4\u6570\u636e\u83b7\u53d6\u6210\u529f\uff0c\u8bf7\u91cd\u8bd5\u3002");
                    break;
                case 7:
                    closeDialog();
                    ToastUtils.show("\u65f6\u95f4\u6570\u636e\u83b7\u53d6\u5931\u8d25\uff0c\u7f51\u7edc\u5f02\u5e38\u3002");
                    break;
                case 15:
                    closeDialog();
                    ToastUtils.show("\u767b\u5f55\u6210\u529f\uff01");
                    break;
                case 16:
                    String message = "\u670d\u52a1\u5668\u83b7\u53d6\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002";
                    if (msg.obj != null) {
                        message = (String) msg.obj;
                    }
                    closeDialog();
                    showFailed("\u767b\u5f55\u5931\u8d25", message);
                    break;
                case 17:
                    closeDialog();
                    showFailed("\u767b\u5f55\u5931\u8d25",
                            "\u8d26\u53f7\u5f02\u5e38\uff0c\u8bf7\u8054\u7cfb\u4f5c\u8005\u5904\u7406\uff01");
                    break;
            }
        }
    };
    /**
     * configLoaded is set before message 1 is posted, so the retried click gets past the config
     * check instead of fetching again.
     */
    StatusCallback configCallback = new StatusCallback() {

        @Override
        public void onFailure(String message) {
            handler.sendEmptyMessage(2);
        }

        @Override
        public void onComplete() {
            MyApplication.configLoaded = true;
            handler.sendEmptyMessage(1);
        }
    };
    /**
     * Maps login events to handler codes so dialogs and toasts are shown from the handler.
     */
    TaskCallback loginCallback = new TaskCallback() {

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
            showLoadingDialog("\u767b\u5f55\u4e2d\u3002\u3002", false);
        }

        @Override
        public void onFailure(String message) {
            // A blank failure message sends code 16 without an obj, which makes the handler show
            // its default text.
            if (TextUtils.isEmpty(message.trim())) {
                handler.sendEmptyMessage(16);
            } else {
                Message failureMsg = new Message();
                failureMsg.what = 16;
                failureMsg.obj = message;
                handler.sendMessage(failureMsg);
            }
        }

        @Override
        public void onCancel() {
            ToastUtils.show("\u8bf7\u5148\u767b\u5f55");
        }
    };

    /**
     * Binds the views and the trim controller and starts with the content hidden and the add-file
     * area shown; initData reverses this once a video exists. clickListener is a field
     * initialiser, so it already exists when it is assigned here.
     */
    public void initViews() {
        videoPlayer = findViewById(R.id.videoPlayer);
        trimController = new VideoTrimController(this,
                (VideoFrameRangeSelectorView) findViewById(R.id.videoTrimView),
                (RangeSeekBar) findViewById(R.id.seekBar),
                (TextView) findViewById(R.id.tvLeftTime),
                (TextView) findViewById(R.id.tvDuration),
                (TextView) findViewById(R.id.tvRightTime),
                new VideoTrimController.RangeChangeListener() {
                    @Override
                    public void onRangeChanged(long startTime, long endTime) {
                        VideoToGifActivity.this.startTime = startTime;
                        VideoToGifActivity.this.endTime = endTime;
                    }

                    @Override
                    public void onSelectedTimeChanged(long timeMs, boolean anyTouch) {
                        pausePlayback();
                        seekPreview(timeMs, anyTouch);
                    }
                });
        contentView = findViewById(R.id.ll_content);
        ivVipHint = findViewById(R.id.iv_hint);
        tvResolution = findViewById(R.id.tv_res);
        tvFrameRate = findViewById(R.id.tv_quality);
        rlResolution = findViewById(R.id.rl_res);
        rlFrameRate = findViewById(R.id.rl_quality);
        ivThumbnail = findViewById(R.id.civ_thumbnail);
        CardView cardThumbnail = findViewById(R.id.cv_thumbnail);
        tvName = findViewById(R.id.tv_name);
        tvLength = findViewById(R.id.tv_length);
        tvSize = findViewById(R.id.tv_size);
        tvSuffix = findViewById(R.id.tv_suffix);
        tvClock = findViewById(R.id.tv_clock);
        llAddFile = findViewById(R.id.ll_add_file);
        ivBack = findViewById(R.id.iv_back);
        btnGif = findViewById(R.id.bt_gif);

        ivBack.setOnClickListener(clickListener);
        btnGif.setOnClickListener(clickListener);
        llAddFile.setOnClickListener(clickListener);
        rlResolution.setOnClickListener(clickListener);
        rlFrameRate.setOnClickListener(clickListener);
        ivThumbnail.setOnClickListener(clickListener);
        contentView.setVisibility(View.GONE);
        llAddFile.setVisibility(View.VISIBLE);
    }

    /**
     * Explains the 240p limit for non-VIP users; confirming opens PayActivity and closes the
     * dialog, and cancel only closes it.
     */
    public void showVipDialog() {
        MessageDialog dialog =
                new MessageDialog(this, MessageDialog.CUSTOM_IMAGE_TYPE)
                        .setTitleText("\u4f1a\u5458\u6743\u76ca")
                        .setContentText("\u666e\u901a\u7528\u6237\u6700\u591a\u53ea\u80fd\u4fdd\u5b58240p\u7684\u5206\u8fa8\u7387\uff0c\u5f00\u901a\u4f1a\u5458\u540e\u89e3\u9664\u9650\u5236\u3002")
                        .setConfirmText("\u786e\u5b9a")
                        .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                            @Override
                            public void onClick(MessageDialog dialog) {
                                Intent intent = new Intent(VideoToGifActivity.this,
                                        PayActivity.class);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        })
                        .setCancelText("\u53d6\u6d88")
                        .setCancelClickListener(new MessageDialog.DialogClickListener() {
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
     * Replaces the popup field on each call. The item listeners and the close button dismiss
     * through that field, so they always act on the popup shown last.
     */
    public void showPopupList(View anchor, List<PopupWindowBean> list, String title,
                              PopupWindowAdapter.PopupItemClickListener popupItemClickListener) {
        popup = new TitledListPopup(VideoToGifActivity.this, popupItemClickListener,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.dismiss();
                    }
                }, title, list);

        //设置Popupwindow显示的位置
        popup.showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                0);
    }

    /**
     * Only the loading dialog is closed; dialogs from showFailed and showVipDialog are left open.
     */
    public void closeDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // If the utility handles the back press, the default handling is skipped.
        if (ActivityUtils.interceptBackPress(this)) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: views must exist before initData fills them, and the player needs the
        // video and thumbnail that initData loads.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_to_gif_activity);

        app = MyApplication.getInstance();
        initViews();
        initData();
        if (videoInfo != null) {
            initPlayer();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the trim controller's resources before the activity is destroyed.
        if (trimController != null) {
            trimController.release();
        }
        // The player is released whether or not it reached onPrepared.
        if (videoPlayer != null) {
            videoPlayer.getCurrentPlayer().release();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pauses playback before the activity is paused; the flag is set afterwards so onResume
        // knows a pause actually happened.
        if (videoPlayer != null) {
            videoPlayer.getCurrentPlayer().onVideoPause();
        }
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume after onCreate has paused false and does nothing, so playback start
        // is left to setStartAfterPrepared.
        if (videoPlayer != null && playerPrepared && paused) {
            videoPlayer.getCurrentPlayer().onVideoResume(false);
        }
        paused = false;
    }

    /**
     * Shows an error dialog that closes on confirm or on a touch outside it.
     */
    public void showFailed(String title, String message) {
        Dialog dialog = new MessageDialog(this, MessageDialog.ERROR_TYPE)
                .setTitleText(title)
                .setContentText(message)
                .setConfirmText("\u786e\u5b9a")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {

                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Any dialog already showing is dismissed first, so at most one loading dialog is open and
     * loadingDialog always refers to the current one.
     */
    public void showLoadingDialog(String message, boolean cancelable) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        (loadingDialog =
                new MessageDialog(this, 5
                ).setTitleText(message)).show();
        loadingDialog.setCancelable(cancelable);
    }
}
