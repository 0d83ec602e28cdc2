/*
 * Extends the audio record with the state of one track in a mix. The start and end of its range
 * are each held as a progress float, as display text and as an int time. It also holds a delay, a
 * list of Short values, three picker lists, pause and background-sound flags, a decibel value, and
 * a Timer and MediaPlayer for the track. The bean only stores the Timer and player and never
 * creates, starts, cancels or releases them, so whoever sets them owns their lifecycle.
 */
package com.solvavio.bean;

import android.media.MediaPlayer;

import java.util.List;
import java.util.Timer;

public class MixInfoBean extends AudioInfoBean{
    /**开始进度**/
    public float startProgress;
    /**结束进度**/
    public float endProgress;
    /**开始时间文本**/
    public String startTime;
    /**结束时间文本**/
    public String endTime;
    /**list**/
    public List<Short> listShort;
    /**list**/
    public List<PickerViewDataBean> listPickerMilliseconds;
    /**list**/
    public List<PickerViewDataBean> listPickerSeconds;
    /**list**/
    public List<PickerViewDataBean> listPickerMinutes;
    /**开始时间**/
    public int startTimeInt;
    /**结束时间**/
    public int endTimeInt;
    /**延迟时间**/
    public int delayTimeInt;
    /**是否暂停**/
    boolean isPause;
    /**是否是背景音**/
    boolean isBackgroundSound;
    /**分贝值*/
    int dbValue;
    /**
     * Neither java.util.Timer nor MediaPlayer implements Serializable. Since this class is
     * Serializable through AudioInfoBean, both must be null when an instance is written out.
     */
    Timer timerDelay;
    MediaPlayer mediaPlayer;

    public float getStartProgress() {
        return startProgress;
    }

    public float getEndProgress() {
        return endProgress;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public List<Short> getListShort() {
        return listShort;
    }

    public List<PickerViewDataBean> getListPickerMilliseconds() {
        return listPickerMilliseconds;
    }

    public List<PickerViewDataBean> getListPickerSeconds() {
        return listPickerSeconds;
    }

    public List<PickerViewDataBean> getListPickerMinutes() {
        return listPickerMinutes;
    }

    public int getStartTimeInt() {
        return startTimeInt;
    }

    public int getDelayTimeInt() {
        return delayTimeInt;
    }

    /**
     * Range and delay times are ints here, unlike the long times in MergeInfoBean, and no setter
     * checks their order or sign.
     */
    public void setStartTimeInt(int startTimeInt) {
        this.startTimeInt = startTimeInt;
    }

    public void setDelayTimeInt(int delayTimeInt) {
        this.delayTimeInt = delayTimeInt;
    }

    public int getEndTimeInt() {
        return endTimeInt;
    }

    public void setEndTimeInt(int endTimeInt) {
        this.endTimeInt = endTimeInt;
    }

    public void setStartProgress(float startProgress) {
        this.startProgress = startProgress;
    }

    public void setEndProgress(float endProgress) {
        this.endProgress = endProgress;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * Lists are stored by reference, not copied, so changes made through the caller's list show up
     * here.
     */
    public void setListShort(List<Short> listShort) {
        this.listShort = listShort;
    }

    public void setListPickerMilliseconds(List<PickerViewDataBean> listPickerMilliseconds) {
        this.listPickerMilliseconds = listPickerMilliseconds;
    }

    public void setListPickerSeconds(List<PickerViewDataBean> listPickerSeconds) {
        this.listPickerSeconds = listPickerSeconds;
    }

    public void setListPickerMinutes(List<PickerViewDataBean> listPickerMinutes) {
        this.listPickerMinutes = listPickerMinutes;
    }


    public boolean isPause() {
        return isPause;
    }

    public void setPause(boolean pause) {
        isPause = pause;
    }

    public boolean isBackgroundSound() {
        return isBackgroundSound;
    }

    public void setBackgroundSound(boolean backgroundSound) {
        isBackgroundSound = backgroundSound;
    }

    public int getDbValue() {
        return dbValue;
    }

    public void setDbValue(int dbValue) {
        this.dbValue = dbValue;
    }

    public Timer getTimerDelay() {
        return timerDelay;
    }

    /**
     * Only swaps the reference. A Timer already held is not cancelled here, so the caller cancels
     * it first if it should stop.
     */
    public void setTimerDelay(Timer timerDelay) {
        this.timerDelay = timerDelay;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Only swaps the reference; a player already held is not stopped or released here.
     */
    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }
}
