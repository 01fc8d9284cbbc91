package com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.interfaces;

import android.content.pm.Signature;

import java.io.File;
import java.util.Set;

/**
 * Prepares a game from the pieces a zip download rebuilds: priorities and rebuild targets of the
 * entries, then dex, libs and signature, and a final check.
 */
public interface INetInstaller {
    INetInstaller setExceptionHandler(ExceptionHandler exceptionHandler);

    File getBaseApk();

    boolean isFullLib();

    Signature[] getSig();

    INetInstaller setBaseApkDir(File baseApkDir);

    INetInstaller setPackageName(String packageName);

    int addZipChunkPriority(String filepath);

    boolean addZipPreChunkFilter(String filepath);

    File addZipRebuildFilter(String filepath);

    void whenZipPreChunkComplete(Set<String> preChunkFiles);

    void onRebuildComplete(File srcZipFile) throws Exception;

    void forceCheck() throws Exception;

    void localPrepare(File localBaseApk);
}
