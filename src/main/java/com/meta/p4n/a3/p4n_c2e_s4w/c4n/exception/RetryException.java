/*
 * Exception labelled RetryError with signature code 11. Its constructors forward message, cause
 * and the caller's code to the base exception; errorReason and getMySig ignore these and return
 * constants.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorCodeConst;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorReasonConst;

public class RetryException extends __ErrorCodeException__ {

    public RetryException(long code) {
        super(code);
    }

    public RetryException(String message, long code) {
        super(message, code);
    }

    public RetryException(String message, Throwable cause, long code) {
        super(message, cause, code);
    }

    public RetryException(Throwable cause, long code) {
        super(cause, code);
    }

    @Override
    public String errorReason() {
        return ErrorReasonConst.RETRY_ERROR;
    }

    @Override
    public long getMySig() {
        return ErrorCodeConst.RETRY_EXCEPTION;
    }
}
