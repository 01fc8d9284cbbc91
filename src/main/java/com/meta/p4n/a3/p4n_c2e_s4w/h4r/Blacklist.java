/*
 * Keeps an in-memory set of package names, seeded with fixed entries and extended from a text file
 * under the app's data directory, one name per line. active loads the file already on disk, and
 * download fetches a fresh copy at most once an hour on the calling thread, then merges its lines
 * into the same set. A timestamp file next to the list records each attempt, so the hourly limit
 * holds across restarts. Entries are only ever added, so FullLib.is sees the seeds plus every name
 * loaded so far.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.h4r;

import android.content.Context;

import com.meta.p4n.a3.p4n_c2e_s4w.b2e.IOUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.file.FileUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.DownloaderFactory;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadCacheCleanup;

import app.net.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class Blacklist {

  /**
   * Shared set that callers query through is; the static block below seeds it before any file is
   * read.
   */
  public static final _bl_<String> FullLib = new _bl_<>();
  static {
    _bl_.addAll(FullLib, "com.mediocre.commute");
    _bl_.addAll(FullLib, "com.mediocre.smashhit");
    _bl_.addAll(FullLib, "com.mediocre.pinout", "com.tencent.tmgp.xsqs");
    _bl_.addAll(FullLib, "com.pdragon.aa");
    _bl_.addAll(FullLib, "com.tencent.tmgp.room4");
    _bl_.addAll(FullLib, "com.hitcents.stickmanepic");
  }

  static public void onDownloadComplete(File cache,
                                        boolean isSuccess,
                                        boolean isCancel,
                                        Throwable e,
                                        long downloadSize,
                                        IDownloadCacheCleanup dcc) {
    // The success, cancel and error arguments are not consulted: whatever the cache file holds
    // after the attempt is merged, and readCache swallows a missing or unreadable file.
    readCache(cache);
  }

  static public void active(Context context) {
    try {
      readCache(getFullLibCache(context));
    } catch (Throwable tr) {
      tr.printStackTrace();
    }
  }

  static public void download(Context context, String url) {
    Object[] arr = {url};
    Logger.logger.log("BlackList downloadUrl:%s", arr);
    // When throttled, the method returns before the try, so the finally block does not run and the
    // stored timestamp stays unchanged.
    if (!isTimeToGet(context))
      return;
    try {
      final File cache = getFullLibCache(context);
      // startSync blocks until the download ends, so readCache has already run when this method
      // returns.
      DownloaderFactory.newDownloadTaskBuilder().url(url)
        .threadCount(1)
        .saveFile(cache)
        .whenComplete((isSuccess, isCancel, e, downloadSize, dcc) ->
          onDownloadComplete(cache, isSuccess, isCancel, e, downloadSize, dcc))
        .build()
        .startSync();
    } catch (Throwable t) {
      t.printStackTrace();
    } finally {
      // remember the attempt, successful or not
      try {
        // Written even when the download threw, so a failed attempt also delays the next one by an
        // hour.
        IOUtil.writeFile(getFullLibCD(context), String.valueOf(System.currentTimeMillis()));
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  static private File getFullLibCD(Context context) {
    File cd = new File(context.getApplicationInfo().dataDir, "files/fullLib.list.timestamp");
    FileUtil.preWrite(cd);
    return cd;
  }

  static private File getFullLibCache(Context context) {
    File cache = new File(context.getApplicationInfo().dataDir, "files/fullLib.list");
    FileUtil.preWrite(cache);
    return cache;
  }

  /** Allows a new download at most once an hour; a missing or broken timestamp allows it. */
  static private boolean isTimeToGet(Context context) {
    long curTime = System.currentTimeMillis();
    try {
      String data = IOUtil.readString(getFullLibCD(context));
      long lastTime = Long.parseLong(data);
      // The test is strictly greater than 3,600,000 ms: with lastTime 1,000 and curTime 3,601,000
      // the difference equals the limit, so no download yet.
      return curTime - lastTime > TimeUnit.HOURS.toMillis(1);
    } catch (Throwable t) {
    }
    return true;
  }

  static private void readCache(File cache) {
    try {
      for (String info : IOUtil.readLines(cache)) {
        // Empty lines are skipped, other lines are trimmed and added, and names already present
        // collapse in the set.
        if (info.length() > 0)
          _bl_.addAll(FullLib, info.trim());
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  static public class _bl_<T> {

    private Set<T> blackList = new HashSet<T>();

    public boolean is(T pkg) {
      return blackList.contains(pkg);
    }

    @SafeVarargs
    static public <T> void addAll(_bl_<T> blackList, T... pkg) {
      // Here blackList is the parameter, so this calls the private varargs add on that instance
      // and passes the whole array through.
      blackList.add(pkg);
    }

    @SafeVarargs
    private final void add(T... pkg) {
      blackList.addAll(Arrays.asList(pkg));
    }
  }
}
