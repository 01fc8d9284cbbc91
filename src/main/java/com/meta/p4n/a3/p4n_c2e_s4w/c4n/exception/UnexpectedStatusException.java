/*
 * Exception labelled UnexpectedStatusError with signature code 13. Its constructors forward
 * message, cause and the caller's code to the base exception. Two other classes,
 * DeadStatusException and InactiveStatusException, return the same 13, so the label is what
 * identifies this one.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorCodeConst;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorReasonConst;

public class UnexpectedStatusException extends __ErrorCodeException__ {

    public UnexpectedStatusException(long code) {
        super(code);
    }

    public UnexpectedStatusException(String message, long code) {
        super(message, code);
    }

    public UnexpectedStatusException(String message, Throwable cause, long code) {
        super(message, cause, code);
    }

    public UnexpectedStatusException(Throwable cause, long code) {
        super(cause, code);
    }

    @Override
    public String errorReason() {
        return ErrorReasonConst.UNEXPECTED_STATUS_ERROR;
    }

    @Override
    public long getMySig() {
        return ErrorCodeConst.UNEXPECTED_STATUS_EXCEPTION;
    }
}
