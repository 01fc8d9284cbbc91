package app.net;

/**
 * 时间戳记录。
 *
 * <p>持有一个可读写的 long 值。</p>
 *
 */
public final class TimestampHolder {

    /**
     * Public and not volatile; callers read and write it directly.
     */
    public long timestamp;

    /**
     * @param defaultCode
     *      - defaultCode：初始值。
     */
    public TimestampHolder(
            long defaultCode
    ) {
        this.timestamp = defaultCode;
    }
}
