/*
 * Declares the Retrofit endpoints the assistant calls: a playtime report sent as query parameters,
 * a lookup of TTaiConfig entries by id, the ad-pass settings for the user, and a combine token
 * request posted as a map body. Each method returns Object, and its result arrives through the
 * Continuation.
 */
package app.api;

import com.meta.box.assist.data.base.ApiResult;
import com.meta.box.assist.data.model.TTaiConfig;
import com.meta.box.assist.data.model.UserAdPassInfo;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import java.util.List;
import java.util.Map;

import kotlin.coroutines.Continuation;

/**
 * Every call takes a trailing Continuation typed on its ApiResult payload. Only the first path lacks a
 * leading slash, so keep paths exactly as written.
 */
public abstract interface AssistApi {
    /**
     * 上报游玩时长
     */
    @GET("player/v1/playtime/sync")
    Object syncPlaytime(
            @Query("uuid") String uuid,
            @Query("gameId") String gameId,
            @Query("second") long second,
            @Query("packName") String packName,
            @Query("channelId") String channelId,
            @Query("appVersionCode") int appVersionCode,
            @Query("sessionId") String sessionId,
            Continuation<? super ApiResult<String>> continuation
    );

    /**
     * A leading slash makes Retrofit resolve this path from the host root, dropping any path the
     * base URL carries.
     */
    @GET("/ttai/v1/get")
    Object getTtaiConfig(
            @Query("ids") String ids,
            Continuation<? super ApiResult<List<TTaiConfig>>> continuation
    );

    @GET("/member/v2/config/ad/pass")
    Object getAdPassConfig(Continuation<? super ApiResult<UserAdPassInfo>> continuation);

    /**
     * The map goes out as the request body through whatever converter the Retrofit instance has.
     */
    @POST("/auth/v1/combine/token/request")
    Object getCombineToken(
            @Body Map<String, Long> body,
            Continuation<? super ApiResult<String>> continuation
    );

}
