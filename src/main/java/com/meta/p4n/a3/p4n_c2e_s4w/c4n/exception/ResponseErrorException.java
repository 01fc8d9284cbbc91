/*
 * Exception for an unsuccessful server reply, labelled ResponseError with signature code 19. Each
 * constructor forwards message, cause and code to the base exception and also records an HTTP
 * status.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorCodeConst;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorReasonConst;

public class ResponseErrorException extends __ErrorCodeException__ {

    /**
     * HTTP status that every constructor requires; it is fixed for the exception's life and read
     * back through getHttpCode. It is separate from both the caller's error code and the fixed 19
     * from getMySig.
     */
    private final int httpCode;

    public ResponseErrorException(long code, int httpCode) {
        super(code);
        this.httpCode = httpCode;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public ResponseErrorException(String message, long code, int httpCode) {
        super(message, code);
        this.httpCode = httpCode;
    }

    public ResponseErrorException(String message, Throwable cause, long code, int httpCode) {
        super(message, cause, code);
        this.httpCode = httpCode;
    }

    public ResponseErrorException(Throwable cause, long code, int httpCode) {
        super(cause, code);
        this.httpCode = httpCode;
    }

    @Override
    public String errorReason() {
        return ErrorReasonConst.SERVER_RESPONSE_ERROR;
    }

    @Override
    public long getMySig() {
        return ErrorCodeConst.SERVER_RESPONSE_EXCEPTION;
    }
}
