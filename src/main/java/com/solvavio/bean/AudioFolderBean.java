/*
 * Describes one folder in an audio list by name, path, file count and an all-audio flag. The
 * constructor sets every field and only getters follow, so an instance never changes after it is
 * built.
 */
package com.solvavio.bean;

/**
 * 文件夹的信息实体类
 */
public class AudioFolderBean {
    /** 是否全部音乐 */
    private boolean allAudio;
    /** 文件夹名 */
    private String folderName;
    /** 文件夹内文件数量 */
    private int audioCount;
    /** 文件夹路径 */
    private String folderPath;

    /**
     * 构造函数
     * allAudio 是否全部音乐
     * folderName 文件夹名
     * audioCount 文件夹内文件数量
     * folderPath 文件夹路径
     */
    public AudioFolderBean(String folderName, String folderPath, int audioCount, boolean allAudio) {
        // The parameter order is name, path, count, flag. The two Strings come first, so swapping
        // them still compiles.
        this.folderName = folderName;
        this.folderPath = folderPath;
        this.audioCount = audioCount;
        this.allAudio = allAudio;
    }

    public boolean isAllAudio() {
        return allAudio;
    }

    public int getAudioCount() {
        return audioCount;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getFolderPath() {
        return folderPath;
    }



}
