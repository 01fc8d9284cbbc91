/*
 * Final report: success, interruption, any throwable, a long code and a cleanup handle.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks;

public interface IDownloadComplete {
    void on(boolean success, boolean interrupted, Throwable throwable, long errorCode, IDownloadCacheCleanup cleanup);
}
