package app.net;

/**
 * 键值存储协议。
 *
 * <p>- getString(key): 读取字符串</p>
 * <p>- putString(key, value): 写入字符串</p>
 * <p>- getLong(key, defaultValue): 读取 Long</p>
 * <p>- putLong(value, key): 写入 Long</p>
 *
 */
public abstract class KeyValueStore {

    /**
     * 构造一个键值存储实例。
     *
     * @param namespace 命名空间（当前未使用）
     */
    public KeyValueStore(
            String namespace
    ) {
    }

    /**
     * 读取长整型。
     *
     * @param key 键名
     * @param defaultValue 默认值
     * @return 存储的值或默认值
     */
    public abstract long getLong(
            String key,
            long defaultValue
    );

    /**
     * 读取字符串。
     *
     * @param key 键名
     * @return 字符串值
     */
    public abstract String getString(String key);

    /**
     * 写入长整型。
     *
     * @param value 长整型值
     * @param key 键名
     */
    public abstract void putLong(long value, String key);

    /**
     * 写入字符串。
     *
     * @param key 键名
     * @param value 字符串值
     */
    public abstract void putString(
            String key,
            String value
    );
}
