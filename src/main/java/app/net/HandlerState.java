package app.net;

import kotlinx.serialization.json.JsonElement;

/**
 * 运行期状态对象。
 *
 * <p>持有一个 Store 实例和一个可替换的 x_2 引用。</p>
 */
public final class HandlerState {

    public final HeaderBuilder store = new HeaderBuilder();

    /**
     * Reassignable, unlike store, and not volatile.
     */
    public JsonElement storage;

    public void body(JsonElement body) {
        storage = body;
    }
}
