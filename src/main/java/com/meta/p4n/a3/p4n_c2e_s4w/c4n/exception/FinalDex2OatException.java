package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

/**
 * Thrown by NetInstaller when its install step fails.
 */
public class FinalDex2OatException extends Exception {

    public FinalDex2OatException(String message, Throwable cause) {
        super(message, cause);
    }
}
