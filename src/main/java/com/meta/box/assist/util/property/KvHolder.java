package com.meta.box.assist.util.property;

import com.tencent.mmkv.MMKV;

/**
 * A store whose fields are kept in one MMKV instance; fields without their own key are stored
 * under prefixKey(field name).
 */
public interface KvHolder {
    MMKV getMmkv();

    default void clear() {
    }

    default String prefixKey(String name) {
        return name;
    }
}
