/*
 * Copies a finished background sort into the fragment's live list on the main thread. A result is
 * dropped when its version no longer equals loadVersion, which happens when a newer sortFiles call
 * has started.
 */
package com.solvavio.fragment;

/**
 * 将结果放在主线程里运行
 */
class ApplySortResult implements Runnable {

    final FileSortThread sortThread;

    ApplySortResult(FileSortThread sortThread) {
        this.sortThread = sortThread;
    }

    @Override
    public void run() {
        if (sortThread.version != sortThread.fragment.loadVersion) {
            return; // 已经不是最新版本，丢弃
        }
        if (sortThread.fragment.audioList == null) return;
        sortThread.fragment.audioList.clear();
        sortThread.fragment.audioList.addAll(sortThread.list);

        // Old row indices no longer match the new order, so the remembered selection is reset.
        sortThread.fragment.selectedPosition = -1;
        if (sortThread.fragment.adapter != null) {
            sortThread.fragment.adapter.notifyDataSetChanged();
        }
    }
}
