/*
 * Exercises the segmented downloader end to end against RangeServer and file: URLs. Each test
 * builds tasks through the shared builder helper, which fixes 64 KiB segments and three threads
 * and routes progress and completion into a Result. The test then waits on the Result's latch and
 * checks the verdict, the saved bytes and, where relevant, server counters. Cases cover plain and
 * queued downloads, resume after stop, hash checking, several failure paths, and rejection of a
 * temp file whose segment count is corrupt.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.meta.p4n.a3.p4n_c2e_s4w.b2e.binary.bytes.IntBytesUtil;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadQueue;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadTask;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadTaskBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Segmented download with resume, over loopback HTTP with Range and from file: URLs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A seeded Random makes the content reproducible, so a failing run can be repeated with
     * identical bytes; the other test classes reuse this helper.
     */
    static byte[] randomBytes(int size, long seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    @Before
    public void freeSpace() {
        // Gives the Robolectric StatFs for the data directory one million free and available
        // blocks, so space queries made during downloads see non-zero values.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 1_000_000, 1_000_000);
    }

    /**
     * Collects one task's outcome across threads. ok and error hold the completion verdict, and
     * the latch is released when it arrives. lastProgress keeps the largest progress value seen
     * and starts at -1, so a task that never reported progress can be told apart from one that
     * reported zero.
     */
    static class Result {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicBoolean ok = new AtomicBoolean();
        final AtomicLong lastProgress = new AtomicLong(-1);
        volatile Throwable error;
    }

    static IDownloadTaskBuilder builder(String url, File save, Result r) throws Exception {
        // Progress is folded in with accumulateAndGet and Math::max, so out-of-order callbacks
        // from worker threads never move lastProgress backwards. The completion callback counts
        // the latch down only after setting ok and error, so a thread returning from await sees
        // both.
        return DownloaderFactory.newDownloadTaskBuilder().url(url).saveFile(save).segSize(65536).threadCount(3)
                .whenProgress((max, cur) -> r.lastProgress.accumulateAndGet(cur, Math::max))
                .whenComplete((ok, interrupted, t, code, cleanup) -> {
                    r.ok.set(ok);
                    r.error = t;
                    r.done.countDown();
                });
    }

    @Test
    public void httpRangeDownloadsTwoFilesAndOneThroughQueue() throws Exception {
        byte[] a = randomBytes(400_000, 1), b = randomBytes(150_001, 2);
        try (RangeServer sa = new RangeServer(a, true); RangeServer sb = new RangeServer(b, true)) {
            File fa = new File(tmp.getRoot(), "a.bin"), fb = new File(tmp.getRoot(), "b.bin");
            Result ra = new Result(), rb = new Result();
            builder(sa.url("a.bin"), fa, ra).build().startSync();
            assertTrue(ra.done.await(30, TimeUnit.SECONDS));
            assertTrue(String.valueOf(ra.error), ra.ok.get());
            assertArrayEquals(a, Files.readAllBytes(fa.toPath()));
            // Progress is polled on the download loop: the last poll may come before the final bytes.
            assertTrue(ra.lastProgress.get() > 0 && ra.lastProgress.get() <= 100000L);
            // 400,000 bytes split into seven 65,536-byte segments: six full ones and a 6,784-byte
            // tail. At least five Range requests shows the file was fetched in parts rather than
            // by one plain GET.
            assertTrue(sa.rangeRequests.get() >= 5);

            IDownloadQueue queue = DownloaderFactory.newQueue();
            // The 150,001-byte file splits into two full segments and an 18,929-byte tail, so a
            // short last segment is exercised on the queued, asynchronous path. b.length is handed
            // to the queue with the package key.
            builder(sb.url("b.bin"), fb, rb).setQueue(queue, "pkg.b", 1, b.length).build().startAsync();
            assertTrue(rb.done.await(30, TimeUnit.SECONDS));
            assertTrue(String.valueOf(rb.error), rb.ok.get());
            assertArrayEquals(b, Files.readAllBytes(fb.toPath()));
        }
    }

    @Test
    public void interruptedDownloadResumesFromSegmentTable() throws Exception {
        byte[] a = randomBytes(2_000_000, 3);
        File fa = new File(tmp.getRoot(), "r.bin");
        try (RangeServer s = new RangeServer(a, true)) {
            Result r1 = new Result();
            IDownloadTaskBuilder b1 = builder(s.url("r.bin"), fa, r1);
            AtomicBoolean stopped = new AtomicBoolean();
            // A one-element array lets the progress lambda reach the task, which is only assigned
            // after build returns.
            IDownloadTask[] task = new IDownloadTask[1];
            // Once more than 40,000 bytes are reported, stop is called from inside the progress
            // callback; compareAndSet makes sure it is called only once.
            b1.whenProgress((max, cur) -> {
                if (cur > 40000 && stopped.compareAndSet(false, true)) task[0].stop();
            });
            task[0] = b1.build();
            task[0].startSync();
            assertTrue(r1.done.await(30, TimeUnit.SECONDS));
            // The stopped run reports failure and leaves nothing at the target name, so any
            // resumable state cannot be the target file itself.
            assertFalse(r1.ok.get());
            assertFalse(fa.exists());
            long firstRun = s.bytesServed.get();

            Result r2 = new Result();
            builder(s.url("r.bin"), fa, r2).build().startSync();
            assertTrue(r2.done.await(30, TimeUnit.SECONDS));
            assertTrue(String.valueOf(r2.error), r2.ok.get());
            assertArrayEquals(a, Files.readAllBytes(fa.toPath()));
            // secondRun counts only the bytes served after the first run. It must be below
            // 1,600,000 of the 2,000,000 bytes, so at least 400,000 bytes were reused from the
            // interrupted run.
            long secondRun = s.bytesServed.get() - firstRun;
            assertTrue("second run fetched " + secondRun, secondRun < a.length - 400_000);
        }
    }

    @Test
    public void wholeFileHashIsChecked() throws Exception {
        byte[] a = randomBytes(200_000, 31);
        File src = tmp.newFile("h.src");
        Files.write(src.toPath(), a);
        // The expected digest is lower-case hex over the whole source. The good task gets it
        // upper-cased under the name SHA1, so digest case must not matter. The bad task gets the
        // name sha1 and the digest with every copy of its first character swapped for 'a', or for
        // 'b' if it already was 'a'. That string has the same length but always differs at
        // position 0.
        String sha1 = com.meta.p4n.a3.p4n_c2e_s4w.b2e.binary.hash.HashUtil.SHA1.getLower(src, 0, a.length);
        String[] seen = new String[2];
        Result good = new Result(), bad = new Result();
        builder("file:" + src.getAbsolutePath(), new File(tmp.getRoot(), "h1"), good).verifyHash("SHA1", sha1.toUpperCase())
                .build().startSync();
        builder("file:" + src.getAbsolutePath(), new File(tmp.getRoot(), "h2"), bad).verifyHash("sha1", sha1.replace(sha1.charAt(0), sha1.charAt(0) == 'a' ? 'b' : 'a'))
                .checkHash((got, want) -> { seen[0] = got; seen[1] = want; }).build().startSync();
        assertTrue(good.done.await(30, TimeUnit.SECONDS) && bad.done.await(30, TimeUnit.SECONDS));
        assertTrue(String.valueOf(good.error), good.ok.get());
        assertFalse(bad.ok.get());
        // checkHash receives the computed digest first, and it must equal HashUtil's lower-case
        // value, which also shows the lower-case name sha1 was accepted.
        assertEquals(sha1, seen[0]);
    }

    @Test
    public void fileUrlDownloadsTwoFiles() throws Exception {
        // Runs two downloads in turn, of 300,000 and 377,777 bytes with seeds 10 and 11. Each run
        // has its own source, target and Result, so the second run does not depend on leftovers
        // from the first.
        for (int i = 0; i < 2; i++) {
            byte[] a = randomBytes(300_000 + i * 77_777, 10 + i);
            File src = tmp.newFile("src" + i), dst = new File(tmp.getRoot(), "dst" + i);
            Files.write(src.toPath(), a);
            Result r = new Result();
            builder("file:" + src.getAbsolutePath(), dst, r).build().startSync();
            assertTrue(r.done.await(30, TimeUnit.SECONDS));
            assertTrue(String.valueOf(r.error), r.ok.get());
            assertArrayEquals(a, Files.readAllBytes(dst.toPath()));
        }
    }

    @Test
    public void missingFileAndServerWithoutRangeFail() throws Exception {
        Result missing = new Result();
        // A file: URL to a path that was never created must still complete, so the latch is
        // released, and it must report failure.
        builder("file:" + new File(tmp.getRoot(), "none").getAbsolutePath(), new File(tmp.getRoot(), "m"), missing).build().startSync();
        assertTrue(missing.done.await(30, TimeUnit.SECONDS));
        assertFalse(missing.ok.get());

        // With ranges off, the server ignores Range and answers every request with 200 and the
        // full body. The segmented download must then fail and leave no target file.
        try (RangeServer s = new RangeServer(randomBytes(300_000, 5), false)) {
            Result r = new Result();
            File f = new File(tmp.getRoot(), "n.bin");
            builder(s.url("n.bin"), f, r).build().startSync();
            assertTrue(r.done.await(60, TimeUnit.SECONDS));
            assertFalse(r.ok.get());
            assertFalse(f.exists());
        }
    }

    @Test
    public void stoppingAFinishedTaskLeavesTheNextDownloadRunning() throws Exception {
        byte[] a = randomBytes(400_000, 21), b = randomBytes(1_000_000, 22);
        try (RangeServer sa = new RangeServer(a, true); RangeServer sb = new RangeServer(b, true)) {
            Result ra = new Result(), rb = new Result();
            IDownloadTask first = builder(sa.url("s1.bin"), new File(tmp.getRoot(), "s1.bin"), ra).build();
            first.startSync();
            assertTrue(ra.done.await(30, TimeUnit.SECONDS));
            assertTrue(String.valueOf(ra.error), ra.ok.get());
            // The second download's workers are the pool threads that filled the first one.
            sb.delayPerChunkMs = 20;
            File fb = new File(tmp.getRoot(), "s2.bin");
            builder(sb.url("s2.bin"), fb, rb).build().startAsync();
            // At 20 ms per 8192-byte chunk, the 1,000,000 bytes take about 123 chunks, roughly 2.5
            // s of sleeping if served in sequence. After 300 ms the second download is therefore
            // still running.
            Thread.sleep(300);
            // stop is called on the first task, which has already completed, and the second task
            // must still finish with the right bytes.
            first.stop();
            assertTrue(rb.done.await(60, TimeUnit.SECONDS));
            assertTrue(String.valueOf(rb.error), rb.ok.get());
            assertArrayEquals(b, Files.readAllBytes(fb.toPath()));
        }
    }

    @Test
    public void redirectToALocalFileIsNotFollowed() throws Exception {
        File local = tmp.newFile("local.bin");
        Files.write(local.toPath(), randomBytes(100_000, 23));
        // The server holds no data. Every request is answered with a 302 to a file: URL of a real
        // local file, and the task must fail rather than produce that file's content.
        try (RangeServer s = new RangeServer(new byte[0], true)) {
            s.redirectTo = "file:" + local.getAbsolutePath();
            Result r = new Result();
            File f = new File(tmp.getRoot(), "redirected.bin");
            builder(s.url("redirected.bin"), f, r).build().startSync();
            assertTrue(r.done.await(60, TimeUnit.SECONDS));
            assertFalse(r.ok.get());
            assertFalse(f.exists());
        }
    }

    @Test
    public void finishedFileThatCannotTakeItsNameFails() throws Exception {
        try (RangeServer s = new RangeServer(randomBytes(300_000, 24), true)) {
            // One millisecond per chunk keeps the 300,000-byte download running while progress
            // callbacks fire.
            s.delayPerChunkMs = 1;
            File dst = new File(tmp.getRoot(), "named.bin");
            Result r = new Result();
            // While the download runs, a folder with files in it comes to stand where it is saved.
            builder(s.url("named.bin"), dst, r).whenProgress((max, cur) -> new File(dst, "kept").mkdirs()).build().startSync();
            assertTrue(r.done.await(30, TimeUnit.SECONDS));
            assertFalse(r.ok.get());
            // The directory and its child are still there after the failure, so the task did not
            // remove a non-empty directory that stood at its target.
            assertTrue(new File(dst, "kept").isDirectory());
        }
    }

    @Test
    public void tempFileWithHugeSegmentCountIsNotResumed() throws Exception {
        File f = tmp.newFile("c" + DownloadInfo.TMP_EXT);
        long dataSize = 1000;
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            // A valid trailer for 1,000 data bytes is written after the data, and tryGetFrom must
            // read it back as non-null before the file is altered.
            DownloadInfo.initFrom("http://h/c.bin", "res", dataSize, 300).initFile(raf, dataSize, true);
            assertNotNull(DownloadInfo.tryGetFrom(f, raf));
            byte[] count = new byte[4];
            // Writes Integer.MAX_VALUE big-endian-by-helper into the four bytes right after the
            // data. tryGetFrom must then return null for the file.
            IntBytesUtil.toB_I32(0x7fffffff, count, 0);
            raf.seek(dataSize);
            raf.write(count);
            assertNull(DownloadInfo.tryGetFrom(f, raf));
        }
    }
}
