/*
 * Exception labelled FileError with signature code 3. Its constructors only hand message, cause
 * and code to the base exception. File size and not-exists failures have their own classes, with
 * codes 4 and 8.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorCodeConst;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorReasonConst;

public class FileException extends __ErrorCodeException__ {
    public FileException(long code) {
        super(code);
    }

    public FileException(String message, long code) {
        super(message, code);
    }

    public FileException(String message, Throwable cause, long code) {
        super(message, cause, code);
    }

    public FileException(Throwable cause, long code) {
        super(cause, code);
    }

    @Override
    public String errorReason() {
        return ErrorReasonConst.FILE_ERROR;
    }

    @Override
    public long getMySig() {
        return ErrorCodeConst.FILE_EXCEPTION;
    }
}
