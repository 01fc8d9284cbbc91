/*
 * Produces an optimized form of a region's base.apk dex code in a code cache directory and skips
 * the work when an ".opi" record beside the output shows the last result still matches. op checks
 * that the source exists, reads the record and asks the caller's ICheck; if the record is missing
 * or rejected, redirectAndLoadDex runs dex2oat through the static IDexOptimizer on ART or
 * DexFile.loadDex otherwise, then cacheResult writes a fresh record. setDexOptimizer should be
 * called first: without an optimizer, path redirection is skipped and the ART compile step does
 * nothing. The shared instance maps fast, opt and finalCheck onto op with different oatMode and
 * check rules.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.utils;

import com.meta.p4n.a3.p4n_c2e_s4w.b2e.file.FileUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.serialization.MySer;
import com.meta.p4n.a3.p4n_c2e_s4w.serialization.Ser;
import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.interfaces.IClassesDex;
import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.interfaces.IDexOptimizer;

import dalvik.system.DexFile;

import app.net.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ClassesDex {

  private static final long ERROR_CODE = 7L;

  private static final String OPT_EXT = ".dex";
  private static final String OPT_PREFIX = "data@app@";
  private static final String OPT_SUFFIX = "-1@base.apk@classes";
  private static final String OPT_NAME_FMT = String.format(Locale.ENGLISH, "%s%s%s%s", OPT_PREFIX,
    "%s", OPT_SUFFIX, OPT_EXT);

  private static final String EXT = ".opi";

  static public String getOptNameFormat() {
    return OPT_NAME_FMT;
  }


  /**
   * Holds the source apk length and, for every output file sharing the region part of the output
   * name, its length keyed by bare file name within the output directory.
   */
  public static class OpInfo extends MySer {

    @Ser(key = String.class, value = Long.class, name = "f2S3M2")
    private final Map<String, Long> fileSizeMap = new HashMap<>();

    @Ser(name = "s2S3")
    private long srcSize;

    private OpInfo() {
    }

    /**
     * A changed apk length invalidates the record before any output file is examined.
     */
    boolean isOk(File dexSrc, File dexDst) {
      if (dexSrc.length() != this.srcSize) {
        Logger.tree.error("<h4xd6d> dexSrc length %s != srcSize %s", dexSrc.length(), this.srcSize);
        return false;
      }

      return this.isOk(dexDst);
    }

    /**
     * An empty map never counts as valid, and neither does a recorded size of zero. Only files
     * named in the map are checked, so extra files now present in the directory do not affect the
     * result.
     */
    boolean isOk(File dexDst) {
      if (this.fileSizeMap.size() == 0) {
        Logger.tree.error("<h4xd6d> file size map empty!");
        return false;
      }

      File parent = dexDst.getParentFile();
      if (parent == null) {
        Logger.tree.error("<h4xd6d> dexDst parent dir null");
        return false;
      }

      for (Map.Entry<String, Long> entry : this.fileSizeMap.entrySet()) {
        String name = entry.getKey();
        long length = entry.getValue();
        if (length == 0) {
          Logger.tree.error("<h4xd6d> file:%s size=0!!", name);
          return false;
        }

        File file = new File(parent, name);
        if (file.length() != length) {
          Logger.tree.error("<h4xd6d> file:%s size not equals %s != %s", name, length, file.length());
          return false;
        }
      }

      return true;
    }

    /**
     * Any field the serializer routes here makes reading fail with IOException; the same holds for
     * writing below.
     */
    @Override
    public void onSpecialRead(MySer.MyReader reader, MySer.SerField field) throws IOException {
      throw new IOException("no need to special read");
    }

    @Override
    public void onSpecialWrite(MySer.MyWriter writer, MySer.SerField field) throws IOException {
      throw new IOException("no need to special write");
    }
  }

  /**
   * op rebuilds the output whenever this returns false for a successfully loaded record.
   */
  public interface ICheck {

    boolean is(OpInfo info);
  }

  private static IDexOptimizer dexOptimizer;

  public static void setDexOptimizer(IDexOptimizer dexOptimizer) {
    ClassesDex.dexOptimizer = dexOptimizer;
  }

  /**
   * Returns null when the record cannot be read, for example when it does not exist, and op then
   * treats the cache as stale.
   */
  private static OpInfo loadInfo(File dexDst) {
    OpInfo info = new OpInfo();
    Logger.tree.info("<h4xd6d> loadInfo dex dexDst: %s", dexDst);
    if (!info.tryReadFrom(new File(dexDst + EXT))) {
      Logger.tree.info("<h4xd6d> loadInfo dex failed");
      return null;
    }
    Logger.tree.info("<h4xd6d> loadInfo dex succeeded");
    return info;
  }

  /**
   * Returns true when no regular record file exists; otherwise the result of the delete.
   * deleteInfoFile discards this result.
   */
  private static boolean clearInfo(File dexDst) {
    File file = new File(dexDst + EXT);
    if (file.isFile()) {
      return file.delete();
    }
    return true;
  }

  public static void deleteInfoFile(File dexDst) {
    clearInfo(dexDst);
  }

  /**
   * Any thrown check below stops before writeTo, so no new record is produced and the next op runs
   * the load again.
   */
  private static void cacheResult(File dexSrc, File dexDst)
    throws Exception {
    String dstName = dexDst.getName();
    String targetPackageName = getDexFilePackageName(dstName);
    if (targetPackageName == null || targetPackageName.length() == 0) {
      Logger.tree.error("<h4xd6d> cacheResult targetPackageName is empty");
      throw new IllegalArgumentException("targetPackageName is empty dexDst:" + dexDst);
    }
    File dexDstParent = dexDst.getParentFile();
    if (dexDstParent == null) {
      Logger.tree.error("<h4xd6d> cacheResult dexDst parent file is null");
      throw new IllegalArgumentException("dexDst parent file is null dexDst:" + dexDst);
    }

    if (dexDstParent.list() == null) {
      Logger.tree.error("<h4xd6d> cacheResult dexDst dir has no child files");
      throw new IllegalArgumentException("dexDst dir has no child files dexDst:" + dexDst);
    }

    final OpInfo info = new OpInfo();

    info.srcSize = dexSrc.length();

    // The output file itself is recorded, because its own name yields the target region part.
    for (String childFile : dexDstParent.list()) {
      // 确保解析的不是 opi 文件
      if (childFile.equals(dstName + EXT)) {
        continue;
      }
      // 确保包名相同不要大包名套小包名
      if (!targetPackageName.equals(getDexFilePackageName(childFile))) {
        continue;
      }
      File file = new File(dexDstParent, childFile);
      long length = file.length();
      if (length == 0) {
        Logger.tree.error("<h4xd6d> cacheResult file size is zero %s", file.getAbsolutePath());
        throw new IllegalArgumentException("file size is zero " + file.getAbsolutePath());
      }
      info.fileSizeMap.put(childFile, length);
    }

    info.writeTo(new File(dexDst + EXT));
  }

  /**
   * Every Throwable from the optimizer is printed and swallowed here, so the caller carries on as
   * if this step returned normally.
   */
  private static void interpretDex2Oat(String dex2oatSourceFileName, String outputFileName,
    boolean oatMode) {
    try {
      if (dexOptimizer != null) {
        dexOptimizer.dex2oat(dex2oatSourceFileName, outputFileName, oatMode);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * loadDex is used for its side effect of writing the optimized file to optimizeOutputName; the
   * handle is closed at once, and close errors are ignored.
   */
  private static void dvm(String dexSrc, String optimizeOutputName) throws IOException {
    DexFile dexFile = DexFile.loadDex(dexSrc, optimizeOutputName, 0);
    if (dexFile != null) {
      try {
        dexFile.close();
      } catch (Exception ignored) {
      }
    }
  }

  private static String getDexFilePackageName(String dexFileName) {
    int head = dexFileName.indexOf(OPT_PREFIX);
    int tail = dexFileName.indexOf(OPT_SUFFIX);
    if (head == -1 || tail == -1) {
      return null;
    }
    return dexFileName.substring(head + OPT_PREFIX.length(), tail);
  }

  /**
   * 显式尝试删除 odex vdex 文件
   */
  private static void odexFileCleanup(File dexFile) throws IOException {

    File optFileDir = dexFile.getCanonicalFile().getParentFile();
    String dexFileName = dexFile.getName();
    String optFileNameIdentify = dexFileName.substring(0, dexFileName.lastIndexOf("."));

    String[] fileNames = optFileDir.list();
    if (fileNames == null) {
      return;
    }
    for (String fileName : fileNames) {
      if (fileName.contains(optFileNameIdentify)) {
        File file = new File(optFileDir, fileName);
        boolean d = file.delete();
        Logger.tree.info("<h4xd6d> delete for cleanup: %s %s", file, d);
      }
    }
  }

  /**
   * The steps run in order: change permissions, resolve the source path, clear the old output,
   * pre-create the destination, then compile.
   */
  private static void redirectAndLoadDex(String regionId, File dexSrc, File dexDst, boolean oatMode)
    throws IOException {
    // chmod before
    Utils.chmodPackageDictionary(dexSrc);

    // get redirect src path
    String realSrcPath = null;
    if (dexOptimizer != null) {
      realSrcPath = dexOptimizer.appendPackageForXRedirectIO(regionId, dexSrc.getAbsolutePath());
    }
    // Falls back to the plain absolute source path when there is no optimizer or it returns a
    // blank path.
    if (realSrcPath == null || realSrcPath.trim().length() == 0) {
      realSrcPath = dexSrc.getAbsolutePath();
    }

    String realDstPath = dexDst.getAbsolutePath();
    Logger.tree.info("<h4xd6d> dex src redirect path %s -> %s", dexSrc, realSrcPath);
    Logger.tree.info("<h4xd6d> redirect %s size %s", new File(realSrcPath), new File(realSrcPath).length());

    // odex vdex cleanup
    odexFileCleanup(dexDst);

    if (!FileUtil.preWrite(realDstPath)) {
      throw new IOException("pre write failed " + realDstPath);
    }

    // try prepare
    try {

      // On ART the method returns after dex2oat. The DexFile path runs when the runtime is not ART
      // or when an Exception escapes this block.
      if (Utils.isArt()) {
        interpretDex2Oat(realSrcPath, realDstPath, oatMode);
        return;
      }

    } catch (Exception e) {
      Logger.tree.warn(e, "<h4xd6d> dex2oat failed from interpretDex2Oat, i'm trying dvm load next");
    }
    // odex vdex cleanup
    odexFileCleanup(dexDst);
    if (!FileUtil.preWrite(realDstPath)) {
      throw new IOException("pre write failed for dvm " + realDstPath);
    }
    dvm(realSrcPath, realDstPath);
  }

  /**
   * The record is written only after a load attempt returns, and the dex2oat redirect is disabled
   * only if caching did not throw.
   */
  private static void loadAndCacheDex(String regionId, File dexSrc, File dexDst, boolean oatMode)
    throws Exception {
    redirectAndLoadDex(regionId, dexSrc, dexDst, oatMode);

    // cache result
    cacheResult(dexSrc, dexDst);

    if (dexOptimizer != null) {
      dexOptimizer.disableLocalDex2OatRedirect();
    }
  }

  /**
   * A missing source fails before any cache state is read or touched.
   */
  public static void op(String regionId, File dexSrc, File dexDst, boolean oatMode,
    ICheck check) throws Exception {
    if (!dexSrc.exists()) {
      Logger.tree.error("<h4xd6d> op dexSrc not exist");
      throw new IllegalArgumentException("dexSrc not exist dexSrc:" + dexSrc);
    }

    OpInfo loadedInfo = loadInfo(dexDst);
    if (loadedInfo != null && check.is(loadedInfo)) {
      // cached result is still valid
      return;
    }

    loadAndCacheDex(regionId, dexSrc, dexDst, oatMode);
  }

  /**
   * All three entry points use the source "<sourceFileDirectory>/<regionId>/base.apk" and the
   * formatted output name in baseCodeCacheDir.
   */
  public static IClassesDex instance = new IClassesDex() {
    @Override
    public void fast(final String regionId, final File sourceFileDirectory,
      final File baseCodeCacheDir)
      throws Exception {
      File dexSrc = new File(sourceFileDirectory, regionId + "/base.apk");
      File dexDst = new File(baseCodeCacheDir, String.format(getOptNameFormat(), regionId));
      // Only fast passes oatMode true, and fast and opt both require the source size to match.
      op(regionId, dexSrc, dexDst, true, info -> info.isOk(dexSrc, dexDst));
    }

    @Override
    public void opt(String regionId, final File sourceFileDirectory,
      final File baseCodeCacheDir)
      throws Exception {
      File dexSrc = new File(sourceFileDirectory, regionId + "/base.apk");
      File dexDst = new File(baseCodeCacheDir, String.format(getOptNameFormat(), regionId));
      op(regionId, dexSrc, dexDst, false, info -> info.isOk(dexSrc, dexDst));
    }

    @Override
    public void finalCheck(String regionId, final File sourceFileDirectory,
      final File baseCodeCacheDir)
      throws Exception {
      File dexSrc = new File(sourceFileDirectory, regionId + "/base.apk");
      File dexDst = new File(baseCodeCacheDir, String.format(getOptNameFormat(), regionId));
      // This check compares only the output file sizes, so a changed source apk alone does not
      // trigger a rebuild here.
      op(regionId, dexSrc, dexDst, false, info -> info.isOk(dexDst));
    }

    @Override
    public void clearCache(final String regionId, final File baseCodeCacheDir) {
      // Only the record is removed and compiled files stay, but the next op finds no record and
      // rebuilds.
      File dexDst = new File(baseCodeCacheDir, String.format(getOptNameFormat(), regionId));
      ClassesDex.deleteInfoFile(dexDst);
    }
  };
}
