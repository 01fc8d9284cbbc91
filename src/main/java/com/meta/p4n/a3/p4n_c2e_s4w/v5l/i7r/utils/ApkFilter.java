/*
 * Classifies APK entry paths by type. FileType defines single-bit flag constants and fills MAP,
 * which pairs each flag with a FileTypeMatch built from that flag's bit position; isType looks a
 * flag up in MAP and asks its matcher about the path. isAnyType tests a combined mask bit by bit,
 * and isLibMatchAbi checks a library path against one ABI directory.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.utils;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

public class ApkFilter {
    public interface Match {
        boolean is(String path);
    }

    /**
     * Each constant is a single power of two, so flags can be ORed into a mask for isAnyType.
     */
    public static class FileType {
        public static final int LIB = 1;
        public static final int LIB_ARMEABI = 2;
        public static final int LIB_ARMEABI_V7A = 4;
        public static final int ANDROID_MANIFEST = 8;
        public static final int RESOURCES = 16;
        public static final int CLASSES_DEX = 32;
        public static final int RES = 64;
        public static final int ASSETS = 128;
        public static final int META_INF = 256;
        public static final int SIGNATURE = 512;

        @SuppressLint("UseSparseArrays")
        private static final Map<Integer, Match> MAP = new HashMap<>();

        public static boolean isMetaInf(String path) {
            return matchMetaInf(path);
        }

        public static boolean isAndroidManifest(String path) {
            return matchAndroidManifest(path);
        }

        public static boolean isAssets(String path) {
            return matchAssets(path);
        }

        public static boolean isRes(String path) {
            return matchRes(path);
        }

        public static boolean isResourcesArsc(String path) {
            return matchResourcesArsc(path);
        }

        public static boolean isSignatureFile(String path) {
            return matchSignatureFile(path);
        }

        public static boolean isLibArmeabiV7a(String path) {
            return matchLibArmeabiV7a(path);
        }

        public static boolean isClassesDex(String path) {
            return matchClassesDex(path);
        }

        public static boolean isLibArmeabi(String path) {
            return matchLibArmeabi(path);
        }

        public static boolean isLib(String path) {
            return matchLib(path);
        }

        public static Map getMatchMap() {
            return MAP;
        }

        static {
            // Each flag is paired with its bit position; for example, CLASSES_DEX (32 = 1 << 5)
            // gets 5 and SIGNATURE (512) gets 9.
            MAP.put(LIB, new FileTypeMatch(0));
            MAP.put(LIB_ARMEABI, new FileTypeMatch(1));
            MAP.put(LIB_ARMEABI_V7A, new FileTypeMatch(2));
            MAP.put(ANDROID_MANIFEST, new FileTypeMatch(3));
            MAP.put(RESOURCES, new FileTypeMatch(4));
            MAP.put(CLASSES_DEX, new FileTypeMatch(5));
            MAP.put(RES, new FileTypeMatch(6));
            MAP.put(ASSETS, new FileTypeMatch(7));
            MAP.put(META_INF, new FileTypeMatch(8));
            MAP.put(SIGNATURE, new FileTypeMatch(9));
        }

        private static boolean matchLib(String path) {
            // Matches .so files at any depth under lib/, whatever the ABI directory.
            return path.startsWith("lib/") && path.endsWith(".so");
        }

        private static boolean matchLibArmeabi(String path) {
            return path.startsWith("lib/armeabi/") && path.endsWith(".so");
        }

        private static boolean matchLibArmeabiV7a(String path) {
            return path.startsWith("lib/armeabi-v7a/") && path.endsWith(".so");
        }

        private static boolean matchAndroidManifest(String path) {
            return path.equals("AndroidManifest.xml");
        }

        private static boolean matchResourcesArsc(String path) {
            return path.equals("resources.arsc");
        }

        private static boolean matchClassesDex(String path) {
            // Matches any root name that begins with "classes" and ends with ".dex", such as
            // classes.dex or classes2.dex.
            return path.startsWith("classes") && path.endsWith(".dex");
        }

        private static boolean matchRes(String path) {
            return path.startsWith("res/");
        }

        private static boolean matchAssets(String path) {
            return path.startsWith("assets/");
        }

        private static boolean matchMetaInf(String path) {
            return path.startsWith("META-INF/");
        }

        private static boolean matchSignatureFile(String path) {
            // The suffix test is case-sensitive, so ".rsa" would not match.
            return path.startsWith("META-INF/") && (path.endsWith(".RSA") || path.endsWith(".DSA") || path.endsWith(".EC"));
        }

    }

    /**
     * Walks the mask from the lowest bit while i tracks that bit's flag value, and returns true on
     * the first set bit whose type matches. For mask 33 (LIB | CLASSES_DEX), it tests LIB at i = 1
     * and CLASSES_DEX at i = 32. The unsigned shift makes even a negative mask end after at most
     * 32 steps.
     */
    public static boolean isAnyType(String path, int type) {
        int i = 1;
        while (type != 0) {
            if ((type & 1) != 0 && isType(path, i)) return true;

            i <<= 1;
            type >>>= 1;
        }
        return false;
    }

    public static boolean isType(String path, int type) {
        // Only exact registered flags are recognised: a combined value such as 3, or an unknown
        // one such as 1024, returns false.
        return FileType.getMatchMap().containsKey(type) && ((Match) FileType.getMatchMap().get(type)).is(path);
    }

    public static boolean isLibMatchAbi(String path, String abi) {
        if (path == null) {
            return false;
        } else {
            // The file name must also begin with "lib". With abi "arm64-v8a",
            // "lib/arm64-v8a/libfoo.so" passes but "lib/arm64-v8a/foo.so" does not.
            return path.startsWith("lib/" + abi + "/lib") && path.endsWith(".so");
        }
    }
}
