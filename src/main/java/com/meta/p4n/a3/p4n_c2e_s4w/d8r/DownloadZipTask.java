/*
 * Downloads a zip archive in segments and, while the base download loop runs, turns finished byte
 * ranges into per-entry events. prepareDownloadInfo fetches the file's tail by HTTP range, strips
 * an optional trailing XOR key, finds and parses the central directory and builds a
 * DownloadZipInfo; beforeDownload then maps every entry to the segments overlapping it. Each
 * onLoop pass checks entry integrity, lets the base class run, rebuilds grouped entries into
 * output files and fires chunk callbacks asynchronously, then updates extension progress. DECODER
 * reaches the base class through getDecodeHandler, and checkFileHash picks its hash rule from
 * verifyHashStrategy.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import android.os.Build;

import androidx.annotation.NonNull;

import com.meta.p4n.a3.p4n_c2e_s4w.b2e.IOUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.Seg;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.binary.hash.HashCalcTemplate;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.binary.hash.HashUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.zip.SimZipLocalFile;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.zip.ZipParserUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.zip.ZipRebuildUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.buffer.IMappedByteBuffer;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.FileException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.InterruptException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.NetException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.ParseZipEndException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.ResponseErrorException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.ZipEntryIntegrityCheckException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.ZipRebuildingException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.__ErrorCodeException__;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadQueue;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadTaskBuilder;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadZipTaskBuilder;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadCheckHash;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadComplete;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadCrashHandler;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadFakeInterrupt;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadFirstProgress;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadProgress;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadSpeed;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipChunkComplete;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipFinalCheck;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipPreChunkComplete;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipPreChunkFilter;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipPriority;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipRebuildComplete;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipRebuildFilter;
import app.net.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * i'm downloader work for zip file
 */
public class DownloadZipTask extends DownloadTask{

    // -- consts

    public final static long ERROR_CODE = 4L;

    // length of the decode key (SHA-512 digest size)
    static final int DECODE_KEY_SIZE = HashUtil.SHA512.getBytes("1").length;

    // size of the file tail fetched first to locate the central directory
    private final static int FIRST_END_SEG_SIZE = 623 * 1024;

    /**
     * Progress weight of one chunk-complete callback; beforeDownload adds it once per entry in
     * checkFiles, and onLoop credits it back for each chunk callback that succeeds.
     */
    private final static long progressPieceOfChunkFile = 100;
    /**
     * Each rebuilt output weighs ten times a chunk, 1000 against 100, so 3 chunk entries plus 1
     * rebuild give an extension total of 1300.
     */
    private final static long progressPieceOfRebuildFile = progressPieceOfChunkFile * 10;

    /**
     * Entries that failed the integrity check under the non-strict strategy; the LinkedHashSet
     * keeps first-failure order and drops repeats, because a failed entry stays in
     * integrityCheckFiles and can fail again on later loops.
     */
    private final LinkedHashSet<SimZipLocalFilePair> integrityCheckFailFiles = new LinkedHashSet<>();

    // for check seg order
    private final Comparator<DownloadInfo.SegInfo> CHECKING_FILE_SEG_COMPARATOR = DownloadZipTask::compareSegsByBegin;

    // -- status

    private volatile AtomicInteger rebuildCompleteCount = new AtomicInteger();

    /**
     * Counts chunk callbacks that returned without throwing; together with rebuildCompleteCount it
     * forms the numerator of the extension progress in onLoop.
     */
    private volatile AtomicInteger chunkCompleteCount = new AtomicInteger();

    /**
     * Set to true by beforeDownload and cleared as soon as any entry gets a negative priority;
     * whole-file hash checks run only while it stays true.
     */
    private volatile boolean isFullLib;


    /**
     * 对应于 zip entry 的 zip 文件 以及 它依赖的 chunk
     */
    private final List<SimZipLocalFilePair> checkFiles = new ArrayList<>();

    /**
     *  重建列表
     */
    private final Map<String, RebuildCheckFilesChunksInfo> rebuildFiles = new HashMap<>();

    /**
     * 需要进行 entry 完整性检查的文件列表
     */
    private final List<SimZipLocalFilePair> integrityCheckFiles = new ArrayList<>();

    // -- progress

    volatile long progressExtentWeight = 0;

    // -- decode

    private volatile IDecodeInputStreamBuff DECODER = DO_NOT_DECODE;

    // -- callbacks

    volatile IDownloadZipPreChunkFilter zipPreChunkFilter;
    /**
     * Receives, once per beforeDownload, the set of entry names that zipPreChunkFilter accepted.
     */
    volatile IDownloadZipPreChunkComplete onZipPreChunkComplete;
    /**
     * Priority per entry name: a negative value leaves the entry out of all checks and clears
     * isFullLib, zero enables only the integrity check, positive also adds a chunk-complete
     * callback.
     */
    volatile IDownloadZipPriority priorityGetter;
    /**
     * Called with an entry's name, begin and end once all its linked segments are complete; a
     * throw sets status CHUNK_FILE_ERROR.
     */
    volatile IDownloadZipChunkComplete onZipChunkComplete;
    /**
     * Maps an entry name to the file it should be rebuilt into, or null to keep it out of
     * rebuilding.
     */
    volatile IDownloadZipRebuildFilter zipRebuildFilter;
    /**
     * Called with each output file after ZipRebuildUtil.rebuild has been run for it.
     */
    volatile IDownloadZipRebuildComplete onRebuildComplete;
    /**
     * Run from beforeComplete, and only after a successful, uninterrupted download.
     */
    volatile IDownloadZipFinalCheck onFinalCheck;

    // 校验策略
    private IDownloadZipTaskBuilder.VerifyHashStrategy verifyHashStrategy;
    /**
     * Used by checkZipEntriesIntegrity on every loop: result 1 retires an entry, 2 marks it
     * failed, and any other value leaves it to be checked again.
     */
    private final ZipEntryIntegrityChecker zipEntryIntegrityChecker;

    /**
     * Shared download settings go to DownloadTask; only the zip callbacks and the hash strategy
     * are kept here, and a null strategy makes checkFileHash fall back to the plain whole-file
     * hash.
     */
    public DownloadZipTask(IDownloadTaskBuilder builder, URL url, String urlStr, String resourceId, File tempFile, long segSize,
                              int readBuff, long minSegSize, long downloadBuffMinSize, Long originalFileSize,
                              HashCalcTemplate hashAlgorithm, String hashValue, IDownloadZipTaskBuilder.VerifyHashStrategy verifyHashStrategy,
                              IDownloadQueue queue, String rateLimitWith, int retryMax, long timeout,
                              IDownloadZipPreChunkFilter zipPreChunkFilter, IDownloadZipPreChunkComplete onZipPreChunkComplete, IDownloadZipPriority priorityGetter,
                              IDownloadZipChunkComplete onZipChunkComplete,
                              IDownloadZipRebuildFilter zipRebuildFilter, IDownloadZipRebuildComplete onRebuildComplete,
                              IDownloadCheckHash onCheckHash, IDownloadComplete onComplete, IDownloadFakeInterrupt checkFakeInterrupt,
                              IDownloadProgress onProgress, IDownloadSpeed onSpeed, IDownloadZipFinalCheck onFinalCheck,
                              IDownloadFirstProgress onFirstProgress, IDownloadCrashHandler onCrash) throws FileException {
        super(builder, url, urlStr, resourceId, tempFile, segSize, readBuff, minSegSize, downloadBuffMinSize, originalFileSize,
                hashAlgorithm, hashValue, queue, rateLimitWith, retryMax, timeout,
                onCheckHash, onComplete, checkFakeInterrupt, onProgress, onSpeed, onFirstProgress, onCrash);

        this.zipPreChunkFilter = zipPreChunkFilter;
        this.onZipPreChunkComplete = onZipPreChunkComplete;

        this.priorityGetter = priorityGetter;
        this.onZipChunkComplete = onZipChunkComplete;
        this.zipRebuildFilter = zipRebuildFilter;
        this.onRebuildComplete = onRebuildComplete;
        this.onFinalCheck = onFinalCheck;
        this.verifyHashStrategy = verifyHashStrategy;
        // A new checker is built per task, and replaceFrom does not take it over.
        this.zipEntryIntegrityChecker = new ZipEntryIntegrityChecker();
    }

    // 对指定的 文件进行 entry 完整性检查
    private void checkZipEntriesIntegrity(@NonNull RandomAccessFile stf) throws __ErrorCodeException__{
        // Under strict mode (ZipEntryCheckOnly) the first failing or crashing entry ends the pass
        // with an exception; other strategies only collect failures for checkFileHash to act on
        // later.
        synchronized (integrityCheckFiles) {
            Iterator<SimZipLocalFilePair> it = integrityCheckFiles.iterator();
            while (it.hasNext()) {
                SimZipLocalFilePair pair = it.next();
                int checkResult;
                try {
                    checkResult = zipEntryIntegrityChecker.check(stf, pair);
                } catch (Throwable oops) {
                    if (verifyHashStrategy == IDownloadZipTaskBuilder.VerifyHashStrategy.ZipEntryCheckOnly) {
                        // downloaded is set to 0 on every linked segment before the throw, so the
                        // error leaves that entry with no recorded bytes.
                        pair.resetDownloaded(); // 重置下载状态
                        throw new ZipEntryIntegrityCheckException("ZipEntry integrity check error for " + pair.file.fileName, oops, ERROR_CODE);
                    } else {
                        // otherwise report to crashHandler and stop checking
                        crashHandler.onCatch("ZipEntryCheckCrash", oops);
                        // break ends only this pass; the pair that crashed stays listed and is
                        // tried again on the next onLoop.
                        break;
                    }
                }
                // Result 1 retires the entry, 2 is a failure, and any other value keeps the entry
                // for the next pass.
                if (checkResult == 1) {
                    // 检查完毕的要移除掉
                    it.remove();
                } else if (checkResult == 2) {
                    if (verifyHashStrategy == IDownloadZipTaskBuilder.VerifyHashStrategy.ZipEntryCheckOnly) {
                        pair.resetDownloaded(); // 重置下载状态
                        throw new ZipEntryIntegrityCheckException("ZipEntry integrity check failed for " + pair.file.fileName, ERROR_CODE);
                    } else {
                        // Failed pairs are not removed, so they are rechecked each loop; the set
                        // makes repeated failures of one entry count once.
                        synchronized (integrityCheckFailFiles) {
                            integrityCheckFailFiles.add(pair);
                        }
                    }
                }
            }
        }

    }

    /**
     * Runs for FullLibFileHashAndZipEntryCheck: with no failed entries, or with a partial library,
     * no whole-file hash is computed at all.
     */
    private void fullLibFileHashAndZipEntryCheck(@NonNull DownloadInfo info) throws ZipEntryIntegrityCheckException {
        // ZipEntry Integrity check
        if (integrityCheckFailFiles.isEmpty()) {
            Logger.instance.verbose("<h4xd6d> No corrupted entries, skip hash check");
            return;
        }
        // Names are captured before hashing, so the same list of at most 100 goes into both the
        // log and the exception.
        String failNames = getZipEntryIntegrityCheckFailNames(integrityCheckFailFiles, 100);
        if (!isFullLib) {
            Logger.instance.verbose("<h4xd6d> Not full lib, skip hash check, corrupted entries:%s", failNames);
            return;
        }
        try {
            // Hash whole lib
            super.checkFileHash(info);
            // A matching hash with flagged entries is only logged, and the download still
            // succeeds.
            if (!integrityCheckFailFiles.isEmpty()) {
                Logger.instance.verbose("<h4xd6d> Hash check OK, but some files corrupted, corrupted entries:%s", failNames);
            }
        } catch (__ErrorCodeException__ e) {
            // Reset status & redownload corrupted files
            synchronized (integrityCheckFailFiles) {
                // On a hash mismatch only the segments of the flagged entries are zeroed, not the
                // whole file, before the error is raised.
                for (SimZipLocalFilePair pair : integrityCheckFailFiles) {
                    pair.resetDownloaded();
                }
            }
            String message = String.format(Locale.ROOT, "corrupted entries:%s", failNames);
            // The base hash error is kept as the cause.
            throw new ZipEntryIntegrityCheckException(message, e, ERROR_CODE);
        }
    }

    // names of at most maxCount entries, one per line
    private static String getZipEntryIntegrityCheckFailNames(Collection<SimZipLocalFilePair> pairs, int maxCount) {
        // Empty input gives an empty string. The post-increment test lets exactly maxCount names
        // through: with 100, the 101st pair makes count++ read 100 and breaks.
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for (SimZipLocalFilePair pair : pairs) {
            if (count++ >= maxCount) {
                break;
            }
            builder.append(pair.file.fileName);
            builder.append("\n");
        }
        return builder.toString();
    }

    // 计算 zip 的信息
    private DownloadZipInfo getByEndInfo(@NonNull RandomAccessFile stf) throws InterruptException {
        // Three attempts: failures sleep with arguments 8, 12 and 16, and after the third a
        // recursive call with no attempts left returns null.
        return getByEndInfo(stf, 3, 3, 0);
    }

    /**
     * fSize carries the last known size into retries but is overwritten from the response headers
     * on each attempt. Only a thrown __ErrorCodeException__ leads to a retry; a missing or
     * unparsable central directory falls through to the final null at once.
     */
    private DownloadZipInfo getByEndInfo(@NonNull RandomAccessFile stf,
                                         int maxRetry, int retryTimes, long fSize) throws InterruptException {
        // remainTimes is the number of attempts left after this one; a call with retryTimes 0
        // gives -1 and returns null.
        int remainTimes = retryTimes - 1;
        if (remainTimes < 0) return null;
        //remainTimes 从 2 开始
        try {
            // A plain request with timeout 8000 is made first, only to learn the total size from
            // its headers.
            final URLConnection conn = openUrl(8_000);
            int code = response(conn);
            if (code != HttpURLConnection.HTTP_OK) {
                throw new ResponseErrorException("response code error code:" + code, ERROR_CODE, code);
            }

            // For a FileURLConnection the length comes straight from it; otherwise the
            // content-length header is parsed, and if it is missing or not a number the platform
            // getter is used, the int version below API 24.
            if (conn instanceof FileURLConnection) {
                fSize = ((FileURLConnection) conn).getContentLengthLong();
            } else {
                try {
                    fSize = Long.parseLong(conn.getHeaderField("content-length"));
                }catch (Exception e){
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                        //noinspection deprecation
                        fSize = conn.getContentLength();
                    }else {
                        fSize = conn.getContentLengthLong();
                    }
                }
            }

            Logger.instance.info("<h4xd6d> real file size %s", fSize);

            // 8000 ~ 12000
            double fSizeRate = fSize / 2_147_483_647.0;
            // The timeout grows linearly with size, from 8000 for an empty file to 12000 at 2^31-1
            // bytes; a 1 GiB file gives about 10000.
            final long secondTimeout = (long) ((fSizeRate * 4_000) + 8_000);

            // fetch the tail first: it holds the encode key (if any) and usually the central directory
            final long totalBytes = Math.min(FIRST_END_SEG_SIZE, fSize / 2);
            // The tail is at most 637,952 bytes and never more than half the file: a
            // 10,000,000-byte file gives begin 9,362,048, and a 1,000,000-byte file fetches its
            // last 500,000.
            final long begin = fSize - totalBytes;
            // Copied into a final local for the anonymous FillCache, since fSize is reassigned
            // later.
            final long realFileSize = fSize;

            FillCache r = new FillCache() {
                @Override
                public URLConnection build() throws NetException, InterruptException {
                    // The multiplier falls from 2 when retry is 0 to 1 when retry equals retryMax,
                    // so a secondTimeout of 10000 becomes 20000 on the first try.
                    int newTimeout = (int) ((double) secondTimeout * ((double) (retryMax - retry) / (double) retryMax + 1));
                    URLConnection conn = openUrl(newTimeout);
                    // Adding bytesComplete to the start lets a rebuilt connection resume where the
                    // last one stopped instead of refetching the tail; the end is always the last
                    // byte.
                    String rangeVal = "bytes=" + (begin + bytesComplete) + "-" + (realFileSize - 1);
                    Logger.instance.info("<h4xd6d> first range: %s \nlength %s \nreal timeout %s \ncomplete %s \nretry %s", rangeVal, realFileSize - begin + (long) bytesComplete, newTimeout, bytesComplete, retry);
                    conn.setRequestProperty("Range", rangeVal);
                    return conn;
                }
            };
            URLConnection c = r.build();

            // Receives the trailing key from parseEncode only when the file is encoded; the same
            // array then goes to initZipFrom.
            final byte[] checkIsEncode = new byte[DECODE_KEY_SIZE];
            code = response(c);

            // Share of init progress given to the tail fetch: 1 minus the size ratio, clamped to
            // [0, 1], with the rest left for the central-directory gap; a 1 GiB file gets about
            // 0.5 for each.
            double initProgressRate = 1.0 - fSizeRate;
            if (initProgressRate < 0) initProgressRate = 0;
            if (initProgressRate > 1) initProgressRate = 1;
            final double initRate = initProgressRate;

            // Only 206 Partial Content is accepted; a 200 would mean the server ignored the Range
            // header, and it is raised as a NetException.
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                // supported ranges
                Logger.instance.info("<h4xd6d> first fill: begin %s end seg size %s", (long) begin, (long) totalBytes);
                // The tail is written raw with DO_NOT_DECODE because whether it is encoded is only
                // known once it is on disk.
                fill(stf, begin, totalBytes, c,
                        (timestamp, buff) -> reportInitProgress(r, totalBytes, initRate, timestamp, buff),
                        DO_NOT_DECODE, r);
            } else {
                throw new NetException("request " + url + " with response code " + code, ERROR_CODE);
            }

            try {
                // parseEncode decodes the fetched tail in place and shrinks fSize by the key and
                // magic length, so every later offset refers to the plain zip.
                if (ZipParserUtil.isEncode(stf, fSize)) {
                    fSize = parseEncode(stf, fSize, checkIsEncode, begin);
                    Logger.instance.info("<h4xd6d> parseEncode fSize %s %s", fSize, begin);
                }
            } catch (IOException e) {
                throw new FileException("check is encode failed from: " + urlStr, ERROR_CODE);
            }

            Logger.instance.info("<h4xd6d> set fSize: %s", fSize);
            // Stores the decoded size; beforeDownload reads this value to find the central
            // directory again in the temp file.
            fileSize.set(fSize);

            // The search window is recomputed from the decoded fSize, so it can be slightly
            // smaller than the fetched tail when a key was stripped.
            Seg centralDir = ZipParserUtil.getCentralDirectoryRangeSeg(stf, fSize, Math.min(FIRST_END_SEG_SIZE, fSize / 2));
            if (centralDir != null) {
                Logger.instance.info("<h4xd6d> %s central dir %s", urlStr, centralDir);
                // When the directory starts before the fetched tail, the missing bytes
                // [centralDir.begin, begin) are fetched with a second range request.
                if (centralDir.begin < begin) {
                    FillCache r2 = new FillCache() {
                        @Override
                        public URLConnection build() throws NetException, InterruptException {
                            int newTimeout = (int) ((double) secondTimeout * ((double) (retryMax - retry) / (double) retryMax + 1));
                            URLConnection conn = openUrl(newTimeout);
                            // The range ends at begin - 1, so it meets the tail exactly with no
                            // overlap.
                            String rangeVal = "bytes=" + (centralDir.begin + bytesComplete) + "-" + (begin - 1);
                            final long rangeBytes = begin - centralDir.begin;
                            Logger.instance.info("<h4xd6d> guess miss range: %s \nlength %s \nreal timeout %s \ncomplete %s \nretry %s", rangeVal, (rangeBytes + (long) bytesComplete), newTimeout, bytesComplete, retry);
                            conn.setRequestProperty("Range", rangeVal);
                            return conn;
                        }
                    };
                    // 中心元素在此区间之前
                    URLConnection cd = r2.build();
                    int code2 = response(cd);
                    // Unlike the tail, this gap is written through DECODER, which parseEncode has
                    // already switched to the key XOR if the file was encoded; its progress
                    // continues from initRate up to 1.
                    if (code2 == HttpURLConnection.HTTP_PARTIAL) {
                        // supported ranges
                        fill(stf, centralDir.begin, begin - centralDir.begin, cd,
                                (timestamp, buff) -> reportRangeProgress(initRate, r2,
                                        begin - centralDir.begin, 1.0 - initRate, timestamp, buff),
                                DECODER, r2);
                    } else {
                        throw new NetException("request " + url + " with response code " + code2, ERROR_CODE);
                    }
                }
                // Parsing comes only after both fills, so the whole directory is on disk.
                List<SimZipLocalFile> localFiles = ZipParserUtil.parseCentralDir(stf, centralDir);
                if (localFiles != null) {
                    Logger.instance.info("<h4xd6d> all local files size %s", localFiles.size());
                    // The base offset passed in is the lower of the directory start and the tail
                    // start, the first byte already fetched.
                    return DownloadZipInfo.initZipFrom(localFiles, zipPreChunkFilter, onZipPreChunkComplete,
                            priorityGetter, urlStr, resourceId, checkIsEncode,
                            Math.min(centralDir.begin /*in zip*/, begin /*in file*/), fSize, segSize)
                            .initFile(stf, fSize, false);
                } else Logger.instance.warn("<h4xd6d> parse central dir with null result, file size %s begin %s", fSize, begin);
            } else {
                Logger.instance.warn("<h4xd6d> parse end with null seg, file size %s begin %s size %s", fSize, begin, fSize - begin);
            }

        } catch (__ErrorCodeException__ chance) {
            // Keeps the first error: compareAndSet succeeds only while no error is stored, and the
            // loop exits as soon as one is present either way.
            AtomicReference<Throwable> pendingException = this.pendingException;
            for (; ; ) {
                if (pendingException.compareAndSet(null, chance)) break;
                if (pendingException.get() != null) break;
            }
            checkInterrupt(chance);
            Logger.instance.error(chance, "<h4xd6d>");
            // Backoff grows per attempt: (3 + 1 - 2) * 4 = 8 after the first failure, then 12 and
            // 16.
            sleep((maxRetry + 1 - remainTimes) * 4);
            // The open connection is dropped before the recursive retry opens new ones.
            disconnect(true);
            return getByEndInfo(stf, maxRetry, remainTimes, fSize);
        }
        return null;
    }



    @Override
    public DownloadZipInfo prepareDownloadInfo(RandomAccessFile stf) throws InterruptException{
        // Fresh downloads take their zip layout from the remote tail rather than from the temp
        // file; a null result is passed through.
        return getByEndInfo(stf);
    }


    @Override
    public DownloadZipInfo tryGetDownloadInfoFromLocalFile(File f, RandomAccessFile stf){
        // Restoring from an existing temp file also restores decoding: a non-empty stored secret
        // key installs an XOR decoder with it, otherwise DECODER keeps its current value.
        DownloadZipInfo downloadZipInfo = DownloadZipInfo.tryGetFrom(f, stf);
        if (downloadZipInfo != null) {
            if(downloadZipInfo.secretKey != null && downloadZipInfo.secretKey.length > 0){
                DECODER = (size, dst, offset) -> xorWithSecretKey(downloadZipInfo, size, dst, offset);
            }
        }
        return downloadZipInfo;
    }

    /**
     * Orders segments by ascending begin; equal begins compare as equal, so the stable
     * Collections.sort keeps them in their link order.
     */
    static int compareSegsByBegin(DownloadInfo.SegInfo a, DownloadInfo.SegInfo b) {
        if (a.begin < b.begin) return -1;
        if (a.begin == b.begin) return 0;
        return 1;
    }

    /**
     * Runs on the async executor after a rebuild; the count behind extension progress grows only
     * when the callback returns normally.
     */
    void runRebuildComplete(@NonNull final RebuildCheckFilesChunksInfo removed) {
        try {
            Logger.instance.info("<h4xd6d> i'm rebuilding %s", (Object) removed.outputFile);
            onRebuildComplete.on(removed.outputFile);
            rebuildCompleteCount.incrementAndGet();
        } catch (Throwable chance) {
            Logger.instance.error(chance, "<h4xd6d>");

            // An interrupted task keeps its INTERRUPT status; otherwise the first error is stored
            // and status becomes REBUILD_TASK_ERROR.
            if (status != Status.INTERRUPT) {
                AtomicReference<Throwable> pendingException = this.pendingException;
                for (; ; ) {
                    if (pendingException.compareAndSet(null, chance)) break;
                    if (pendingException.get() != null) {
                        break;
                    }
                }
                status = Status.REBUILD_TASK_ERROR;
            }
        }
    }

    /**
     * Follows the same pattern as runRebuildComplete for entry callbacks: a throw sets
     * CHUNK_FILE_ERROR unless the task is interrupted, and the chunk is not counted.
     */
    void runChunkComplete(@NonNull SimZipLocalFilePair localPair) {
        try {
            onZipChunkComplete.on(localPair.file.fileName, localPair.file.begin, localPair.file.end);
            chunkCompleteCount.incrementAndGet();
        } catch (Throwable chance) {
            Logger.instance.error(chance, "<h4xd6d>");
            if (status != Status.INTERRUPT) {
                AtomicReference<Throwable> pendingException = this.pendingException;
                for (; ; ) {
                    if (pendingException.compareAndSet(null, chance)) break;
                    if (pendingException.get() != null) break;
                }
                status = Status.CHUNK_FILE_ERROR;
            }
        }
    }

    // xor with the repeating encode key, starting at the given file offset
    static void xorWithEncodeKey(@NonNull byte[] encodeKey, int size,
                                         @NonNull byte[] dst, long offset) {
        // The key index comes from the absolute file offset, not the buffer index, so blocks can
        // be decoded separately: with a 64-byte key, offset 130 and i 0 use key[2].
        for (int i = 0; i < size; ++i) {
            dst[i] = (byte) (dst[i] ^ encodeKey[(int) ((offset + i) % encodeKey.length)]);
        }
    }

    // 解密缓存
    static void xorWithSecretKey(@NonNull DownloadZipInfo downloadZipInfo, int size,
                                         @NonNull byte[] dst, long offset) {
        // Same XOR as xorWithEncodeKey, but with the key stored in a DownloadZipInfo restored from
        // a local file.
        for (int i = 0; i < size; ++i) {
            dst[i] = (byte) (dst[i] ^ downloadZipInfo.secretKey[(int) ((offset + i) % downloadZipInfo.secretKey.length)]);
        }
    }

    // 解密元素
    private long parseEncode(@NonNull RandomAccessFile stf, long fSize, @NonNull byte[] secretKey, long begin) throws IOException {
        // The key sits just before the trailing magic: for a 64-byte key and file size S it is
        // read from S - ENCODE_MAGIC.length - 64, and everything from begin up to that point is
        // XORed in place.
        long orderPosEnd = fSize - ZipParserUtil.ENCODE_MAGIC.length - secretKey.length;
        stf.seek(orderPosEnd);
        stf.read(secretKey);

        IMappedByteBuffer src = null;
        IMappedByteBuffer dst = null;

        long offset = begin;
        byte[] tmp = new byte[32 * 1024];

        try {
            // Two mappings of the same range act as separate read and write cursors, so each 32
            // KiB block is decoded and written back over itself.
            src = IOUtil.map(stf, begin, orderPosEnd - begin);
            dst = IOUtil.map(stf, begin, orderPosEnd - begin);

            do {
                int pos = src.position();
                src.get(tmp, 0, Math.min(src.remaining(), tmp.length));
                // The bytes actually taken are measured from the position change, which covers a
                // last block shorter than tmp.
                int read2 = src.position() - pos;
                xorWithEncodeKey(secretKey, read2, tmp, offset);
                // offset tracks the absolute position so the key index stays aligned with the
                // data.
                offset += read2;
                dst.put(tmp, 0, read2);

            } while (src.remaining() > 0);

        } finally {
            // Both mappings are released even if decoding throws.
            IOUtil.release(src);
            IOUtil.release(dst);
        }
        // Later writes, such as the central-directory gap, go through this decoder with the same
        // key.
        DECODER = (size, buff, position) -> xorWithEncodeKey(secretKey, size, buff, position);
        // Truncating drops the key and magic, so the temp file ends where the plain zip ends and
        // the returned length is the decoded size.
        stf.setLength(orderPosEnd);
        return stf.length();
    }

    /**
     * Links one central-directory entry to the download segments that overlap its byte range.
     */
    public static class SimZipLocalFilePair {

        /**
         * Filled in beforeDownload and sorted by begin when the entry is integrity-checked.
         */
        List<DownloadInfo.SegInfo> link = new ArrayList<>();
        SimZipLocalFile file;

        public SimZipLocalFilePair(SimZipLocalFile file) {
            this.file = file;
        }

        /**
         * Zeroes downloaded on every linked segment, including segments that also hold bytes of
         * neighbouring entries.
         */
        public void resetDownloaded() {
            for (DownloadInfo.SegInfo seg : link) {
                seg.downloaded.set(0);
            }
        }
    }

    /**
     * One rebuild output: the entry names to write into it and every segment they overlap; onLoop
     * rebuilds it once all those segments are complete.
     */
    public static class RebuildCheckFilesChunksInfo {

        Set<String> names = new HashSet<>();
        /**
         * May list a segment more than once when several entries of the same output overlap it;
         * the completion check only reads it.
         */
        List<DownloadInfo.SegInfo> link = new ArrayList<>();
        File outputFile;

        public RebuildCheckFilesChunksInfo(File outputFile) {
            this.outputFile = outputFile;
        }

    }

    // 校验元素
    private boolean isEnabledZipEntryIntegrityCheck() {
        // Entry checks run for ZipEntryCheckOnly and FullLibFileHashAndZipEntryCheck, never for
        // FullLibFileHashOnly or a null strategy.
        return verifyHashStrategy != null && (verifyHashStrategy == IDownloadZipTaskBuilder.VerifyHashStrategy.ZipEntryCheckOnly ||
                                              verifyHashStrategy == IDownloadZipTaskBuilder.VerifyHashStrategy.FullLibFileHashAndZipEntryCheck);
    }

    // for first
    boolean reportInitProgress(FillCache r,
                                       long totalBytes, double rate, int timestamp,
                                       @NonNull byte[] buff) {
        // Scales tail progress into [0, rate]: half the tail done with rate 0.5 reports 0.25.
        // Always returns false.
        progress.setPercent(DownloadProgress.Type.INIT, (((double) r.bytesComplete) / (double) totalBytes) * rate);
        return false;
    }

    // for guess miss
    private boolean reportRangeProgress(double r,
                                        FillCache r2,
                                        long totalBytes2, double rate2,
                                        int timestamp,
                                        @NonNull byte[] buff) {
        // Gap progress continues from r: with r 0.5 and rate2 0.5, a finished gap reports 1.0.
        // Always returns false.
        progress.setPercent(DownloadProgress.Type.INIT, (((double) r2.bytesComplete) / (double) totalBytes2) * rate2 + r);
        return false;
    }

    @Override
    public void beforeComplete(boolean success, boolean isInterrupt, Throwable chance, long id) {
        // The final check runs only when the task succeeded without being interrupted.
        if(success && !isInterrupt){
            onFinalCheck.check();
        }
    }

    /**
     * Resets per-run check state and re-reads the central directory from the temp file, so
     * localFiles describes what prepareDownloadInfo fetched or what was restored from disk.
     */
    @Override
    public void beforeDownload(@NonNull DownloadInfo info, @NonNull RandomAccessFile stf) throws ParseZipEndException {
        integrityCheckFiles.clear();
        integrityCheckFailFiles.clear();
        isFullLib = true;
        final long fileLengthSnapshot = this.fileSize.get();
        List<SimZipLocalFile> localFiles = ZipParserUtil.parseCentralDir(stf, ZipParserUtil.getCentralDirectoryRangeSeg(stf, fileLengthSnapshot, Math.min(FIRST_END_SEG_SIZE, fileLengthSnapshot / 2)));
        // A directory that cannot be found or parsed aborts the download.
        if (localFiles == null) throw new ParseZipEndException(tempFile.toString(), ERROR_CODE);

        synchronized (checkFiles) {

            // Pre names are collected first and handed over in one call before any entry is
            // linked.
            Set<String> pre = new HashSet<>();
            for (SimZipLocalFile localFile : localFiles) {
                if (zipPreChunkFilter.isPre(localFile.fileName)) {
                    pre.add(localFile.fileName);
                }
            }
            onZipPreChunkComplete.handle(pre);

            for (SimZipLocalFile localFile : localFiles) {
                SimZipLocalFilePair value = new SimZipLocalFilePair(localFile);

                // Half-open overlap test: segment [0, 100) and entry [100, 200) do not overlap
                // because 100 > 100 is false, while [50, 150) does.
                for (DownloadInfo.SegInfo seg : info.segments) {
                    // [begin, end)
                    if (seg.begin < localFile.end &&
                            seg.end > localFile.begin) {
                        value.link.add(seg);
                    }
                }
                // Priority decides membership: val 0 goes only into integrityCheckFiles when
                // checking is on, val 2 into both lists, val -1 into neither and marks the library
                // partial.
                int val = priorityGetter.get(localFile.fileName);
                if (isEnabledZipEntryIntegrityCheck() && val >= 0) {
                    // Sorted by begin so the checker sees the entry's segments in file order.
                    Collections.sort(value.link, CHECKING_FILE_SEG_COMPARATOR);
                    integrityCheckFiles.add(value);
                }
                if (val > 0) {
                    checkFiles.add(value);
                }
                if (val < 0) {
                    isFullLib = false;
                }
            }
            // For example, 3 entries with positive priority add 300 to the extension weight.
            progressExtentWeight += progressPieceOfChunkFile * checkFiles.size();
        }

        // rebuild file 由客户端的 filter 控制

        synchronized (rebuildFiles) {

            for (SimZipLocalFile localFile : localFiles) {
                // Entries mapped to the same absolute path are grouped into one output, so one
                // rebuild can combine several entries.
                File rebuildContainer = zipRebuildFilter.saveTo(localFile.fileName);
                if (rebuildContainer != null) {
                    // 需要进行重建
                    Logger.instance.info("<h4xd6d> i'll rebuild for %s %s", localFile.fileName, (Object) rebuildContainer);
                    final String localFilePath = rebuildContainer.getAbsolutePath();
                    // The first entry for a path creates its group; later ones add their names and
                    // segments.
                    if (!rebuildFiles.containsKey(localFilePath)) {
                        rebuildFiles.put(localFilePath, new RebuildCheckFilesChunksInfo(rebuildContainer));
                    }
                    RebuildCheckFilesChunksInfo value = rebuildFiles.get(localFilePath);
                    if (value != null) {
                        value.names.add(localFile.fileName);

                        for (DownloadInfo.SegInfo seg : info.segments) {
                            // [begin, end)
                            if (seg.begin < localFile.end &&
                                    seg.end > localFile.begin) {
                                value.link.add(seg);
                            }
                        }
                    }
                }
            }

            // Each distinct output adds 1000, so 2 outputs and 3 chunk entries give a weight of
            // 2300.
            progressExtentWeight += progressPieceOfRebuildFile * rebuildFiles.size();

        }

    }

    @Override
    public void checkFileHash(DownloadInfo info) throws __ErrorCodeException__ {
        Logger.instance.debug("<h4xd6d> checkFileHash %s strategy:%s corrupted entries count %s isFullLib:%s",
                tempFile, verifyHashStrategy, integrityCheckFailFiles.size(), isFullLib);
        // A null strategy means the plain whole-file hash of DownloadTask.
        if(verifyHashStrategy == null){
            super.checkFileHash(info);
            return;
        }
        switch (verifyHashStrategy){
            // ZipEntryCheckOnly skips the whole-file hash; its failures were already thrown during
            // onLoop.
            case ZipEntryCheckOnly:
                break;
            // Hashes only when no entry had a negative priority, and rewraps a hash error as
            // ZipEntryIntegrityCheckException.
            case FullLibFileHashOnly:
                try {
                    if (isFullLib) {
                        super.checkFileHash(info);
                    } else Logger.instance.verbose("<h4xd6d> Not full lib, skip hash check");
                } catch (__ErrorCodeException__ e){
                    throw new ZipEntryIntegrityCheckException(e, ERROR_CODE);
                }
                break;
            case FullLibFileHashAndZipEntryCheck:
                fullLibFileHashAndZipEntryCheck(info);
                break;
        }
    }

    @Override
    public IDecodeInputStreamBuff getDecodeHandler() {
        // Returns DO_NOT_DECODE until parseEncode or a restored secret key replaces it.
        return DECODER;
    }

    /**
     * Runs once per download loop: entry checks, then the base loop, then rebuild and chunk
     * dispatch. Each finished rebuild or chunk is removed from its collection, so its callback
     * fires once.
     */
    @Override
    public void onLoop(long downloadSpeed, long fileSize, int percent, DownloadInfo downloadInfo, RandomAccessFile stf)
            throws __ErrorCodeException__{
        // Anything but a DownloadZipInfo skips all zip work; a non-null other type is only logged.
        boolean hasZipInfo = downloadInfo instanceof DownloadZipInfo;
        if(hasZipInfo && isEnabledZipEntryIntegrityCheck()){
            // Checking comes before super.onLoop, so a strict failure throws before the base loop
            // runs this round.
            checkZipEntriesIntegrity(stf);
        }
        super.onLoop(downloadSpeed, fileSize, percent, downloadInfo, stf);
        if (hasZipInfo) {

            synchronized (rebuildFiles) {
                Iterator<Map.Entry<String, RebuildCheckFilesChunksInfo>> it = rebuildFiles.entrySet().iterator();
                while (it.hasNext()) {
                    RebuildCheckFilesChunksInfo value = it.next().getValue();

                    // An output is ready only when every linked segment is complete; one with no
                    // linked segments counts as complete at once.
                    boolean complete = true;
                    for (DownloadInfo.SegInfo seg : value.link) {
                        if (!seg.isComplete()) {
                            complete = false;
                            break;
                        }
                    }
                    if (complete) {
                        // Disk space is checked before the rebuilt file is written.
                        checkDiskStorageEnough("all complete rebuild before");

                        try {

                            // Called synchronously while holding the rebuildFiles lock; an
                            // IOException becomes ZipRebuildingException with the names and output
                            // in its message.
                            ZipRebuildUtil.rebuild(tempFile, downloadInfo.baseFileSize, value.names, value.outputFile);

                        } catch (IOException e) {
                            throw new ZipRebuildingException("rebuild failed for "
                                    + tempFile + ": " + value.names + " -> " + value.outputFile, e, ERROR_CODE);
                        }
                        // The user callback runs asynchronously, so its count and any error show
                        // up in later loops.
                        asyncExec(() -> runRebuildComplete(value));
                        // Removing the group after dispatch keeps the output from being rebuilt
                        // again.
                        it.remove();
                    }
                }
            }

            synchronized (checkFiles) {
                Iterator<SimZipLocalFilePair> it = checkFiles.iterator();
                while (it.hasNext()) {
                    SimZipLocalFilePair value = it.next();

                    boolean complete = true;
                    for (DownloadInfo.SegInfo seg : value.link) {
                        if (!seg.isComplete()) {
                            complete = false;
                            break;
                        }
                    }
                    if (complete) {
                        // Chunk callbacks pass the same disk check before being dispatched.
                        checkDiskStorageEnough("all complete rebuild before");
                        asyncExec(() -> runChunkComplete(value));
                        it.remove();
                    }
                }
            }

            // Example: with weight 1300, two chunks done and no rebuilds give 200 / 1300, about
            // 0.15.
            long completeProgress = 0L;
            completeProgress += chunkCompleteCount.get() * progressPieceOfChunkFile;
            completeProgress += rebuildCompleteCount.get() * progressPieceOfRebuildFile;

            progress.setPercent(DownloadProgress.Type.EXT, completeProgress / (double) progressExtentWeight);
        } else if(downloadInfo != null) {
            Logger.instance.warn("<h4xd6d> info type not correct");
        }
    }

    @Override
    public void replaceFrom(DownloadTask replaceWith) {
        // A null replacement leaves the task unchanged.
        if(replaceWith == null)return;
        super.replaceFrom(replaceWith);
        // Only callbacks and the hash strategy are taken over; the check lists, counters, checker
        // and DECODER stay with this task.
        if(replaceWith instanceof DownloadZipTask){
            final DownloadZipTask downloadZipTask = (DownloadZipTask) replaceWith;
            this.zipPreChunkFilter = downloadZipTask.zipPreChunkFilter;
            this.onZipPreChunkComplete = downloadZipTask.onZipPreChunkComplete;
            this.priorityGetter = downloadZipTask.priorityGetter;
            this.onZipChunkComplete = downloadZipTask.onZipChunkComplete;
            this.zipRebuildFilter = downloadZipTask.zipRebuildFilter;
            this.onRebuildComplete = downloadZipTask.onRebuildComplete;
            this.onFinalCheck = downloadZipTask.onFinalCheck;
            this.verifyHashStrategy = downloadZipTask.verifyHashStrategy;
        }
    }

    /**
     * Adds nothing to DownloadZipTaskBuilder.
     */
    public static class Builder extends DownloadZipTaskBuilder{

    }

}
