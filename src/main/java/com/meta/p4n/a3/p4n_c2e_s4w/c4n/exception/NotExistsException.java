/*
 * Exception labelled NotExistError with signature code 8. Its constructors hand message, cause and
 * the caller's code to the base exception. The label's text drops the trailing s of the class and
 * code names.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorCodeConst;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorReasonConst;

public class NotExistsException extends __ErrorCodeException__ {

    public NotExistsException(long code) {
        super(code);
    }

    public NotExistsException(String message, long code) {
        super(message, code);
    }

    public NotExistsException(String message, Throwable cause, long code) {
        super(message, cause, code);
    }

    public NotExistsException(Throwable cause, long code) {
        super(cause, code);
    }

    @Override
    public String errorReason() {
        return ErrorReasonConst.NOT_EXIST_ERROR;
    }

    @Override
    public long getMySig() {
        return ErrorCodeConst.NOT_EXISTS_EXCEPTION;
    }
}
