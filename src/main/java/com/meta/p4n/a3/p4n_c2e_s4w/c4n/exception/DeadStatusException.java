/*
 * Exception labelled DeadStatusError. Its constructors forward message, cause and the caller's
 * code to the base exception.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorCodeConst;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorReasonConst;

public class DeadStatusException extends __ErrorCodeException__ {

    public DeadStatusException(long code) {
        super(code);
    }

    public DeadStatusException(String message, long code) {
        super(message, code);
    }

    public DeadStatusException(String message, Throwable cause, long code) {
        super(message, cause, code);
    }

    public DeadStatusException(Throwable cause, long code) {
        super(cause, code);
    }

    @Override
    public String errorReason() {
        return ErrorReasonConst.DEAD_STATUS_ERROR;
    }

    /**
     * Returns 13, the same code as the inactive and unexpected status exceptions, so only
     * errorReason tells them apart.
     */
    @Override
    public long getMySig() {
        return ErrorCodeConst.UNEXPECTED_STATUS_EXCEPTION;
    }
}
