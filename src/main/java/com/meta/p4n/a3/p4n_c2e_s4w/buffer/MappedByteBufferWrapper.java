/*
 * Adapts a java.nio MappedByteBuffer to IMappedByteBuffer. Reads, writes, position, remaining and
 * force go to the buffer unchanged, and unmap adds a step that releases the mapping. The release
 * uses a non-public unmap method of sun.nio.ch.FileChannelImpl, which is looked up once at class
 * load and kept in static fields. If that lookup fails, the field holds null and unmap skips the
 * release. unmap first flushes and clears a writable buffer, then invokes the stored method; it
 * logs and swallows a failure in either step, so the caller never sees an exception.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.buffer;

import app.net.Logger;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;

/**
 * Wrapper for {@link MappedByteBuffer}
 */
public class MappedByteBufferWrapper implements IMappedByteBuffer {

    /**
     * The forwarding methods never check this for null; only unmap guards against a null buffer.
     */
    private final MappedByteBuffer mappedByteBuffer;

    public MappedByteBufferWrapper(MappedByteBuffer mappedByteBuffer) {
        this.mappedByteBuffer = mappedByteBuffer;
    }

    @Override
    public void get(byte[] bytes, int offset, int length) {
        mappedByteBuffer.get(bytes, offset, length);
    }

    @Override
    public void get(byte[] bytes) {
        mappedByteBuffer.get(bytes);
    }

    @Override
    public void position(int position) {
        mappedByteBuffer.position(position);
    }

    @Override
    public int position() {
        return mappedByteBuffer.position();
    }

    @Override
    public void put(byte[] bytes, int offset, int length) {
        mappedByteBuffer.put(bytes, offset, length);
    }

    @Override
    public int remaining() {
        return mappedByteBuffer.remaining();
    }

    @Override
    public void force() {
        mappedByteBuffer.force();
    }

    private static final Class<?> FileChannelImpl = tryGetFileChannelImplClass();
    /**
     * Must stay declared after FileChannelImpl, because static fields initialise top to bottom and
     * tryGetUnmap reads that field.
     */
    private static final Method UNMAP = tryGetUnmap();

    private static Class<?> tryGetFileChannelImplClass() {
        try {
            return Class.forName("sun.nio.ch.FileChannelImpl");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Method tryGetUnmap() {
        try {
            if (FileChannelImpl == null) return null;
            Method method = FileChannelImpl.getDeclaredMethod("unmap", MappedByteBuffer.class);
            // Opens the non-public method to reflection; if the runtime refuses, the
            // RuntimeException catch leaves UNMAP null and the release step is skipped.
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public void unmap() {
        // force then clear; read-only buffers skip this step
        try {
            if (mappedByteBuffer != null) {
                // A read-only buffer skips force and clear but still reaches the release step
                // below.
                if (!mappedByteBuffer.isReadOnly()) {
                    mappedByteBuffer.force().clear();
                }
            }
        } catch (Throwable t) {
            // A flush failure is only logged, so the release step below still runs.
            Logger.INSTANCE.d(t, "<h4xd6d>");
        }

        // release the mapping through the hidden FileChannelImpl.unmap
        try {
            if (UNMAP != null && mappedByteBuffer != null) {
                UNMAP.invoke(FileChannelImpl, mappedByteBuffer);
            }
        } catch (Throwable t) {
            Logger.INSTANCE.d(t, "<h4xd6d>");
        }
    }

}
