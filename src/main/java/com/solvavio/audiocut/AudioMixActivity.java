/*
 * Lets the user place several audio clips on a shared timeline and set each clip's start and end
 * with a drag bar or a time picker. It also adds one looping background track, changes volumes,
 * previews the clips together and exports one mixed file through FFmpeg. Clips are held twice: as
 * AudioInfoBean in audioBeans and as MixInfoBean in mixBeans at the same index, and refreshMix
 * rebuilds the timeline from audioBeans. Preview gives each clip its own MediaPlayer, which is
 * prepared and seeked first. The handler counts the seek completions, and only then does
 * startPlayback start a 5 ms tick and a start timer for each clip. UI updates from worker threads
 * and FFmpeg callbacks go through handler messages.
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
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.toast.ToastUtils;
import com.solvavio.adapter.MixAudioAdapter;
import com.solvavio.adapter.PopupChangeVolumeAdapter;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.bean.MixInfoBean;
import com.solvavio.bean.PickerViewDataBean;
import com.solvavio.util.FileUtils;
import com.widget.rangeseekbar.DragRangeSeekBar;
import com.widget.ruler.PointView;
import com.widget.ruler.RulerDisplayLayout;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pay.FormatDialog;

import app.popup.VolumeChangePopup;

import dialog.MessageDialog;

import picker.builder.PickerViewBuilder;

import picker.listener.OnOptionsSelectListener;
import picker.listener.OnViewInflatedListener;

import picker.view.PickerView;

import app.media.RegexUtils;
import app.media.TimeFormatter;

//添加->声音：选取（多选）追加到当前列表，时间轴重新计算
//添加->背景音乐：覆盖

public class AudioMixActivity extends BaseCloseActivity {
    /**
     * Total length of all clips in milliseconds, stored as a static float. The ruler receives it
     * divided by 1000, so a 95000 ms total gives a 95-second ruler.
     */
    public static float playbackScale = 0.0F;
    VolumeChangePopup volumePopup;
    /**
     * Timeline entries built from audioBeans in the same order, so index i in both lists is the
     * same clip. The delete handler and applyVolumeToBean rely on this.
     */
    List<MixInfoBean> mixBeans;
    MyApplication app;
    MessageDialog loadingDialog;
    MixAudioAdapter mixAdapter;
    LinearLayout addOneLayout;
    LinearLayout addAnyLayout;
    LinearLayout formatLayout;
    PointView pointView;
    RecyclerView mixList;
    List<AudioInfoBean> audioBeans;
    ImageView backButton;
    ImageView clearButton;
    Button convertButton;
    RulerDisplayLayout ruler;
    public TextView currentTimeText;
    public TextView totalTimeText;
    boolean seeking;
    LinearLayout volumeLayout;
    int rulerScale = 14;
    boolean playing;
    LinearLayout playLayout;
    public ImageView playButton;
    /**
     * The single background track, or null when none is chosen. It is in neither list, its player
     * loops, and export mixes it in during a second FFmpeg pass.
     */
    MixInfoBean extraBean;
    LinearLayout bgInfoLayout;
    public TextView bgNameText;
    PickerView pickerView;
    /**
     * Current preview position in milliseconds on the shared timeline. It grows by 5 per tick and
     * stopPlayback resets it to 0.
     */
    int playPosition;
    LinearLayout volumeChangeLayout;
    /**
     * Sum of every clip's duration in milliseconds. onNewIntent and the delete handler update it
     * before refreshMix, and it sets the ruler length and the upper bound of the time pickers.
     */
    long totalDuration;
    /**
     * Outcome flag for the volume pass: applyVolumeToBean sets it to true before running FFmpeg,
     * and only a non-empty output file sets it back to false. So after each call, true means that
     * clip failed.
     */
    boolean cancelled = false;
    /**
     * True from startConvert until the first FFmpeg pass reports onFinish; ExportThread reads it
     * to decide whether to go on.
     */
    boolean converting;
    RxFFmpegInvoke ffmpeg;
    HashMap<String, String> codecMap;
    /**
     * Maps each output extension to the FFmpeg encoder passed with -acodec. An empty encoder adds
     * no -acodec, and FFmpeg then picks one from the file extension.
     */
    String[][] formatTable = new String[][]{
            {"mp3", "libmp3lame"},
            {"m4a", "libfdk_aac"},
            {"wav", ""},
            {"wma", ""},
            {"flac", "flac"},
            {"amr", "libopencore_amrnb"},
            {"aac", "libfdk_aac"},
            {"ac3", "ac3"},
            {"aiff", ""}};
    TextView formatText;
    /**
     * Selected output extension, read from preferences in initData with mp3 as the default, and
     * used as the key into codecMap.
     */
    String outputFormat;
    public SeekBar seekBar;
    /**
     * Number of players counted as ready for the current start. Clips already past their end count
     * at once, and every other player adds one when its seek completes (message 6).
     */
    int finishedCount;
    /**
     * Tick timer for preview. A cancelled Timer cannot be scheduled again, so startPlayback
     * replaces it with a new one each time.
     */
    public Timer playTimer = new Timer();

    /**
     * One listener serves every control on the screen and tells them apart by identity against the
     * view fields set in initViews.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == AudioMixActivity.this.convertButton) {
                // Preview is paused rather than stopped, so the players and the play position
                // survive the export.
                if (AudioMixActivity.this.playing) {
                    AudioMixActivity.this.pausePlayback();
                }

                // The check receives the count of clips plus background; when it returns true the
                // export is not started.
                if (AudioMixActivity.this.checkVipForMultiAudio(AudioMixActivity.this.countAudios())) {
                    return;
                }

                AudioMixActivity.this.startConvert();
            } else if (v == AudioMixActivity.this.clearButton) {
                // Players are released before the background reference is dropped, so its looping
                // player is stopped while it can still be reached.
                AudioMixActivity.this.stopPlayback();
                AudioMixActivity.this.bgInfoLayout.setVisibility(View.GONE);
                AudioMixActivity.this.extraBean = null;
            } else if (v == AudioMixActivity.this.volumeLayout) {
                if (AudioMixActivity.this.playing) {
                    AudioMixActivity.this.pausePlayback();
                }

                AudioMixActivity.this.showChangeVolume(v);
            } else if (v == AudioMixActivity.this.playLayout) {
                if (AudioMixActivity.this.playing) {
                    AudioMixActivity.this.pausePlayback();
                } else {
                    // Each clip that already ended at playPosition counts as finished right away;
                    // the rest are prepared and seeked to their offset. Sound starts in the
                    // handler once every player has reported.
                    AudioMixActivity.this.playing = true;
                    AudioMixActivity.this.seeking = false;
                    AudioMixActivity.this.finishedCount = 0;
                    AudioMixActivity.this.playButton.setImageResource(R.drawable.pause_black);
                    for (int i = 0; i < AudioMixActivity.this.mixBeans.size(); i++) {
                        MixInfoBean element = AudioMixActivity.this.mixBeans.get(i);
                        // The offset into a clip is playPosition minus its start, or 0 if it has
                        // not started yet. With start 3000 and playPosition 4500 the player seeks
                        // to 1500; with playPosition 1000 it seeks to 0, and startPlayback delays
                        // it by 2000.
                        if (AudioMixActivity.this.playPosition > element.getEndTimeInt()) {
                            AudioMixActivity.this.finishedCount++;
                            AudioMixActivity.this.stopBeanPlayer(element);
                        } else {
                            int seek = 0;
                            if (AudioMixActivity.this.playPosition > element.getStartTimeInt()) {
                                seek = AudioMixActivity.this.playPosition - element.getStartTimeInt();
                            }

                            AudioMixActivity.this.playBean(element, seek, AudioMixActivity.this.mixBeans.get(i).getPath());
                        }
                    }

                    // The background always restarts from its beginning here, unlike the seek-bar
                    // path, which offsets it by playPosition.
                    if (AudioMixActivity.this.extraBean != null) {
                        AudioMixActivity.this.playBean(AudioMixActivity.this.extraBean, 0, AudioMixActivity.this.extraBean.getPath());
                    }
                }
            } else if (v == AudioMixActivity.this.addAnyLayout) {
                // Preview is stopped and every player released before the file picker opens. The
                // picker gets the current count of clips plus background and names this screen
                // under goto; onNewIntent reads what comes back.
                AudioMixActivity.this.stopPlayback();
                Intent intent = new Intent(AudioMixActivity.this, SelectFileActivity.class);
                intent.putExtra("goto", AudioMixActivity.class.getName());
                intent.putExtra("title", "音频混音");
                intent.putExtra("selectType", "addAny");
                intent.putExtra("currentAudioCount", AudioMixActivity.this.countAudios());
                AudioMixActivity.this.startActivity(intent);
            } else if (v == AudioMixActivity.this.addOneLayout) {
                AudioMixActivity.this.stopPlayback();
                Intent intent = new Intent(AudioMixActivity.this, SelectFileActivity.class);
                intent.putExtra("goto", AudioMixActivity.class.getName());
                intent.putExtra("title", "音频混音");
                intent.putExtra("selectType", "addOne");
                intent.putExtra("currentAudioCount", AudioMixActivity.this.countAudios());
                AudioMixActivity.this.startActivity(intent);
            } else if (v == AudioMixActivity.this.formatLayout) {
                AudioMixActivity.this.showFormatDialog();
            } else if (v == AudioMixActivity.this.backButton) {
                AudioMixActivity.this.finish();
            }
        }
    };

    /**
     * Main-thread handler for events from timers, players and worker threads. Message codes: 4 is
     * a tick, 6 means one player finished seeking, and 7 is a player error. 8 and 9 end the volume
     * pass, 10 carries an FFmpeg percentage, 5 and 11 report failures, and 12 carries the finished
     * AudioInfoBean in obj.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4:
                    AudioMixActivity.this.advanceProgress();
                    break;
                case 5:
                    AudioMixActivity.this.closeDialog();
                    AudioMixActivity.this.showFailed("异常", "操作失败，请尝试转换文件格式为mp3文件再试。");
                    break;
                case 6:
                    AudioMixActivity.this.finishedCount++;
                    // The count needed is the clips plus the background, if any. Three clips and a
                    // background need four counts before startPlayback runs.
                    int count = AudioMixActivity.this.mixBeans.size();
                    if (AudioMixActivity.this.extraBean != null) {
                        count++;
                    }

                    if (AudioMixActivity.this.finishedCount >= count) {
                        AudioMixActivity.this.startPlayback();
                    }
                    break;
                case 7:
                    // A player error ends preview and releases every player; the next play
                    // recreates them from their paths.
                    AudioMixActivity.this.playing = false;
                    AudioMixActivity.this.seeking = false;
                    AudioMixActivity.this.finishedCount = 0;
                    AudioMixActivity.this.playButton.setImageResource(R.drawable.pause_black);
                    AudioMixActivity.this.stopPlayback();
                    AudioMixActivity.this.showFailed("异常", "播放失败,请尝试转换文件格式为mp3文件再试");
                    break;
                case 8:
                    AudioMixActivity.this.closeDialog();
                    ToastUtils.show("音量修改成功");
                    break;
                case 9:
                    AudioMixActivity.this.closeDialog();
                    AudioMixActivity.this.showFailed("异常", "如不能设置，请尝试其它格式和参数试试看。");
                    break;
                case 10:
                    // Only percentages from 1 to 100 are shown, so 0 and out-of-range values leave
                    // the dialog title unchanged.
                    long progress = (long) msg.obj;
                    if (AudioMixActivity.this.loadingDialog != null && AudioMixActivity.this.loadingDialog.isShowing() & (progress > 0L && progress <= 100L)) {
                        AudioMixActivity.this.loadingDialog.setTitleText(progress + "%");
                    }
                    break;
                case 11:
                    AudioMixActivity.this.closeDialog();
                    AudioMixActivity.this.showFailed("异常", "如不能转换，请尝试其它格式和参数试试看。");
                    break;
                case 12:
                    AudioMixActivity.this.closeDialog();
                    // The export result is handed to PreviewActivity as a Serializable extra.
                    AudioInfoBean preBean = (AudioInfoBean) msg.obj;
                    Intent intent = new Intent(AudioMixActivity.this, PreviewActivity.class);
                    intent.putExtra("AudioInfoBean", preBean);
                    AudioMixActivity.this.startActivity(intent);
            }
        }
    };

    //统计音频数量 添加_声音+背景音（一个）
    private int countAudios() {
        // Counts audioBeans, which has the same size as mixBeans, and treats a null list as 0.
        // This total is what the multi-audio check and the file picker receive.
        int total = audioBeans == null ? 0 : audioBeans.size();
        if (extraBean != null) {
            total++;
        }
        return total;
    }

    //显示时间选择
    private void showTimePicker(MixAudioAdapter.ViewHolder viewHolder, MixInfoBean mixInfoBean, String type, String timeTitle, List<PickerViewDataBean> minuteItems, List<PickerViewDataBean> secondItems, List<PickerViewDataBean> millisItems, int minuteIndex, int secondIndex, int millisIndex) {
        (pickerView = new PickerViewBuilder(this, new OnOptionsSelectListener() {
            // Turns the three picked indexes into milliseconds: minute text times 60000, plus
            // second text times 1000, plus the millisecond text, which steps by 10. Indexes 1, 5
            // and 12 give 60000 + 5000 + 120 = 65120 ms, capped at totalDuration.
            @Override
            public void onOptionsSelect(int pickedMinuteIndex, int pickedSecondIndex, int pickedMillisIndex, View v) {
                //返回的分别是三个级别的选中位置
                long seekTime = Integer.valueOf(minuteItems.get(pickedMinuteIndex).getPickerViewText()) * 60 * 1000 + Integer.valueOf(secondItems.get(pickedSecondIndex).getPickerViewText()) * 1000 + Integer.valueOf(millisItems.get(pickedMillisIndex).getPickerViewText());
                if (seekTime > totalDuration) {
                    seekTime = totalDuration;
                }
                DragRangeSeekBar dragRangeSeekBar = viewHolder.rangeSeekBar;
                // A new start moves the whole range and keeps its length. The start is capped so
                // the clip still ends by totalDuration, and the right end moves by the same offset
                // but stops at the bar's maximum. With totalDuration 90000, a 30000 ms clip at
                // 0–30000 and a pick of 65120, the start is cut to 60000 and the range becomes
                // 60000–90000.
                if ("start".equals(type)) {
                    if (seekTime > (totalDuration - mixInfoBean.getDuration())) {
                        seekTime = totalDuration - mixInfoBean.getDuration();
                    }
                    int offset = (int) (seekTime - dragRangeSeekBar.getLeftSeekBar().getProgress());
                    int right = (int) (dragRangeSeekBar.getRightSeekBar().getProgress() + offset);
                    if (right > dragRangeSeekBar.getMaxProgress()) {
                        right = (int) dragRangeSeekBar.getMaxProgress();
                    }
                    dragRangeSeekBar.setProgress(seekTime, right);
                } else {
                    // A new end is at least the clip length, and the left end moves by the same
                    // offset with a floor of 0. Picking 20000 for a 30000 ms clip at 0–30000 makes
                    // the end 30000, so the range stays unchanged.
                    if (seekTime < mixInfoBean.getDuration()) {
                        seekTime = mixInfoBean.getDuration();
                    }
                    int offset = (int) (seekTime - dragRangeSeekBar.getRightSeekBar().getProgress());
                    int left = (int) (dragRangeSeekBar.getLeftSeekBar().getProgress() + offset);
                    if (left < 0) {
                        left = 0;
                    }
                    dragRangeSeekBar.setProgress(left, seekTime);
                }
            }
        }).setLayoutRes(R.layout.pickerview_custom_time, new OnViewInflatedListener() {
            @Override
            public void onViewInflated(View v) {
                TextView cur_title = v.findViewById(R.id.tv_title);
                TextView select_ok = v.findViewById(R.id.tvConfirm);
                TextView select_cancel = v.findViewById(R.id.tvCancel);
                cur_title.setText(timeTitle);
                select_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickerView.returnData();
                        pickerView.dismiss();
                    }
                });
                select_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickerView.dismiss();
                    }
                });
            }
        }).setOutsideCancelable(false)
                .setCyclic(true)
                .setLabels("分", "秒", "毫秒")
                .setDividerColor(getResources().getColor(R.color.BlueJade))
                .setTextColorCenter(getResources().getColor(R.color.BlackJet))
                .setTextColorOut(getResources().getColor(R.color.BattleshipGray))
                .build()).setPicker(minuteItems, secondItems, millisItems);
        // Preselects the current value. Indexes work as values because each picker list holds
        // value i at index i, with milliseconds shown as i*10.
        pickerView.setSelectOptions(minuteIndex, secondIndex, millisIndex);
    }

    //单个暂停播放
    private synchronized void pauseBean(MixInfoBean mixInfoBean) {
        if (mixInfoBean != null) {
            MediaPlayer player = mixInfoBean.getMediaPlayer();
            // Cancelling the pending start timer keeps a clip whose start lies ahead from starting
            // after the pause. The player itself is kept, so play can seek and resume it.
            cancelTimer(mixInfoBean.getTimerDelay());
            mixInfoBean.setTimerDelay(null);
            if (player != null && player.isPlaying()) {
                player.pause();
            }

        }

        playButton.setImageResource(R.drawable.play_black);
    }

    //显示修改输出格式 Dialog
    private void showFormatDialog() {
        (new FormatDialog(this, outputFormat)).setNegativeListener(new FormatDialog.OnFormatClickListener() {
            @Override
            public void onClick(FormatDialog dialog) {
                dialog.dismiss();
            }
        }).setPositiveListener(new FormatDialog.OnFormatClickListener() {
            @Override
            public void onClick(FormatDialog dialog) {
                dialog.dismiss();
                // The choice is saved at once with commit, so initData also reads it as the
                // default next time.
                outputFormat = dialog.getSelectedFormat();
                formatText.setText(outputFormat);
                SharedPreferences.Editor editor = app.getPrefs().edit();
                editor.putString(MyApplication.saveFormatKey, outputFormat);
                editor.commit();
                ToastUtils.show("保存格式设置为:" + outputFormat);
            }
        }).show();
    }


    /**
     * On API 26 and above, SEEK_CLOSEST seeks to the exact position; older devices use
     * seekTo(int), which may land on a nearby sync frame instead.
     */
    public void seekPlayer(MediaPlayer player, int seek) {
        if (Build.VERSION.SDK_INT >= 26) {
            player.seekTo(seek, MediaPlayer.SEEK_CLOSEST);
        } else {
            player.seekTo(seek);
        }

    }

    /**
     * cancel stops future runs and purge removes the cancelled tasks from the queue. A null timer
     * is ignored, so beans without a pending start pass through.
     */
    public void cancelTimer(Timer timer) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

    }

    //应用声音修改
    public void applyVolume() {
        // Runs on a worker thread with one FFmpeg pass per clip whose dB value is not 0, and stops
        // at the first failure. The background is processed last with index -1, so no
        // AudioInfoBean is touched for it.
        showLoadingDialog("处理中", false);
        cancelled = false;
        (new Thread() {
            public void run() {
                super.run();
                for (int i = 0; i < mixBeans.size(); i++) {
                    MixInfoBean mixInfoBean = mixBeans.get(i);
                    // A dB value of 0 means no change, so those clips keep their current files.
                    if (mixInfoBean.getDbValue() != 0) {
                        applyVolumeToBean(mixInfoBean, i);
                        if (cancelled) {
                            break;
                        }
                    }
                }

                if (!cancelled && extraBean != null && extraBean.getDbValue() != 0) {
                    applyVolumeToBean(extraBean, -1);
                }

                // dB values are cleared whether or not the pass succeeded. Applied clips already
                // carry the gain in their new file, and applying the same value again would add it
                // a second time.
                resetVolume();
                if (cancelled) {
                    handler.sendEmptyMessage(9);
                } else {
                    handler.sendEmptyMessage(8);
                }

            }
        }).start();
    }

    //mixInfo 应用音量变化信息
    public void applyVolumeToBean(MixInfoBean mixInfoBean, int clipIndex) {
        // Marks this clip as failed until onFinish sees a non-empty output; applyVolume reads the
        // flag right after this call.
        cancelled = true;
        String mixPath = mixInfoBean.getPath();
        // The output goes to the temp directory, named from the index and the current time and
        // given the source suffix. Index 2 gives a name like 2volume_ followed by the millis, and
        // the background gets a -1 prefix.
        String outputPath = FileUtils.resolveFilePath(MyApplication.tempDir, clipIndex + "volume_" + System.currentTimeMillis() + "." + mixInfoBean.getSuffix());
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();

        cmdList.append("-i");
        cmdList.append(mixPath);
        cmdList.append("-af");
        // FFmpeg's volume filter with a gain in decibels, such as volume=6dB or volume=-3dB.
        cmdList.append("volume=" + mixInfoBean.getDbValue() + "dB");
        cmdList.append(outputPath);
        String[] command = cmdList.build();
        RxFFmpegInvoke.getInstance().runCommand(command, new RxFFmpegSubscriber() {
            public void onError(String message) {
                FileUtils.deleteFile(outputPath);
            }

            public void onFinish() {
                File outFile = new File(outputPath);
                // On success the clip points at the new file, both in the MixInfoBean and, for
                // index 0 or above, in the matching AudioInfoBean, so later exports and rebuilds
                // use it. The old player still holds the previous file, so it is released.
                if (outFile.exists() && outFile.length() > 0L) {
                    mixInfoBean.setAddDate(System.currentTimeMillis());
                    mixInfoBean.setPath(outputPath);
                    mixInfoBean.setSize(outFile.length());
                    if (clipIndex >= 0) {
                        AudioInfoBean audioInfoBean = audioBeans.get(clipIndex);
                        if (audioInfoBean != null) {
                            audioInfoBean.setAddDate(System.currentTimeMillis());
                            audioInfoBean.setPath(outputPath);
                            audioInfoBean.setSize(outFile.length());
                        }
                    }

                    releasePlayer(mixInfoBean);
                    cancelled = false;
                } else {
                    // An empty or missing output is treated the same as an FFmpeg error.
                    this.onError("");
                }
            }

            public void onProgress(int progress, long progressTime) {
            }

            public void onCancel() {
                FileUtils.deleteFile(outputPath);
            }
        });
    }

    //to MixInfoBean
    public MixInfoBean toMixInfo(AudioInfoBean audioInfoBean) {
        // Copies the file fields and places the clip from 0 to its full duration. Start and end
        // are kept both as milliseconds and as mm:ss.SSS text, which onRangeDragged parses back.
        MixInfoBean mixInfoBean = new MixInfoBean();
        mixInfoBean.setDisplayName(audioInfoBean.getDisplayName());

        String title = audioInfoBean.getTitle();
        mixInfoBean.setTitle(title);
        mixInfoBean.setSize(audioInfoBean.getSize());
        mixInfoBean.setPath(audioInfoBean.getPath());
        mixInfoBean.setAddDate(audioInfoBean.getAddDate());
        mixInfoBean.setMimeType(audioInfoBean.getMimeType());
        mixInfoBean.setSuffix(audioInfoBean.getSuffix());
        mixInfoBean.setDuration(audioInfoBean.getDuration());
        mixInfoBean.setPlaying(audioInfoBean.isPlaying());
        mixInfoBean.setAlbumId(audioInfoBean.getAlbumId());
        mixInfoBean.setAudioId(audioInfoBean.getAudioId());

        mixInfoBean.setStartTimeInt(0);
        mixInfoBean.setStartTime("00:00.000");

        mixInfoBean.setEndTimeInt((int) audioInfoBean.getDuration());
        mixInfoBean.setEndTime(TimeFormatter.formatWithMillis(audioInfoBean.getDuration()));
        mixInfoBean.setStartProgress(0);
        mixInfoBean.setEndProgress(audioInfoBean.getDuration());

        // Picker columns follow totalDuration. Minutes run from 0 to totalDuration/60000, and
        // seconds run from 0 to 59, or only up to the total seconds when the total is under a
        // minute. Milliseconds run from 0 to 990 in steps of 10. A 45000 ms total gives minute 0
        // and seconds 0–45; a 150000 ms total gives minutes 0–2 and seconds 0–59.
        int minutesMax = (int) (totalDuration / 60000);
        List<PickerViewDataBean> minutesList = new ArrayList<>();
        for (int i = 0; i <= minutesMax; i++) {
            String unit = "" + i;
            PickerViewDataBean dataBean = new PickerViewDataBean(i, unit);
            minutesList.add(i, dataBean);
        }
        int seconds = 59;
        if (totalDuration < 60000) {
            seconds = (int) (totalDuration / 1000);
        }
        List<PickerViewDataBean> secondsList = new ArrayList<>();
        for (int i = 0; i <= seconds; i++) {
            String unit = "" + i;
            PickerViewDataBean dataBean = new PickerViewDataBean(i, unit);
            secondsList.add(i, dataBean);
        }
        List<PickerViewDataBean> milliintesList = new ArrayList<>();
        for (int i = 0; i <= 99; i++) {
            String unit = "" + i * 10;
            PickerViewDataBean dataBean = new PickerViewDataBean(i, unit);
            milliintesList.add(i, dataBean);
        }
        mixInfoBean.setListPickerMinutes(minutesList);
        mixInfoBean.setListPickerSeconds(secondsList);
        mixInfoBean.setListPickerMilliseconds(milliintesList);
        mixInfoBean.setPause(false);
        return mixInfoBean;
    }

    //build background sound command
    public String[] buildBgMixCommand(String mixPath, String bgPath, String outputPath, String format) {
        // The background is input 0 and the finished clip mix is input 1. aloop with loop=-1
        // repeats the background without end, so duration=shortest makes the output as long as the
        // mix; a 20 s background under a 75 s mix plays 3.75 times.
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        cmdList.append("-i");
        cmdList.append(bgPath);
        cmdList.append("-i");
        cmdList.append(mixPath);
        cmdList.append("-filter_complex");
        cmdList.append("[0:a]aloop=loop=-1:size=2e+09[out];[out][1:a]amix=inputs=2:duration=shortest");
        // A missing or empty codec adds no -acodec and leaves the encoder choice to FFmpeg.
        String codec = codecMap.get(format);
        if (FileUtils.isNotEmpty(codec)) {
            cmdList.append("-acodec");
            cmdList.append(codec);
        }
        cmdList.append(outputPath);
        return cmdList.build();
    }

    //build command
    public String[] buildMixCommand(String outputPath, String format) {
        // Each clip becomes one input in mixBeans order, so input i in the filter graph is
        // mixBeans[i]. Only the start time enters the command, and each clip is mixed in full from
        // its start.
        RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
        for (int i = 0; i < mixBeans.size(); i++) {
            cmdList.append("-i");
            cmdList.append(mixBeans.get(i).getPath());
        }
        cmdList.append("-filter_complex");
        String filterGraph = "";
        String mixInputs = "";
        // Two clips starting at 0 and 3000 give
        // [0]adelay=delays=0|0[aud0];[1]adelay=delays=3000|3000[aud1];[aud0][aud1]amix=inputs=2:dropout_transition=1000,volume=2.
        // The value after | delays the second channel by the same amount.
        for (int i = 0; i < mixBeans.size(); i++) {
            MixInfoBean mixInfoBean = mixBeans.get(i);
            int delay = mixInfoBean.getStartTimeInt();
            filterGraph += "[" + i + "]adelay=delays=" + delay + "|" + delay + "[aud" + i + "];";
            mixInputs += "[aud" + i + "]";
        }
        filterGraph += mixInputs;
        // amix divides each input by the input count, so volume set to that count raises the mixed
        // level back up.
        filterGraph += "amix=inputs=" + mixBeans.size() + ":dropout_transition=1000,volume=" + mixBeans.size();
        cmdList.append(filterGraph);
        String codec = codecMap.get(format);
        if (FileUtils.isNotEmpty(codec)) {
            cmdList.append("-acodec");
            cmdList.append(codec);
        }
        cmdList.append(outputPath);
        return cmdList.build();
    }

    //mixInfoBeans MaxEndTime
    public int getMaxEndTime() {
        // The timeline ends where the latest clip ends: 0 with no clips, and the background is not
        // counted.
        int maxEndTime = 0;
        for (MixInfoBean mixInfoBean : mixBeans) {
            if (mixInfoBean.getEndTimeInt() > maxEndTime) {
                maxEndTime = mixInfoBean.getEndTimeInt();
            }
        }
        return maxEndTime;
    }

    //ScreenWidth
    public int getScreenWidth() {
        // getRealMetrics gives the full display width, including system bars; setupRuler receives
        // it.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        return dm.widthPixels;
    }

    // init Data
    public void initData() {
        codecMap = new HashMap<String, String>();
        for (String[] pair : formatTable) {
            codecMap.put(pair[0], pair[1]);
        }
        app = MyApplication.getInstance();
        outputFormat = app.getPrefs().getString(MyApplication.saveFormatKey, "mp3");
        formatText.setText(outputFormat);
        this.extraBean = null;
        ffmpeg = RxFFmpegInvoke.getInstance();
        // The starting clips come from the launch intent under AudioInfoBeanList, and all of them
        // start at 0. Clips of 30000 and 45000 ms give a totalDuration of 75000, while the
        // timeline ends at 45000.
        audioBeans = (List<AudioInfoBean>) getIntent().getSerializableExtra("AudioInfoBeanList");
        this.mixBeans = new ArrayList<MixInfoBean>();
        totalDuration = 0;
        for (AudioInfoBean audioInfoBean : audioBeans) {
            totalDuration += audioInfoBean.getDuration();
        }

        playbackScale = totalDuration;

        for (AudioInfoBean audioInfoBean : audioBeans) {
            mixBeans.add(toMixInfo(audioInfoBean));
        }

        pointView.setRange(totalDuration, 12);
        ruler.setupRuler(0, (int) (playbackScale / 1000.f), 5, rulerScale, getScreenWidth());
        // The seek bar and the end label span only up to the latest clip end, not totalDuration.
        seekBar.setMax(getMaxEndTime());
        currentTimeText.setText("00:00");
        totalTimeText.setText(TimeFormatter.formatDurationMillis(getMaxEndTime()));
        mixAdapter = new MixAudioAdapter(this, mixBeans, totalDuration);
        mixList.setLayoutManager(new LinearLayoutManager(this));
        mixList.setAdapter(mixAdapter);
        mixAdapter.setListener(new MixAudioAdapter.MixItemListener() {

            //删除操作
            @Override
            public void onItemClick(View viewClicked, int clickedIndex, MixAudioAdapter.ViewHolder viewHolder) {
                AudioMixActivity.this.stopPlayback();
                AudioInfoBean delAudioInfoBean = audioBeans.get(clickedIndex);
                // The duration is subtracted while the index still points at the clip. refreshMix
                // then rebuilds every entry, so all clips go back to start 0. When the last clip
                // is removed, refreshMix empties the timeline.
                totalDuration -= delAudioInfoBean.getDuration();
                audioBeans.remove(clickedIndex);
                refreshMix(audioBeans);
            }

            @Override
            public void onRangeDragged(View viewClicked, int clickedIndex, boolean isStart, MixAudioAdapter.ViewHolder viewHolder) {
                //点击index对应的MixInfoBean
                MixInfoBean mixInfoBean = mixBeans.get(clickedIndex);
                String startEnd;
                String startEndType;
                String timeTitle;
                if (isStart) {
                    startEnd = mixInfoBean.getStartTime();
                    startEndType = "start";
                    timeTitle = "设置开始时间";
                } else {
                    startEnd = mixInfoBean.getEndTime();
                    startEndType = "end";
                    timeTitle = "设置结束时间";
                }

                // The three patterns take the text before the colon, between the colon and the
                // dot, and after the dot. Non-numeric parts fall back to 0, and milliseconds are
                // divided by 10 to match the picker's step, so 01:05.120 opens at 1, 5 and 12.
                String minutesStr = RegexUtils.extractLastGroup("(.*?):", startEnd);
                String secondsStr = RegexUtils.extractLastGroup(":(.*?)\\.", startEnd);
                String millseconds = RegexUtils.extractLastGroup("\\.(.*)", startEnd);

                int minutes_ = 0;
                if (FileUtils.isNotEmpty(minutesStr) && FileUtils.isNumeric(minutesStr)) {
                    minutes_ = Integer.parseInt(minutesStr);
                }

                int seconds_ = 0;
                if (FileUtils.isNotEmpty(secondsStr) && FileUtils.isNumeric(secondsStr)) {
                    seconds_ = Integer.parseInt(secondsStr);
                }

                int millIntesTime = 0;
                if (FileUtils.isNotEmpty(millseconds) && FileUtils.isNumeric(millseconds)) {
                    millIntesTime = Integer.parseInt(millseconds) / 10;
                }

                showTimePicker(viewHolder, mixInfoBean, startEndType, timeTitle, mixInfoBean.getListPickerMinutes(), mixInfoBean.getListPickerSeconds(), mixInfoBean.getListPickerMilliseconds(), minutes_, seconds_, millIntesTime);
                // showTimePicker stores the new picker in the pickerView field, and that instance
                // is shown here.
                pickerView.show();

            }

            @Override
            public void onRangeChanged(int clickedIndex, int leftProgress, String startTime, int rightProgress, String endTime) {
                //拖动RangeSeekBar
                if (AudioMixActivity.this.playing) {
                    AudioMixActivity.this.pausePlayback();
                }

                // Only the dragged clip's times change. The timeline end and the seek bar's
                // maximum are then recomputed, and a play position beyond the new end is pulled
                // back to it.
                MixInfoBean mixInfoBean = mixBeans.get(clickedIndex);
                mixInfoBean.setStartTimeInt(leftProgress);
                mixInfoBean.setStartTime(startTime);
                mixInfoBean.setEndTimeInt(rightProgress);
                mixInfoBean.setEndTime(endTime);
                currentTimeText.setText(TimeFormatter.formatDurationMillis(playPosition));
                totalTimeText.setText(TimeFormatter.formatDurationMillis(getMaxEndTime()));
                int maxEndTime = getMaxEndTime();
                seekBar.setMax(maxEndTime);
                if (playPosition > maxEndTime) {
                    playPosition = maxEndTime;
                    seekBar.setProgress(playPosition);
                    pointView.setValue(playPosition);
                }

            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags move the time label and marker. Dragging pauses preview, and
                // onStopTrackingTouch restarts it from the drop point.
                if (fromUser) {
                    currentTimeText.setText(TimeFormatter.formatDurationMillis(progress));
                    pointView.setValue(progress);
                    if (AudioMixActivity.this.playing) {
                        AudioMixActivity.this.pausePlayback();
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the seek bar always starts playing, even if preview was paused before.
                // Each clip is prepared or seeked as in the play button path, and the handler
                // starts sound once all have reported.
                AudioMixActivity.this.playing = true;
                AudioMixActivity.this.seeking = false;
                AudioMixActivity.this.finishedCount = 0;
                AudioMixActivity.this.playButton.setImageResource(R.drawable.pause_black);
                AudioMixActivity.this.playPosition = seekBar.getProgress();
                for (int i = 0; i < AudioMixActivity.this.mixBeans.size(); i++) {
                    MixInfoBean mixInfoBean = AudioMixActivity.this.mixBeans.get(i);
                    if (AudioMixActivity.this.playPosition > mixInfoBean.getEndTimeInt()) {
                        AudioMixActivity.this.stopBeanPlayer(mixInfoBean);
                        AudioMixActivity.this.finishedCount = AudioMixActivity.this.finishedCount + 1;
                    } else {
                        int start = 0;
                        if (AudioMixActivity.this.playPosition > mixInfoBean.getStartTimeInt()) {
                            start = AudioMixActivity.this.playPosition - mixInfoBean.getStartTimeInt();
                        }

                        AudioMixActivity.this.playBean(mixInfoBean, start, AudioMixActivity.this.mixBeans.get(i).getPath());
                    }
                }

                if (AudioMixActivity.this.extraBean != null) {
                    // Unlike the play button path, the background here is offset by the play
                    // position minus its start.
                    int x = 0;
                    if (AudioMixActivity.this.playPosition > AudioMixActivity.this.extraBean.getStartTimeInt()) {
                        x = AudioMixActivity.this.playPosition - AudioMixActivity.this.extraBean.getStartTimeInt();
                    }

                    AudioMixActivity.this.playBean(AudioMixActivity.this.extraBean, x, AudioMixActivity.this.extraBean.getPath());
                }

            }
        });

    }

    //init Views
    public void initViews() {
        formatLayout = findViewById(R.id.ll_format);
        formatText = findViewById(R.id.txtFormat);
        bgInfoLayout = findViewById(R.id.ll_bginfo);
        volumeLayout = findViewById(R.id.fl_add_volume);
        addOneLayout = findViewById(R.id.ll_add_one);
        playLayout = findViewById(R.id.fl_audio_play);
        seekBar = findViewById(R.id.seekbar_center);
        playButton = findViewById(R.id.iv_audio_play);
        currentTimeText = findViewById(R.id.audio_time);
        totalTimeText = findViewById(R.id.txt_end_time);
        ruler = findViewById(R.id.rdlayout_mix);
        LinearLayout topLayout = findViewById(R.id.ll_top);
        addAnyLayout = findViewById(R.id.ll_add_any);
        backButton = findViewById(R.id.img_back);
        mixList = findViewById(R.id.rv_audio_list);
        convertButton = findViewById(R.id.btn_convert);
        bgNameText = findViewById(R.id.txt_bg_name);
        pointView = findViewById(R.id.pv_mix);
        clearButton = findViewById(R.id.img_clear_history);

        convertButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        addAnyLayout.setOnClickListener(clickListener);
        playLayout.setOnClickListener(clickListener);
        volumeLayout.setOnClickListener(clickListener);
        clearButton.setOnClickListener(clickListener);
        addOneLayout.setOnClickListener(clickListener);
        formatLayout.setOnClickListener(clickListener);
    }

    //start Convert
    public void startConvert() {
        showLoadingDialog("转换中", false);
        // The output name comes from the first clip's name, prefixed with 混合_ unless it already
        // contains it.
        String title = mixBeans.get(0).getDisplayNameNoSuffix();

        if (title != null && !title.contains("混合_")) {
            title = "混合_" + title;
        }
        String fileName = MyApplication.buildUniqueFileName(title, this.outputFormat);
        // tempPath holds the clip mix only when a background must be added in a second pass;
        // otherwise ExportThread writes straight to outputPath.
        String tempPath = FileUtils.resolveFilePath(MyApplication.tempDir, "mix." + this.outputFormat);
        String outputPath = FileUtils.resolveFilePath(MyApplication.tempDir, fileName);
        // Set before the thread starts. The first FFmpeg pass clears it in onFinish, and
        // ExportThread goes on only when it is false.
        converting = true;
        ExportThread exportThread = new ExportThread(this, outputPath, tempPath);
        exportThread.start();
    }

    /**
     * Keeps every player and the play position, pausing the players and cancelling the tick and
     * start timers, so playing again seeks and resumes.
     */
    public void pausePlayback() {
        this.playing = false;
        this.playButton.setImageResource(R.drawable.play_black);
        cancelTimer(this.playTimer);
        for (MixInfoBean mixInfoBean : mixBeans) {
            pauseBean(mixInfoBean);
        }

        if (extraBean != null) {
            pauseBean(extraBean);
        }

    }

    public void startPlayback() {
        // A fresh tick timer every 5 ms drives advanceProgress through message 4; the period
        // matches the 5 ms added per tick.
        playTimer = new Timer();
        playTimer.schedule(new TickTask(), 0, 5);
        for (MixInfoBean mixInfoBean : mixBeans) {
            Timer timer_ = new Timer();
            // Each clip starts after its own delay: its start time when playing from 0, or start
            // minus position when the position is before the start. Otherwise it starts at once,
            // because it was already seeked into. A clip at 3000 with position 1000 waits 2000 ms.
            long delay = 0;
            if (playPosition <= 0) {
                delay = mixInfoBean.getStartTimeInt();
            } else if (playPosition < mixInfoBean.getStartTimeInt()) {
                delay = mixInfoBean.getStartTimeInt() - playPosition;
            }
            timer_.schedule(new TimerTask() {
                public void run() {
                    MediaPlayer player = mixInfoBean.getMediaPlayer();
                    if (player != null) {
                        player.start();
                    }

                }
            }, delay);
            mixInfoBean.setTimerDelay(timer_);
        }

        // The background starts immediately, with no start timer.
        if (extraBean != null) {
            MediaPlayer player = extraBean.getMediaPlayer();
            if (player != null) {
                player.start();
            }
        }

    }

    public void playBean(final MixInfoBean mixInfoBean, final int seek, String path) {
        try {
            // The first call builds the player and prepares it asynchronously, and the seek waits
            // for onPrepared. Later calls reuse the existing player and only seek. Either way
            // onSeekComplete sends message 6 while playing, which is how the handler learns this
            // player is ready.
            MediaPlayer player = mixInfoBean.getMediaPlayer();
            if (player == null) {
                player = new MediaPlayer();
                player.setDataSource(path);
                if (mixInfoBean.isBackgroundSound()) {
                    player.setLooping(true);
                }
                // A clip that plays to its end releases its player, so the next start rebuilds it
                // from the path.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer player) {
                        releasePlayer(mixInfoBean);
                    }
                });
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer player) {
                        seekPlayer(player, seek);
                    }
                });
                player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    public void onSeekComplete(MediaPlayer player) {
                        if (AudioMixActivity.this.playing) {
                            AudioMixActivity.this.handler.sendEmptyMessage(6);
                        }

                    }
                });
                // Returning false makes MediaPlayer also call the completion listener, which
                // releases this player; message 7 then stops the whole preview.
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer player, int what, int extra) {
                        AudioMixActivity.this.handler.sendEmptyMessage(7);
                        return false;
                    }
                });
                mixInfoBean.setMediaPlayer(player);
                player.prepareAsync();
            } else {
                seekPlayer(player, seek);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public void refreshMix(List<AudioInfoBean> audioInfoBeans) {
        // A null list is ignored. The rebuild reads audioBeans; the parameter is used
        // only for this check.
        if (audioInfoBeans != null) {
            playbackScale = totalDuration;
            // mixBeans is cleared and refilled in place because the adapter was given this list
            // object. Every clip is reset to start 0 and full length.
            mixBeans.clear();
            for (AudioInfoBean audioInfoBean : audioBeans) {
                mixBeans.add(toMixInfo(audioInfoBean));
            }
            mixAdapter.notifyDataSetChanged();
            // 重新设置 pointView 和标尺
            pointView.setRange(totalDuration, 12);
            ruler.setupRuler(0, (int) (playbackScale / 1000.f), 5, rulerScale, getScreenWidth());
        }

    }

    /**
     * Cancels the pending start, stops the player if it is playing and releases it. Clearing the
     * reference makes playBean build a new player next time, and a null bean is ignored.
     */
    public void releasePlayer(MixInfoBean mixInfoBean) {
        if (mixInfoBean != null) {
            cancelTimer(mixInfoBean.getTimerDelay());
            mixInfoBean.setTimerDelay(null);
            MediaPlayer player = mixInfoBean.getMediaPlayer();
            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }

                player.release();
                mixInfoBean.setMediaPlayer(null);
            }
        }
    }

    /**
     * Sets every dB value, the background's included, back to 0, meaning no change. Runs after
     * applying and when the user declines to save.
     */
    public void resetVolume() {
        for (MixInfoBean mixInfoBean : mixBeans) {
            mixInfoBean.setDbValue(0);
        }

        if (extraBean != null) {
            extraBean.setDbValue(0);
        }

    }

    /**
     * Unlike pausePlayback, this releases every player and rewinds to position 0.
     */
    public void stopPlayback() {
        if (extraBean != null) {
            stopBeanPlayer(extraBean);
        }

        playing = false;
        playButton.setImageResource(R.drawable.play_black);
        playPosition = 0;
        seekBar.setProgress(0);
        cancelTimer(playTimer);
        for (MixInfoBean mixInfoBean : mixBeans) {
            stopBeanPlayer(mixInfoBean);
        }
    }

    /**
     * Same steps as releasePlayer: cancels the start timer, stops the player, releases it and
     * clears the reference.
     */
    public void stopBeanPlayer(MixInfoBean mixInfoBean) {
        if (mixInfoBean != null) {
            cancelTimer(mixInfoBean.getTimerDelay());
            mixInfoBean.setTimerDelay(null);
            MediaPlayer player = mixInfoBean.getMediaPlayer();
            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }

                player.release();
                mixInfoBean.setMediaPlayer(null);
            }
        }
    }

    public void closeDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Runs on every 5 ms tick; reaching the latest clip end stops preview, which also rewinds to
     * 0. With clips ending at 45000, the 9000th tick reaches 45000 and stops.
     */
    public void advanceProgress() {
        playPosition += 5;
        seekBar.setProgress(playPosition);
        if (playPosition < getMaxEndTime()) {
            currentTimeText.setText(TimeFormatter.formatDurationMillis(playPosition));
            pointView.setValue(playPosition);
        } else {
            stopPlayback();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_mix);
        // initViews must run first, because initData writes to formatText, seekBar and the other
        // views found there.
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer(this.extraBean);
        if (this.mixBeans != null) {
            for (MixInfoBean mixInfoBean : mixBeans) {
                releasePlayer(mixInfoBean);
            }

            // Deletes the whole temp directory, which holds the volume-adjusted copies and the
            // export files this screen wrote.
            FileUtils.deleteRecursively(FileUtils.getDirectory(MyApplication.tempDir));
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, including the one below, read this intent.
        setIntent(intent);
        // Any previous background is dropped on every new intent, before the counts below, so it
        // is not counted.
        this.extraBean = null;
        List<AudioInfoBean> audioInfoBeans = (List<AudioInfoBean>) intent.getSerializableExtra("AudioInfoBeanList");
        AudioInfoBean extraAudioInfoBean = (AudioInfoBean) getIntent().getSerializableExtra("AudioInfoBean");
        // A clip list is appended after the existing clips. The multi-audio check sees the count
        // after adding, and a true result discards the whole selection; refreshMix then rebuilds
        // all clips at start 0.
        if (audioInfoBeans != null && audioInfoBeans.size() > 0) {
            int testSize = countAudios() + audioInfoBeans.size();
            if (AudioMixActivity.this.checkVipForMultiAudio(testSize)) {
                return;
            }
            for (AudioInfoBean audioInfoBean : audioInfoBeans) {
                audioBeans.add(audioInfoBean);
                totalDuration += audioInfoBean.getDuration();
            }
            refreshMix(audioInfoBeans);
        } else if (extraAudioInfoBean != null) {
            int testSize = countAudios() + 1;
            if (AudioMixActivity.this.checkVipForMultiAudio(testSize)) {
                return;
            }
            this.extraBean = toMixInfo(extraAudioInfoBean);
            extraBean.setBackgroundSound(true);
            bgInfoLayout.setVisibility(View.VISIBLE);
            bgNameText.setText(extraBean.getDisplayNameNoSuffix());
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Preview pauses when the screen leaves the foreground, and the players are kept for
        // resuming.
        if (playing) {
            this.pausePlayback();
        }

    }

    //显示音量修改弹窗
    public void showChangeVolume(View parentView)
    {
        // The popup edits dB values directly on the beans through onVolumeChanged, where a
        // negative position means the background.
        this.volumePopup = new VolumeChangePopup(this, new VolumeChangePopup.OnDismissCallback() {
            @Override
            public void onDismissed() {
                // Looks for any clip or background with a dB value other than 0, and the scan
                // stops at the first changed clip. If there is one, the user either confirms,
                // which runs applyVolume, or declines, which runs resetVolume.
                boolean hasChanged = false;
                Iterator<MixInfoBean> itr = mixBeans.iterator();
                while(true) {
                    if (itr.hasNext()) {
                        MixInfoBean mixInfoBean = itr.next();
                        if (mixInfoBean.getDbValue() == 0) {
                            continue;
                        }

                        hasChanged = true;
                    }

                    if (extraBean != null && extraBean.getDbValue() != 0) {
                        hasChanged = true;
                    }

                    if (hasChanged) {
                        MessageDialog mesgDialog = (new MessageDialog(AudioMixActivity.this, MessageDialog.WARNING_TYPE)).setTitleText("保存修改").setContentText("确认要保存对音量大小的修改吗？").setConfirmText("确认").setCancelText("取消").setConfirmClickListener(new MessageDialog.DialogClickListener() {
                            @Override
                            public void onClick(MessageDialog dialog) {
                                dialog.dismiss();
                                AudioMixActivity.this.applyVolume();
                            }
                        }).setCancelClickListener(new MessageDialog.DialogClickListener() {
                            @Override
                            public void onClick(MessageDialog dialog) {
                                dialog.dismiss();
                                AudioMixActivity.this.resetVolume();
                            }
                        });
                        // The dialog cannot be dismissed without a choice, so the dB values end up
                        // either applied or reset.
                        mesgDialog.setCancelable(false);
                        mesgDialog.setCanceledOnTouchOutside(false);
                        mesgDialog.show();
                    }
                    break;
                }

            }
        }, new PopupChangeVolumeAdapter.VolumeChangeListener() {
            @Override
            public void onVolumeChanged(int position, int volume) {
                if (position >= 0) {
                    MixInfoBean mixInfoBean = mixBeans.get(position);
                    mixInfoBean.setDbValue(volume);
                } else if (extraBean != null) {
                    extraBean.setDbValue(volume);
                }

            }
        }, mixBeans, extraBean);
        volumePopup.showAtLocation(parentView, 81, 0, 0);
    }

    public void showFailed(String title, String message) {
        MessageDialog mesgDialog = (new MessageDialog(this, MessageDialog.ERROR_TYPE)).setTitleText(title).setContentText(message).setConfirmText("确定").setConfirmClickListener(new MessageDialog.DialogClickListener() {
            @Override
            public void onClick(MessageDialog dialog) {
                dialog.dismiss();
            }
        });
        mesgDialog.setCanceledOnTouchOutside(true);
        mesgDialog.show();
    }

    /**
     * Any visible loading dialog is dismissed first, so loadingDialog refers to the only one; the
     * handler later updates its title with percentages.
     */
    public void showLoadingDialog(String message, boolean isCancelable) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        loadingDialog = (new MessageDialog(this, MessageDialog.PROGRESS_TYPE)).setTitleText(message);
        loadingDialog.show();
        loadingDialog.setCancelable(isCancelable);
    }

    /**
     * Runs on the Timer's thread, so it only posts message 4 and leaves the UI work to the
     * handler.
     */
    class TickTask extends TimerTask {
        public void run() {
            AudioMixActivity.this.handler.sendEmptyMessage(4);
        }
    }
}
