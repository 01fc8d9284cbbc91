/*
 * Sends each downloaded buffer, with its segment index and byte count, to a static
 * xorWithSecretKey routine chosen by kind. Kind 0 uses the auto-decode task's routine; every other
 * kind casts info to DownloadZipInfo and uses the zip task's routine.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

public final class DecodeBufferDispatcher implements DownloadTask.IDecodeInputStreamBuff {
    public final DownloadInfo info;
    public final int kind;

    public DecodeBufferDispatcher(DownloadInfo info, int kind) {
        this.kind = kind;
        this.info = info;
    }

    @Override
    public final void on(int segIndex, byte[] buff, long realReadCount) {
        switch (kind) {
            case 0: {
                DownloadAutoDecodeTask.xorWithSecretKey(info, segIndex, buff, realReadCount);
                return;
            }
            default: {
                DownloadZipTask.xorWithSecretKey((DownloadZipInfo) info, segIndex, buff, realReadCount);
                return;
            }
        }
    }
}
