/*
 * A URLConnection over a local file that imitates an HTTP range response. setRequestProperty turns
 * a "Range" header into begin and end offsets, getResponseCode maps that range to HTTP status
 * codes, and copyTo copies the selected span from the given RandomAccessFile. Reading through
 * getInputStream is refused, and connect does nothing.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import com.meta.p4n.a3.p4n_c2e_s4w.b2e.IOUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class FileURLConnection extends URLConnection {
    private final File file;
    private final RandomAccessFile raf;

    public static class Range {
        long begin;
        long end;

        public Range() {
            this(0, 0);
        }

        public Range(long begin, long end) {
            this.begin = begin;
            this.end = end;
        }
    }

    private Range range;

    /**
     * 仅仅处理了header 中 range 的情况
     */
    private final  Map<String, String> mapHeaders = new ConcurrentHashMap<>();

    public FileURLConnection(URL url, RandomAccessFile raf) throws FileNotFoundException {
        super(url);
        this.raf = raf;
        file = new File(url.getFile());
        // By default the range covers the whole file. For an empty file end is -1, so the content
        // length is 0.
        range = new Range(0, file.length() - 1);
    }

    private Long parseLong(String x) {
        try {
            return Long.parseLong(x);
        } catch (Throwable e) {
            throw new RuntimeException(x, e);
        }
    }

    public void copyTo(RandomAccessFile dst) throws IOException {
        // Writes to dst at the same offset range.begin, so dst must be laid out like the whole
        // file. For example, "bytes=100-199" copies 100 bytes to offset 100.
        IOUtil.copy(raf, range.begin, dst, range.begin, (range.end + 1) - range.begin);
    }

    public int getContentLength() {
        // Narrowed to int. Callers with spans beyond the int range need getContentLengthLong.
        return (int) ((range.end + 1) - range.begin);
    }

    public long getContentLengthLong() {
        return (range.end + 1) - range.begin;
    }

    @Override
    public void connect() throws IOException {

    }

    @Deprecated
    @Override
    public synchronized InputStream getInputStream() {
        throw new RuntimeException("use copyTo");
    }

    @Override
    public String getRequestProperty(String field) {
        // A value set through the parent takes precedence; mapHeaders is only consulted when the
        // parent has none.
        String header = super.getRequestProperty(field);
        if(header == null) {
            header = mapHeaders.get(field);
        }
        return header;
    }

    public int getResponseCode() throws IOException {
        
        if (range == null) {
            return file.exists() ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND;
        }

        // Raised before any status is chosen. For example, a range ending at 1000 on a 1000-byte
        // file needs 1001 bytes and throws.
        if(range.end + 1 > file.length()) {
            throw new IOException("out of range " + range.end + ", max is " + file.length());
        }
        // Any Range header yields 206, even when it spans the whole file.
        if(getRequestProperty("Range") != null) {
            return HttpURLConnection.HTTP_PARTIAL;
        }
        if(range.end + 1 == file.length()) {
            return HttpURLConnection.HTTP_OK;
        }
        return HttpURLConnection.HTTP_SERVER_ERROR;
    }

    public void setRequestProperty(String field, String newValue) {
        super.setRequestProperty(field, newValue);
        if ("Range".equals(field)) {
            range = new Range();
            // Expects the form "bytes=B-E" with both bounds. For "bytes=100-199" the split gives
            // "bytes=100" and "199", so begin is 100 and end is 199.
            String[] vs = newValue.split("-");
            range.begin = parseLong(vs[0].substring("bytes=".length()));
            range.end = parseLong(vs[1]);
        }
        mapHeaders.put(field, newValue);
    }
}
