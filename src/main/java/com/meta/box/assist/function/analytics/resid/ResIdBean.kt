/*
 * Holds the identifying values of a resource (category, params, source, game and request ids,
 * type, icon, rerank method, extras, ad params) so they can travel with an item and later be
 * reported. A bean starts empty, is copied from another bean, or is filled from a VResData whose
 * extras arrive as JSON text and are parsed with Gson. Every setter returns the same instance, so
 * calls can be chained. ResIdUtils reads the getters to flatten a bean into an analytics map.
 * Being Serializable lets a bean be stored as a Serializable extra.
 */
package com.meta.box.assist.function.analytics.resid

import com.google.gson.reflect.TypeToken
import com.meta.box.assist.library.model.VResData
import app.net.Logger
import app.util2.GsonUtils
import java.io.Serializable

class ResIdBean : Serializable {
    private var categoryID = 0
    private var param1 = 0L
    private var param2 = 0L
    private var paramExtra: String? = null
    /**
     * Defaults differ from zero here: source starts at 1 and iconId at -1, and a bean built with
     * the empty constructor keeps them until they are set.
     */
    private var source = 1
    private var isSpec = 0
    private var gameId: String? = null
    private var reqId: String? = null
    private var type = 0
    private var iconId = -1
    private var typeID: String? = null
    /**
     * Kept non-null; setReRankMethod turns null back into "".
     */
    private var reRankMethod = ""
    private var extras: Map<String, Any>? = null
    private var adParams: String? = null

    /**
     * VResData has no matching field, so only the copy constructor and setResType fill it;
     * getResType reports null as "".
     */
    private var resType: String? = null

    constructor()
    /**
     * Copies every field one by one; the extras map is shared by reference, not duplicated.
     */
    constructor(resid: ResIdBean) {
        categoryID = resid.categoryID
        param1 = resid.param1
        param2 = resid.param2
        paramExtra = resid.paramExtra
        source = resid.source
        isSpec = resid.isSpec
        gameId = resid.gameId
        reqId = resid.reqId
        type = resid.type
        iconId = resid.iconId
        typeID = resid.typeID
        reRankMethod = resid.reRankMethod
        extras = resid.extras
        adParams = resid.adParams
        resType = resid.resType
    }

    /**
     * resType is not filled here and stays null.
     */
    constructor(resData: VResData) {
        categoryID = resData.categoryId
        param1 = resData.param1
        param2 = resData.param2
        paramExtra = resData.paramExtra
        source = resData.source
        isSpec = resData.isSpec
        gameId = resData.gameId
        reqId = resData.reqId
        type = resData.type
        iconId = resData.iconId
        typeID = resData.typeID
        reRankMethod = resData.reRankMethod
        // Any exception from Gson is logged and extras falls back to null, so a malformed payload
        // never stops construction.
        extras = try {
            GsonUtils.gson.fromJson<Map<String, Any>>(
                resData.extrasJson,
                object : TypeToken<Map<String?, Any?>?>() {}.type
            )
        } catch (e: Exception) {
            Logger.logError(e)
            null
        }
        adParams = resData.adParams
    }

    fun getAdParams(): String? {
        return adParams
    }

    fun getCategoryID(): Int {
        return categoryID
    }

    fun getExtras(): Map<String, Any>? {
        return extras
    }

    fun getGameId(): String? {
        return gameId
    }

    fun getIconID(): Int {
        return iconId
    }

    fun getIsSpec(): Int {
        return isSpec
    }

    fun getParam1(): Long {
        return param1
    }

    fun getParam2(): Long {
        return param2
    }

    fun getParamExtra(): String? {
        return paramExtra
    }

    fun getReRankMethod(): String {
        return reRankMethod
    }

    fun getReqId(): String? {
        return reqId
    }

    /**
     * Never returns null, so callers get "" when no type was set.
     */
    fun getResType(): String {
        return resType ?: ""
    }

    fun getSource(): Int {
        return source
    }

    fun getType(): Int {
        return type
    }

    fun getTypeID(): String? {
        return typeID
    }

    fun setAdParams(adParams: String?): ResIdBean {
        this.adParams = adParams
        return this
    }

    fun setCategoryID(categoryID: Int): ResIdBean {
        this.categoryID = categoryID
        return this
    }

    /**
     * Takes a non-null map, so extras can only become null through the constructors.
     */
    fun setExtras(extras: Map<String, Any>): ResIdBean {
        this.extras = extras
        return this
    }

    fun setGameId(gameId: String?): ResIdBean {
        this.gameId = gameId
        return this
    }

    fun setIconID(iconId: Int): ResIdBean {
        this.iconId = iconId
        return this
    }

    fun setIsSpec(isSpec: Int): ResIdBean {
        this.isSpec = isSpec
        return this
    }

    fun setParam1(param1: Long): ResIdBean {
        this.param1 = param1
        return this
    }

    fun setParam2(param2: Long): ResIdBean {
        this.param2 = param2
        return this
    }

    fun setParamExtra(paramExtra: String?): ResIdBean {
        this.paramExtra = paramExtra
        return this
    }

    fun setReRankMethod(s: String?): ResIdBean {
        this.reRankMethod = s ?: ""
        return this
    }

    fun setReqId(reqId: String): ResIdBean {
        this.reqId = reqId
        return this
    }

    fun setResType(resType: String?): ResIdBean {
        this.resType = resType
        return this
    }

    fun setSource(source: Int): ResIdBean {
        this.source = source
        return this
    }

    fun setType(type: Int): ResIdBean {
        this.type = type
        return this
    }

    /**
     * The Int overloads widen to Long, for example setParam1(7) stores 7L.
     */
    fun setParam1(i: Int): ResIdBean {
        this.param1 = i.toLong()
        return this
    }

    fun setParam2(i: Int): ResIdBean {
        this.param2 = i.toLong()
        return this
    }

    fun setTypeID(typeID: String?): ResIdBean {
        this.typeID = typeID
        return this
    }

    companion object {
        /**
         * A key string offered to callers; nothing in this class reads it.
         */
        const val EXTRA_RES_ID: String = "EXTRA_RES_ID"
    }
}
