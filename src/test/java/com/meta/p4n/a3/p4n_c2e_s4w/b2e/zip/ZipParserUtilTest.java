/*
 * Tests ZipParserUtil against zips built by TestZips. The main test writes only the last 4096
 * bytes of a zip into a file of the full length, so anything outside the tail is never written.
 * The local file records the parser derives must still line up with java.util.zip's view of the
 * full zip. Those records must run back to back from offset 0 up to the central directory. Two
 * smaller tests cover a file with no end record and recognising an encoded file.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.b2e.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meta.p4n.a3.p4n_c2e_s4w.b2e.Seg;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.binary.bytes.IntBytesUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.TestZips;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The central directory is parsed from a file holding only the zip's tail.
 */
public class ZipParserUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void parsesCentralDirectoryFromTailOnly() throws Exception {
        byte[] zip = TestZips.zip(TestZips.apkEntries(7));
        File full = tmp.newFile("full.zip");
        Files.write(full.toPath(), zip);
        File sparse = tmp.newFile("tail.zip");
        // 4096 bytes must be enough to hold the central directory and end record for this
        // seven-entry zip.
        int tailLen = 4096;
        // setLength gives the sparse file the zip's full size while only the tail below is
        // written.
        try (RandomAccessFile raf = new RandomAccessFile(sparse, "rw")) {
            raf.setLength(zip.length);
            raf.seek(zip.length - tailLen);
            raf.write(zip, zip.length - tailLen, tailLen);

            // The directory range is searched for within the last tailLen bytes of a file of
            // length zip.length.
            Seg cd = ZipParserUtil.getCentralDirectoryRangeSeg(raf, zip.length, tailLen);
            assertNotNull(cd);
            // The directory begins inside the written tail, so the parse below reads only real
            // bytes.
            assertTrue(cd.begin >= zip.length - tailLen);
            List<SimZipLocalFile> files = ZipParserUtil.parseCentralDir(raf, cd);
            assertNotNull(files);
            try (ZipFile zf = new ZipFile(full)) {
                assertEquals(zf.size(), files.size());
                long lastEnd = 0;
                for (SimZipLocalFile f : files) {
                    ZipEntry e = zf.getEntry(f.fileName);
                    assertEquals(e.getCrc(), f.uncompressedDataCrc32);
                    assertEquals(e.getCompressedSize(), f.compressSize);
                    assertEquals(e.getMethod(), f.compressingMethod);
                    // Each record's begin offset holds the standard local file header signature in
                    // the real zip.
                    assertEquals(0x04034b50, IntBytesUtil.toI32(zip, (int) f.begin));
                    // Records are contiguous: the first starts at 0, each begins where the
                    // previous ended, and the last ends where the directory begins.
                    assertEquals(lastEnd, f.begin);
                    // A local header is 30 fixed bytes plus the file name, so a record spans at
                    // least that plus its compressed data. Extra fields may add more.
                    assertTrue(f.end >= f.begin + 30 + f.fileName.length() + f.compressSize);
                    lastEnd = f.end;
                }
                assertEquals(cd.begin, lastEnd);
            }
        }
        // getZipLocalFiles on the full file yields the same entry names as java.util.zip.
        assertEquals(files(full), files(ZipParserUtil.getZipLocalFiles(full)));
    }

    private static HashSet<String> files(File zip) throws Exception {
        HashSet<String> names = new HashSet<>();
        try (ZipFile zf = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(zf.entries())) names.add(e.getName());
        }
        return names;
    }

    private static HashSet<String> files(List<SimZipLocalFile> list) {
        HashSet<String> names = new HashSet<>();
        for (SimZipLocalFile f : list) names.add(f.fileName);
        return names;
    }

    @Test
    public void noEndRecordGivesNull() throws Exception {
        File f = tmp.newFile("plain.bin");
        // Ten thousand zero bytes contain no end record, so the range lookup returns null.
        Files.write(f.toPath(), new byte[10_000]);
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            assertNull(ZipParserUtil.getCentralDirectoryRangeSeg(raf, f.length(), 5000));
        }
    }

    @Test
    public void encodedTailIsRecognised() throws Exception {
        // The encoded bytes are recognised when checked at their full length, but not when the
        // length passed is 1000.
        byte[] enc = TestZips.encode(new byte[1000], 3);
        File f = tmp.newFile("enc.bin");
        Files.write(f.toPath(), enc);
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            assertTrue(ZipParserUtil.isEncode(raf, enc.length));
            assertTrue(!ZipParserUtil.isEncode(raf, 1000));
        }
    }
}
