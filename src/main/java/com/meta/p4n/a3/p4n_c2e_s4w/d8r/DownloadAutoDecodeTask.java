/*
 * Downloads a resource whose last bytes may hold an XOR key followed by a trailing magic marker.
 * Before normal segmented downloading, getByEndInfo learns the size from a plain request and
 * fetches the tail with a Range request into the local file. If ZipParserUtil reports the tail as
 * encoded, parseEncode reads the key, decodes the tail in place and cuts off key and marker. The
 * chosen decoder is kept in DECODER, which getDecodeHandler hands to the base task for later
 * segments. A resumed file restores the decoder from its saved secret key instead.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import android.os.Build;

import com.meta.p4n.a3.p4n_c2e_s4w.b2e.IOUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.binary.hash.HashCalcTemplate;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.binary.hash.HashUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.zip.ZipParserUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.buffer.IMappedByteBuffer;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.BytesException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.FileException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.FileSizeException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.InterruptException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.NetException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.ResponseErrorException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.RetryException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.__ErrorCodeException__;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadQueue;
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
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DownloadAutoDecodeTask extends DownloadTask {
    /**
     * Upper bound on the tail fetched first, 637,952 bytes; a file under twice this size fetches
     * only its second half.
     */
    private static final int FIRST_END_SEG_SIZE = 1024 * 623;
    /**
     * Code attached to every exception raised here.
     */
    private static final long ERROR_CODE = 1;
    /**
     * Key buffer length, taken from the output length of HashUtil.SHA512; parseEncode reads
     * exactly this many bytes as the key.
     */
    private static final int DECODE_KEY_SIZE = HashUtil.SHA512.getBytes(String.valueOf(ERROR_CODE)).length;
    /**
     * Volatile so a replacement made by parseEncode or on resume is visible to any thread calling
     * getDecodeHandler; stays DO_NOT_DECODE when no encoding is found.
     */
    private volatile IDecodeInputStreamBuff DECODER = DO_NOT_DECODE;

    public DownloadAutoDecodeTask(IDownloadTaskBuilder builder,
                                  URL urlObj, String url, String resourceId, File saveFile, long fileSize, int threadCount,
                                  long segSize, long lastProgress, Long startTimeMs, HashCalcTemplate hashCalc,
                                  String hashContent, IDownloadQueue queue, String queueOnlyKey, final int queuePriority,
                                  long downloadTotalSize,
                                  IDownloadCheckHash onCheckHash,
                                  IDownloadComplete onComplete,
                                  IDownloadFakeInterrupt onInterrupt,
                                  IDownloadProgress onProgress,
                                  IDownloadSpeed onSpeed,
                                  IDownloadFirstProgress onFirstProgress,
                                  IDownloadCrashHandler crashHandler)
            throws FileException {
        super(builder, urlObj, url, resourceId, saveFile, fileSize, threadCount,
                segSize, lastProgress, startTimeMs, hashCalc,
                hashContent, queue, queueOnlyKey, queuePriority,
                downloadTotalSize,
                onCheckHash, onComplete, onInterrupt, onProgress,
                onSpeed, onFirstProgress, crashHandler);
    }

    private DownloadInfo getByEndInfo(RandomAccessFile raf)
            throws InterruptException {
        // Three attempts in total: retry counts 3, 2 and 1, and a call with 0 returns null.
        return getByEndInfo(raf, 3, 3, 0);
    }

    @Override
    public IDecodeInputStreamBuff getDecodeHandler() {
        return DECODER;
    }

    @Override
    public DownloadInfo prepareDownloadInfo(RandomAccessFile raf)
            throws BytesException,
            FileException,
            RetryException,
            FileSizeException,
            InterruptException {
        // Fresh downloads always go through the tail probe, which can return null once every retry
        // has failed.
        return getByEndInfo(raf);
    }

    @Override
    public DownloadInfo tryGetDownloadInfoFromLocalFile(
            File saveFile,
            RandomAccessFile raf) {
        DownloadInfo info = DownloadInfo.tryGetFrom(saveFile, raf);
        // Only a non-empty saved key turns decoding on, so resumed segments are decoded without
        // fetching the tail again.
        if (info != null && info.secretKey != null && info.secretKey.length > 0) {
            DECODER = new DecodeBufferDispatcher(info, 0);
        }
        return info;
    }

    // Downloads the tail segment of the file first to detect an encoded payload and read its key.
    private DownloadInfo getByEndInfo(RandomAccessFile raf,
                                      final int retryMax,
                                      final int retry,
                                      long fileSize)
            throws InterruptException {
        // A retry count of 0 ends the recursion with null rather than throwing.
        if (retry - 1 < 0) return null;
        try {
            URLConnection urlConnection = openUrl(8000);
            int code = response(urlConnection);
            // The probe must answer 200 so that its length describes the whole resource.
            if (code != 200) {
                throw new ResponseErrorException("response code error code:" + code, ERROR_CODE, code);
            }
            if (urlConnection instanceof FileURLConnection) {
                fileSize = ((FileURLConnection) urlConnection).getContentLengthLong();
            } else {
                // Uses the header first; if it is missing or unparsable, falls back to the
                // connection's own length, with the int variant before API 24.
                try {
                    fileSize = Long.parseLong(urlConnection.getHeaderField("content-length"));
                } catch (Exception e) {
                    fileSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? urlConnection.getContentLengthLong() : urlConnection.getContentLength();
                }
            }
            Logger.Tree logger = Logger.PRINTER;
            logger.log("<h4xd6d> real file size %s", fileSize);
            double sizeRatio = fileSize / (double) Integer.MAX_VALUE;
            // The timeout grows with size, adding 4000 per Integer.MAX_VALUE bytes to 8000, so a
            // 10,000,000-byte file gets about 8018.
            final long secondTimeout = (long) (8000 + sizeRatio * 4000);
            long halfSize = fileSize / 2;
            // For 10,000,000 bytes, min(637,952, 5,000,000) puts the tail start at 9,362,048; a
            // 1,000-byte file gets start 500.
            long realEndSize = Math.min(FIRST_END_SEG_SIZE, halfSize);
            long realStart = fileSize - realEndSize;
            final long realStartFinal = realStart;
            final long realEndFinal = fileSize;
            long fileSizeLocal = fileSize;
            FillCache cache = new FillCache() {
                @Override
                public URLConnection build() throws NetException, InterruptException {
                    // Later attempts wait longer: with retryMax 3 the factor is 1 at retry 3 and
                    // 5/3 at retry 1.
                    int realTimeout = (int) (secondTimeout * (1 + ((double) (retryMax - retry)) / retryMax));
                    URLConnection urlConnection = DownloadAutoDecodeTask.this.openUrl(realTimeout);
                    // The start moves by bytesComplete, so a rebuilt connection resumes after
                    // bytes already filled; the end is inclusive, hence the minus one.
                    String range = "bytes=" + (realStartFinal + bytesComplete) + "-" + (realEndFinal - 1);
                    long realSize = realEndFinal - realStartFinal + bytesComplete;
                    Logger.PRINTER.log("<h4xd6d> first range: %s \nlength %s \nreal timeout %s \ncomplete %s \nretry %s", range, realSize, realTimeout, bytesComplete, retry);
                    urlConnection.setRequestProperty("Range", range);
                    return urlConnection;
                }
            };
            urlConnection = cache.build();
            byte[] keyArray = new byte[DECODE_KEY_SIZE];
            int thisResponse = response(urlConnection);
            // Share of the INIT progress given to the tail fill, clamped to 0..1 and close to 1
            // for small files.
            double decodePercent = 1 - sizeRatio;
            if (decodePercent < 0) decodePercent = 0;
            else if (decodePercent > 1) decodePercent = 1;
            // A server that ignores Range, for example by answering 200, is treated as a failure.
            if (thisResponse == HttpURLConnection.HTTP_PARTIAL) {
                logger.log("<h4xd6d> first fill: begin %s end seg size %s", realStart, realEndSize);
                fill(raf,
                        realStart,
                        realEndSize,
                        urlConnection,
                        new InputStreamBuffAdapter(this, cache, realEndSize, decodePercent, 0),
                        DO_NOT_DECODE,
                        cache);
                try {
                    // When isEncode is false the file is treated as plain and DECODER stays
                    // unchanged.
                    if (ZipParserUtil.isEncode(raf, fileSizeLocal)) {
                        fileSizeLocal = parseEncode(raf, fileSizeLocal, keyArray, realStart);
                        logger.log("<h4xd6d> parseEncode fSize %s %s", fileSizeLocal, realStart);
                    }
                } catch (IOException e) {
                    throw new FileException("check is encode failed from: " + urlStr, ERROR_CODE);
                }
                logger.log("<h4xd6d> set fSize: %s", fileSizeLocal);
                // Publishes the size without key and marker, so later work uses the payload size
                // only.
                this.fileSize.set(fileSizeLocal);
                return DownloadInfo
                        .initAutoDecodeFrom(urlStr, resourceId, keyArray, realStart, fileSizeLocal, segSize)
                        .initFile(raf, fileSizeLocal, false);
            } else {
                throw new NetException("request " + url + " with response code " + thisResponse, ERROR_CODE);
            }
        } catch (__ErrorCodeException__ e) {
            // Only __ErrorCodeException__ failures are retried, and checkInterrupt runs before any
            // retry.
            checkInterrupt(e);
            Logger.PRINTER.d(e, "<h4xd6d>");
            // Back-off grows as retries run out: with retryMax 3 the argument is 8, 12 and 16 for
            // retry 3, 2 and 1.
            sleep(((retryMax + 1) - (retry - 1)) * 4);
            disconnect(true);
            // Passes the last computed fileSize, though the next attempt recomputes it from the
            // probe.
            return getByEndInfo(raf, retryMax, retry - 1, fileSize);
        }
    }

    /**
     * XOR is its own inverse, so this both encodes and decodes. The key index is (i + offset) mod
     * key length, which ties the key phase to the absolute file position: with key length 4,
     * offset 6 and i 0 it uses key[2]. An empty key throws ArithmeticException.
     */
    public static void xorWithEncodeKey(byte[] key, int arr_length, byte[] data_arr,
                                        long offset) {
        for (int i = 0; i < arr_length; i++) {
            byte key_byte = key[(int) ((i + offset) % key.length)];
            data_arr[i] = (byte) (data_arr[i] ^ key_byte);
        }
    }

    /**
     * Same position-aligned walk as xorWithEncodeKey, but takes the key saved in the DownloadInfo.
     */
    public static void xorWithSecretKey(DownloadInfo downloadInfo, int arr_length, byte[] data_arr,
                                        long offset) {
        for (int i = 0; i < arr_length; i++) {
            byte key_byte = downloadInfo.secretKey[(int) ((i + offset) % downloadInfo.secretKey.length)];
            data_arr[i] = (byte) (data_arr[i] ^ key_byte);
        }
    }

    // Reads the key stored before the trailing magic, decodes the tail in place and truncates key and magic.
    private long parseEncode(RandomAccessFile raf,
                             long fileSize,
                             byte[] keyArray,
                             final long realStart)
            throws IOException {
        // The file ends with encoded data, then the key, then ENCODE_MAGIC; this is the offset
        // where the key starts.
        long encodeTotalSize = fileSize -
                ZipParserUtil.ENCODE_MAGIC.length -
                keyArray.length;
        raf.seek(encodeTotalSize);
        raf.read(keyArray);
        IMappedByteBuffer buffer = null;
        IMappedByteBuffer body = null;
        try {
            // Only the range from realStart up to the key is decoded.
            long length = encodeTotalSize - realStart;
            final int MAX_ONCE_SIZE = 32 * 1024;
            buffer = IOUtil.map(raf, realStart, length);
            // Two maps of the same range give a read cursor and a write cursor that advance in
            // step, so decoding happens in place.
            body = IOUtil.map(raf, realStart, length);
            byte[] data = new byte[MAX_ONCE_SIZE];
            // Starts at realStart rather than 0 so that key positions match absolute file offsets.
            long byteReaded = realStart;
            while (true) {
                int position = buffer.position();
                int arrLength = Math.min(buffer.remaining(), data.length);
                buffer.get(data, 0, arrLength);
                // Counts the bytes the read actually moved rather than the requested size.
                arrLength = buffer.position() - position;
                xorWithEncodeKey(keyArray, arrLength, data, byteReaded);
                byteReaded += arrLength;
                body.put(data, 0, arrLength);
                // An empty range still makes one pass with zero bytes, then exits.
                if (buffer.remaining() > 0) {
                    continue;
                }
                break;
            }
        } finally {
            // Both maps are released even if decoding throws.
            IOUtil.release(buffer);
            IOUtil.release(body);
        }
        // Later segments are decoded with the same key through this adapter.
        DECODER = new DecodeBufferAdapter(keyArray, 0);
        // Cuts off key and marker so the saved file holds only the payload; the returned length
        // becomes the new file size.
        raf.setLength(fileSize -
                ZipParserUtil.ENCODE_MAGIC.length -
                keyArray.length);
        return raf.length();
    }

    public static boolean reportFillProgress(
            DownloadAutoDecodeTask owner,
            FillCache cache,
            long current_total,
            double per,
            int newReadSize,
            byte[] data_arr) {
        // With 318,976 of 637,952 tail bytes done and per 0.9, INIT becomes 0.45. The method
        // always returns false.
        owner.progress.setPercent(DownloadProgress.Type.INIT, (double) cache.bytesComplete / current_total * per);
        return false;
    }
}
