/*
 * Dex steps for one region id, each given a source directory and a base code cache directory:
 * fast, opt and a final check, all of which may throw, plus cache clearing, which declares no
 * exception.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.interfaces;

import java.io.File;

public interface IClassesDex {
    void fast(String regionId, File sourceFileDirectory, File baseCodeCacheDir) throws Exception;

    void opt(String regionId, File sourceFileDirectory, File baseCodeCacheDir) throws Exception;

    void finalCheck(String regionId, File sourceFileDirectory, File baseCodeCacheDir) throws Exception;

    void clearCache(String regionId, File baseCodeCacheDir);
}
