/*
 * Extracts a plugin archive's native libraries into a directory and avoids redoing that work. A
 * lib.uzi record in that directory stores the archive length and each extracted file's length and
 * CRC32. Each public unzip or finalCheck goes through the private unzip, which loads that record
 * and asks an ICheck whether it still holds. Only if it does not does it extract and then rewrite
 * the record. ILibSo callers reach this through instance, which derives the plugin file and the
 * host-wide lib directory from the host package name and plugin key.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.utils;

import com.meta.p4n.a3.p4n_c2e_s4w.b2e.LazyUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.file.FileUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.zip.SimZipLocalFile;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.zip.ZipParserUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.serialization.MySer;
import com.meta.p4n.a3.p4n_c2e_s4w.serialization.Ser;
import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.interfaces.ILibSo;

import app.net.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LibSo {
  /**
   * Every plugin of one host shares rootDir/host/lib, so clearCache removes that directory's
   * record for all of them.
   */
  public static final ILibSo instance = new ILibSo() {
    @Override public void clearCache(String hostPackageName, File rootDir) {
      LibSo.clearCachedInfo(new File(rootDir, hostPackageName + "/lib"));
    }

    @Override public void finalCheck(String hostPackageName, String pluginUniqueKey, File rootDir)
        throws Exception {
      LibSo.runLibEnv(hostPackageName, pluginUniqueKey, rootDir, new LibEnvCaller(1));
    }

    @Override public void unzip(String hostPackageName, String pluginUniqueKey, File rootDir)
        throws Exception {
      LibSo.runLibEnv(hostPackageName, pluginUniqueKey, rootDir, new LibEnvCaller(0));
    }
  };
  private static final String EXT = ".uzi";
  /**
   * 16 KiB copy buffer, reused for every entry of one extraction.
   */
  private static final int BUFF_SIZE = 16 * 1024;

  /**
   * Variants without progress pass kind 2 and variants with progress pass kind 3; withAbi false
   * means every entry qualifies.
   */
  public static void unzip(File apk, File dstDir) throws Exception {
    unzip(apk, dstDir, new ZipLibCheck(apk, dstDir, 2), false, null);
  }

  public static void unzip(File apk, File dstDir, ILibProgress libProgress) throws Exception {
    unzip(apk, dstDir, new ZipLibCheck(apk, dstDir, 3), false, libProgress);
  }

  /**
   * The finalCheck variants judge only libDir and extract just the entries matching the device
   * ABI.
   */
  public static void finalCheck(File apk, File dstDir) throws Exception {
    unzip(apk, dstDir, new LibDirCheck(dstDir, 2), true, null);
  }

  public static void finalCheck(File apk, File dstDir, ILibProgress libProgress) throws Exception {
    unzip(apk, dstDir, new LibDirCheck(dstDir, 1), true, libProgress);
  }

  /**
   * Keeps full entry paths, unlike extraction, which flattens names; a zero-length file or a null
   * parse result throws instead of returning an empty set.
   */
  public static Set<String> getLibFiles(File apkFile) throws Throwable {
    if (apkFile.length() == 0) throw new Throwable("zip is empty when get lib files");
    List<SimZipLocalFile> localFiles = ZipParserUtil.getZipLocalFiles(apkFile);
    if (localFiles == null) throw new Throwable("list of zip local files got null");
    Set<String> libFiles = new HashSet<>();
    for (SimZipLocalFile localFile : localFiles) {
      String path = localFile.fileName;
      if (ApkFilter.isType(path, 1)) {
        libFiles.add(path);
      }
    }
    return libFiles;
  }

  public static void clearCachedInfo(File dstDir) {
    clearInfo(dstDir);
  }

  public static boolean isUnzipUpToDate(File apk, File outDir, UnzipInfo localInfo) {
    return isZipAndLibsOkForUnzip(apk, outDir, localInfo);
  }

  public static boolean isUnzipUpToDateUnchecked(File apk, File outDir, UnzipInfo localInfo) {
    return isZipAndLibsOkForUnzipUnchecked(apk, outDir, localInfo);
  }

  public static boolean hasMatchingFileSizes(File outDir, UnzipInfo localInfo) {
    return isLibDirOkForFinalCheck(outDir, localInfo);
  }

  public static boolean hasMatchingFileSizesStrict(File outDir, UnzipInfo localInfo) {
    return isLibDirOkForCheck(outDir, localInfo);
  }

  private static void unzip(File apk, File dstDir, ICheck check, boolean withAbi,
      ILibProgress libProgress) throws Exception {
    // A missing or unreadable lib.uzi yields null, which forces extraction.
    UnzipInfo info = loadInfo(dstDir);
    if (info == null || !check.is(info)) {
      Set<String> fileNames = extractLibsToDir(apk, dstDir, withAbi, libProgress);
      // Must run after extraction, because the record measures the files just written.
      cacheResult(apk, dstDir, fileNames);
    } else {
      // Skipping extraction still reports completion, so progress listeners always end at 1.0.
      if (libProgress != null) libProgress.onProgress(1.0f);
      Logger.INSTANCE.info("<h4xd6d> lib so has already extracted to: %s", dstDir);
    }
  }

  private static Set<String> extractLibsToDir(File apk, File dstDir, boolean withAbi,
      ILibProgress libProgress)
      throws IOException {
    ZipFile zipFile = null;
    FileOutputStream fos = null;
    InputStream fis = null;
    FileUtil.mkdirs(dstDir);
    Set<String> fileNames = new HashSet<>();
    try {
      Utils.chmodPackageDictionary(apk);
      zipFile = new ZipFile(apk);
      byte[] data = new byte[BUFF_SIZE];
      // Resolved once here, not per entry.
      String abi = withAbi ? Utils.getAbi(apk) : null;
      Enumeration<? extends ZipEntry> zipEnum = zipFile.entries();
      long totalBytes = 0;
      long stepBytes = 0;
      long processedBytes = 0;
      long reportedBytes = 0;
      if (libProgress != null) {
        // Progress is reported as 0.04 before sizing, and the copy then fills 0.05 to 1.0.
        libProgress.onProgress(0.04f);
        // 计算总大小
        totalBytes = totalSize(apk, withAbi);
        // A report fires about every 1/35 of the bytes. For a total of 3,500,000 the step is
        // 100,000, and after 1,750,000 bytes the value is 1,750,000 × 0.95 / 3,500,000 + 0.05 =
        // 0.525. A total under 35 gives a step of 0, which reports on every read.
        stepBytes = totalBytes / 35; //~3 percent
      }
      while (zipEnum.hasMoreElements()) {
        try {
          ZipEntry zipEntry = zipEnum.nextElement();
          String entryName = zipEntry.getName();
          // With withAbi false every entry, not only libraries, is written out.
          if (!withAbi || ApkFilter.isLibMatchAbi(entryName, abi)) {
            fis = zipFile.getInputStream(zipEntry);
            // Only the part after the last '/' is kept, so entries sharing a base name overwrite
            // each other and the last one wins.
            String outputFileName = entryName.substring(entryName.lastIndexOf("/") + 1);
            File outSo = new File(dstDir, outputFileName);
            fileNames.add(outputFileName);
            Logger.INSTANCE.info("<h4xd6d> lib out >> %s", outSo);
            fos = new FileOutputStream(outSo);
            int len;
            while ((len = fis.read(data)) != -1) {
              fos.write(data, 0, len);
              // A total of 0, which is also what a failed sizing returns, turns off the reports in
              // between.
              if (libProgress != null && totalBytes > 0) {
                processedBytes += len;
                // The second condition makes the final chunk report even when it is smaller than a
                // step, so progress reaches exactly 1.0.
                if (processedBytes - reportedBytes >= stepBytes
                    || totalBytes == processedBytes) { // 差3%则回调
                  libProgress.onProgress(processedBytes * 0.95f / totalBytes + 0.05f);
                  reportedBytes = processedBytes;
                }
              }
            }
          }
        } finally {
          // Closes each entry's streams before the loop opens the next.
          LazyUtil.close(fis, fos);
        }
      }
    } finally {
      LazyUtil.close(zipFile);
    }
    return fileNames;
  }

  // 计算符合条件的文件大小用于在提取时计算进度（withAbi为true时忽略非当前架构的so库）
  private static long totalSize(File apk, boolean withAbi) {
    ZipFile zipFile = null;
    long totalSize = 0L;
    try {
      Utils.chmodPackageDictionary(apk);
      zipFile = new ZipFile(apk);
      String abi = withAbi ? Utils.getAbi(apk) : null;
      Enumeration<? extends ZipEntry> zipEnum = zipFile.entries();
      while (zipEnum.hasMoreElements()) {
        ZipEntry zipEntry = zipEnum.nextElement();
        String entryName = zipEntry.getName();
        if (!withAbi || ApkFilter.isLibMatchAbi(entryName, abi)) {
          // Counts uncompressed sizes, matching the bytes that the copy loop reads.
          totalSize += zipEntry.getSize();
        }
      }
    } catch (Throwable e) {
      // Any failure yields 0, which leaves extraction running but silent apart from the start and
      // end reports.
      Logger.INSTANCE.error("<h4xd6d> unzip0 zip file %s", e.toString());
      return 0L;
    } finally {
      LazyUtil.close(zipFile);
    }
    return totalSize;
  }

  private static boolean isLibDirOkForCheck(File outDir, UnzipInfo localInfo) {
    return UnzipInfo.isLibDirOk(outDir, localInfo);
  }

  private static boolean isLibDirOkForFinalCheck(File outDir, UnzipInfo localInfo) {
    return UnzipInfo.isLibDirOk(outDir, localInfo);
  }

  private static boolean isZipAndLibsOkForUnzip(File apk, File outDir, UnzipInfo localInfo) {
    return UnzipInfo.isZipAndLibsOk(apk, outDir, localInfo);
  }

  private static boolean isZipAndLibsOkForUnzipUnchecked(File apk, File outDir,
      UnzipInfo localInfo) {
    return UnzipInfo.isZipAndLibsOk(apk, outDir, localInfo);
  }

  private static UnzipInfo loadInfo(File outDirFile) {
    UnzipInfo uzi = new UnzipInfo();
    // The record lives inside the directory it describes.
    if (uzi.tryReadFrom(new File(outDirFile, "lib.uzi"))) {
      return uzi;
    }
    return null;
  }

  private static void cacheResult(File apk, File outDir, Set<String> fileNames) throws IOException,
      IllegalAccessException {
    UnzipInfo uzi = new UnzipInfo();
    // The stored length is the first thing isUpToDate compares, before any CRC work.
    uzi.setSrcZipSize(apk.length());
    for (String fileName : fileNames) {
      String name = new File(fileName).getName();
      File out = new File(outDir, name);
      // The map is keyed by base name, the same name the file was written under.
      uzi.getMap().put(name, out.length());
      uzi.getCheckSums().put(name, CheckSums.crc32(out));
    }
    uzi.writeTo(new File(outDir, "lib.uzi"));
  }

  private static boolean clearInfo(File outDirFile) {
    boolean ret = true;
    File uziFile = new File(outDirFile, "lib.uzi");
    // A missing record counts as success; the extracted files are left in place, but the next
    // unzip re-extracts because loadInfo then returns null.
    if (uziFile.isFile()) {
      ret = uziFile.delete();
    }
    return ret;
  }

  /**
   * Relies on erasure: T is inferred as an unchecked type at the call site, so a checked Throwable
   * is rethrown unchanged without any throws clause.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    //noinspection unchecked
    throw (T) t;
  }

  public static void runLibEnv(String hostPackageName, String pluginUniqueKey, File rootDir,
      LibEnvCaller libFileEnv) {
    try {
      onLibEnv(hostPackageName, pluginUniqueKey, rootDir, libFileEnv);
    } catch (Throwable t) {
      // Callers of runLibEnv therefore still see the original exception from unzip or finalCheck.
      sneakyThrow(t);
    }
  }

  private static void onLibEnv(String hostPackageName, String pluginUniqueKey, File rootDir,
      ILibFileEnv libFileEnv) throws Exception {
    // The plugin file sits at rootDir/host/pluginUniqueKey and its libraries at rootDir/host/lib.
    libFileEnv.on(new File(rootDir, hostPackageName + "/" + pluginUniqueKey),
        new File(rootDir, hostPackageName + "/lib"));
  }

  public static class UnzipInfo extends MySer {
    @Ser(name = "s2Z2S3") private long srcZipSize;
    /**
     * Maps an extracted base name to its byte length; hasMatchingSizes walks it.
     */
    @Ser(key = String.class, name = "m2", value = Long.class) private final Map<String, Long> map =
        new HashMap<>();
    /**
     * Maps an extracted base name to its CRC32, filled in by cacheResult.
     */
    @Ser(key = String.class, name = "h4S3", value = Long.class)
    private final Map<String, Long> checkSums = new HashMap<>();

    /**
     * Private, so instances come only from LibSo's own loadInfo and cacheResult.
     */
    private UnzipInfo() {}

    Map<String, Long> getMap() {
      return map;
    }

    Map<String, Long> getCheckSums() {
      return checkSums;
    }

    public void setSrcZipSize(long srcZipSize) {
      this.srcZipSize = srcZipSize;
    }

    public static boolean isLibDirOk(File outDir, UnzipInfo localInfo) {
      return localInfo.hasMatchingSizes(outDir);
    }

    public static boolean isZipAndLibsOk(File apk, File outDir, UnzipInfo localInfo) {
      return localInfo.isUpToDate(apk, outDir);
    }

    /**
     * Checks every zip entry, not just libraries, against the same-named file in outDir by CRC32,
     * expecting the CRC of the last entry with that base name, as extraction keeps that one.
     * Stops at the first mismatch, and any exception counts as not up to date.
     */
    private boolean isAllSoFilesExistsAndCheckSumMatch(File apk, File outDir) {
      ZipFile zipFile = null;
      InputStream zipInputStream = null;
      try {
        zipFile = new ZipFile(apk);
        Map<String, Long> lastCrcs = new HashMap<>();
        for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
          ZipEntry z = e.nextElement();
          String n = z.getName();
          lastCrcs.put(n.substring(n.lastIndexOf("/") + 1), z.getCrc());
        }
        Enumeration<? extends ZipEntry> zipEnum = zipFile.entries();
        while (zipEnum.hasMoreElements()) {
          try {
            ZipEntry zipEntry = zipEnum.nextElement();
            String entryName = zipEntry.getName();
            zipInputStream = zipFile.getInputStream(zipEntry);
            String outputFileName = entryName.substring(entryName.lastIndexOf("/") + 1);
            File localSoFile = new File(outDir, outputFileName);
            long localCheckSum = CheckSums.crc32(localSoFile);
            // Cannot miss, since lastCrcs was built from the same entries.
            long expectedCrc = lastCrcs.get(outputFileName);
            if (expectedCrc != localCheckSum) {
              Logger.INSTANCE.warn(
                  "<h4xd6d> isAllSoFilesExists checksum mismatch so file %s checksum not match expect:%s localFile:%s",
                  outputFileName, expectedCrc, localCheckSum);
              return false;
            }
          } catch (Throwable e) {
            Logger.INSTANCE.exception(e, "<h4xd6d> isAllSoFilesExistsAndCheckSumMatch zip extract IO");
            return false;
          } finally {
            if (zipInputStream != null) {
              LazyUtil.close(zipInputStream);
            }
          }
        }
      } catch (Throwable e) {
        Logger.INSTANCE.error("<h4xd6d> isAllSoFilesExistsAndCheckSumMatch zip file %s", e.toString());
        return false;
      } finally {
        if (zipFile != null) {
          LazyUtil.close(zipFile);
        }
      }
      return true;
    }

    private boolean isUpToDate(File apk, File outDir) {
      // Ordered from cheapest to most costly: a length compare, then a CRC of every entry, then
      // the size map; it stops at the first failure.
      return apk.length() == this.srcZipSize
          && isAllSoFilesExistsAndCheckSumMatch(apk, outDir)
          && hasMatchingSizes(outDir);
    }

    private boolean hasMatchingSizes(File outDir) {
      for (Map.Entry<String, Long> entry : map.entrySet()) {
        String name = entry.getKey();
        long size = entry.getValue();
        // File.length() is 0 for a missing file, so a missing file passes only if its recorded
        // size was 0; an empty map passes outright.
        if (new File(outDir, name).length() != size) {
          return false;
        }
      }
      return true;
    }

    @Override
    public void onSpecialRead(MyReader reader, SerField field) throws IOException {
      // No field here needs custom handling; reaching either method fails the read or write with
      // IOException.
      throw new IOException("no need to special read");
    }

    @Override
    public void onSpecialWrite(MyWriter writer, SerField field) throws IOException {
      throw new IOException("no need to special write");
    }
  }

  public interface ILibFileEnv {
    void on(File apkFile, File libDir) throws Exception;
  }

  public interface ILibProgress {
    void onProgress(float progress);
  }

  public interface ICheck {
    boolean is(UnzipInfo localInfo);
  }
}
