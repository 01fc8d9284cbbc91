/*
 * Exception labelled ChunkFileError with fixed signature code 2. Its constructors only hand
 * message, cause and the caller's code to the base exception. errorReason and getMySig ignore all
 * of these and return constants.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorCodeConst;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorReasonConst;

public class ChunkFileException extends __ErrorCodeException__ {
    public ChunkFileException(long code) {
        super(code);
    }

    public ChunkFileException(String message, long code) {
        super(message, code);
    }

    public ChunkFileException(String message, Throwable cause, long code) {
        super(message, cause, code);
    }

    public ChunkFileException(Throwable cause, long code) {
        super(cause, code);
    }

    @Override
    public String errorReason() {
        return ErrorReasonConst.CHUNK_FILE_ERROR;
    }

    @Override
    public long getMySig() {
        return ErrorCodeConst.CHUNK_FILE_EXCEPTION;
    }
}
