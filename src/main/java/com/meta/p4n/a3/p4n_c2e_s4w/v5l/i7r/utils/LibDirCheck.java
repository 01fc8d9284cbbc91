/*
 * Serves as the check for the finalCheck path, where an earlier extraction is judged only against
 * what sits in libDir, without reopening the archive. For ClassesDex it defers to
 * OpInfo.isOk(libDir), and for LibSo it compares the recorded file sizes.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.utils;

import java.io.File;

public final class LibDirCheck implements ClassesDex.ICheck, LibSo.ICheck {

    public final int               kind;
    public final File libDir;

    public LibDirCheck(File libDir, int kind) {
        this.kind   = kind;
        this.libDir = libDir;
    }

    @Override public boolean is(ClassesDex.OpInfo opInfo) {
        return opInfo.isOk(libDir);
    }

    @Override public boolean is(LibSo.UnzipInfo unzipInfo) {
        // LibSo.finalCheck passes 1 when a progress callback is given and 2 when none is.
        switch (kind) {
            case  1 : { // in finalCheck
                return LibSo.hasMatchingFileSizes(libDir, unzipInfo);
            }
            default : { // in finalCheck without progress
                return LibSo.hasMatchingFileSizesStrict(libDir, unzipInfo);
            }
        }
    }
}
