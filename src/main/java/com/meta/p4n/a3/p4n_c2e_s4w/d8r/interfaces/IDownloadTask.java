/*
 * Lifecycle of one download: queue it, start it sync or async, stop it.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces;

public interface IDownloadTask {
    void addToQueue();

    void startAsync();

    void startSync();

    void stop();
}
