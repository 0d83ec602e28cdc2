/*
 * Extracts the audio track from a user-chosen list of videos with FFmpeg, one output file per
 * video, written to the app's temp directory. The video list comes from the "VideoInfoBeanList"
 * intent extra at creation, and later lists arriving through onNewIntent are appended to it. Taps
 * in the format and quality grids set five shared fields: suffix, codec, sample rate, bit rate and
 * channels. startConvert reads those fields on a worker thread and builds one command per video.
 * It then opens a single or multiple preview screen, or an error dialog. onCreate must call
 * bindViews before initData, because initData uses the views found there.
 */
package com.solvavio.audiocut;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.toast.ToastUtils;
import com.solvavio.audiocut.R;
import com.solvavio.adapter.VideoFormatAdapter;
import com.solvavio.adapter.VideoQualityAdapter;
import com.solvavio.adapter.VideoToAudioAdapter;
import com.solvavio.bean.AudioPreviewBean;
import com.solvavio.bean.VideoFormatBean;
import com.solvavio.bean.VideoInfoBean;
import com.solvavio.bean.VideoQualityBean;
import com.solvavio.util.FileUtils;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import dialog.MessageDialog;

/**
 * Screen that turns the listed videos into audio files using the format and quality picked in two
 * option lists.
 */
public class VideoToAudioActivity extends BaseCloseActivity {
    Button convertButton;

    List<VideoFormatBean> formatList;
    VideoFormatAdapter formatAdapter;
    RecyclerView formatRecycler;
    List<VideoQualityBean> qualityList;
    VideoQualityAdapter qualityAdapter;
    RecyclerView qualityRecycler;
    /**
     * Both indices start at 0, which matches the entries created as checked in initData: MP3 in
     * the format list and the first quality row.
     */
    int selectedQualityIndex;
    int selectedFormatIndex;

    ImageView backButton;
    MessageDialog loadingDialog;

    /**
     * Current FFmpeg settings; an empty string means buildFfmpegCommand leaves out the matching
     * option.
     */
    String outputSuffix;
    String outputCodec;
    String sampleRate;
    String bitRate;
    String channels;

    /**
     * Shown only while AMR is selected, in place of the quality list.
     */
    LinearLayout optionsLayout;

    VideoToAudioAdapter videoAdapter;
    RecyclerView videoRecycler;
    List<VideoInfoBean> videoList;
    LinearLayout addLayout;
    /**
     * One listener serves the convert button, the back button and the add area, and tells them
     * apart by object identity.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == convertButton) {
                startConvert();
            } else if (v == backButton) {
                finish();
            } else if (v == addLayout) {
                // Opens the video selector with this class name as "goto" and the mode "addAny";
                // lists that later reach this activity through onNewIntent are added to videoList.
                Intent intent = new Intent(VideoToAudioActivity.this, SelectVideoActivity.class);
                intent.putExtra("goto", VideoToAudioActivity.class.getName());
                intent.putExtra("title", "视频提音");
                intent.putExtra("selectType", "addAny");
                startActivity(intent);
            }
        }
    };
    /**
     * Written by the worker thread and the FFmpeg callbacks, and read again on the UI thread when
     * the batch ends; startConvert resets both before each run.
     */
    boolean hasError = false;
    String errorMessage = "";

    /**
     * 开始转换
     */
    public void startConvert() {
        if (videoList.size() == 0) {
            ToastUtils.show("请先添加文件");
            return;
        }
        // When checkVipForBatch returns true for this many files, nothing is converted.
        if (checkVipForBatch(videoList.size())) {
            return;
        }

        hasError = false;
        // Each failing file puts its title and a separator in front of this hint, so one failure
        // gives "title，hint".
        errorMessage = "如不能提取，请尝试其它格式和参数试试看。";
        showLoadingDialog("音频提取中", false);
        // Holds only outputs that exist and are non-empty; it is declared final so the anonymous
        // callbacks can add to it.
        final List<AudioPreviewBean> successList = new ArrayList<>();
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                for (final VideoInfoBean bean : videoList) {
                    String inputPath = bean.getPath();
                    // The output name is built from the video's display name without its extension
                    // plus the chosen suffix, and placed in the temp directory.
                    String outPutFileName = MyApplication.buildUniqueFileName(bean.getDisplayNameNoSuffix(), outputSuffix);
                    final String outputPath = FileUtils.resolveFilePath(MyApplication.tempDir,outPutFileName);
                    // The settings fields are read again for each file as the loop reaches it.
                    String[] commands = buildFfmpegCommand(inputPath, outputPath, sampleRate, bitRate, channels, outputCodec);
                    //执行command
                    RxFFmpegInvoke.getInstance()
                            .runCommand(commands, new RxFFmpegSubscriber() {
                                @Override
                                public void onFinish() {
                                    File file = new File(outputPath);
                                    // Success means a non-empty output file; an empty or missing
                                    // file goes down the error path, which deletes what was
                                    // written.
                                    if (file.exists() && file.length() > 0) {
                                        AudioPreviewBean previewBean = new AudioPreviewBean();
                                        previewBean.setAddDate(System.currentTimeMillis());
                                        previewBean.setDuration(bean.getDuration());
                                        previewBean.setPath(outputPath);
                                        previewBean.setSuffix(outputSuffix);
                                        previewBean.setTitle(bean.getTitle());
                                        previewBean.setSize(file.length());
                                        successList.add(previewBean);
                                    } else {
                                        onError("");
                                    }
                                }

                                @Override
                                public void onProgress(final int progress, final long progressTime) {
                                    // Progress arrives off the UI thread, so the dialog title is
                                    // updated through runOnUiThread, and only for values from 1 to
                                    // 100.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (loadingDialog != null && loadingDialog.isShowing() & progress > 0 && progress <= 100) {
                                                loadingDialog.setTitleText(bean.getTitle() + " : " + progress + "%");
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onCancel() {
                                    // A cancel is handled the same way as an error: the output is
                                    // deleted and the file's title is added to the message.
                                    hasError = true;
                                    FileUtils.deleteFile(outputPath);
                                    errorMessage = bean.getTitle() + "，" + errorMessage;
                                }

                                @Override
                                public void onError(String message) {
                                    hasError = true;
                                    FileUtils.deleteFile(outputPath);
                                    errorMessage = bean.getTitle() + "，" + errorMessage;
                                }
                            });
                    // The first failure ends the batch, so later videos are not converted.
                    if (hasError) {
                        break;
                    }
                }
                // The loading dialog is closed on the UI thread. After an error, only the failure
                // dialog is shown, even if earlier files succeeded.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeDialog();
                        if (hasError) {
                            showFailed("异常", errorMessage);
                        } else {
                            // One result opens PreviewActivity with that bean, and two or more
                            // open PreviewMultipleActivity with the whole list. With no results
                            // and no error, nothing opens.
                            if (successList.size() == 1) {
                                Intent intent = new Intent(VideoToAudioActivity.this, PreviewActivity.class);
                                intent.putExtra("AudioInfoBean", successList.get(0));
                                startActivity(intent);
                            } else if (successList.size() > 1) {
                                Intent intent = new Intent(VideoToAudioActivity.this, PreviewMultipleActivity.class);
                                // successList is an ArrayList, so the cast to Serializable holds
                                // for putExtra.
                                intent.putExtra("audioPreviewBeanList", (Serializable) successList);
                                startActivity(intent);
                            }
                        }
                    }
                });


            }
        };
        thread.start();

    }

    /**
     * Adds each optional flag only when its value is non-empty. MP3 at high quality gives -i in
     * -vn -ar 44100 -ab 256k -ac 2 -acodec libmp3lame out, while WAV at original quality gives
     * just -i in -vn out.
     */
    public String[] buildFfmpegCommand(String inputPath, String outputPath, String sampleRate, String bitRate, String channels, String acodec) {
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        //输入文件
        cmdList.append("-i");
        cmdList.append(inputPath);
        //提取音频
        cmdList.append("-vn");
        //采样频率
        if (FileUtils.isNotEmpty(sampleRate)) {
            cmdList.append("-ar");
            cmdList.append(sampleRate);
        }
        //比特率
        if (FileUtils.isNotEmpty(bitRate)) {
            cmdList.append("-ab");
            cmdList.append(bitRate);
        }
        //声道
        if (FileUtils.isNotEmpty(channels)) {
            cmdList.append("-ac");
            cmdList.append(channels);
        }
        //编码
        if (FileUtils.isNotEmpty(acodec)) {
            cmdList.append("-acodec");
            cmdList.append(acodec);
        }
        //输出文件
        cmdList.append(outputPath);
        return cmdList.build();
    }

    public void initData() {
        //video
        Intent intent = getIntent();
        // The list is used directly as the adapter's backing list, so removals and additions
        // through videoList show after notifyDataSetChanged.
        videoList = (List<VideoInfoBean>) intent.getSerializableExtra("VideoInfoBeanList");
        videoAdapter = new VideoToAudioAdapter(this, videoList);
        videoRecycler.setLayoutManager(new LinearLayoutManager(this));
        videoRecycler.setAdapter(videoAdapter);
        videoAdapter.setClickListener(new VideoToAudioAdapter.VideoItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The image_view child removes the row and refreshes the button state; the
                // ic_action child opens the video for playback.
                if (view.getId() == R.id.image_view) {
                    videoList.remove(position);
                    videoAdapter.notifyDataSetChanged();
                    updateConvertButton();
                } else if (view.getId() == R.id.ic_action) {
                    //点击播放
                    VideoInfoBean bean = videoList.get(position);
                    Intent intent = new Intent(VideoToAudioActivity.this, VideoPlayActivity.class);
                    intent.putExtra("VideoInfoBean", bean);
                    startActivity(intent);
                }
            }
        });

        //format
        formatList = new ArrayList<>();
        qualityList = new ArrayList<>();


        // Each format row holds a checked flag, a label, the output suffix and the codec. An empty
        // codec leaves -acodec out, so FFmpeg chooses one from the file extension.
        formatList.add(new VideoFormatBean(true, "MP3", "mp3", "libmp3lame"));
        formatList.add(new VideoFormatBean(false, "M4A", "m4a", "libfdk_aac"));
        formatList.add(new VideoFormatBean(false, "WAV", "wav", ""));
        formatList.add(new VideoFormatBean(false, "WMA", "wma", ""));
        formatList.add(new VideoFormatBean(false, "FLAC", "flac", "flac"));
        formatList.add(new VideoFormatBean(false, "AMR", "amr", "libopencore_amrnb"));
        formatList.add(new VideoFormatBean(false, "AAC", "aac", "libfdk_aac"));
        formatList.add(new VideoFormatBean(false, "AC3", "ac3", "ac3"));
        formatList.add(new VideoFormatBean(false, "AIFF", "aiff",""));


        //quality
        qualityList.add(new VideoQualityBean(true, "原品质", "保持原样", "","保持原样", "", "保持原样", ""));
        qualityList.add(new VideoQualityBean(false, "高品质", "44.100Khz", "44100", "256kbps", "256k", "立体声", "2"));
        qualityList.add(new VideoQualityBean(false, "低品质", "11.025kHz", "11025", "64kbps", "64k", "单声道", "1"));


        // These defaults match the rows created as checked: MP3 with libmp3lame, and original
        // quality with no overrides.
        outputSuffix = "mp3";
        outputCodec = "libmp3lame";
        sampleRate = "";
        bitRate = "";
        channels = "";

        formatAdapter = new VideoFormatAdapter(this, formatList);
        qualityAdapter = new VideoQualityAdapter(this, qualityList);

        formatRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        qualityRecycler.setLayoutManager(new LinearLayoutManager(this));
        formatRecycler.setAdapter(formatAdapter);
        qualityRecycler.setAdapter(qualityAdapter);
        convertButton.setOnClickListener(clickListener);

        formatAdapter.setClickListener(new VideoFormatAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The check flags are swapped only when the selection changes, so tapping the
                // selected row again does not uncheck it.
                if (selectedFormatIndex != position) {
                    formatList.get(position).setChecked(true);
                    formatList.get(selectedFormatIndex).setChecked(false);
                    formatAdapter.notifyDataSetChanged();
                }
                selectedFormatIndex = position;
                VideoFormatBean bean = formatList.get(position);
                outputSuffix = bean.getSuffix();
                outputCodec = bean.getAcodec();

                // AMR forces 8000 Hz mono with no bit rate. The quality list is hidden so those
                // values cannot be changed.
                if ("amr".equals(outputSuffix)) {
                    //amr
                    sampleRate = "8000";
                    bitRate = "";
                    channels = "1";
                    optionsLayout.setVisibility(View.VISIBLE);
                    qualityRecycler.setVisibility(View.GONE);
                } else {
                    // The quality values are restored only when leaving AMR, which is the only
                    // case where the options layout is visible. Otherwise the values already set
                    // by the quality listener stay as they are.
                    if (optionsLayout.getVisibility() == View.VISIBLE) {
                        optionsLayout.setVisibility(View.GONE);
                        qualityRecycler.setVisibility(View.VISIBLE);
                        // leaving amr: restore the selected quality parameters
                        VideoQualityBean qualityBean = qualityList.get(selectedQualityIndex);
                        sampleRate = qualityBean.getSampleRateValue();
                        bitRate = qualityBean.getBitRateValue();
                        channels = qualityBean.getSoundChannelValue();
                    }
                }


            }
        });

        qualityAdapter.setClickListener(new VideoQualityAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Same swap logic as the format list. The bean's raw values, such as "44100",
                // "256k" and "2", go straight into the FFmpeg arguments.
                if (selectedQualityIndex != position) {
                    qualityList.get(selectedQualityIndex).setChecked(false);
                    qualityList.get(position).setChecked(true);
                    qualityAdapter.notifyDataSetChanged();
                }
                selectedQualityIndex = position;
                VideoQualityBean bean = qualityList.get(position);
                sampleRate = bean.getSampleRateValue();
                bitRate = bean.getBitRateValue();
                channels = bean.getSoundChannelValue();
            }
        });
    }

    /**
     * Looks up the views and attaches the shared click listener; this must happen before initData
     * uses the recyclers and the button.
     */
    public void bindViews() {
        addLayout = findViewById(R.id.add_layout);
        videoRecycler = findViewById(R.id.recycler);
        optionsLayout = findViewById(R.id.options_layout);
        CardView parentLayout = findViewById(R.id.parent_layout);
        backButton = findViewById(R.id.back_btn);
        convertButton = findViewById(R.id.btn_convert);
        formatRecycler = findViewById(R.id.format_recycler);
        qualityRecycler = findViewById(R.id.quality_recycler);


        backButton.setOnClickListener(clickListener);
        convertButton.setOnClickListener(clickListener);
        addLayout.setOnClickListener(clickListener);
    }

    /**
     * An empty list shows the gray prompt state and any other list shows the yellow confirm state.
     * It runs after each removal or addition.
     */
    public void updateConvertButton() {
        if (videoList.size() <= 0) {
            convertButton.setBackgroundResource(R.drawable.capsule_gray_bg);
            convertButton.setTextColor(getResources().getColor(R.color.black));
            convertButton.setText("请先添加视频");
        } else {
            convertButton.setBackgroundResource(R.drawable.capsule_yellow_bg);
            convertButton.setTextColor(getResources().getColor(R.color.white));
            convertButton.setText("确定提取");
        }
    }

    /**
     * Dismisses only a loading dialog that is currently showing, so it can be called when no
     * dialog exists.
     */
    public void closeDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * The layout must be set before bindViews can find its views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_to_audio);

        MyApplication.getInstance();
        bindViews();
        initData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent rather than the one that started the
        // activity.
        setIntent(intent);

        List<VideoInfoBean> list = (List<VideoInfoBean>) intent.getSerializableExtra("VideoInfoBeanList");
        // A null or empty list is ignored. Otherwise the beans are appended, which can add a video
        // that is already in the list.
        if (list != null && list.size() > 0) {
            for (VideoInfoBean bean : list) {
                videoList.add(bean);
            }
            videoAdapter.notifyDataSetChanged();
            updateConvertButton();
        }

    }

    /**
     * 提示失败对话框
     */
    public void showFailed(String title, String message) {
        // Error-style dialog whose confirm button only dismisses it; touching outside also closes
        // it.
        MessageDialog dialog = new MessageDialog(this, MessageDialog.ERROR_TYPE).setTitleText(title).setContentText(message).setConfirmText("确定").setConfirmClickListener(new MessageDialog.DialogClickListener() {
            @Override
            public void onClick(MessageDialog dialog) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Any dialog already showing is dismissed first, so only one loading dialog is kept in
     * loadingDialog. startConvert passes false for cancelable.
     */
    public void showLoadingDialog(String title, boolean cancelable) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new MessageDialog(this, MessageDialog.PROGRESS_TYPE).setTitleText(title);
        loadingDialog.show();
        loadingDialog.setCancelable(cancelable);
    }

}
