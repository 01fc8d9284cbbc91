/*
 * Bridges file streams to MySer's reader and writer interfaces by casting the wrapped stream on
 * each call. An adapter over a FileInputStream supports only read, one over a FileOutputStream
 * only write, and the other call throws ClassCastException.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.serialization;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class StreamAdapter implements MySer.MyWriter, MySer.MyReader {

  public final Closeable stream;

  public StreamAdapter(Closeable stream) {
    this.stream = stream;
  }

  @Override
  public int read(byte[] bs, int ofst, int len) throws IOException {
    // The count can be below len, or -1 at end of file; MySer treats any count other than the
    // requested length as an error.
    return ((FileInputStream) this.stream).read(bs, ofst, len);
  }

  @Override
  public void write(byte[] bs, int ofst, int len) throws IOException {
    ((FileOutputStream) this.stream).write(bs, ofst, len);
  }
}
