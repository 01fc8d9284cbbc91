package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import java.io.IOException;

/**
 * Lets tests of other packages start the loopback RangeServer.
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
}
