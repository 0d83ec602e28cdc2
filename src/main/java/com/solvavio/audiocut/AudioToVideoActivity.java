/*
 * Turns an audio file into an MP4 with a rendered cover. The screen previews four cover templates
 * that the user cycles with horizontal swipes, and lets the user crop a custom image per template,
 * pick one of five output ratios and toggle waveform and file-name overlays. An export passes the
 * login, membership and daily-quota gates in checkExportPermission and transcodes non-mp3 audio
 * with FFmpeg. It then renders either one JPEG cover or a 12 fps frame sequence on a background
 * executor and runs the built FFmpeg command from the UI thread, followed by a second FFmpeg pass
 * into the video directory. Cover frames, static covers and cropped images collect in tempFiles
 * and are deleted in onDestroy, while the destroyed flag makes late background results skip the
 * UI.
 */
package com.solvavio.audiocut;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hjq.toast.ToastUtils;
import com.solvavio.adapter.PopupWindowAdapter;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.bean.AudioWaveformData;
import com.solvavio.bean.CoverForegroundBean;
import com.solvavio.bean.CoverRenderConfig;
import com.solvavio.bean.PopupWindowBean;
import com.solvavio.bean.VideoImageScaleSizeBean;
import com.solvavio.util.FileUtils;
import com.widget.videoview.AudioVideoCoverPreviewView;
import com.yx.activitys.YXBasePayActivity;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.callback.StatusCallback;
import app.callback.TaskCallback;
import dialog.MessageDialog;
import app.media.AssetCopier;
import app.media.CoverRenderer;
import app.media.CrashHandler;
import app.media.MediaFileUtils;
import app.media.MediaUtils;
import app.popup.TitledListPopup;

/**
 * 音频转视频：
 * 1、滑动预览切换封面模板，可自选封面图片和输出比例；
 * 2、用FFmpeg把封面和音频合成视频并导出。
 */
public class AudioToVideoActivity extends YXBasePayActivity {
    /**
     * Request codes for startActivityForResult: RESULT_PHOTO for the image picker and
     * RESULT_CUT_PHOTO for the crop screen; onActivityResult dispatches on them.
     */
    private static final int RESULT_CUT_PHOTO = 10006;
    private static final int RESULT_PHOTO = 10005;
    /**
     * Frames per second of the animated cover, used both for the time each frame is rendered at
     * and for FFmpeg's -framerate, so drawing and playback stay in step. Example: frame 5 is drawn
     * at round(5000 / 12) = 417 ms and shown at 5/12 s.
     */
    private static final int FRAME_RATE = 12;
    /**
     * Length in milliseconds of the slide animation when switching templates.
     */
    private static final int ANIMATION_DURATION = 180;

    /**
     * Current ratio and output size; starts as the 1:1 720x720 entry from initScaleSizes, is
     * replaced from the ratio popup and also sets the crop aspect in cropImage.
     */
    private VideoImageScaleSizeBean selectedScale;
    /**
     * Template shown in the preview and used for export; kept equal to
     * templates.get(selectedIndex).
     */
    private CoverForegroundBean selectedTemplate;
    AudioInfoBean audioInfo;
    /**
     * Path of the extracted default background; empty until initAssets runs, then used wherever a
     * template has no cover of its own.
     */
    private String defaultBackground = "";
    private String coverPath;
    /**
     * Parallel arrays indexed like templates: the cover path per template and whether that path
     * came from a user crop. Both are built in initCoverPaths and changed per index in
     * onActivityResult.
     */
    private String[] templatePaths;
    private boolean[] customCoverFlags;
    /**
     * Index shared by templates, templatePaths, customCoverFlags and the indicator dots;
     * selectTemplate changes it with wrap-around.
     */
    private int selectedIndex;
    /**
     * File the crop result is expected in; on Android 11 and above it is replaced by the file
     * behind the media store Uri once the crop returns.
     */
    private File cropFile;
    /**
     * Temporary files deleted in onDestroy; the render thread adds to it inside synchronized
     * (tempFiles).
     */
    List<File> tempFiles = new ArrayList<>();
    /**
     * One thread each keeps waveform decoding and cover rendering off the UI thread, and requests
     * of one kind run in the order submitted. Both executors are shut down in onDestroy.
     */
    private final ExecutorService waveformExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService renderExecutor = Executors.newSingleThreadExecutor();

    /**
     * Single progress dialog reused by showLoadingDialog and hidden by closeDialog.
     */
    MessageDialog loadingDialog;
    ImageView backButton;
    TextView titleView;
    Button exportButton;
    Button pickImageButton;
    Button ratioButton;
    CheckBox waveformCheckBox;
    CheckBox fileNameCheckBox;
    LinearLayout selectFileLayout;
    LinearLayout indicatorLayout;
    /**
     * Templates in swipe order; a position here is the same index as selectedIndex and the dot at
     * that position.
     */
    private final List<CoverForegroundBean> templates = new ArrayList<>();
    /**
     * Filled together in initScaleSizes, so a popup position indexes ratioItems and scaleSizes
     * alike.
     */
    List<PopupWindowBean> ratioItems;
    List<VideoImageScaleSizeBean> scaleSizes;
    /**
     * Kept in a field so the popup's item and close listeners can dismiss it.
     */
    TitledListPopup ratioPopup;
    AudioVideoCoverPreviewView previewView;

    // 触摸手势状态，用于区分横向滑动切换和正常点击/纵向滚动之间的差异。
    private float touchStartX;
    private float touchStartY;
    /**
     * True while the slide animation runs; touch downs and swipes are ignored until
     * resetCoverPreview clears it.
     */
    private boolean animating;

    // 波形预览是异步加载的，这里跟踪最新请求，避免旧结果覆盖当前音频。
    private String waveformPath = "";
    /**
     * Set first in onDestroy and checked by applyWaveform and runRenderCommand, so results that
     * arrive after teardown are dropped.
     */
    private boolean destroyed;
    MyApplication app;
    /**
     * Set once the network time fetch succeeds, so a later export attempt on this screen goes
     * straight to the membership dialog instead of fetching again.
     */
    private boolean timeSynced;


    /**
     * Both checkbox listeners only refresh the preview; buildRenderConfig reads the checkbox state
     * again at export time, so nothing else needs updating.
     */
    private void onWaveformToggled(CompoundButton buttonView, boolean isChecked) {
        refreshPreview();
    }

    private void onFileNameToggled(CompoundButton buttonView, boolean isChecked) {
        refreshPreview();
    }

    /**
     * Runs on the UI thread, posted by loadWaveform; the path comparisons drop a result whose
     * request was superseded by a later startWaveformLoad or a changed audio path.
     */
    private void applyWaveform(String audioPath, AudioWaveformData waveformData) {
        // 仅在页面未销毁且预览仍对应当前音频文件时更新波形。
        if (!destroyed && previewView != null && audioInfo != null
                && TextUtils.equals(audioPath, waveformPath)
                && TextUtils.equals(audioPath, audioInfo.getPath())) {
            previewView.setWaveformData(waveformData);
        }
    }

    /**
     * Runs on waveformExecutor: decodes the waveform for the given path and duration, then posts
     * the result to the UI thread, where applyWaveform decides whether it still applies.
     */
    private void loadWaveform(String audioPath, long durationMs) {
        AudioWaveformData waveformData;
        try {
            waveformData = AudioWaveformData.fromAudioFile(audioPath, durationMs);
        } catch (Exception exception) {
            // 波形提取失败时使用占位线条，预览区域始终可用。
            waveformData = AudioWaveformData.createFallback(durationMs);
        }
        // Copied into a final local so the lambda can capture it.
        final AudioWaveformData finalWaveformData = waveformData;
        runOnUiThread(() -> applyWaveform(audioPath, finalWaveformData));
    }

    /**
     * Posted to the UI thread when a frame fails to render; makeAnimatedVideo has already written
     * the log entry.
     */
    private void onAnimatedCoverFailed() {
        closeDialog();
        showFailed("异常", "动态封面生成失败，错误日志已保存。");
    }

    /**
     * Runs on the UI thread, so the FFmpeg run is started from there rather than from the render
     * thread.
     */
    private void onAnimatedVideoReady(String[] command, String outputPath, CoverRenderConfig renderConfig) {
        runRenderCommand(command, outputPath, renderConfig);
    }

    private void onAnimatedError(Exception exception) {
        // 用户界面显示简洁提示，详细错误记录到日志文件便于排查。
        closeDialog();
        showFailed("异常", buildErrorMessage(exception.getMessage()));
    }

    /**
     * Runs on renderExecutor: renders the frames, builds the frame-sequence command and posts it
     * to the UI thread. The failure branch and the exception branch both log first and then post a
     * dialog. command stays null when the exception comes before it is built, and logExportError
     * then leaves out the command line.
     */
    private void makeAnimatedVideo(CoverRenderConfig renderConfig, String coverBaseName, String audioPath, String videoPath) {
        String[] command = null;
        try {
            boolean result = renderAnimatedFrames(renderConfig, coverBaseName);
            if (!result) {
                logExportError("render_animated_frames", "动态封面帧生成失败", null, renderConfig);
                runOnUiThread(this::onAnimatedCoverFailed);
                return;
            }

            // true selects the -framerate input form; the %03d pattern makes FFmpeg read the
            // numbered frames in index order.
            command = buildFfmpegCommand(audioPath, renderConfig, getFramePattern(coverBaseName), videoPath, true);
            final String[] finalCommand = command;
            runOnUiThread(() -> onAnimatedVideoReady(finalCommand, videoPath, renderConfig));
        } catch (Exception exception) {
            logExportException("make_animated_video_exception", exception, command, renderConfig);
            runOnUiThread(() -> onAnimatedError(exception));
        }
    }

    private void onStaticCoverFailed() {
        closeDialog();
        showFailed("异常", "封面生成失败，错误日志已保存。");
    }

    private void onStaticVideoReady(String[] command, String videoPath, CoverRenderConfig renderConfig) {
        runRenderCommand(command, videoPath, renderConfig);
    }

    private void onStaticError(Exception exception) {
        // 只反馈当前生成失败。
        closeDialog();
        showFailed("异常", buildErrorMessage(exception.getMessage()));
    }

    /**
     * Runs on renderExecutor: draws one cover JPEG, records it for deletion, builds a
     * looping-image command and posts it to the UI thread.
     */
    private void makeStaticVideo(CoverRenderConfig renderConfig, String coverPath, String audioPath, String videoPath) {
        String[] command = null;
        try {
            boolean result = CoverRenderer.saveStaticCover(renderConfig, coverPath);
            if (!result) {
                logExportError("render_cover", "封面生成失败", null, renderConfig);
                runOnUiThread(this::onStaticCoverFailed);
                return;
            }

            // The cover is registered only after saveStaticCover succeeds, and under the lock
            // because onDestroy iterates the same list.
            synchronized (tempFiles) {
                tempFiles.add(new File(coverPath));
            }
            command = buildFfmpegCommand(audioPath, renderConfig, coverPath, videoPath, false);
            final String[] finalCommand = command;
            runOnUiThread(() -> onStaticVideoReady(finalCommand, videoPath, renderConfig));
        } catch (Exception exception) {
            // 命令构造失败同样记录日志。
            logExportException("make_static_video_exception", exception, command, renderConfig);
            runOnUiThread(() -> onStaticError(exception));
        }
    }

    /**
     * End action of the slide animation, which ViewPropertyAnimator runs only when the animation
     * ends normally, not on cancel. It restores alpha and offset and clears animating so swipes
     * are accepted again.
     */
    private void resetCoverPreview() {
        previewView.setAlpha(1f);
        previewView.setTranslationX(0f);
        animating = false;
        previewView.invalidate();
    }

    /**
     * Returns the text unchanged when empty or within maxLength; otherwise keeps the first
     * maxLength characters and adds "...". Example: a 230-character reason with maxLength 220
     * becomes 223 characters.
     */
    private String ellipsize(String text, int maxLength) {
        if (TextUtils.isEmpty(text) || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength) + "...";
    }

    /**
     * Builds the five ratio choices; ratios[i] and outputs[i] belong together, with 720 on the
     * short side and 1280 or 960 on the long one. Example: entry 1 is 9:16 at 720x1280. Entry 0,
     * 1:1 at 720x720, is the default.
     */
    private void initScaleSizes() {
        int[][] ratios = {{1, 1}, {9, 16}, {16, 9}, {3, 4}, {4, 3}};
        int[][] outputs = {
                {720, 720}, {720, 1280}, {1280, 720}, {720, 960}, {960, 720}
        };
        ratioItems = new ArrayList<>();
        scaleSizes = new ArrayList<>();

        for (int i = 0; i < ratios.length; i++) {
            PopupWindowBean item = new PopupWindowBean(ratios[i][0] + ":" + ratios[i][1], "");
            ratioItems.add(item);
            VideoImageScaleSizeBean sizeBean = new VideoImageScaleSizeBean(
                    ratios[i][0], ratios[i][1], outputs[i][0], outputs[i][1]);
            scaleSizes.add(sizeBean);
        }
        selectedScale = scaleSizes.get(0);
    }

    /**
     * Gives each template its starting cover: the full-wave template uses its own wave image, the
     * others the default background, and none is flagged custom. It reads both templates and
     * defaultBackground, so it must run after initTemplates and initAssets.
     */
    private void initCoverPaths() {
        templatePaths = new String[templates.size()];
        customCoverFlags = new boolean[templates.size()];
        for (int i = 0; i < templates.size(); i++) {
            CoverForegroundBean template = templates.get(i);
            templatePaths[i] = template.getTemplateType() == CoverForegroundBean.TYPE_FULL_WAVE
                    ? template.getLocalPath()
                    : defaultBackground;
            customCoverFlags[i] = false;
        }
    }

    /**
     * Records the path as the latest request before submitting, so a slower decode for earlier
     * audio cannot overwrite this preview. Returns early until loadIntentData has set both the
     * audio and the view.
     */
    private void startWaveformLoad() {
        //波形加载耗时影响文件切换响应，所以放到线程池中
        if (audioInfo == null || previewView == null) {
            return;
        }

        final String audioPath = audioInfo.getPath();
        final long durationMs = audioInfo.getDuration();
        waveformPath = audioPath;
        // 先显示占位线条，解析完成前预览也能正常显示。
        previewView.setWaveformData(AudioWaveformData.createFallback(durationMs));
        waveformExecutor.execute(() -> loadWaveform(audioPath, durationMs));
    }

    /**
     * Templates that draw a foreground subject, meaning both vinyl types and the big headphone,
     * export as an animated frame sequence; any other template, and null, takes the static path.
     */
    private boolean isForegroundTemplate(CoverForegroundBean template) {
        if (template == null) {
            return false;
        }
        return isVinylTemplate(template) || template.getTemplateType() == CoverForegroundBean.TYPE_BIG_HEADPHONE;
    }

    /**
     * An index out of range or arrays not yet built count as no custom cover.
     */
    private boolean hasCustomCover() {
        //自定义封面时返回true，否则返回false
        if (customCoverFlags != null && selectedIndex >= 0 && selectedIndex < customCoverFlags.length) {
            return customCoverFlags[selectedIndex];
        }
        return false;
    }

    private boolean isVinylTemplate(CoverForegroundBean template) {
        if (template == null) {
            return false;
        }
        return template.getTemplateType() == CoverForegroundBean.TYPE_SMALL_RECORD
                || template.getTemplateType() == CoverForegroundBean.TYPE_BIG_RECORD;
    }

    /**
     * Frame file names carry the current time, so each export writes a fresh set, while the
     * intermediate video path is fixed per audio name in the temp directory.
     */
    private void exportAnimatedCover(CoverRenderConfig renderConfig) {
        final String audioPath = audioInfo.getPath();
        final String rootName = audioInfo.getDisplayNameNoSuffix();
        final String coverBaseName = rootName + "_cover_" + System.currentTimeMillis();
        final String videoPath = FileUtils.resolveFilePath(MyApplication.tempDir, rootName + "_1.mp4");

        // 把 final 变量传给子线程，确保线程执行时不受主线程修改的影响。
        renderExecutor.execute(() -> makeAnimatedVideo(renderConfig, coverBaseName, audioPath, videoPath));
    }

    /**
     * The static cover and the intermediate video both use names derived only from the audio name,
     * so repeated exports of the same audio reuse the same paths.
     */
    private void exportStaticCover(CoverRenderConfig renderConfig) {
        final String audioPath = audioInfo.getPath();
        final String rootName = audioInfo.getDisplayNameNoSuffix();
        final String videoPath = FileUtils.resolveFilePath(MyApplication.tempDir, rootName + "_1.mp4");
        final String coverPath = FileUtils.resolveFilePath(MyApplication.tempDir, rootName + "_cover.jpg");

        // 封面图片生成和 FFmpeg 命令构造放到线程池中执行，避免阻塞主线程。
        renderExecutor.execute(() -> makeStaticVideo(renderConfig, coverPath, audioPath, videoPath));
    }

    /**
     * Adds one key=value line per render setting to the error log; template fields appear only
     * when a template is set.
     */
    private void appendRenderConfig(StringBuilder logBuilder, CoverRenderConfig renderConfig) {
        if (renderConfig == null) {
            logBuilder.append("renderConfig=null\n");
            return;
        }

        CoverForegroundBean template = renderConfig.getTemplate();
        logBuilder.append("output=").append(renderConfig.getOutputWidth())
                .append('x').append(renderConfig.getOutputHeight()).append('\n');
        logBuilder.append("showWaveform=").append(renderConfig.isShowWaveform()).append('\n');
        logBuilder.append("showFileName=").append(renderConfig.isShowFileName()).append('\n');
        logBuilder.append("background=").append(renderConfig.getBackgroundPath()).append('\n');
        if (template != null) {
            logBuilder.append("templateType=").append(template.getTemplateType()).append('\n');
            logBuilder.append("templateName=").append(template.getName()).append('\n');
            logBuilder.append("templateAsset=").append(template.getAssetName()).append('\n');
            logBuilder.append("subjectSize=").append(template.getSubjectSizePx()).append('\n');
        }
    }

    /**
     * Renders frames 0 to frameCount - 1, frame i at i / FRAME_RATE seconds. It returns false at
     * the first failed frame, leaving the frames already written in tempFiles for cleanup.
     * Example: 3 s audio gives 42 frames, the last at round(41000 / 12) = 3417 ms.
     */
    private boolean renderAnimatedFrames(CoverRenderConfig renderConfig, String coverBaseName) {
        //渲染动态封面
        int frameCount = getFrameCount();
        for (int i = 0; i < frameCount; i++) {
            long timeMs = Math.round(i * 1000f / FRAME_RATE);
            String framePath = formatFramePath(coverBaseName, i);
            boolean ok = CoverRenderer.saveCoverAtTime(renderConfig, framePath, timeMs);
            if (!ok) {
                return false;
            }
            synchronized (tempFiles) {
                tempFiles.add(new File(framePath));
            }
        }
        return true;
    }

    /**
     * Fixed user message plus an optional summary of the reason cut to 220 characters; when
     * FileUtils.isNotEmpty rejects the reason, only the fixed text remains.
     */
    private String buildErrorMessage(String reason) {
        StringBuilder message = new StringBuilder();
        message.append("视频生成失败，错误日志已保存，可在设置/更多页面发送错误日志。");
        if (FileUtils.isNotEmpty(reason)) {
            message.append("\n\n错误摘要：").append(ellipsize(reason, 220));
        }
        return message.toString();
    }

    /**
     * Covers the total duration plus 500 ms, rounded up to whole frames and at least one. Example:
     * 3000 ms gives ceil(3500 * 12 / 1000) = 42 frames; audio under 1.8 s is raised to 1800 ms and
     * gives ceil(27.6) = 28.
     */
    private int getFrameCount() {
        long totalDurationMs = getTotalDuration() + 500;
        return Math.max(1, (int) Math.ceil(totalDurationMs * FRAME_RATE / 1000d));
    }

    /**
     * Cover for the selected template. It falls back to defaultBackground when the arrays are not
     * built, the index is out of range or the stored entry is empty.
     */
    private String getCurrentCoverPath() {
        return templatePaths != null && selectedIndex >= 0 && selectedIndex < templatePaths.length
                ? (FileUtils.isNotEmpty(templatePaths[selectedIndex]) ? templatePaths[selectedIndex] : defaultBackground)
                : defaultBackground;
    }

    /**
     * A literal % in the base name is doubled so that it survives both String.format and FFmpeg's
     * image-sequence pattern, leaving %03d as the only placeholder. Example: base "a%b_cover_1"
     * becomes "a%%b_cover_1_cover_frame_%03d.jpg".
     */
    private String getFramePattern(String coverBaseName) {
        return FileUtils.resolveFilePath(MyApplication.tempDir, coverBaseName.replace("%", "%%") + "_cover_frame_%03d.jpg");
    }

    /**
     * The same pattern filled with one index, so the written names match what FFmpeg reads: frame
     * 7 becomes ..._cover_frame_007.jpg. Locale.US keeps the digits ASCII.
     */
    private String formatFramePath(String coverBaseName, int frameIndex) {
        return String.format(Locale.US, getFramePattern(coverBaseName), frameIndex);
    }

    /**
     * Input 0 is the cover, either a frame sequence or one looped image, and input 1 is the audio;
     * the filter graph and -map arguments refer to them by these indices, so their order must not
     * change. -t ends the output at getTotalDuration, which is also what stops the endless -loop 1
     * image stream.
     */
    private String[] buildFfmpegCommand(String audioPath, CoverRenderConfig renderConfig, String coverSource, String outputPath, boolean animated) {
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        if (animated) {
            cmdlist.append("-framerate");
            cmdlist.append(String.valueOf(FRAME_RATE));
        } else {
            // 静态封面单帧循环。
            cmdlist.append("-loop");
            cmdlist.append("1");
        }
        // 输入输出
        cmdlist.append("-i");
        cmdlist.append(coverSource);
        cmdlist.append("-i");
        cmdlist.append(audioPath);
        // 滤镜
        if (renderConfig.isShowWaveform()) {
            cmdlist.append("-filter_complex");
            cmdlist.append(buildWaveformFilter(renderConfig));
            cmdlist.append("-map");
            cmdlist.append("[v]");
        }else {
            cmdlist.append("-map");
            cmdlist.append("0:v");
        }
        cmdlist.append("-map");
        cmdlist.append("1:a");
        // 压缩
        cmdlist.append("-preset");
        cmdlist.append("veryfast");
        cmdlist.append("-movflags");
        cmdlist.append("+faststart");
        // The audio stream is copied without re-encoding, and startExportFlow makes sure it is mp3
        // before this point.
        cmdlist.append("-acodec");
        cmdlist.append("copy");
        cmdlist.append("-vcodec");
        cmdlist.append("libx264");
        cmdlist.append("-pix_fmt");
        cmdlist.append("yuv420p");
        cmdlist.append("-t");
        // Example: audio under 1.8 s gives "-t 1.800".
        cmdlist.append(formatSeconds(getTotalDuration()));
        cmdlist.append(outputPath);
        return cmdlist.build();
    }

    /**
     * Builds a transparent strip of output width and waveform height with a 2 px centre line,
     * draws the audio on it as mono peak-to-peak waves at 8 fps with black keyed out, then
     * overlays the strip on the cover starting at 0.69 of its height and outputs yuv420p as [v].
     * eof_action=pass lets the cover continue if the wave stream ends first. The strip is at least
     * 56 px high.
     */
    private String buildWaveformFilter(CoverRenderConfig renderConfig) {
        int waveformHeight = Math.max(56, renderConfig.getWaveformHeight());
        String waveColor = toHexColor(renderConfig.getWaveformColor());
        return "color=c=black@0.0:s="
                + renderConfig.getOutputWidth() + "x" + waveformHeight
                + ":r=8"
                + ",format=rgba,drawbox=x=0:y=(ih-2)/2:w=iw:h=2:color="
                + waveColor + "@0.68:t=fill[waveBase];"
                + "[1:a]aformat=channel_layouts=mono,aresample=4000,volume=0.45,showwaves=s="
                + renderConfig.getOutputWidth() + "x" + waveformHeight
                + ":mode=p2p:colors=" + waveColor + ":rate=8:scale=lin,format=rgba,"
                + "colorkey=0x000000:0.08:0.0[waveRaw];"
                + "[waveBase][waveRaw]overlay=0:0:eof_action=pass[wave];"
                + "[0:v][wave]overlay=0:H*0.69:eof_action=pass,format=yuv420p[v]";
    }

    /**
     * The longer of the bean's duration and the duration MediaUtils reads from the file metadata,
     * with 1800 ms as the floor; with no audio both count as 0, giving 1800.
     */
    private long getTotalDuration() {
        long audioDuration = audioInfo == null ? 0 : audioInfo.getDuration();
        long metadataDuration = audioInfo == null ? 0 : MediaUtils.getMetadataDuration(audioInfo.getPath());
        return Math.max(1800, Math.max(audioDuration, metadataDuration));
    }

    /**
     * Drops the alpha byte and formats the RGB part for FFmpeg colour options; Color.WHITE gives
     * "0xFFFFFF".
     */
    private String toHexColor(int color) {
        return String.format("0x%06X", color & 0xFFFFFF);
    }

    /**
     * Returns true only when every gate passes. Every other branch starts an asynchronous step or
     * shows a dialog and returns false, so the user has to press export again, except after login
     * preparation, where handler message 1 retries the export.
     */
    private boolean checkExportPermission() {
        if (!MyApplication.loginPrepared) {
            // 登录准备未完成时，先完成准备再重新发起导出。
            showLoadingDialog("登录准备中。。", false);
            app.fetchAppConfig(loginListener);
            return false;
        } else if (!app.isLoggedIn()) {
            app.loginByThirdParty(this, loginFlowListener);
            return false;
        } else if (app.isPayEnabledForNonVip()) {
            // 会员功能限制时提示开通会员，停止导出。
            showVipDialog();
            return false;
        } else if (app.isSaveLimitReached()) {
            // When the save limit is hit and isToday does not hold, the network time is fetched on
            // a plain thread first, and messages 3 and 4 only tell the user to retry. Once synced,
            // or when isToday holds, the membership dialog is shown instead.
            if (!timeSynced && !app.isToday()) {
                showLoadingDialog("时间数据更新中。。", false);
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        long delayResult = FileUtils.fetchNetworkTime("http://www.baidu.com");
                        if (delayResult != 0) {
                            // The thread writes serverTime and timeSynced itself and reaches the
                            // UI only through the handler.
                            MyApplication.serverTime = delayResult;
                            timeSynced = true;
                            handler.sendEmptyMessage(3);
                        } else {
                            // 连接网络出错。
                            handler.sendEmptyMessage(4);
                        }
                    }
                }.start();
            } else {
                showMembershipDialog();
            }
            return false;
        }
        return true;
    }

    /**
     * Joins the parts with single spaces for the log; parts containing spaces are not quoted.
     */
    private String joinCommand(String[] command) {
        StringBuilder builder = new StringBuilder();
        for (String part : command) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Turns the stack trace into text so it goes through the same log path as plain error
     * messages.
     */
    private void logExportException(String stage, Exception exception, String[] command, CoverRenderConfig renderConfig) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        exception.printStackTrace(printWriter);
        printWriter.close();
        logExportError(stage, stringWriter.toString(), command, renderConfig);
    }

    /**
     * Writes one block per failure through CrashHandler.saveLogText: stage tag, time, audio
     * details when known, render settings, the joined command when one was built, and the message
     * or "empty".
     */
    private void logExportError(String stage, String message, String[] command, CoverRenderConfig renderConfig) {
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("\n\n-- AudioToVideo Export Error --\n");
        logBuilder.append("time=").append(new Date()).append('\n');
        logBuilder.append("stage=").append(stage).append('\n');
        if (audioInfo != null) {
            logBuilder.append("audio=").append(audioInfo.getPath()).append('\n');
            logBuilder.append("suffix=").append(audioInfo.getSuffix()).append('\n');
            logBuilder.append("duration=").append(audioInfo.getDuration()).append('\n');
        }
        appendRenderConfig(logBuilder, renderConfig);
        if (command != null) {
            logBuilder.append("command=").append(joinCommand(command)).append('\n');
        }
        logBuilder.append("message=").append(FileUtils.isNotEmpty(message) ? message : "empty").append('\n');
        CrashHandler.getInstance().saveLogText(logBuilder.toString());
    }

    /**
     * Milliseconds as seconds with three decimals in Locale.US, so the separator is a dot for
     * FFmpeg. Example: 95250 gives "95.250".
     */
    private String formatSeconds(long millis) {
        return String.format(Locale.US, "%.3f", millis / 1000d);
    }

    /**
     * The local path points at the file initAssets extracts into resourceDir; only the full-wave
     * template uses this path directly as its cover.
     */
    private CoverForegroundBean createTemplate(String name, String asset, int type, int subjectSize) {
        CoverForegroundBean template = new CoverForegroundBean(name, asset, type, subjectSize);
        template.setLocalPath(FileUtils.resolveFilePath(MyApplication.resourceDir, asset));
        return template;
    }

    /**
     * Mp3 audio goes straight to cover export. Any other suffix is first transcoded by
     * convertAudio, whose success path calls exportCover itself.
     */
    private void startExportFlow() {
        if (audioInfo == null) {
            showFailed("异常", "音频信息获取失败");
            return;
        }
        if ("mp3".equals(audioInfo.getSuffix())) {
            exportCover();
        } else {
            convertAudio("mp3");
        }
    }

    /**
     * Snapshot of the current choices for one export. Without a scale it uses 720x720. The
     * waveform height is an eighth of the output height with a 64 px floor, so 720 gives 90 and
     * 1280 gives 160. A missing checkbox counts as checked, matching refreshPreview.
     */
    private CoverRenderConfig buildRenderConfig() {
        int outputWidth = selectedScale != null ? selectedScale.getOutputX() : 720;
        int outputHeight = selectedScale != null ? selectedScale.getOutputY() : 720;
        int waveformHeight = Math.max(64, outputHeight / 8);
        // 构建渲染配置
        return new CoverRenderConfig(
                getCurrentCoverPath(),
                selectedTemplate,
                hasCustomCover(),
                outputWidth,
                outputHeight,
                waveformHeight,
                fileNameCheckBox == null || fileNameCheckBox.isChecked(),
                waveformCheckBox == null || waveformCheckBox.isChecked(),
                audioInfo.getDisplayNameNoSuffix(),
                Color.WHITE,
                Color.WHITE
        );
    }

    /**
     * Reached from posted callbacks, so it checks destroyed first. onFinish checks the output file
     * itself and sends a missing or empty file through onError, so logging and the failure dialog
     * happen in one place; success chains into exportVideo.
     */
    private void runRenderCommand(String[] command, String outputPath, CoverRenderConfig renderConfig) {
        // 执行ffmpeg命令
        if (destroyed) {
            return;
        }
        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(command)
                .subscribe(new RxFFmpegSubscriber() {
                    @Override
                    public void onFinish() {
                        File videoFile = new File(outputPath);
                        if (!videoFile.exists() || videoFile.length() <= 0) {
                            onError("输出文件为空: " + outputPath);
                            return;
                        }
                        // Closed before exportVideo opens its own progress dialog.
                        closeDialog();
                        exportVideo(outputPath, "mp4");
                    }

                    @Override
                    public void onProgress(int progress, long progressTime) {
                    }

                    @Override
                    public void onCancel() {
                        closeDialog();
                        // A cancel is only logged; the user gets no dialog.
                        logExportError("make_video_cancel", "用户或系统取消导出", command, renderConfig);
                    }

                    @Override
                    public void onError(String message) {
                        //FFmpeg渲染异常
                        closeDialog();
                        logExportError("make_video_error", message, command, renderConfig);
                        showFailed("异常", buildErrorMessage(message));
                    }
                });
    }

    /**
     * Example: 7 dp at density 2.75 is 19.25, rounded to 19 px.
     */
    private int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Cancels any running slide, whose end action then does not run, and resets the view. It then
     * switches template, which refreshes the preview at once, shifts the view by 16% of its width
     * toward the side it came from and slides it back. Example: width 720 with direction 1 starts
     * it 115.2 px to the right. Math.max gives a width of at least 1 before layout. animating
     * stays true until resetCoverPreview.
     */
    private void animateTemplateSwitch(int direction) {
        if (previewView == null || templates.isEmpty()) {
            return;
        }

        animating = true;
        previewView.animate().cancel();
        previewView.setAlpha(1f);
        previewView.setTranslationX(0f);
        selectTemplate(direction);
        int width = Math.max(1, previewView.getWidth());
        // 新模板从另一侧轻移到位，避免切换时没有空间反馈。
        previewView.setTranslationX(direction * width * 0.16f);
        previewView.animate()
                .translationX(0f)
                .setDuration(ANIMATION_DURATION)
                .withEndAction(this::resetCoverPreview)
                .start();
    }

    /**
     * Pushes the current ratio, cover, title and waveform style into the preview and recolours the
     * dots; it does nothing until a template and a scale exist. An unchecked box hides the title
     * or waveform, and a missing box counts as checked.
     */
    private void refreshPreview() {
        if (previewView == null || selectedTemplate == null || selectedScale == null) {
            return;
        }
        previewView.setAspectRatio(selectedScale.getOutputX(), selectedScale.getOutputY());
        previewView.setCover(getCurrentCoverPath(), selectedTemplate, hasCustomCover());
        previewView.setTitle(fileNameCheckBox == null || fileNameCheckBox.isChecked(),
                audioInfo == null ? "" : audioInfo.getDisplayNameNoSuffix(), Color.WHITE);
        previewView.setWaveformStyle(waveformCheckBox == null || waveformCheckBox.isChecked(), Color.WHITE);
        updateIndicators();
    }

    /**
     * Adds one 7 dp dot with 4 dp side margins per template, then colours them through
     * updateIndicators.
     */
    private void buildIndicators() {
        // 每个模板对应一个指示点。
        if (indicatorLayout == null) {
            return;
        }
        indicatorLayout.removeAllViews();
        for (int i = 0; i < templates.size(); i++) {
            View indicator = new View(this);
            int size = dpToPx(7f);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.leftMargin = dpToPx(4f);
            params.rightMargin = dpToPx(4f);
            indicatorLayout.addView(indicator, params);
        }
        updateIndicators();
    }

    /**
     * Child i of the layout is the dot for template i, so the white dot follows selectedIndex.
     */
    private void updateIndicators() {
        if (indicatorLayout == null) {
            return;
        }
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            indicatorLayout.getChildAt(i).setBackground(createIndicatorDrawable(i == selectedIndex));
        }
    }

    private void bindTouchListener() {
        previewView.setOnTouchListener((v, event) -> handleTouch(v, event));
    }

    /**
     * Returns true for every action so the preview keeps the whole gesture. A down during the
     * slide animation is consumed without recording a new start point.
     */
    private boolean handleTouch(View v, MotionEvent event) {
        // 横向滑动切换模板。
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (animating) {
                    return true;
                }
                touchStartX = event.getX();
                touchStartY = event.getY();
                // 按下时禁止父布局拦截事件，保证滑动交给预览处理。
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cancel is handled like up, so a gesture the system takes over can still count as
                // a swipe.
                float dx = event.getX() - touchStartX;
                float dy = event.getY() - touchStartY;
                handleSwipe(dx, dy);
                // Hands interception back to the parent once the gesture ends.
                v.getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return true;
        }
    }

    /**
     * A swipe needs at least 48 dp of horizontal travel and at least 1.2 times the vertical
     * travel. Example: at density 2 the threshold is 96 px; dx = -120, dy = 50 passes (120 >= 96
     * and 120 >= 60) and, being leftward, moves to the next template, while dx = 100, dy = 90
     * fails because 100 < 108.
     */
    private void handleSwipe(float dx, float dy) {
        if (templates.isEmpty() || animating) {
            return;
        }

        float touchDistance = 48 * getResources().getDisplayMetrics().density;
        if (Math.abs(dx) < touchDistance || Math.abs(dx) < Math.abs(dy) * 1.2f) {
            return;
        }

        int direction = dx < 0 ? 1 : -1;
        animateTemplateSwitch(direction);
    }

    private void selectTemplate(int direction) {
        // 根据滑动方向切换模板
        selectedIndex = (selectedIndex + direction + templates.size()) % templates.size();
        selectedTemplate = templates.get(selectedIndex);
        refreshPreview();
    }

    /**
     * Error dialog with one confirm button; tapping outside also closes it.
     */
    public void showFailed(String title, String message) {
        Dialog dialog = new MessageDialog(this, MessageDialog.ERROR_TYPE).
                setTitleText(title).setContentText(message).setConfirmText("确定").
                setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dlg) {
                        dlg.dismiss();
                    }
                });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Dismisses any open progress dialog before creating a new one, so closeDialog and the
     * progress callbacks act on the latest one. Cancelable is applied after show.
     */
    public void showLoadingDialog(String message, boolean cancelable) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new MessageDialog(this, MessageDialog.PROGRESS_TYPE)
                .setTitleText(message);
        loadingDialog.show();
        loadingDialog.setCancelable(cancelable);
    }

    /**
     * Transcodes the current audio with libmp3lame into tempDir as the display name plus the
     * suffix. On success the bean is switched to the new file's path, suffix and size, so cover
     * export and command building read the mp3. A missing or empty output is handled as an error,
     * which deletes it.
     */
    public void convertAudio(String suffix) {
        // ffmpeg音频转码，非mp3格式音频转码为mp3格式
        showLoadingDialog("音频预处理中", false);
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-i");
        cmdlist.append(audioInfo.getPath());
        final String outputFileName = audioInfo.getDisplayNameNoSuffix() + "." + suffix;
        final String outputPath = FileUtils.resolveFilePath(MyApplication.tempDir, outputFileName);
        cmdlist.append("-acodec");
        cmdlist.append("libmp3lame");
        cmdlist.append(outputPath);

        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(cmdlist.build())
                .subscribe(new RxFFmpegSubscriber() {
                    @Override
                    public void onError(String message) {
                        // 出错时清理半成品输出文件，避免临时目录里堆积坏文件。
                        closeDialog();
                        showFailed("异常", "解析失败，请尝试转换文件格式为mp3文件再试");
                        FileUtils.deleteFile(outputPath);
                    }

                    @Override
                    public void onFinish() {
                        File result = new File(outputPath);
                        if (result.exists() && result.length() > 0) {
                            closeDialog();
                            // After this swap, a waveform decode still pending for the old path no
                            // longer matches audioInfo, so applyWaveform drops it and the fallback
                            // lines remain.
                            audioInfo.setPath(outputPath);
                            audioInfo.setSuffix(suffix);
                            audioInfo.setSize(result.length());
                            exportCover();
                        } else {
                            onError("");
                        }
                    }

                    @Override
                    public void onProgress(int progress, long progressTime) {
                        // 只有转码弹窗仍打开时才更新进度。
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.setContentText(progress + "%");
                        }
                    }

                    @Override
                    public void onCancel() {
                        closeDialog();
                        FileUtils.deleteFile(outputPath);
                    }
                });
    }

    /**
     * Does nothing when no progress dialog is showing.
     */
    public void closeDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }


    /**
     * Second FFmpeg pass that writes the intermediate MP4 into videoDir under the name from
     * MyApplication.buildUniqueFileName. Only the input and output paths are given, so FFmpeg
     * picks its defaults for the container. Partial output is deleted on error or cancel.
     */
    public void exportVideo(String path, String suffix) {
        showLoadingDialog("视频优化处理中", false);
        final RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-i");
        cmdlist.append(path);
        final String fileName = MyApplication.buildUniqueFileName(audioInfo.getDisplayNameNoSuffix(), suffix);
        final String outputPath = FileUtils.resolveFilePath(MyApplication.videoDir, fileName);
        cmdlist.append(outputPath);

        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(cmdlist.build())
                .subscribe(new RxFFmpegSubscriber() {
                    @Override
                    public void onError(String message) {
                        closeDialog();
                        showFailed("异常", "视频转换失败");
                        FileUtils.deleteFile(outputPath);
                    }

                    @Override
                    public void onFinish() {
                        // 视频导出成功后关闭弹窗并更新保存统计。
                        closeDialog();
                        // The media scan makes the new file visible to apps that read the media
                        // store.
                        MediaScannerConnection.scanFile(AudioToVideoActivity.this, new String[]{outputPath}, null, null);
                        //因为未登陆的情况进入不了这里，所以这一定是登陆用户的操作，只要有成功的操作，就改变fileSaved为true
                        MyApplication.showVideoTab = true;
                        //如果不是vip，那就saveTime+1
                        if (!app.isVip()) {
                            //保存一次
                            app.saveDailyFreeCount();
                        }
                        // Finishing leads to onDestroy, which deletes the collected temporary
                        // files.
                        finish();
                    }

                    @Override
                    public void onProgress(int progress, long progressTime) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.setContentText(progress + "%");
                        }
                    }

                    @Override
                    public void onCancel() {
                        closeDialog();
                        FileUtils.deleteFile(outputPath);
                    }
                });
    }

    /**
     * The close listener dismisses through the ratioPopup field, which the assignment here sets
     * before any click can arrive.
     */
    public void showRatioPopup(View parent, List<PopupWindowBean> popWinList, String info, PopupWindowAdapter.PopupItemClickListener listener) {
        ratioPopup = new TitledListPopup(AudioToVideoActivity.this, listener, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratioPopup.dismiss();
            }
        }, info, popWinList);
        ratioPopup.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Opens the progress dialog that stays up through background rendering; runRenderCommand or
     * the failure handlers close it. It touches views and reads the checkboxes, so it runs on the
     * UI thread.
     */
    public void exportCover() {
        showLoadingDialog("生成中。。", false);
        CoverRenderConfig renderConfig = buildRenderConfig();
        // 动态与静态封面走不同的生成流程。
        if (isForegroundTemplate(renderConfig.getTemplate())) {
            exportAnimatedCover(renderConfig);
            return;
        }
        exportStaticCover(renderConfig);
    }

    /**
     * Shown when paid features are locked for non-VIP users; confirm opens PayActivity and cancel
     * only closes the dialog. The icon is set after show.
     */
    public void showVipDialog() {
        MessageDialog dialog = new MessageDialog(this, MessageDialog.CUSTOM_IMAGE_TYPE)
                .setTitleText("会员权益").setContentText("视频生成是会员功能，开通会员后可使用音频转视频功能。").setConfirmText("开通")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dlg) {
                        Intent it = new Intent(AudioToVideoActivity.this, PayActivity.class);
                        startActivity(it);
                        dlg.dismiss();
                    }
                }).setCancelText("取消").setCancelClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dlg) {
                        dlg.dismiss();
                    }
                });
        dialog.setStyle(R.style.custom_dialog);
        // 外部的点击取消
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // 对话框图标
        dialog.setCustomImage(R.drawable.icon_dialog_member);
    }

    /**
     * Daily quota message with the limit from MyApplication.getSaveCountLimit; the buttons work as
     * in showVipDialog.
     */
    public void showMembershipDialog() {
        String message = "普通用户一天只能免费保存" + MyApplication.getSaveCountLimit() + "次，开通会员后解除限制。";
        MessageDialog dialog = new MessageDialog(this, MessageDialog.CUSTOM_IMAGE_TYPE)
                .setTitleText("会员权益").setContentText(message).setConfirmText("确定")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dlg) {
                        Intent it = new Intent(AudioToVideoActivity.this, PayActivity.class);
                        startActivity(it);
                        dlg.dismiss();
                    }
                }).setCancelText("取消").setCancelClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dlg) {
                        dlg.dismiss();
                    }
                });
        dialog.setStyle(R.style.custom_dialog);
        // 外部的点击取消
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // 对话框图标
        dialog.setCustomImage(R.drawable.icon_dialog_member);
    }

    /**
     * A picker result goes on to the crop screen. A crop result becomes the cover of the selected
     * template only and is flagged custom, so the preview and export treat it that way. The file
     * is added to tempFiles, so it is deleted with the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESULT_PHOTO && resultCode == Activity.RESULT_OK && data != null) {
            cropImage(data.getData());
        } else if (requestCode == RESULT_CUT_PHOTO && resultCode == Activity.RESULT_OK) {
            if (cropFile != null && cropFile.getAbsolutePath() != null) {
                // Android 11 及以上，裁剪结果写入插入媒体库的Uri，需要从该Uri取回文件
                if (android.os.Build.VERSION.SDK_INT >= 30) {
                    if (MediaFileUtils.insertedImageUri != null) {
                        cropFile = MediaFileUtils.getFileFromUri(this, MediaFileUtils.insertedImageUri);
                    }
                }
                if (cropFile != null && cropFile.exists()) {
                    tempFiles.add(cropFile);
                    coverPath = cropFile.getAbsolutePath();
                    if (templatePaths != null && selectedIndex >= 0 && selectedIndex < templatePaths.length) {
                        templatePaths[selectedIndex] = coverPath;
                        customCoverFlags[selectedIndex] = true;
                    }
                    refreshPreview();
                }
            }
        }
    }

    /**
     * The order here is the swipe order and the dot order, and index 0, the small vinyl, is the
     * default. The two vinyl templates share one image and differ in type and subject size; the
     * full-wave template has subject size 0.
     */
    private void initTemplates() {
        templates.clear();
        templates.add(createTemplate("小唱片", "cover_foreground_vinyl.png", CoverForegroundBean.TYPE_SMALL_RECORD, 480));
        templates.add(createTemplate("大唱片", "cover_foreground_vinyl.png", CoverForegroundBean.TYPE_BIG_RECORD, 395));
        templates.add(createTemplate("大耳机", "cover_foreground_headphone.png", CoverForegroundBean.TYPE_BIG_HEADPHONE, 416));
        templates.add(createTemplate("音乐封面", "cover_template_wave.jpg", CoverForegroundBean.TYPE_FULL_WAVE, 0));
    }

    /**
     * Copies a raw resource into resourceDir in 8 KB chunks and skips the copy when the file
     * exists and overwrite is false. Failures are only printed, and the path is returned either
     * way.
     */
    private String copyRawResource(String assetName, int rawResId, boolean overwrite) {
        String outputPath = FileUtils.resolveFilePath(MyApplication.resourceDir, assetName);
        if (!overwrite && FileUtils.fileExists(outputPath)) {
            return outputPath;
        }
        File outputFile = new File(outputPath);
        File parent = outputFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        try (InputStream inputStream = getResources().openRawResource(rawResId);
             FileOutputStream outputStream = new FileOutputStream(outputFile)) {
            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputPath;
    }

    /**
     * The default background is extracted only when missing, while the three template images are
     * rewritten on each entry. The vinyl image comes from a resource through copyRawResource, the
     * other two from assets.
     */
    private void initAssets() {
        defaultBackground = getCachedAssetPath("bg_video.png");

        // 内置模板文件每次都覆盖写入资源目录
        copyRawResource("cover_foreground_vinyl.png", R.drawable.cover_foreground_vinyl, true);
        extractAsset("cover_foreground_headphone.png", true);
        extractAsset("cover_template_wave.jpg", true);
    }

    private String getCachedAssetPath(String assetName) {
        return extractAsset(assetName, false);
    }

    /**
     * overwrite forces a fresh copy; otherwise an existing file is reused. The target path is
     * returned whether or not a copy happened.
     */
    private String extractAsset(String assetName, boolean overwrite) {
        String outputPath = FileUtils.resolveFilePath(MyApplication.resourceDir, assetName);
        if (overwrite || !FileUtils.fileExists(outputPath)) {
            AssetCopier.getInstance(this).copyAssets(this, assetName, outputPath);
        }
        return outputPath;
    }

    /**
     * Oval dot, white when selected, otherwise the fixed unselected colour.
     */
    private GradientDrawable createIndicatorDrawable(boolean selected) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(selected ? Color.WHITE : Color.parseColor("#5F636D"));
        return drawable;
    }

    /**
     * Export entry point, also re-run by handler message 1 once login preparation completes.
     */
    private void onExportClicked() {
        // 校验导出权限后开始导出
        if (checkExportPermission()) {
            startExportFlow();
        }
    }

    /**
     * The five clickable views share clickListener, which tells them apart by comparing
     * references, so these fields must be set before any click.
     */
    public void bindViews() {
        backButton = findViewById(R.id.back_text_audiocut);
        selectFileLayout = findViewById(R.id.layout_header_select_file);
        titleView = findViewById(R.id.text_header_title);
        previewView = findViewById(R.id.view_cover_square);
        indicatorLayout = findViewById(R.id.layout_cover_indicators);
        exportButton = findViewById(R.id.button_export);
        pickImageButton = findViewById(R.id.button_pick_image);
        ratioButton = findViewById(R.id.button_ratio);
        waveformCheckBox = findViewById(R.id.checkbox_waveform);
        fileNameCheckBox = findViewById(R.id.checkbox_file_name);
        backButton.setOnClickListener(clickListener);
        exportButton.setOnClickListener(clickListener);
        selectFileLayout.setOnClickListener(clickListener);
        pickImageButton.setOnClickListener(clickListener);
        ratioButton.setOnClickListener(clickListener);
        waveformCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onWaveformToggled(buttonView, isChecked));
        fileNameCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onFileNameToggled(buttonView, isChecked));
    }

    /**
     * Asks for a crop that matches the selected ratio and output size, and launches nothing when
     * createImageFile fails. On API 30 and above the output goes to
     * MediaFileUtils.insertedImageUri, which onActivityResult reads back; below that it goes
     * straight to cropFile.
     */
    private void cropImage(Uri uri) {
        cropFile = MediaFileUtils.createImageFile(this, true);
        if (cropFile == null) {
            return;
        }
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", selectedScale.getAspectX());
        cropIntent.putExtra("aspectY", selectedScale.getAspectY());
        cropIntent.putExtra("outputX", selectedScale.getOutputX());
        cropIntent.putExtra("outputY", selectedScale.getOutputY());
        cropIntent.putExtra("scale ", true);
        cropIntent.putExtra("return-data", false);
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        cropIntent.setDataAndType(uri, "image/*");
        cropIntent.putExtra("noFaceDetection", true);
        // Android 11 及以上，裁剪结果写入插入媒体库的Uri
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, MediaFileUtils.insertedImageUri);
        } else {
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
        }
        startActivityForResult(cropIntent, RESULT_CUT_PHOTO);
    }

    /**
     * Login-preparation callback: failure posts message 2 (login failure dialog); completion marks
     * loginPrepared and posts 1, which retries the export.
     */
    StatusCallback loginListener = new StatusCallback() {

        @Override
        public void onFailure(String reason) {
            handler.sendEmptyMessage(2);
        }

        @Override
        public void onComplete() {
            MyApplication.loginPrepared = true;
            handler.sendEmptyMessage(1);
        }

    };

    /**
     * Third-party login callback relayed through handler: failure posts 6 with the reason, onStart
     * posts 5 (success toast) and onProgress posts 7 (account error dialog). onFinish and onCancel
     * update the UI directly.
     */
    TaskCallback loginFlowListener = new TaskCallback() {

        @Override
        public void onFailure(String reason) {
            Message message = new Message();
            message.what = 6;
            String failMessage = TextUtils.isEmpty(reason) ? "" : reason;
            message.obj = failMessage;
            handler.sendMessage(message);
        }

        @Override
        public void onStart() {
            handler.sendEmptyMessage(5);
        }

        @Override
        public void onProgress() {
            handler.sendEmptyMessage(7);
        }

        @Override
        public void onFinish() {
            showLoadingDialog("登录中。。", false);
        }

        @Override
        public void onCancel() {
            ToastUtils.show("请先登录");
        }
    };

    /**
     * Created on the main thread while the activity is constructed, so handleMessage runs there
     * and background threads and callbacks reach the UI through it. Every case closes the progress
     * dialog before showing its toast or dialog.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    closeDialog();
                    onExportClicked();
                    break;
                case 2:
                    closeDialog();
                    showFailed("登录失败", "保存文件之前需要先登录软件！");
                    break;
                case 3:
                    closeDialog();
                    ToastUtils.show("时间数据获取成功，请重试。");
                    break;
                case 4:
                    closeDialog();
                    ToastUtils.show("时间数据获取失败，网络异常。");
                    break;
                case 5:
                    closeDialog();
                    ToastUtils.show("登录成功！");
                    break;
                // An empty reason from loginFlowListener falls back to a generic server-failure
                // message.
                case 6:
                    String message;
                    if (msg.obj != null && FileUtils.isNotEmpty(String.valueOf(msg.obj))) {
                        message = String.valueOf(msg.obj);
                    } else {
                        message = "服务器获取失败，请稍后再试。";
                    }
                    closeDialog();
                    showFailed("登录失败", message);
                    break;
                case 7:
                    closeDialog();
                    showFailed("登录失败", "账号异常，请联系作者处理！");
                    break;
            }
        }
    };

    /**
     * Dispatches by comparing the clicked view with the bound fields.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                finish();
            } else if (v == exportButton) {
                onExportClicked();
            } else if (v == selectFileLayout) {
                // Opens the file picker, passing this class's name under "goto" and a title.
                Intent intent = new Intent(AudioToVideoActivity.this, SelectFileActivity.class);
                intent.putExtra("goto", AudioToVideoActivity.class.getName());
                intent.putExtra("title", "视频生成");
                startActivity(intent);
            } else if (v == pickImageButton) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, RESULT_PHOTO);
            } else if (v == ratioButton) {
                // The popup position indexes both scaleSizes and ratioItems, since initScaleSizes
                // filled them in the same order.
                PopupWindowAdapter.PopupItemClickListener popUpItemListener = new PopupWindowAdapter.PopupItemClickListener() {
                    @Override
                    public void onPopupItemClick(View v, int position) {
                        selectedScale = scaleSizes.get(position);
                        refreshPreview();
                        ratioButton.setText(ratioItems.get(position).getName());
                        ratioPopup.dismiss();
                    }
                };
                showRatioPopup(v, ratioItems, "选择封面保存比例（宽:高）", popUpItemListener);
            }
        }
    };

    /**
     * An AudioInfoBean arriving on an existing instance replaces the audio but keeps the
     * templates, ratio and custom covers; an intent without one changes nothing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        AudioInfoBean audioInfoBean = (AudioInfoBean) intent.getSerializableExtra("AudioInfoBean");
        if (audioInfoBean != null) {
            setAudioInfo(audioInfoBean);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = MyApplication.getInstance();
        setContentView(R.layout.activity_audio_to_video);
        bindViews();
        loadIntentData();
    }

    /**
     * destroyed is set first so callbacks arriving during teardown skip their work, and
     * shutdownNow interrupts running decode or render tasks. Temp files are deleted under the same
     * lock the render thread uses.
     */
    @Override
    protected void onDestroy() {
        destroyed = true;
        waveformExecutor.shutdownNow();
        renderExecutor.shutdownNow();
        if (previewView != null) {
            previewView.release();
        }
        super.onDestroy();
        synchronized (tempFiles) {
            if (tempFiles.size() > 0) {
                for (File file : tempFiles) {
                    FileUtils.deleteFile(file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Without audio only an error is shown and nothing else is set up. Otherwise order matters:
     * scales come before any preview, assets and templates before initCoverPaths, templates before
     * the dots, and selectedTemplate before refreshPreview, which does nothing without it.
     */
    public void loadIntentData() {
        audioInfo = (AudioInfoBean) getIntent().getSerializableExtra("AudioInfoBean");
        if (audioInfo == null) {
            showFailed("异常", "音频信息获取失败");
            return;
        }
        // 首次进入时初始化比例、资源、模板和指示点，再刷新预览和波形。
        titleView.setText(audioInfo.getDisplayNameNoSuffix());
        initScaleSizes();
        initAssets();
        initTemplates();
        bindTouchListener();
        buildIndicators();
        coverPath = defaultBackground;
        initCoverPaths();
        selectedTemplate = templates.get(0);
        refreshPreview();
        startWaveformLoad();
    }

    /**
     * Reuses the existing preview setup; refreshPreview does nothing if loadIntentData never got
     * past its audio check.
     */
    private void setAudioInfo(AudioInfoBean audioInfoBean) {
        // 新音频进入后刷新标题、预览和波形。
        audioInfo = audioInfoBean;
        if (titleView != null) {
            titleView.setText(audioInfoBean.getDisplayNameNoSuffix());
        }
        refreshPreview();
        startWaveformLoad();
    }

}
