/*
 * Exception whose errorReason is BytesError and whose getMySig is 1. The four constructors only
 * forward message, cause and code to the base exception, so the caller's code and getMySig's fixed
 * 1 can differ.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorCodeConst;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorReasonConst;

public class BytesException extends __ErrorCodeException__ {

    public BytesException(long code) {
        super(code);
    }

    public BytesException(String message, long code) {
        super(message, code);
    }

    public BytesException(String message, Throwable cause, long code) {
        super(message, cause, code);
    }

    public BytesException(Throwable cause, long code) {
        super(cause, code);
    }

    @Override
    public String errorReason() {
        return ErrorReasonConst.BYTES_ERROR;
    }

    @Override
    public long getMySig() {
        return ErrorCodeConst.BYTES_EXCEPTION;
    }
}
