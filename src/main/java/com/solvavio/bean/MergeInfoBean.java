/*
 * Holds the editable range and fades for one merge clip. Start and end are each kept as a progress
 * float, as display text and as a long value. It also holds fade-in and fade-out ints, a list of
 * Short values, three picker lists for minutes, seconds and milliseconds, and a pause flag. It is
 * a plain holder, not an AudioInfoBean subclass, and no method keeps the three forms of each time
 * in step.
 */
package com.solvavio.bean;

import java.util.List;

public class MergeInfoBean {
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
    public long startTimeLong;
    /**结束时间**/
    public long endTimeLong;
    /**淡入时间**/
    public int fadeInTime;
    /**淡出时间**/
    public int fadeOutTime;
    /**是否暂停**/
    boolean isPause;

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

    /**
     * No setter checks that start precedes end or that progress stays within any range.
     */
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
     * The caller's list is stored by reference, not copied, so later changes made through either
     * side are shared. The same holds for the three picker lists.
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

    public long getStartTimeLong() {
        return startTimeLong;
    }

    /**
     * Setting startTimeLong leaves startTime and startProgress as they were, so callers update
     * each form they rely on.
     */
    public void setStartTimeLong(long startTimeLong) {
        this.startTimeLong = startTimeLong;
    }

    public long getEndTimeLong() {
        return endTimeLong;
    }

    public void setEndTimeLong(long endTimeLong) {
        this.endTimeLong = endTimeLong;
    }

    public int getFadeInTime() {
        return fadeInTime;
    }

    public void setFadeInTime(int fadeInTime) {
        this.fadeInTime = fadeInTime;
    }

    public int getFadeOutTime() {
        return fadeOutTime;
    }

    public void setFadeOutTime(int fadeOutTime) {
        this.fadeOutTime = fadeOutTime;
    }

    public boolean isPause() {
        return isPause;
    }

    /**
     * isPause is package-private, so code outside com.solvavio.bean reads it only through
     * isPause().
     */
    public void setPause(boolean pause) {
        isPause = pause;
    }
}
