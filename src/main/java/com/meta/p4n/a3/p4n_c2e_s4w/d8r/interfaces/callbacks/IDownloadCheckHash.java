/*
 * Receives the hash obtained and the hash wanted, both as strings.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks;

public interface IDownloadCheckHash {
    void on(String got, String want);
}
