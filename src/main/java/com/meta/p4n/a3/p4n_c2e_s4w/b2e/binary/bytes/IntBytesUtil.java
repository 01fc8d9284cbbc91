package com.meta.p4n.a3.p4n_c2e_s4w.b2e.binary.bytes;

/**
 * Little-endian reads and writes of integers in byte arrays (the byte order of zip headers).
 */
public class IntBytesUtil {

    public static byte toI8(byte[] buff, int off) {
        return buff[off];
    }

    public static short toI16(byte[] buff, int off) {
        return (short) ((buff[off] & 0xff) | (buff[off + 1] & 0xff) << 8);
    }

    public static int toI32(byte[] buff, int off) {
        return (buff[off] & 0xff) | (buff[off + 1] & 0xff) << 8 | (buff[off + 2] & 0xff) << 16 | (buff[off + 3] & 0xff) << 24;
    }

    public static long toI64(byte[] buff, int off) {
        return (toI32(buff, off) & 0xffffffffL) | ((long) toI32(buff, off + 4)) << 32;
    }

    /**
     * Returns false, writing nothing, when the value does not fit at off.
     */
    public static boolean toB_I32(int value, byte[] buff, int off) {
        if (off < 0 || buff.length - off < 4) return false;
        for (int i = 0; i < 4; i++) buff[off + i] = (byte) (value >>> (8 * i));
        return true;
    }

    public static boolean toB_I64(long value, byte[] buff, int off) {
        if (off < 0 || buff.length - off < 8) return false;
        for (int i = 0; i < 8; i++) buff[off + i] = (byte) (value >>> (8 * i));
        return true;
    }
}
