/*
 * Downloads one http(s) or file: URL into a temporary file beside the save file, then renames it
 * into place. startSync and startAsync pass through the queue check into startSync0, which holds a
 * lock per temp file, sets the task ACTIVE and calls start0. start0 runs doDownload on a shared
 * pool and polls every 64 ms, saving segment state, reporting progress and stopping on completion,
 * stop(), queue preemption or too many network failures. Worker threads take segments from
 * DownloadInfo and fetch them with Range requests into memory-mapped windows of one shared
 * RandomAccessFile. Connect and read timeouts shrink after successes and grow after failures,
 * within 4000–16000 ms.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.meta.p4n.a3.p4n_c2e_s4w.b2e.IOUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.LazyUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.binary.hash.HashCalcTemplate;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.binary.hash.HashUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.file.FileUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.buffer.IMappedByteBuffer;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.BeforeCompleteException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.BytesException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.ChunkFileException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.DeadStatusException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.DownloadInfoException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.FileException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.FileSizeException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.InactiveStatusException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.InterruptException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.InvalidException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.NetException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.ParseZipEndException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.ResponseErrorException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.RetryException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.StorageNotEnoughException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.UnexpectedStatusException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.ZipRebuildCallbackException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.__ErrorCodeException__;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadQueue;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadTask;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadTaskBuilder;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadCheckHash;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadComplete;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadCrashHandler;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadFakeInterrupt;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadFirstProgress;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadProgress;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadSpeed;

import app.net.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Subclasses can override the hooks beforeDownload, beforeComplete, addCurrentBytes,
 * getDecodeHandler and tryGetDownloadInfoFromLocalFile, which are empty or plain defaults here.
 */
public class DownloadTask
implements IDownloadTask {
    /**
     * stop() installs this so that progress reports still queued on the pool reach no listener.
     */
    private static final IDownloadProgress EMPTY_PROGRESS = (max, current) -> {};
    /**
     * fill compares the decode handler against this instance by identity and skips the in-place
     * decode pass for file sources when they match.
     */
    static final IDecodeInputStreamBuff DO_NOT_DECODE = (read, buffer, position) -> {};
    static final int FIRST_TIMEOUT = 8000;
    /**
     * Lower and upper bounds, in milliseconds, of the adaptive connect and read timeouts; the
     * adjusting code writes the same values as literals.
     */
    static final int TIMEOUT_MIN = 4000;
    private static final int TIMEOUT_MAX = 16000;
    /**
     * Shared by every task: no core threads, no thread limit and a SynchronousQueue, so each
     * submitted job gets an idle or new thread at once and never waits behind blocking network
     * reads; idle threads end after 60 s.
     */
    private static final ThreadPoolExecutor async = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue());
    private static final long ERROR_CODE = 1L;
    /**
     * Stream reads take at most this many bytes per call; the file-source decode pass uses a
     * buffer 32 times larger (32768 bytes).
     */
    private static final int BUFF_SIZE = 1024;
    /**
     * response() never returns these codes; it may retarget url to the Location header and then
     * fails the request so that the caller retries.
     */
    static final Set<Integer> REDIRECT_CODES = new HashSet<Integer>();
    /**
     * Raised before every pool submission and lowered in the finally of runAsyncRunner and
     * runDownload; start0 waits for zero before the RandomAccessFile is closed, so no worker
     * writes to a closed file.
     */
    private final AtomicInteger activeDownloadAsyncThreadCount = new AtomicInteger(0);
    /**
     * Polled by every loop: startSync0 moves it from INACTIVE to ACTIVE and finally to DEAD, and
     * stop() sets INTERRUPT from any thread.
     */
    public volatile Status status = Status.INACTIVE;
    /**
     * Holds the latest worker or request error; it is taken with getAndSet(null), so each error
     * becomes the cause of at most one final exception.
     */
    protected AtomicReference<Throwable> pendingException = new AtomicReference();
    /**
     * One read handle per file: URL; all are closed at the end of startSync0, and urlSrcCleaned
     * then stops urlSrcRaf from opening new ones.
     */
    private final Map<URL, RandomAccessFile> urlSrcRafCache = new HashMap<URL, RandomAccessFile>();
    /**
     * Set by runDownload when doDownload fails; startSync0 rethrows it only after the status
     * checks have passed.
     */
    volatile __ErrorCodeException__ doDownloadException;
    private volatile boolean urlSrcCleaned = false;
    /**
     * Threads that are inside fill, so stop() can interrupt reads that are blocked on the network.
     */
    final Set<Thread> fillThreads = Collections.newSetFromMap(new ConcurrentHashMap<Thread, Boolean>());
    /**
     * Set by start0 when netFailedCount passes threadCount * 32; startSync0 then throws
     * NetException.
     */
    volatile boolean isNetError = false;
    /**
     * Raised at most once per 64 ms by increaseFailedCount and trimmed by 10% after each
     * successful fill.
     */
    private final AtomicInteger netFailedCount = new AtomicInteger(0);
    /**
     * Read through getCurrent on the 0..100000 scale that onProgress0 and checkDiskStorageEnough
     * assume.
     */
    final DownloadProgress progress = new DownloadProgress();
    private final AtomicInteger connectTimeout = new AtomicInteger(4000);
    private final AtomicInteger readTimeout = new AtomicInteger(4000);
    /**
     * Vector allows adds from pool threads; disconnect also locks on it while iterating and
     * clearing.
     */
    private final List<URLConnection> connectionCache = new Vector<URLConnection>();
    /**
     * Published by runDownload once doDownload returns; start0 reads it on each pass and is null
     * until then.
     */
    private volatile DownloadInfo info = null;
    private volatile long startTime = 0L;
    /**
     * Lets a non-forced disconnect run at most once per 5000 ms.
     */
    private long lastDisconnectTime = 0L;
    private final AtomicInteger interruptCount = new AtomicInteger(0);
    /**
     * Highest progress value reported so far; onProgress never reports below it.
     */
    private volatile long lastProgressValue = 0L;
    /**
     * Null before the first report, then the first value seen, then -1 once onFirst has fired.
     */
    private volatile Long firstProgressValue = null;
    /**
     * Only the thread that raises this to 1 calls onFirst, so the first-progress callback fires
     * once.
     */
    private final AtomicInteger firstProgressLock = new AtomicInteger(0);
    private final AtomicBoolean firstDownload = new AtomicBoolean(false);
    /**
     * Not volatile; written by whichever thread counts a failure.
     */
    private long lastIncrease = 0L;
    final File saveFile;
    final File tempFile;
    final String fileLock;
    volatile URL url;
    volatile String urlStr;
    volatile String resourceId;
    /**
     * A value of 0 or less means unknown; it is then filled from Content-Length or from the saved
     * DownloadInfo.
     */
    final AtomicLong fileSize;
    final int threadCount;
    final long segSize;
    /**
     * Progress floor supplied by the caller; onProgress reports at least this value, and
     * doDownload resets it to 0 when saved state is discarded.
     */
    final AtomicLong outsideLastProgress;
    final HashCalcTemplate hashCalc;
    final String hashContent;
    volatile IDownloadCheckHash onCheckHash;
    /**
     * When non-null, it replaces startTime as the base of the elapsed time passed to onFirst.
     */
    final Long outStartTime;
    volatile IDownloadComplete onComplete;
    volatile IDownloadFakeInterrupt onInterrupt;
    volatile IDownloadProgress onProgress;
    volatile IDownloadSpeed onSpeed;
    volatile IDownloadFirstProgress onFirst;
    final DownloadQueue queue;
    final IDownloadTaskBuilder builder;
    final DownloadQueueTaskProxy queueTaskProxy;
    final IDownloadCrashHandler crashHandler;

    static {
        REDIRECT_CODES.add(300);
        REDIRECT_CODES.add(301);
        REDIRECT_CODES.add(302);
        REDIRECT_CODES.add(303);
        REDIRECT_CODES.add(307);
        REDIRECT_CODES.add(308);
    }

    /**
     * Example: saveFile dir/a.apk with resourceId r1 gives the temp file dir/a.apk.r1.meta.tmp.dl.
     */
    public DownloadTask(IDownloadTaskBuilder builder, URL url, String urlStr, String resourceId, File saveFile, long fileSize, int threadCount, long segSize, long lastProgress, Long outStartTime, HashCalcTemplate hashCalc, String hashContent, IDownloadQueue queue, String queueName, int priority, long downloadTotalSize, IDownloadCheckHash onCheckHash, IDownloadComplete onComplete, IDownloadFakeInterrupt onInterrupt, IDownloadProgress onProgress, IDownloadSpeed onSpeed, IDownloadFirstProgress onFirst, IDownloadCrashHandler crashHandler) throws FileException {
        this.saveFile = saveFile;
        // the temp file is keyed by the resource id, or by a hash of the url path when there is none
        if (!TextUtils.isEmpty(resourceId)) {
            this.tempFile = new File(saveFile.getParentFile(), saveFile.getName() + "." + resourceId + ".meta.tmp.dl");
        } else {
            String pathHash = HashUtil.SHA1.get(url.getFile());
            this.tempFile = new File(saveFile.getParentFile(), saveFile.getName() + "." + pathHash + ".meta.tmp.dl");
        }
        // The canonical path is interned, so every task in this process with the same temp file
        // locks the same String, and startSync0 runs them one at a time.
        try {
            this.fileLock = this.tempFile.getCanonicalPath().intern();
        }
        catch (IOException e) {
            throw new FileException(e, 1L);
        }
        this.url = url;
        this.urlStr = urlStr;
        this.resourceId = resourceId;
        this.fileSize = new AtomicLong(fileSize);
        this.threadCount = threadCount;
        this.segSize = segSize;
        this.outsideLastProgress = new AtomicLong(lastProgress);
        this.hashCalc = hashCalc;
        this.hashContent = hashContent;
        this.onCheckHash = onCheckHash;
        this.outStartTime = outStartTime;
        this.onComplete = onComplete;
        this.onInterrupt = onInterrupt;
        this.onProgress = onProgress;
        this.onSpeed = onSpeed;
        this.onFirst = onFirst;
        // The cast requires a DownloadQueue or null; any other IDownloadQueue fails with
        // ClassCastException here.
        this.queue = (DownloadQueue) queue;
        this.builder = builder;
        this.queueTaskProxy = new DownloadQueueTaskProxy(queueName, priority, downloadTotalSize, this, builder);
        this.crashHandler = crashHandler;
    }

    /**
     * Above 10 the count drops by a truncated tenth. Example: 25 becomes 25 - 2 = 23, and 11
     * becomes 10; values of 10 or less are left as they are.
     */
    private void decreaseFailedCount() {
        if (this.netFailedCount.get() > 10) {
            this.netFailedCount.addAndGet(- (int)((double)this.netFailedCount.get() * 0.1));
        }
    }

    /**
     * retry is decremented on entry, and recursion happens only while it is non-zero. Called with
     * 3, this gives attempts with retry 2, 1 and 0, and the last one throws instead of recursing.
     * The method returns as soon as the workers are submitted, not when the data is downloaded.
     */
    private DownloadInfo doDownload(RandomAccessFile raf, int retry) throws InvalidException, NetException, RetryException, FileSizeException, BytesException, FileException, InterruptException, StorageNotEnoughException, ParseZipEndException {
        DownloadInfo localInfo;
        --retry;
        if (retry < 0) {
            throw new RetryException("doDownload retry", this.pendingException.getAndSet(null), 1L);
        }
        // Reads saved segment state from the temp file so that an earlier partial download can
        // resume.
        boolean hasLocalInfo = (localInfo = this.tryGetDownloadInfoFromLocalFile(this.tempFile, raf)) != null;
        Logger.INSTANCE.debug("<h4xd6d> doDownload hasLocalInfo:%s, segmentsSize:%s localInfoResourceId:%s resourceId:%s", hasLocalInfo, localInfo == null ? 0 : localInfo.segments.size(), localInfo == null ? null : localInfo.resourceId, this.resourceId);
        // Saved V2 state with resource ids on both sides is kept only for the same id; in every
        // other case the URLs must match through isSameUrl, which ignores host and port. isSameUrl
        // may throw InvalidException, and that passes out of this method.
        if (localInfo != null) {
            if (localInfo.isV2()) {
                if (localInfo.resourceId == null || this.resourceId == null) {
                    if (!DownloadTask.isSameUrl(localInfo.url, this.urlStr)) {
                        Logger.INSTANCE.warn("<h4xd6d> V2DownloadInfo url is changed, redownload");
                        localInfo = null;
                    }
                } else if (!localInfo.resourceId.equals(this.resourceId)) {
                    Logger.INSTANCE.warn("<h4xd6d> V2DownloadInfo hash is changed, redownload");
                    localInfo = null;
                }
            } else if (!DownloadTask.isSameUrl(localInfo.url, this.urlStr)) {
                Logger.INSTANCE.warn("<h4xd6d> url is changed, redownload");
                localInfo = null;
            }
        }
        // Without usable state, the progress floor is cleared, the temp file is truncated and a
        // new segment layout is built, from the network if the size is unknown.
        if (localInfo == null) {
            this.outsideLastProgress.set(0L);
            try {
                raf.setLength(0L);
            }
            catch (IOException e) {
                Logger.INSTANCE.error(e, "<h4xd6d>", new Object[0]);
                if (retry != 0) return this.doDownload(raf, retry);
                this.crashHandler.onCatch("RandomAccessFile raf.setLength(0L) error", e);
                throw new FileException("raf setLength error", e, 1L);
            }
            localInfo = this.prepareDownloadInfo(raf);
        }
        // Throws StorageNotEnoughException before any worker starts.
        this.checkDiskStorageEnough("do download");
        if (localInfo == null) {
            if (retry != 0) return this.doDownload(raf, retry);
            throw new NetException("get download base localInfo failed", this.pendingException.getAndSet(null), 1L);
        }
        // When the caller gave no size, the size recorded in the saved or new layout is adopted,
        // so later checks and the final setFileSize have a value.
        if (this.fileSize.get() == 0L) {
            this.fileSize.set(localInfo.baseFileSize);
        }
        try {
            // A ParseZipEndException from the hook leads to another attempt while retries remain.
            this.beforeDownload(localInfo, raf);
        }
        catch (ParseZipEndException e) {
            Logger.INSTANCE.error(e, "<h4xd6d>", new Object[0]);
            if (retry != 0) return this.doDownload(raf, retry);
            throw e;
        }
        this.downloadAll(localInfo, raf);
        return localInfo;
    }

    /**
     * Submits threadCount workers and returns at once. Each worker repeatedly takes a segment with
     * alloc, requests its unwritten bytes and writes them, and always returns it with inactive in
     * finally. A worker stops when status leaves ACTIVE or alloc returns null. A failed segment
     * only records the error in pendingException, and the worker goes on to the next alloc.
     */
    private void downloadAll(DownloadInfo info, RandomAccessFile raf) {
        Logger.INSTANCE.info("<h4xd6d> downloadAll url:%s file:%s resourceId:%s hash:%s threadCount:%s segCount:%s", info.url, this.tempFile, info.resourceId, this.hashContent, this.threadCount, info.segments.size());
        this.progress.setPercent(DownloadProgress.Type.INIT, 1.0);
        this.progress.setPercent(DownloadProgress.Type.FAKE, 1.0);
        int i = 0;
        while (true) {
            if (i >= this.threadCount) return;
            this.asyncExec(() -> {
                DownloadInfo.SegInfo seg = null;
                while (true) {
                    if (this.status != Status.ACTIVE) return;
                    try {
                        URLConnection connection;
                        seg = info.alloc();
                        if (seg == null) return;
                        connection = this.openUrl();
                        // HTTP ranges are inclusive and seg.end is exclusive. Example: begin 0,
                        // end 1048576, downloaded 4096 gives "bytes=4096-1048575".
                        String range = "bytes=" + (seg.begin + seg.downloaded.get()) + "-" + (seg.end - 1L);
                        connection.setRequestProperty("Range", range);
                        int responseCode = this.response(connection);
                        // Only a 206 partial response is written. Any other code releases the
                        // segment with no data and counts as a failed request, so a server that
                        // ignores Range ends the task as a net error rather than spinning.
                        if (responseCode == 206) {
                            this.download(seg, connection, raf);
                        } else {
                            this.increaseFailedCount();
                            DownloadTask.sleep(64L);
                            throw new ResponseErrorException("range " + range + " got response code " + responseCode, 1L, responseCode);
                        }
                        Logger.INSTANCE.info("<h4xd6d> download seg %s connection %s", seg, range);
                    }
                    catch (Throwable e) {
                        this.pendingException.set(e);
                        Logger.INSTANCE.error(e, "<h4xd6d>", new Object[0]);
                    }
                    finally {
                        info.inactive(seg);
                    }
                }
            });
            ++i;
        }
    }

    /**
     * compareAndSet lets only the first fill call of the task log the time from start to first
     * stream.
     */
    private void firstDownloadShow() {
        if (!this.firstDownload.compareAndSet(false, true)) return;
        Logger.INSTANCE.debug("<h4xd6d> first stream %s", System.currentTimeMillis() - this.startTime);
    }

    /**
     * Free bytes on the data partition; -233 marks that StatFs could not be built, and
     * checkDiskStorageEnough then skips its check.
     */
    private long getInternalMemoryFreeSize() {
        StatFs sf = this.statFs(Environment.getDataDirectory().getAbsolutePath());
        if (sf == null) {
            return -233L;
        }
        long blockSize = sf.getBlockSizeLong();
        return sf.getAvailableBlocksLong() * blockSize;
    }

    /**
     * Failures less than 64 ms after the last counted one are ignored, so a burst from many
     * threads at once counts as one.
     */
    private void increaseFailedCount() {
        if (System.currentTimeMillis() - this.lastIncrease < 64L) return;
        this.lastIncrease = System.currentTimeMillis();
        this.netFailedCount.incrementAndGet();
    }

    /**
     * Calls stop() when the queue no longer has this task as current; then status is INTERRUPT and
     * the caller's loop ends. Without a queue it never asks for a stop.
     */
    private boolean isNeedStopForQueue() {
        if (this.queue == null) {
            return false;
        }
        if (this.queue.isCurrent(this.queueTaskProxy)) return false;
        this.stop();
        return true;
    }

    private static boolean isSameUrl(String s1, String s2) throws InvalidException {
        if (s1 == null) {
            return false;
        }
        if (s2 == null) {
            return false;
        }
        if (s1.equals(s2)) {
            return true;
        }
        if (!s1.startsWith("http")) return false;
        if (!s2.startsWith("http")) {
            return false;
        }
        try {
            URL url1 = new URL(s1);
            URL url2 = new URL(s2);
            // compare the urls with their authority masked out
            String authority = "--!!#!!--";
            return s1.replace(url1.getAuthority(), authority).equals(s2.replace(url2.getAuthority(), authority));
        }
        catch (MalformedURLException e) {
            throw new InvalidException(e, 1L);
        }
    }

    /**
     * Errors from the runner are logged and not passed on; the finally always lowers the count
     * that was raised in asyncExec.
     */
    void runAsyncRunner(IRunner runner) {
        try {
            runner.run();
        }
        catch (Throwable th) {
            th.printStackTrace();
            Logger.INSTANCE.error(th, "<h4xd6d>", new Object[0]);
        }
        finally {
            this.activeDownloadAsyncThreadCount.decrementAndGet();
        }
    }

    /**
     * A value below the caller's floor is reported as the floor, and lastProgressValue is left
     * unchanged. A value below the last report is raised to it. Example: with floor 30000, a
     * current value of 10000 reports 30000; after 45000 was reported, 40000 reports 45000.
     */
    private void onProgress(long _progress) {
        if (_progress < this.outsideLastProgress.get()) {
            _progress = this.outsideLastProgress.get();
        } else {
            if (_progress < this.lastProgressValue) {
                _progress = this.lastProgressValue;
            }
            this.lastProgressValue = _progress;
        }
        this.onProgress0(_progress);
    }

    /**
     * Runs on the pool and caps the value at 100000. It reports only while status is ACTIVE or
     * INACTIVE. The first call records a baseline; the first later value above that baseline fires
     * onFirst once, with the elapsed ms, and then disables it with -1. Listener errors are printed
     * and not passed on.
     */
    private void onProgress0(long progress) {
        async.execute(() -> {
            long _progress = progress > 100000L ? 100000L : progress;
            try {
                if (this.status == Status.ACTIVE || this.status == Status.INACTIVE) {
                    if (this.firstProgressValue == null) {
                        this.firstProgressValue = _progress;
                    } else if (!(this.firstProgressValue == -1L || _progress <= this.firstProgressValue)) {
                        long lock = this.firstProgressLock.incrementAndGet();
                        if (lock == 1L) {
                            long startTime2 = this.outStartTime == null ? this.startTime : this.outStartTime;
                            long dt = System.currentTimeMillis() - startTime2;
                            Logger.INSTANCE.debug("<h4xd6d> first progress %s last %s curr %s", dt, this.firstProgressValue, _progress);
                            this.onFirst.on(dt, 100000L, _progress);
                            this.firstProgressValue = -1L;
                        }
                    }
                    this.onProgress.on(100000L, _progress);
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Reached through asyncExec from openUrl, so the connection is registered on a pool thread.
     */
    void addConnectionCache(HttpURLConnection connection) throws Throwable {
        this.connectionCache.add(connection);
    }

    /**
     * Runs on the pool. Every failure is stored in doDownloadException for startSync0, and a
     * throwable without an error code is wrapped as DownloadInfoException with its class name and
     * message. The finally lowers the count that start0 raised before submitting, so start0's wait
     * can end.
     */
    void runDownload(RandomAccessFile raf) {
        try {
            this.info = this.doDownload(raf, 3);
            if (this.info == null) {
                this.doDownloadException = new DownloadInfoException("info is null", 1L);
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
            Logger.INSTANCE.error(e, "<h4xd6d>", new Object[0]);
            this.crashHandler.onCatch("do download error", e);
            this.doDownloadException = e instanceof __ErrorCodeException__ ? (__ErrorCodeException__)e : new DownloadInfoException(e.getClass().getSimpleName() + ":" + e.getMessage(), e, 1L);
        }
        finally {
            this.activeDownloadAsyncThreadCount.decrementAndGet();
        }
    }

    /**
     * Interrupts threads in fill that are still alive, which can break blocking reads or sleeps;
     * errors are printed only.
     */
    void interruptFillThreads() {
        try {
            for (Thread thread : this.fillThreads) {
                if (!thread.isAlive()) continue;
                thread.interrupt();
                Logger.INSTANCE.debug("<h4xd6d> interrupt thread %s %s", thread.getId(), thread.getName());
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the listener a running count of stop calls, starting at 1.
     */
    void notifyInterrupt() {
        try {
            this.onInterrupt.on(this.interruptCount.incrementAndGet());
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds url from urlStr, which response() may have changed after a redirect, and keeps the
     * old url if parsing fails. It then counts a failure and closes open connections, at most once
     * per 5 s.
     */
    private void netFailed() {
        URL url0 = this.url;
        try {
            Logger.INSTANCE.debug("<h4xd6d> net failed and set new url old:%s  new:%s", this.url, this.urlStr);
            this.url = new URL(this.urlStr);
        }
        catch (Throwable t) {
            if (url0 != null) {
                this.url = url0;
            }
        }
        this.increaseFailedCount();
        this.disconnect(false);
    }

    /**
     * The beforeComplete hook runs first. If it or the listener throws, the listener is called
     * again with failure and a BeforeCompleteException, so a listener that throws sees two calls.
     * cleanupTempFile is handed over so the listener can delete the temp file.
     */
    private void onComplete(boolean success, boolean isInterrupt, Throwable throwable, long errorCode) {
        try {
            this.beforeComplete(success, isInterrupt, throwable, errorCode);
            this.onComplete.on(success, isInterrupt, throwable, errorCode, this::cleanupTempFile);
        }
        catch (Throwable throwable2) {
            __ErrorCodeException__ e = new BeforeCompleteException(throwable2, 1L);
            this.onComplete.on(false, isInterrupt, e, e.getCode(), this::cleanupTempFile);
        }
    }

    /**
     * Uses the current adaptive timeouts.
     */
    private URLConnection openUrl() throws NetException, InterruptException {
        return this.openUrl(this.connectTimeout.get(), this.readTimeout.get());
    }

    /**
     * If the queue refuses the start, r never runs and onStopTask is not called. Once r has
     * started, onStopTask always follows, even when r throws, and errors from it are only logged.
     */
    private void queueCheckWrap(Runnable r) {
        if (this.queue != null && !this.queue.onStartTask(this.queueTaskProxy)) {
            return;
        }
        Logger.INSTANCE.warn("<h4xd6d> \u4e0b\u8f7d\u76d1\u542c----queueCheckWrap\u6267\u884c\u4e86----" + this.queue, new Object[0]);
        try {
            r.run();
        }
        finally {
            try {
                if (this.queue != null) {
                    this.queue.onStopTask(this.queueTaskProxy);
                }
            }
            catch (Throwable e) {
                Logger.INSTANCE.error(e, "<h4xd6d>", new Object[0]);
            }
        }
    }

    /**
     * Thread.sleep clears the interrupt flag when it throws, so an interrupt that arrives during
     * the sleep ends it early and is not kept.
     */
    public static void sleep(long time) {
        try {
            Thread.sleep(time);
        }
        catch (Throwable t) {
            return;
        }
    }

    /**
     * try-with-resources closes raf only after the wait below. The loop polls every 64 ms and ends
     * when all async work is done, on INTERRUPT, when the queue preempts the task, when the info
     * is complete, or on too many network failures. A final onLoop and a save of segment state run
     * even after an exception.
     */
    private DownloadInfo start0() throws __ErrorCodeException__ {
        if (!FileUtil.preWrite(this.tempFile)) {
            throw new FileException("pre write failed: " + this.tempFile, 1L);
        }
        try (RandomAccessFile raf = IOUtil.raf(this.tempFile, "rw")) {
            this.activeDownloadAsyncThreadCount.incrementAndGet();
            async.execute(() -> this.runDownload(raf));
            try {
                long t00 = System.currentTimeMillis();
                int pass = 0;
                while (this.activeDownloadAsyncThreadCount.get() > 0 && this.status != Status.INTERRUPT && !this.isNeedStopForQueue()) {
                    DownloadInfo _info = this.info;
                    ++pass;
                    if (_info != null) {
                        // Every 8th pass, about every 512 ms, segment state is written to the
                        // file, so a crash loses at most that much progress bookkeeping.
                        if ((long)pass % 8L == 0L) {
                            _info.syncFile(raf, this.fileSize.get());
                        }
                        if (_info.isComplete()) break;
                    }
                    // Example: with threadCount 4, the task ends as a net error after more than
                    // 128 counted failures.
                    if (this.netFailedCount.get() > this.threadCount * 32) {
                        this.isNetError = true;
                        if (this.status != Status.INTERRUPT) {
                            this.status = Status.DEAD;
                        }
                        break;
                    }
                    this.onLoop(System.currentTimeMillis() - t00, 64L, pass, _info, raf);
                    DownloadTask.sleep(64L);
                }
                this.onLoop(System.currentTimeMillis() - t00, 64L, pass, this.info, raf);
                DownloadInfo _info = this.info;
                if (_info != null && _info.isComplete()) {
                    // Sends the full 100000 directly, without the floor and monotonic checks of
                    // onProgress.
                    this.onProgress0(100000L);
                }
                // Waits for every worker and queued helper to finish before raf is closed, since
                // they write through it.
                while (this.activeDownloadAsyncThreadCount.get() > 0) {
                    DownloadTask.sleep(16L);
                }
            }
            finally {
                DownloadInfo _info = this.info;
                if (_info != null) {
                    _info.syncFile(raf, this.fileSize.get());
                }
            }
            Logger.INSTANCE.warn("<h4xd6d> start0, finish", new Object[0]);
            return this.info;
        }
        catch (IOException e) {
            throw new FileException(e, 1L);
        }
    }

    /**
     * Runs only from INACTIVE, and the finally always sets DEAD, so each task object downloads at
     * most once. After start0, the checks turn the final status into an exception type: interrupt
     * first, then the status error kinds, net error, DEAD, any other non-ACTIVE status, and the
     * stored doDownload error. A throwable that is not an __ErrorCodeException__ skips the catch
     * and onComplete, and passes to startSync, which logs it.
     */
    void startSync0() {
        synchronized (this.fileLock) {
            if (this.status != Status.INACTIVE) {
                return;
            }
            try {
                if (this.isNeedStopForQueue()) {
                    throw new InterruptException("may interrupted by queue for " + this.urlStr, 1L);
                }
                this.status = Status.ACTIVE;
                this.startTime = System.currentTimeMillis();
                Logger.INSTANCE.debug("<h4xd6d> download start for threadCount:%s segSize:%s urlStr:%s tempFile:%s", this.threadCount, this.segSize, this.urlStr, this.tempFile);
                this.checkDiskStorageEnough("start0 before");
                // Blocks until all download threads of this task have ended.
                DownloadInfo __info = this.start0();
                if (this.status == Status.INTERRUPT) {
                    throw new InterruptException("interrupt", 1L);
                }
                // The pending error is taken once here and becomes the cause of whichever
                // exception follows.
                Throwable x = this.pendingException.getAndSet(null);
                if (this.status == Status.REBUILD_TASK_ERROR) {
                    throw new ZipRebuildCallbackException("file: " + this.saveFile, x, 1L);
                }
                if (this.status == Status.CHUNK_FILE_ERROR) {
                    throw new ChunkFileException("file: " + this.saveFile, x, 1L);
                }
                if (this.status == Status.INACTIVE) {
                    throw new InactiveStatusException("inactive", 1L);
                }
                if (this.isNetError) {
                    throw new NetException("net error " + this.urlStr, x, 1L);
                }
                if (this.status == Status.DEAD) {
                    throw new DeadStatusException("dead", 1L);
                }
                if (this.status != Status.ACTIVE) {
                    throw new UnexpectedStatusException(this.status.name(), 1L);
                }
                if (this.doDownloadException != null) {
                    Logger.INSTANCE.warn("<h4xd6d> info error", new Object[0]);
                    throw this.doDownloadException;
                }
                this.checkDiskStorageEnough("info null before");
                if (__info == null) {
                    throw new DownloadInfoException("info", x, 1L);
                }
                Logger.INSTANCE.debug("<h4xd6d> download for %s %s complete with %s ms", this.urlStr, this.tempFile, System.currentTimeMillis() - this.startTime);
                if (!__info.isComplete()) {
                    throw new InterruptException("may interrupted for " + this.urlStr, 1L);
                }
                // The hash is computed over the temp file before the rename, so a mismatch leaves
                // the temp file in place.
                this.checkFileHash(__info);
                try {
                    // The rename is attempted only when setFileSize returns true. A failed rename
                    // fails the task, as the save file is then missing.
                    if (IOUtil.setFileSize(this.tempFile, this.fileSize.get()) && !this.tempFile.renameTo(this.saveFile)) {
                        Logger.INSTANCE.warn("<h4xd6d> finally rename file failed %s -> %s", this.tempFile, this.saveFile);
                        throw new FileException("rename failed " + this.tempFile + " -> " + this.saveFile, 1L);
                    }
                }
                catch (IOException e) {
                    throw new FileException(e, 1L);
                }
                this.onComplete(true, false, null, 0L);
            }
            catch (__ErrorCodeException__ ce) {
                ce.printStackTrace();
                Logger.INSTANCE.error(ce, "<h4xd6d>", new Object[0]);
                // start0 has already closed its handle, so segment state is saved through a new
                // one; a later start can then resume from it.
                this.syncDownloadInfo(this.info, this.tempFile, this.fileSize.get());
                this.onComplete(false, this.status == Status.INTERRUPT, ce, ce.getCode());
            }
            finally {
                // Forced disconnect and closing the file: source handles happen on every exit.
                // urlSrcCleaned stops late workers from reopening handles.
                this.status = Status.DEAD;
                this.disconnect(true);
                Map<URL, RandomAccessFile> map = this.urlSrcRafCache;
                synchronized (map) {
                    for (RandomAccessFile raf : this.urlSrcRafCache.values()) {
                        LazyUtil.close(raf);
                    }
                    this.urlSrcCleaned = true;
                }
            }
        }
    }

    /**
     * Returns null for an empty path or when StatFs cannot be created, which
     * getInternalMemoryFreeSize turns into -233.
     */
    private StatFs statFs(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            return new StatFs(path);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Does nothing when no info was ever built. Write errors are logged and not thrown, so an
     * error that is already being reported is not replaced.
     */
    private void syncDownloadInfo(DownloadInfo localInfo, File tempFile, long fileSize) {
        Logger.INSTANCE.info("<h4xd6d> syncDownloadInfo localInfo:%s file:%s fileSize:%s", localInfo, tempFile, fileSize);
        if (localInfo == null || tempFile == null) {
            return;
        }
        try (RandomAccessFile raf = IOUtil.raf(tempFile, "rw")) {
            localInfo.syncFile(raf, fileSize);
        }
        catch (Throwable e) {
            Logger.INSTANCE.error(e, "<h4xd6d> syncDownloadInfo error", new Object[0]);
        }
    }

    @Override
    public final void addToQueue() {
        try {
            if (this.queue != null) {
                this.queue.addToQueue(this.queueTaskProxy);
            }
        }
        catch (Throwable throwable) {
            Logger.INSTANCE.error(throwable, "<h4xd6d>", new Object[0]);
        }
    }

    /**
     * The count is raised before submission, so start0 sees the job even before its thread starts
     * running.
     */
    public void asyncExec(final IRunner runner) {
        this.activeDownloadAsyncThreadCount.incrementAndGet();
        async.execute(() -> this.runAsyncRunner(runner));
    }

    /**
     * Remaining bytes plus a 52428800-byte (50 MiB) margin must be below free space. Example:
     * fileSize 209715200 at progress 50000 gives curProcess 0.5, so 104857600 + 52428800 =
     * 157286400 bytes are needed. An unknown size falls back to the queue's downloadTotalSize. The
     * check is skipped when free space is unknown or the need is 0 or less.
     */
    public void checkDiskStorageEnough(String tag) throws StorageNotEnoughException {
        long fileSize = this.fileSize.get();
        if (fileSize <= 0L) {
            fileSize = this.queueTaskProxy.downloadTotalSize;
        }
        long lastProgressValue = this.progress.getCurrent();
        float curProcess = (float)(lastProgressValue < this.outsideLastProgress.get() ? this.outsideLastProgress.get() : lastProgressValue) * 1.0f / 100000.0f;
        long needDownloadSize = (long)((float)fileSize * (1.0f - curProcess)) + 52428800L;
        long internalMemoryFreeSize = this.getInternalMemoryFreeSize();
        Logger.INSTANCE.info("<h4xd6d> curProcess:%s, tag:%s, fileSize:%s, needDownloadSize:%s, getInternalMemoryFreeSize:%s", Float.valueOf(curProcess), tag, fileSize, needDownloadSize, internalMemoryFreeSize);
        if (internalMemoryFreeSize == -233L) return;
        if (needDownloadSize <= 0L) return;
        if (needDownloadSize < internalMemoryFreeSize) return;
        throw new StorageNotEnoughException("no enough (" + tag + ") download fileSize=" + fileSize + ", freeSize=" + internalMemoryFreeSize, 1L);
    }

    /**
     * Without a hash calculator, nothing is checked. The lowercase hash of the first fileSize
     * bytes is passed to onCheckHash together with the expected value before comparing. equals is
     * case-sensitive, so hashContent must be lowercase to match.
     */
    public void checkFileHash(DownloadInfo info) throws __ErrorCodeException__ {
        if (this.hashCalc == null) return;
        String hash = this.hashCalc.getLower(this.tempFile, 0L, this.fileSize.get());
        this.onCheckHash.on(hash, this.hashContent);
        if (hash.equals(this.hashContent)) {
            Logger.INSTANCE.debug("<h4xd6d> check file hash OK %s %s", this.tempFile, hash);
            return;
        } else {
            throw new InvalidException("check hash error: get " + hash + ", excepted " + this.hashContent, 1L);
        }
    }

    /**
     * Empty here. doDownload calls it before the workers start and retries the attempt on
     * ParseZipEndException.
     */
    public void beforeDownload(DownloadInfo info, RandomAccessFile raf) throws ParseZipEndException {
    }

    /**
     * Empty here. onComplete calls it before the listener, and an exception from it turns the
     * result into a failure.
     */
    public void beforeComplete(boolean success, boolean isInterrupt, Throwable throwable, long errorCode) {
    }

    /**
     * Empty here. fill calls it with the byte count of each chunk it writes.
     */
    public void addCurrentBytes(long n) {
    }

    /**
     * Passes an InterruptException through as it is; for any other error it throws only if stop()
     * has been called.
     */
    public void checkInterrupt(__ErrorCodeException__ ce) throws InterruptException {
        if (ce instanceof InterruptException) {
            throw (InterruptException) ce;
        }
        this.checkInterrupt();
    }

    public void checkInterrupt() throws InterruptException {
        if (this.status == Status.INTERRUPT) {
            throw new InterruptException(1L);
        }
    }

    /**
     * Passed to the onComplete listener, which decides whether the temp file is deleted.
     */
    public void cleanupTempFile() {
        FileUtil.delete(this.tempFile);
    }

    /**
     * A non-forced call returns early if the last disconnect was less than 5000 ms ago. Each HTTP
     * connection is disconnected, errors are ignored, and the list is emptied.
     */
    public void disconnect(boolean force) {
        List<URLConnection> list = this.connectionCache;
        synchronized (list) {
            try {
                if (!force && System.currentTimeMillis() - this.lastDisconnectTime < 5000L) {
                    return;
                }
                this.lastDisconnectTime = System.currentTimeMillis();
                for (URLConnection connection : this.connectionCache) {
                    try {
                        if (connection instanceof HttpURLConnection) {
                            ((HttpURLConnection)connection).disconnect();
                        }
                    }
                    catch (Throwable throwable) {
                    }
                }
                this.connectionCache.clear();
            }
            catch (Throwable ex) {
                Logger.INSTANCE.error(ex, "<h4xd6d>", new Object[0]);
            }
            return;
        }
    }

    /**
     * Writes the unwritten tail of the segment and updates seg.downloaded from the byte counts;
     * the callback returns true at the segment end so fill stops. Example: begin 1000, end 2000,
     * downloaded 300 starts at 1300 with size 700; after 700 more bytes, downloaded reaches sz =
     * 1000 and is clamped to it.
     */
    public void download(final DownloadInfo.SegInfo seg, URLConnection connection, RandomAccessFile raf) throws __ErrorCodeException__ {
        long begin = seg.begin;
        final long downloadPos = begin + seg.downloaded.get();
        final long size = seg.end - downloadPos;
        final long sz = seg.end - seg.begin;
        this.fill(raf, downloadPos, size, connection, (bytes, buffer) -> {
            long downloaded = (long)bytes + seg.downloaded.get();
            if (downloaded >= sz) {
                seg.downloaded.set(sz);
                return true;
            }
            seg.downloaded.set(downloaded);
            return false;
        }, this.getDecodeHandler());
    }

    public DownloadInfo tryGetDownloadInfoFromLocalFile(File tempFile, RandomAccessFile raf) {
        return DownloadInfo.tryGetFrom(tempFile, raf);
    }

    /**
     * Only file: URLs get a handle, opened read-only once per URL and then reused. After
     * startSync0 has closed the cache, it returns null.
     */
    public RandomAccessFile urlSrcRaf(URL url) throws FileNotFoundException {
        if (url == null) {
            return null;
        }
        if (!url.getProtocol().equals("file")) {
            return null;
        }
        Map<URL, RandomAccessFile> map = this.urlSrcRafCache;
        synchronized (map) {
            if (this.urlSrcCleaned) {
                return null;
            }
            if (!this.urlSrcRafCache.containsKey(url)) {
                this.urlSrcRafCache.put(url, new RandomAccessFile(new File(url.getFile()), "r"));
            }
            RandomAccessFile randomAccessFile = this.urlSrcRafCache.get(url);
            return randomAccessFile;
        }
    }

    /**
     * The read timeout is 1.5 times the connect timeout, and openUrl raises both to the current
     * adaptive values. Example: 8000 gives 8000 and 12000 ms at least.
     */
    public URLConnection openUrl(int timeout) throws NetException, InterruptException {
        return this.openUrl(timeout, (int)((double)timeout * 1.5));
    }

    /**
     * build returns null, so after an IOException this variant does not retry: it records the
     * failure, sleeps 4 ms and throws NetException.
     */
    public void fill(RandomAccessFile raf, long begin, long size, URLConnection connection, IInputStreamBuff inputStreamBuff, IDecodeInputStreamBuff decodeBuff) throws __ErrorCodeException__ {
        this.fill(raf, begin, size, connection, inputStreamBuff, decodeBuff, new FillCache(){

            @Override
            public URLConnection build() {
                return null;
            }
        });
    }

    /**
     * Writes size bytes starting at begin + cache.bytesComplete. The IInputStreamBuff callback can
     * end the write early by returning true. An IOException adjusts timeouts and failure counts,
     * then retries through cache.build() while cache.retry lasts. Other exceptions pass on
     * unchanged.
     */
    public void fill(RandomAccessFile raf, long begin, long size, URLConnection connection, IInputStreamBuff inputStreamBuff, IDecodeInputStreamBuff decodeBuff, FillCache cache) throws __ErrorCodeException__ {
        InputStream is = null;
        try {
            long start = begin + cache.bytesComplete;
            this.firstDownloadShow();
            // A file source is copied whole, and the callback is told the full size in one call.
            // The copied bytes are then decoded in place, as streamed bytes are.
            if (connection instanceof FileURLConnection) {
                ((FileURLConnection)connection).copyTo(raf);
                if (decodeBuff != DO_NOT_DECODE) {
                    byte[] buff = new byte[BUFF_SIZE * 32];
                    for (long pos = start; pos < start + size; ) {
                        int read = (int) Math.min(buff.length, start + size - pos);
                        // Positional reads and writes: the segments share raf across threads.
                        java.nio.channels.FileChannel channel = raf.getChannel();
                        java.nio.ByteBuffer view = java.nio.ByteBuffer.wrap(buff, 0, read);
                        while (view.hasRemaining()) channel.read(view, pos + view.position());
                        decodeBuff.on(read, buff, pos);
                        view.clear().limit(read);
                        while (view.hasRemaining()) channel.write(view, pos + view.position());
                        pos += read;
                    }
                }
                this.addCurrentBytes(size);
                inputStreamBuff.on((int)size, null);
            } else {
                if (connection == null) {
                    throw new NetException("Connection is null", 1L);
                }
                is = connection.getInputStream();
                byte[] buff = new byte[BUFF_SIZE];
                // Registering the thread lets stop() interrupt a read that is blocked here.
                this.fillThreads.add(Thread.currentThread());
                long pos = start;
                fillLoop:
                while (true) {
                    long remain = size - (pos - start);
                    IMappedByteBuffer buffer = null;
                    int read;
                    try {
                        // map at most 8 MiB of the file at a time
                        long mapSize = Math.min(8388608L, remain);
                        buffer = IOUtil.map(raf, pos, mapSize);
                        // A window smaller than 1024 bytes limits each read, so no read can
                        // overrun the mapped region.
                        int readSize = mapSize < BUFF_SIZE ? (int)mapSize : BUFF_SIZE;
                        while (true) {
                            read = is.read(buff, 0, readSize);
                            // End of stream or a status other than ACTIVE ends this window; the
                            // same test after the finally also ends the outer loop.
                            if (read == -1 || this.status != Status.ACTIVE) break;
                            this.checkInterrupt();
                            // Bytes are decoded in place, with their file position, before they
                            // are written, so the file holds the decoded form.
                            decodeBuff.on(read, buff, pos);
                            pos += read;
                            try {
                                buffer.put(buff, 0, read);
                            }
                            catch (Throwable e) {
                                e.printStackTrace();
                                throw new RuntimeException(String.valueOf(connection.getClass()) + " p: " + pos + " len = " + read + " b: " + start + " sz: " + size, e);
                            }
                            this.addCurrentBytes(read);
                            cache.bytesComplete += read;
                            // true means the segment is full, and both loops end at once.
                            if (inputStreamBuff.on(read, buff)) break fillLoop;
                            this.checkInterrupt();
                            // With fewer than 1024 bytes left in the window, the loop breaks so
                            // the next window is mapped at the current pos. Example: 20 MiB is
                            // written as windows of 8, 8 and 4 MiB.
                            if (buffer.remaining() < BUFF_SIZE) break;
                        }
                    }
                    finally {
                        IOUtil.release(buffer);
                    }
                    if (read == -1 || this.status != Status.ACTIVE) break;
                }
            }
            // Each successful fill lowers the read timeout by 1280 ms, down to 4000. Example:
            // 16000 becomes 14720.
            this.readTimeout.set(Math.max(this.readTimeout.get() - 1280, 4000));
            this.decreaseFailedCount();
        }
        catch (IOException e) {
            // Each IOException raises the read timeout by 4096 ms, up to 16000: 4000, 8096, 12192,
            // then 16000.
            this.readTimeout.set(Math.min(this.readTimeout.get() + 4096, 16000));
            this.netFailed();
            int retry = cache.retry;
            if (retry <= 0) {
                throw new NetException(e, 1L);
            }
            int left = cache.retry = retry - 1;
            // Backoff grows with each retry: with retryMax 5 the sleeps are 4, 8, 12, 16 and 20
            // ms.
            DownloadTask.sleep((cache.retryMax - left) * 4);
            URLConnection nextConnection = cache.build();
            if (nextConnection == null) {
                throw new NetException(e, 1L);
            }
            // The retry reuses the same cache, so bytesComplete moves the start past bytes already
            // written.
            this.fill(raf, begin, size, nextConnection, inputStreamBuff, decodeBuff, cache);
        }
        finally {
            // The pool thread goes on to other tasks, so this task's stop must no longer reach it.
            this.fillThreads.remove(Thread.currentThread());
            LazyUtil.close(is);
        }
    }

    /**
     * The timeouts given are raised to at least the adaptive values. file: URLs get a
     * FileURLConnection on the cached shared handle. HTTP connections are registered for
     * disconnect through asyncExec, and Accept-Encoding identity keeps the response uncompressed,
     * so byte ranges and Content-Length refer to the stored bytes.
     */
    private URLConnection openUrl(int connTimeout, int readTimeout) throws NetException, InterruptException {
        try {
            long t0 = System.currentTimeMillis();
            this.checkInterrupt();
            connTimeout = this.connectTimeout.get() > connTimeout ? this.connectTimeout.get() : connTimeout;
            readTimeout = this.readTimeout.get() > readTimeout ? this.readTimeout.get() : readTimeout;
            if (this.url.getProtocol().equals("file")) {
                return new FileURLConnection(this.url, this.urlSrcRaf(this.url));
            }
            HttpURLConnection connection = (HttpURLConnection)this.url.openConnection();
            this.checkInterrupt();
            this.asyncExec(() -> this.addConnectionCache(connection));
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(connTimeout);
            connection.setReadTimeout(readTimeout);
            long cost = System.currentTimeMillis() - t0;
            if (cost > 200L) {
                Logger.INSTANCE.warn("<h4xd6d> openUrl cost:%s", cost);
            }
            return connection;
        }
        catch (IOException e) {
            throw new NetException(e, 1L);
        }
    }

    /**
     * Subclasses can return a handler that changes bytes in place as they are written; the default
     * leaves them as they arrive.
     */
    public IDecodeInputStreamBuff getDecodeHandler() {
        return DO_NOT_DECODE;
    }

    /**
     * Builds a new segment layout from the known size and segSize and writes it into raf; a size
     * of 0 or less throws FileSizeException.
     */
    public DownloadInfo getDownloadInfoFromMe(RandomAccessFile raf) throws BytesException, FileException, FileSizeException {
        long __fileSize = this.fileSize.get();
        if (__fileSize <= 0L) {
            throw new FileSizeException("file size 0", 1L);
        }
        return DownloadInfo.initFrom(this.urlStr, this.resourceId, __fileSize, this.segSize).initFile(raf, __fileSize, true);
    }

    /**
     * Used when the size is unknown. A plain GET without Range is sent; on 200, Content-Length
     * becomes fileSize and a layout is built. The segment at offset 0 is forced active and filled
     * from this same response on the pool, so its body is not requested twice. Other codes and
     * coded errors sleep and retry: called with 3, the sleeps are 8, 12 and 16 ms, then
     * RetryException. A missing length gives -1, which getDownloadInfoFromMe rejects.
     */
    public DownloadInfo getDownloadInfoWithoutSizeInfo(RandomAccessFile raf, int retry) throws RetryException {
        --retry;
        if (retry < 0) {
            throw new RetryException(this.urlStr, this.pendingException.getAndSet(null), 1L);
        }
        try {
            final URLConnection firstConnection = this.openUrl(8000);
            int responseCode = this.response(firstConnection);
            if (responseCode == 200) {
                long contentLength = firstConnection.getContentLengthLong();
                this.fileSize.set(contentLength);
                final DownloadInfo downloadFromMe = this.getDownloadInfoFromMe(raf);
                for (final DownloadInfo.SegInfo info : downloadFromMe.segments) {
                    if (info.begin != 0L) continue;
                    downloadFromMe.forceActive(info);
                    this.asyncExec(() -> {
                        try {
                            this.download(info, firstConnection, raf);
                        }
                        finally {
                            downloadFromMe.inactive(info);
                        }
                    });
                    break;
                }
                return downloadFromMe;
            } else {
                Logger.INSTANCE.warn("<h4xd6d> request %s with response code %s", this.url, responseCode);
                DownloadTask.sleep((long)(4 - retry) * 4L);
                return this.getDownloadInfoWithoutSizeInfo(raf, retry);
            }
        }
        catch (__ErrorCodeException__ e) {
            this.pendingException.set(e);
            Logger.INSTANCE.error(e, "<h4xd6d>", new Object[0]);
            DownloadTask.sleep((long)(4 - retry) * 4L);
            return this.getDownloadInfoWithoutSizeInfo(raf, retry);
        }
    }

    /**
     * Runs only while status is ACTIVE or INACTIVE. The REAL part is bytes downloaded over total
     * segment length. Example: segments of 1000 and 3000 bytes with 500 and 1500 downloaded give
     * 0.5. While progress has not moved since the last report, FAKE is set to pass * period / 10,
     * for example 20 * 64 / 10 = 128. Above 50000, FAKE is set to full.
     */
    public void onLoop(long dt, long period, int pass, DownloadInfo _info, RandomAccessFile raf) throws __ErrorCodeException__ {
        if (this.status != Status.ACTIVE) {
            if (this.status != Status.INACTIVE) return;
        }
        if (_info != null) {
            long curr = 0L;
            long sum = 0L;
            for (DownloadInfo.SegInfo seg : _info.segments) {
                sum += seg.end - seg.begin;
                curr += seg.downloaded.get();
            }
            this.progress.setPercent(DownloadProgress.Type.REAL, (double)curr / (double)sum);
        }
        long _progress = this.progress.getCurrent();
        if (_progress == this.lastProgressValue) {
            this.progress.set(DownloadProgress.Type.FAKE, pass * period / 10L);
        }
        if (_progress > 50000.0) {
            this.progress.setPercent(DownloadProgress.Type.FAKE, 1.0);
        }
        this.onProgress(_progress);
    }

    /**
     * A known size lays out segments locally; otherwise the size is read from the network.
     */
    public DownloadInfo prepareDownloadInfo(RandomAccessFile raf) throws BytesException, FileException, RetryException, FileSizeException, InterruptException {
        DownloadInfo info = this.fileSize.get() <= 0L ? this.getDownloadInfoWithoutSizeInfo(raf, 3) : this.getDownloadInfoFromMe(raf);
        return info;
    }

    /**
     * Copies only the listeners from another task; URL, files, size and progress stay this task's
     * own.
     */
    public void replaceFrom(DownloadTask task) {
        if (task == null) {
            return;
        }
        this.onProgress = task.onProgress;
        this.onInterrupt = task.onInterrupt;
        this.onComplete = task.onComplete;
        this.onCheckHash = task.onCheckHash;
        this.onSpeed = task.onSpeed;
        this.onFirst = task.onFirst;
        Logger.INSTANCE.debug("<h4xd6d> callback replaced from %s to %s", this, task);
    }

    /**
     * Getting a response code lowers the connect timeout by 1280 ms, down to 4000. Any
     * IOException, including a redirect, raises it by 4096 ms, up to 16000, calls netFailed and
     * throws NetException. Connection types other than HTTP and FileURLConnection fail the same
     * way.
     */
    public int response(URLConnection connection) throws NetException {
        try {
            int code;
            if (connection instanceof HttpURLConnection) {
                long t000 = System.currentTimeMillis();
                HttpURLConnection conn = (HttpURLConnection)connection;
                code = conn.getResponseCode();
                this.connectTimeout.set(Math.max(this.connectTimeout.get() - 1280, 4000));
                if (!REDIRECT_CODES.contains(code)) {
                    Logger.INSTANCE.debug("<h4xd6d> response cost:%s", System.currentTimeMillis() - t000);
                    return code;
                }
                // A redirect to http or https points both urlStr and url at Location and is then
                // treated as a failure. netFailed rebuilds url from the new urlStr, and the caller's
                // retry goes to the new target. Any other scheme (file: would copy a local file) is
                // not followed: the retry goes to the same url.
                String location = conn.getHeaderField("Location");
                if (location != null && location.matches("(?i)https?:.*")) {
                    this.urlStr = location;
                    this.url = new URL(this.urlStr);
                }
                throw new IOException("redirect " + code);
            }
            if (connection instanceof FileURLConnection) {
                int code2 = ((FileURLConnection)connection).getResponseCode();
                this.connectTimeout.set(Math.max(this.connectTimeout.get() - 1280, 4000));
                return code2;
            }
            throw new IOException("invalid connection type of " + connection.getClass());
        }
        catch (IOException e) {
            this.connectTimeout.set(Math.min(this.connectTimeout.get() + 4096, 16000));
            this.netFailed();
            throw new NetException(e, 1L);
        }
    }

    @Override
    public final void startAsync() {
        // Runs startSync on the pool, so the queue check wraps it as it does a sync start.
        async.execute(this::startSync);
    }

    /**
     * Errors are logged and not thrown, so callers learn the result only through the listeners.
     */
    @Override
    public final void startSync() {
        try {
            this.queueCheckWrap(this::startSync0);
        }
        catch (Throwable throwable) {
            Logger.INSTANCE.error(throwable, "<h4xd6d>", new Object[0]);
        }
    }

    /**
     * Returns without waiting. Pool jobs interrupt the threads in fill and notify the interrupt
     * listener, while the loops and workers see INTERRUPT at their next status check.
     */
    @Override
    public final void stop() {
        this.status = Status.INTERRUPT;
        this.onProgress = EMPTY_PROGRESS;
        async.execute(this::interruptFillThreads);
        async.execute(this::notifyInterrupt);
    }

    public static class Builder
    extends DownloadTaskBuilder {
    }

    /**
     * Keeps retry state across fill's recursive retries. build supplies a replacement connection,
     * and null ends the retries with NetException.
     */
    public static abstract class FillCache {
        int retry = 5;
        int retryMax = this.retry;
        /**
         * Bytes written so far through this cache; a retry starts after them.
         */
        int bytesComplete = 0;

        public abstract URLConnection build() throws NetException, InterruptException;

    }

    /**
     * startSync0 maps each final status to an exception type. REBUILD_TASK_ERROR and
     * CHUNK_FILE_ERROR become ZipRebuildCallbackException and ChunkFileException.
     */
    public enum Status {
        INACTIVE,
        ACTIVE,
        DEAD,
        INTERRUPT,
        REBUILD_TASK_ERROR,
        CHUNK_FILE_ERROR
    }

    // The do-nothing progress and decode of EMPTY_PROGRESS and DO_NOT_DECODE, for DownloadCallbackAdapter.
    static void noOpLongs(long max, long current) {
    }

    static void noOpBytes(int read, byte[] buffer, long position) {
    }

    /**
     * Unlike Runnable, run may throw any Throwable; runAsyncRunner logs it.
     */
    public interface IRunner {
        void run() throws Throwable;
    }

    /**
     * position is the file offset of buffer[0]; the first read bytes can be changed in place
     * before they are written.
     */
    public interface IDecodeInputStreamBuff {
        void on(int read, byte[] buffer, long position);
    }

    /**
     * Returning true tells fill to stop writing; buffer is null for file sources, where read is
     * the whole size.
     */
    public interface IInputStreamBuff {
        boolean on(int read, byte[] buffer);
    }

}
