/*
 * Native library steps under a root directory, keyed by host package: unzip and a final check,
 * both of which may throw, plus cache clearing.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.interfaces;

import java.io.File;

public interface ILibSo {
    void clearCache(String hostPackageName, File rootDir);

    void finalCheck(String hostPackageName, String pluginUniqueKey, File rootDir) throws Exception;

    void unzip(String hostPackageName, String pluginUniqueKey, File rootDir) throws Exception;
}
