/*
 * Runs on the fragment's handler after a background sort. If no newer sort or filter has replaced
 * it, it copies the sorted list into the fragment's shown list. It then clears the playing row,
 * refreshes the adapter with the current keyword and updates the empty view.
 */
package com.solvavio.fragment;

import java.util.ArrayList;

class ApplySortedRunnable implements Runnable {
    final SortAndPostThread sortThread;

    ApplySortedRunnable(SortAndPostThread sortThread) {
        this.sortThread = sortThread;
    }

    public void run() {
        // A newer sort request has been started; drop this result
        if (sortThread.requestId != sortThread.fragment.requestId) {
            return;
        }

        if (sortThread.fragment.audioList == null) {
            sortThread.fragment.audioList = new ArrayList<>();
        }
        sortThread.fragment.audioList.clear();
        sortThread.fragment.audioList.addAll(sortThread.list);
        sortThread.fragment.playingPosition = -1;
        if (sortThread.fragment.adapter != null) {
            sortThread.fragment.adapter.setKeyword(sortThread.fragment.keyword);
            sortThread.fragment.adapter.notifyDataSetChanged();
        }
        sortThread.fragment.updateEmptyView();
    }
}
