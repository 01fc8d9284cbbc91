package com.meta.p4n.a3.p4n_c2e_s4w.b2e.binary.bytes;

import android.util.Pair;

import com.meta.p4n.a3.p4n_c2e_s4w.b2e.DefaultConst;

import app.net.Logger;

import java.nio.charset.Charset;

/**
 * Strings are stored as a 4-byte length followed by the encoded bytes, so a 3-byte encoding takes
 * 7 bytes in all.
 */
public class BytesUtil {

    public static Pair<Integer, String> bytes2string(byte[] value) {
        return readString(DefaultConst.CHARSET, value, 0);
    }

    public static Pair<Integer, String> readString(byte[] value, int begin) {
        return readString(DefaultConst.CHARSET, value, begin);
    }

    public static byte[] string2bytes(String value) {
        byte[] tmp = value.getBytes(DefaultConst.CHARSET);
        byte[] re = new byte[tmp.length + 4];
        IntBytesUtil.toB_I32(tmp.length, re, 0);
        System.arraycopy(tmp, 0, re, 4, tmp.length);
        return re;
    }

    public static int writeString(String value, byte[] buff, int begin) {
        return writeString(value, DefaultConst.CHARSET, buff, begin);
    }

    public static boolean isEquals(byte[] a, byte[] b) {
        // Compares over a.length only. For example, a = {1,2} and b = {1,2,3} count as equal here.
        return isEquals(a, 0, b, 0, a.length);
    }

    public static boolean isEquals(byte[] a, int beginA, byte[] b, int beginB, int len) {
        // Each length is clipped to what its array holds past its start. If the clipped lengths
        // differ, the ranges are not equal.
        int newLenA = Math.min(a.length - beginA, len);
        int newLenB = Math.min(b.length - beginB, len);
        if (newLenA != newLenB) {
            return false;
        }

        for (int i = 0; i < newLenA; i++) {
            if (a[i + beginA] != b[i + beginB]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns deserialized strings from byte array
     *
     * @param charset character set
     * @param buff    byte array
     * @param begin   start position of the reading
     * @return returns the paired length of read string and the read string
     */
    public static Pair<Integer, String> readString(Charset charset, byte[] buff, int begin) {
        int len = IntBytesUtil.toI32(buff, begin);
        // A length must be positive and fit after the 4-byte prefix. Zero, negative or overlong
        // lengths give null, so an empty string written by writeString reads back as null.
        if (len > 0 && len <= buff.length - 4 - begin) {
            byte[] tmp = new byte[len];
            System.arraycopy(buff, 4 + begin, tmp, 0, len);
            return new Pair<>(len, new String(tmp, charset));
        }
        // Logs the four prefix bytes to show the length that was read.
        Logger.logger.logError("<h4xd6d> Bytes read string length error length:%s buffSize:%s offset:%s %s %s %s %s", len, buff.length, begin, buff[begin], buff[begin + 1], buff[begin + 2], buff[begin + 3]);
        return null;
    }

    /**
     * Write string to byte array
     *
     * @param value   string to write
     * @param charset character set
     * @param buff    byte array
     * @param begin   write starting position
     * @return returns length of written string
     */
    public static int writeString(String value, Charset charset, byte[] buff, int begin) {
        byte[] tmp = value.getBytes(charset);
        int remain = buff.length - begin;
        // Returns 0 without writing anything when fewer than length + 4 bytes remain.
        if (remain < tmp.length + 4) {
            return 0;
        }
        // The return value counts the 4-byte prefix. It is 0 if the prefix could not be written.
        if (IntBytesUtil.toB_I32(tmp.length, buff, begin)) {
            System.arraycopy(tmp, 0, buff, begin + 4, tmp.length);
            return tmp.length + 4;
        }
        return 0;
    }
}
