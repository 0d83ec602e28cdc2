/* Stand-in for the Huawei HMS audio editor SDK (com.huawei.hms.audioeditor), which no registry serves:
   one item of the materials catalogue. materialDuration is seconds as text ("4.0"), materialSize is in KB,
   duration in milliseconds, fileId the name of the file a download produces. */
package com.huawei.hms.audioeditor.sdk.materials.bean;

public class MaterialsCutContent {
    private String contentId;
    private String contentName;
    private long duration;
    private String materialDuration;
    private long materialSize;
    private String fileId;

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getContentName() {
        return contentName;
    }

    public void setContentName(String contentName) {
        this.contentName = contentName;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getMaterialDuration() {
        return materialDuration;
    }

    public void setMaterialDuration(String materialDuration) {
        this.materialDuration = materialDuration;
    }

    public long getMaterialSize() {
        return materialSize;
    }

    public void setMaterialSize(long materialSize) {
        this.materialSize = materialSize;
    }

    public String getFileId() {
        return fileId;
    }

    /** Used by the stand-in's catalogue. */
    public void setFileId(String fileId) {
        this.fileId = fileId;
    }
}
