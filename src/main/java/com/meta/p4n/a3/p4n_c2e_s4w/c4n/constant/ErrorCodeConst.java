/*
 * Numeric error codes. The first block, values 1 to 21 plus IO at 32, holds what the exception
 * classes return from getMySig. The last block restarts at 1 and runs to 7, so its values collide
 * with the first block. A number on its own does not tell which block it came from.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.c4n.constant;

public class ErrorCodeConst {

    public static final long BYTES_EXCEPTION = 1L;

    public static final long CHUNK_FILE_EXCEPTION = 2L;

    public static final long FILE_EXCEPTION = 3L;
    public static final long FILE_SIZE_EXCEPTION = 4L;
    /**
     * Values are not in declaration order; this 8 sits between 4 and 5, so check every value
     * before adding a new one.
     */
    public static final long NOT_EXISTS_EXCEPTION = 8L;

    public static final long INTERRUPT_EXCEPTION = 5L;

    public static final long INVALID_EXCEPTION = 6L;
    public static final long NULL_EXCEPTION = 9L;

    public static final long NET_EXCEPTION = 7L;

    public static final long PARSE_ZIP_END_EXCEPTION = 10L;

    public static final long RETRY_EXCEPTION = 11L;

    public static final long ZIP_REBUILD_CALLBACK_EXCEPTION = 12L;
    
    public static final long IO = 32L;
    
    /**
     * Three classes return this code: DeadStatusException, InactiveStatusException and
     * UnexpectedStatusException.
     */
    public static final long UNEXPECTED_STATUS_EXCEPTION = 13L;

    public static final long BEFORE_COMPLETE_EXCEPTION = 16L;

    public static final long STORAGE_NOT_ENOUGH_EXCEPTION = 17L;

    public static final long DOWNLOAD_INFO_EXCEPTION = 18L;

    public static final long SERVER_RESPONSE_EXCEPTION = 19L;

    public static final long ZIP_ENTRY_INTEGRITY_ERROR = 20L;

    public static final long ZIP_REBUILDING_EXCEPTION = 21L;
    /**
     * Restarts numbering, so DOWNLOAD_TASK and BYTES_EXCEPTION are both 1.
     */
    public static final long DOWNLOAD_TASK = 1L;
    public static final long DOWNLOAD_TASK_BUILDER = 2L;
    public static final long DOWNLOAD_INFO = 3L;
    public static final long DOWNLOAD_ZIP_TASK = 4L;
    public static final long DOWNLOAD_ZIP_TASK_BUILDER = 5L;
    public static final long NET_INSTALLER = 6L;
    public static final long DEX2OAT = 7L;
}
