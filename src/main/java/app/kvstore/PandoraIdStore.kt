/*
 * Stores the current Pandora id as a nullable string in the given MMKV instance.
 */
package app.kvstore

import com.meta.box.assist.util.property.KvHolder
import com.tencent.mmkv.MMKV

class PandoraIdStore(private val mmkv: MMKV) : KvHolder {
    /**
     * With a null default, an unset key reads as null.
     */
    var currentPandoraId by kvField<String>(default = null)

    override fun getMmkv(): MMKV = mmkv
}
