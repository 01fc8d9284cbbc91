/*
 * Exception labelled NetError with signature code 7. Its constructors forward message, cause and
 * code to the base exception; the code a caller passes need not match the fixed 7 from getMySig.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorCodeConst;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorReasonConst;

public class NetException extends __ErrorCodeException__ {

    public NetException(long code) {
        super(code);
    }

    public NetException(String message, long code) {
        super(message, code);
    }

    public NetException(String message, Throwable cause, long code) {
        super(message, cause, code);
    }

    public NetException(Throwable cause, long code) {
        super(cause, code);
    }

    @Override
    public String errorReason() {
        return ErrorReasonConst.NET_ERROR;
    }

    @Override
    public long getMySig() {
        return ErrorCodeConst.NET_EXCEPTION;
    }
}
