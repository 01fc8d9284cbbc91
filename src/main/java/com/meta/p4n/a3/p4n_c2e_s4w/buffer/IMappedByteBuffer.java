package com.meta.p4n.a3.p4n_c2e_s4w.buffer;

import java.io.IOException;

/**
 * A window of a file read and written like a ByteBuffer, either memory-mapped or through the file.
 */
public interface IMappedByteBuffer {
    void get(byte[] bytes, int offset, int length) throws IOException;

    void get(byte[] bytes) throws IOException;

    void position(int position);

    int position();

    void put(byte[] bytes, int offset, int length) throws IOException;

    int remaining();

    void force();

    void unmap();
}
