/*
 * Notified with a task's key and tag when it starts and stops.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks;

public interface IDownloadTaskStatusCallback {
    void onTaskStart(String onlyKey, Object tag);

    void onTaskStop(String onlyKey, Object tag);
}
