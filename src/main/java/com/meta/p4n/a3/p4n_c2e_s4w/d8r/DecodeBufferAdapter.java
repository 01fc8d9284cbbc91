/*
 * Forwards each decode callback, carrying the bytes read, the read buffer and their file offset,
 * to a static xorWithEncodeKey routine together with the buffer stored at construction.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

/**
 * 按 mode 把解码回调分派给对应任务的静态实现
 */
public final class DecodeBufferAdapter implements DownloadTask.IDecodeInputStreamBuff {

    public final int mode;

    public final byte[] buffer;

    public DecodeBufferAdapter(byte[] buffer, int mode) {
        this.mode = mode;
        this.buffer = buffer;
    }

    @Override
    public final void on(int bytesRead, byte[] readBuffer, long offset) {
        int mode = this.mode;
        byte[] buffer = this.buffer;
        // Mode 0 selects the DownloadAutoDecodeTask routine; any other value, not only 1, selects
        // the DownloadZipTask one.
        switch (mode) {
            case 0: {
                DownloadAutoDecodeTask.xorWithEncodeKey(buffer, bytesRead, readBuffer, offset);
                break;
            }
            default: {
                DownloadZipTask.xorWithEncodeKey(buffer, bytesRead, readBuffer, offset);
                break;
            }
        }
    }
}
