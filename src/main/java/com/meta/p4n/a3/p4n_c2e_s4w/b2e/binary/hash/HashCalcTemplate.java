/*
 * Wraps one MessageDigest algorithm name and creates a fresh digest for every call, so calls share
 * no digest state. Strings are hashed as UTF-8 and results come back as lower-case hex.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.b2e.binary.hash;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One digest algorithm (java.security.MessageDigest) applied to strings and file ranges.
 */
public class HashCalcTemplate {

    private final String algorithm;
    private final int size;

    public HashCalcTemplate(String algorithm) {
        this.algorithm = algorithm;
        // Building a digest here makes an unknown algorithm fail in the constructor with
        // IllegalArgumentException, and records the length that valid checks against.
        this.size = digest().getDigestLength();
    }

    private MessageDigest digest() {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(algorithm, e);
        }
    }

    public byte[] getBytes(String value) {
        return digest().digest(value.getBytes(StandardCharsets.UTF_8));
    }

    public String get(String value) {
        return hex(getBytes(value));
    }

    public String get(File file) {
        return getLower(file, 0, file.length());
    }

    /**
     * Lower-case hex digest of the bytes [from, to) of file. A read failure is thrown unchecked.
     */
    public String getLower(File file, long from, long to) {
        MessageDigest md = digest();
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(from);
            byte[] buff = new byte[64 * 1024];
            // Example: from 100 to 200000 reads 199900 bytes in 65536-byte chunks, the last sized
            // by left; a file ending early stops at end of file and hashes what was read.
            long left = to - from;
            while (left > 0) {
                int n = raf.read(buff, 0, (int) Math.min(buff.length, left));
                if (n < 0) break;
                md.update(buff, 0, n);
                left -= n;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return hex(md.digest());
    }

    public boolean valid(String value) {
        // SHA-1 gives 20 bytes, so a valid value is 40 hex digits of either case; null fails.
        return value != null && value.length() == size * 2 && value.matches("[0-9a-fA-F]+");
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
