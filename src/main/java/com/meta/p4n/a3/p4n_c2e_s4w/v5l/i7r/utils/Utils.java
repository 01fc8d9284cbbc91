/*
 * Helpers for choosing a native ABI, opening file permissions and detecting the runtime.
 * getAbi(File) collects the lib/<abi>/ folder names of a zip and ranks them through getAbi(Set).
 */
package com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.utils;

import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Utils {

    /**
     * The device's most preferred ABI among the APK's lib/<abi>/ folders, or "".
     */
    public static String getAbi(File apk) throws IOException {
        Set<String> abis = new HashSet<>();
        try (ZipFile zip = new ZipFile(apk)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                // Searching from index 4 skips the "lib/" prefix. For "lib/arm64-v8a/x.so", end is
                // 13 and the ABI is "arm64-v8a". "lib/x.so" has no later slash and is skipped.
                int end = name.indexOf('/', 4);
                if (name.startsWith("lib/") && end > 4) abis.add(name.substring(4, end));
            }
        }
        return getAbi(abis);
    }

    public static String getAbi(Set<String> abis) {
        // SUPPORTED_ABIS lists the device's ABIs by preference, so the first match wins. No match
        // gives "".
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abis.contains(abi)) return abi;
        }
        return "";
    }

    /**
     * Lets other processes (the engine's) read the file and pass through its folder.
     */
    public static void chmodPackageDictionary(File file) {
        // ownerOnly false grants the permission to all users; the boolean results are ignored.
        file.setReadable(true, false);
        File dir = file.getParentFile();
        if (dir != null) {
            dir.setReadable(true, false);
            dir.setExecutable(true, false);
        }
    }

    /**
     * ART is taken to mean API level 21 (LOLLIPOP) and above.
     */
    public static boolean isArt() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
