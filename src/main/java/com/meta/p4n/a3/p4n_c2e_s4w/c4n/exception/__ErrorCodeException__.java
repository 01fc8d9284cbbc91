/*
 * Abstract base exception that fixes a numeric code at construction, whatever message or cause it
 * forwards to Exception. Subclasses supply a reason text and a signature value.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

/**
 * Base of the downloader's exceptions: each carries a code and names its reason and signature.
 */
public abstract class __ErrorCodeException__ extends Exception {

    /**
     * Every constructor sets it once, and getCode returns it unchanged.
     */
    private final long code;

    public __ErrorCodeException__(long code) {
        this.code = code;
    }

    public __ErrorCodeException__(String message, long code) {
        super(message);
        this.code = code;
    }

    public __ErrorCodeException__(String message, Throwable cause, long code) {
        super(message, cause);
        this.code = code;
    }

    public __ErrorCodeException__(Throwable cause, long code) {
        super(cause);
        this.code = code;
    }

    public long getCode() {
        return code;
    }

    public abstract String errorReason();

    public abstract long getMySig();
}
