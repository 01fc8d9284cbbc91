/*
 * Adapts an integer code into an ApkFilter.Match, so a filter can hold a path test chosen by
 * number; is(path) sends the path to one of ApkFilter.FileType's static tests and returns that
 * test's answer.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.utils;

public final class FileTypeMatch implements ApkFilter.Match {

    /**
     * Fixed at construction, so one instance applies the same test to every path it is given.
     */
    public final int type;

    public FileTypeMatch(int type) {
        this.type = type;
    }

    /**
     * Holds no state beyond the code, so the same path always gets the same answer from one
     * instance.
     */
    @Override public final boolean is(String path) {
        // Types 0 through 8 follow the order of ApkFilter.FileType's MAP. Any other value, negatives
        // included, falls to isSignatureFile rather than failing.
        switch (type) {
            case 0: {
                return ApkFilter.FileType.isLib(path);
            }
            case 1: {
                return ApkFilter.FileType.isLibArmeabi(path);
            }
            case 2: {
                return ApkFilter.FileType.isLibArmeabiV7a(path);
            }
            case 3: {
                return ApkFilter.FileType.isAndroidManifest(path);
            }
            case 4: {
                return ApkFilter.FileType.isResourcesArsc(path);
            }
            case 5: {
                return ApkFilter.FileType.isClassesDex(path);
            }
            case 6: {
                return ApkFilter.FileType.isRes(path);
            }
            case 7: {
                return ApkFilter.FileType.isAssets(path);
            }
            case 8: {
                return ApkFilter.FileType.isMetaInf(path);
            }
            default: {
                return ApkFilter.FileType.isSignatureFile(path);
            }
        }
    }
}
