package app.net;

import timber.log.Timber;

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

    /** A message at error level; writes through warn unless an implementation says otherwise. */
    default void error(String tag, String message) {
        warn(tag, message);
    }

    /** Short form of a debug message, as the analytics SDK calls it. */
    default void e(String tag, String message) {
        debug(tag, message);
    }

    /** The one logger of the app under the names its callers use; it writes through Timber. */
    Tree logger = new Tree(null);
    Tree tree = logger;
    Tree instance = logger;
    Tree INSTANCE = logger;
    Tree appLogger = logger;
    Tree PRINTER = logger;

    static Tree tag(String tag) {
        return new Tree(tag);
    }

    static void log(String message, Object... args) {
        logger.debug(message, args);
    }

    static void d(String message, Object... args) {
        logger.debug(message, args);
    }

    static void debug(String message, Object... args) {
        logger.debug(message, args);
    }

    static void fine(String message, Object... args) {
        logger.verbose(message, args);
    }

    static void info(String message, Object... args) {
        logger.info(message, args);
    }

    static void warn(String message, Object... args) {
        logger.warn(message, args);
    }

    static void w(String message, Object... args) {
        logger.warn(message, args);
    }

    static void e(String message, Object... args) {
        logger.error(message, args);
    }

    static void e(Throwable t) {
        logger.error(t);
    }

    static void error(String message, Object... args) {
        logger.error(message, args);
    }

    static void error(Throwable t) {
        logger.error(t);
    }

    static void error(Throwable t, String message, Object... args) {
        logger.error(t, message, args);
    }

    static void exception(Throwable t) {
        logger.error(t);
    }

    static void logError(Throwable t) {
        logger.error(t);
    }

    /** Timber-style calls: a message with its format arguments, or a throwable and an optional message. */
    final class Tree {
        private final String tag;

        Tree(String tag) {
            this.tag = tag;
        }

        private Timber.Tree timber() {
            return tag == null ? Timber.Forest : Timber.tag(tag);
        }

        public void verbose(String message, Object... args) { timber().v(message, args); }
        public void debug(String message, Object... args) { timber().d(message, args); }
        public void d(String message, Object... args) { timber().d(message, args); }
        public void d(Throwable t, String message, Object... args) { timber().d(t, message, args); }
        public void log(String message, Object... args) { timber().d(message, args); }
        public void info(String message, Object... args) { timber().i(message, args); }
        public void warn(String message, Object... args) { timber().w(message, args); }
        public void warn(Throwable t, String message, Object... args) { timber().w(t, message, args); }
        public void logWarning(String message, Object... args) { timber().w(message, args); }
        public void error(String message, Object... args) { timber().e(message, args); }
        public void error(Throwable t) { timber().e(t); }
        public void error(Throwable t, String message, Object... args) { timber().e(t, message, args); }
        public void e(String message, Object... args) { timber().e(message, args); }
        public void e(Throwable t) { timber().e(t); }
        public void exception(Throwable t, String message, Object... args) { timber().e(t, message, args); }
        public void logError(String message, Object... args) { timber().e(message, args); }
        public void logException(Throwable t, String message, Object... args) { timber().e(t, message, args); }
    }
}
