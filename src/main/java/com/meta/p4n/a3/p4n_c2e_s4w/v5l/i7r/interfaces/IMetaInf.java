/*
 * Reads an APK's signatures, either as Signature objects or as raw byte arrays.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.interfaces;

import android.content.pm.Signature;

import java.io.File;
import java.util.List;

public interface IMetaInf {
    Signature[] createSignature(File apk);

    List<byte[]> createSignatureBytes(File apk);
}
