/*
 * Constructors add no state of their own and pass message, cause and the caller's code to the base
 * exception unchanged. errorReason always gives StorageNotEnoughError and getMySig always gives
 * 17, whatever code the caller supplied.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorCodeConst;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorReasonConst;

/**
 * Error states when the storage is not enough.
 */
public class StorageNotEnoughException extends __ErrorCodeException__ {

    public StorageNotEnoughException(long code) {
        super(code);
    }

    public StorageNotEnoughException(String message, long code) {
        super(message, code);
    }

    public StorageNotEnoughException(String message, Throwable cause, long code) {
        super(message, cause, code);
    }

    public StorageNotEnoughException(Throwable cause, long code) {
        super(cause, code);
    }

    @Override
    public String errorReason() {
        return ErrorReasonConst.STORAGE_NOT_ENOUGH_ERROR;
    }

    @Override
    public long getMySig() {
        return ErrorCodeConst.STORAGE_NOT_ENOUGH_EXCEPTION;
    }
}
