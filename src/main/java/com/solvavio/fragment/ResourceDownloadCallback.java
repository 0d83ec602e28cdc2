/*
 * Handles the file download started by DownloadUrlCallback. On success it records where the file
 * landed and hands off to DownloadCompleteRunnable on the UI thread; on failure it clears the
 * row's downloading flag.
 */
package com.solvavio.fragment;

import com.huawei.hms.audioeditor.sdk.materials.network.MaterialsDownloadCallBack;

import android.app.Activity;

import java.io.File;

class ResourceDownloadCallback implements MaterialsDownloadCallBack {
    DownloadUrlCallback urlCallback;

    ResourceDownloadCallback(DownloadUrlCallback urlCallback) {
        this.urlCallback = urlCallback;
    }

    @Override
    public void onDownloadFailed(int code) {
        urlCallback.fragment.updateDownloadState(MaterialsSecondFragment.STATE_IDLE, urlCallback.position);
    }

    @Override
    public void onDownloadSuccess(File file) {
        // Play, edit and save read the content's path and file name, which now point at the
        // downloaded file; if the fragment has no activity, the follow-up action is skipped.
        urlCallback.content.setPath(file.getAbsolutePath());
        urlCallback.content.setFileName(file.getName());
        MaterialsThirdFragment parent = urlCallback.fragment;
        Activity activity = parent.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new DownloadCompleteRunnable(this));
        }
    }

    @Override
    public void onDownloading(int progress) {

    }

}
