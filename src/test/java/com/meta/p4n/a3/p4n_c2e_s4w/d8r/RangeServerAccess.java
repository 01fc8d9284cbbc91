package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import static org.junit.Assert.assertTrue;

import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadTask;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.callbacks.IDownloadComplete;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Lets tests of other packages start the loopback RangeServer, and runs a download to its end.
 */
public class RangeServerAccess {
    public static AutoCloseable start(byte[] data) throws IOException {
        return new RangeServer(data, true);
    }

    /** Serves slowly: a pause after each 8 KiB. */
    public static void slow(AutoCloseable server, long delayPerChunkMs) {
        ((RangeServer) server).delayPerChunkMs = delayPerChunkMs;
    }

    public static String url(AutoCloseable server, String name) {
        return ((RangeServer) server).url(name);
    }

    public interface TaskWith {
        IDownloadTask build(IDownloadComplete complete) throws Exception;
    }

    /** Runs the task built with a completion callback and asserts that it succeeds within a minute. */
    public static void download(TaskWith task) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Object[] result = new Object[2];
        task.build((success, interrupted, t, code, cleanup) -> {
            result[0] = success;
            result[1] = t;
            done.countDown();
        }).startSync();
        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertTrue(String.valueOf(result[1]), (Boolean) result[0]);
    }
}
