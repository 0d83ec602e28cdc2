/*
 * Runs on the UI thread once a material file has been downloaded and resumes the action the user
 * first asked for: it plays the file, opens it in the editor or saves it to the audio folder, and
 * clears the row's downloading flag along the way.
 */
package com.solvavio.fragment;

class DownloadCompleteRunnable implements Runnable {
    ResourceDownloadCallback resourceCallback;

    DownloadCompleteRunnable(ResourceDownloadCallback resourceCallback) {
        this.resourceCallback = resourceCallback;
    }

    @Override
    public void run() {
        DownloadUrlCallback urlCallback = resourceCallback.urlCallback;
        int action = urlCallback.action;
        MaterialsThirdFragment fragment = urlCallback.fragment;
        // Any playback still running is stopped first so only one clip plays, and playingPosition
        // is set before play so later play-state updates mark this row.
        if (action == fragment.ACTION_DOWNLOAD) {
            fragment.updateDownloadState(MaterialsSecondFragment.STATE_IDLE, urlCallback.position);
            if (urlCallback.fragment.callback.isPlaying()) {
                urlCallback.fragment.callback.stop();
            }
            urlCallback.fragment.playingPosition = urlCallback.position;
            urlCallback.fragment.callback.play(urlCallback.content, fragment);
        } else if (action == fragment.ACTION_EDIT) {
            fragment.updateDownloadState(MaterialsSecondFragment.STATE_IDLE, urlCallback.position);
            fragment.openEditor(urlCallback.content);
        } else if (action == fragment.ACTION_SAVE) {
            fragment.saveToLocal(urlCallback.content, urlCallback.position);
            urlCallback.fragment.updateDownloadState(MaterialsSecondFragment.STATE_IDLE, urlCallback.position);
        }
    }
}
