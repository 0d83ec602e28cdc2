/*
 * Receives the download URL for one material and starts fetching the file into savePath. It
 * carries the fragment, row position, content and pending action so the later download callbacks
 * can update that row and finish the action.
 */
package com.solvavio.fragment;

import com.huawei.hms.audioeditor.sdk.materials.network.MaterialsCallBack;
import com.solvavio.bean.MyMaterialsCutContent;

class DownloadUrlCallback implements MaterialsCallBack<String> {

    MaterialsThirdFragment fragment;
    int position;
    String savePath;
    String contentName;
    MyMaterialsCutContent content;
    int action;
    DownloadUrlCallback(MaterialsThirdFragment fragment, int position, String savePath, String filename, MyMaterialsCutContent contentsBean, int action) {
        this.fragment = fragment;
        this.position = position;
        this.savePath = savePath;
        this.contentName = filename;
        this.content = contentsBean;
        this.action = action;
    }

    @Override
    public void onFinish(String downloadUrl) {
        // The row is flagged as downloading before the transfer starts, so further clicks on it
        // only show a busy toast.
        fragment.updateDownloadState(fragment.STATE_DOWNLOADING, position);
        fragment.materialsManager.downloadResource(downloadUrl, savePath, contentName, new ResourceDownloadCallback(this));
    }

    @Override
    public void onError(int errorCode) {

    }
}
