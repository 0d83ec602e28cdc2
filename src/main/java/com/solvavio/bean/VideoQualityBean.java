/*
 * Holds one selectable output quality as three label/value pairs plus a selection flag; only
 * checked has a setter, so every other field keeps its constructor value.
 */
package com.solvavio.bean;

/**
 * One output quality of the video-to-audio screen. Each setting has a label to show and a value
 * for ffmpeg (empty to keep the source's).
 */
public class VideoQualityBean {
    /**
     * The selection flag, the only field that can change after construction, through setChecked.
     */
    boolean checked;
    String qualityName;
    /**
     * sampleRate is the label to show and sampleRateValue the text handed to ffmpeg; bitRate and
     * soundChannel split the same way.
     */
    String sampleRate;
    String sampleRateValue;
    String bitRate;
    String bitRateValue;
    String soundChannel;
    String soundChannelValue;

    /**
     * Arguments follow field order, with each label before its value, so swapping a pair still
     * compiles but shows the ffmpeg value as the label.
     */
    public VideoQualityBean(boolean checked, String qualityName, String sampleRate, String sampleRateValue,
                            String bitRate, String bitRateValue, String soundChannel, String soundChannelValue) {
        this.checked = checked;
        this.qualityName = qualityName;
        this.sampleRate = sampleRate;
        this.sampleRateValue = sampleRateValue;
        this.bitRate = bitRate;
        this.bitRateValue = bitRateValue;
        this.soundChannel = soundChannel;
        this.soundChannelValue = soundChannelValue;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getQualityName() {
        return qualityName;
    }

    public String getSampleRate() {
        return sampleRate;
    }

    public String getSampleRateValue() {
        return sampleRateValue;
    }

    public String getBitRate() {
        return bitRate;
    }

    public String getBitRateValue() {
        return bitRateValue;
    }

    public String getSoundChannel() {
        return soundChannel;
    }

    public String getSoundChannelValue() {
        return soundChannelValue;
    }
}
