/*
 * Locates a zip's end record by scanning raw bytes, then parses the central directory it points
 * to. getCentralDirectoryRangeSeg returns the directory's byte range; parseCentralDir turns that
 * range into SimZipLocalFile records and gives each an end offset; getZipLocalFiles chains both
 * for a whole file. Bad data and read errors come back as null, though the File overloads can
 * throw while opening.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.b2e.zip;

import com.meta.p4n.a3.p4n_c2e_s4w.b2e.DefaultConst;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.Seg;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.binary.bytes.IntBytesUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Reads a zip's end record and central directory straight from a file that may hold only its
 * tail (the rest being still to download).
 */
public class ZipParserUtil {

    /**
     * Ends an encoded file: [zip XOR key][key][ENCODE_MAGIC].
     */
    public static final byte[] ENCODE_MAGIC = "meta-p4n-xor-enc".getBytes(DefaultConst.CHARSET);

    static final int EOCD_SIG = 0x06054b50;
    static final int CEN_SIG = 0x02014b50;
    /**
     * Fixed sizes from the zip format: the end record is 22 bytes before its comment, a central
     * entry 46 and a local header 30 before their variable parts.
     */
    static final int EOCD_SIZE = 22;
    static final int CEN_SIZE = 46;
    static final int LOC_SIZE = 30;

    public static boolean isEncode(RandomAccessFile raf, long size) throws IOException {
        if (size < ENCODE_MAGIC.length) return false;
        byte[] tail = new byte[ENCODE_MAGIC.length];
        raf.seek(size - tail.length);
        raf.readFully(tail);
        return Arrays.equals(tail, ENCODE_MAGIC);
    }

    /**
     * buffer is [key][magic]: true when it ends with ENCODE_MAGIC.
     */
    public static boolean isEncode(byte[] buffer) {
        if (buffer == null || buffer.length < ENCODE_MAGIC.length) return false;
        return Arrays.equals(Arrays.copyOfRange(buffer, buffer.length - ENCODE_MAGIC.length, buffer.length), ENCODE_MAGIC);
    }

    /**
     * Finds the end record in the last tailLen bytes of a zip of size bytes and returns the
     * central directory's range, or null (also when reading fails).
     */
    public static Seg getCentralDirectoryRangeSeg(RandomAccessFile raf, long size, long tailLen) {
        try {
            return findCentralDirectory(raf, size, tailLen);
        } catch (IOException e) {
            return null;
        }
    }

    private static Seg findCentralDirectory(RandomAccessFile raf, long size, long tailLen) throws IOException {
        // Clamped to at least one end record and at most the file. Example: size 1000 with tailLen
        // 65557 gives 1000; size 10 gives 10, which fails the next check.
        tailLen = Math.min(size, Math.max(tailLen, EOCD_SIZE));
        if (tailLen < EOCD_SIZE) return null;
        byte[] tail = new byte[(int) tailLen];
        long tailBegin = size - tailLen;
        raf.seek(tailBegin);
        raf.readFully(tail);
        // Scanning backwards tries the candidate nearest the end first; a hit whose offsets do not
        // fit is skipped for an earlier one.
        for (int i = tail.length - EOCD_SIZE; i >= 0; i--) {
            if (IntBytesUtil.toI32(tail, i) != EOCD_SIG) continue;
            long cdSize = IntBytesUtil.toI32(tail, i + 12) & 0xffffffffL;
            long cdOffset = IntBytesUtil.toI32(tail, i + 16) & 0xffffffffL;
            // The directory must end no later than where this end record starts, which rejects a
            // signature found inside other data. Example: tailBegin 900 and i 78 put the record at
            // 978, so cdOffset 500 passes with cdSize 478 but not 479.
            if (cdOffset + cdSize <= tailBegin + i) {
                return new Seg(cdOffset, cdOffset + cdSize);
            }
        }
        return null;
    }

    /**
     * Parses the central directory in [cd.begin, cd.end). Each entry ends where the next entry
     * (by offset) or the central directory begins. Null when the bytes are not a central
     * directory or cannot be read.
     */
    public static List<SimZipLocalFile> parseCentralDir(RandomAccessFile raf, Seg cd) {
        try {
            return parseEntries(raf, cd);
        } catch (IOException e) {
            return null;
        }
    }

    private static List<SimZipLocalFile> parseEntries(RandomAccessFile raf, Seg cd) throws IOException {
        // A null, reversed or oversized range yields null before any read.
        if (cd == null || cd.end < cd.begin || cd.end - cd.begin > Integer.MAX_VALUE) return null;
        byte[] buff = new byte[(int) (cd.end - cd.begin)];
        raf.seek(cd.begin);
        raf.readFully(buff);
        List<SimZipLocalFile> list = new ArrayList<>();
        int p = 0;
        while (p + CEN_SIZE <= buff.length) {
            if (IntBytesUtil.toI32(buff, p) != CEN_SIG) return null;
            int nameLen = IntBytesUtil.toI16(buff, p + 28) & 0xffff;
            int extraLen = IntBytesUtil.toI16(buff, p + 30) & 0xffff;
            int commentLen = IntBytesUtil.toI16(buff, p + 32) & 0xffff;
            // Only the name is bounds-checked; extra and comment lengths just advance p, and an
            // overshoot ends the loop.
            if (p + CEN_SIZE + nameLen > buff.length) return null;
            SimZipLocalFile f = new SimZipLocalFile();
            f.compressingMethod = IntBytesUtil.toI16(buff, p + 10) & 0xffff;
            f.uncompressedDataCrc32 = IntBytesUtil.toI32(buff, p + 16) & 0xffffffffL;
            f.compressSize = IntBytesUtil.toI32(buff, p + 20) & 0xffffffffL;
            f.begin = IntBytesUtil.toI32(buff, p + 42) & 0xffffffffL;
            f.fileName = new String(buff, p + CEN_SIZE, nameLen, DefaultConst.CHARSET);
            list.add(f);
            p += CEN_SIZE + nameLen + extraLen + commentLen;
        }
        List<SimZipLocalFile> byOffset = new ArrayList<>(list);
        byOffset.sort(Comparator.comparingLong(f -> f.begin));
        for (int i = 0; i < byOffset.size(); i++) {
            SimZipLocalFile f = byOffset.get(i);
            // Ends come from the offset order, while list keeps directory order. Example: offsets
            // 0, 120 and 400 with the directory at 900 give ends 120, 400 and 900.
            f.end = i + 1 < byOffset.size() ? byOffset.get(i + 1).begin : cd.begin;
            // Each span must hold a 30-byte local header plus the compressed data, or the whole
            // directory is rejected.
            if (f.end < f.begin + LOC_SIZE + f.compressSize) return null;
        }
        return list;
    }

    public static List<SimZipLocalFile> parseCentralDir(File file, Seg cd) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            return parseCentralDir(raf, cd);
        }
    }

    public static List<SimZipLocalFile> getZipLocalFiles(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long size = raf.length();
            // The window covers an end record plus the longest possible comment; a null range from
            // the search makes parseCentralDir return null.
            return parseCentralDir(raf, getCentralDirectoryRangeSeg(raf, size, 0xffff + EOCD_SIZE));
        }
    }
}
