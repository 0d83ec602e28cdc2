/*
 * Shows a chosen video, lets the user pick an output container, resolution and bitrate, and
 * converts the video with FFmpeg. onCreate runs initViews, initData and initPlayer in that order.
 * The views must exist before initData fills them, and initData must set videoInfo and coverView
 * before initPlayer hands them to the preview player. Choices made in the format grid and the two
 * popups are kept in outputSuffix, resolutionValue and bitrateValue, and startConvert reads these
 * to build the command. FFmpeg writes to the temp folder; on success the file is copied to the
 * video folder, the temp file is deleted and the screen closes.
 */
package com.solvavio.audiocut;

import app.callback.LockClickCallback;
import app.callback.PlayCallback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.MediaUtils;
import app.popup.TitledListPopup;

import com.hjq.toast.ToastUtils;
import com.solvavio.adapter.PopupWindowAdapter;
import com.solvavio.adapter.VideoFormatAdapter;
import com.solvavio.bean.PopupWindowBean;
import com.solvavio.bean.VideoFormatBean;
import com.solvavio.bean.VideoInfoBean;
import com.solvavio.util.FileUtils;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dialog.MessageDialog;

import app.utils.ActivityUtils;

/**
 * 视频格式转换界面
 *
 */
public class VideoFormatConvertActivity extends AppCompatActivity {
    /**
     * Video being converted, set in initData from the intent or the application. Its path is both
     * the preview URL and the FFmpeg input.
     */
    VideoInfoBean videoInfo;

    MyApplication app;

    // 封面
    ImageView coverView;
    // 预览播放器
    StandardGSYVideoPlayer player;
    /**
     * 视频信息
     */
    TextView nameView;
    TextView durationView;
    TextView sizeView;
    TextView formatView;
    // 原分辨率宽高
    String originalWidth;
    /**
     * Width and height as metadata strings in display orientation, already swapped for sideways
     * videos. Either can be null when the retriever has no value.
     */
    String originalHeight;
    // 分辨率、码率
    String resolutionValue;
    /**
     * Current FFmpeg parameters. resolutionValue is width:height for the scale filter, and
     * bitrateValue is a kbps number with a k suffix. An empty value leaves that option out of the
     * command.
     */
    String bitrateValue;
    // 分辨率、码率选项
    RelativeLayout resolutionLayout;
    /**
     * Tapping either row opens the matching popup through clickListener. The TextViews below show
     * the label of the chosen entry.
     */
    RelativeLayout bitrateLayout;
    TextView resolutionView;
    TextView bitrateView;
    // 原码率
    String originalBitrate;

    /**
     * 输出参数
     **/
    String outputSuffix; // 输出文件的格式
    /**
     * Copied from the chosen format bean at the same time as outputSuffix.
     */
    String audioCodec; // 输出音频编码

    /**
     * 格式列表
     **/
    RecyclerView formatRecycler;
    VideoFormatAdapter formatAdapter;
    /**
     * Seven output formats built in initData. Index 0 (MP4) starts checked, which matches
     * selectedFormatIndex and the default outputSuffix.
     */
    List<VideoFormatBean> formatList;
    // 格式列表选中项，默认 MP4
    int selectedFormatIndex = 0;

    Button convertButton;
    ImageView backButton;

    /**
     * 弹窗控件
     **/
    TitledListPopup popupWindow;
    /**
     * Each popup entry has a name, which is the label shown, and a value, which is the FFmpeg
     * argument. Entry 0 of each list is the source's own resolution or bitrate.
     */
    List<PopupWindowBean> resolutionList;
    List<PopupWindowBean> bitrateList;

    /**
     * 进度对话框
     **/
    MessageDialog loadingDialog;

    // 当前转换任务的订阅
    RxFFmpegSubscriber convertSubscriber;

    /**
     * ActivityUtils gets the back press first. When interceptBackPress returns true the press is
     * consumed; otherwise the default handling runs.
     */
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
        setContentView(R.layout.layout_video_format_convert);

        // 获取应用实例
        app = MyApplication.getInstance();
        // 初始化控件
        initViews();
        // 初始化数据
        initData();
        // 初始化播放器
        initPlayer();
    }

    /**
     * 初始化播放器
     */
    public void initPlayer() {
        // 设置播放器的视图样式
        GSYVideoOptionBuilder gsyVideoOptionBuilder = new GSYVideoOptionBuilder();
        player.getTitleTextView().setVisibility(View.GONE); // 不显示标题栏
        player.getBackButton().setVisibility(View.GONE); // 不显示返回按键
        // The thumbnail is the coverView built in initData, so the cover shows in the preview.
        // Playback is not started here, so the preview waits for the user.
        gsyVideoOptionBuilder
                .setIsTouchWiget(true)
                // 不需要屏幕旋转
                .setRotateViewAuto(false)
                .setLockLand(false)
                .setAutoFullWithSize(false)
                .setShowFullAnimation(true)
                // 是否使用锁屏按
                .setNeedLockFull(true)
                // 设置播放URL
                .setUrl(videoInfo.getPath())
                // 设置视频封面
                .setThumbImageView(coverView)
                .setCacheWithPlay(false)
                .setNeedOrientationUtils(false)
                // 设置播放过程中的回调
                .setVideoAllCallBack(new PlayCallback() {
                    // Both overrides only defer to the PlayCallback defaults.
                    @Override
                    public void onVideoStart(String url, Object... objects) {
                        super.onVideoStart(url, objects);
                    }

                    @Override
                    public void onVideoPrepared(String url, Object... objects) {
                        super.onVideoPrepared(url, objects);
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

        // 手动指定全屏
        player.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            // Replaces the default full-screen handler, so the switch goes through
            // startWindowFullscreen with this activity.
            @Override
            public void onClick(View v) {
                // 第一个参数是否需要隐藏actionbar，第二个参数是否需要隐藏statusbar
                player.startWindowFullscreen(VideoFormatConvertActivity.this, false, true);
            }
        });
    }

    /**
     * 获取所有控件
     */
    public void initViews() {
        // 视频信息
        nameView = findViewById(R.id.name_view);
        durationView = findViewById(R.id.duration_view);
        sizeView = findViewById(R.id.size_view);
        formatView = findViewById(R.id.format_view);
        // 播放器
        player = findViewById(R.id.video_player);
        // 视图容器
        LinearLayout layoutContainer = findViewById(R.id.layout_container);
        // 弹窗容器
        resolutionView = findViewById(R.id.resolution_view);
        bitrateView = findViewById(R.id.bitrate_view);
        resolutionLayout = findViewById(R.id.resolution_layout);
        bitrateLayout = findViewById(R.id.bitrate_layout);
        // 视频封面的容器
        CardView cardContainer = findViewById(R.id.card_container);
        // 返回键
        backButton = findViewById(R.id.back_btn);
        // 确认转换按钮
        convertButton = findViewById(R.id.convert_button);
        // 格式列表
        formatRecycler = findViewById(R.id.format_recycler);

        /** 设置按钮监听器 */
        backButton.setOnClickListener(clickListener); //返回键
        // initData sets the convert button listener again. Both calls attach the same shared
        // clickListener, which dispatches on the view.
        convertButton.setOnClickListener(clickListener); // 确认转换按钮
        resolutionLayout.setOnClickListener(clickListener); // 分辨率选择按钮
        bitrateLayout.setOnClickListener(clickListener); // 码率选择按钮
    }

    /**
     * 初始化界面数据，加载视频信息
     */
    public void initData() {

        // 视频信息
        videoInfo = (VideoInfoBean) getIntent().getSerializableExtra("VideoInfoBean");
        // 防止空指针
        if (videoInfo == null) {
            // Fallback when the intent carries no serialized bean. Later code uses videoInfo
            // without another null check, so one of the two sources must supply it.
            videoInfo = app.getCurrentVideo();
        }

        // 加载封面
        coverView = new ImageView(this);
        // Cover priority: embedded cover bytes first, then a MediaStore thumbnail found through
        // the content URI. With neither, coverView stays empty.
        if (null != videoInfo.getBytesCover()) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(videoInfo.getBytesCover(), 0, videoInfo.getBytesCover().length);
            coverView.setImageBitmap(bitmap);
        } else if (FileUtils.isNotEmpty(videoInfo.getUriString())) {
            try {
                Bitmap bitmap = null;
                // On API 29 and later, the ContentResolver loads a thumbnail from the URI with
                // 720x720 as the size hint. Older releases look up the MINI_KIND thumbnail by
                // image id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Size size = new Size(720, 720);
                    bitmap = getContentResolver().loadThumbnail(Uri.parse(videoInfo.getUriString()), size, null);
                } else {
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), videoInfo.getImgId(), MediaStore.Images.Thumbnails.MINI_KIND, null);
                }
                coverView.setImageBitmap(bitmap);
            } catch (IOException e) {
                // A failed thumbnail load is only logged, and the cover stays blank.
                e.printStackTrace();
            }
        }

        // 收集媒体信息
        MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
        // Metadata is read from the file path, not from the content URI.
        mediaRetriever.setDataSource(videoInfo.getPath());

        // 加载原视频码率
        originalBitrate = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE); // 比特率，单位 bps
        // 比特率缩小 1000 倍
        if (originalBitrate != null) {
        // Integer division drops the remainder. For example, 4500000 bps becomes 4500, which the
        // bitrate list then offers as 4500k.
        originalBitrate = originalBitrate + "";
        int bitrateNum = Integer.parseInt(originalBitrate);
        bitrateNum /= 1000;
        originalBitrate = bitrateNum + "";
        }

        String originalRotation = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION); // 视频旋转角度
        // For rotation 90 or 270 the stored width and height are swapped, so they describe the
        // shown picture: a 1920x1080 stream at 90 is listed as 1080x1920. A missing (null) value
        // counts as 0; any other value takes the swapped branch.
        if (originalRotation == null || "0".equals(originalRotation) || "180".equals(originalRotation)) {
            // 若视频是正/倒着，则获取视频原始宽高
            originalWidth = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            originalHeight = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        } else {
            // 若视频是侧着，则宽高倒过来获取
            originalWidth = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            originalHeight = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        }
        // A failure to release is only logged; every needed value was read before this point.
        try {
            mediaRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 显示视频基本信息
        nameView.setText(videoInfo.getDisplayNameNoSuffix());
        // Duration uses MediaUtils with the HH.mm.ss pattern. The format row shows the source
        // suffix.
        durationView.setText(MediaUtils.formatDuration(videoInfo.getDuration(), "HH.mm.ss"));
        sizeView.setText(MediaUtils.formatFileSize(videoInfo.getSize()));
        formatView.setText(videoInfo.getSuffix());

        // 加载目标视频集
        formatList = new ArrayList<>();
        // List order sets the grid positions. With three columns, MP4, MKV and TS fill the first
        // row.
        formatList.add(new VideoFormatBean(true, "MP4", "mp4", ""));
        formatList.add(new VideoFormatBean(false, "MKV", "mkv", ""));
        formatList.add(new VideoFormatBean(false, "TS", "ts", ""));
        formatList.add(new VideoFormatBean(false, "AVI", "avi", ""));
        formatList.add(new VideoFormatBean(false, "MOV", "mov", ""));
        formatList.add(new VideoFormatBean(false, "WMV", "wmv", ""));
        formatList.add(new VideoFormatBean(false, "FLV", "flv", ""));

        // 默认的输出格式和码率
        outputSuffix = "mp4";
        // Overwritten below by the first bitrate entry, so the default becomes the source bitrate.
        bitrateValue = "";
        // 格式列表
        formatAdapter = new VideoFormatAdapter(this, formatList);
        // Three columns, so the seven formats show as rows of 3, 3 and 1.
        formatRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        formatRecycler.setAdapter(formatAdapter);

        // 开始转换按钮
        convertButton.setOnClickListener(clickListener);

        // 设置格式适配器的监听器
        formatAdapter.setClickListener(new VideoFormatAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // 格式列表选中项移动
                if (selectedFormatIndex != position) {
                    // The new item is checked before the old one is cleared, then the whole list
                    // is redrawn. Tapping the current item skips the redraw but still reapplies
                    // its parameters.
                    formatList.get(position).setChecked(true);
                    formatList.get(selectedFormatIndex).setChecked(false);
                    formatAdapter.notifyDataSetChanged();
                }
                selectedFormatIndex = position;

                // 设置转换的参数
                VideoFormatBean videoFormatBean = formatList.get(position);
                // The suffix becomes the extension of the output name in startConvert, and that
                // extension decides the container.
                outputSuffix = videoFormatBean.getSuffix();
                audioCodec = videoFormatBean.getAcodec();
            }
        });

        /** 加载弹窗数据 */
        resolutionList = new ArrayList<>();
        bitrateList = new ArrayList<>();

        // 分辨率
        String[][] resolutionPopup = new String[][]{
                {"原始 " + originalWidth + "x" + originalHeight, originalWidth + ":" + originalHeight}, // 原始分辨率
                {"竖屏 1080x1920", "1080:1920"},
                {"竖屏 720x1280", "720:1280"},
                {"竖屏 540x960", "540:960"},
                {"竖屏 480x800", "480:800"},
                {"横屏 1920x1080", "1920:1080"},
                {"横屏 1280x720", "1280:720"},
                {"横屏 960x540", "960:540"},
                {"横屏 800x480", "800:480"}
        };
        // The first entry reuses the display size. For example, a portrait 1080x1920 source is
        // labelled 原始 1080x1920 and has the value 1080:1920.
        int size = resolutionPopup.length;
        for (int i = 0; i < size; i++) {
            resolutionList.add(new PopupWindowBean(resolutionPopup[i][0], resolutionPopup[i][1]));
        }

        // 码率（单位：kbps）
        String[][] bitratePopup = new String[][]{
                {"原始 " + originalBitrate + " kbps", originalBitrate == null ? "" : originalBitrate + "k"}, // 原码率
                {"超高 25000 kbps", "25000k"},
                {"很高 20000 kbps", "20000k"},
                {"较高 10000 kbps", "10000k"},
                {"标准 5000 kbps", "5000k"},
                {"较低 3500 kbps", "3500k"},
                {"很低 1500 kbps", "1500k"}
        };
        // Bitrate values carry the k suffix. The original entry has an empty value when the
        // metadata gave no bitrate, and an empty value keeps -b out of the command.
        size = bitratePopup.length;
        for (int i = 0; i < size; i++) {
            bitrateList.add(new PopupWindowBean(bitratePopup[i][0], bitratePopup[i][1]));
        }

        // 默认码率（单位：kbps）
        bitrateValue = bitrateList.get(0).getValue();
        // 默认分辨率
        resolutionValue = resolutionList.get(0).getValue();
        // These labels match entry 0 of each list, which are the defaults chosen just above.
        resolutionView.setText("原始 " + originalWidth + "x" + originalHeight);
        bitrateView.setText("原始 " + originalBitrate + " kbps");

    }

    /**
     * 显示弹窗
     *
     * @param anchorView
     * @param dataList     数据集
     * @param popupTitle   弹窗标题
     * @param clickListener 点击事件
     */
    public void showPopupWindow(View anchorView, List<PopupWindowBean> dataList, String popupTitle, PopupWindowAdapter.PopupItemClickListener clickListener) {
        // 加载弹窗控件
        popupWindow = new TitledListPopup(this, clickListener,
                new View.OnClickListener() {
                    // Each call builds a new popup and stores it in popupWindow. The item
                    // listeners dismiss it after applying a choice; cancel only dismisses and
                    // leaves the current values unchanged.
                    @Override
                    public void onClick(View v) {
                        // 点击取消按钮
                        popupWindow.dismiss();
                    }
                }, popupTitle, dataList);
        // 显示弹窗
        popupWindow.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    //当按钮被点击时，监听触发
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatch is by identity against the stored views, and any other view is ignored.
            if (v == convertButton) {
                startConvert();
            } else if (v == backButton) {
                finish();
            } else if (v == resolutionLayout) {
                showPopupWindow(v, resolutionList, "选择分辨率", new PopupWindowAdapter.PopupItemClickListener() {
                    @Override
                    public void onPopupItemClick(View view, int position) {
                        // 设置选中的分辨率
                        resolutionView.setText(resolutionList.get(position).getName());
                        // Label and value come from the same entry, so the row matches what
                        // startConvert will use.
                        resolutionValue = resolutionList.get(position).getValue();
                        popupWindow.dismiss();
                    }
                });
            } else if (v == bitrateLayout) {
                showPopupWindow(v, bitrateList, "选择码率", new PopupWindowAdapter.PopupItemClickListener() {
                    @Override
                    public void onPopupItemClick(View view, int position) {
                        // 设置选中的码率
                        bitrateView.setText(bitrateList.get(position).getName());
                        bitrateValue = bitrateList.get(position).getValue();
                        popupWindow.dismiss();
                    }
                });
            }
        }
    };

    /**
     * 开始转换
     */
    public void startConvert() {
        // 输入、输出文件路径
        String inputPath = videoInfo.getPath();
        // The unique name is built from the source name and the chosen suffix. FFmpeg writes into
        // tempDir, and the file reaches videoDir only after the output check in onFinish passes.
        String outputFileName = MyApplication.buildUniqueFileName(videoInfo.getDisplayNameNoSuffix(), outputSuffix);
        String outputPath = FileUtils.resolveFilePath(MyApplication.tempDir, outputFileName);

        // 构造 FFmpeg 命令
        String[] commands = buildFfmpegCommand(inputPath, outputPath, resolutionValue, bitrateValue);

        // 执行 FFmpeg 命令，异步操作
        RxFFmpegSubscriber callback = new RxFFmpegSubscriber() {

            @Override
            public void onFinish() {
                File outputFile = new File(outputPath);
                // Success is judged by the output file: a missing or zero-byte file is routed to
                // onError.
                if (outputFile.exists() && outputFile.length() > 0) {

                    // 关闭进度对话框
                    closeDialog();

                    // 保存文件
                    String destPath = FileUtils.resolveFilePath(MyApplication.videoDir, outputFileName);
                    // Copy, then delete, moves the result out of the temp folder before the media
                    // scan and finish.
                    FileUtils.copyFile(outputPath, destPath);
                    FileUtils.deleteFile(outputPath);
                    ToastUtils.show("视频文件转换成功");
                    MyApplication.showVideoTab = true;
                    // 告知系统新增了文件
                    MediaScannerConnection.scanFile(VideoFormatConvertActivity.this, new String[]{destPath}, null, null);
                    // 视频转换完成，返回上一级菜单
                    VideoFormatConvertActivity.this.finish();

                } else {
                    this.onError("");
                }
            }

            @Override
            public void onProgress(int progress, long progressTime) {
                // Only values from 1 to 100 replace the title; any other report leaves the last
                // text in place.
                if (null != loadingDialog && loadingDialog.isShowing() && progress > 0 && progress <= 100) {
                    loadingDialog.setTitleText(progress + "%");
                }
            }

            // Cancellation closes the dialog and removes the partial output, as onError also does.
            @Override
            public void onCancel() {
                closeDialog();
                // 删除创建的文件
                FileUtils.deleteFile(outputPath);
            }

            @Override
            public void onError(String message) {
                // 操作失败，关闭进度对话框
                closeDialog();
                VideoFormatConvertActivity.this.showFailed("异常", "如不能转换，请尝试其它格式和参数试试看。");
                // 删除创建的文件
                FileUtils.deleteFile(outputPath);
            }
        };
        // Kept so onDestroy can dispose it, so that later callbacks stop reaching this activity.
        convertSubscriber = callback;
        // The command runs asynchronously. The non-cancelable dialog shown right after stays up
        // until one of the callbacks closes it.
        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(commands)
                .subscribe(callback);
        // 进度指示
        showLoadingDialog("视频转换中", false);
    }


    /**
     * 构造 FFmpeg 命令
     **/
    public String[] buildFfmpegCommand(String inputPath, String outputPath, String resolution, String bitrate) {
        // The command is -i and the input, the video filters, optional scale and -b, then the
        // output path; the output extension decides the container.
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-i");
        cmdList.append(inputPath);
        cmdList.append("-vf");
        // transpose=1 turns the picture 90 degrees clockwise and transpose=2 turns it back, so
        // orientation is unchanged.
        cmdList.append("transpose=1,transpose=2");

        // 设置视频分辨率
        if (FileUtils.isNotEmpty(resolution)) {
            // For example, a resolution of 1280:720 appends -vf scale=1280:720.
            cmdList.append("-vf");
            cmdList.append("scale=" + resolution);
        }

        // 设置视频码率
        if (FileUtils.isNotEmpty(bitrate)) {
            // For example, a bitrate of 5000k appends -b 5000k.
            cmdList.append("-b");
            cmdList.append(bitrate);
        }
        cmdList.append(outputPath);
        String[] commands = cmdList.build();
        return commands;
    }

    /**
     * 显示加载框
     */
    public void showLoadingDialog(String message, boolean cancelable) {
        // 避免重复弹出
        if (null != loadingDialog && loadingDialog.isShowing()) {
            // Any dialog still showing is dismissed before the field is replaced, so only one
            // progress dialog is on screen.
            loadingDialog.dismiss();
        }
        loadingDialog = new MessageDialog(this, MessageDialog.PROGRESS_TYPE);
        loadingDialog.setTitleText(message);
        loadingDialog.show();
        // cancelable is applied after show. startConvert passes false, so the back key does not
        // close the dialog during conversion.
        loadingDialog.setCancelable(cancelable);
    }

    /**
     * 关闭进度对话框
     */
    public void closeDialog() {
        // Does nothing when no dialog exists or it is already hidden. onFinish, onCancel and
        // onError all call it.
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 显示失败提示
     */
    public void showFailed(String title, String content) {
        // Each call creates a new error dialog, which closes on the confirm button or a touch
        // outside.
        MessageDialog messageDialog = (new MessageDialog(this, MessageDialog.ERROR_TYPE)).setTitleText(title)
                .setContentText(content)
                .setConfirmText("确定")
                .setConfirmClickListener(
                        new MessageDialog.DialogClickListener() {
                            @Override
                            public void onClick(MessageDialog dialog) {
                                dialog.dismiss();
                            }
                        });
        messageDialog.setCanceledOnTouchOutside(true);
        messageDialog.show();
    }

    /**
     * 释放播放器
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes the conversion subscriber if it is still active, so its callbacks no longer
        // reach this destroyed activity; the player is then released.
        if (convertSubscriber != null && !convertSubscriber.isDisposed()) {
            convertSubscriber.dispose();
        }
        if (player != null) {
            player.getCurrentPlayer().release();
        }
    }

    @Override
    protected void onPause() {
        // Playback pauses and resumes with the activity through getCurrentPlayer, the player
        // currently in use.
        player.getCurrentPlayer().onVideoPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        player.getCurrentPlayer().onVideoResume(false);
        super.onResume();
    }
}
