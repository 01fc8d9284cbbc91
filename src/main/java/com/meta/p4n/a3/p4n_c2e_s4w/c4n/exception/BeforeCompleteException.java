/*
 * Exception with the label BeforeCompleteError and code 16. Each constructor passes its message,
 * cause and caller-given code to the base exception unchanged. That code is separate from the
 * fixed value getMySig returns, which stays BEFORE_COMPLETE_EXCEPTION whatever the caller passes.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorCodeConst;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorReasonConst;

public class BeforeCompleteException extends __ErrorCodeException__ {

    public BeforeCompleteException(long code) {
        super(code);
    }

    public BeforeCompleteException(String message, long code) {
        super(message, code);
    }

    public BeforeCompleteException(String message, Throwable cause, long code) {
        super(message, cause, code);
    }

    public BeforeCompleteException(Throwable cause, long code) {
        super(cause, code);
    }

    @Override
    public String errorReason() {
        return ErrorReasonConst.BEFORE_COMPLETE_ERROR;
    }

    @Override
    public long getMySig() {
        return ErrorCodeConst.BEFORE_COMPLETE_EXCEPTION;
    }
}
