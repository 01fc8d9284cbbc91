/*
 * Exception labelled DownloadInfoError with fixed signature code 18. The constructors forward
 * message, cause and the caller's code unchanged to the base exception. The caller's code plays no
 * part in errorReason or getMySig, which return constants.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorCodeConst;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant.ErrorReasonConst;

public class DownloadInfoException extends __ErrorCodeException__ {

    public DownloadInfoException(long code) {
        super(code);
    }

    public DownloadInfoException(String message, long code) {
        super(message, code);
    }

    public DownloadInfoException(String message, Throwable cause, long code) {
        super(message, cause, code);
    }

    public DownloadInfoException(Throwable cause, long code) {
        super(cause, code);
    }

    @Override
    public String errorReason() {
        return ErrorReasonConst.DOWNLOAD_INFO_ERROR;
    }

    @Override
    public long getMySig() {
        return ErrorCodeConst.DOWNLOAD_INFO_EXCEPTION;
    }
}
