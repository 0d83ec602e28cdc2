/*
 * Holds one audio item for a separation list as a standalone Serializable class, not a subclass of
 * AudioInfoBean. It repeats the name, path, size, MIME type, duration, title and suffix fields,
 * and adds playback and selection state: time text and long, progress, pause, check, playing and a
 * type string. Every field has a getter and setter. Most fields are public, but isPause, isCheck
 * and type are package-private, so code outside com.solvavio.bean must go through their accessors.
 */
package com.solvavio.bean;

import com.solvavio.util.FileUtils;

import java.io.Serializable;

import app.media.RegexUtils;

public class AudioSeparationBean implements Serializable {
    /**
     * Full file name including its suffix, and the first source for getDisplayNameNoSuffix.
     */
    public String displayName;
    /** 文件路径 */
    public String path;
    /** 文件大小*/
    public long size;
    /**时间**/
    public String playingTime;
    /**时间**/
    public long playingTimeLong;
    /**类型**/
    String type;
    /**当前进度**/
    public int currentProgress;
    /**是否暂停**/
    boolean isPause;
    /**是否选中**/
    boolean isCheck;
    /**是否正在播放**/
    public boolean isPlaying;
    /** 音频类型**/
    public String mimeType;
    /** 时长*/
    public long duration;
    /**标题**/
    public String title;
    /**后缀**/
    public String suffix;

    public String getMimeType() {
        return mimeType;
    }

    public long getDuration() {
        return duration;
    }

    public String getTitle() {
        return title;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * 获取不带后缀的文件名
     * @return
     */
    public String getDisplayNameNoSuffix() {
        // When this check fails, the method returns title, whatever it holds.
        if(FileUtils.isNotEmpty(displayName)) {
            if(displayName.contains(".")) {
                // The greedy group ends at the last dot, so 'song.v2.wav' becomes 'song.v2'.
                // displayName itself keeps the suffix, so every call gives the same name.
                return RegexUtils.extractLastGroup("(.*)\\.",displayName);
            }
            // A name with no dot has nothing to strip and is returned whole, so 'track' stays
            // 'track'.
            return displayName;
        }
        return title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPlayingTime() {
        return playingTime;
    }

    /**
     * playingTime and playingTimeLong are separate fields. Setting one leaves the other as it was,
     * so callers update both.
     */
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

    public boolean isPlaying() {
        return isPlaying;
    }

    public long getPlayingTimeLong() {
        return playingTimeLong;
    }

    public void setPlayingTimeLong(long playingTimeLong) {
        this.playingTimeLong = playingTimeLong;
    }

    /**
     * The stored suffix is returned as is; unlike AudioInfoBean, this class has no fallback that
     * parses path.
     */
    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
