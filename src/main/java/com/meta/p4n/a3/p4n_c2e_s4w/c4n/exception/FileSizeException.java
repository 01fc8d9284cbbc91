/*
 * Exception labelled FileSizeError with signature code 4, one above FileException's 3. Its
 * constructors forward message, cause and the caller's code to the base exception. Both overrides
 * return constants whatever those arguments are.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorCodeConst;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorReasonConst;

public class FileSizeException extends __ErrorCodeException__ {
    public FileSizeException(long code) {
        super(code);
    }

    public FileSizeException(String message, long code) {
        super(message, code);
    }

    public FileSizeException(String message, Throwable cause, long code) {
        super(message, cause, code);
    }

    public FileSizeException(Throwable cause, long code) {
        super(cause, code);
    }

    @Override
    public String errorReason() {
        return ErrorReasonConst.FILE_SIZE_ERROR;
    }

    @Override
    public long getMySig() {
        return ErrorCodeConst.FILE_SIZE_EXCEPTION;
    }
}
