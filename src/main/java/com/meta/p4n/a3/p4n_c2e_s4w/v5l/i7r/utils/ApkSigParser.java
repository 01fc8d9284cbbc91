/*
 * Pulls signing certificates out of an APK. Each META-INF signature block in the zip is read fully
 * into memory, and its DER structure is walked header by header down to the certificates field of
 * the PKCS#7 SignedData. The first certificate is copied out whole. Unexpected tags are only
 * logged and the walk continues, so malformed input fails through exceptions that are turned into
 * null.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.utils;

import app.net.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApkSigParser {
    /**
     * Only logs a mismatch; parsing carries on at the same offset regardless.
     */
    private static void check(int tag, int offset, int expectedTag) {
        if (tag != expectedTag) {
            Logger.appLogger.warn("<h4xd6d> unexpected tag %s @%s need %s", tag, Integer.toHexString(offset), expectedTag);
        }

    }

    private static void checkOptional(int tag, int offset) {
        if (!HEAD_TAG.isOptionalTag(tag)) {
            Logger.appLogger.warn("<h4xd6d> unexpected tag %s @%s need Optional tag", tag, Integer.toHexString(offset));
        }

    }

    /**
     * Returns null if the zip cannot be opened or iterated, and an empty list if it has no
     * signature entries. A block that fails to parse adds nothing and does not stop the loop.
     */
    public static List<byte[]> getApkSignatureBytes(File file) {
        ZipFile zipFile = null;
        List<byte[]> signatures;
        try {
            signatures = new ArrayList<>();
            zipFile = new ZipFile(file);

            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (ApkFilter.isType(entry.getName(), ApkFilter.FileType.SIGNATURE)) {
                    byte[] signature = parse(zipFile.getInputStream(entry));
                    if (signature != null) {
                        signatures.add(signature);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            // The zip is closed in every case, and an error while closing is printed rather than
            // thrown.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

        }

        return signatures;
    }

    /**
     * Decodes one DER tag-and-length header at offset; the tag is assumed to fit in one byte. For
     * example, bytes 0x30 0x82 0x01 0x23 give long form with 2 length bytes, so contentLen is 291,
     * headLen is 4 and len is 295.
     */
    private static Data getData(byte[] bytes, int offset) {
        Data data = new Data();
        long contentLen;
        int tag = bytes[offset] & 255;
        int lengthOffset = offset + 1;
        int lengthByte = bytes[lengthOffset] & 255;
        if ((lengthByte & 128 & 255) != 0) {
            // long form: the low bits give the number of length bytes that follow
            int lengthBytes = lengthByte & 127;
            contentLen = 0L;

            for (int i = 1; i <= lengthBytes; ++i) {
                // Accumulates the length bytes big-endian: the first one is shifted highest.
                contentLen |= ((long) bytes[lengthOffset + i] & 255L) << (lengthBytes - i) * 8;
            }

            // Counts the tag byte, the initial length byte and the extra length bytes.
            data.headLen = (long) (lengthBytes + 2);
        } else {
            contentLen = (long) lengthByte;
            // Short form: for bytes 0x02 0x01, contentLen is 1, headLen is 2 and len is 3.
            data.headLen = 2L;
        }

        data.tag = tag;
        data.contentLen = contentLen;
        data.len = data.headLen + contentLen;
        return data;
    }

    // Walks the DER structure of a PKCS#7 signature block and returns the first certificate, header included.
    private static byte[] parse(InputStream stream) {
        try {
            byte[] bytes = toBytes(stream);

            Data contentInfo = getData(bytes, 0);
            check(contentInfo.tag, 0, 48);
            // Advancing by headLen steps inside a constructed value, while advancing by len skips
            // a value whole. The walk enters the outer SEQUENCE, skips the content-type OID and
            // enters the explicit content wrapper.
            int offset = (int) (0 + contentInfo.headLen);

            Data contentType = getData(bytes, offset);
            check(contentType.tag, offset, 6);
            offset = (int) (offset + contentType.len);

            Data content = getData(bytes, offset);
            checkOptional(content.tag, offset);
            offset = (int) (offset + content.headLen);

            Data signedData = getData(bytes, offset);
            check(signedData.tag, offset, 48);
            offset = (int) (offset + signedData.headLen);

            // Inside SignedData, the version INTEGER, the digestAlgorithms SET and the
            // encapsulated content SEQUENCE are each skipped whole.
            Data version = getData(bytes, offset);
            check(version.tag, offset, 2);
            offset = (int) (offset + version.len);

            Data digestAlgorithms = getData(bytes, offset);
            check(digestAlgorithms.tag, offset, 49);
            offset = (int) (offset + digestAlgorithms.len);

            Data encapContentInfo = getData(bytes, offset);
            check(encapContentInfo.tag, offset, 48);
            offset = (int) (offset + encapContentInfo.len);

            Data certificates = getData(bytes, offset);
            checkOptional(certificates.tag, offset);
            // Entering the certificates wrapper leaves offset at the first certificate.
            offset = (int) (offset + certificates.headLen);

            Data certificate = getData(bytes, offset);
            check(certificate.tag, offset, 48);
            // len includes the header, so the copy is the complete DER certificate. A length that
            // is too large or is truncated fails in the copy and ends up as null.
            int certificateLen = (int) certificate.len;
            byte[] result = new byte[certificateLen];
            System.arraycopy(bytes, offset, result, 0, certificateLen);
            return result;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads until end of stream in reads of up to 1024 bytes and keeps a trimmed copy of each
     * read, then concatenates them into an array of exactly the total size. The stream is not
     * closed here.
     */
    private static byte[] toBytes(InputStream stream) throws IOException {
        byte[] buffer = new byte[1024];
        List<byte[]> chunks = new ArrayList<>(2);
        int total = 0;

        int read;
        while ((read = stream.read(buffer)) != -1) {
            byte[] chunk = new byte[read];
            System.arraycopy(buffer, 0, chunk, 0, read);
            total += read;
            chunks.add(chunk);
        }

        byte[] result = new byte[total];
        int position = 0;

        for (byte[] chunk : chunks) {
            System.arraycopy(chunk, 0, result, position, chunk.length);
            position += chunk.length;
        }

        return result;
    }

    /**
     * len is always headLen plus contentLen, as set by getData.
     */
    public static class Data {
        int tag = 0;
        long len = 0L;
        long contentLen = 0L;
        long headLen = 0L;

        public Data() {
        }
    }

    public static class HEAD_TAG {
        private static final int OCTETSTRING = 4;
        private static final int BITSTRING = 3;
        private static final int SEQUENCE = 48;
        private static final int SET = 49;
        private static final int INTEGER = 2;
        private static final int ObjectIdentifier = 6;

        private HEAD_TAG() {
        }

        private static final boolean isOptional(int tag) {
            // True when bit 0x80 (context-specific class) or bit 0x20 (constructed) is set. So
            // 0xA0 passes, and SEQUENCE (48) passes too because of 0x20, while INTEGER (2) does
            // not.
            return (tag & 160) != 0;
        }

        public static boolean isOptionalTag(int tag) {
            return isOptional(tag);
        }
    }
}
