/*
 * Plays one video: either a local video described by a VideoInfoBean, or a bundled raw resource
 * chosen by a url extra. onCreate finds the views first, because initPlayer sets a listener on
 * backButton and configures the player. initPlayer resolves the address and logs an event class
 * that depends on which branch ran. It then sets up the GSY player and starts playback at once.
 * Pause, resume and destroy follow the activity lifecycle through getCurrentPlayer.
 */
package com.solvavio.audiocut;

import app.callback.LockClickCallback;
import app.callback.PlayCallback;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.solvavio.bean.VideoInfoBean;
import com.solvavio.util.FileUtils;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import app.tracking.EventTracker;
import app.tracking.ResourceSourceEvent;
import app.tracking.UrlSourceEvent;

import app.utils.ActivityUtils;

/**
 * 视频预览界面
 *
 */
public class VideoPlayActivity extends AppCompatActivity {
    /**
     * Set only when the url extra is empty; otherwise it stays null.
     */
    VideoInfoBean videoInfo;

    MyApplication app;

    // 预览播放器
    StandardGSYVideoPlayer player;
    /**
     * Becomes true once onVideoPrepared fires.
     */
    private boolean videoStarted; // 视频是否已准备好

    ImageView backButton;
    /**
     * 参数
     **/
    String url;

    @Override
    public void onBackPressed() {
        // 是否拦截返回事件
        if (ActivityUtils.interceptBackPress(this)) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        // 获取应用实例
        app = MyApplication.getInstance();
        // 初始化控件
        initViews();
        // 初始化播放器
        initPlayer();
    }

    /**
     * 初始化播放器
     */
    public void initPlayer() {

        // Read before the branch; an empty extra means a local video.
        url = getIntent().getStringExtra("url");

        // Without a url extra (a local video), the path played comes from videoInfo. Otherwise
        // the extra is matched by substring to a bundled raw video, and an unmatched value is
        // played as given.
        if (FileUtils.isEmpty(url)) {
            EventTracker.trackEvent(UrlSourceEvent.class);
            videoInfo = (VideoInfoBean) getIntent().getSerializableExtra("VideoInfoBean");
            // 防止空指针
            if (videoInfo == null) {
                videoInfo = app.getCurrentVideo();
            }
            url = videoInfo.getPath();
        } else {
            EventTracker.trackEvent(ResourceSourceEvent.class);
            if (url.contains("audio_cut_single")) {
                // 播放资源文件
                url = "android.resource://" + getPackageName() + "/" + R.raw.audio_cut_single;
            } else if (url.contains("audio_cut_multiple")) {
                url = "android.resource://" + getPackageName() + "/" + R.raw.audio_cut_multiple;
            }
        }
        // The listener is set here, so initViews must already have found backButton.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 设置播放器的视图样式
        GSYVideoOptionBuilder gsyVideoOptionBuilder = new GSYVideoOptionBuilder();
        player.getTitleTextView().setVisibility(View.GONE); // 不显示标题栏
        player.getBackButton().setVisibility(View.GONE); // 不显示返回按键
        // Unlike the conversion screen, this player has the full-screen animation off and no
        // thumbnail, and startPlayLogic below begins playback right away.
        gsyVideoOptionBuilder
                .setIsTouchWiget(true)
                // 不需要屏幕旋转
                .setRotateViewAuto(false)
                .setLockLand(false)
                .setAutoFullWithSize(false)
                .setShowFullAnimation(false)
                // 是否使用锁屏按
                .setNeedLockFull(true)
                // 设置播放URL
                .setUrl(url)
                .setCacheWithPlay(false)
                .setNeedOrientationUtils(false)
                // 设置播放过程中的回调
                .setVideoAllCallBack(new PlayCallback() {
                    @Override
                    public void onVideoStart(String url, Object... objects) {
                        super.onVideoStart(url, objects);
                    }

                    @Override
                    public void onVideoPrepared(String url, Object... objects) {
                        super.onVideoPrepared(url, objects);
                        // 标记视频已初始化播放
                        videoStarted = true;
                    }
                })
                // 设置锁屏的监听器
                .setLockClickListener(new LockClickCallback() {
                    // Lock clicks get no extra handling.
                    @Override
                    public void onLockClick(View view, boolean lock) {
                    }
                })
                // 构建后应用到播放器
                .build(player);

        // 手动开始播放
        player.startPlayLogic();

    }

    /**
     * 获取所有控件
     */
    public void initViews() {
        // 播放器
        player = findViewById(R.id.video_player);
        // 返回键
        backButton = findViewById(R.id.back_btn);
    }

    /**
     * 释放播放器
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released whether or not onVideoPrepared has run.
        if (player != null) {
            player.getCurrentPlayer().release();
        }
    }

    @Override
    protected void onPause() {
        // Pause and resume act on getCurrentPlayer, the player currently in use.
        player.getCurrentPlayer().onVideoPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        player.getCurrentPlayer().onVideoResume(false);
        super.onResume();
    }
}
