/*
 * Adds local state to a MaterialsCutContent item from the audio editor SDK: a file name, a suffix
 * and a local path, plus saved, downloading and playing flags. Each of these has a getter and
 * setter.
 */
package com.solvavio.bean;

import com.huawei.hms.audioeditor.sdk.materials.bean.MaterialsCutContent;

public class MyMaterialsCutContent extends MaterialsCutContent {
    /**
     * 文件名
     */
    public String fileName;
    /**
     * 是否保存过
     */
    boolean isSaved;
    /**
     * 是否正在下载
     */
    boolean isDowning;
    /**
     * 是否正在播放
     */
    boolean isPlaying;
    /**
     * 后缀
     */
    public String suffix;
    /**
     * 音频本地路径
     */
    public String path;


    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isSaved() {
        return isSaved;
    }

    /**
     * isSaved, isDowning and isPlaying are package-private, so other packages change them only
     * through these setters.
     */
    public void setSaved(boolean saved) {
        isSaved = saved;
    }

    public boolean isDowning() {
        return isDowning;
    }

    public void setDowning(boolean downing) {
        isDowning = downing;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getPath() {
        return path;
    }

    /**
     * path is set on its own; nothing here builds it from fileName and suffix or checks that the
     * file exists.
     */
    public void setPath(String path) {
        this.path = path;
    }
}
