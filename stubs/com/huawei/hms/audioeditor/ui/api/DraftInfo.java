/* Stand-in for the Huawei HMS audio editor UI SDK (com.huawei.hms.audioeditor.ui), which no registry serves:
   a draft as HAEUIManager lists it: id, name, total duration (ms), size (bytes), last update (ms). */
package com.huawei.hms.audioeditor.ui.api;

public class DraftInfo {
    private final String draftId;
    private String draftName;
    private final long draftDuration;
    private final long draftSize;
    private final long draftUpdateTime;

    DraftInfo(String draftId, String draftName, long draftDuration, long draftSize, long draftUpdateTime) {
        this.draftId = draftId;
        this.draftName = draftName;
        this.draftDuration = draftDuration;
        this.draftSize = draftSize;
        this.draftUpdateTime = draftUpdateTime;
    }

    public String getDraftId() {
        return draftId;
    }

    public String getDraftName() {
        return draftName;
    }

    public void setDraftName(String draftName) {
        this.draftName = draftName;
    }

    public long getDraftDuration() {
        return draftDuration;
    }

    public long getDraftSize() {
        return draftSize;
    }

    public long getDraftUpdateTime() {
        return draftUpdateTime;
    }
}
