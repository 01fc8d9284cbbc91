package crash

import com.meta.pandora.data.entity.Params

/**
 * Only called internally
 */
internal class CrashEventParams(kind: String) : Params(kind)
