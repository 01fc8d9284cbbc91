/*
 * Bridges the IInputStreamBuff read callback to task progress reporting, adding the fill cache,
 * start offset and scale fixed at construction; on() returns the task's boolean answer unchanged.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

public final class InputStreamBuffAdapter implements DownloadTask.IInputStreamBuff {

    public final int mode;

    public final DownloadTask task;

    public final DownloadTask.FillCache cache;

    public final long offset;

    public final double scale;

    public InputStreamBuffAdapter(DownloadTask task, DownloadTask.FillCache cache, long offset, double scale, int mode) {
        this.mode = mode;
        this.task = task;
        this.cache = cache;
        this.offset = offset;
        this.scale = scale;
    }

    @Override
    public final boolean on(int receive, byte[] buffer) {
        int mode = this.mode;
        DownloadTask task = this.task;
        // Mode must match the task's class: 0 needs a DownloadAutoDecodeTask, any other value a
        // DownloadZipTask, or the cast throws ClassCastException.
        switch (mode) {
            case 0: {
                return DownloadAutoDecodeTask.reportFillProgress((DownloadAutoDecodeTask) task, cache, offset, scale, receive, buffer);
            }
            default: {
                return ((DownloadZipTask) task).reportInitProgress(cache, offset, scale, receive, buffer);
            }
        }
    }
}
