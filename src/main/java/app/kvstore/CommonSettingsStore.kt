/*
 * Wraps a single MMKV instance as a KvHolder and returns it unchanged from getMmkv.
 */
package app.kvstore

import com.meta.box.assist.util.property.KvHolder
import com.tencent.mmkv.MMKV

class CommonSettingsStore(private val mmkv: MMKV) : KvHolder {

    override fun getMmkv(): MMKV = mmkv
}
