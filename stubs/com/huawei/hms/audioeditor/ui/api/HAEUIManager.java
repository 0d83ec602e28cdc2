/* Stand-in for the Huawei HMS audio editor UI SDK (com.huawei.hms.audioeditor.ui), which no registry serves:
   the entry point of the editor UI. Drafts are kept in a folder of the app (see DraftStore): list, rename,
   copy, delete. launchEditorActivity stands in for the editor: it records a new draft holding copies of the
   audio it was given (or reopens the draft named by id) and opens the stand-in editor screen
   AudioClipsActivity on it. */
package com.huawei.hms.audioeditor.ui.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.huawei.hms.audioeditor.sdk.DraftCallback;
import com.huawei.hms.audioeditor.sdk.LaunchCallback;
import com.huawei.hms.audioeditor.ui.editor.clip.AudioClipsActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class HAEUIManager {
    private static final int ERROR_NO_AUDIO = 1;
    private static final int ERROR_FILE_MISSING = 2;
    private static final int ERROR_DRAFT_MISSING = 3;

    private static HAEUIManager instance;

    private HAEUIManager() {
    }

    public static synchronized HAEUIManager getInstance() {
        if (instance == null) {
            instance = new HAEUIManager();
        }
        return instance;
    }

    /** All drafts, oldest first. */
    public List<DraftInfo> getDraftList() {
        return DraftStore.list();
    }

    /** Returns how many drafts were deleted; each one that could not be is reported by id. */
    public int deleteDrafts(List<String> draftIds, DraftCallback callback) {
        int deleted = 0;
        for (String id : draftIds) {
            if (DraftStore.delete(id)) {
                deleted++;
            } else if (callback != null) {
                callback.onFailed(id);
            }
        }
        return deleted;
    }

    public boolean updateProjectName(String draftId, String name, DraftCallback callback) {
        boolean renamed = DraftStore.rename(draftId, name);
        if (!renamed && callback != null) {
            callback.onFailed(draftId);
        }
        return renamed;
    }

    /** Copies a draft under the given name ("<name>_副本" when empty); returns the new id, or "" on failure. */
    public String copyProjectById(String draftId, String name, DraftCallback callback) {
        String copyId = DraftStore.copyDraft(draftId, name);
        if (copyId == null) {
            if (callback != null) {
                callback.onFailed(draftId);
            }
            return "";
        }
        return copyId;
    }

    public void launchEditorActivity(Context context, AudioEditorLaunchOption option, LaunchCallback callback)
            throws IOException {
        DraftStore.init(context);
        String draftId = option.getDraftId();
        if (!TextUtils.isEmpty(draftId)) {
            if (DraftStore.get(draftId) == null) {
                callback.onFailed(ERROR_DRAFT_MISSING, "草稿不存在");
                return;
            }
        } else {
            List<AudioInfo> audios = option.getFilePaths();
            if (audios.isEmpty()) {
                callback.onFailed(ERROR_NO_AUDIO, "没有可编辑的音频");
                return;
            }
            for (AudioInfo audio : audios) {
                if (audio.getAudioPath() == null || !new File(audio.getAudioPath()).isFile()) {
                    callback.onFailed(ERROR_FILE_MISSING, "文件不存在：" + audio.getAudioPath());
                    return;
                }
            }
            String name = audios.get(0).getAudioName();
            draftId = DraftStore.create(TextUtils.isEmpty(name) ? "草稿" : name, audios).getDraftId();
        }
        Intent intent = new Intent(context, AudioClipsActivity.class);
        intent.putExtra(AudioClipsActivity.EXTRA_DRAFT_ID, draftId);
        intent.putExtra(AudioClipsActivity.EXTRA_EXPORT_PATH, option.getExportPath());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
