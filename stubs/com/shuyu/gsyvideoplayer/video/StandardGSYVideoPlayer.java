/* Stand-in for GSYVideoPlayer's standard player view (com.shuyu.gsyvideoplayer), which no registry serves:
   plays a file path, URL or android.resource:// URI with the platform MediaPlayer on a SurfaceView, with a
   cover (thumb) view, title/back bar, play button, seek bar with times, full-screen and lock buttons, and
   horizontal-drag seeking. Full screen moves this same view over the activity's content (so
   getCurrentPlayer() is always this view) and backFromWindowFull puts it back. */
package com.shuyu.gsyvideoplayer.video;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.Locale;

import app.callback.LockClickCallback;
import app.callback.PlayCallback;

public class StandardGSYVideoPlayer extends FrameLayout implements SurfaceHolder.Callback {
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 5;
    public static final int STATE_COMPLETE = 6;
    public static final int STATE_ERROR = 7;

    private static final String TAG = "StandardGSYVideoPlayer";
    private static final long HIDE_CONTROLS_DELAY = 2500;

    private static WeakReference<StandardGSYVideoPlayer> fullscreenPlayer;

    private final SurfaceView surfaceView;
    private final FrameLayout thumbContainer;
    private final LinearLayout topBar;
    private final LinearLayout bottomBar;
    private final ImageView backButton;
    private final TextView titleTextView;
    private final ImageView startButton;
    private final ImageView fullscreenButton;
    private final ImageView lockButton;
    private final TextView currentTimeView;
    private final TextView totalTimeView;
    private final SeekBar seekBar;
    private final ProgressBar loadingView;
    private final int touchSlop;

    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private int state = STATE_IDLE;
    private boolean prepared;
    private boolean rendered; // the video has played since the last setUp/startPlayLogic, so the cover is hidden
    private String url;
    /**
     * Always empty, so onVideoStart, onVideoPrepared and onPlayStateEvent always receive "" as the
     * title, whereas the library keeps the title that was passed to its setUp.
     */
    private final String title = "";
    private long seekOnStart;
    private long savedPosition;
    private boolean pauseWhenPrepared;
    private int videoWidth;
    private int videoHeight;

    private boolean touchWidget = true;
    private boolean startAfterPrepared = true;
    private boolean showFullAnimation = true;
    private boolean needLockFull;
    private boolean needOrientationUtils = true;
    private boolean rotateViewAuto = true;
    private boolean lockLand;
    private boolean autoFullWithSize;
    private PlayCallback callback;
    private LockClickCallback lockClickListener;

    private boolean fullscreen;
    private boolean locked;
    private ViewGroup normalParent;
    private int normalIndex;
    private ViewGroup.LayoutParams normalParams;
    private int normalOrientation;
    private boolean hidActionBar;
    private boolean hidStatusBar;

    private float downX;
    private float downY;
    private long dragStart;
    private long dragTarget;
    private boolean dragging;

    private final Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            setControlsVisible(false);
        }
    };

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (state == STATE_PLAYING) {
                postDelayed(this, 500);
            }
        }
    };

    public StandardGSYVideoPlayer(Context context) {
        this(context, null);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        int pad = dp(8);

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        thumbContainer = new FrameLayout(context);
        addView(thumbContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        topBar = new LinearLayout(context);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(pad, pad, pad, pad);
        topBar.setBackgroundColor(0x66000000);
        backButton = new ImageView(context);
        backButton.setImageResource(android.R.drawable.ic_menu_revert);
        backButton.setOnClickListener(v -> {
            if (fullscreen) {
                exitWindowFullscreen();
            } else {
                Activity activity = findActivity(getContext());
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
        topBar.addView(backButton, new LinearLayout.LayoutParams(dp(32), dp(32)));
        titleTextView = new TextView(context);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setSingleLine(true);
        titleTextView.setPadding(pad, 0, 0, 0);
        topBar.addView(titleTextView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(topBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        bottomBar = new LinearLayout(context);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        bottomBar.setPadding(pad, 0, pad, 0);
        bottomBar.setBackgroundColor(0x66000000);
        currentTimeView = timeText(context);
        bottomBar.addView(currentTimeView);
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    currentTimeView.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                removeCallbacks(hideControlsTask);
                removeCallbacks(progressTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                seekTo(bar.getProgress());
                if (state == STATE_PLAYING) {
                    post(progressTask);
                }
                scheduleHideControls();
            }
        });
        bottomBar.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        totalTimeView = timeText(context);
        bottomBar.addView(totalTimeView);
        fullscreenButton = new ImageView(context);
        fullscreenButton.setImageResource(android.R.drawable.ic_menu_zoom);
        fullscreenButton.setOnClickListener(v -> startWindowFullscreen(getContext(), true, true));
        bottomBar.addView(fullscreenButton, new LinearLayout.LayoutParams(dp(40), dp(40)));
        addView(bottomBar, new LayoutParams(LayoutParams.MATCH_PARENT, dp(44), Gravity.BOTTOM));

        startButton = new ImageView(context);
        startButton.setImageResource(android.R.drawable.ic_media_play);
        startButton.setOnClickListener(v -> onStartClick());
        addView(startButton, new LayoutParams(dp(56), dp(56), Gravity.CENTER));

        loadingView = new ProgressBar(context);
        loadingView.setVisibility(GONE);
        addView(loadingView, new LayoutParams(dp(40), dp(40), Gravity.CENTER));

        lockButton = new ImageView(context);
        lockButton.setImageResource(android.R.drawable.ic_lock_idle_lock);
        lockButton.setVisibility(GONE);
        lockButton.setOnClickListener(v -> {
            locked = !locked;
            lockButton.setImageResource(locked ? android.R.drawable.ic_lock_lock : android.R.drawable.ic_lock_idle_lock);
            setControlsVisible(true);
            if (lockClickListener != null) {
                lockClickListener.onLockClick(v, locked);
            }
        });
        LayoutParams lockParams = new LayoutParams(dp(40), dp(40), Gravity.START | Gravity.CENTER_VERTICAL);
        lockParams.setMarginStart(pad * 2);
        addView(lockButton, lockParams);
    }

    private TextView timeText(Context context) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setTextSize(12);
        view.setText(formatTime(0));
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static String formatTime(long ms) {
        long seconds = Math.max(0, ms) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    // ---- views the callers reach ----

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public ImageView getBackButton() {
        return backButton;
    }

    public ImageView getFullscreenButton() {
        return fullscreenButton;
    }

    /** The player that is showing: full screen reuses this view, so it is always this one. */
    public StandardGSYVideoPlayer getCurrentPlayer() {
        // The library returns its separate full-screen player while one is open and this view
        // otherwise; this stub has no separate full-screen player to return.
        return this;
    }

    // ---- options, set by GSYVideoOptionBuilder.build ----

    public void setUp(String url) {
        releasePlayer();
        this.url = url;
        seekBar.setProgress(0);
        currentTimeView.setText(formatTime(0));
        totalTimeView.setText(formatTime(0));
        setState(STATE_IDLE);
    }

    public void setThumbImageView(View view) {
        thumbContainer.removeAllViews();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        thumbContainer.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Here the flag gates only the horizontal-drag seek in onTouchEvent; the library's touch
     * gestures also include vertical drags for brightness and volume, which this stub does not
     * have.
     */
    public void setIsTouchWiget(boolean touchWidget) {
        this.touchWidget = touchWidget;
    }

    public void setShowFullAnimation(boolean showFullAnimation) {
        this.showFullAnimation = showFullAnimation;
    }

    public void setNeedLockFull(boolean needLockFull) {
        this.needLockFull = needLockFull;
    }

    public void setStartAfterPrepared(boolean startAfterPrepared) {
        this.startAfterPrepared = startAfterPrepared;
    }

    /** needOrientationUtils: turn to landscape in full screen at all; rotateViewAuto: follow the sensor
     *  between the landscape sides unless lockLand; autoFullWithSize: keep portrait videos in portrait. */
    public void setFullscreenOrientation(boolean needOrientationUtils, boolean rotateViewAuto, boolean lockLand,
                                         boolean autoFullWithSize) {
        this.needOrientationUtils = needOrientationUtils;
        this.rotateViewAuto = rotateViewAuto;
        this.lockLand = lockLand;
        this.autoFullWithSize = autoFullWithSize;
    }

    public void setVideoAllCallBack(PlayCallback callback) {
        this.callback = callback;
    }

    public void setLockClickListener(LockClickCallback lockClickListener) {
        this.lockClickListener = lockClickListener;
    }

    /** Position (ms) to seek to once the video is prepared. */
    public void setSeekOnStart(long seekOnStart) {
        this.seekOnStart = seekOnStart;
    }

    // ---- playback ----

    /** Prepares the url and plays it when prepared (unless startAfterPrepared is false). */
    public void startPlayLogic() {
        if (url == null || url.isEmpty()) {
            return;
        }
        releasePlayer();
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build());
        player.setOnPreparedListener(this::onMediaPrepared);
        player.setOnCompletionListener(mp -> {
            if (mp == mediaPlayer) {
                updateProgress();
                setState(STATE_COMPLETE);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (mp == mediaPlayer) {
                Log.w(TAG, "playback error " + what + "/" + extra + " for " + url);
                prepared = false;
                setState(STATE_ERROR);
            }
            return true;
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            videoWidth = width;
            videoHeight = height;
            fitSurface();
        });
        setState(STATE_PREPARING);
        if (callback != null) {
            callback.onVideoStart(url, title, this);
        }
        try {
            if (url.startsWith("/")) {
                player.setDataSource(url);
            } else {
                player.setDataSource(getContext(), Uri.parse(url));
            }
            if (surfaceHolder != null) {
                player.setDisplay(surfaceHolder);
            }
            player.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "cannot open " + url, e);
            setState(STATE_ERROR);
        }
    }

    private void onMediaPrepared(MediaPlayer player) {
        if (player != mediaPlayer) {
            return;
        }
        prepared = true;
        int duration = Math.max(0, player.getDuration());
        seekBar.setMax(duration);
        totalTimeView.setText(formatTime(duration));
        if (seekOnStart > 0) {
            player.seekTo((int) seekOnStart);
            seekOnStart = 0;
        }
        if (startAfterPrepared && !pauseWhenPrepared) {
            player.start();
            setState(STATE_PLAYING);
        } else {
            setState(STATE_PAUSED);
        }
        pauseWhenPrepared = false;
        updateProgress();
        if (callback != null) {
            callback.onVideoPrepared(url, title, this);
        }
    }

    /** Seeks when prepared; before that, the position is kept for when it is. */
    public void seekTo(long position) {
        if (prepared && mediaPlayer != null) {
            mediaPlayer.seekTo((int) position);
            updateProgress();
        } else {
            seekOnStart = position;
        }
    }

    public void onVideoPause() {
        if (state == STATE_PLAYING && mediaPlayer != null) {
            savedPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
            setState(STATE_PAUSED);
        } else if (state == STATE_PREPARING) {
            pauseWhenPrepared = true;
        }
    }

    /** Resumes what onVideoPause (or the pause button) paused; with seek, from where it was paused. */
    public void onVideoResume(boolean seek) {
        pauseWhenPrepared = false;
        if (state == STATE_PAUSED && prepared && mediaPlayer != null) {
            if (seek && savedPosition > 0) {
                mediaPlayer.seekTo((int) savedPosition);
            }
            mediaPlayer.start();
            setState(STATE_PLAYING);
        }
    }

    public void release() {
        releasePlayer();
        if (fullscreenPlayer != null && fullscreenPlayer.get() == this) {
            fullscreenPlayer = null;
        }
        setState(STATE_IDLE);
    }

    private void releasePlayer() {
        removeCallbacks(progressTask);
        if (mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            mediaPlayer = null;
            try {
                player.release();
            } catch (RuntimeException e) {
                Log.w(TAG, "release failed", e);
            }
        }
        prepared = false;
        rendered = false;
        pauseWhenPrepared = false;
    }

    private void onStartClick() {
        switch (state) {
            case STATE_PLAYING:
                onVideoPause();
                break;
            case STATE_PAUSED:
                onVideoResume(false);
                break;
            case STATE_COMPLETE:
                if (prepared && mediaPlayer != null) {
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                    setState(STATE_PLAYING);
                } else {
                    startPlayLogic();
                }
                break;
            case STATE_PREPARING:
                break;
            default:
                startPlayLogic();
                break;
        }
    }

    private void setState(int newState) {
        state = newState;
        if (newState == STATE_PLAYING) {
            rendered = true;
            removeCallbacks(progressTask);
            post(progressTask);
        }
        thumbContainer.setVisibility(rendered ? GONE : VISIBLE);
        loadingView.setVisibility(newState == STATE_PREPARING ? VISIBLE : GONE);
        startButton.setImageResource(newState == STATE_PLAYING
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        setKeepScreenOn(newState == STATE_PLAYING);
        setControlsVisible(true);
        if (callback != null) {
            callback.onPlayStateEvent(url, title, this, newState);
        }
    }

    private void updateProgress() {
        if (prepared && mediaPlayer != null) {
            int position = mediaPlayer.getCurrentPosition();
            seekBar.setProgress(position);
            currentTimeView.setText(formatTime(position));
        }
    }

    // ---- controls and touch ----

    private void setControlsVisible(boolean visible) {
        removeCallbacks(hideControlsTask);
        boolean showBars = visible && !locked;
        topBar.setVisibility(showBars ? VISIBLE : GONE);
        bottomBar.setVisibility(showBars ? VISIBLE : GONE);
        startButton.setVisibility(showBars && state != STATE_PREPARING ? VISIBLE : GONE);
        lockButton.setVisibility(visible && fullscreen && needLockFull ? VISIBLE : GONE);
        if (visible) {
            scheduleHideControls();
        }
    }

    private void scheduleHideControls() {
        removeCallbacks(hideControlsTask);
        if (state == STATE_PLAYING) {
            postDelayed(hideControlsTask, HIDE_CONTROLS_DELAY);
        }
    }

    private boolean controlsVisible() {
        return bottomBar.getVisibility() == VISIBLE || lockButton.getVisibility() == VISIBLE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                dragStart = prepared && mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && touchWidget && !locked && prepared && getWidth() > 0
                        && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    setControlsVisible(true);
                    removeCallbacks(hideControlsTask);
                    removeCallbacks(progressTask);
                }
                if (dragging) {
                    long duration = seekBar.getMax();
                    dragTarget = Math.max(0, Math.min(duration, dragStart + (long) (dx / getWidth() * duration)));
                    seekBar.setProgress((int) dragTarget);
                    currentTimeView.setText(formatTime(dragTarget));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    seekTo(dragTarget);
                    if (state == STATE_PLAYING) {
                        post(progressTask);
                    }
                    scheduleHideControls();
                } else if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
                    setControlsVisible(!controlsVisible());
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    // ---- surface ----

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // the surface goes away while the view moves in or out of full screen; playback goes on
        surfaceHolder = null;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(this::fitSurface);
    }

    /** Sizes the surface to the video's aspect ratio inside the player. */
    private void fitSurface() {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0 || videoWidth == 0 || videoHeight == 0) {
            return;
        }
        float scale = Math.min(width / (float) videoWidth, height / (float) videoHeight);
        LayoutParams params = (LayoutParams) surfaceView.getLayoutParams();
        params.width = Math.round(videoWidth * scale);
        params.height = Math.round(videoHeight * scale);
        params.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(params);
    }

    // ---- full screen ----

    /** Shows this player over the whole activity (hiding the action bar and/or status bar as asked);
     *  called again while full screen, it goes back. */
    public void startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        // Returns nothing and keeps playing in this same view; the library's startWindowFullscreen
        // builds a new player view for full screen and returns it.
        if (fullscreen) {
            exitWindowFullscreen();
            return;
        }
        Activity activity = findActivity(context);
        if (activity == null || !(getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        normalParent = (ViewGroup) getParent();
        normalIndex = normalParent.indexOfChild(this);
        normalParams = getLayoutParams();
        normalParent.removeView(this);
        content.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        fullscreen = true;
        fullscreenPlayer = new WeakReference<>(this);

        hidActionBar = false;
        if (actionBar) {
            if (activity instanceof AppCompatActivity) {
                ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
                if (bar != null && bar.isShowing()) {
                    bar.hide();
                    hidActionBar = true;
                }
            } else if (activity.getActionBar() != null && activity.getActionBar().isShowing()) {
                activity.getActionBar().hide();
                hidActionBar = true;
            }
        }
        hidStatusBar = statusBar;
        if (statusBar) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        normalOrientation = activity.getRequestedOrientation();
        boolean portraitVideo = videoHeight > videoWidth;
        if (needOrientationUtils && !(autoFullWithSize && portraitVideo)) {
            activity.setRequestedOrientation(rotateViewAuto && !lockLand
                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if (showFullAnimation) {
            setScaleX(0.85f);
            setScaleY(0.85f);
            setAlpha(0.5f);
            animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(250).start();
        }
        setControlsVisible(true);
    }

    private void exitWindowFullscreen() {
        Activity activity = findActivity(getContext());
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (normalParent != null) {
            normalParent.addView(this, Math.min(normalIndex, normalParent.getChildCount()), normalParams);
        }
        normalParent = null;
        normalParams = null;
        fullscreen = false;
        locked = false;
        lockButton.setImageResource(android.R.drawable.ic_lock_idle_lock);
        if (fullscreenPlayer != null && fullscreenPlayer.get() == this) {
            fullscreenPlayer = null;
        }
        animate().cancel();
        setScaleX(1f);
        setScaleY(1f);
        setAlpha(1f);
        if (activity != null) {
            if (hidActionBar) {
                if (activity instanceof AppCompatActivity) {
                    ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
                    if (bar != null) {
                        bar.show();
                    }
                } else if (activity.getActionBar() != null) {
                    activity.getActionBar().show();
                }
            }
            if (hidStatusBar) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            if (activity.getRequestedOrientation() != normalOrientation) {
                activity.setRequestedOrientation(normalOrientation);
            }
        }
        hidActionBar = false;
        hidStatusBar = false;
        setControlsVisible(true);
    }

    /** Takes a player in this activity out of window full screen; true when there was one. */
    public static boolean backFromWindowFull(Context context) {
        StandardGSYVideoPlayer player = fullscreenPlayer == null ? null : fullscreenPlayer.get();
        if (player == null || !player.fullscreen || findActivity(player.getContext()) != findActivity(context)) {
            return false;
        }
        player.exitWindowFullscreen();
        return true;
    }
}
