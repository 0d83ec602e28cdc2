package com.solvavio.bean;

/**
 * One output format of the video screens: the label, the file suffix and the ffmpeg encoder
 * (empty to let ffmpeg choose), plus whether it is the selected one.
 */
public class VideoFormatBean {
    boolean checked;
    String name;
    String suffix;
    String acodec;

    public VideoFormatBean(boolean checked, String name, String suffix, String acodec) {
        this.checked = checked;
        this.name = name;
        this.suffix = suffix;
        this.acodec = acodec;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getName() {
        return name;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getAcodec() {
        return acodec;
    }
}
