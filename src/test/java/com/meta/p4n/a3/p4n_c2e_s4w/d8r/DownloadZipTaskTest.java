/*
 * Tests the zip download task, which fetches a zip by entry priority and copies chosen entries
 * into side zips. The shared download helper configures the builder with a priority function, a
 * rebuild filter and callbacks that fill rebuilt, finalChecks, ok and error. It then starts the
 * task synchronously and asserts success. assertRebuilt reads the side zips back with
 * java.util.zip and compares them with the entries TestZips supplied. Other cases cover CRC
 * checking, a corrupt entry, repairing one ABI's libs in a local APK, and an encoded file: source.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadZipTaskBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import com.meta.p4n.a3.p4n_c2e_s4w.b2e.Seg;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.ZipEntryIntegrityCheckException;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.binary.hash.HashUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.zip.SimZipLocalFile;
import com.meta.p4n.a3.p4n_c2e_s4w.b2e.zip.ZipParserUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A zip fetched central directory first, its entries rebuilt into side zips by priority.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadZipTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void freeSpace() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 1_000_000, 1_000_000);
    }

    /**
     * Ranks entry names for addZipChunkPriority: .dex 2, lib/arm64-v8a/ 1, any other lib/ -1,
     * everything else 0. The arm64 test must come before the general lib/ test, or arm64 libs
     * would get -1. The -1 entries are the ones the http test expects to be skipped.
     */
    static int priority(String name) {
        if (name.endsWith(".dex")) return 2;
        if (name.startsWith("lib/arm64-v8a/")) return 1;
        if (name.startsWith("lib/")) return -1;
        return 0;
    }

    /**
     * Written by callbacks on download threads, hence the thread-safe list and atomics. JUnit
     * makes a fresh instance for each test method, so each test starts with these empty.
     */
    final List<File> rebuilt = new CopyOnWriteArrayList<>();
    final AtomicInteger finalChecks = new AtomicInteger();
    final AtomicBoolean ok = new AtomicBoolean();
    volatile Throwable error;

    void download(String url, File dir) throws Exception {
        download(url, dir, DownloaderFactory.newDownloadZipTaskBuilder());
    }

    void download(String url, File dir, IDownloadZipTaskBuilder b) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The rebuild filter sends .dex entries to dex.zip and arm64 libs to libSo.zip, both in
        // the same folder as base.apk. A null result keeps an entry out of every side zip.
        b.url(url).saveFile(new File(dir, "base.apk")).segSize(65536).threadCount(3)
                .addZipChunkPriority(DownloadZipTaskTest::priority)
                .addZipRebuildFilter(name -> name.endsWith(".dex") ? new File(dir, "dex.zip")
                        : name.startsWith("lib/arm64-v8a/") ? new File(dir, "libSo.zip") : null)
                .onRebuildComplete(rebuilt::add)
                .whenFinalCheck(finalChecks::incrementAndGet)
                .whenComplete((success, interrupted, t, code, cleanup) -> {
                    ok.set(success);
                    error = t;
                    done.countDown();
                });
        b.build().startSync();
        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertTrue(String.valueOf(error), ok.get());
    }

    static Map<String, byte[]> read(File zip) throws Exception {
        Map<String, byte[]> m = new HashMap<>();
        try (ZipFile zf = new ZipFile(zip)) {
            // Maps each entry name to its bytes; if two entries share a name, the later one wins.
            for (ZipEntry e : Collections.list(zf.entries())) {
                try (InputStream in = zf.getInputStream(e)) {
                    m.put(e.getName(), in.readAllBytes());
                }
            }
        }
        return m;
    }

    static byte[] entry(File zip, String name) throws Exception {
        try (ZipFile zf = new ZipFile(zip); InputStream in = zf.getInputStream(zf.getEntry(name))) {
            return in.readAllBytes();
        }
    }

    void assertRebuilt(File dir, Map<String, byte[]> entries) throws Exception {
        Map<String, byte[]> libs = read(new File(dir, "libSo.zip"));
        // libSo.zip must hold exactly the one arm64 library, so no other ABI's lib slipped through
        // the filter.
        assertEquals(Collections.singleton("lib/arm64-v8a/libgame.so"), libs.keySet());
        assertArrayEquals(entries.get("lib/arm64-v8a/libgame.so"), libs.get("lib/arm64-v8a/libgame.so"));
        Map<String, byte[]> dex = read(new File(dir, "dex.zip"));
        assertArrayEquals(entries.get("classes.dex"), dex.get("classes.dex"));
        assertTrue(rebuilt.contains(new File(dir, "libSo.zip")));
        assertTrue(rebuilt.contains(new File(dir, "dex.zip")));
        // Exactly one final check per download.
        assertEquals(1, finalChecks.get());
    }

    @Test
    public void httpZipIsRebuiltByPriorityAndOtherAbiSkipped() throws Exception {
        Map<String, byte[]> entries = TestZips.apkEntries(1);
        byte[] zip = TestZips.zip(entries);
        File dir = tmp.newFolder("http");
        try (RangeServer s = new RangeServer(zip, true)) {
            // The server is closed before the checks, so they see only what reached disk.
            download(s.url("game.apk"), dir);
        }
        assertRebuilt(dir, entries);
        byte[] base = Files.readAllBytes(new File(dir, "base.apk").toPath());
        // base.apk has the full zip length even though some entries were skipped, so skipped
        // ranges leave gaps in place rather than shortening the file.
        assertEquals(zip.length, base.length);
        // base.apk is partial: the other ABI's lib was skipped, the rest is in place.
        assertArrayEquals(entries.get("assets/data.bin"), entry(new File(dir, "base.apk"), "assets/data.bin"));
    }

    @Test
    public void zipEntriesAreCrcCheckedWhenAHashIsGiven() throws Exception {
        Map<String, byte[]> entries = TestZips.apkEntries(4);
        byte[] zip = TestZips.zip(entries);
        File dir = tmp.newFolder("crc");
        IDownloadZipTaskBuilder b = DownloaderFactory.newDownloadZipTaskBuilder();
        // src.zip is written only to compute the whole-zip SHA-1 with HashUtil. The download must
        // succeed under FullLibFileHashAndZipEntryCheck and still produce the same side zips.
        b.verifyHash("sha1", HashUtil.SHA1.getLower(writeTo(new File(dir, "src.zip"), zip), 0, zip.length),
                IDownloadZipTaskBuilder.VerifyHashStrategy.FullLibFileHashAndZipEntryCheck);
        try (RangeServer s = new RangeServer(zip, true)) {
            download(s.url("game.apk"), dir, b);
        }
        assertRebuilt(dir, entries);
    }

    @Test
    public void corruptEntryFailsTheCrcCheck() throws Exception {
        byte[] zip = TestZips.zip(TestZips.apkEntries(5));
        File dir = tmp.newFolder("corrupt");
        SimZipLocalFile data = null;
        for (SimZipLocalFile f : ZipParserUtil.getZipLocalFiles(writeTo(new File(dir, "src.zip"), zip))) {
            if (f.fileName.equals("assets/data.bin")) data = f;
        }
        IDownloadZipTaskBuilder b = DownloaderFactory.newDownloadZipTaskBuilder();
        b.verifyHash("sha1", HashUtil.SHA1.getLower(new File(dir, "src.zip"), 0, zip.length),
                IDownloadZipTaskBuilder.VerifyHashStrategy.ZipEntryCheckOnly);
        CountDownLatch done = new CountDownLatch(1);
        try (RangeServer s = new RangeServer(zip, true)) {
            // Flips one bit 1000 bytes past where the assets/data.bin record begins in the served
            // zip, so only that entry's bytes change.
            s.corruptAt = (int) data.begin + 1000;
            // This build sets no priority or rebuild filter, only ZipEntryCheckOnly with the
            // correct whole-zip digest, so the failure can come only from the entry check.
            b.url(s.url("game.apk")).saveFile(new File(dir, "base.apk")).segSize(65536)
                    .whenComplete((success, interrupted, t, code, cleanup) -> {
                        ok.set(success);
                        error = t;
                        done.countDown();
                    }).build().startSync();
            assertTrue(done.await(60, TimeUnit.SECONDS));
        }
        assertTrue(!ok.get());
        // The integrity exception may be wrapped, so the cause chain is walked until one is found
        // or the chain ends.
        Throwable t = error;
        while (t != null && !(t instanceof ZipEntryIntegrityCheckException)) t = t.getCause();
        assertTrue(String.valueOf(error), t != null);
    }

    static File writeTo(File f, byte[] data) throws Exception {
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * A local APK missing one ABI's libs gets exactly those ranges from the remote copy.
     */
    @Test
    public void targetAbiLibsOfLocalApkAreRepaired() throws Exception {
        Map<String, byte[]> entries = TestZips.apkEntries(3);
        byte[] zip = TestZips.zip(entries);
        File dir = tmp.newFolder("repair");
        File full = new File(dir, "full.zip");
        Files.write(full.toPath(), zip);
        // partial equals the zip except that every lib/x86_64/ record is zeroed from its begin to
        // its end offset.
        byte[] partial = zip.clone();
        for (SimZipLocalFile f : ZipParserUtil.getZipLocalFiles(full)) {
            if (f.fileName.startsWith("lib/x86_64/")) Arrays.fill(partial, (int) f.begin, (int) f.end, (byte) 0);
        }
        File base = new File(dir, "base.apk");
        Files.write(base.toPath(), partial);
        Seg cd;
        try (RandomAccessFile raf = new RandomAccessFile(base, "r")) {
            // The central directory is located in the partial file. It is intact, because only
            // local records were zeroed.
            cd = ZipParserUtil.getCentralDirectoryRangeSeg(raf, partial.length, 65557);
        }
        try (RangeServer s = new RangeServer(zip, true)) {
            // Prepares the repair from base.apk, the x86_64 ABI, the directory range, the remote
            // URL and the id md5x. The checks show it yields a non-empty segment list, removes
            // base.apk and leaves base.apk.md5x.meta.tmp.dl in its place.
            DownloadZipInfo info = DownloadZipInfo.resetTempFileForDownloadTargetSo(base, "x86_64", cd, s.url("game.apk"), "md5x");
            assertTrue(info != null && !info.segments.isEmpty());
            assertTrue(!base.exists() && new File(dir, "base.apk.md5x.meta.tmp.dl").exists());

            CountDownLatch done = new CountDownLatch(1);
            // Passes the same resource id md5x and the same target as the prepared temp file, and
            // the finished base.apk must equal the full zip byte for byte.
            DownloaderFactory.newDownloadZipTaskBuilder().url(s.url("game.apk")).saveFile(base).resourceId("md5x")
                    .whenComplete((success, interrupted, t, code, cleanup) -> {
                        ok.set(success);
                        error = t;
                        done.countDown();
                    }).build().startSync();
            assertTrue(done.await(60, TimeUnit.SECONDS));
            assertTrue(String.valueOf(error), ok.get());
        }
        assertArrayEquals(zip, Files.readAllBytes(base.toPath()));
    }

    @Test
    public void encodedZipFromFileUrlIsDecoded() throws Exception {
        Map<String, byte[]> entries = TestZips.apkEntries(2);
        byte[] zip = TestZips.zip(entries);
        File src = tmp.newFile("game.enc");
        // Only the encoded bytes are written to disk and fetched through a file: URL, yet the side
        // zips and base.apk must come out as they do for the plain zip.
        Files.write(src.toPath(), TestZips.encode(zip, 9));
        File dir = tmp.newFolder("file");
        download("file:" + src.getAbsolutePath(), dir);
        assertRebuilt(dir, entries);
        // base.apk ends with the plain zip's length.
        assertEquals(zip.length, new File(dir, "base.apk").length());
        assertArrayEquals(entries.get("AndroidManifest.xml"), entry(new File(dir, "base.apk"), "AndroidManifest.xml"));
    }
}
