/*
 * Single-method callback that receives a progress value as a float.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.b2e.file.callback;

public interface OnProgress {
    void on(float progress);
}
