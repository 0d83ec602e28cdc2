/*
 * Lets the user trim, fade and reorder a list of audio clips, preview each one, and join them into
 * one file with FFmpeg. Each row pairs an AudioInfoBean with a MergeInfoBean at the same index in
 * audioInfos and mergeInfos, and the shown code always adds and removes the two together. Preview
 * uses one MediaPlayer for the row held in currentHolder, currentAudio and currentInfo, and a
 * Timer posts to handler to move the progress bar and apply fade volume. Merging first cuts and
 * fades each clip into the temp directory on a worker thread. Then handler runs the concat command
 * and opens PreviewActivity when the output file is written.
 */
package com.solvavio.audiocut;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.toast.ToastUtils;
import com.solvavio.adapter.MergeAudioAdapter;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.bean.MergeInfoBean;
import com.solvavio.bean.PickerViewDataBean;
import com.solvavio.util.FileUtils;
import com.widget.dragsort.ToucheCallBcak;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import picker.builder.PickerViewBuilder;
import dialog.MessageDialog;
import picker.listener.OnOptionsSelectListener;
import picker.listener.OnViewInflatedListener;
import picker.view.PickerView;
import app.popup.FadeTimePopup;
import pay.FormatDialog;
import app.media.CrashHandler;
import app.media.MediaUtils;
import app.media.RatioFormatter;
import app.media.RegexUtils;
import app.media.TimeFormatter;

public class AudioMergeActivity extends BaseCloseActivity {
    /**
     * cancelTimer sets this to null and onSeekComplete makes a new one, because a cancelled Timer
     * cannot schedule tasks again.
     */
    public Timer progressTimer = new Timer(); // 一个定时器，唯一用处就是定时更新音乐播放进度
    MergeAudioAdapter adapter;
    /**
     * One path per row in list order, either the original file or its cut or faded temp copy; the
     * worker thread in processAudio fills it and startMerge reads it.
     */
    List<String> processedPaths;
    List<AudioInfoBean> audioInfos;
    List<MergeInfoBean> mergeInfos;
    /**
     * The row last picked for playback or time editing; the picker listener, updateVolume,
     * updateProgress and releasePlayer all act on it.
     */
    MergeInfoBean currentInfo;
    AudioInfoBean currentAudio;
    boolean isPlaying;
    MediaPlayer mediaPlayer;
    RxFFmpegInvoke ffmpegInvoke;
    /* 加载中对话框 */
    MessageDialog loadingDialog;
    ItemTouchHelper touchHelper;
    /**
     * Several methods use this without a null check, so they may only run after a row has been
     * picked.
     */
    MergeAudioAdapter.ViewHolder currentHolder;
    FadeTimePopup fadePopup;
    PickerView timePicker;
    //UI组件
    ImageView backButton;
    ImageView editToggle;
    RecyclerView recyclerView;
    Button mergeButton;
    LinearLayout addLayout;
    LinearLayout deleteLayout;
    LinearLayout formatLayout;
    String outputFormat;
    TextView formatText;
    MyApplication app;
    /**
     * True while delete mode is on; the add and merge controls are hidden during that time.
     */
    boolean selectMode;
    /**
     * Written by an FFmpeg listener when a preprocessing command fails, and read by the worker
     * thread after each command.
     */
    boolean hasError;
    HashMap<String, String> codecMap;
    /**
     * Maps an output suffix to the encoder given after -acodec. An empty encoder adds no -acodec,
     * so FFmpeg chooses from the output file extension.
     */
    String[][] codecTable = {
            {"mp3", "libmp3lame"},
            {"m4a", "libfdk_aac"},
            {"wav", ""},
            {"wma", ""},
            {"flac", "flac"},
            {"amr", "libopencore_amrnb"},
            {"aac", "libfdk_aac"},
            {"ac3", "ac3"},
            {"aiff", ""},
    };

    /**
     * Handles the merge button, add, the edit toggle, the format picker and back.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_cut:
                    // A merge needs at least two rows, and it does not start when
                    // checkVipForMultiAudio returns true.
                    if (audioInfos.size() < 2) {
                        ToastUtils.show("需要至少两条音频才能合并!");
                        return;
                    }
                    if (checkVipForMultiAudio(audioInfos.size()) == true) {
                        return;
                    }
                    processAudio();
                    break;
                case R.id.ll_add:
                    // Preview stops before the picker opens; currentAudioCount tells the picker
                    // how many rows already exist.
                    if (mediaPlayer != null) {
                        releasePlayer();
                    }
                    Intent intent = new Intent(AudioMergeActivity.this, SelectFileActivity.class);
                    intent.putExtra("goto", AudioMergeActivity.class.getName());
                    intent.putExtra("title", "音频拼接");
                    intent.putExtra("selectType", "addAny");
                    intent.putExtra("currentAudioCount",audioInfos.size());
                    startActivity(intent);
                    break;
                case R.id.ivToggle:
                    // Switches between normal mode and delete mode and swaps which bottom controls
                    // are visible.
                    if (selectMode) {
                        adapter.setEditMode(false);
                        editToggle.setImageResource(R.mipmap.main_edit);
                        addLayout.setVisibility(View.VISIBLE);
                        mergeButton.setVisibility(View.VISIBLE);
                        deleteLayout.setVisibility(View.GONE);
                        selectMode = false;
                    } else {
                        deleteLayout.setVisibility(View.VISIBLE);
                        editToggle.setImageResource(R.mipmap.main_select_edit);
                        adapter.setEditMode(true);
                        // Playback is released on entering delete mode, so no row keeps playing
                        // while rows can be removed.
                        if (mediaPlayer != null) {
                            releasePlayer();
                        }
                        addLayout.setVisibility(View.GONE);
                        mergeButton.setVisibility(View.GONE);
                        selectMode = true;
                    }
                    // Rebinds every row so each one picks up the new edit mode.
                    adapter.notifyDataSetChanged();
                    break;
                case R.id.ll_format:
                    showFormatDialog();
                    break;
                case R.id.back:
                    finish();
                    break;
            }
        }
    };

    /**
     * minuteIndex, secondIndex and millisIndex are the wheel indexes shown first. The listener reads currentAudio and
     * currentInfo when the user confirms, so callers set both before showing the picker.
     */
    private void showTimePicker(final MergeAudioAdapter.ViewHolder holder, final String tag, final String title, final List<PickerViewDataBean> minuteList, final List<PickerViewDataBean> secondList, final List<PickerViewDataBean> millisList, int minuteIndex, int secondIndex, int millisIndex) {
        // On confirm, the three wheel texts become milliseconds, for example 1, 5 and 250 give
        // 60000 + 5000 + 250 = 65250. The value is clamped to the clip duration, and the range bar
        // moves only if start stays below end; otherwise a toast is shown and the bar is left as
        // it was.
        this.timePicker = new PickerViewBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int minuteIndex, int secondIndex, int millisIndex, View v) {
                String minuteText = minuteList.get(minuteIndex).getPickerViewText();
                String secondText = secondList.get(secondIndex).getPickerViewText();
                String millisText = millisList.get(millisIndex).getPickerViewText();
                int pickedMs = (Integer.parseInt(minuteText) * 60 * 1000) + (Integer.parseInt(secondText) * 1000) + Integer.parseInt(millisText);
                long duration = currentAudio.getDuration();
                if (pickedMs > duration) {
                    pickedMs = (int) duration;
                }
                //startTime
                if ("start".equals(tag)) {
                    // An equal start and end is rejected as well, so the chosen range is never
                    // empty.
                    if (currentInfo.getEndProgress() <= pickedMs) {
                        ToastUtils.show("开始时间必须小于结束时间");
                        return;
                    }
                    // Only the bar is moved here; this handler does not write currentInfo.
                    holder.rangeSeekBar.setProgress((float) pickedMs, currentInfo.getEndProgress());
                } else if (currentInfo.getStartProgress() >= pickedMs) {
                    ToastUtils.show("结束时间必须大于开始时间");
                    return;
                } else {
                    holder.rangeSeekBar.setProgress(currentInfo.getStartProgress(), (float) pickedMs);
                }
            }
        }).setLayoutRes(R.layout.pickerview_custom_time, new OnViewInflatedListener() {
            @Override
            public void onViewInflated(View v) {
                TextView pickerTitle = v.findViewById(R.id.tv_title);
                TextView confirmButton = v.findViewById(R.id.tvConfirm);
                TextView cancelButton = v.findViewById(R.id.tvCancel);
                pickerTitle.setText(title);
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirm reads the wheels and then closes; cancel closes without changing
                        // the range.
                        timePicker.returnData();
                        timePicker.dismiss();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timePicker.dismiss();
                    }
                });
            }
        }).setOutsideCancelable(false).setCyclic(true).setLabels("分", "秒", "毫秒").setDividerColor(getResources().getColor(R.color.divider)).setTextColorCenter(getResources().getColor(R.color.black)).setTextColorOut(getResources().getColor(R.color.text_color_3)).build();
        this.timePicker.setPicker(minuteList, secondList, millisList);
        // The indexes refer to the lists just set: a minute or second index equals its value, and
        // a millisecond index is the value divided by 10.
        this.timePicker.setSelectOptions(minuteIndex, secondIndex, millisIndex);
    }

    /**
     * Marks the row as paused, so a later tap resumes from the progress bar and not from the range
     * start. The player is paused and kept; tapping the row again releases it and builds a new
     * one. currentInfo and currentHolder must already be set.
     */
    private synchronized void pausePlayback() {
        currentInfo.setPause(true);
        cancelTimer();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        currentHolder.playButton.setImageResource(R.mipmap.main_audio_play);
    }

    private void showFormatDialog() {
        // Negative only closes the dialog. Positive stores the chosen suffix, shows it, and saves
        // it under saveFormatKey with commit, which writes at once, so initData reads it back on
        // the next launch.
        new FormatDialog(this, this.outputFormat).setNegativeListener(new FormatDialog.OnFormatClickListener() {
            @Override
            public void onClick(FormatDialog format) {
                format.dismiss();
            }
        }).setPositiveListener(new FormatDialog.OnFormatClickListener() {
            @Override
            public void onClick(FormatDialog format) {
                format.dismiss();
                outputFormat = format.getSelectedFormat();
                formatText.setText(outputFormat);
                SharedPreferences.Editor editor = app.getPrefs().edit();
                editor.putString(MyApplication.saveFormatKey, outputFormat);
                editor.commit();
                ToastUtils.show("保存格式设置为:" + outputFormat);
            }
        }).show();
    }

    /**
     * The player must be prepared; in this class it is only called from onPrepared, and the end of
     * the seek fires onSeekComplete, which starts playback.
     */
    public void seekTo(int positionMs) {
        if (Build.VERSION.SDK_INT >= 26) {
            // SEEK_CLOSEST lands on the exact millisecond rather than a sync frame. Older APIs
            // only have the int overload, whose landing point is up to the platform.
            mediaPlayer.seekTo(positionMs, MediaPlayer.SEEK_CLOSEST);
        } else {
            mediaPlayer.seekTo(positionMs);
        }
    }

    /**
     * Does nothing when no timer exists, so repeated calls are harmless.
     */
    public void cancelTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }
    }

    /**
     * Starts the row as the whole clip, from 0 to its duration, and builds the wheel data for its
     * time picker. For a 125300 ms clip the minute wheel gets 0, 1, 2, the second wheel 0 to 59,
     * and the millisecond wheel 0, 10, up to 990.
     */
    public MergeInfoBean createMergeInfo(AudioInfoBean info) {
        MergeInfoBean mergeInfo = new MergeInfoBean();
        mergeInfo.setStartTimeLong(0);
        mergeInfo.setStartTime("00:00.000");
        mergeInfo.setEndTimeLong((int) info.getDuration());
        mergeInfo.setEndTime(TimeFormatter.formatWithMillis(info.getDuration()));
        mergeInfo.setStartProgress(0.0f);
        mergeInfo.setEndProgress((float) info.getDuration());
        long duration = info.getDuration();
        int maxMinute = (int) (duration / 60000);
        ArrayList<PickerViewDataBean> listMinute = new ArrayList<>();
        int i = 0;
        while (i <= maxMinute) {
            String num=i+"";
            // The entry at index i holds minute i, which is why parsed minute text can be used
            // directly as a wheel index.
            listMinute.add(i, new PickerViewDataBean(i, num));
            i++;
        }
        int maxSecond = 59;
        // A clip under one minute caps the second wheel at its own length, so 42500 ms gives 0 to
        // 42; longer clips get the full 0 to 59.
        if (duration < 60000) {
            maxSecond = (int) (duration / 1000);
        }
        ArrayList<PickerViewDataBean> listSecond = new ArrayList<>();
        for (int second = 0; second <= maxSecond; second++) {
            String num=second+"";
            listSecond.add(second, new PickerViewDataBean(second, num));
        }
        ArrayList<PickerViewDataBean> millisList = new ArrayList<>();
        // 100 entries in 10 ms steps, so entry k stands for 10 * k ms.
        for (int centis = 0; centis <= 99; centis++) {
            String num=(10 * centis)+"";
            millisList.add(centis, new PickerViewDataBean(centis, num));
        }
        ArrayList<Short> listValue = new ArrayList<>();
        // 100 random values from 0 to 299, stored on the row through setListShort.
        for (int n = 0; n < 100; n++) {
            listValue.add(Short.valueOf((short) new Random().nextInt(300)));
        }
        mergeInfo.setListPickerMinutes(listMinute);
        mergeInfo.setListPickerSeconds(listSecond);
        mergeInfo.setListPickerMilliseconds(millisList);
        mergeInfo.setListShort(listValue);
        mergeInfo.setPause(false);
        return mergeInfo;
    }

    /**
     * Builds ffmpeg -i input [-acodec codec] -ss start -t duration output, with the codec looked
     * up by the input suffix. For a 5000 to 15000 ms range, processAudio passes start 00:00:05.000
     * and duration 00:00:10.000. With -ss after -i, FFmpeg decodes from the beginning and cuts at
     * the exact point, instead of seeking in the input.
     */
    public String[] buildCutCommand(String inputPath, String outputPath, String suffix, String startTime, String duration) {
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-i");
        cmdList.append(inputPath);
        String codec = this.codecMap.get(suffix);
        if (FileUtils.isNotEmpty(codec)) {
            cmdList.append("-acodec");
            cmdList.append(codec);
        }
        cmdList.append("-ss");
        cmdList.append(startTime);
        cmdList.append("-t");
        cmdList.append(duration);
        cmdList.append(outputPath);
        return cmdList.build();
    }

    /**
     * Builds one afade chain from the values given. Fade-in 1.000, fade-out start 8.500 and
     * fade-out 1.500 give afade=t=in:st=0:d=1.000,afade=t=out:st=8.500:d=1.500. With no fade-out
     * start, only the fade-in filter is used; with no fade-in, only the fade-out filter.
     */
    public String[] buildFadeCommand(String inputPath, String outputPath, String fadeInDuration, String fadeOutStart, String fadeOutDuration) {
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-i");
        cmdList.append(inputPath);
        cmdList.append("-filter_complex");
        String fadeInFilter = "";
        if (FileUtils.isNotEmpty(fadeInDuration)) {
            fadeInFilter = "afade=t=in:st=0:d=" + fadeInDuration;
        }
        String conditions = fadeInFilter;
        // processAudio passes fadeOutStart and fadeOutDuration together, both set or both null.
        if (FileUtils.isNotEmpty(fadeOutStart)) {
            conditions = "afade=t=out:st=" + fadeOutStart + ":d=" + fadeOutDuration;
            if (FileUtils.isNotEmpty(fadeInFilter)) {
                conditions = fadeInFilter + "," + conditions;
            }
        }
        cmdList.append(conditions);
        cmdList.append(outputPath);
        return cmdList.build();
    }

    /**
     * Feeds every path as its own input and joins their first audio streams in list order.
     */
    public String[] buildConcatCommand( List<String> processedPaths,  String outputPath,  String suffix) {
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        for (int i = 0; i < processedPaths.size(); i++) {
            String inputPath = processedPaths.get(i);
            cmdList.append("-i");
            cmdList.append(inputPath);
        }
        cmdList.append("-filter_complex");
        String conditions = "";
        for (int i = 0; i < processedPaths.size(); i++) {
            conditions = conditions + "[" + i + ":a:0]";
        }
        // Three inputs give [0:a:0][1:a:0][2:a:0]concat=n=3:v=0:a=1[a], and -map [a] makes that
        // joined stream the only output.
        conditions = conditions + "concat=n=" + processedPaths.size() + ":v=0:a=1[a]";
        cmdList.append(conditions);
        cmdList.append("-map");
        cmdList.append("[a]");
        // The encoder follows the chosen output format, not any input's format.
        String codec = this.codecMap.get(suffix);
        if (FileUtils.isNotEmpty(codec)) {
            cmdList.append("-acodec");
            cmdList.append(codec);
        }
        cmdList.append(outputPath);
        return cmdList.build();
    }

    /**
     * bindViews must run first, because formatText and recyclerView are used here. The launching
     * intent must carry AudioInfoBeanList, since the list is used without a null check.
     */
    public void initData() {
        this.codecMap = new HashMap<>();
        for (String[] codecEntry : this.codecTable) {
            this.codecMap.put(codecEntry[0], codecEntry[1]);
        }
        this.app = MyApplication.getInstance();
        // Falls back to mp3 when no format has been saved.
        this.outputFormat = this.app.getPrefs().getString(MyApplication.saveFormatKey, "mp3");
        this.formatText.setText(this.outputFormat);
        this.ffmpegInvoke = RxFFmpegInvoke.getInstance();
        this.audioInfos = (List) getIntent().getSerializableExtra("AudioInfoBeanList");
        this.mergeInfos = new ArrayList<>();
        this.audioInfos.forEach( (audioInfo) -> {
            // One MergeInfoBean per clip, at the same index, so both lists stay paired.
            mergeInfos.add(createMergeInfo(audioInfo));
        });
        this.adapter = new MergeAudioAdapter(this, this.audioInfos, this.mergeInfos);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(this.adapter);
        // Drag reordering is done by the touch callback around the adapter; a touch-down on a
        // row's handle starts the drag at once.
        this.touchHelper = new ItemTouchHelper(new ToucheCallBcak(this.adapter));
        this.touchHelper.attachToRecyclerView(this.recyclerView);
        this.adapter.setOnTouchDragListener(new MergeAudioAdapter.MergeAudioTouchListener() {
            @Override
            public void onItemTouchDown( RecyclerView.ViewHolder viewHolder) {
                touchHelper.startDrag(viewHolder);
            }
        });
        this.adapter.setOnItemEventListener(new MergeAudioAdapter.MergeAudioEventListener() {
            @Override
            public void onTimeRangeChanged(int position, long startTime, String startText, long endTime, String endText, float startProgress, float endProgress) {
                currentInfo = mergeInfos.get(position);
                currentInfo.setStartTimeLong(startTime);
                currentInfo.setEndTimeLong(endTime);
                currentInfo.setStartProgress(startProgress);
                currentInfo.setEndProgress(endProgress);
            }

            @Override
            public void onRangeSeek(View v, int item, boolean isOpen, MergeAudioAdapter.ViewHolder holder) {
                currentInfo = mergeInfos.get(item);
                currentAudio = audioInfos.get(item);
                String tag;
                String timeValue;
                int minuteIndex;
                int secondIndex;
                int millisIndex;
                if (isOpen) {
                    timeValue = holder.startTimeText.getText().toString();
                    tag = "start";
                    minuteIndex = 0;
                    // The label is split at the colon and the dot, so "01:05.250" gives minute
                    // index 1, second index 5 and millisecond index 25, which is the 250 entry. A
                    // part that is missing or not numeric falls back to index 0.
                    String minutes = RegexUtils.extractLastGroup("(.*?):", timeValue);
                    String seconds = RegexUtils.extractLastGroup(":(.*?)\\.", timeValue);
                    String milli = RegexUtils.extractLastGroup("\\.(.*)", timeValue);
                    if (FileUtils.isNotEmpty(minutes) && FileUtils.isNumeric(minutes)) {
                        minuteIndex = Integer.parseInt(minutes);
                    }
                    if (FileUtils.isNotEmpty(seconds) && FileUtils.isNumeric(seconds)) {
                        secondIndex = Integer.parseInt(seconds);
                    } else {
                        secondIndex = 0;
                    }
                    if (FileUtils.isNotEmpty(milli) && FileUtils.isNumeric(milli)) {
                        millisIndex = Integer.parseInt(milli) / 10;
                    } else {
                        millisIndex = 0;
                    }
                    // The label text has been parsed, so the variable now holds the picker title.
                    timeValue = "设置开始时间";
                } else {
                    timeValue = holder.endTimeText.getText().toString();
                    tag = "end";
                    String minutes = RegexUtils.extractLastGroup("(.*?):", timeValue);
                    String seconds = RegexUtils.extractLastGroup(":(.*?)\\.", timeValue);
                    String milli = RegexUtils.extractLastGroup("\\.(.*)", timeValue);
                    if (FileUtils.isNotEmpty(minutes) && FileUtils.isNumeric(minutes)) {
                        minuteIndex = Integer.parseInt(minutes);
                    } else {
                        minuteIndex = 0;
                    }
                    if (FileUtils.isNotEmpty(seconds) && FileUtils.isNumeric(seconds)) {
                        secondIndex = Integer.parseInt(seconds);
                    } else {
                        secondIndex = 0;
                    }
                    if (FileUtils.isNotEmpty(milli) && FileUtils.isNumeric(milli)) {
                        millisIndex = Integer.parseInt(milli) / 10;
                    } else {
                        millisIndex = 0;
                    }
                    timeValue = "设置结束时间";
                }
                showTimePicker(holder, tag, timeValue, currentInfo.getListPickerMinutes(), currentInfo.getListPickerSeconds(), currentInfo.getListPickerMilliseconds(), minuteIndex, secondIndex, millisIndex);
                timePicker.show();
            }

            @Override
            public void onRangeDragStart( View v, int position, MergeAudioAdapter.ViewHolder holder) {
                if (mediaPlayer != null && mediaPlayer.isPlaying() && currentHolder != null && currentHolder.getAbsoluteAdapterPosition() == holder.getAbsoluteAdapterPosition()) {
                    pausePlayback();
                }
            }

            @Override
            public void onRangeDragEnd(String timeValue, int startTime, int position, MergeAudioAdapter.ViewHolder holder) {
                // If a different row is playing it is paused first, and any player is then
                // released, so only one player ever exists.
                if (mediaPlayer != null && mediaPlayer.isPlaying() && currentHolder != null && currentHolder.getAbsoluteAdapterPosition() != holder.getAbsoluteAdapterPosition()) {
                    pausePlayback();
                }
                if (mediaPlayer != null) {
                    releasePlayer();
                }
                currentHolder = holder;
                currentAudio = audioInfos.get(position);
                currentInfo = mergeInfos.get(position);
                // The holder's current start, end and bar values are copied into the row before
                // playback starts from startTime.
                currentInfo.setStartTime(currentHolder.startTimeText.getText().toString());
                currentInfo.setStartTimeLong(currentHolder.startTimeMillis);
                currentInfo.setEndTime(currentHolder.endTimeText.getText().toString());
                currentInfo.setEndTimeLong(currentHolder.endTimeMillis);
                currentInfo.setStartProgress(currentHolder.startProgress);
                currentInfo.setEndProgress(currentHolder.endProgress);
                // The string passed in by the adapter is used as the player's data source.
                playAudio(timeValue, startTime);
            }

            @Override
            public void onItemClick(View v, int position, MergeAudioAdapter.ViewHolder holder) {
                long startTime;
                int millisIndex;
                String timeValue;
                switch (v.getId()) {
                    // Tapping the row that is playing only pauses it: isOpen becomes true and
                    // visible false. Tapping another row while one plays pauses the old row and
                    // goes on to play the new one. With nothing playing, the tapped row plays.
                    case R.id.action_layout_item_mergeaudio_layout:
                        int secondIndex;
                        boolean isOpen = false;
                        boolean visible = true;
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            pausePlayback();
                            if (currentHolder.getAbsoluteAdapterPosition() == holder.getAbsoluteAdapterPosition()) {
                                isOpen = true;
                            }
                            visible = !isOpen;
                        }
                        if (visible) {
                            if (mediaPlayer != null) {
                                releasePlayer();
                            }
                            currentHolder = holder;
                            currentInfo = mergeInfos.get(position);
                            currentAudio = audioInfos.get(position);
                            // A paused row resumes from its progress bar position; otherwise play
                            // starts at the range start.
                            if (currentInfo.isPause()) {
                                startTime = (long) currentHolder.progressSeekBar.getProgress();
                            } else {
                                startTime = currentInfo.getStartTimeLong();
                            }
                            playAudio(currentAudio.getPath(), (int) startTime);
                            return;
                        }
                        return;
                    case R.id.delete_item_mergeaudio_layout:
                        // Playback stops before the row is removed, so the timer no longer updates
                        // the row that goes away; both lists lose the same index.
                        stopPlayback();
                        mergeInfos.remove(position);
                        audioInfos.remove(position);
                        adapter.notifyDataSetChanged();
                        // With fewer than two rows left, the merge button is greyed, the edit
                        // toggle is hidden and the text tells whether one row or none remains.
                        if (audioInfos.size() < 2) {
                            mergeButton.setBackgroundResource(R.drawable.btn_merge_default_shape);
                            mergeButton.setTextColor(getResources().getColor(R.color.black));
                            editToggle.setVisibility(View.GONE);
                            if (audioInfos.size() == 1) {
                                mergeButton.setText("不够拼了");
                                return;
                            } else {
                                mergeButton.setText("没得拼了");
                                return;
                            }
                        }
                        return;
                    case R.id.lefttime_item_mergeaudio_layout:
                    // Both fade labels open the same popup, which edits fade-in and fade-out
                    // together.
                    case R.id.righttime_item_mergeaudio_layout:
                        currentHolder = holder;
                        showFadeDialog(holder, v, mergeInfos.get(position));
                        return;
                    case R.id.endtime_item_mergeaudio_layout:
                        currentHolder = holder;
                        currentInfo = mergeInfos.get(position);
                        currentAudio = audioInfos.get(position);
                        timeValue = currentHolder.endTimeText.getText().toString();
                        // Same label parsing as in onRangeSeek, so "02:10.500" opens the wheels at
                        // 2, 10 and 50.
                        long minuteIndex = 0;
                        secondIndex = 0;
                        String minutesText=RegexUtils.extractLastGroup("(.*?):", timeValue);
                        String secondsText=RegexUtils.extractLastGroup(":(.*?)\\.", timeValue);
                        String millisText=RegexUtils.extractLastGroup("\\.(.*)", timeValue);
                        if (FileUtils.isNotEmpty(minutesText)&&FileUtils.isNumeric(minutesText)) {
                            minuteIndex = Integer.parseInt(minutesText);
                        }
                        if (FileUtils.isNotEmpty(secondsText)&&FileUtils.isNumeric(secondsText)) {
                            secondIndex = Integer.parseInt(secondsText);
                        }
                        if (FileUtils.isNotEmpty(millisText) && FileUtils.isNumeric(millisText)) {
                            millisIndex = Integer.parseInt(millisText)/10;
                        } else {
                            millisIndex =0;
                        }
                        showTimePicker(currentHolder, "end", "设置结束时间", currentInfo.getListPickerMinutes(), currentInfo.getListPickerSeconds(), currentInfo.getListPickerMilliseconds(), (int) minuteIndex, secondIndex, millisIndex);
                        timePicker.show();
                        return;
                    case R.id.starttime_item_mergeaudio_layout:
                        currentHolder = holder;
                        currentInfo = mergeInfos.get(position);
                        currentAudio = audioInfos.get(position);
                        timeValue = currentHolder.startTimeText.getText().toString();
                        // Here startTime holds the parsed minute index, not a time in
                        // milliseconds.
                        startTime = 0;
                        secondIndex = 0;
                        String minutes=RegexUtils.extractLastGroup("(.*?):", timeValue);
                        secondsText=RegexUtils.extractLastGroup(":(.*?)\\.", timeValue);
                        millisText=RegexUtils.extractLastGroup("\\.(.*)", timeValue);
                        if (FileUtils.isNotEmpty(minutes)&&FileUtils.isNumeric(minutes)) {
                            startTime = Integer.parseInt(minutes);
                        }
                        if (FileUtils.isNotEmpty(secondsText)&&FileUtils.isNumeric(secondsText)) {
                            secondIndex = Integer.parseInt(secondsText);
                        }
                        if (FileUtils.isNotEmpty(millisText) && FileUtils.isNumeric(millisText)) {
                            millisIndex = Integer.parseInt(millisText)/10;
                        } else {
                            millisIndex =0;
                        }
                        showTimePicker(currentHolder, "start", "设置开始时间", currentInfo.getListPickerMinutes(), currentInfo.getListPickerSeconds(), currentInfo.getListPickerMilliseconds(), (int) startTime, secondIndex, millisIndex);
                        timePicker.show();
                        return;
                    default:
                        return;
                }
            }
        });
    }

    /**
     * Finds the views and sets the shared click listener; onCreate calls it before initData.
     */
    public void bindViews() {
        this.formatLayout = findViewById(R.id.ll_format);
        this.formatText = findViewById(R.id.output_format);
        this.deleteLayout = findViewById(R.id.ll_del);
        this.addLayout = findViewById(R.id.ll_add);
        this.backButton = findViewById(R.id.back);
        this.editToggle = findViewById(R.id.ivToggle);
        this.recyclerView = findViewById(R.id.recycle_video);
        this.mergeButton = findViewById(R.id.tv_cut);
        this.mergeButton.setOnClickListener(this.clickListener);
        this.backButton.setOnClickListener(this.clickListener);
        this.addLayout.setOnClickListener(this.clickListener);
        this.editToggle.setOnClickListener(this.clickListener);
        this.formatLayout.setOnClickListener(this.clickListener);
    }

    /**
     * Runs on the main thread after handler gets message 6, and joins processedPaths into one file
     * in the temp directory.
     */
    public void startMerge() {
        showLoadingDialog("拼接中", false);
        if (this.processedPaths != null && this.processedPaths.size() != 0) {
            if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
                this.loadingDialog.setContentText("正在拼接中..");
            }
            String displayNameNoSuffix = this.audioInfos.get(0).getDisplayNameNoSuffix();
            // The prefix is added only when the name doesn't already contain it, so merging a
            // merged file doesn't stack prefixes.
            if (displayNameNoSuffix != null && !displayNameNoSuffix.contains("拼接_")) {
                displayNameNoSuffix = "拼接_" + displayNameNoSuffix;
            }
            String fileOutPath = MyApplication.buildUniqueFileName(displayNameNoSuffix, this.outputFormat);
            String outputPath = FileUtils.resolveFilePath(MyApplication.tempDir, fileOutPath);
            String[] params = buildConcatCommand(this.processedPaths, outputPath, this.outputFormat);
            // The command runs in the background; the subscriber methods report error, finish,
            // progress and cancel.
            this.ffmpegInvoke.runCommandRxJava(params).subscribe(new RxFFmpegSubscriber() {
                @Override
                public void onError(String message) {
                    // A failed join deletes the partial output and saves FFmpeg's message to the
                    // crash log.
                    closeDialog();
                    showFailed("异常", "如不能转换，请尝试其它格式和参数试试看。");
                    FileUtils.deleteFile(outputPath);
                    CrashHandler.getInstance().saveLogText(message);
                }

                @Override
                public void onFinish() {
                    File file = new File(outputPath);
                    // A missing or zero-length output counts as a failure and goes through onError
                    // with an empty message.
                    if (!file.exists() || file.length() <= 0) {
                        onError("");
                        return;
                    }
                    closeDialog();
                    // PreviewActivity receives a bean holding only the path, size and creation
                    // time.
                    AudioInfoBean info = new AudioInfoBean();
                    info.setAddDate(System.currentTimeMillis());
                    info.setPath(outputPath);
                    info.setSize(file.length());
                    Intent intent = new Intent(AudioMergeActivity.this, PreviewActivity.class);
                    intent.putExtra("AudioInfoBean", info);
                    startActivity(intent);
                }

                @Override
                public void onProgress(int progress, long progressTime) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        // Progress of 0 or less, or 99 or more, shows a finishing message instead
                        // of a percentage.
                        if (progress <= 0 || progress >= 99) {
                            loadingDialog.setContentText("马上好，加速拼接中..");
                        } else {
                            loadingDialog.setTitleText(progress + "%");
                        }
                    }
                }

                @Override
                public void onCancel() {
                    // Cancelling also removes the partial output.
                    closeDialog();
                    FileUtils.deleteFile(outputPath);
                }
            });
        }
    }

    /**
     * Makes a new player for path; the previous one must be released first, because this field is
     * overwritten. prepareAsync leads to onPrepared, which seeks to startTime, and then
     * onSeekComplete starts playback, swaps the icon and starts a 5 ms Timer that posts message 4.
     */
    public void playAudio(String path, final int startTime) {
        try {
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setDataSource(path);
            this.mediaPlayer.setOnCompletionListener(this.completionListener);
            this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    seekTo(startTime);
                }
            });
            this.mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    currentHolder.playButton.setImageResource(R.mipmap.main_audio_pause);
                    currentAudio.setPlaying(true);
                    mediaPlayer.start();
                    currentHolder.waveView.setIsPlaying(true);
                    progressTimer = new Timer();
                    progressTimer.schedule(new PlayProgressTask(), 0, 5);
                    isPlaying = true;
                    currentInfo.setPause(false);
                }
            });
            this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    currentAudio.setPlaying(false);
                    currentHolder.playButton.setImageResource(R.mipmap.main_audio_play);
                    isPlaying = false;
                    currentInfo.setPause(false);
                    cancelTimer();
                    return false;
                }
            });
            this.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // If setup throws, the half-built player is released and the field set to null, so the
            // null checks elsewhere skip it.
            e.printStackTrace();
            if (this.mediaPlayer != null) {
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
        }
    }

    /**
     * Pauses preview, then builds one processed file per row on a worker thread; results and
     * progress reach the UI only through handler.
     */
    public void processAudio() {
        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            pausePlayback();
        }
        showLoadingDialog("音频处理中", false);
        this.processedPaths = new ArrayList<>();
        new Thread() {
            @Override
            public void run() {
                super.run();
                hasError = false;
                for (int i = 0; i < audioInfos.size(); i++) {
                    AudioInfoBean audioInfo = audioInfos.get(i);
                    MergeInfoBean mergeInfo = mergeInfos.get(i);
                    String audioPath = audioInfo.getPath();
                    // Length of the kept range in ms, which is also the length of the cut file.
                    long clipTime = mergeInfo.getEndTimeLong() - mergeInfo.getStartTimeLong();
                    // A row whose range is the whole clip is not cut, and its original path is
                    // used.
                    if (!(mergeInfo.getStartTimeLong() == 0 && mergeInfo.getEndTimeLong() == audioInfo.getDuration())) {
                        // Temp files are named by row index plus the input suffix, so rows never
                        // share a file name and the cut keeps the input's format.
                        String outputPath = FileUtils.resolveFilePath(MyApplication.tempDir, i + "cut." + audioInfo.getSuffix());
                        String start = MediaUtils.formatDuration(mergeInfo.getStartTimeLong(), "HH:mm:ss.SSS");
                        String stop = MediaUtils.formatDuration(clipTime, "HH:mm:ss.SSS");
                        String[] cmd = buildCutCommand(audioPath, outputPath, audioInfo.getSuffix(), start, stop);
                        // hasError is checked right after runCommand returns, so a failure is
                        // caught only if onError has run by then. Progress goes to handler as
                        // message 7, because views can't be touched from this thread.
                        ffmpegInvoke.runCommand(cmd, new RxFFmpegInvoke.IFFmpegListener() {
                            @Override
                            public void onFinish() {
                            }

                            @Override
                            public void onProgress(int progress, long progressTime) {
                                Message message = new Message();
                                message.arg1 = progress;
                                message.obj = audioInfo.getDisplayNameNoSuffix() + "，预处理文件剪切";
                                message.what = 7;
                                handler.sendMessage(message);
                            }

                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onError(String message) {
                                hasError = true;
                            }
                        });
                        // On failure the partial file is deleted, message 5 shows the error, and
                        // the thread ends without sending message 6.
                        if (hasError) {
                            handler.sendEmptyMessage(5);
                            FileUtils.deleteFile(outputPath);
                            return;
                        }
                        audioPath = outputPath;
                    }
                    int fadeInDuration = mergeInfo.getFadeInTime();
                    int fadeOutDuration = mergeInfo.getFadeOutTime();
                    // Fades are applied only when at least one fade length is positive; a 0 length
                    // adds no filter for that side.
                    if (fadeOutDuration > 0 || fadeInDuration > 0) {
                        String fadeInDurationStr = null;
                        String fadeOutStartStr = null;
                        String fadeOutDurationStr = null;
                        if (fadeInDuration > 0) {
                            fadeInDurationStr = RatioFormatter.formatRatio(fadeInDuration, 1000, "0.000");
                        }
                        if (fadeOutDuration > 0) {
                            // The fade-out starts at the clip length minus the fade length,
                            // counted from the start of the cut file. A 10000 ms clip with a 1500
                            // ms fade-out starts fading at 8500 ms, written as 8.500 seconds for
                            // afade.
                            fadeOutStartStr = RatioFormatter.formatRatio((int) (clipTime - ((long) fadeOutDuration)), 1000, "0.000");
                            fadeOutDurationStr = RatioFormatter.formatRatio(fadeOutDuration, 1000, "0.000");
                        }
                        // The fade reads the cut output when a cut was made, so both steps stack.
                        String outputPath = FileUtils.resolveFilePath(MyApplication.tempDir, i + "fade." + audioInfo.getSuffix());
                        String[] cmd = buildFadeCommand(audioPath, outputPath, fadeInDurationStr, fadeOutStartStr, fadeOutDurationStr);
                        ffmpegInvoke.runCommand(cmd, new RxFFmpegInvoke.IFFmpegListener() {
                            @Override
                            public void onFinish() {
                            }

                            @Override
                            public void onProgress(int progress, long progressTime) {
                                Message message = new Message();
                                message.arg1 = progress;
                                message.obj = audioInfo.getDisplayNameNoSuffix() + "，预处理文件淡入淡出";
                                message.what = 7;
                                handler.sendMessage(message);
                            }

                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onError(String message) {
                                hasError = true;
                            }
                        });
                        if (hasError) {
                            handler.sendEmptyMessage(5);
                            FileUtils.deleteFile(outputPath);
                            return;
                        }
                        audioPath = outputPath;
                    }
                    processedPaths.add(audioPath);
                }
                // Merging starts only when every row processed and there are at least two files.
                if (!hasError && processedPaths.size() >= 2) {
                    handler.sendEmptyMessage(6);
                }
            }
        }.start();
    }

    /**
     * Checks every field for null, so it also works from onDestroy and the completion listener
     * when nothing has played. It clears the pause flag, so the next play starts at the range
     * start.
     */
    public void stopPlayback() {
        cancelTimer();
        if (this.currentInfo != null) {
            this.currentInfo.setPause(false);
        }
        if (this.currentAudio != null) {
            this.currentAudio.setPlaying(false);
        }
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        if (this.currentHolder != null) {
            if (this.currentHolder.playButton != null) {
                this.currentHolder.playButton.setImageResource(R.mipmap.main_audio_play);
            }
            if (this.currentHolder.waveView != null) {
                this.currentHolder.waveView.setIsPlaying(false);
            }
        }
    }

    /**
     * Runs on the Timer's thread, so it only posts message 4 and leaves the UI work to handler.
     */
    class PlayProgressTask extends TimerTask {
        PlayProgressTask() {
        }

        @Override
        public void run() {
            handler.sendEmptyMessage(4);
        }
    }

    /**
     * Sets volume from position inside the range. With start 0, a 2000 ms fade-in and position
     * 500, volume is 500 / 2000 = 0.25. With end 10000, a 1000 ms fade-out and position 9600,
     * volume is 400 / 1000 = 0.4. Fade-in is checked first, so it wins where the two overlap;
     * outside both, volume is 1.
     */
    public void updateVolume() {
        if (this.mediaPlayer != null) {
            long currentTime = (long) this.mediaPlayer.getCurrentPosition();
            long fadeIn = currentTime - this.currentInfo.getStartTimeLong();
            long fadeOut = this.currentInfo.getEndTimeLong() - currentTime;
            float volume = 1.0f;
            if (this.currentInfo.getFadeInTime() > 0 && fadeIn > 0 && fadeIn <= ((long) this.currentInfo.getFadeInTime())) {
                volume = (1.0f * ((float) fadeIn)) / ((float) this.currentInfo.getFadeInTime());
            } else if (this.currentInfo.getFadeOutTime() > 0 && fadeOut > 0 && fadeOut <= ((long) this.currentInfo.getFadeOutTime())) {
                volume = (1.0f * ((float) fadeOut)) / ((float) this.currentInfo.getFadeOutTime());
            }
            this.mediaPlayer.setVolume(volume, volume);
        }
    }

    public void showFadeDialog( final MergeAudioAdapter.ViewHolder holder,  View v,  final MergeInfoBean mergeInfo) {
        // A fade can last at most 5000 ms or the range length, whichever is smaller, so a 3200 ms
        // range allows 3200.
        long maxfadeTime = mergeInfo.getEndTimeLong() - mergeInfo.getStartTimeLong();
        if (maxfadeTime >= 5000) {
            maxfadeTime = 5000;
        }
        this.fadePopup = new FadeTimePopup(this, new FadeTimePopup.FadeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onFadeInChanged(int fadeTime) {
                // Each change shows the new fade as ss.SSS text on the row and stores it in
                // milliseconds on the row's MergeInfoBean.
                holder.leftTimeText.setText(MediaUtils.formatDuration(fadeTime, "ss.SSS"));
                mergeInfo.setFadeInTime(fadeTime);
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onFadeOutChanged(int fadeTime) {
                holder.rightTimeText.setText(MediaUtils.formatDuration(fadeTime, "ss.SSS"));
                mergeInfo.setFadeOutTime(fadeTime);
            }

            @Override
            public void onDismissed() {
                fadePopup.dismiss();
            }
        }, mergeInfo, maxfadeTime);
        this.fadePopup.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Stops and frees the player and resets the row's icon and wave. currentHolder and
     * currentAudio must be set; every caller in this class checks mediaPlayer first, and a player
     * only exists after both were set.
     */
    public void releasePlayer() {
        cancelTimer();
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        if (this.currentHolder.waveView != null) {
            this.currentHolder.waveView.setIsPlaying(false);
        }
        this.currentAudio.setPlaying(false);
        this.currentHolder.playButton.setImageResource(R.mipmap.main_audio_play);
    }

    /**
     * Called every 5 ms through message 4. It shows the position, moves the progress bar, and
     * stops playback once the position passes the range end.
     */
    public void updateProgress() {
        if (this.mediaPlayer != null) {
            int curr = this.mediaPlayer.getCurrentPosition();
            long currentTime = (long) curr;
            this.currentHolder.currentTimeText.setText(TimeFormatter.formatDurationMillis(currentTime));
            this.currentHolder.progressSeekBar.setProgress(curr);
            if (currentTime > this.currentInfo.getEndTimeLong()) {
                releasePlayer();
                return;
            }
            // Maps the position to a wave pixel in proportion to the full clip duration.
            this.currentHolder.waveView.setPlayPos(this.currentHolder.waveView.computePixelIndex(this.currentAudio.getDuration(), currentTime));
        }
    }

    /**
     * Does nothing when no loading dialog exists or it is already hidden.
     */
    public void closeDialog() {
        if (this.loadingDialog == null) {
            return;
        }
        if (this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
    }

    /**
     * bindViews must come before initData, because initData uses the views it finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_merge);
        bindViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player and the timer, so no task keeps posting after the screen is gone.
        stopPlayback();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed so getIntent returns the new extras.
        setIntent(intent);
        List<AudioInfoBean> playListSelect = (List) getIntent().getSerializableExtra("AudioInfoBeanList");
        if (playListSelect != null && playListSelect.size() > 0) {

            // The check uses the combined count of existing and new rows; when it returns true,
            // nothing is added.
            if(checkVipForMultiAudio(audioInfos.size() + playListSelect.size())==true){
                return;
            }

            for (AudioInfoBean audioTmp : playListSelect) {
                audioInfos.add(audioTmp);
                mergeInfos.add(createMergeInfo(audioTmp));
            }
            this.adapter.notifyDataSetChanged();
            // With two or more rows the merge button turns active and the edit toggle shows;
            // otherwise it says one clip is still missing.
            if (this.audioInfos.size() >= 2) {
                this.mergeButton.setBackgroundResource(R.drawable.btn_merge_main_shape);
                this.mergeButton.setTextColor(getResources().getColor(R.color.text_color_3));
                this.mergeButton.setText("搞起！可以拼");
                this.editToggle.setVisibility(View.VISIBLE);
                return;
            }
            this.editToggle.setVisibility(View.GONE);
            this.mergeButton.setText("还差一个");
        }
    }

    /**
     * Shows an error dialog that closes on its button or on an outside touch.
     */
    public void showFailed(String title, String content) {
        MessageDialog msgDialog = new MessageDialog(this, MessageDialog.ERROR_TYPE).setTitleText(title).setContentText(content).setConfirmText("确定").setConfirmClickListener(new MessageDialog.DialogClickListener() {
            @Override
            public void onClick(MessageDialog dialog) {
                dialog.dismiss();
            }
        });
        msgDialog.setCanceledOnTouchOutside(true);
        msgDialog.show();
    }

    /**
     * Any loading dialog that is showing is closed and replaced, so only one stays on screen.
     * Cancelability is set after show, from isCancel.
     */
    public void showLoadingDialog(String title, boolean isCancel) {
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
        this.loadingDialog = new MessageDialog(this, MessageDialog.PROGRESS_TYPE).setTitleText(title);
        this.loadingDialog.show();
        this.loadingDialog.setCancelable(isCancel);
    }

    /**
     * At the end of a clip the player is freed and the row reset, so the next play starts at its
     * range start.
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            stopPlayback();
        }
    };

    // 4: 刷新播放进度和音量, 5: 预处理失败, 6: 预处理完成开始拼接, 7: 预处理进度
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The handler is created as a field on the main thread, so messages from the Timer and
            // the worker thread are handled there.
            switch (msg.what) {
                case 4:
                    updateProgress();
                    updateVolume();
                    break;
                case 5:
                    closeDialog();
                    showFailed("异常", "操作失败，请尝试转换文件格式为mp3文件再试。");
                    break;
                case 6:
                    closeDialog();
                    startMerge();
                    break;
                case 7:
                    int progress = msg.arg1;
                    String fileInfo = (String) msg.obj;
                    // Message 7 is ignored unless the dialog is showing and progress is from 1 to
                    // 100.
                    if (loadingDialog != null && loadingDialog.isShowing() && progress > 0 && progress <= 100) {
                        loadingDialog.setTitleText(progress + "%");
                        loadingDialog.setContentText(fileInfo);
                        break;
                    }
            }
        }
    };

}
