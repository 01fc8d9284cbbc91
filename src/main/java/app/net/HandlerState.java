package app.net;

import json.serialization.x_2;

/**
 * 运行期状态对象。
 *
 * <p>持有一个 Store 实例和一个可替换的 x_2 引用。</p>
 */
public final class HandlerState {

    public final Store store = new Store();

    /**
     * Reassignable, unlike store, and not volatile.
     */
    public x_2 storage;
}
