/*
 * Exception labelled InvalidError with signature code 6. The four constructors add no state of
 * their own; they forward message, cause and the caller-given code to the base exception, and both
 * overrides return constants.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorCodeConst;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorReasonConst;

public class InvalidException extends __ErrorCodeException__ {

    public InvalidException(long code) {
        super(code);
    }

    public InvalidException(String message, long code) {
        super(message, code);
    }

    public InvalidException(String message, Throwable cause, long code) {
        super(message, cause, code);
    }

    public InvalidException(Throwable cause, long code) {
        super(cause, code);
    }

    @Override
    public String errorReason() {
        return ErrorReasonConst.INVALID_ERROR;
    }

    @Override
    public long getMySig() {
        return ErrorCodeConst.INVALID_EXCEPTION;
    }
}
