/*
 * Describes one cover foreground template: a display name, an asset name, a layout type and a
 * subject size in pixels, all fixed at construction. It also holds a local path that can be set
 * later.
 */
package com.solvavio.bean;

public class CoverForegroundBean {
    public static final int TYPE_SMALL_RECORD = 1;
    public static final int TYPE_BIG_RECORD = 2;
    public static final int TYPE_BIG_HEADPHONE = 3;
    public static final int TYPE_FULL_WAVE = 4;

    private final String name;
    private final String assetName;
    private final int templateType;
    private final int subjectSizePx;
    /**
     * This is the only mutable field, and it stays null until setLocalPath is called.
     */
    private String localPath;

    /**
     * templateType is stored as given and is not checked against the TYPE constants.
     */
    public CoverForegroundBean(String name, String assetName, int templateType, int subjectSizePx) {
        this.name = name;
        this.assetName = assetName;
        this.templateType = templateType;
        this.subjectSizePx = subjectSizePx;
    }

    public String getName() {
        return name;
    }

    public String getAssetName() {
        return assetName;
    }

    public int getTemplateType() {
        return templateType;
    }

    public int getSubjectSizePx() {
        return subjectSizePx;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
