/*
 * Shared templates for four common digests, with ANY mapping a loosely written name onto one of
 * them.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.b2e.binary.hash;

public class HashUtil {
    public static final HashCalcTemplate MD5 = new HashCalcTemplate("MD5");
    public static final HashCalcTemplate SHA1 = new HashCalcTemplate("SHA-1");
    public static final HashCalcTemplate SHA256 = new HashCalcTemplate("SHA-256");
    public static final HashCalcTemplate SHA512 = new HashCalcTemplate("SHA-512");

    /**
     * The template named name (md5, sha1, sha256, sha512, any case, dash optional), or null.
     */
    public static HashCalcTemplate ANY(String name) {
        if (name == null) return null;
        // Example: "SHA-256" becomes "sha256" and returns SHA256; an unknown name such as "crc32"
        // gives null.
        switch (name.replace("-", "").toLowerCase()) {
            case "md5": return MD5;
            case "sha1": return SHA1;
            case "sha256": return SHA256;
            case "sha512": return SHA512;
            default: return null;
        }
    }
}
