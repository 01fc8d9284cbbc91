/*
 * Exception labelled NullError with signature code 9. Its constructors forward message, cause and
 * caller-given code to the base exception unchanged, and both overrides return fixed values.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorCodeConst;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorReasonConst;

public class NullException extends __ErrorCodeException__ {

    public NullException(long code) {
        super(code);
    }

    public NullException(String message, long code) {
        super(message, code);
    }

    public NullException(String message, Throwable cause, long code) {
        super(message, cause, code);
    }

    public NullException(Throwable cause, long code) {
        super(cause, code);
    }

    @Override
    public String errorReason() {
        return ErrorReasonConst.NULL_ERROR;
    }

    @Override
    public long getMySig() {
        return ErrorCodeConst.NULL_EXCEPTION;
    }
}
