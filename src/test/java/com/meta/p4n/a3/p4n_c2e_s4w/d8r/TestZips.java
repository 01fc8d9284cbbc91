/*
 * Builds repeatable APK-like test archives and their encoded form for the download tests.
 * apkEntries gives a seeded, ordered entry map, zip packs that map with java.util.zip, and encode
 * wraps any byte array in a XOR key and the parser's magic trailer. random is the one byte source
 * for all of them, so equal seeds give byte-identical results and a test can rebuild the bytes it
 * expects.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import com.meta.p4n.a3.p4n_c2e_s4w.b2e.zip.ZipParserUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Small APK-shaped zips (dex, libs of two ABIs, META-INF, assets) and their encoded form.
 */
public class TestZips {

    /**
     * The LinkedHashMap keeps insertion order, so zip writes the entries in this order. One Random
     * drives every random part, so seed 11 always yields the same bytes.
     */
    public static Map<String, byte[]> apkEntries(long seed) {
        Random r = new Random(seed);
        Map<String, byte[]> m = new LinkedHashMap<>();
        m.put("AndroidManifest.xml", "<manifest package=\"x\"/>".getBytes());
        StringBuilder dex = new StringBuilder("dex\n035\0");
        // Appends 20000 decimal numbers from 0 to 49, so after the dex-like header the entry holds
        // compressible text rather than random bytes.
        for (int i = 0; i < 20000; i++) dex.append(r.nextInt(50));
        m.put("classes.dex", dex.toString().getBytes());
        m.put("lib/arm64-v8a/libgame.so", random(r, 180_000));
        m.put("lib/x86_64/libgame.so", random(r, 170_000));
        m.put("assets/data.bin", random(r, 400_000));
        m.put("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n".getBytes());
        m.put("META-INF/CERT.RSA", random(r, 1200));
        return m;
    }

    static byte[] random(Random r, int n) {
        byte[] b = new byte[n];
        r.nextBytes(b);
        return b;
    }

    /**
     * Random-content entries are stored, the rest deflated.
     */
    public static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry ze = new ZipEntry(e.getKey());
                // Only names ending in .so or .bin are stored. ZipOutputStream needs the size and
                // CRC-32 of a stored entry set before putNextEntry, which is why both are computed
                // here.
                if (e.getKey().endsWith(".so") || e.getKey().endsWith(".bin")) {
                    ze.setMethod(ZipEntry.STORED);
                    ze.setSize(e.getValue().length);
                    CRC32 crc = new CRC32();
                    crc.update(e.getValue());
                    ze.setCrc(crc.getValue());
                }
                zos.putNextEntry(ze);
                zos.write(e.getValue());
                zos.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    /**
     * [data XOR key (indexed by absolute offset)][64-byte key][ENCODE_MAGIC].
     */
    public static byte[] encode(byte[] data, long seed) {
        byte[] key = random(new Random(seed), DownloadZipTask.DECODE_KEY_SIZE);
        byte[] magic = ZipParserUtil.ENCODE_MAGIC;
        byte[] out = new byte[data.length + key.length + magic.length];
        // The key repeats every key.length bytes: with a 64-byte key, byte 130 is XORed with
        // key[2].
        for (int i = 0; i < data.length; i++) out[i] = (byte) (data[i] ^ key[i % key.length]);
        System.arraycopy(key, 0, out, data.length, key.length);
        System.arraycopy(magic, 0, out, data.length + key.length, magic.length);
        return out;
    }
}
