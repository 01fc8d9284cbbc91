package app.net;

/**
 * 日志记录器协议。
 *
 * <p>- debug(tag, message): 调试日志</p>
 * <p>- info(tag, message): 信息日志</p>
 * <p>- warn(tag, message): 警告日志</p>
 * <p>- error(tag, throwable): 错误日志</p>
 *
 */
public interface Logger {

    /**
     * 记录调试日志。
     *
     * @param tag 标签
     * @param message 日志消息
     */
    void debug(
            String tag,
            String message
    );

    /**
     * 记录错误日志。
     *
     * @param tag 标签
     * @param throwable 异常对象
     */
    void error(
            String tag,
            Throwable throwable
    );

    /**
     * 记录信息日志。
     *
     * @param tag 标签
     * @param message 日志消息
     */
    void info(
            String tag,
            String message
    );

    /**
     * 记录警告日志。
     *
     * @param tag 标签
     * @param message 日志消息
     */
    void warn(
            String tag,
            String message
    );
}
