package com.solvavio.bean;

/**
 * An aspect ratio of the audio-to-video screen and the output size in pixels that goes with it.
 */
public class VideoImageScaleSizeBean {
    int aspectX;
    int aspectY;
    int outputX;
    int outputY;

    public VideoImageScaleSizeBean(int aspectX, int aspectY, int outputX, int outputY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        this.outputX = outputX;
        this.outputY = outputY;
    }

    public int getAspectX() {
        return aspectX;
    }

    public int getAspectY() {
        return aspectY;
    }

    public int getOutputX() {
        return outputX;
    }

    public int getOutputY() {
        return outputY;
    }
}
