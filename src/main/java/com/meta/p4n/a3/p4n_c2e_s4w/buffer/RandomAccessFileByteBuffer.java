/*
 * Serves the same buffer interface from a window of a RandomAccessFile without mapping it. Bytes
 * begin to begin+size of the file form the buffer, and position counts from begin. get and put
 * check the range, seek to begin+position, move the bytes and advance position. They do this under
 * the file object's lock, so users sharing one file don't interleave a seek with another transfer.
 * force and unmap do nothing here.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.buffer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * @see MappedByteBufferWrapper
 */
public class RandomAccessFileByteBuffer implements IMappedByteBuffer {

    private final RandomAccessFile raf;
    private final long begin;
    private final int size;
    private int position;
    private boolean isReadOnly;
    public RandomAccessFileByteBuffer(RandomAccessFile raf, FileChannel.MapMode mapMode, long begin, int size) {
        this.raf = raf;
        this.begin = begin;
        this.size = size;
        // Only READ_ONLY blocks put; any other mode allows writes.
        isReadOnly = mapMode == FileChannel.MapMode.READ_ONLY;
    }

    @Override
    public void get(byte[] bytes, int offset, int length) throws IOException {
        synchronized (raf) {
            // Example: with size 100, position 96 and length 8, remaining is 4, so this throws
            // before the file is touched and position stays at 96.
            if (remaining() < length) {
                throw new IOException("No enough data to read" + length + " bytes");
            }
            // Seeks on every call because the file pointer belongs to raf and may have been moved
            // by another user of the same file.
            raf.seek(begin + position);
            raf.readFully(bytes, offset, length);
            position += length;
        }
    }

    @Override
    public void get(byte[] bytes) throws IOException {
        get(bytes, 0, bytes.length);
    }

    @Override
    public void position(int position) {
        this.position = position;
    }

    @Override
    public int position() {
        return this.position;
    }

    @Override
    public void put(byte[] bytes, int offset, int length) throws IOException {
        if (isReadOnly) throw new IOException("This buffer is read only");
        if (length > remaining()) {
            throw new IOException("No enough space to write" + length + " bytes");
        }
        synchronized (raf) {
            raf.seek(begin + position);
            raf.write(bytes, offset, length);
            position += length;
        }
    }

    @Override
    public int remaining() {
        return size - position;
    }

    @Override
    public void force() {

    }

    @Override
    public void unmap() {

    }
}
