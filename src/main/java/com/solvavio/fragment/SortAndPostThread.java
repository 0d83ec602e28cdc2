/*
 * Sorts a filtered snapshot off the main thread with the fragment's current sort settings, then
 * posts an ApplySortedRunnable carrying the request id captured when setSort started it.
 */
package com.solvavio.fragment;

import java.util.List;

import app.media.MediaSorter;

class SortAndPostThread extends Thread {
    final List list;
    final int requestId;
    final SelectFileScanFragment fragment;

    SortAndPostThread(SelectFileScanFragment fragment, List list, int requestId) {
        this.fragment = fragment;
        this.list = list;
        this.requestId = requestId;
    }

    public void run() {
        super.run();
        MediaSorter.sort(list, fragment.sortMode, fragment.sortDesc);
        fragment.handler.post(new ApplySortedRunnable(this));
    }
}
