/*
 * Receives the rebuilt file; the implementation may throw any exception.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks;

import java.io.File;

public interface IDownloadZipRebuildComplete {
    void on(File file) throws Exception;
}
