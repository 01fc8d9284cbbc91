/*
 * Function object that sets isWithAllCache to true on every Params it gets.
 */
package api.monitor

import com.meta.pandora.data.entity.Params

object ParamsCacheSetter : (Params) -> Unit {
    override fun invoke(params: Params) {
        params.isWithAllCache = true
    }
}
