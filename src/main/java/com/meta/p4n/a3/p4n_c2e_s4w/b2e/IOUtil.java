package com.meta.p4n.a3.p4n_c2e_s4w.b2e;

import android.os.Build;

import com.meta.p4n.a3.p4n_c2e_s4w.b2e.file.FileUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.buffer.IMappedByteBuffer;
import com.meta.p4n.a3.p4n_c2e_s4w.buffer.MappedByteBufferWrapper;
import com.meta.p4n.a3.p4n_c2e_s4w.buffer.RandomAccessFileByteBuffer;

import app.net.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * IO Tools
 */
public class IOUtil {

    /**
     * True on API 24 and above. When true, copy uses channels and map uses FileChannel.map.
     * Otherwise both use RandomAccessFile fallbacks.
     */
    private static final boolean SupportExceed2GBMappedByteBuffer;
    /**
     * Serialises every map, release and channel copy across all files, not per file.
     */
    private static final Object M_MAP_LOCK = new Object();
    /**
     * 16 * 1024 = 16384-byte chunks for stream reads and writes.
     */
    private static final int DEFAULT_BUFF_LENGTH = 16 * 1024;

    static {
        SupportExceed2GBMappedByteBuffer = (Build.VERSION.SDK_INT >= 24);
    }

    /**
     * Copy from starting index to starting index
     *
     * @param oldFile   old file
     * @param begin1    old file start index
     * @param newFile   new file
     * @param begin2    new file start index
     * @param byteCount count of bytes
     */
    public static void copy(RandomAccessFile oldFile, long begin1, RandomAccessFile newFile, long begin2, long byteCount) throws IOException {
        // Both paths take explicit offsets. The channel path leaves the source's channel position
        // unchanged. The stream path leaves both file pointers at the end of the copied range.
        if (SupportExceed2GBMappedByteBuffer) {
            copyByChannel(oldFile.getChannel(), begin1, newFile.getChannel(), begin2, byteCount);
        } else {
            copyByStream(oldFile, begin1, newFile, begin2, byteCount);
        }
    }

    private static void copyByChannel(FileChannel oldChannel, long begin1, FileChannel newChannel, long begin2, long byteCount) throws IOException {
        synchronized (M_MAP_LOCK) {
            // The target is positioned at begin2 first. The source offset is passed directly, so
            // the source channel position does not move.
            newChannel.position(begin2);
            long done = 0;
            while (done < byteCount) {
                long n = oldChannel.transferTo(begin1 + done, byteCount - done, newChannel);
                if (n <= 0) {
                    break;
                }
                done += n;
            }
        }
    }

    private static void copyByStream(RandomAccessFile oldFile, long begin1, RandomAccessFile newFile, long begin2, long byteCount) throws IOException {
        // Holding both file locks keeps other code synchronised on these files from moving their
        // pointers between seek and read or write.
        synchronized (oldFile) {
            synchronized (newFile) {
                oldFile.seek(begin1);
                newFile.seek(begin2);
                // 4 * 1024 * 1024 = 4194304 bytes. A 10 MB copy takes three passes of 4, 4 and 2
                // MB.
                int buffLength = 4 * 1024 * 1024; // 4M
                byte[] temp = new byte[buffLength];
                long remain = byteCount;
                while (remain > 0) {
                    // The cast to int is sound because need is never more than buffLength.
                    int need = (int) Math.min(remain, buffLength);
                    oldFile.readFully(temp, 0, need);
                    newFile.write(temp, 0, need);
                    remain -= need;
                }
            }
        }
    }

    /**
     * Get RandomAccessFile
     *
     * @param file The file structure represents a file or directory
     * @param mode specify the way to open a file
     * @throws IOException
     */
    public static RandomAccessFile raf(File file, String mode) throws IOException {
        return new RandomAccessFile(file, mode);
    }

    /**
     * Read file bytes
     *
     * @param file The file structure represents a file or directory
     * @return bytes of the file
     * @throws IOException
     */
    public static byte[] readBytes(File file) throws IOException {
        // The stream is closed even when reading throws.
        try (FileInputStream in = new FileInputStream(file)) {
            return readBytes(in);
        }
    }

    /**
     * Read file lines
     *
     * @param file The file structure represents a file or directory
     */
    public static List<String> readLines(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return readLines(in);
        }
    }

    /**
     * Read file string
     *
     * @param file The file structure represents a file or directory
     * @return file bytes
     * @throws IOException
     */
    public static String readString(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return readString(in);
        }
    }

    /**
     * Read the contents of IO stream  and transform to bytes and then output bytes
     *
     * @param stream IO stream
     * @return bytes of the IO stream
     * @throws IOException
     */
    public static byte[] readBytes(InputStream stream) throws IOException {
        // available() only sizes the first buffer. Reading continues until end of stream, whatever
        // that estimate was.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(stream.available())) {
            byte[] temp = new byte[DEFAULT_BUFF_LENGTH];
            while (true) {
                int n = stream.read(temp);
                // -1 marks end of stream.
                if (n == -1) {
                    break;
                }
                out.write(temp, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Read the contents of IO stream
     *
     * @param stream IO stream
     */
    public static List<String> readLines(InputStream stream) throws IOException {
        List<String> re = new ArrayList<>();
        String s = readString(stream);
        // Empty content gives an empty list, never null.
        if (s == null || s.length() == 0) {
            return re;
        }
        // Splits on \n only. trim then removes the \r of CRLF endings, and blank or
        // whitespace-only lines are dropped. For example, "a\r\n\r\n b " gives [a, b].
        String[] lines = s.split("\n");
        for (String line : lines) {
            String s1 = line.trim();
            if (s1.length() > 0) {
                re.add(s1);
            }
        }
        return re;
    }

    /**
     * Read the contents of IO stream  and transform to string with the default charset and then output string
     *
     * @param stream IO stream
     * @return String of the IO stream
     * @throws IOException
     */
    public static String readString(InputStream stream) throws IOException {
        byte[] bytes = readBytes(stream);
        // Decodes with the platform default charset, while writeFile(File, String) always encodes
        // UTF-8.
        return bytes == null ? null : new String(bytes);
    }

    /**
     * Map the file into memory in read-write mode
     *
     * @param file  The file structure represents a file or directory
     * @param begin Beginning of the file
     * @param size  Region size, in bytes
     * @throws IOException
     */
    public static IMappedByteBuffer map(RandomAccessFile file, long begin, long size) throws IOException {
        // On the channel path, READ_WRITE needs a file opened for writing ("rw"). Otherwise
        // mapping fails and surfaces as IOException.
        return map(file, FileChannel.MapMode.READ_WRITE, begin, size);
    }

    /**
     * Mapping the file into memory
     *
     * @param file  The file structure represents a file or directory
     * @param mode  Mapping mode
     * @param begin Beginning of the file
     * @param size  Region size, in bytes
     * @throws IOException
     */
    public static IMappedByteBuffer map(RandomAccessFile file, FileChannel.MapMode mode, long begin, long size) throws IOException {
        // The fallback receives the size cast to int, so callers on that path must keep regions
        // under 2 GB.
        synchronized (M_MAP_LOCK) {
            try {
                if (SupportExceed2GBMappedByteBuffer) {
                    return new MappedByteBufferWrapper(file.getChannel().map(mode, begin, size));
                } else {
                    return new RandomAccessFileByteBuffer(file, mode, begin, (int) size);
                }
            } catch (Throwable t) {
                // Any failure, Errors included, is logged with the region and rethrown as an
                // IOException wrapping the cause.
                Logger.logger.logException(t, "<h4xd6d> Map failed begin:%s size:%s", begin, size);
                throw new IOException(t);
            }
        }
    }

    /**
     * Release memory resources
     *
     * @param buffer release resources for the memory-mapped byte buffer
     */
    public static void release(IMappedByteBuffer buffer) {
        // null is ignored. Unmapping shares the lock with mapping.
        synchronized (M_MAP_LOCK) {
            if (buffer != null) {
                buffer.unmap();
            }
        }
    }

    /**
     * Set file size
     *
     * @param file The file structure represents a file or directory
     * @param len  Set the size of the file to len
     * @throws IOException
     */
    public static boolean setFileSize(File file, long len) throws IOException {
        // Grows or truncates the file to exactly len bytes, creating it if missing. Failures come
        // only as IOException, so the result is always true.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(len);
        }
        return true;
    }

    /**
     * Input stream written to a file
     *
     * @param file   The file structure represents a file or directory
     * @param source input stream
     * @throws IOException
     */
    public static void writeFile(File file, InputStream source) throws IOException {
        // Creates missing parent folders first. An existing file is overwritten, not appended to.
        if (!FileUtil.preWrite(file)) {
            throw new IOException("pre folder failed for " + file);
        }
        // The source is read to its end but not closed here. Closing it stays with the caller.
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            byte[] buff = new byte[DEFAULT_BUFF_LENGTH];
            while (true) {
                int len = source.read(buff);
                if (len == -1) {
                    break;
                }
                outputStream.write(buff, 0, len);
            }
        }
    }

    /**
     * Text to written to a file
     *
     * @param file    The file structure represents a file or directory
     * @param content Support written to the text for the file
     * @throws IOException
     */
    public static void writeFile(File file, String content) throws IOException {
        if (!FileUtil.preWrite(file)) {
            throw new IOException("pre folder failed for " + file);
        }

        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            // Always UTF-8, independent of the platform charset.
            outputStream.write(content.getBytes(Charset.forName("UTF-8")));
        }
    }
}
