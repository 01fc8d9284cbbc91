/*
 * Decides how each entry of an incoming APK zip is handled and where it is rebuilt, then
 * post-processes the rebuilt archives. Callers set the base directory and package name first; the
 * force flags must be set before setPackageName, because fullLib is computed only there.
 * Native-library entries are pre-chunked, and whenZipPreChunkComplete derives abi from their
 * directory names; addZipChunkPriority and addZipRebuildFilter then depend on that abi.
 * onRebuildComplete picks dex optimisation, library unzipping or signature extraction by the
 * rebuilt file's name. forceCheck verifies the dex and library results, retrying each once after
 * clearing its cache.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r;

import android.content.pm.Signature;
import android.text.TextUtils;

import com.meta.p4n.a3.p4n_c2e_s4w.b2e.binary.hash.HashUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.AbiDetectException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.AbiEmptyButReceivedLibFileException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.Dex2OatException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.FinalDex2OatException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.FinalUnzipLibSoException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.UnzipLibSoException;
import com.meta.p4n.a3.p4n_c2e_s4w.h4r.Blacklist;
import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.interfaces.ExceptionHandler;
import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.interfaces.ILibSo;
import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.interfaces.INetInstaller;
import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.utils.ApkFilter;
import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.utils.ClassesDex;
import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.utils.LibSo;
import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.utils.MetaInf;
import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.utils.Utils;

import app.net.Logger;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class NetInstaller implements INetInstaller {
    /**
     * This has the same value as BASE_APK, so rebuilt dex entries land in the very file that
     * getBaseApk returns.
     */
    private static final String CLASSES_DEX_REBUILD_ZIP_FILE_NAME = "base.apk";//classes.dex重建的文件
    private static final String LIB_SO_REBUILD_ZIP_FILE_NAME = "libSo.zip";
    private static final String SIG_FILE_NAME = "sig.zip";
    private static final String BASE_APK = "base.apk";
    private static final long ERROR_CODE = 6;
    private ExceptionHandler exceptionHandler;
    /**
     * These fields are volatile because they are written by the setters and the chunk callbacks
     * and read by later callbacks, possibly on other threads.
     */
    private volatile String packageName = null;
    private volatile File baseApkDir = null;

    private volatile String abi = null;
    private volatile Signature[] sig = null;
    private volatile boolean fullLib = false;
    /**
     * The two force flags are read only inside setPackageName, so changing them afterwards does
     * not change fullLib.
     */
    private boolean forceFullLib = false;
    private boolean forceOptLib = false;

    @Override
    public INetInstaller setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
        return this;
    }

    @Override
    public File getBaseApk() {
        // Resolves to <baseApkDir>/<packageName>/base.apk; if either field is still null, the path
        // contains "null".
        return new File(baseApkDir, packageName + "/" + BASE_APK);
    }

    @Override
    public boolean isFullLib() {
        return fullLib;
    }

    @Override
    public Signature[] getSig() {
        // Built lazily from the base APK only if onRebuildComplete or forceCheck has not already
        // set it from sig.zip.
        if (sig == null) {
            sig = MetaInf.createSignature(getBaseApk());
        }
        return sig;
    }

    @Override
    public INetInstaller setBaseApkDir(File baseApkDir) {
        this.baseApkDir = baseApkDir;
        return this;
    }

    @Override
    public INetInstaller setPackageName(String packageName) {
        this.packageName = packageName;
        // forceOptLib takes precedence over forceFullLib, and otherwise the package blacklist can
        // also force full libraries.
        if (forceOptLib) {
            fullLib = false;
        } else {
            fullLib = this.forceFullLib || Blacklist.FullLib.is(packageName);
        }
        return this;
    }

    public INetInstaller setForceFullLib(boolean forceFullLib) {
        this.forceFullLib = forceFullLib;
        return this;
    }

    public INetInstaller setForceOptLib(boolean forceOptLib) {
        this.forceOptLib = forceOptLib;
        return this;
    }

    /**
     * Returns 2 for dex entries, 1 for libraries that are kept, -1 for libraries of another ABI
     * and 0 for anything else. For example, with abi "arm64-v8a", "lib/x86/libfoo.so" gives -1 and
     * "lib/arm64-v8a/libfoo.so" gives 1.
     */
    @Override
    public int addZipChunkPriority(String filepath) {
        if (ApkFilter.isType(filepath, ApkFilter.FileType.CLASSES_DEX)) {
            return 2;
        } else if (ApkFilter.isType(filepath, ApkFilter.FileType.LIB)) {
            Logger.appLogger.debug("<h4xd6d> fillLib=%s, abi=%s", fullLib, abi);
            if (fullLib) {
                return 1;
            } else {
                // If no ABI was detected but a library arrives anyway, the problem is reported and
                // the library is kept rather than dropped.
                if (TextUtils.isEmpty(abi)) {
                    if (exceptionHandler != null) {
                        exceptionHandler.on(new AbiEmptyButReceivedLibFileException(packageName, fullLib, filepath));
                    }
                    return 1;
                } else {
                    return ApkFilter.isLibMatchAbi(filepath, abi) ? 1 : -1;
                }
            }
        } else {
            return 0;
        }
    }

    @Override
    public boolean addZipPreChunkFilter(String filepath) {
        return ApkFilter.isType(filepath, ApkFilter.FileType.LIB);
    }

    /**
     * Returns the archive an entry is rebuilt into, or null to skip it: dex entries go to
     * base.apk, libraries go to libSo.zip and signature blocks go to sig.zip. Unlike
     * addZipChunkPriority, this choice depends only on abi and not on fullLib.
     */
    @Override
    public File addZipRebuildFilter(String filepath) {
        if (ApkFilter.isType(filepath, ApkFilter.FileType.CLASSES_DEX)) {
            //需要重建的文件路径
            return new File(baseApkDir, packageName + "/" + CLASSES_DEX_REBUILD_ZIP_FILE_NAME);
        } else if (ApkFilter.isType(filepath, ApkFilter.FileType.LIB)) {
            // With no ABI known, every library is routed to libSo.zip.
            if (TextUtils.isEmpty(abi)) {
                return new File(baseApkDir, packageName + "/" + LIB_SO_REBUILD_ZIP_FILE_NAME);
            } else {
                return ApkFilter.isLibMatchAbi(filepath, abi) ?
                        new File(baseApkDir, packageName + "/" + LIB_SO_REBUILD_ZIP_FILE_NAME) : null;
            }
        } else if (ApkFilter.isType(filepath, ApkFilter.FileType.SIGNATURE)) {
            //需要处理签名
            return new File(baseApkDir, packageName + "/" + SIG_FILE_NAME);
        }
        return null;
    }

    @Override
    public void whenZipPreChunkComplete(Set<String> preChunkFiles) {
        Set<String> libNames = new HashSet<>();

        // Takes the second path segment as the ABI name: for "lib/arm64-v8a/libfoo.so", start is
        // 3, end is 13 and the result is "arm64-v8a". Paths without a second slash are skipped.
        for (String file : preChunkFiles) {
            int start = file.indexOf("/");
            int end = start + 1;
            end = file.indexOf("/", end);
            if (end < 0) continue;
            libNames.add(file.substring(start + 1, end));
        }
        Logger.appLogger.debug("<h4xd6d> getAbi \nset:%s \nlibNames:%s", libNames, preChunkFiles);
        abi = Utils.getAbi(libNames);
        // The failure is reported only when library files actually arrived; an APK without native
        // code leaves abi empty silently.
        if (TextUtils.isEmpty(abi) && !preChunkFiles.isEmpty()) {
            if (exceptionHandler != null) {
                exceptionHandler.on(new AbiDetectException(packageName, fullLib, preChunkFiles));
            }
        }
    }

    @Override
    public void onRebuildComplete(File srcZipFile) throws Exception {
        try {
            if (srcZipFile.getName().equals(CLASSES_DEX_REBUILD_ZIP_FILE_NAME)) {
                //处理类的dex
                long t = System.currentTimeMillis();
                Logger.appLogger.info("<h4xd6d> dex2oat begin");
                // The optimisation output directory sits two levels above baseApkDir; forceCheck
                // uses the same path.
                File opt = new File(baseApkDir, "../../opt");
                try {
                    ClassesDex.instance.opt(packageName, baseApkDir, opt);
                } catch (Exception e) {
                    Logger.appLogger.error(e, "<h4xd6d> dex2oat failed");
                    // Failures are wrapped so the caller can tell a dex failure apart from a
                    // library failure, and the finally block still runs.
                    throw new Dex2OatException("dex2oat failed", e);
                }
                Logger.appLogger.info("<h4xd6d> opt dex complete with %s ms", System.currentTimeMillis() - t);
            } else if (srcZipFile.getName().equals(LIB_SO_REBUILD_ZIP_FILE_NAME)) {
                //处理所有的so动态库
                long t = System.currentTimeMillis();
                Logger.appLogger.info("<h4xd6d> unzip lib begin");
                try {
                    LibSo.instance.unzip(packageName, LIB_SO_REBUILD_ZIP_FILE_NAME, baseApkDir);
                } catch (Exception e) {
                    Logger.appLogger.error(e, "<h4xd6d> unzip lib so failed");
                    throw new UnzipLibSoException("unzip lib so failed", e);
                }
                Logger.appLogger.info("<h4xd6d> unzip lib complete with %s ms", System.currentTimeMillis() - t);
            } else if (srcZipFile.getName().equals(SIG_FILE_NAME)) {
                long t = System.currentTimeMillis();
                Logger.appLogger.info("<h4xd6d> get sig begin");
                // The signature read from sig.zip replaces any value cached earlier.
                sig = MetaInf.createSignature(srcZipFile);
                Logger.appLogger.info("<h4xd6d> get sig complete with %s ms", System.currentTimeMillis() - t);
            }
        } finally {
            // The rebuilt archive is deleted in every case, including when a step above throws.
            Logger.appLogger.info("<h4xd6d> delete %s %s", srcZipFile, srcZipFile.delete());
        }
    }

    @Override
    public void forceCheck() throws Exception {
        File opt = new File(baseApkDir, "../../opt");
        if (!finalCheckDexWithoutException(packageName, baseApkDir, opt)) {
            //强制清除后重新执行一次
            ClassesDex.instance.clearCache(packageName, opt);
            try {
                ClassesDex.instance.finalCheck(packageName, baseApkDir, opt);
            } catch (Exception e) {
                File baseFile = new File(baseApkDir, packageName + "/" + BASE_APK);
                String md5 = HashUtil.MD5.get(baseFile);
                String message = String.format(
                        Locale.ROOT, "final dex2oat check failed, isFullLib:%s isExists:%s baseApkMd5:%s",
                        fullLib, baseFile.exists(), md5
                );
                throw new FinalDex2OatException(message, e);
            }
        }
        // The library check runs only after the dex check has passed or been repaired, because a
        // dex failure above throws first.
        if (!finalCheckSoWithoutException(packageName, BASE_APK, baseApkDir)) {
            ILibSo instance = LibSo.instance;
            instance.clearCache(packageName, baseApkDir);
            try {
                instance.finalCheck(packageName, BASE_APK, baseApkDir);
            } catch (Exception e) {
                File baseFile = new File(baseApkDir, packageName + "/" + BASE_APK);
                String md5 = HashUtil.MD5.get(baseFile);
                String message = String.format(
                        Locale.ROOT, "final unzip check failed, isFullLib:%s isExists:%s baseApkMd5:%s",
                        fullLib, baseFile.exists(), md5
                );
                throw new FinalUnzipLibSoException(message, e);
            }
        }
        if (sig == null) {
            sig = MetaInf.createSignature(getBaseApk());
        }
    }

    @Override
    public void localPrepare(File localBaseApk) {
        Logger.appLogger.warn("not ready");
    }

    /**
     * Catches any Throwable, Errors included, so that any failure becomes false and triggers the
     * clear-and-retry path.
     */
    private boolean finalCheckDexWithoutException(String packageName, File zipOrRootDir, File opt) {
        try {
            ClassesDex.instance.finalCheck(packageName, zipOrRootDir, opt);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private boolean finalCheckSoWithoutException(String packageName, String zipName, File rootDir) {
        try {
            LibSo.instance.finalCheck(packageName, zipName, rootDir);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
