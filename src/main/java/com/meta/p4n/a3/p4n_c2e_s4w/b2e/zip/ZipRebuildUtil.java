/*
 * Copies chosen entries out of a zip that occupies the first dataLen bytes of src into a new zip
 * file. ZipParserUtil locates and parses the central directory, which is then read raw. Each kept
 * entry's bytes are copied unchanged, and its directory record is copied with the local header
 * offset pointing to where those bytes now sit. The kept records and a new end record follow the
 * entry data.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.b2e.zip;

import com.meta.p4n.a3.p4n_c2e_s4w.b2e.Seg;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.binary.bytes.IntBytesUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Set;

public class ZipRebuildUtil {

    /**
     * Writes to out a zip holding only the entries named in names, taken from the first dataLen
     * bytes of src (a temp file whose tail may carry other data, so ZipFile cannot read it).
     */
    public static void rebuild(File src, long dataLen, Set<String> names, File out) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(src, "r")) {
            // The search window is the end record plus 65535 bytes, the most a 16-bit comment
            // length allows.
            Seg cd = ZipParserUtil.getCentralDirectoryRangeSeg(raf, dataLen, 0xffff + ZipParserUtil.EOCD_SIZE);
            List<SimZipLocalFile> files = ZipParserUtil.parseCentralDir(raf, cd);
            if (files == null) throw new IOException("no central directory in " + src);
            byte[] cen = new byte[(int) (cd.end - cd.begin)];
            raf.seek(cd.begin);
            raf.readFully(cen);
            File parent = out.getParentFile();
            // exists is checked again after mkdirs fails, so a folder that appeared in the
            // meantime is not treated as an error.
            if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
                throw new IOException("mkdirs failed: " + parent);
            }
            ByteArrayOutputStream newCen = new ByteArrayOutputStream();
            int count = 0;
            long offset = 0;
            byte[] buff = new byte[64 * 1024];
            try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
                int p = 0;
                for (SimZipLocalFile f : files) {
                    // A record is the fixed part plus its name, extra and comment lengths, each
                    // read as unsigned 16 bits. p also advances past skipped records, so files
                    // must follow directory order.
                    int len = ZipParserUtil.CEN_SIZE + (IntBytesUtil.toI16(cen, p + 28) & 0xffff)
                            + (IntBytesUtil.toI16(cen, p + 30) & 0xffff) + (IntBytesUtil.toI16(cen, p + 32) & 0xffff);
                    if (names.contains(f.fileName)) {
                        raf.seek(f.begin);
                        for (long left = f.end - f.begin; left > 0; ) {
                            int n = raf.read(buff, 0, (int) Math.min(buff.length, left));
                            if (n < 0) throw new IOException("short entry " + f.fileName);
                            os.write(buff, 0, n);
                            left -= n;
                        }
                        byte[] rec = new byte[len];
                        System.arraycopy(cen, p, rec, 0, len);
                        // Offset 42 holds the entry's local header offset. Kept entries of 100 and
                        // 250 bytes get 0 and 100.
                        IntBytesUtil.toB_I32((int) offset, rec, 42);
                        newCen.write(rec);
                        offset += f.end - f.begin;
                        count++;
                    }
                    p += len;
                }
                byte[] end = new byte[ZipParserUtil.EOCD_SIZE];
                IntBytesUtil.toB_I32(ZipParserUtil.EOCD_SIG, end, 0);
                // The entry counts for this disk and in total are stored as 16-bit little-endian
                // values.
                end[8] = end[10] = (byte) count;
                end[9] = end[11] = (byte) (count >>> 8);
                IntBytesUtil.toB_I32(newCen.size(), end, 12);
                // offset is now the summed size of the copied entries, which is where the
                // directory starts (350 in the example).
                IntBytesUtil.toB_I32((int) offset, end, 16);
                newCen.writeTo(os);
                os.write(end);
            }
        }
    }
}
