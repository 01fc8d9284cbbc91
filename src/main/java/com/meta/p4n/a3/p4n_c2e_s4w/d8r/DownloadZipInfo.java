/*
 * Turns a zip archive's parsed entry list into a download plan: a list of byte-range segments,
 * ordered by priority, that the base download machinery then fills. Entries are first turned into
 * prioritized ranges, sorted by start offset, merged where touching ranges share a priority,
 * clipped at a segment end, split into chunks of about segSize, and finally re-sorted so higher
 * priorities come first. The target-library path also fetches a key from the end of the remote
 * file over HTTP range requests and reuses a local partial file, renaming it before the plan is
 * attached to it. Both builders fill the same fields: segments, url, resourceId, baseFileSize and
 * secretKey.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import android.os.Build;

import com.meta.p4n.a3.p4n_c2e_s4w.b2e.IOUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.Seg;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.zip.SimZipLocalFile;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.zip.ZipParserUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.BytesException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.FileException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.ResponseErrorException;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipPreChunkComplete;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipPreChunkFilter;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadZipPriority;
import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.utils.ApkFilter;
import timber.log.Timber;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Zip-specific DownloadInfo whose segments carry a priority; its instances come from the static
 * builders or from tryGetFrom.
 */
public class DownloadZipInfo extends DownloadInfo {

    /**
     * Orders higher priorities first; used for the final chunk list of the target-library plan.
     */
    static int comparePriorityDescTarget(PrioritySegInfo o1, PrioritySegInfo o2) {
        return PrioritySegInfo.getPriority(o2) - PrioritySegInfo.getPriority(o1);
    }

    /**
     * Orders by start offset so that the merge pass only has to compare neighbours.
     */
    static int compareBeginFrom(PrioritySegInfo o1, PrioritySegInfo o2) {
        return Long.compare(o1.begin, o2.begin);
    }

    static int compareBeginTarget(PrioritySegInfo o1, PrioritySegInfo o2) {
        return Long.compare(o1.begin, o2.begin);
    }

    static int comparePriorityDescFrom(PrioritySegInfo o1, PrioritySegInfo o2) {
        return PrioritySegInfo.getPriority(o2) - PrioritySegInfo.getPriority(o1);
    }

    /**
     * Reads the trailer of the remote file (magic plus key) with a Range request and returns the
     * key bytes, or null once the attempts run out. Each call decrements retry first, so a first
     * call with retry 3 allows three attempts before the fourth call returns null. A failed
     * attempt sleeps (returnFlag + 1 - retry) * 4 ms and then recurses: with returnFlag 3 that is
     * 8, 12 and 16 ms.
     */
    private static byte[] getDecodeKeyByRemote(String url, int retry, int returnFlag) {
        byte[] decodeKey = null;
        if (--retry < 0) {
            return decodeKey;
        }
        HttpURLConnection urlConnection0 = null;
        HttpURLConnection urlConnection1 = null;
        InputStream os = null;
        try {
            // The first request only learns the total length, which is needed to compute where the
            // trailer starts.
            urlConnection0 = openUrl(url);
            final int response = response(urlConnection0);
            if (response == HttpURLConnection.HTTP_OK) {
                String contentLength = urlConnection0.getHeaderField("content-length");
                long fileLength;
                try {
                    fileLength = Long.parseLong(contentLength);
                } catch (Exception e) {
                    // header missing or malformed: fall back to the connection's own length
                    if (Build.VERSION.SDK_INT < 24) {
                        fileLength = urlConnection0.getContentLength();
                    } else {
                        fileLength = urlConnection0.getContentLengthLong();
                    }
                }
                Timber.v("<h4xd6d> getDecodeKeyByRemote real file size %s", fileLength);
                // For example, a 1000-byte file with a 48-byte trailer gives start0 952 and the
                // range "bytes=952-999", which is exactly buffer.length bytes.
                long start0 = fileLength - DownloadZipTask.DECODE_KEY_SIZE - ZipParserUtil.ENCODE_MAGIC.length;
                urlConnection1 = openUrl(url);
                final StringBuilder builder = new StringBuilder("bytes=").append(start0).append('-').append(fileLength - 1);
                Timber.v("<h4xd6d> first range: %s \nlength %s \n \nretry %s", builder.toString(), (fileLength - start0), retry);
                urlConnection1.setRequestProperty("Range", builder.toString());
                byte[] buffer = new byte[ZipParserUtil.ENCODE_MAGIC.length + DownloadZipTask.DECODE_KEY_SIZE];
                decodeKey = new byte[DownloadZipTask.DECODE_KEY_SIZE];
                int rc = response(urlConnection1);
                // Anything but 206 means the server ignored the range; the exception is caught
                // below and leads to a retry.
                if (rc != HttpURLConnection.HTTP_PARTIAL) {
                    throw new ResponseErrorException("responseCode error " + rc, 3L, rc);
                }
                os = urlConnection1.getInputStream();
                // A single read must fill the whole buffer; a short read counts as a failure and
                // is retried rather than read again.
                int n = os.read(buffer);
                if (n == buffer.length) {
                    // The key is copied only when isEncode accepts the buffer; otherwise the
                    // freshly allocated key array is returned unfilled.
                    if (ZipParserUtil.isEncode(buffer)) {
                        Timber.d("<h4xd6d> getDecodeKeyByRemote isEncode");
                        System.arraycopy(buffer, 0, decodeKey, 0, DownloadZipTask.DECODE_KEY_SIZE);
                    }
                    Timber.d("<h4xd6d> getDecodeKeyByRemote succeed");
                } else {
                    throw new IOException("read buffer error " + n + ", buffer.length " + buffer.length);
                }
            } else if (DownloadTask.REDIRECT_CODES.contains(response)) {
                // A redirect follows Location with the already decremented retry, so redirects use
                // up the same attempt budget.
                decodeKey = getDecodeKeyByRemote(urlConnection0.getHeaderField("Location"), retry, returnFlag);
            } else {
                // error
                throw new ResponseErrorException("response code error code:" + response, 3L, response);
            }
        } catch (IOException | ResponseErrorException e) {
            Timber.e(e, "<h4xd6d> getDecodeKeyByRemote", new Object[0]);
            try {
                Thread.sleep((returnFlag + 1 - retry) * 4L);
            } catch (Throwable throwable) {
            }
            // The result of the retry replaces any key array allocated during the failed attempt,
            // so a caller sees null if every attempt fails.
            decodeKey = getDecodeKeyByRemote(url, retry, returnFlag);
        } finally {
            if (urlConnection0 != null) {
                try {
                    urlConnection0.disconnect();
                } catch (Exception e) {
                }
            }
            if (urlConnection1 != null) {
                try {
                    urlConnection1.disconnect();
                } catch (Exception e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
        }
        return decodeKey;
    }

    /**
     * Builds a plan covering only the zip entries whose names match the ABI, all with priority 1,
     * clipped at segEnd and cut into chunks of about segSize. It returns null when no key can be
     * fetched. baseFileSize is the current length of the local file.
     */
    public static DownloadZipInfo initZipForTargetSo(
            final File file,
            final String abi,
            final List<SimZipLocalFile> simZips,
            final String url,
            final String resourceId,
            final long segEnd,
            final long segSize
    ) {
        byte[] decodeKey = getDecodeKeyByRemote(url, 3, 3);
        if (decodeKey == null) {
            Timber.d("<h4xd6d> initZipForTargetSo decodeKey is null", new Object[0]);
            return null;
        }
        final DownloadZipInfo requireDownloadInfo = new DownloadZipInfo();
        final ArrayList<PrioritySegInfo> priorityInfos = new ArrayList<>();
        for (SimZipLocalFile simZip : simZips) {
            if (ApkFilter.isLibMatchAbi(simZip.fileName, abi)) {
                priorityInfos.add(new PrioritySegInfo(
                        simZip.begin, simZip.end, 1
                ));
            }
        }
        // Sorting by begin is required: the merge loop below only joins a range with the one right
        // before it.
        Collections.sort(priorityInfos, DownloadZipInfo::compareBeginTarget);
        Iterator<PrioritySegInfo> iterator = priorityInfos.iterator();
        PrioritySegInfo segInfo01 = null;
        while (iterator.hasNext()) {
            PrioritySegInfo segInfo0 = iterator.next();
            // Ranges that touch and share a priority are merged. For example [0,100) and [100,250)
            // become [0,250), and the second entry is removed through the iterator.
            if (segInfo01 != null && segInfo01.end == segInfo0.begin && PrioritySegInfo.getPriority(segInfo01) == PrioritySegInfo.getPriority(segInfo0)) {
                segInfo01.end = segInfo0.end;
                iterator.remove();
            } else {
                segInfo01 = segInfo0;
            }
        }
        final ArrayList<PrioritySegInfo> requireSegInfos = new ArrayList<>();
        for (PrioritySegInfo segInfo : priorityInfos) {
            // Ranges at or beyond segEnd are dropped and ranges crossing it are truncated, so
            // nothing past segEnd is planned.
            if (segInfo.begin >= segEnd) {
                continue;
            }
            if (segInfo.end > segEnd) {
                segInfo.end = segEnd;
            }
            long begin = segInfo.begin;
            while (begin < segInfo.end) {
                // The second argument both computes the chunk end and advances begin. Java
                // evaluates arguments left to right, so the first argument still holds the old
                // begin.
                PrioritySegInfo requireSegInfo = new PrioritySegInfo(
                        begin,
                        begin = begin + Math.min(segSize, segInfo.end - begin),
                        PrioritySegInfo.getPriority(segInfo)
                );
                requireSegInfos.add(requireSegInfo);
                // A tail shorter than half a chunk is folded into the current chunk. With segSize
                // 100, [0,240) gives [0,100) and then [100,200); the remaining 40 is under 50, so
                // the last chunk grows to [100,240).
                if (segInfo.end - begin < segSize / 2) {
                    requireSegInfo.end = segInfo.end;
                    break;
                }
            }
        }
        // Collections.sort is stable, and every chunk here has priority 1, so the chunks stay in
        // offset order.
        Collections.sort(requireSegInfos, DownloadZipInfo::comparePriorityDescTarget);

        long size = 0L;
        for (final PrioritySegInfo seg : requireSegInfos) {
            size += (seg.end - seg.begin);
            Timber.v("<h4xd6d> initZipForTargetSo %s", seg);
        }
        Timber.v(
                "<h4xd6d> initZipForTargetSo fileSize:%s, totalDownloadSize:%s, segEnd:%s, segSize:%s, sigInfoSize:%s",
                file.length(), size, segEnd, segSize, requireSegInfos.size()
        );
        requireDownloadInfo.segments.addAll(requireSegInfos);
        requireDownloadInfo.url = url;
        requireDownloadInfo.resourceId = resourceId;
        requireDownloadInfo.baseFileSize = file.length();
        requireDownloadInfo.secretKey = decodeKey;

        return requireDownloadInfo;
    }

    /**
     * Builds a plan for the whole archive, with priorities supplied per entry name. Names that
     * preChunkFilter accepts are collected and passed to downloadZipPreChunkComplete before any
     * segment is built. The secret key and file size come from the caller rather than from the
     * network.
     */
    public static DownloadZipInfo initZipFrom(
            final List<SimZipLocalFile> simZips,
            final IDownloadZipPreChunkFilter preChunkFilter,
            final IDownloadZipPreChunkComplete downloadZipPreChunkComplete,
            final IDownloadZipPriority downloadZipPriority,
            final String url,
            final String resourceId,
            final byte[] secretKey,
            final long segEnd,
            final long fileSize,
            final long segSize
    ) {
        final DownloadZipInfo requireDownloadInfo = new DownloadZipInfo();
        final ArrayList<PrioritySegInfo> priorityInfos = new ArrayList<>();
        final HashSet<String> preChunkFiles = new HashSet<>();

        for (final SimZipLocalFile file : simZips) {
            if (preChunkFilter.isPre(file.fileName)) {
                preChunkFiles.add(file.fileName);
            }
        }
        downloadZipPreChunkComplete.handle(preChunkFiles);

        long minOffset = Long.MAX_VALUE;
        for (SimZipLocalFile simZip : simZips) {
            // A negative priority means the entry is skipped. The exception is an entry starting
            // at offset 0: its first bytes, up to 786432, are still planned at priority 0.
            final int priority = downloadZipPriority.get(simZip.fileName);
            // minOffset tracks the lowest begin of all entries, skipped ones included.
            if (simZip.begin < minOffset) minOffset = simZip.begin;
            if (simZip.begin == 0 && priority < 0) {
                Timber.d(
                        "<h4xd6d> initZipFrom start 0 but priority(%s) < 0 size:%s file:%s",
                        priority, simZip.end, simZip.fileName
                );
                priorityInfos.add(
                        new PrioritySegInfo(
                                simZip.begin, Math.min(786432L, simZip.end),
                                0
                        )
                );
            } else {
                if (priority >= 0) {
                priorityInfos.add(
                            new PrioritySegInfo(
                                    simZip.begin, simZip.end, priority
                            )
                    );
                }
            }
        }
        // Bytes before the first entry get a priority-0 range [0, minOffset). With an empty list
        // minOffset stays Long.MAX_VALUE, so the range becomes [0, MAX), which the segEnd clipping
        // below then cuts back.
        if (minOffset > 0L) {
            Timber.d("<h4xd6d> initZipFrom minOffset > 0", new Object[0]);
            priorityInfos.add(
                    new PrioritySegInfo(
                            0, minOffset,
                            0
                    )
            );
        }
        Collections.sort(priorityInfos, DownloadZipInfo::compareBeginFrom);
        Iterator<PrioritySegInfo> iterator = priorityInfos.iterator();
        PrioritySegInfo segInfo0 = null;
        while (iterator.hasNext()) {
            PrioritySegInfo segInfo1 = iterator.next();
            // Same merge rule as in initZipForTargetSo: only touching neighbours of equal priority
            // join.
            if (segInfo0 != null && segInfo0.end == segInfo1.begin && PrioritySegInfo.getPriority(segInfo0) == PrioritySegInfo.getPriority(segInfo1)) {
                segInfo0.end = segInfo1.end;
                iterator.remove();
            } else {
                segInfo0 = segInfo1;
            }
        }

        final ArrayList<PrioritySegInfo> requireSegInfos = new ArrayList<>();

        for (PrioritySegInfo segInfo : priorityInfos) {
            if (segInfo.begin >= segEnd) {
                continue;
            }
            if (segInfo.end > segEnd) {
                segInfo.end = segEnd;
            }
            long begin = segInfo.begin;
            while (begin < segInfo.end) {
                PrioritySegInfo requireSegInfo = new PrioritySegInfo(
                        begin,
                        begin = begin + Math.min(segSize, segInfo.end - begin),
                        PrioritySegInfo.getPriority(segInfo)
                );
                requireSegInfos.add(requireSegInfo);
                // Same half-chunk rule: a remainder below segSize / 2 extends the last chunk
                // instead of forming its own.
                if (segInfo.end - begin < segSize / 2) {
                    requireSegInfo.end = segInfo.end;
                    break;
                }
            }
        }
        // Higher priorities are fetched first, and the stable sort keeps chunks of equal priority
        // in offset order.
        Collections.sort(requireSegInfos, DownloadZipInfo::comparePriorityDescFrom);

        long size = 0L;
        for (final PrioritySegInfo seg : requireSegInfos) {
            size += (seg.end - seg.begin);
            Timber.v("<h4xd6d> %s", seg);
        }
        Timber.v(
                "<h4xd6d> initZipFrom fileSize:%s, totalDownloadSize:%s, segEnd:%s, segSize:%s, sigInfoSize:%s",
                fileSize, size, segEnd, segSize, requireSegInfos.size()
        );
        requireDownloadInfo.segments.addAll(requireSegInfos);
        requireDownloadInfo.url = url;
        requireDownloadInfo.resourceId = resourceId;
        requireDownloadInfo.baseFileSize = fileSize;
        requireDownloadInfo.secretKey = secretKey;
        return requireDownloadInfo;
    }

    /**
     * A SegInfo that also carries a priority. The constructor is private, so only the builders in
     * this class create instances.
     */
    public static class PrioritySegInfo extends SegInfo {

        private volatile int priority;

        private PrioritySegInfo(long begin, long end, int priority) {
            super(begin, end, 0L);
            this.priority = priority;
        }

        public static int getPriority(PrioritySegInfo info) {
            return info.priority;
        }

    }

    /**
     * The connection is only configured here and not yet sent. Identity encoding keeps lengths and
     * byte ranges in terms of the stored bytes, since a compressed response would change them. Any
     * setup that takes over 200 ms is logged.
     */
    private static HttpURLConnection openUrl(final String url) throws IOException {
        final long begin = System.currentTimeMillis();
        final HttpURLConnection urlConnection = (HttpURLConnection) new URL(
                url
        ).openConnection();
        urlConnection.setRequestProperty("Accept-Encoding", "identity");
        urlConnection.setRequestMethod("GET");
        urlConnection.setConnectTimeout(8 * 1000);
        urlConnection.setReadTimeout(8 * 1000);
        final long cost = System.currentTimeMillis() - begin;
        if (cost > 200) Timber.i("<h4xd6d> openUrl cost:%s", cost);
        return urlConnection;
    }

    /**
     * getResponseCode sends the request and waits for the status, so this call is where network
     * time is spent and logged.
     */
    private static int response(HttpURLConnection urlConnection) throws IOException {
        final long begin = System.currentTimeMillis();
        final int code = urlConnection.getResponseCode();
        final long cost = System.currentTimeMillis() - begin;
        Timber.v("<h4xd6d> response cost:%s", cost);
        return code;
    }

    /**
     * Reuses a local partial archive for a target-library download. It parses the central
     * directory, builds the plan clipped at the directory's end with 786432-byte chunks, renames
     * the file to a ".meta.tmp.dl" name that includes md5, and binds the plan to the renamed file.
     * It returns null without renaming the file if parsing or the plan fails.
     */
    public static DownloadZipInfo resetTempFileForDownloadTargetSo(
            File file,
            String abi,
            Seg centralSeg,
            String remoteUrl,
            String md5
    ) throws IOException {
        List<SimZipLocalFile> localFiles = ZipParserUtil.parseCentralDir(file, centralSeg);
        if (localFiles == null || localFiles.isEmpty()) {
            Timber.i("<h4xd6d> resetTempFileForDownloadTargetSo localFiles is null or empty", new Object[0]);
            return null;
        }

        // The length is captured before the rename, because the original path no longer names the
        // file afterwards.
        long length = file.length();

        DownloadZipInfo info = initZipForTargetSo(
                file,
                abi,
                localFiles,
                remoteUrl,
                md5,
                centralSeg.end,
                786432L
        );
        if (info == null) {
            Timber.i("<h4xd6d> resetTempFileForDownloadTargetSo info is null", new Object[0]);
            return null;
        }
        File dlFile = new File(file.getParentFile(), file.getName() + "." + md5 + ".meta.tmp.dl");
        if (!file.renameTo(dlFile)) throw new IOException("renameTo error");

        try {
            // The plan is bound to the renamed file with the original length and isSlice false.
            // Any failure is rethrown as an IOException.
            info.initFile(
                    IOUtil.raf(dlFile, "rw"),
                    length,
                    false
            );
        } catch (Exception e) {
            throw new IOException(e);
        }
        return info;
    }

    @Override
    public boolean isComplete() {
        return super.isComplete();
    }

    @Override
    public SegInfo alloc() {
        return super.alloc();
    }

    /**
     * Narrows the return type so that callers can chain the call and keep a DownloadZipInfo.
     */
    @Override
    public DownloadZipInfo initFile(RandomAccessFile randomAccessFile, long aFileSize, boolean isSlice) throws BytesException, FileException {
        super.initFile(randomAccessFile, aFileSize, isSlice);
        return this;
    }

    /**
     * Gives the base loader a DownloadZipInfo instance to fill, so the restored state keeps this
     * subclass type.
     */
    public static DownloadZipInfo tryGetFrom(File downloadFile, RandomAccessFile raf) {
        return DownloadInfo.tryGetFrom(new DownloadZipInfo(), downloadFile, raf);
    }

}
