/*
 * Receives the maximum and current values of a download's progress.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks;

public interface IDownloadProgress {
    void on(long max, long current);
}
