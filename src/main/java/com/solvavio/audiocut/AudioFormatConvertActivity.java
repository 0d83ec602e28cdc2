/*
 * Lets the user collect audio files, choose an output format, sample rate, bitrate and channel
 * count from bottom popups, and convert every file with FFmpeg on a background ConvertThread. The
 * selections live in the String fields formatName, formatCodec, sampleRateValue, bitrateValue and
 * channelValue. The worker thread reads those fields, together with audioList, when it builds each
 * command. ConvertSubscriber writes hasConvertError and convertErrorMessage back into this
 * activity, and startConvert resets both before each run. onCreate must call initViews before
 * initData, because initData writes default labels into the views it finds.
 */
package com.solvavio.audiocut;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.toast.ToastUtils;
import com.solvavio.audiocut.R;
import com.solvavio.adapter.AudioFormatConvertAdapter;
import com.solvavio.adapter.PopupWindowAdapter;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.bean.AudioPreviewBean;
import com.solvavio.bean.PopupWindowBean;
import com.solvavio.util.FileUtils;

import app.popup.TitledListPopup;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;

import java.util.ArrayList;
import java.util.List;

import dialog.MessageDialog;

public class AudioFormatConvertActivity extends BaseCloseActivity {

    LinearLayout layoutAddFile;
    RecyclerView recyclerView;
    TextView tvAmrHint;
    ImageView ivHelp, ivBack, ivSampleRateArrow, ivChannelArrow;//帮助
    TextView tvFormat, tvBitrate, tvSampleRate, tvChannel;

    Button btnConvert;
    RelativeLayout layoutFormat, layoutSampleRate, layoutBitrate, layoutChannel;
    AudioFormatConvertAdapter fileAdapter;

    /**
     * Each PopupWindowBean pairs a label shown to the user with the value handed to buildCommand;
     * index 0 of every list is the initial selection.
     */
    List<PopupWindowBean> formatOptions;//输出文件格式 mp3 amr 等
    List<PopupWindowBean> sampleRateOptions;//采样频率
    List<PopupWindowBean> bitrateOptions;//比特率
    List<PopupWindowBean> channelOptions;//声道个数

    /**
     * Replaced by every showPopup call, so item listeners and the close button always dismiss the
     * most recently shown popup.
     */
    TitledListPopup popupWindow;//弹出框
    /**
     * The same list instance is given to the adapter and iterated by ConvertThread, so any add or
     * remove must be followed by notifyDataSetChanged.
     */
    List<AudioInfoBean> audioList; //选择的文件
    RxFFmpegInvoke ffmpegInvoke;

    /**
     * Current selections, read by ConvertThread when it builds each command; formatName is also
     * the extension of the output file names and the suffix of the preview results.
     */
    String formatName, formatCodec, sampleRateValue, bitrateValue, channelValue;
    MessageDialog loadingDialog;

    /**
     * Dispatches by comparing the clicked view's identity with the fields set in initViews, so
     * each clickable view needs its own branch here.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == btnConvert) {
                startConvert();
            } else if (v == layoutAddFile) {
                // Files picked there come back through onNewIntent, which appends any list
                // delivered under "AudioInfoBeanList" to audioList.
                Intent gotoIntent = new Intent(AudioFormatConvertActivity.this, SelectFileActivity.class);
                gotoIntent.putExtra("goto", AudioFormatConvertActivity.class.getName());
                gotoIntent.putExtra("title", "格式转换");
                gotoIntent.putExtra("selectType", "addAny");
                startActivity(gotoIntent);
            } else if (v == ivBack) {
                finish();
            } else if (v == ivHelp) {
                Intent intent = new Intent(AudioFormatConvertActivity.this, HelpItemsActivity.class);
                intent.putExtra("url", "http://help.example/audiocut/myhtml.jsp?id=101");
                startActivity(intent);
            } else if (v == layoutFormat) {
                showPopup(v, formatOptions, "选择格式", new PopupWindowAdapter.PopupItemClickListener() {
                    @Override
                    public void onPopupItemClick(View view, int position) {
                        tvFormat.setText(formatOptions.get(position).getName());
                        formatName = formatOptions.get(position).getName();
                        formatCodec = formatOptions.get(position).getValue();
                        popupWindow.dismiss();
                        // Choosing amr forces sampleRateValue to "8000" and channelValue to "1",
                        // greys both rows out and shows the hint. The sample rate and channel
                        // branches below then refuse to open their popups. Switching to another
                        // format restores the colours but keeps "8000" and "1" until the user
                        // picks new values. For example, amr followed by mp3 still converts at
                        // 8000 Hz mono.
                        if ("amr".equals(formatName)) {
                            // 如果选择 amr 格式 默认 8k 1 单声道
                            tvSampleRate.setText("8.000 kHz");
                            tvSampleRate.setTextColor(Color.GRAY);
                            sampleRateValue = "8000";
                            tvChannel.setText("单声道");
                            tvChannel.setTextColor(Color.GRAY);
                            channelValue = "1";
                            ivSampleRateArrow.setImageResource(R.mipmap.icon_right_arrow);
                            ivChannelArrow.setImageResource(R.mipmap.icon_right_arrow);
                            tvAmrHint.setVisibility(View.VISIBLE);
                        } else {
                            tvSampleRate.setTextColor(Color.WHITE);
                            tvChannel.setTextColor(Color.WHITE);
                            ivSampleRateArrow.setImageResource(R.mipmap.arrow_right);
                            ivChannelArrow.setImageResource(R.mipmap.arrow_right);
                            tvAmrHint.setVisibility(View.GONE);
                        }
                    }
                });
            } else if (v == layoutSampleRate) {
                // Checks the name, not the codec, so the rule follows whatever entry is labelled
                // "amr".
                if ("amr".equals(formatName)) {
                    ToastUtils.show("AMR格式仅支持8.000kHz采样率");
                } else {
                    showPopup(v, sampleRateOptions, "选择采样率", new PopupWindowAdapter.PopupItemClickListener() {
                        @Override
                        public void onPopupItemClick(View view, int position) {
                            tvSampleRate.setText(sampleRateOptions.get(position).getName());
                            sampleRateValue = sampleRateOptions.get(position).getValue();
                            popupWindow.dismiss();
                        }
                    });
                }
            } else if (v == layoutBitrate) {
                showPopup(v, bitrateOptions, "选择比特率", new PopupWindowAdapter.PopupItemClickListener() {
                    @Override
                    public void onPopupItemClick(View view, int position) {
                        tvBitrate.setText(bitrateOptions.get(position).getName());
                        bitrateValue = bitrateOptions.get(position).getValue();
                        popupWindow.dismiss();
                    }
                });
            } else if (v == layoutChannel) {
                if ("amr".equals(formatName)) {
                    ToastUtils.show("AMR格式仅支持单声道");
                } else {
                    showPopup(v, channelOptions, "选择声道", new PopupWindowAdapter.PopupItemClickListener() {
                        @Override
                        public void onPopupItemClick(View view, int position) {
                            tvChannel.setText(channelOptions.get(position).getName());
                            channelValue = channelOptions.get(position).getValue();
                            popupWindow.dismiss();
                        }
                    });
                }
            }
        }
    };


    /**
     * 转换音频格式
     */
    private void startConvert() {
        // Stops before any dialog or thread is started, so an empty list never reaches
        // ConvertThread.
        if (audioList.size() == 0) {
            ToastUtils.show("请先添加文件");
            return;
        }

        // Returns early when checkVipForBatch reports true for this file count.
        if (checkVipForBatch(audioList.size())) return;

        showLoadingDialog("转换中", false);
        // Filled by ConvertSubscriber.onFinish, one entry per successful file; its size later
        // tells ConvertFinishRunnable how many files succeeded and which file failed.
        List<AudioPreviewBean> previewList = new ArrayList<>();
        // Both fields must be reset on every run, because each failure prepends a title to
        // convertErrorMessage. After a failure on "song", the text becomes "song，" followed by the
        // base message.
        hasConvertError = false;
        convertErrorMessage = "如不能转换，请尝试其它格式和参数试试看。";
        new ConvertThread(AudioFormatConvertActivity.this,previewList).start();
    }


    /**
     * Written from the worker thread by ConvertSubscriber and read back on the UI thread by
     * ConvertFinishRunnable.
     */
    boolean hasConvertError = false;
    String convertErrorMessage = "";

    /**
     * Builds the FFmpeg argument array, adding each option pair only when FileUtils.isNotEmpty
     * accepts its value. For example, ("a.wav", "b.mp3", "44100", "128k", "2", "libmp3lame") gives
     * -i a.wav -ar 44100 -ab 128k -ac 2 -acodec libmp3lame b.mp3.
     */
    public String[] buildCommand(String srcPath, String outPath, String sampleRateValue, String bitrateValue, String channelValue, String formatCodecName) {
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-i");
        cmdList.append(srcPath);//要处理的文件
        if (FileUtils.isNotEmpty(sampleRateValue)) {
            // 采样率
            cmdList.append("-ar");
            cmdList.append(sampleRateValue);
        }
        //比特率
        if (FileUtils.isNotEmpty(bitrateValue)) {
            cmdList.append("-ab");
            cmdList.append(bitrateValue);
        }
        //声道
        if (FileUtils.isNotEmpty(channelValue)) {
            cmdList.append("-ac");
            cmdList.append(channelValue);
        }
        //编码器
        if (FileUtils.isNotEmpty(formatCodecName)) {
            cmdList.append("-acodec");
            cmdList.append(formatCodecName);
        }
        // The output path must come last. When no -acodec is added, as for the wav, wma and aiff
        // entries, FFmpeg picks its default encoder for the output file's extension.
        cmdList.append(outPath);
        return cmdList.build();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_format_convert);
        initViews();
        initData();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see the newest delivery rather
        // than the one that created the activity.
        setIntent(intent);
        List<AudioInfoBean> selectedAudios = (List<AudioInfoBean>) intent.getSerializableExtra("AudioInfoBeanList");
        // A missing or empty list leaves the existing selection and the button state untouched.
        if (selectedAudios != null && selectedAudios.size() > 0) {
            for (AudioInfoBean audioInfoBean : selectedAudios) {
                audioList.add(audioInfoBean);
            }
            fileAdapter.notifyDataSetChanged();
            updateConvertButton();
        }
    }

    public void initData() {
        // Taken as-is from the launching intent; this list object becomes audioList and the
        // adapter's data, so it is shared, not copied.
        audioList = (List<AudioInfoBean>) getIntent().getSerializableExtra("AudioInfoBeanList");
        fileAdapter = new AudioFormatConvertAdapter(AudioFormatConvertActivity.this, audioList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(fileAdapter);

        formatOptions = new ArrayList<>();
        sampleRateOptions = new ArrayList<>();
        bitrateOptions = new ArrayList<>();
        channelOptions = new ArrayList<>();
        // 设置 输出文件音频格式
        String[][] formatValues = {
                {"mp3", "libmp3lame"},
                {"m4a", "libfdk_aac"},
                {"wav", ""},
                {"wma", ""},
                {"flac", "flac"},
                {"amr", "libopencore_amrnb"},
                {"aac", "libfdk_aac"},
                {"ac3", "ac3"},
                {"aiff", ""}
        };
        for (String[] format : formatValues) {
            formatOptions.add(new PopupWindowBean(format[0], format[1]));
        }
        // 设置 采样频率 默认和固定值
        String[][] sampleRateValues = {
                {"默认大小", ""},
                {"8.000 kHz", "8000"},
                {"22.050 Khz", "22050"},
                {"32.000 Khz", "32000"},
                {"44.100 Khz", "44100"},
                {"48.000 kHz", "48000"},
                {"64.000 kHz", "64000"},
                {"96.000 kHz", "96000"},
                {"128.000 kHz", "128000"},
                {"192.000 kHz", "192000"}
        };
        for (String[] sampleRate : sampleRateValues) {
            sampleRateOptions.add(new PopupWindowBean(sampleRate[0], sampleRate[1]));
        }
        // 设置 比特率  默认和 固定 值
        String[][] bitrateValues = {
                {"默认大小", ""},
                {"16 kbps", "16k"},
                {"32 kbps", "32k"},
                {"48 kbps", "48k"},
                {"64 kbps", "64k"},
                {"96 kbps", "96k"},
                {"128 kbps", "128k"},
                {"160 kbps", "160k"},
                {"192 kbps", "192k"},
                {"256 kbps", "256k"},
                {"320 kbps", "320k"}
        };
        for (String[] bitrate : bitrateValues) {
            bitrateOptions.add(new PopupWindowBean(bitrate[0], bitrate[1]));
        }
        // 设置 声道数 默认 单声道 和 立体声
        channelOptions.add(new PopupWindowBean("默认声道", ""));
        channelOptions.add(new PopupWindowBean("单声道", "1"));
        channelOptions.add(new PopupWindowBean("立体声", "2"));

        // Starts with the first entry of each list: mp3 with libmp3lame, and the sample rate,
        // bitrate and channel entries whose value is empty.
        tvFormat.setText(formatOptions.get(0).getName());
        formatName = formatOptions.get(0).getName();
        formatCodec = formatOptions.get(0).getValue();
        tvSampleRate.setText(sampleRateOptions.get(0).getName());
        sampleRateValue = sampleRateOptions.get(0).getValue();
        tvBitrate.setText(bitrateOptions.get(0).getName());
        bitrateValue = bitrateOptions.get(0).getValue();
        tvChannel.setText(channelOptions.get(0).getName());
        channelValue = channelOptions.get(0).getValue();

        ffmpegInvoke = RxFFmpegInvoke.getInstance();

        fileAdapter.setOnItemDeleteListener(new AudioFormatConvertAdapter.OnItemDeleteListener() {
            @Override
            public void onItemDelete(View v, int position) {
                // Only clicks on the delete icon remove the row; other views reported by the
                // adapter are ignored.
                int id = v.getId();
                if (id ==R.id.iv_del){
                    audioList.remove(position);
                    fileAdapter.notifyDataSetChanged();
                    updateConvertButton();
                }
            }
        });
    }


    public void initViews() {
        layoutAddFile = findViewById(R.id.layout_add_file);
        recyclerView = findViewById(R.id.recyclerview);
        tvAmrHint = findViewById(R.id.tv_amr_hint);
        ivHelp = findViewById(R.id.iv_help);
        ivBack = findViewById(R.id.iv_back);
        ivSampleRateArrow = findViewById(R.id.iv_sample_rate_arrow);
        ivChannelArrow = findViewById(R.id.iv_channel_arrow);
        tvFormat = findViewById(R.id.tv_format);
        tvBitrate = findViewById(R.id.tv_bitrate);
        tvSampleRate = findViewById(R.id.tv_sample_rate);
        tvChannel = findViewById(R.id.tv_channel);
        btnConvert = findViewById(R.id.btn_convert);
        layoutFormat = findViewById(R.id.layout_format);
        layoutSampleRate = findViewById(R.id.layout_sample_rate);
        layoutBitrate = findViewById(R.id.layout_bitrate);
        layoutChannel = findViewById(R.id.layout_channel);
        layoutFormat.setOnClickListener(clickListener);
        layoutSampleRate.setOnClickListener(clickListener);
        layoutBitrate.setOnClickListener(clickListener);
        layoutChannel.setOnClickListener(clickListener);
        btnConvert.setOnClickListener(clickListener);
        ivBack.setOnClickListener(clickListener);
        ivHelp.setOnClickListener(clickListener);
        layoutAddFile.setOnClickListener(clickListener);
    }


    /**
     * Switches the convert button between its empty and ready styles and labels; it is called
     * after every change to audioList.
     */
    public void updateConvertButton() {
        if (audioList.size() <= 0) {
            btnConvert.setBackgroundResource(R.drawable.btn_convert_bg_off);
            btnConvert.setTextColor(getResources().getColor(R.color.black));
            btnConvert.setText("请先添加音频");
        } else {
            int count = audioList.size();
            btnConvert.setBackgroundResource(R.drawable.btn_convert_bg_on);
            btnConvert.setTextColor(getResources().getColor(R.color.white));
            btnConvert.setText("开始转换");
        }
    }

    /**
     * 显示选择弹出框
     *
     * @param view              弹出框依附的视图
     * @param body              要显示的数据
     * @param title             弹出框顶部显示的文字
     * @param itemClickListener 选中后的监听
     */
    public void showPopup(View view, List<PopupWindowBean> body, String title, PopupWindowAdapter.PopupItemClickListener itemClickListener) {
        // A new popup is built on every call and the field is overwritten, so the close button
        // dismisses this instance.
        popupWindow = new TitledListPopup(
                this,
                itemClickListener,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                },
                title, body);
        //在屏幕底部居中显示
        popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 关闭加载框
     */
    public void closeDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 转换失败 弹出提示框
     */
    public void showFailed(String title, String content) {
        // Builds an error-type MessageDialog whose confirm button only dismisses it; it is used by
        // ConvertFinishRunnable for both failure messages.
        final Dialog dialog = new MessageDialog(this, MessageDialog.ERROR_TYPE).setTitleText(title).setContentText(content).setConfirmText("确定").setConfirmClickListener(new MessageDialog.DialogClickListener() {
            @Override
            public void onClick(MessageDialog dialog) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * 显示加载框
     * @param msg 显示的文字
     * @param isCancelable 是否可取消
     */
    public void showLoadingDialog(String msg, boolean isCancelable) {
        // Dismisses any dialog still showing before replacing the field, so only one loading
        // dialog is ever kept in loadingDialog.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new MessageDialog(this, MessageDialog.PROGRESS_TYPE).setTitleText(msg);
        loadingDialog.show();
        loadingDialog.setCancelable(isCancelable);
    }
}
