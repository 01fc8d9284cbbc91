/*
 * Single callback receiving a throwable; NetInstaller hands exceptions to it.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.v5l.i7r.interfaces;

public interface ExceptionHandler {
    void on(Throwable throwable);
}
