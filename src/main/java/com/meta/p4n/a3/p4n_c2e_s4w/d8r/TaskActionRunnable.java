/*
 * Runnable that triggers one of four DownloadTask operations by action code, on whatever thread
 * runs it: 0 calls startSync0, 1 startSync, 2 interruptFillThreads, and any other value
 * notifyInterrupt.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

public final class TaskActionRunnable implements Runnable {

    public final int action;

    public final DownloadTask task;

    public TaskActionRunnable(DownloadTask task, int action) {
        this.action = action;
        this.task = task;
    }

    @Override
    public final void run() {
        int action = this.action;
        DownloadTask task = this.task;
        switch (action) {
            case 0: {
                task.startSync0();
                break;
            }
            case 1: {
                task.startSync();
                break;
            }
            case 2: {
                task.interruptFillThreads();
                break;
            }
            default: {
                task.notifyInterrupt();
                break;
            }
        }
    }
}
