/*
 * Exception labelled InterruptError with signature code 5. Its constructors pass message, cause
 * and the caller's code straight to the base exception. errorReason and getMySig return constants,
 * unaffected by what the constructors receive.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorCodeConst;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorReasonConst;

public class InterruptException extends __ErrorCodeException__ {
    public InterruptException(long code) {
        super(code);
    }

    public InterruptException(String message, long code) {
        super(message, code);
    }

    public InterruptException(String message, Throwable cause, long code) {
        super(message, cause, code);
    }

    public InterruptException(Throwable cause, long code) {
        super(cause, code);
    }

    @Override
    public String errorReason() {
        return ErrorReasonConst.INTERRUPT_ERROR;
    }

    @Override
    public long getMySig() {
        return ErrorCodeConst.INTERRUPT_EXCEPTION;
    }
}
