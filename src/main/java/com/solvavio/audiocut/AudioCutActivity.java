/*
 * Lets the user pick a time range in one audio file and export it with ffmpeg: keep only the
 * range, drop it where it touches an end, or cut it out of the middle and join the two remainders.
 * On creation it reads the audio bean from the intent, finds the duration and sets the range bar
 * to the middle three fifths. It also decodes the file to mono 16-bit PCM, which a background
 * thread loads into a SoundFile for both waveform views. Playback uses one MediaPlayer, polled
 * every 10 ms by a Timer that posts to the handler; each tick moves the progress bar, applies the
 * fade volume ramp and stops at the range end. Exports build ffmpeg argument arrays, may run an
 * extra afade pass through a temporary file, and open the result in PreviewActivity. Removing the
 * middle hands three commands to CutTask on its own thread.
 */
package com.solvavio.audiocut;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.media.MediaExtractor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hjq.toast.ToastUtils;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.bean.MergeInfoBean;
import com.solvavio.bean.PickerViewDataBean;
import com.solvavio.util.FileUtils;
import com.widget.audioview.SoundFile;
import com.widget.audioview.WaveRangeSeekBar;
import com.widget.audioview.WaveformTimeView;
import com.widget.rangeseekbar.OnRangeChangedListener;
import com.widget.rangeseekbar.RangeSeekBar;
import com.widget.ruler.RulerDisplayLayout;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.popup.FadeTimePopup;

import app.media.CrashHandler;
import app.media.MediaUtils;
import app.media.RatioFormatter;
import app.media.RegexUtils;
import app.media.TimeFormatter;

import dialog.MessageDialog;

import pay.FormatDialog;

import picker.builder.PickerViewBuilder;
import picker.listener.OnOptionsSelectListener;
import picker.listener.OnViewInflatedListener;
import picker.view.PickerView;

public class AudioCutActivity extends BaseCloseActivity {

    /**
     * Read from the intent extra "AudioInfoBean"; its path, name, suffix and duration feed
     * playback, the pickers and every export.
     */
    AudioInfoBean audioInfo;

    ImageView playIcon;
    Button trimHeadButton, trimTailButton;
    /**
     * The single progress dialog: showLoadingDialog replaces it, closeDialog dismisses it, and
     * ffmpeg callbacks write percentages into it only while it is showing.
     */
    MessageDialog progressDialog;
    /**
     * Built once by buildTimeOptions and shared by the start and end pickers; their indexes are
     * minutes, seconds and tens of milliseconds.
     */
    List<PickerViewDataBean> minuteOptions, secondOptions, millisecondOptions;
    PickerView timePicker;

    /**
     * Exact times chosen in the time picker; 0 means no pick, so a pick of exactly 0 ms falls back
     * to the thumb value.
     */
    long pickedStartMillis, pickedEndMillis;
    /**
     * True once a pick has been shown for that thumb; onRangeChanged drops the pick when the thumb
     * later moves off the stored position.
     */
    boolean startPicked, endPicked;
    /**
     * Length of the source in milliseconds, taken from the bean or, if that is not positive, from
     * MediaExtractor.
     */
    long totalDuration;
    RxFFmpegInvoke ffmpegInvoker;
    /**
     * Compared with outputSuffix to choose between stream copy and re-encoding.
     */
    String originalSuffix;
    ImageView backButton, helpButton;
    /**
     * Last position read from the player in updatePlaybackUi; updateVolume reads it on the same
     * tick.
     */
    long currentPosition;
    HashMap<String, String> formatCodecs;
    RulerDisplayLayout ruler;
    MyApplication app;
    /**
     * Output format, stored in shared preferences, default "mp3".
     */
    String outputSuffix;
    LinearLayout formatLayout;
    TextView formatText;
    TextView fadeInText, fadeOutText, progressText;
    public boolean waveLoading;
    /**
     * Fade lengths in milliseconds from the fade popup; any value above 0 sends exports through a
     * temporary file and the afade pass, and shapes playback volume.
     */
    long fadeInMillis, fadeOutMillis;
    FadeTimePopup fadePopup;
    /**
     * When true, playback runs to the end of the file instead of stopping at the range end;
     * cleared whenever playback stops at its limit.
     */
    boolean playToEnd;
    public WaveformTimeView topWaveform, bottomWaveform;
    /**
     * Chosen by extractPcm and used both as ffmpeg's -ar and by SoundFile.create, so the PCM is
     * read at the rate it was written.
     */
    int sampleRate;
    public SoundFile soundFile;
    public RangeSeekBar rangeSeekBar;
    public WaveRangeSeekBar waveRangeSeekBar;
    /**
     * Handshake between CutTask and the two cut listeners: set true before a cut, cleared by the
     * listener's onFinish; still true after the cut means failure.
     */
    boolean ffmpegBusy;
    public TextView startTimeText, durationText, endTimeText, currentTimeText, totalTimeText, nameText;
    public LinearLayout playLayout;
    private SeekBar progressSeekBar;
    /**
     * False while the user drags the progress bar, so playback ticks do not pull the thumb away
     * from the finger.
     */
    private boolean followProgress = true;
    /**
     * Range thumb positions on the 0..totalLength scale; totalLength is set to totalDuration, so
     * they are in milliseconds.
     */
    private float startPosition = 0, totalLength = 0, endPosition = 0;
    /**
     * One fifth of the length, trimmed from each side for the first selection.
     */
    float initialSelection = 0;
    /**
     * Output suffix to ffmpeg encoder; an empty encoder adds no -acodec, so ffmpeg picks one from
     * the output extension.
     */
    String[][] codecTable = new String[][]{{"mp3", "libmp3lame"}, {"m4a", "libfdk_aac"}, {"wav", ""},
            {"wma", ""}, {"flac", "flac"}, {"amr", "libopencore_amrnb"}, {"aac", "libfdk_aac"}, {"ac3", "ac3"},
            {"aiff", ""}};
    /**
     * Set by onWaveformLoaded; gates the waveform playback cursor, and while false an export first
     * exits the shared ffmpeg invoker.
     */
    boolean waveformReady = false;
    /**
     * Built with the no-argument constructor while the activity is constructed, so it runs on the
     * main looper and lets worker threads reach the views by code: 1 PCM progress, 2 waveform
     * loaded, 3 waveform failed, 4 playback tick, 5 middle-cut failure.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Only 1..99 are shown; on completion message 2 hides the text instead.
                    if (msg.arg1 > 0 && msg.arg1 < 100)
                        progressText.setText(msg.arg1 + "%");
                    break;
                case 2:
                    progressText.setVisibility(View.GONE);
                    onWaveformLoaded();
                    break;
                case 3:
                    progressText.setVisibility(View.GONE);
                    showFailed("异常", "解析失败，请尝试转换文件格式为mp3文件再试。");
                    break;
                case 4:
                    // Order matters: updatePlaybackUi refreshes currentPosition, which
                    // updateVolume then reads.
                    updatePlaybackUi();
                    updateVolume();
                    break;
                case 5:
                    closeDialog();
                    AudioCutActivity.this.showFailed("异常", "操作失败，请尝试转换文件格式为mp3文件再试。");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs after initViews, because it writes into the views. It fixes the duration, wires the
     * progress bar and range bar, sets the first selection, and finally starts the PCM extraction
     * that leads to the waveform.
     */
    public void initData() {
        formatCodecs = new HashMap<>();
        // Turns the pair table into a lookup used by both export paths.
        for (String[] pair : codecTable) {
            formatCodecs.put(pair[0], pair[1]);
        }
        app = MyApplication.getInstance();
        SharedPreferences prefs = app.getPrefs();
        outputSuffix = prefs.getString(MyApplication.saveFormatKey, "mp3");
        formatText.setText(outputSuffix);
        ffmpegInvoker = RxFFmpegInvoke.getInstance();
        audioInfo = (AudioInfoBean) getIntent().getSerializableExtra("AudioInfoBean");
        originalSuffix = audioInfo.getSuffix();
        // An empty suffix in the bean falls back to the one taken from the path.
        if (FileUtils.isEmpty(originalSuffix)) originalSuffix = audioInfo.getSuffixByPath();
        // MediaExtractor reports microseconds, so dividing by 1000 gives milliseconds; an
        // extractor failure yields 0.
        if (audioInfo.getDuration() <= 0) totalDuration = getAudioDurationUs(audioInfo.getPath()) / 1000;
        else totalDuration = audioInfo.getDuration();
        // A duration of 0 or less stops setup here; the failure dialog's confirm button finishes
        // the activity.
        if (totalDuration <= 0) {
            showFailed("异常", "文件读取异常，请确认文件是否能播放或者损坏。");
            return;
        } else {
            totalLength = totalDuration;
            endPosition = totalLength;
            // For a 50000 ms file the first selection is 10000..40000 ms, a 30000 ms range.
            initialSelection = totalLength / 5;
        }
        nameText.setText(audioInfo.getDisplayName());
        totalTimeText.setText(TimeFormatter.formatDurationMillis(audioInfo.getDuration()));
        buildTimeOptions(audioInfo.getDuration());
        topWaveform.setTotalMillisecond(totalDuration);
        // Dragging shows the time under the thumb; touching pauses playback, and releasing
        // restarts from the thumb.
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    currentTimeText.setText(TimeFormatter.formatDurationMillis(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                followProgress = false;
                if (mediaPlayer != null && mediaPlayer.isPlaying()) pausePlayback();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                followProgress = true;
                playToEnd = false;
                // Releasing beyond the range end would otherwise stop playback on the next tick,
                // because the position would already be past the stop limit.
                if (seekBar.getProgress() > endPosition) playToEnd = true;
                // With a player already open this only seeks; otherwise a new player is prepared
                // and seeks to this time.
                startPlayback(audioInfo.getPath(), seekBar.getProgress());
            }
        });
        waveRangeSeekBar.setRange(0, totalLength);
        waveRangeSeekBar.setProgress(0, totalLength);
        rangeSeekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onStartTrackingTouch(RangeSeekBar seekBar, boolean rightFromThumb) {
            }

            @Override
            public void onRangeSeek(RangeSeekBar seekBar, boolean rightFromThumb) {
            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar seekBar, boolean rightFromThumb) {
                // After a range thumb is released, playback restarts from the new range start and
                // stops at the range end.
                playToEnd = false;
                followProgress = true;
                startPlayback(audioInfo.getPath(), (int) startPosition);
            }

            @Override //progress：开始值；advanceProgress：结束值
            public void onRangeChanged(RangeSeekBar seekBar, float progress, float advanceProgress, boolean rightFromThumb) {
                // Thumb values are floats and are truncated to whole milliseconds for display and
                // export.
                int startMillis = (int) progress;
                int endMillis = (int) advanceProgress;
                // A thumb that has moved off the position the pick placed it at cancels the pick,
                // so the dragged value is used from then on.
                if (startPicked) {
                    if (progress != startPosition) {
                        startPicked = false;
                        pickedStartMillis = 0;
                    }
                }
                // While a pick is in force, its exact millisecond value replaces the thumb value,
                // which can differ after scaling and truncation.
                if (pickedStartMillis > 0) {
                    startMillis = (int) (pickedStartMillis);
                    startPicked = true;
                }
                if (endPicked) {
                    if (advanceProgress != endPosition) {
                        endPicked = false;
                        pickedEndMillis = 0;
                    }
                }
                if (pickedEndMillis > 0) {
                    endMillis = (int) (pickedEndMillis);
                    endPicked = true;
                }
                // Keeps the waveform overlay in step with the range bar, and stores the thumb
                // positions that playback and the picker compare against.
                waveRangeSeekBar.setProgress(progress, advanceProgress);
                startPosition = progress;
                endPosition = advanceProgress;
                String startTime = TimeFormatter.formatWithMillis(startMillis);
                String endTime = TimeFormatter.formatWithMillis(endMillis);
                startTimeText.setText(startTime);
                endTimeText.setText(endTime);
                // These three fields are what exports and the fade ramp read as the selection.
                selectedStartMillis = startMillis;
                selectedEndMillis = endMillis;
                selectedDurationMillis = endMillis - startMillis;
                durationText.setText(TimeFormatter.formatWithMillis(selectedDurationMillis));
                rangeSeekBar.getLeftSeekBar().setIndicatorText(startTime);
                rangeSeekBar.getRightSeekBar().setIndicatorText(endTime);
            }
        });
        rangeSeekBar.setMaxProgress(totalLength);
        rangeSeekBar.setProgress(initialSelection, totalLength - initialSelection);
        rangeSeekBar.setRange(0, totalLength, 0);
        // The ruler counts whole seconds, so a 95500 ms file gives a scale of 0..95.
        ruler.setupRuler(0, (int) (totalLength / 1000), 5, 0, getScreenWidth());
        // Sets the selection fields directly from the first selection, e.g. 10000, 40000 and 30000
        // ms for a 50000 ms file.
        selectedStartMillis = (long) initialSelection;
        selectedEndMillis = (long) (totalLength - initialSelection);
        selectedDurationMillis = (long) (totalLength - initialSelection * 2);
        durationText.setText(TimeFormatter.formatWithMillis(selectedDurationMillis));
        startTimeText.setText(TimeFormatter.formatWithMillis(selectedStartMillis));
        endTimeText.setText(TimeFormatter.formatWithMillis(selectedEndMillis));
        // The progress bar works in milliseconds and starts at the range start.
        progressSeekBar.setMax((int) totalLength);
        progressSeekBar.setProgress((int) initialSelection);
        // Runs asynchronously; the waveform fills in later through handler messages 1 to 3.
        extractPcm();
    }

    /**
     * Must run after setContentView, since every findViewById here looks in that layout, and
     * before initData, which writes to these views.
     */
    public void initViews() {
        progressText = findViewById(R.id.tv_wave_load_progress);
        fadeInText = findViewById(R.id.tv_edit_audio_fade_in);
        fadeOutText = findViewById(R.id.tv_edit_audio_fade_out);
        formatLayout = findViewById(R.id.layout_edit_audio_format);
        formatText = findViewById(R.id.tv_format_save);
        ruler = findViewById(R.id.rdlv_wave);
        helpButton = findViewById(R.id.btn_help);
        backButton = findViewById(R.id.btn_back_home);
        nameText = findViewById(R.id.tv_edit_audio_title);
        durationText = findViewById(R.id.tv_edit_audio_total_duration);
        playLayout = findViewById(R.id.layout_edit_audio_play_pause);
        playIcon = findViewById(R.id.btn_edit_audio_play_pause);
        trimHeadButton = findViewById(R.id.btn_trim_head);
        trimTailButton = findViewById(R.id.btn_trim_tail);
        topWaveform = findViewById(R.id.breakView);
        bottomWaveform = findViewById(R.id.breakTimeView);
        progressSeekBar = findViewById(R.id.sb_edit_audio_progress);
        rangeSeekBar = findViewById(R.id.range_seek_bar);
        waveRangeSeekBar = findViewById(R.id.wave_range_seek_bar);
        startTimeText = findViewById(R.id.tv_edit_audio_start_time);
        endTimeText = findViewById(R.id.tv_edit_audio_end_time);
        currentTimeText = findViewById(R.id.tv_edit_audio_current_time);
        totalTimeText = findViewById(R.id.tv_edit_audio_total_time);
        startTimeText.setOnClickListener(clickListener);
        endTimeText.setOnClickListener(clickListener);
        playLayout.setOnClickListener(clickListener);
        trimHeadButton.setOnClickListener(clickListener);
        trimTailButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        helpButton.setOnClickListener(clickListener);
        formatLayout.setOnClickListener(clickListener);
        fadeInText.setOnClickListener(clickListener);
        fadeOutText.setOnClickListener(clickListener);
        // setFlags replaces the paint's whole flag set, so anti-aliasing is switched back on right
        // after.
        startTimeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        startTimeText.getPaint().setAntiAlias(true);
        startTimeText.getPaint().setColor(getResources().getColor(R.color.app_blue));
        endTimeText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        endTimeText.getPaint().setAntiAlias(true);
        fadeInText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        fadeInText.getPaint().setAntiAlias(true);
        fadeOutText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        fadeOutText.getPaint().setAntiAlias(true);
        rangeSeekBar.getLeftSeekBar().setThumbDrawableId(R.mipmap.img_r_slider_right);
        rangeSeekBar.getRightSeekBar().setThumbDrawableId(R.mipmap.img_r_slider_left);
        topWaveform.setWaveColors(getResources().getColor(R.color.app_dark),
                getResources().getColor(R.color.app_yellow),
                getResources().getColor(R.color.app_dayui)
        );
        bottomWaveform.setWaveColors(getResources().getColor(R.color.app_default),
                getResources().getColor(R.color.app_yellow),
                getResources().getColor(R.color.app_dayui)
        );
        bottomWaveform.setBottomView(true);
        topWaveform.setLine_offset(42);
        topWaveform.setDrawTopLine(false);
        bottomWaveform.setLine_offset(42);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_cut);
        initViews();
        // initViews must come first, because initData uses the views it finds.
        initData();
    }

    @SuppressLint("NonConstantResourceId")
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back_home:
                    finish();
                    break;
                case R.id.btn_help:
                    Intent intent = new Intent(AudioCutActivity.this, HelpItemsActivity.class);
                    intent.putExtra("url", "http://help.example/audiocut/myhtml.jsp?id=100");
                    startActivity(intent);
                    break;
                case R.id.layout_edit_audio_format://保存格式
                    showFormatDialog();
                    break;
                case R.id.layout_edit_audio_play_pause:
                    // No player yet starts at the range start; a playing player is paused; a
                    // paused one resumes from the progress bar position.
                    if (mediaPlayer == null) {
                        startPlayback(audioInfo.getPath(), (int) startPosition);
                    } else {
                        if (mediaPlayer.isPlaying()) pausePlayback();
                        else if (paused)
                            startPlayback(audioInfo.getPath(), progressSeekBar.getProgress());
                    }
                    break;
                case R.id.btn_trim_head:
                    // Exports just the selected range.
                    exportSelection(false);
                    break;
                case R.id.btn_trim_tail:
                    // Removes the selection: if it touches either end of the file one cut is
                    // enough; otherwise the middle is cut out and the two sides are joined.
                    if (selectedStartMillis == 0 || selectedEndMillis == totalDuration)
                        exportSelection(true);
                    else {
                        cutAndSave();
                        // cutAndSave only starts the worker thread, so the dialog opens while the
                        // cuts run.
                        showLoadingDialog("处理中", false);
                    }
                    break;
                case R.id.tv_edit_audio_start_time:
                    // The minute, second and millisecond parts are taken from the text around ':'
                    // and '.', and parts that are not numeric count as 0.
                    String startTime = startTimeText.getText().toString();
                    String startMinuteText = RegexUtils.extractLastGroup("(.*?):", startTime);
                    String startSecondText = RegexUtils.extractLastGroup(":(.*?)\\.", startTime);
                    String startMillisecondText = RegexUtils.extractLastGroup("\\.(.*)", startTime);
                    int startMinute = FileUtils.isNotEmpty(startMinuteText) && FileUtils.isNumeric(startMinuteText)
                            ? Integer.parseInt(startMinuteText) : 0;
                    int startSecond = FileUtils.isNotEmpty(startSecondText) && FileUtils.isNumeric(startSecondText)
                            ? Integer.parseInt(startSecondText) : 0;
                    // Milliseconds are divided by 10 because the picker's third column steps in 10
                    // ms, e.g. 450 ms becomes index 45.
                    int startMillisecond = FileUtils.isNotEmpty(startMillisecondText) && FileUtils.isNumeric(startMillisecondText)
                            ? Integer.parseInt(startMillisecondText) / 10 : 0;
                    showTimePicker("start", "设置开始时间", minuteOptions, secondOptions,
                            millisecondOptions, startMinute, startSecond, startMillisecond);
                    timePicker.show();
                    break;
                case R.id.tv_edit_audio_end_time:
                    String endTime = endTimeText.getText().toString();
                    String endMinuteText = RegexUtils.extractLastGroup("(.*?):", endTime);
                    String endSecondText = RegexUtils.extractLastGroup(":(.*?)\\.", endTime);
                    String endMillisecondText = RegexUtils.extractLastGroup("\\.(.*)", endTime);
                    int endMinute = FileUtils.isNotEmpty(endMinuteText) && FileUtils.isNumeric(endMinuteText)
                            ? Integer.parseInt(endMinuteText) : 0;
                    int endSecond = FileUtils.isNotEmpty(endSecondText) && FileUtils.isNumeric(endSecondText)
                            ? Integer.parseInt(endSecondText) : 0;
                    int endMillisecond = FileUtils.isNotEmpty(endMillisecondText) && FileUtils.isNumeric(endMillisecondText)
                            ? Integer.parseInt(endMillisecondText) / 10 : 0;
                    showTimePicker("end", "设置结束时间", minuteOptions, secondOptions,
                            millisecondOptions, endMinute, endSecond, endMillisecond);
                    timePicker.show();
                    break;
                case R.id.tv_edit_audio_fade_in:
                case R.id.tv_edit_audio_fade_out:
                    // One popup serves both fades.
                    showModifyAudioFadePopup(v);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Offers the output format; a confirmed choice is saved with commit, a synchronous write, so
     * later exports and the next start use it.
     */
    private void showFormatDialog() {
        Dialog dialog = new FormatDialog(AudioCutActivity.this, outputSuffix)
                .setNegativeListener(new FormatDialog.OnFormatClickListener() {
                    @Override
                    public void onClick(FormatDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .setPositiveListener(new FormatDialog.OnFormatClickListener() {
                    @Override
                    public void onClick(FormatDialog dialog) {
                        dialog.dismiss();
                        outputSuffix = dialog.getSelectedFormat();
                        formatText.setText(outputSuffix);
                        SharedPreferences prefs = app.getPrefs();
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(MyApplication.saveFormatKey, outputSuffix);
                        editor.commit();
                        ToastUtils.show("保存格式设置为:" + outputSuffix);
                    }
                });
        dialog.show();
    }

    /**
     * Builds one ffmpeg cut from the selection and runs it. With isHead false it keeps the range
     * itself. With isHead true it keeps the part outside the range: after it when the range starts
     * at 0, otherwise before it.
     */
    private void exportSelection(final boolean isHead) { // 裁剪，保存音频
        // The PCM extraction may still be running on the shared invoker, so it is stopped before
        // the cut starts.
        if (!waveformReady) {
            ffmpegInvoker.exit();
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) pausePlayback();
        }
        String audioPath = audioInfo.getPath();
        // The name is made unique for the output suffix and placed in the temp directory.
        String finalDisplayName = MyApplication.buildUniqueFileName(audioInfo.getDisplayNameNoSuffix(), outputSuffix);
        final String cutPath = FileUtils.resolveFilePath(MyApplication.tempDir, finalDisplayName);
        String startTime, duration;
        final long finalDuration;
        if (isHead) {
            // For a 60000 ms file with range 0..20000, the kept part starts at 00:00:20.000 and
            // lasts 40000 ms.
            if (selectedStartMillis == 0) {
                startTime = MediaUtils.formatDuration(selectedEndMillis, "HH:mm:ss.SSS");
                finalDuration = totalDuration - selectedEndMillis;
                duration = MediaUtils.formatDuration(totalDuration - selectedEndMillis, "HH:mm:ss.SSS");
            } else {
                // For range 30000..60000, the kept part is 00:00:00.000 for 30000 ms.
                startTime = "00:00:00.000";
                finalDuration = selectedStartMillis;
                duration = MediaUtils.formatDuration(selectedStartMillis, "HH:mm:ss.SSS");
            }
        } else {
            startTime = MediaUtils.formatDuration(selectedStartMillis, "HH:mm:ss.SSS");
            finalDuration = selectedDurationMillis;
            duration = MediaUtils.formatDuration(selectedDurationMillis, "HH:mm:ss.SSS");
        }
        String codecName;
        // Re-encoding happens only when the suffix changes to one in the codec table; otherwise
        // the stream is copied.
        if (!outputSuffix.equals(originalSuffix) && formatCodecs.containsKey(outputSuffix)) //原始和要保存文件后缀不一样，需要转换格式（音频编码）
            codecName = formatCodecs.get(outputSuffix);
        else codecName = "copy";
        String[] command;
        final String tempPath;
        // With a fade, the cut goes to a temporary file and applyFadeAndSave writes cutPath from
        // it; without a fade the cut writes cutPath directly.
        if ((fadeInMillis > 0) || (fadeOutMillis > 0)) {
            tempPath = FileUtils.resolveFilePath(MyApplication.tempDir, "cut_temp." + outputSuffix);
            command = buildCutCommand(audioPath, tempPath, codecName, startTime, duration);
        } else {
            tempPath = "";
            command = buildCutCommand(audioPath, cutPath, codecName, startTime, duration);
        }
        // Success is judged by the expected file existing and being non-empty; otherwise the
        // onError path shows the failure and deletes cutPath.
        ffmpegInvoker.runCommandRxJava(command).subscribe(new RxFFmpegSubscriber() {
            @Override
            public void onFinish() {
                closeDialog();
                if (FileUtils.isNotEmpty(tempPath)) {
                    File temp = new File(tempPath);
                    if (temp.exists() && temp.length() > 0) applyFadeAndSave(tempPath, cutPath, finalDuration);
                    else onError("");
                } else {
                    File dst = new File(cutPath);
                    if (dst.exists() && dst.length() > 0) openPreview(cutPath, dst.length(), finalDuration);
                    else onError("");
                }
            }

            @Override
            public void onProgress(int progress, long progressTimeUs) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    if (progress > 0 && progress <= 100)
                        progressDialog.setContentText(progress + "%");
                }
            }

            @Override
            public void onCancel() {
                closeDialog();
                FileUtils.deleteFile(cutPath);
            }

            @Override
            public void onError(String msg) {
                closeDialog();
                AudioCutActivity.this.showFailed("异常", "如不能转换，请尝试其它格式和参数试试看。");
                FileUtils.deleteFile(cutPath);
                CrashHandler.getInstance().saveLogText(msg);
            }
        });
        // The dialog opens after the command is started, and the progress callbacks fill it in.
        showLoadingDialog("处理中", false);
    }

    /**
     * Removes the selection from the middle of the file. It prepares two cuts, the part before the
     * selection into cut1 and the part after it into cut2, plus a join of both, and hands all
     * three to CutTask on its own thread.
     */
    private void cutAndSave() {
        if (!waveformReady) {
            ffmpegInvoker.exit();
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) pausePlayback();
        }
        // CutTask reads this flag after each cut to tell whether the cut finished.
        ffmpegBusy = true;
        String audioPath = audioInfo.getPath();
        String finalDisplayName = MyApplication.buildUniqueFileName(audioInfo.getDisplayNameNoSuffix(), outputSuffix);
        // Fixed names in the temp directory, reused by every middle cut.
        final String firstCutPath = FileUtils.resolveFilePath(MyApplication.tempDir, "cut1." + outputSuffix);
        final String secondCutPath = FileUtils.resolveFilePath(MyApplication.tempDir, "cut2." + outputSuffix);
        String mergePath = MyApplication.tempDir;
        final String storePath = FileUtils.resolveFilePath(mergePath, finalDisplayName);
        // For a 60000 ms file with selection 20000..35000, the first piece is 0 for 20000 ms and
        // the second starts at 35000 and lasts 25000 ms.
        String firstTime = MediaUtils.formatDuration(selectedStartMillis, "HH:mm:ss.SSS");
        String secondTime = MediaUtils.formatDuration(selectedEndMillis, "HH:mm:ss.SSS");
        String thirdTime = MediaUtils.formatDuration(totalDuration - selectedEndMillis, "HH:mm:ss.SSS");
        String codecName, tempPath;
        if (!outputSuffix.equals(originalSuffix) && formatCodecs.containsKey(outputSuffix)) //原始和要保存文件后缀不一样，需要转换格式（音频编码）
            codecName = formatCodecs.get(outputSuffix);
        else codecName = "copy";
        final String[] firstCutCommand = buildCutCommand(audioPath, firstCutPath, codecName, "00:00.000", firstTime), secondCutCommand = buildCutCommand(audioPath, secondCutPath, codecName, secondTime, thirdTime);
        String[] concatCommand;
        // With a fade the join writes a temporary file for the afade pass; otherwise it writes the
        // final file.
        if ((fadeInMillis > 0) || (fadeOutMillis > 0)) {
            tempPath = FileUtils.resolveFilePath(MyApplication.tempDir, "cut_temp." + outputSuffix);
            concatCommand = buildConcatCommand(firstCutPath, secondCutPath, tempPath, codecName, outputSuffix);
        } else {
            tempPath = "";
            concatCommand = buildConcatCommand(firstCutPath, secondCutPath, storePath, codecName, outputSuffix);
        }
        // Only a dialog that is already showing gets this text.
        if ((progressDialog != null) && progressDialog.isShowing()) progressDialog.setContentText("分割音频，处理中..");
        new CutTask(this, firstCutCommand, firstCutPath, secondCutCommand, secondCutPath, concatCommand, tempPath, storePath).start();
    }

    /**
     * Reads the duration in microseconds from the first track. Any exception returns 0, which
     * initData treats as an unreadable file; the extractor is released either way.
     */
    public long getAudioDurationUs(String audioPath) {
        MediaExtractor mext = new MediaExtractor();
        try {
            mext.setDataSource(audioPath);
            return mext.getTrackFormat(0).getLong("durationUs");
        } catch (Exception ignored) {
            return 0;
        } finally {
            mext.release();
        }
    }

    /**
     * Builds "-i input [-acodec codec] -ss position -t duration output"; with -ss after -i, ffmpeg
     * seeks by decoding the output side. An empty codec adds no -acodec.
     */
    public String[] buildCutCommand(String inputPath, String outputPath, String audioCodec, String position, String duration) {
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-i");
        cmdlist.append(inputPath);
        if (FileUtils.isNotEmpty(audioCodec)) {
            cmdlist.append("-acodec");
            cmdlist.append(audioCodec);
        }
        cmdlist.append("-ss");
        cmdlist.append(position);
        cmdlist.append("-t");
        cmdlist.append(duration);
        cmdlist.append(outputPath);
        return cmdlist.build();
    }

    /**
     * Builds the join of two cut files into outputPath, choosing the join method by output format.
     */
    public String[] buildConcatCommand(String firstInput, String secondInput, String outputPath, String audioCodec, String outputFormatStr) {
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-i");
        // For wav and amr both files are decoded and joined by the concat filter, and no -acodec
        // is added. Other formats use the concat: protocol, which joins the files at the byte
        // level with the chosen codec.
        if (outputFormatStr != null && (outputFormatStr.toLowerCase().equals("wav") || outputFormatStr.toLowerCase().equals("amr"))) {//处理wav concat和其它格式不一样
            cmdlist.append(firstInput);
            cmdlist.append("-i");
            cmdlist.append(secondInput);
            cmdlist.append("-filter_complex");
            cmdlist.append("[0:0][1:0]concat=n=2:v=0:a=1[out]");
            cmdlist.append("-map");
            cmdlist.append("[out]");
        } else {
            cmdlist.append("concat:" + firstInput + "|" + secondInput);
            if (FileUtils.isNotEmpty(audioCodec)) {
                cmdlist.append("-acodec");
                cmdlist.append(audioCodec);
            }
        }
        cmdlist.append(outputPath);
        return cmdlist.build();
    }

    /**
     * Real metrics give the full display width, including system bars; the ruler is laid out to
     * it.
     */
    public int getScreenWidth() {
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getRealMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Describes the exported file in a new bean, with the current time as its added date, and
     * opens it in PreviewActivity.
     */
    public void openPreview(String path, long size, long len) {
        AudioInfoBean audio = new AudioInfoBean();
        audio.setAddDate(System.currentTimeMillis());
        audio.setDuration(len);
        audio.setPath(path);
        audio.setSize(size);
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra("AudioInfoBean", audio);
        this.startActivity(intent);
    }

    /**
     * Does nothing when no dialog is showing, so any callback may call it.
     */
    public void closeDialog() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Minute options run from 0 to whole minutes in the length, e.g. 0..1 for 90500 ms.
     */
    public void buildTimeOptions(long len) {
        int totalMinuteSize = (int) (len / (60 * 1000));
        minuteOptions = new ArrayList<PickerViewDataBean>();
        for (int i = 0; i <= totalMinuteSize; i++) {
            this.minuteOptions.add(i, new PickerViewDataBean(i, "" + i));
        }
        int totalSecondSize = 59;
        // Under a minute, seconds stop at the file length, e.g. 0..42 for 42800 ms; otherwise
        // 0..59.
        if (len < 60 * 1000) totalSecondSize = (int) (len / 1000);
        secondOptions = new ArrayList<PickerViewDataBean>();
        for (int i = 0; i <= totalSecondSize; i++) {
            this.secondOptions.add(i, new PickerViewDataBean(i, "" + i));
        }
        millisecondOptions = new ArrayList<PickerViewDataBean>();
        // 100 entries labelled 0, 10, ... 990, so the label is the millisecond value.
        for (int i = 0; i <= 99; i++) {
            this.millisecondOptions.add(i, new PickerViewDataBean(i, "" + i * 10));
        }
    }

    /**
     * Builds a three-column picker for the start or end time, according to type, and preselects
     * the given indexes; the caller shows it.
     */
    private void showTimePicker(final String type, final String title, final List<PickerViewDataBean> minutes,
                                final List<PickerViewDataBean> seconds, final List<PickerViewDataBean> millis,
                                int selectMinute, int selectSecond, int selectMillisecond) {
        timePicker = new PickerViewBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int minuteIndex, int secondIndex, int millisecondIndex, View v) {
                String minuteText = minutes.get(minuteIndex).getPickerViewText();
                String secondText = seconds.get(secondIndex).getPickerViewText();
                String millisecondText = millis.get(millisecondIndex).getPickerViewText();
                // Minute 1, second 23 and label "450" give 60000 + 23000 + 450 = 83450 ms.
                long selectedMillis = Integer.valueOf(minuteText) * 60 * 1000 +
                        Integer.valueOf(secondText) * 1000 + Integer.valueOf(millisecondText);
                long totalMillis = audioInfo.getDuration();
                // Times past the end are clamped to the duration.
                if (selectedMillis > totalMillis) selectedMillis = totalMillis;
                // Converts milliseconds to the range bar's scale; totalLength equals
                // totalDuration, so the scale is milliseconds.
                int selectedPosition = (int) (selectedMillis * totalLength / totalMillis);
                if ("start".equals(type)) {
                    // A start at or after the range end is refused with a toast, and the range is
                    // left as it was.
                    if (endPosition <= selectedPosition) {
                        ToastUtils.show("开始时间必须小于结束时间");
                        return;
                    }
                    // The pick is stored first, so the range change caused by setProgress shows
                    // the exact picked time.
                    pickedStartMillis = selectedMillis;
                    startPicked = false;
                    rangeSeekBar.setProgress(selectedPosition, endPosition);
                } else {
                    if (startPosition >= selectedPosition) {
                        ToastUtils.show("结束时间必须大于开始时间");
                        return;
                    }
                    pickedEndMillis = selectedMillis;
                    endPicked = false;
                    rangeSeekBar.setProgress(startPosition, selectedPosition);
                }
            }
        }).setLayoutRes(R.layout.layout_pickerview_custom_time, new OnViewInflatedListener() {
            @Override
            public void onViewInflated(View v) {
                TextView showTitle = v.findViewById(R.id.picker_view_title);
                TextView ok = v.findViewById(R.id.picker_view_ok);
                TextView cancel = v.findViewById(R.id.picker_view_cancel);
                showTitle.setText(title);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // returnData hands the selection to the listener above before the picker
                        // is dismissed.
                        timePicker.returnData();
                        timePicker.dismiss();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timePicker.dismiss();
                    }
                });
            }
        }).setDialogMode(false).setOutsideCancelable(true).setLabels("分", "秒", "毫秒")
                .setTextColorCenter(getResources().getColor(R.color.app_default)).setBackgroundColor(getResources().getColor(R.color.app_white))
                .setDividerColor(getResources().getColor(R.color.app_dayui)).build();
        // The option lists must be set before the selection indexes can be applied.
        timePicker.setPicker(minutes, seconds, millis);
        timePicker.setSelectOptions(selectMinute, selectSecond, selectMillisecond);
    }

    /**
     * paused is true only after pausePlayback has paused a playing player; the play button resumes
     * only in that state.
     */
    boolean playbackActive = false, paused = false;
    private MediaPlayer mediaPlayer;

    /**
     * On API 26 and later SEEK_CLOSEST lands on the exact millisecond, not on a nearby sync point.
     */
    public void seekTo(int millisecond) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaPlayer.seekTo(millisecond, MediaPlayer.SEEK_CLOSEST);
        } else mediaPlayer.seekTo(millisecond);
    }

    public Timer timer = new Timer();
    /**
     * Tick period in milliseconds for the playback poll.
     */
    long timerPeriod = 10;

    /**
     * A cancelled java.util.Timer cannot be scheduled again, so the field is cleared and
     * onSeekComplete creates a new Timer.
     */
    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Stops the tick before pausing, so no further tick updates the views.
     */
    private synchronized void pausePlayback() {
        cancelTimer();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            paused = true;
        }
        playIcon.setImageResource(R.mipmap.btn_play);
    }

    /**
     * Releases the player entirely, so the next play creates and prepares a new one, and the
     * waveform playback mark is set to -1.
     */
    public void stopPlaying() {
        cancelTimer();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        paused = false;
        playbackActive = false;
        playIcon.setImageResource(R.mipmap.btn_play);
        if (topWaveform != null) {
            topWaveform.setPlayback(-1);
        }
    }

    /**
     * Runs on each tick. It moves the progress bar and time text unless the user is dragging,
     * moves the waveform cursor once the waveform exists, and stops playback at the limit.
     */
    private void updatePlaybackUi() {
        if (mediaPlayer == null) return;
        currentPosition = mediaPlayer.getCurrentPosition();
        if (followProgress) {
            progressSeekBar.setProgress((int) currentPosition);
            currentTimeText.setText(TimeFormatter.formatDurationMillis(currentPosition));
        }
        if (waveformReady) {
            // Maps time to waveform width, e.g. 15000 ms of 60000 ms on a 2000-unit wave gives
            // 500.
            long updatePlayback = (currentPosition * topWaveform.getWaveLength() / totalDuration);
            topWaveform.setPlayback(updatePlayback);
        }
        topWaveform.setCurrentPlayMillisecond(currentPosition);
        // The stop limit is the range end in milliseconds, e.g. 60000 * 45000 / 60000 = 45000;
        // with playToEnd it is the file end.
        long stopLimit = (long) (totalDuration * endPosition / totalLength);
        if (playToEnd) stopLimit = totalDuration;
        if (currentPosition >= stopLimit) {
            topWaveform.setPlayFinish(1);
            stopPlaying();
            playToEnd = false;
        } else topWaveform.setPlayFinish(0);
        topWaveform.invalidate();
    }

    /**
     * Runs on the Timer's thread and only posts message 4, so the view work happens in
     * handleMessage.
     */
    class PlaybackTimerTask extends TimerTask {
        @Override
        public void run() {
            handler.sendEmptyMessage(4);
        }
    }

    /**
     * With an open player it pauses if needed and seeks; the seek-complete listener then restarts
     * playback and the tick. Otherwise it creates a player and prepares it asynchronously;
     * onPrepared seeks, and seek-complete starts playback and the 10 ms Timer.
     */
    public void startPlayback(String path, final int millisecond) {
        try {
            if (mediaPlayer != null) { //暂停了也走这里
                if (playbackActive) pausePlayback();
                seekTo(millisecond);
            } else {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(path);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { //音频播放完毕监听
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopPlaying();
                    }
                });
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        seekTo(millisecond);
                    }
                });
                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        // Every seekTo ends here, which is how both the first start and each
                        // resume begin playing.
                        playIcon.setImageResource(R.mipmap.btn_pause);
                        playbackActive = true;
                        paused = false;
                        mediaPlayer.start();
                        timer = new Timer();
                        timer.schedule(new PlaybackTimerTask(), 0, timerPeriod);
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        playIcon.setImageResource(R.mipmap.btn_play);
                        playbackActive = false;
                        paused = false;
                        cancelTimer();
                        ToastUtils.show("播放错误，发生未知异常。");
                        // Returning false makes MediaPlayer call the completion listener, which
                        // runs stopPlaying and releases the player.
                        return false;
                    }
                });
                mediaPlayer.prepareAsync();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() { // 界面销毁时执行
        super.onDestroy();
        try {
            // Stops any running ffmpeg job and drops queued messages, so no callback reaches the
            // views after destruction.
            if (ffmpegInvoker != null) ffmpegInvoker.exit();
            handler.removeCallbacksAndMessages(null);
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) pausePlayback();
        }
    }

    /**
     * Shows an error dialog whose confirm button also finishes the activity, so each failure it
     * reports closes this screen.
     */
    public void showFailed(String title, String message) {
        MessageDialog dialog = new MessageDialog(this, MessageDialog.ERROR_TYPE).setTitleText(title)
                .setContentText(message).setConfirmText("确定").setConfirmClickListener(new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Dismisses any previous progress dialog first, so only one is open at a time.
     */
    public void showLoadingDialog(String title, boolean isCancel) {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        progressDialog = new MessageDialog(this, MessageDialog.PROGRESS_TYPE).setTitleText(title);
        progressDialog.show();
        progressDialog.setCancelable(isCancel);
    }

    /**
     * Builds an afade filter chain: the fade-in starts at 0, and the fade-out starts at the given
     * time. When both are set they are joined by a comma into one -filter_complex value.
     */
    public String[] buildFadeCommand(String inputPath, String outputPath, String fadeInDuration, String fadeOutStartTime, String fadeOutDuration) {
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-i");
        cmdList.append(inputPath);
        cmdList.append("-filter_complex");
        String filterContent = "";
        if (FileUtils.isNotEmpty(fadeInDuration)) {
            filterContent = "afade=t=in:st=0:d=" + fadeInDuration;
        }
        if (FileUtils.isNotEmpty(fadeOutStartTime)) {
            String fadeOutComponent = "afade=t=out:st=" + fadeOutStartTime + ":d=" + fadeOutDuration;
            if (FileUtils.isNotEmpty(filterContent)) filterContent = filterContent + "," + fadeOutComponent;
            else filterContent = fadeOutComponent;
        }
        cmdList.append(filterContent);
        cmdList.append(outputPath);
        return cmdList.build();
    }

    /**
     * Runs the afade pass from the temporary cut to the final path. The fade-out start is the kept
     * length minus the fade-out, e.g. 30000 - 2000 = 28000 ms. Each time is passed to formatRatio
     * with divisor 1000 and pattern "0.000".
     */
    public void applyFadeAndSave(String inputPath, final String outputPath, final long finalLength) {
        String fadeInDuration = null, fadeOutStart = null, fadeOutDuration = null;
        if (fadeInMillis > 0) fadeInDuration = RatioFormatter.formatRatio((int) fadeInMillis, 1000, "0.000");
        if (fadeOutMillis > 0) {
            fadeOutStart = RatioFormatter.formatRatio((int) (finalLength - fadeOutMillis), 1000, "0.000");
            fadeOutDuration = RatioFormatter.formatRatio((int) fadeOutMillis, 1000, "0.000");
        }
        String[] command = buildFadeCommand(inputPath, outputPath, fadeInDuration, fadeOutStart, fadeOutDuration);
        RxFFmpegInvoke.getInstance().runCommandRxJava(command).subscribe(new RxFFmpegSubscriber() {
            @Override
            public void onFinish() {
                // As with the cut, only a non-empty output counts as success before the preview
                // opens.
                File output = new File(outputPath);
                if (output.exists() && output.length() > 0) {
                    closeDialog();
                    openPreview(outputPath, output.length(), finalLength);
                } else onError("");
            }

            @Override
            public void onProgress(int progress, long progressTimeUs) {
                if (progressDialog != null && progressDialog.isShowing() & (progress > 0 && progress <= 100)) {
                    progressDialog.setTitleText(progress + "%");
                }
            }

            @Override
            public void onCancel() {
                closeDialog();
                FileUtils.deleteFile(outputPath);
            }

            @Override
            public void onError(String msg) {
                closeDialog();
                showFailed("异常", "如不能设置，请尝试其它格式和参数试试看。");
                FileUtils.deleteFile(outputPath);
            }
        });
        showLoadingDialog("处理中", false);
    }

    /**
     * Opens the fade popup with the current values. Each change is stored at once and used by the
     * next playback tick and the next export.
     */
    public void showModifyAudioFadePopup(View v) {
        MergeInfoBean mergeInfo = new MergeInfoBean();
        mergeInfo.setFadeOutTime((int) fadeOutMillis);
        mergeInfo.setFadeInTime((int) fadeInMillis);
        // Fades are limited to 5000 ms, or to the selection end when the whole file is under 5 s.
        long totalMax = 5000;
        if (totalLength < 5000)
            totalMax = selectedEndMillis;
        fadePopup = new FadeTimePopup(this, new FadeTimePopup.FadeListener() {
            @Override
            public void onFadeInChanged(int value) {
                fadeInText.setText(MediaUtils.formatDuration(value, "ss.SSS"));
                fadeInMillis = value;
            }

            @Override
            public void onFadeOutChanged(int value) {
                fadeOutMillis = value;
                fadeOutText.setText(MediaUtils.formatDuration(value, "ss.SSS"));
            }

            @Override
            public void onDismissed() {
                fadePopup.dismiss();
            }
        }, mergeInfo, totalMax);
        fadePopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Loads the PCM into a SoundFile on a new thread; the result reaches the UI through message 2
     * on success or message 3 on failure or exception.
     */
    public void loadWaveform(final String pcmPath) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    SoundFile.ProgressListener listener = new SoundFile.ProgressListener() {
                    };
                    // Rates below 4000 are raised to 4000 before decoding.
                    if (sampleRate < 4000) sampleRate = 4000;
                    soundFile = SoundFile.create(pcmPath, 1, sampleRate, listener);
                    if (soundFile == null) {
                        handler.sendEmptyMessage(3);
                    } else {
                        topWaveform.setSoundFile(soundFile);
                        bottomWaveform.setSoundFile(soundFile);
                        handler.sendEmptyMessage(2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(3);
                } finally {
                    waveLoading = false;
                }
            }
        }.start();
    }

    /**
     * Marks the waveform as ready and gives both views the screen density for drawing.
     */
    public void onWaveformLoaded() {
        waveformReady = true;
        topWaveform.setReadAudioComplete(true);
        bottomWaveform.setReadAudioComplete(true);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;
        topWaveform.setDensity(density);
        bottomWaveform.setDensity(density);
    }

    /**
     * Chooses a PCM rate by length, from 16000 for 20 minutes or less down to 4000 above an hour;
     * e.g. 50 minutes gives 6000. Files over two hours get no waveform. ffmpeg then writes mono
     * 16-bit little-endian PCM, and loadWaveform reads it when done.
     */
    public void extractPcm() {
        sampleRate = 16000;
        if (audioInfo.getDuration() > 2 * 60 * 60 * 1000L) {
            // 超过2小时不生成波形
            return;
        } else if (audioInfo.getDuration() > 90 * 60 * 1000L) {
            //限制采样率1.5小时
            sampleRate = 4000;
        } else if (audioInfo.getDuration() > 60 * 60 * 1000L) {
            //限制采样率1小时
            sampleRate = 4000;
        } else if (audioInfo.getDuration() > 45 * 60 * 1000L) {
            //限制采样率45分钟
            sampleRate = 6000;
        } else if (audioInfo.getDuration() > 30 * 60 * 1000L) {
            //限制采样率30分钟
            sampleRate = 8000;
        } else if (audioInfo.getDuration() > 20 * 60 * 1000L) {
            //限制采样率
            sampleRate = 12000;
        }
        // The same temp file is reused each time and is deleted on cancel or error.
        final String pcmPath = FileUtils.resolveFilePath(MyApplication.tempDir, "cut_temp.pcm");
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-i");
        cmdlist.append(audioInfo.getPath());
        cmdlist.append("-acodec");
        cmdlist.append("pcm_s16le");
        cmdlist.append("-f");
        cmdlist.append("s16le");
        cmdlist.append("-ac");
        cmdlist.append("1");
        cmdlist.append("-ar");
        cmdlist.append(sampleRate + "");
        cmdlist.append(pcmPath);
        ffmpegInvoker.runCommandRxJava(cmdlist.build()).subscribe(new RxFFmpegSubscriber() {
            @Override
            public void onFinish() {
                loadWaveform(pcmPath);
            }

            @Override
            public void onProgress(int progress, long progressTimeUs) {
                // Progress goes through the handler, so handleMessage updates the text view.
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = progress;
                handler.sendMessage(msg);
            }

            @Override
            public void onCancel() {
                // On cancel or error the waveform is never loaded, so waveformReady stays false.
                progressText.setText("");
                FileUtils.deleteFile(pcmPath);
            }

            @Override
            public void onError(String message) {
                progressText.setText("");
                FileUtils.deleteFile(pcmPath);
            }
        });
    }

    // 在淡入、淡出区间内按播放位置调整音量
    public void updateVolume() {
        float leftVolume = 1.0f, rightVolume = 1.0f;
        // Distances from the range start and to the range end, e.g. with range 10000..40000 and
        // position 10500, fadeInStart is 500.
        long fadeInStart = currentPosition - selectedStartMillis;
        long fadeOutEnd = selectedEndMillis - currentPosition;
        // A 2000 ms fade-in at 500 ms in gives volume 0.25. Fade-in wins where both fades overlap,
        // and outside both fades the volume is 1.
        if ((fadeInMillis > 0) && (fadeInStart > 0) && (fadeInStart <= fadeInMillis)) {
            leftVolume = fadeInStart * 1.0f / fadeInMillis;
            rightVolume = leftVolume;
        } else if ((fadeOutMillis > 0) && (fadeOutEnd > 0) && (fadeOutEnd <= fadeOutMillis)) {
            // A 3000 ms fade-out with 1500 ms left gives 0.5.
            leftVolume = fadeOutEnd * 1.0f / fadeOutMillis;
            rightVolume = leftVolume;
        }
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    /**
     * The current selection in milliseconds, written by the range listener and at setup, and read
     * by exports, the fade popup and the volume ramp.
     */
    long selectedStartMillis, selectedDurationMillis, selectedEndMillis;
}
