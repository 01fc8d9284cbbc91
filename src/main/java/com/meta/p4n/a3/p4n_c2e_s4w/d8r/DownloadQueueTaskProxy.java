package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadTaskBuilder;

/**
 * A task's place in a DownloadQueue: its key, priority and size, and the builder that can start
 * it again.
 */
public class DownloadQueueTaskProxy {
    public final String onlyKey;
    public final int priority;
    public final long downloadTotalSize;
    public final DownloadTask task;
    public final IDownloadTaskBuilder builder;
    public volatile boolean isNeedRemoveFromPreQueue = true;

    public DownloadQueueTaskProxy(String onlyKey, int priority, long downloadTotalSize, DownloadTask task, IDownloadTaskBuilder builder) {
        this.onlyKey = onlyKey;
        this.priority = priority;
        this.downloadTotalSize = downloadTotalSize;
        this.task = task;
        this.builder = builder;
    }

    public Object getTag() {
        return builder instanceof DownloadTaskBuilder ? ((DownloadTaskBuilder) builder).tag : null;
    }

    /**
     * The other proxy's task, already running, takes this task's callbacks.
     */
    public void attachTo(DownloadQueueTaskProxy other) {
        if (other != null && other != this) {
            other.task.replaceFrom(this.task);
        }
    }

    @Override
    public String toString() {
        return "DownloadQueueTaskProxy{" + onlyKey + ", priority=" + priority + ", size=" + downloadTotalSize + "}";
    }
}
