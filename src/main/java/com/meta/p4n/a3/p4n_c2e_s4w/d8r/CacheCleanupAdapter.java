/*
 * Wraps a DownloadTask as an IDownloadCacheCleanup callback whose cleanup() runs the task's
 * cleanupTempFile.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadCacheCleanup;

public final class CacheCleanupAdapter implements IDownloadCacheCleanup {

    public final int mode;

    public final DownloadTask task;

    public CacheCleanupAdapter(DownloadTask task, int mode) {
        this.mode = mode;
        this.task = task;
    }

    @Override
    public final void cleanup() {
        int mode = this.mode;
        DownloadTask task = this.task;
        // Case 0 and every other mode run the same call, so any mode value gives the same result.
        switch (mode) {
            case 0: {
                task.cleanupTempFile();
                break;
            }
            default: {
                task.cleanupTempFile();
                break;
            }
        }
    }
}
