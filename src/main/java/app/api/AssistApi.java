package app.api;

import com.meta.box.assist.data.base.ApiResult;
import com.meta.box.assist.data.model.TTaiConfig;
import com.meta.box.assist.data.model.UserAdPassInfo;

import d9.a_2;
import d9.f_2;
import d9.o_2;
import d9.t_2;

import java.util.List;
import java.util.Map;

import v6.d_2;

/**
 * Every call takes a trailing d_2 typed on its ApiResult payload. Only the first path lacks a
 * leading slash, so keep paths exactly as written.
 */
public abstract interface AssistApi {
    /**
     * 上报游玩时长
     */
    @f_2("player/v1/playtime/sync")
    Object syncPlaytime(
            @t_2("uuid") String uuid,
            @t_2("gameId") String gameId,
            @t_2("second") long second,
            @t_2("packName") String packName,
            @t_2("channelId") String channelId,
            @t_2("appVersionCode") int appVersionCode,
            @t_2("sessionId") String sessionId,
            d_2<? super ApiResult<String>> continuation
    );

    @f_2("/ttai/v1/get")
    Object getTtaiConfig(
            @t_2("ids") String ids,
            d_2<? super ApiResult<List<TTaiConfig>>> continuation
    );

    @f_2("/member/v2/config/ad/pass")
    Object getAdPassConfig(d_2<? super ApiResult<UserAdPassInfo>> continuation);

    /**
     * The only call here that sends a body: a map of string keys to Long values.
     */
    @o_2("/auth/v1/combine/token/request")
    Object getCombineToken(
            @a_2 Map<String, Long> body,
            d_2<? super ApiResult<String>> continuation
    );

}
