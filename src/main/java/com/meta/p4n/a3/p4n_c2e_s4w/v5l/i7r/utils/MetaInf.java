/*
 * Turns the signing certificate bytes that ApkSigParser reads from a plugin APK into Android
 * Signature objects for IMetaInf. createSignatureBytes hands back the raw list, and
 * createSignature wraps each entry of it.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.utils;

import android.content.pm.Signature;

import com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.interfaces.IMetaInf;

import app.net.Logger;

import java.io.File;
import java.util.List;

public class MetaInf {
    public static final IMetaInf instance = new IMetaInf() {
        @Override public Signature[] createSignature(File vaPluginApk) {
            return MetaInf.createSignature(vaPluginApk);
        }

        @Override
        public List<byte[]> createSignatureBytes(File vaPluginApk) {
            return ApkSigParser.getApkSignatureBytes(vaPluginApk);
        }
    };

    public static Signature[] createSignature(File vaPluginApk) {
        List<byte[]> sigBytes = ApkSigParser.getApkSignatureBytes(vaPluginApk);
        // A null or empty list logs and returns null, never an empty array, so callers must handle
        // null.
        if (sigBytes != null && sigBytes.size() != 0) {
            int sigSize = sigBytes.size();
            Signature[] signatures = new Signature[sigSize];

            for (int i = 0; i < sigSize; ++i) {
                // One Signature per byte array, in the same order as the list.
                Signature sig = new Signature(sigBytes.get(i));
                signatures[i] = sig;
            }

            return signatures;
        } else {
            Logger.INSTANCE.error("<h4xd6d> createSignature got sig bytes list null");
            return null;
        }
    }
}
