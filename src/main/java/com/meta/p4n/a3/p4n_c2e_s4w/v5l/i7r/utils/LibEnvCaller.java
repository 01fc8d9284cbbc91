/*
 * Adapts a numeric mode into LibSo.ILibFileEnv, so runLibEnv can run either step on the plugin
 * file and lib directory it builds. Mode 0 extracts the libraries, and any other value runs
 * finalCheck.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.utils;

import java.io.File;

public final class LibEnvCaller implements LibSo.ILibFileEnv {
    public final int type;

    public LibEnvCaller(int type) {
        this.type = type;
    }

    @Override public void on(File pluginFile, File pluginLibsRootDir) throws Exception {
        // LibSo.instance builds this with 0 for unzip and 1 for finalCheck.
        switch (type) {
            case 0 : {
                LibSo.unzip(pluginFile, pluginLibsRootDir);
                break;
            }
            default : {
                LibSo.finalCheck(pluginFile, pluginLibsRootDir);
                break;
            }
        }
    }
}
