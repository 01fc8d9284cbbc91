/*
 * Serves one byte array over loopback HTTP for the download tests. Tests can set three hooks
 * between requests: a delay per chunk, a single corrupted offset and a redirect for every request.
 * Requests run on a cached thread pool. Each writes its range in 8192-byte chunks and counts the
 * bytes served and the range requests, so tests can assert on them later.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Loopback HTTP server for one file: honours "Range: bytes=B-E" with 206 unless ranges are off.
 */
class RangeServer implements AutoCloseable {
    final HttpServer server;
    final byte[] data;
    final boolean ranges;
    final AtomicLong bytesServed = new AtomicLong();
    final AtomicLong rangeRequests = new AtomicLong();
    volatile long delayPerChunkMs = 0;
    /** A byte offset served flipped, or -1. */
    volatile int corruptAt = -1;
    /** Where every request is redirected with 302, or null. */
    volatile String redirectTo;

    RangeServer(byte[] data, boolean ranges) throws IOException {
        this.data = data;
        this.ranges = ranges;
        // Port 0 lets the system pick a free port, and url reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void handle(HttpExchange ex) throws IOException {
        if (redirectTo != null) {
            ex.getResponseHeaders().set("Location", redirectTo);
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        int begin = 0, end = data.length - 1, code = 200;
        if (range != null && ranges) {
            // Only the form bytes=B-E is parsed. E is capped at the last index, so
            // bytes=0-99999999 on 1,000 bytes sends offsets 0 to 999 with a length of 1,000.
            String[] be = range.substring("bytes=".length()).split("-");
            begin = Integer.parseInt(be[0]);
            end = Math.min(Integer.parseInt(be[1]), data.length - 1);
            code = 206;
            rangeRequests.incrementAndGet();
        }
        int len = end - begin + 1;
        ex.sendResponseHeaders(code, len);
        try (OutputStream os = ex.getResponseBody()) {
            for (int off = begin; off <= end; off += 8192) {
                int n = Math.min(8192, end + 1 - off);
                // Each chunk is copied so the flip never alters data itself. With corruptAt 70000
                // and a chunk starting at 65536, the flipped byte is chunk index 4464.
                byte[] chunk = java.util.Arrays.copyOfRange(data, off, off + n);
                if (corruptAt >= off && corruptAt < off + n) chunk[corruptAt - off] ^= 1;
                os.write(chunk);
                bytesServed.addAndGet(n);
                // The delay applies after every chunk, so a response costs the delay times its
                // chunk count.
                if (delayPerChunkMs > 0) Thread.sleep(delayPerChunkMs);
            }
        } catch (IOException | InterruptedException ignored) {
            // the client closed early (the size probe does)
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
