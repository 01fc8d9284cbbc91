/*
 * Exception labelled InactiveStatusError. Its constructors pass message, cause and the caller's
 * code to the base exception unchanged.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorCodeConst;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorReasonConst;

public class InactiveStatusException extends __ErrorCodeException__ {

    public InactiveStatusException(long code) {
        super(code);
    }

    public InactiveStatusException(String message, long code) {
        super(message, code);
    }

    public InactiveStatusException(String message, Throwable cause, long code) {
        super(message, cause, code);
    }

    public InactiveStatusException(Throwable cause, long code) {
        super(cause, code);
    }

    @Override
    public String errorReason() {
        return ErrorReasonConst.INACTIVE_STATUS_ERROR;
    }

    /**
     * Same 13 as DeadStatusException and UnexpectedStatusException; here only the
     * InactiveStatusError label sets this class apart.
     */
    @Override
    public long getMySig() {
        return ErrorCodeConst.UNEXPECTED_STATUS_EXCEPTION;
    }
}
