/*
 * Lets the user make a silent audio file by choosing length, format, sample rate, channel layout
 * and file name, then runs ffmpeg through RxFFmpeg to write it. The picked values live in paired
 * fields: one holds the text shown on screen and the other holds the value passed to the command.
 * initDefaults must run after initViews, because it writes the default choices into the text views
 * that initViews looks up. Pressing confirm calls convertAudio, which calls buildCommand with the
 * current fields. The output goes to the temp directory, and when the run finishes with a
 * non-empty file, it is opened in PreviewActivity.
 */
package com.solvavio.audiocut;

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

import com.hjq.toast.ToastUtils;
import com.solvavio.adapter.PopupWindowAdapter;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.bean.PickerViewDataBean;
import com.solvavio.bean.PopupWindowBean;
import com.solvavio.util.FileUtils;

import app.media.MediaUtils;
import app.media.RegexUtils;
import app.popup.TitledListPopup;
import dialog.MessageDialog;
import pay.InputDialog;
import picker.builder.PickerViewBuilder;
import picker.listener.OnOptionsSelectListener;
import picker.listener.OnViewInflatedListener;
import picker.view.PickerView;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 制作空白音频
 */

public class MakeEmptyAudioActivity extends BaseCloseActivity {
    ImageView backButton;
    /**
     * Replaced by a new popup on each showPopupWindow call, so the item listeners always dismiss
     * the most recently shown popup.
     */
    TitledListPopup popupWindow; // 自定义底部弹出窗
    MessageDialog loadingDialog; // 加载窗
    /**
     * Each PopupWindowBean pairs a display name with a value. For formats that value is the ffmpeg
     * encoder name, for sample rates the rate in Hz, and for channels the anullsrc channel layout.
     */
    List<PopupWindowBean> formatOptions,sampleRateOptions,channelOptions; // 列表数据
    /**
     * Picker columns built by initTimeOptions: minutes 0 to 60, seconds 0 to 60, and twenty
     * millisecond steps of 50.
     */
    List<PickerViewDataBean> secondOptions, millisecondOptions, minuteOptions; // 列表数据
    PickerView timePicker; // 时间选择
    TextView timeText, nameText, formatText, sampleRateText, channelText;
    /**
     * durationText is the "mm:ss.SSS" form shown on the screen (minutes up to 60), while duration
     * holds the same length in milliseconds for AudioInfoBean and ffmpeg's -t. Update both together.
     */
    String durationText, formatExtension, formatCodec, sampleRateValue, channelValue;
    long duration;
    Button confirmButton;
    RelativeLayout timeLayout, formatLayout, sampleRateLayout, channelLayout;
    LinearLayout renameLayout, getNameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_empty_audio);
        initViews();
        initDefaults();
    }

    public void initViews() {
        backButton = findViewById(R.id.title_back_layout);
        confirmButton = findViewById(R.id.btn_ok);
        timeText = findViewById(R.id.tv_time);
        nameText = findViewById(R.id.tv_audio_name);
        formatText = findViewById(R.id.tv_format);
        sampleRateText = findViewById(R.id.tv_sample_rate);
        channelText = findViewById(R.id.tv_channels);
        renameLayout = findViewById(R.id.rename_lay);
        getNameLayout = findViewById(R.id.get_name_layout);
        timeLayout = findViewById(R.id.time_layout);
        formatLayout = findViewById(R.id.format_layout);
        sampleRateLayout = findViewById(R.id.sampling_rate_layout);
        channelLayout = findViewById(R.id.channel_layout);

        formatLayout.setOnClickListener(clickListener);
        sampleRateLayout.setOnClickListener(clickListener);
        channelLayout.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        timeLayout.setOnClickListener(clickListener);
        renameLayout.setOnClickListener(clickListener);
        getNameLayout.setOnClickListener(clickListener);

    }

    /**
     * Builds the option lists, then sets the first format, the sixth sample rate, the first
     * channel layout and a five-second length as the starting choices, keeping each screen text in
     * step with its command value.
     */
    public void initDefaults() {
        formatOptions = new ArrayList<>();
        sampleRateOptions = new ArrayList<>();
        channelOptions = new ArrayList<>();

        // Each row is an extension and an encoder. An empty encoder makes buildCommand leave out
        // -acodec, so ffmpeg picks its default encoder for the container given by the output
        // extension.
        String[][] fmtArr = {
                {"mp3", "libmp3lame"},
                {"m4a", "libfdk_aac"},
                {"wav", ""},
                {"wma", ""},
                {"flac", "flac"},
                {"aac", "libfdk_aac"},
                {"ac3", "ac3"},
                {"aiff", ""}
        };

        // The second column is the rate in Hz that goes into anullsrc's r= option. The first
        // column is only the label.
        String[][] rateArr = {
                {"8.000 kHz", "8000"},
                {"11.025 kHz", "11025"},
                {"16.000 Khz", "16000"},
                {"22.050 Khz", "22050"},
                {"32.000 Khz", "32000"},
                {"44.100 Khz", "44100"},
                {"48.000 kHz", "48000"},
                {"64.000 kHz", "64000"}
        };

        // 初始化格式选择数据
        for (String[] fmt : fmtArr) {
            formatOptions.add(new PopupWindowBean(fmt[0], fmt[1]));
        }

        // 初始化采样率数据
        for (String[] rate : rateArr) {
            sampleRateOptions.add(new PopupWindowBean(rate[0], rate[1]));
        }

        channelOptions.add(new PopupWindowBean("立体声", "stereo"));
        channelOptions.add(new PopupWindowBean("单声道", "mono"));

        formatText.setText(formatOptions.get(0).getName());
        formatExtension = formatOptions.get(0).getName();
        formatCodec = formatOptions.get(0).getValue();
        // Index 5 is the 44.100 kHz row, so the default rate is 44100.
        sampleRateText.setText(sampleRateOptions.get(5).getName());
        sampleRateValue = sampleRateOptions.get(5).getValue();
        channelText.setText(channelOptions.get(0).getName());
        channelValue = channelOptions.get(0).getValue();
        // This text and the 5000L set below describe the same five seconds and must stay in
        // agreement.
        timeText.setText("00:05.000");
        durationText = "00:05.000";
        // The time stamp makes each default name differ from one second to the next.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMdd_HHmmss");
        nameText.setText("空白音频_" + simpleDateFormat.format(System.currentTimeMillis()));
        duration = 5000L;
        initTimeOptions();
    }

    /**
     * List positions equal the picker indices. That is why a minute or second index is also its
     * value, and a millisecond index n stands for n * 50 ms.
     */
    public void initTimeOptions() {
        minuteOptions = new ArrayList<>();
        for (int i = 0; i <= 60; i++) {
            minuteOptions.add(i, (new PickerViewDataBean(i, i + "")));
        }
        secondOptions = new ArrayList<>();
        for (int i = 0; i <= 60; i++) {
            secondOptions.add(i, (new PickerViewDataBean(i, i + "")));
        }
        millisecondOptions = new ArrayList<>();
        for (int i = 0; i <= 19; i++) {
            // Texts run 0, 50, ..., 950, so every picked length is a multiple of 50 ms.
            millisecondOptions.add(i, (new PickerViewDataBean(i, i * 50 + "")));
        }
    }

    /**
     * One listener serves every clickable view. It tells them apart by comparing references.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == confirmButton) {
                convertAudio();
            } else if (backButton == v) {
                finish();
            } else if (v == formatLayout) { // 弹出窗显示
                showPopupWindow(v, formatOptions, "选择格式", new PopupWindowAdapter.PopupItemClickListener() {
                    @Override
                    public void onPopupItemClick(View view, int position) {
                        // A format choice updates both the shown name and the extension used for
                        // the output file name, along with the encoder passed to ffmpeg.
                        formatText.setText(formatOptions.get(position).getName());
                        formatExtension = formatOptions.get(position).getName();
                        formatCodec = formatOptions.get(position).getValue();
                        popupWindow.dismiss();
                        sampleRateText.setTextColor(Color.WHITE);
                        channelText.setTextColor(Color.WHITE);
                    }
                }); // 弹出窗显示
            } else if (v == sampleRateLayout) { // 弹出窗显示
                showPopupWindow(v, sampleRateOptions, "选择采样率", new PopupWindowAdapter.PopupItemClickListener() {
                    @Override
                    public void onPopupItemClick(View view, int position) {
                        sampleRateText.setText(sampleRateOptions.get(position).getName());
                        sampleRateValue = sampleRateOptions.get(position).getValue();
                        popupWindow.dismiss();
                    }
                }); // 弹出窗显示
            } else if (v == channelLayout) { // 弹出窗显示
                showPopupWindow(v, channelOptions, "选择声道", new PopupWindowAdapter.PopupItemClickListener() {
                    @Override
                    public void onPopupItemClick(View view, int position) {
                        channelText.setText(channelOptions.get(position).getName());
                        channelValue = channelOptions.get(position).getValue();
                        popupWindow.dismiss();
                    }
                }); // 弹出窗显示
            } else if (v == timeLayout) {
                // Reads the current mm:ss.SSS text back into picker indices, so the picker opens
                // on the length now shown. For example, "02:30.500" gives minute 2, second 30 and
                // millisecond index 500 / 50 = 10.
                String text = timeText.getText().toString();
                String minute = RegexUtils.extractLastGroup("(.*?):", text);
                String second = RegexUtils.extractLastGroup(":(.*?)\\.", text);
                String millisecond = RegexUtils.extractLastGroup("\\.(.*)", text);
                int minuteDefault = 0, secondDefault = 0, msDefault = 0;
                // Any part that is empty or not numeric falls back to index 0.
                if (FileUtils.isNotEmpty(minute) && FileUtils.isNumeric(minute))
                    minuteDefault = Integer.parseInt(minute);
                if (FileUtils.isNotEmpty(second) && FileUtils.isNumeric(second))
                    secondDefault = Integer.parseInt(second);
                if (FileUtils.isNotEmpty(millisecond) && FileUtils.isNumeric(millisecond))
                    msDefault = (Integer.parseInt(millisecond)) / 50;
                // A fresh picker is built on every open, with the parsed indices as its starting
                // selection.
                showTimePicker("设置时长", minuteOptions, secondOptions, millisecondOptions, minuteDefault, secondDefault, msDefault);
                timePicker.show();
            } else if (v == getNameLayout || v == renameLayout) {
                new InputDialog(MakeEmptyAudioActivity.this,
                        "修改名称", nameText.getText().toString())
                        .setNegativeListener(new InputDialog.ButtonClickListener() {
                            @Override
                            public void onClick(InputDialog dialog) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveListener(new InputDialog.ButtonClickListener() {
                            @Override
                            public void onClick(InputDialog dialog) {
                                // The name is checked in this order: it must not be blank once
                                // trimmed, must not contain separator or wildcard characters, and
                                // must not match an existing file with the current extension. The
                                // dialog stays open until all three checks pass.
                                String text = dialog.getInputText();
                                String path = FileUtils.resolveFilePath(MyApplication.audioDir,text.trim() + "." + formatExtension);
                                if (FileUtils.isEmpty(text.trim())) {
                                    ToastUtils.show("请输入需要修改的名称");
                                } else if (RegexUtils.containsPattern("[\\\\.\\\\/:\\*\\?\\\"<>\\|]", text)) {
                                    ToastUtils.show("不能包含特殊字符，如. s / \\\\ \\\" : | * ? < >");
                                } else if (FileUtils.fileExists(path)) {
                                    ToastUtils.show("不能重复，文件名已存在！");
                                } else {
                                    // The text stored here is used untrimmed. convertAudio trims
                                    // it again when it builds the file name.
                                    nameText.setText(text);
                                    dialog.dismiss();
                                }
                            }
                        })
                        .show();
            }
        }
    };

    /**
     * The three lists give the columns, and the three ints are the starting index in each column.
     */
    private void showTimePicker(final String title, final List<PickerViewDataBean> minutes,
                                final List<PickerViewDataBean> seconds,
                                final List<PickerViewDataBean> millis,
                                final int defaultMinute, final int defaultSecond,
                                final int defaultMillis) {

        // The builder's listeners read the timePicker field, so they work only once build() has
        // returned and stored the picker in it.
        timePicker = new PickerViewBuilder(this,
                new OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int optionsMinute, int optionsSeconds, int optionMs, View v) {
                        //返回的分别是三个级别的选中位置

                        String minuteText = minutes.get(optionsMinute).getPickerViewText();
                        String secondText = seconds.get(optionsSeconds).getPickerViewText();
                        String msText = millis.get(optionMs).getPickerViewText();
                        // The length comes from the displayed texts, not from the indices. For
                        // example, texts "2", "30" and "500" give 2 * 60000 + 30 * 1000 + 500 =
                        // 150500 ms.
                        duration = (Integer.parseInt(minuteText)) * 60 * 1000L + (Integer.parseInt(secondText)) * 1000L + Integer.parseInt(msText);
                        // The zero-padded form of the same value, "02:30.500" for the example
                        // above, keeps the screen text matched to duration.
                        durationText = String.format(Locale.US, "%02d:%02d.%03d", Integer.parseInt(minuteText), Integer.parseInt(secondText), Integer.parseInt(msText));
                        timeText.setText(durationText);
                    }
                })
                .setLayoutRes(R.layout.pickerview_custom_time, new OnViewInflatedListener() {
                    @Override
                    public void onViewInflated(View view) {
                        // The custom layout supplies its own title, confirm and cancel views.
                        // Cancel only dismisses, so duration and durationText keep their earlier
                        // values.
                        TextView tvTitle = view.findViewById(R.id.tv_title);
                        TextView tvSubmit = view.findViewById(R.id.tvConfirm);
                        TextView ivCancel = view.findViewById(R.id.tvCancel);
                        tvTitle.setText(title);
                        //完成按钮监听
                        tvSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //返回数据
                                timePicker.returnData();
                                timePicker.dismiss();
                            }
                        });
                        //取消按钮监听
                        ivCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //dismiss pickerView
                                timePicker.dismiss();
                            }
                        });
                    }
                })
                .setOutsideCancelable(false)
                .setCyclic(true)//设置三个级别是否可循环
                .setLabels("分", "秒", "毫秒")
                .setDividerColor(getResources().getColor(R.color.pickview_divider_color))
                .setTextColorOut(getResources().getColor(R.color.text_dark_color))
                .setTextColorCenter(getResources().getColor(R.color.white))
                .build();
        // Data must be set before the selection, because the selected indices refer to positions
        // in these lists.
        timePicker.setPicker(minutes, seconds, millis);//添加数据源
        timePicker.setSelectOptions(defaultMinute, defaultSecond, defaultMillis);//设置默认选中项
    }


    /**
     * The popup is anchored at the bottom of the window whichever view triggered it. The passed
     * view only supplies the window to attach to.
     */
    public void showPopupWindow(View view, List<PopupWindowBean> data, String title, PopupWindowAdapter.PopupItemClickListener listener) {
        popupWindow = new TitledListPopup(this, listener, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        }, title, data);
        popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * The command is built from the current fields. The length passes through
     * MediaUtils.formatDuration as text, not as the millisecond value.
     */
    public void convertAudio() {
        // Trimmed name plus the chosen extension, for example "name.mp3".
        String fileName = nameText.getText().toString().trim() + "." + formatExtension;
        String outputPath = FileUtils.resolveFilePath(MyApplication.tempDir, fileName);
        String[] params = buildCommand(sampleRateValue,channelValue,formatCodec,MediaUtils.formatDuration(duration, "HH:mm:ss.SSS"),outputPath);
        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(params)
                .subscribe(new RxFFmpegSubscriber() {
                    @Override
                    public void onFinish() {
                        // A finished run alone does not prove an output was written, so an
                        // existing, non-empty file is also required before moving to preview.
                        File file = new File(outputPath);
                        if (file.exists() && file.length() > 0) {
                            closeDialog();
                            AudioInfoBean bean = new AudioInfoBean();
                            bean.setAddDate(System.currentTimeMillis());
                            // The preview gets the length in milliseconds from the picker, not one
                            // read back from the file.
                            bean.setDuration(duration);
                            bean.setPath(outputPath);
                            bean.setSize(file.length());
                            Intent intent = new Intent(MakeEmptyAudioActivity.this, PreviewActivity.class);
                            intent.putExtra("AudioInfoBean", bean);
                            startActivity(intent);
                        } else {
                            // A missing or empty output goes through the same path as an ffmpeg
                            // error: close the dialog, show the failure and delete the file.
                            onError("");
                        }
                    }

                    @Override
                    public void onProgress(int progress, long progressTime) {
                    }

                    @Override
                    public void onCancel() {
                        // On cancel the partial output is deleted with no message shown.
                        closeDialog();
                        FileUtils.deleteFile(outputPath);
                    }

                    @Override
                    public void onError(String message) {
                        closeDialog();
                        showFailed("异常", "如不能设置，请尝试其它格式和参数试试看。");
                        FileUtils.deleteFile(outputPath);
                    }

                });
        // The loading dialog is not cancelable, so it stays up until closeDialog runs from
        // onFinish, onCancel or onError.
        showLoadingDialog("音频生成中", false);
    }

    /**
     * Example: -f lavfi -i anullsrc=r=44100:cl=stereo -t 00:00:05.000 -acodec libmp3lame <path>.
     * anullsrc produces silence, and -t accepts the HH:mm:ss.SSS text as a duration (ffmpeg refuses 60
     * minutes without an hour field). Here the
     * duration parameter is the text form, not the millisecond field.
     */
    public String[] buildCommand(String sampleRate, String channels, String codec, String duration, String outputPath) {
        // The arguments are added in order. Input options come before -i, and the output path goes
        // last.
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-f");
        cmdList.append("lavfi");
        cmdList.append("-i");
        // Uses ffmpeg's lavfi input, so no source file is needed. For example, rate 44100 and
        // layout stereo give "anullsrc=r=44100:cl=stereo".
        cmdList.append("anullsrc=r="+sampleRate+":cl="+channels);
        cmdList.append("-t");
        cmdList.append(String.valueOf(duration));
        if (FileUtils.isNotEmpty(codec)) {
            cmdList.append("-acodec");
            cmdList.append(codec);
        }
        cmdList.append(outputPath);
        return cmdList.build();
    }

    /**
     * Shows an error-style dialog that closes on confirm or on an outside tap.
     */
    public void showFailed(String title, String message) {
        MessageDialog dialog = (new MessageDialog(this, MessageDialog.ERROR_TYPE))
                .setTitleText(title)
                .setContentText(message)
                .setConfirmText("确定")
                .setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                });
        // 点击外部是否消失
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


    /**
     * Safe to call when no loading dialog was ever shown or it is already closed.
     */
    public void closeDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Any dialog still showing is closed first, so the field only ever holds the one on screen.
     */
    public void showLoadingDialog(String message, boolean cancelable) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = (new MessageDialog(this, MessageDialog.PROGRESS_TYPE))
                .setTitleText(message);
        loadingDialog.show();
        // Cancelability is set after show(). Here it is called with false, so the back key does
        // not close the loading dialog.
        loadingDialog.setCancelable(cancelable);
    }


}
