/*
 * Carries one audio item's metadata as public fields that also have getters and setters: ids,
 * names, path, size, duration, MIME type, add date, suffix and a playing flag. The class is
 * Serializable. Two getters derive names with RegexUtils patterns: getDisplayNameNoSuffix trims
 * displayName at its last dot and falls back to title, and getSuffixByPath prefers the stored
 * suffix and parses path only when that is empty. Several beans in this package extend it.
 */
package com.solvavio.bean;

import com.solvavio.util.FileUtils;

import java.io.Serializable;

import app.media.RegexUtils;

/**
 * 音频实体类
 */
public class AudioInfoBean implements Serializable {
    /** 添加日期 */
    public long addDate;
    /** 所属专辑ID */
    public int albumId;
    /** 音频ID */
    public int audioId;
    /** 音频名称 */
    public String displayName;
    /** 音频时长 */
    public long duration;
    /** 音频类型**/
    public String mimeType;
    /** 音频路径*/
    public String path;
    /** 大小*/
    public long size;
    /**标题**/
    public String title;
    /**是否正在播放**/
    public boolean isPlaying;
    /**后缀**/
    public String suffix;

    public boolean isPlaying() {
        return isPlaying;
    }

    public String getTitle() {
        return title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public long getAddDate() {
        return addDate;
    }

    public int getAlbumId() {
        return albumId;
    }

    public int getAudioId() {
        return audioId;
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
                // The greedy group ends at the last dot, so 'a.b.mp3' becomes 'a.b'. displayName
                // itself keeps the suffix, so every call gives the same name.
                return RegexUtils.extractLastGroup("(.*)\\.",displayName);
            }
            // A name with no dot has no suffix to strip, so it comes back whole.
            return displayName;
        }
        return title;
    }

    public long getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setAddDate(long addDate) {
        this.addDate = addDate;
    }

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public void setAudioId(int audioId) {
        this.audioId = audioId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }


    public void setSize(long size) {
        this.size = size;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    /**
     * 获取文件后缀，suffix为空时从path字段解析
     * @return 文件后缀
     */
    public String getSuffixByPath() {
        // A stored suffix wins even when path ends in a different extension.
        if(FileUtils.isNotEmpty(suffix)) {
            return suffix;
        }
        if(FileUtils.isNotEmpty(path)) {
            // The greedy .* runs to the last dot, so '/music/a.b.mp3' gives 'mp3', without the
            // leading dot.
            return RegexUtils.extractLastGroup(".*\\.(.*)", path);
        }
        // When neither suffix nor path is usable, the result is an empty string, not null.
        return "";
    }
}
