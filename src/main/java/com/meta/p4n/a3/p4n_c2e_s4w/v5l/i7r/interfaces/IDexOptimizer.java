package com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.interfaces;

/**
 * The engine's dex optimizer, which ClassesDex uses on ART.
 */
public interface IDexOptimizer {
    boolean dex2oat(String apkFilePath, String outputOatDir, boolean isZipFileReadable);

    String appendPackageForXRedirectIO(String path, String packageName);

    void disableLocalDex2OatRedirect();
}
