/*
 * Queue of download tasks addressed by their onlyKey string. It answers state and membership
 * queries, removes or stops one task or all, and offers chainable setters for strategy and a
 * start/stop status callback.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces;

import com.meta.p4n.a3.p4n_c2e_s4w.d8r.DownloadTask;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadTaskStatusCallback;

public interface IDownloadQueue {
    boolean checkIsContainOnlyKey(String onlyKey);

    String getQueueTargetTaskPkgName();

    DownloadTask.Status getTaskState(String onlyKey);

    boolean isCurrent(String onlyKey);

    boolean isDownloading();

    void remove(String onlyKey);

    IDownloadQueue setStrategy(int strategy);

    IDownloadQueue setTaskStatusCallback(IDownloadTaskStatusCallback callback);

    void stop(String onlyKey);

    void stopAll();
}
