package app.net;

import kotlin.Pair;

/**
 * 内存信息提供者协议。
 *
 * <p>用于获取一块内存资源的状态和统计数据。</p>
 *
 */
public abstract class MemoryProvider {

    /**
     * 默认标签。
     *
     * <p>当没有明确设置 label 时，为 unknown。</p>
     */
    public String label =
            "unknown";

    /**
     * Public long with no initializer, so it stays 0 until a caller sets it.
     */
    public long DefaultcipherSpec;

    /**
     * 可用大小范围。
     */
    public abstract Pair<Long, Long> getAvailableRange();

    /**
     * 存储名。
     */
    public abstract String getName();

    /**
     * 内存状态快照。
     *
     * <p>包括：</p>
     * <p>- total：总大小</p>
     * <p>- used：已用大小</p>
     * <p>- available：可用大小</p>
     */
    public abstract MemoryState getState();

    /**
     * 使用情况范围。
     */
    public abstract Pair<Long, Long> getUsageRange();
}
