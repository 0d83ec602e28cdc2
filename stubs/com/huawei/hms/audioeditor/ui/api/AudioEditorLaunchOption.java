/* Stand-in for the Huawei HMS audio editor UI SDK (com.huawei.hms.audioeditor.ui), which no registry serves:
   what HAEUIManager.launchEditorActivity opens: new audio files (a new draft) or an existing draft, and where
   the editor exports. The menu lists are kept but the stand-in editor has one fixed menu. */
package com.huawei.hms.audioeditor.ui.api;

import java.util.ArrayList;
import java.util.List;

public class AudioEditorLaunchOption {
    public enum DraftMode {
        SAVE_DRAFT
    }

    private final List<Integer> customMenuList;
    private final List<Integer> secondMenuList;
    private final List<AudioInfo> filePaths;
    private final String exportPath;
    private final String draftId;
    private final DraftMode draftMode;

    private AudioEditorLaunchOption(Builder builder) {
        customMenuList = builder.customMenuList;
        secondMenuList = builder.secondMenuList;
        filePaths = builder.filePaths;
        exportPath = builder.exportPath;
        draftId = builder.draftId;
        draftMode = builder.draftMode;
    }

    List<AudioInfo> getFilePaths() {
        return filePaths;
    }

    String getExportPath() {
        return exportPath;
    }

    String getDraftId() {
        return draftId;
    }

    public static class Builder {
        private List<Integer> customMenuList;
        private List<Integer> secondMenuList;
        private List<AudioInfo> filePaths = new ArrayList<>();
        private String exportPath;
        private String draftId;
        private DraftMode draftMode;

        public Builder setCustomMenuList(List<Integer> customMenuList) {
            this.customMenuList = customMenuList;
            return this;
        }

        public Builder setSecondMenuList(List<Integer> secondMenuList) {
            this.secondMenuList = secondMenuList;
            return this;
        }

        public Builder setFilePaths(List<AudioInfo> filePaths) {
            this.filePaths = filePaths == null ? new ArrayList<AudioInfo>() : new ArrayList<>(filePaths);
            return this;
        }

        public Builder setExportPath(String exportPath) {
            this.exportPath = exportPath;
            return this;
        }

        public Builder setDraftId(String draftId) {
            this.draftId = draftId;
            return this;
        }

        public Builder setDraftMode(DraftMode draftMode) {
            this.draftMode = draftMode;
            return this;
        }

        public AudioEditorLaunchOption build() {
            return new AudioEditorLaunchOption(this);
        }
    }
}
