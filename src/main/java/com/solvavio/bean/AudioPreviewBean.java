/*
 * Adds preview-playback state to the audio record: a time as text and as a long, a progress int,
 * pause and check flags, and a type string. It redeclares displayName and addDate, and its
 * overridden accessors read and write these copies.
 */
package com.solvavio.bean;

public class AudioPreviewBean extends AudioInfoBean{
    /**
     * This field hides AudioInfoBean's field of the same name. Inherited code that reads the field
     * directly, such as getDisplayNameNoSuffix, sees the superclass copy, which these setters
     * leave untouched.
     */
    public String displayName;
    /** 添加日期 */
    public long addDate;
    /**时间**/
    public String playingTime;
    /**时间**/
    public long playingTimeLong;
    /**当前进度**/
    public int currentProgress;
    /**是否暂停**/
    boolean isPause;
    /**是否选中**/
    boolean isCheck;
    /**类型**/
    String type;

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public long getAddDate() {
        return addDate;
    }

    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public void setAddDate(long addDate) {
        this.addDate = addDate;
    }

    /**
     * playingTime and playingTimeLong are set separately, and neither setter updates the other.
     */
    public String getPlayingTime() {
        return playingTime;
    }

    public void setPlayingTime(String playingTime) {
        this.playingTime = playingTime;
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
    }

    public boolean isPause() {
        return isPause;
    }

    public void setPause(boolean pause) {
        isPause = pause;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getPlayingTimeLong() {
        return playingTimeLong;
    }

    public void setPlayingTimeLong(long playingTimeLong) {
        this.playingTimeLong = playingTimeLong;
    }
}
