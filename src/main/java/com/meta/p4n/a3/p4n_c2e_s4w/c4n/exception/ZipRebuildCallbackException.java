/*
 * Exception labelled ZipRebuildError with signature code 12. Its constructors forward message,
 * cause and the caller's code to the base exception. Its label differs from
 * ZipRebuildingException's ZipRebuildingError only by the ing, so compare whole strings.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorCodeConst;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorReasonConst;

public class ZipRebuildCallbackException extends __ErrorCodeException__ {

    public ZipRebuildCallbackException(long code) {
        super(code);
    }

    public ZipRebuildCallbackException(String message, long code) {
        super(message, code);
    }

    public ZipRebuildCallbackException(String message, Throwable cause, long code) {
        super(message, cause, code);
    }

    public ZipRebuildCallbackException(Throwable cause, long code) {
        super(cause, code);
    }

    @Override
    public String errorReason() {
        return ErrorReasonConst.ZIP_REBUILD_CALLBACK_ERROR;
    }

    @Override
    public long getMySig() {
        return ErrorCodeConst.ZIP_REBUILD_CALLBACK_EXCEPTION;
    }
}
