/*
 * Exception labelled ParseZipEndError with signature code 10. The constructors carry no state of
 * their own and forward message, cause and the caller's code to the base exception. errorReason
 * and getMySig return the same constants whatever those arguments are.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorCodeConst;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorReasonConst;

public class ParseZipEndException extends __ErrorCodeException__ {

    public ParseZipEndException(long code) {
        super(code);
    }

    public ParseZipEndException(String message, long code) {
        super(message, code);
    }

    public ParseZipEndException(String message, Throwable cause, long code) {
        super(message, cause, code);
    }

    public ParseZipEndException(Throwable cause, long code) {
        super(cause, code);
    }

    @Override
    public String errorReason() {
        return ErrorReasonConst.PARSE_ZIP_END_ERROR;
    }

    @Override
    public long getMySig() {
        return ErrorCodeConst.PARSE_ZIP_END_EXCEPTION;
    }
}
