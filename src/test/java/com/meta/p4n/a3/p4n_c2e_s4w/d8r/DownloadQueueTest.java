/*
 * Drives one queue through a preemption. A slow priority 1 download A is started and the test
 * waits until the queue reports it ACTIVE; then a priority 5 download B is added. The queue's
 * status callback records events in a thread-safe list. The test asserts that B finishes, that A
 * then finishes with intact bytes once its server delay is lifted, that A's start is the first
 * event, that a later start of A follows B's start, and that the queue ends idle.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadQueue;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadTaskStatusCallback;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The queue runs one task at a time: a higher priority task preempts the running one, which is
 * started again from its builder when the slot frees.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadQueueTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void freeSpace() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 1_000_000, 1_000_000);
    }

    @Test
    public void higherPriorityPreemptsAndQueuedTaskResumes() throws Exception {
        byte[] a = DownloadTaskTest.randomBytes(1_500_000, 21), b = DownloadTaskTest.randomBytes(200_000, 22);
        List<String> events = new CopyOnWriteArrayList<>();
        // Strategy 1 and the status callback are set before any task joins the queue. onTaskStart
        // records key and tag, so a second start of A appears as a second identical entry.
        IDownloadQueue queue = DownloaderFactory.newQueue().setStrategy(1).setTaskStatusCallback(new IDownloadTaskStatusCallback() {
            @Override
            public void onTaskStart(String onlyKey, Object tag) {
                events.add("start " + onlyKey + " " + tag);
            }

            @Override
            public void onTaskStop(String onlyKey, Object tag) {
                events.add("stop " + onlyKey);
            }
        });
        try (RangeServer sa = new RangeServer(a, true); RangeServer sb = new RangeServer(b, true)) {
            // At 5 ms per 8192-byte chunk, A's 1,500,000 bytes take 23 segments of up to 8 chunks,
            // about 184 chunks. That is roughly 0.9 s of sleeping if they are served one after
            // another, which leaves time for B to arrive while A still runs.
            sa.delayPerChunkMs = 5;
            File fa = new File(tmp.getRoot(), "a"), fb = new File(tmp.getRoot(), "b");
            CountDownLatch doneA = new CountDownLatch(1), doneB = new CountDownLatch(1);
            DownloaderFactory.newDownloadTaskBuilder().url(sa.url("a")).saveFile(fa).segSize(65536).setTag("A")
                    .setQueue(queue, "pkg.a", 1, a.length)
                    .whenComplete((ok, interrupted, t, code, c) -> { if (ok) doneA.countDown(); })
                    .build().startAsync();
            // Polls every 10 ms, for at most 10 s, until A is ACTIVE, so B is added only after A
            // holds the slot. If B were queued first, nothing would be preempted.
            long until = System.currentTimeMillis() + 10_000;
            while (queue.getTaskState("pkg.a") != DownloadTask.Status.ACTIVE && System.currentTimeMillis() < until) Thread.sleep(10);
            assertTrue(queue.isDownloading());
            assertEquals("pkg.a", queue.getQueueTargetTaskPkgName());

            DownloaderFactory.newDownloadTaskBuilder().url(sb.url("b")).saveFile(fb).segSize(65536).setTag("B")
                    .setQueue(queue, "pkg.b", 5, b.length)
                    .whenComplete((ok, interrupted, t, code, c) -> { if (ok) doneB.countDown(); })
                    .build().startAsync();
            // A's delay is removed only after B completes, so A cannot finish early while B is
            // still downloading.
            assertTrue(doneB.await(30, TimeUnit.SECONDS));
            sa.delayPerChunkMs = 0;
            assertTrue(doneA.await(60, TimeUnit.SECONDS));
            assertArrayEquals(a, Files.readAllBytes(fa.toPath()));
            assertArrayEquals(b, Files.readAllBytes(fb.toPath()));
        }
        // The events are read only after both servers have closed. The last start of A can follow
        // B's start only if A was started again after B.
        assertEquals("start pkg.a A", events.get(0));
        assertTrue(events.toString(), events.indexOf("start pkg.b B") < events.lastIndexOf("start pkg.a A"));
        // isDownloading is polled for up to 5 s rather than checked once, because the queue may
        // still be settling after the last completion callback.
        long until = System.currentTimeMillis() + 5_000;
        while (queue.isDownloading() && System.currentTimeMillis() < until) Thread.sleep(10);
        assertFalse(queue.isDownloading());
    }
}
