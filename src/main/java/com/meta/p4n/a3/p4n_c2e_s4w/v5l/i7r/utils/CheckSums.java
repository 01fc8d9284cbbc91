/*
 * Computes a file's CRC-32 by streaming it through java.util.zip.CRC32 in 64 KiB reads, so memory
 * use stays fixed whatever the file size.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class CheckSums {

    /**
     * CRC-32 of the whole file, as a zip entry records it.
     */
    public static long crc32(File file) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buff = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(file)) {
            // The loop ends when read returns -1 at end of stream. An empty file yields CRC 0.
            int n;
            while ((n = in.read(buff)) > 0) crc.update(buff, 0, n);
        }
        return crc.getValue();
    }
}
