/*
 * Runnable that hands one stored argument to a DownloadTask method chosen by action: 0 passes it
 * to runAsyncRunner as an IRunner, any other value to runDownload as a RandomAccessFile.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import java.io.RandomAccessFile;

public final class TaskArgRunnable implements Runnable {

    public final int action;

    public final DownloadTask task;

    public final Object arg;

    public TaskArgRunnable(DownloadTask task, Object arg, int action) {
        this.action = action;
        this.task = task;
        this.arg = arg;
    }

    @Override
    public final void run() {
        int action = this.action;
        DownloadTask task = this.task;
        Object arg = this.arg;
        // arg must match the action's type, or the cast throws ClassCastException when run()
        // executes, not at construction.
        switch (action) {
            case 0: {
                task.runAsyncRunner((DownloadTask.IRunner) arg);
                break;
            }
            default: {
                task.runDownload((RandomAccessFile) arg);
                break;
            }
        }
    }
}
