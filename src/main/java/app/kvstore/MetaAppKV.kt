/*
 * Holds one MMKV instance as a public property and adds no accessors.
 */
package app.kvstore

import com.tencent.mmkv.MMKV

class MetaAppKV(val mmkv: MMKV)
