/*
 * Serves as the check for LibSo.unzip, judging an earlier extraction against both the archive and
 * libDir. For LibSo it ends in UnzipInfo.isZipAndLibsOk, which compares the archive length and
 * CRCs as well as the extracted sizes.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.utils;

import java.io.File;

public final class ZipLibCheck implements ClassesDex.ICheck, LibSo.ICheck {
    public final int              kind;
    public final File zipFile;
    public final File         libDir;

    public ZipLibCheck(File zipFile, File libDir, int kind) {
        this.kind   = kind;
        this.zipFile = zipFile;
        this.libDir = libDir;
    }

    @Override public boolean is(ClassesDex.OpInfo opInfo) {
        // Both kinds call isOk with the archive and libDir alike.
        switch (kind) {
            case  0 : return opInfo.isOk(zipFile, libDir);
            default : return  opInfo.isOk(zipFile, libDir);
        }
    }

    @Override public boolean is(LibSo.UnzipInfo unzipInfo) {
        // LibSo.unzip passes 2 without a progress callback and 3 with one; both routes reach
        // UnzipInfo.isZipAndLibsOk.
        switch (kind) {
            case  2 : return  LibSo.isUnzipUpToDate(zipFile, libDir, unzipInfo);
            default : return LibSo.isUnzipUpToDateUnchecked(zipFile, libDir, unzipInfo);
        }
    }
}
