/*
 * Gathers the inputs for rendering one cover image in final fields that the constructor sets once
 * and that only getters expose. These are the background path, a custom-image flag, the foreground
 * template, output and waveform sizes, file-name and waveform toggles, the file name and two int
 * colours.
 */
package com.solvavio.bean;

public class CoverRenderConfig {
    private final String backgroundPath;
    private final boolean customImage;
    private final CoverForegroundBean template;
    private final int outputWidth;
    private final int outputHeight;
    private final int waveformHeight;
    private final boolean showFileName;
    private final boolean showWaveform;
    private final String fileName;
    private final int textColor;
    private final int waveformColor;

    public CoverRenderConfig(String backgroundPath, CoverForegroundBean template, boolean customImage,
                             int outputWidth, int outputHeight, int waveformHeight,
                             boolean showFileName, boolean showWaveform, String fileName,
                             int textColor, int waveformColor) {
        // The argument order differs from the field order: template comes before customImage. The
        // int groups (width, height and waveformHeight, then textColor and waveformColor) can be
        // swapped without a compile error.
        this.backgroundPath = backgroundPath;
        this.template = template;
        this.customImage = customImage;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.waveformHeight = waveformHeight;
        this.showFileName = showFileName;
        this.showWaveform = showWaveform;
        // fileName is stored even when showFileName is false, and nothing here checks the sizes or
        // nulls.
        this.fileName = fileName;
        this.textColor = textColor;
        this.waveformColor = waveformColor;
    }

    public String getBackgroundPath() {
        return backgroundPath;
    }

    /**
     * Returns the shared template object, whose localPath can still change after this config is
     * built.
     */
    public CoverForegroundBean getTemplate() {
        return template;
    }

    public boolean isCustomImage() {
        return customImage;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public int getWaveformHeight() {
        return waveformHeight;
    }

    public boolean isShowFileName() {
        return showFileName;
    }

    public boolean isShowWaveform() {
        return showWaveform;
    }

    public String getFileName() {
        return fileName;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getWaveformColor() {
        return waveformColor;
    }
}
