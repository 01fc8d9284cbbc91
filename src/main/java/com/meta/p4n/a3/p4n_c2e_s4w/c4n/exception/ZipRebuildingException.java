/*
 * Constructors hand message, cause and the caller's code to the base exception and keep nothing
 * themselves. errorReason returns ZipRebuildingError and getMySig returns 21, separate from the
 * ZipRebuildCallbackException pair of ZipRebuildError and 12.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorCodeConst;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorReasonConst;

/**
 * Error when rebuilding the zip file.
 */
public class ZipRebuildingException extends __ErrorCodeException__ {

    public ZipRebuildingException(long code) {
        super(code);
    }

    public ZipRebuildingException(String message, long code) {
        super(message, code);
    }

    public ZipRebuildingException(String message, Throwable cause, long code) {
        super(message, cause, code);
    }

    public ZipRebuildingException(Throwable cause, long code) {
        super(cause, code);
    }

    @Override
    public String errorReason() {
        return ErrorReasonConst.ZIP_REBUILDING_ERROR;
    }

    @Override
    public long getMySig() {
        return ErrorCodeConst.ZIP_REBUILDING_EXCEPTION;
    }
}
