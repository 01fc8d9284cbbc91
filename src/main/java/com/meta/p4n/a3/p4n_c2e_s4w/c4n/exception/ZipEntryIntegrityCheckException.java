/*
 * Constructors forward message, cause and the caller's code to the base exception without keeping
 * anything themselves. errorReason returns ZipEntryIntegrityError and getMySig returns 20. That 20
 * comes from the ErrorCodeConst field ZIP_ENTRY_INTEGRITY_ERROR, whose name ends in ERROR, unlike
 * its neighbours there.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorCodeConst;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorReasonConst;

/**
 * Exception for checking the entry status of zip
 */
public class ZipEntryIntegrityCheckException extends __ErrorCodeException__ {

    public ZipEntryIntegrityCheckException(long code) {
        super(code);
    }

    public ZipEntryIntegrityCheckException(String message, long code) {
        super(message, code);
    }

    public ZipEntryIntegrityCheckException(String message, Throwable cause, long code) {
        super(message, cause, code);
    }

    public ZipEntryIntegrityCheckException(Throwable cause, long code) {
        super(cause, code);
    }

    @Override
    public String errorReason() {
        return ErrorReasonConst.ZIP_ENTRY_INTEGRITY_ERROR;
    }

    @Override
    public long getMySig() {
        return ErrorCodeConst.ZIP_ENTRY_INTEGRITY_ERROR;
    }
}
