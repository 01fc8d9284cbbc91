/*
 * Packages one of three DownloadTask operations with its argument as an IRunner, so the call can
 * run later; run() casts arg to the type the chosen action needs.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import java.net.HttpURLConnection;

public final class RunnerAdapter implements DownloadTask.IRunner {

    public final int action;

    public final DownloadTask task;

    public final Object arg;

    public RunnerAdapter(DownloadTask task, Object arg, int action) {
        this.action = action;
        this.task = task;
        this.arg = arg;
    }

    @Override
    public final void run() throws Throwable {
        int action = this.action;
        DownloadTask task = this.task;
        Object arg = this.arg;
        // Action 0 takes an HttpURLConnection and works on any task; 1 and every other value need
        // a DownloadZipTask, with arg a RebuildCheckFilesChunksInfo or a SimZipLocalFilePair.
        switch (action) {
            case 0: {
                task.addConnectionCache((HttpURLConnection) arg);
                break;
            }
            case 1: {
                ((DownloadZipTask) task).runRebuildComplete((DownloadZipTask.RebuildCheckFilesChunksInfo) arg);
                break;
            }
            default: {
                ((DownloadZipTask) task).runChunkComplete((DownloadZipTask.SimZipLocalFilePair) arg);
                break;
            }
        }
    }
}
