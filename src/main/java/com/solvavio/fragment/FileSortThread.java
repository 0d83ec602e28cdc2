/*
 * Sorts a private copy of the fragment's list off the main thread, then posts an ApplySortResult
 * to the fragment's handler so the copy replaces the shown list on the UI thread.
 */
package com.solvavio.fragment;

import java.util.List;

import app.media.MediaSorter;

/**
 * 排序线程
 */
class FileSortThread extends Thread {

    final List list;
    final int version;
    final SelectFileSavedFragment fragment;

    FileSortThread(SelectFileSavedFragment fragment, List list, int version) {
        this.fragment = fragment;
        this.list = list;
        this.version = version;
    }

    @Override
    public void run() {
        super.run();
        // The sort type and direction are read when the thread runs, not when it was created.
        MediaSorter.sort(list, fragment.sortType, fragment.sortAscending);

        // 在主线程里更新 UI
        fragment.handler.post(new com.solvavio.fragment.ApplySortResult(this));
    }
}
